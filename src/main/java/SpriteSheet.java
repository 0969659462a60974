import javax.microedition.lcdui.Graphics;

/**
 * The frames of one sprite sheet. The art is missing: a frame is drawn as a plain placeholder box
 * of its frame size, its colour telling the sheet and frame apart. World positions are drawn less
 * the camera's tileX/tileY plus its boundsMinX/boundsMinY; on-screen positions as given. A box
 * has its top-left corner at the position; transform and anchor leave it as it is.
 */
public final class SpriteSheet {

	public short[] frameWidths;
	public short[] frameHeights;
	public int id;

	public final void drawFrame(int frame, int x, int y, int transform, Camera cam, boolean onScreen, int anchor) {
		// The shade is id * 40 + frame: sheet 1, frame 3 shades as 43.
		drawBox(frame, x, y, cam, onScreen, id * 40 + frame);
	}

	/**
	 * Draws the box standing for frame frame of animation anim at a world position, its colour
	 * shifted by the palette.
	 */
	public final void drawAnimation(int anim, int frame, int x, int y, int palette, Camera cam) {
		// Each palette step moves the shade by 16; anim does not change the box.
		drawBox(frame, x, y, cam, false, id * 40 + frame + palette * 16);
	}

	private void drawBox(int frame, int x, int y, Camera cam, boolean onScreen, int shade) {
		if (!onScreen) {
			// World to screen: x 120 with tileX 100 and boundsMinX 0 draws at 20.
			x += cam.boundsMinX - cam.tileX;
			y += cam.boundsMinY - cam.tileY;
		}
		Graphics g = Engine.graphics;
		// * binds before &, and & before |: the mixed shade is cut to 0xbfbfbf, then 0x404040 sets
		// a floor for each channel.
		g.setColor(0x404040 | shade * 0x9e3779 & 0xbfbfbf);
		g.fillRect(x, y, frameWidths[frame], frameHeights[frame]);
		g.setColor(0);
		// drawRect covers width + 1 pixels, so the outline lies on the fill's edge.
		g.drawRect(x, y, frameWidths[frame] - 1, frameHeights[frame] - 1);
	}
}
