/**
 * Base of everything that stands in a layer. posX/posY is the whole-pixel position.
 */
public class Character {

	public short posX;
	public short posY;
	public byte direction;
	public byte state;

	/**
	 * Integer.MIN_VALUE has no positive counterpart and comes back negative.
	 */
	public static int abs(int value) {
		return value < 0 ? -value : value;
	}
}
