/**
 * A creature of layer 1. A path-walking enemy names one as its catcher (link 1).
 */
public final class Monster extends Actor {

	public int stateTime;
	public boolean flag;
	public Entity target;
	public Entity parent;

	public Monster(short x, short y, byte direction) {
		// Type 1 picks row 1 of the animation table.
		super(x, y, direction, (byte) 1);
	}
}
