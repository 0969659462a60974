/**
 * An Entity with a points count; its type picks the animation row.
 */
public class Actor extends Entity {

	public int points;

	public Actor(short x, short y, byte direction, byte type) {
		super(x, y, direction, type);
	}
}
