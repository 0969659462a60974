/**
 * Coordinates must fit in a short.
 */
public final class Point {

	public short x;
	public short y;
}
