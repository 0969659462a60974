/**
 * An object of layer 4; its kind is read from the level file.
 */
public final class Crate extends Entity {

	public byte kind;

	public Crate(short x, short y, byte direction) {
		super(x, y, direction, (byte) 4);
	}

	public final void readState() {
		// Reads one number after the links; the level file must match or later objects misread.
		kind = Game.readByte();
	}
}
