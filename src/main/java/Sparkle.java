import javax.microedition.lcdui.Graphics;

/**
 * A small twinkling star at x/y (world pixels), drawn only on frames in which something updated
 * it.
 */
public final class Sparkle {

	public int x;
	public int y;
	public int time;
	public boolean shown;

	public final void update(int dt) {
		time += dt;
		shown = true;
	}

	public final void draw(Graphics g, Camera cam) {
		if (!shown) {
			return;
		}
		// Cleared on draw, so the star shows only after an update.
		shown = false;
		// The arm grows from 2 to 5 pixels, one step per 100 units, then starts again.
		int arm = 2 + (time / 100 & 3);
		int cx = x - cam.tileX + cam.boundsMinX;
		int cy = y - cam.tileY + cam.boundsMinY;
		g.setColor(0xffffff);
		g.drawLine(cx - arm, cy, cx + arm, cy);
		g.drawLine(cx, cy - arm, cx, cy + arm);
	}
}
