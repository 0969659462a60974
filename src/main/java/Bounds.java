public final class Bounds {

	public short left;
	public short top;
	public short right;
	public short bottom;

	/**
	 * True when this box and the given one overlap; boxes that only share an edge do not.
	 */
	public final boolean intersects(int left, int top, int right, int bottom) {
		// Example: 0..10 against 9..20 overlaps by one pixel; against 10..20 it does not.
		return this.left < right && left < this.right && this.top < bottom && top < this.bottom;
	}
}
