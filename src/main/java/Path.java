import javax.microedition.lcdui.Graphics;

/**
 * A line through count points in layer 7. Kind 3 is a wall that stops the camera. A path has no
 * sprite: it shows only when an enemy draws it through drawPath.
 */
public final class Path extends Entity {

	public byte kind;
	public int count;
	public Point[] points;

	public Path(short x, short y, byte direction) {
		super(x, y, direction, (byte) 7);
	}

	/**
	 * The fields come in file order: kind, count, then count x/y pairs. A count below 2 draws no
	 * line.
	 */
	public final void readState() {
		kind = Game.readByte();
		count = Game.readInt();
		points = new Point[count];
		for (int i = 0; i < count; i++) {
			points[i] = new Point();
			points[i].x = (short) Game.readInt();
			points[i].y = (short) Game.readInt();
		}
	}

	/**
	 * Empty, so the layer pass never draws a path.
	 */
	public final void draw(Camera cam) {
	}

	/**
	 * Draws the path's lines with the world area x1..x2, y1..y2 stretched over the screen.
	 */
	public final void drawArea(int x1, int y1, int x2, int y2) {
		Graphics g = Engine.graphics;
		g.setColor(0xffff00);
		for (int i = 1; i < count; i++) {
			Point a = points[i - 1];
			Point b = points[i];
			// A point maps by (p - x1) * screen / (x2 - x1). On a 176-wide view and screen, x1 +
			// 50 lands at 50. x2 must differ from x1, and y2 from y1.
			g.drawLine((a.x - x1) * Engine.displayWidth / (x2 - x1), (a.y - y1) * Engine.displayHeight / (y2 - y1),
					(b.x - x1) * Engine.displayWidth / (x2 - x1), (b.y - y1) * Engine.displayHeight / (y2 - y1));
		}
	}
}
