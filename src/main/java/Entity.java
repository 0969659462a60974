/**
 * An object with an animation. frame is the position in the current animation's frame list and
 * spriteIndex the sheet frame it shows. readState, update and reset are hooks for the subclasses.
 */
public class Entity extends Character {

	/**
	 * Time units each frame of an animation is shown.
	 */
	static final int FRAME_TIME = 100;

	public Animation animation;
	public byte frame;
	public short spriteIndex;
	public byte health;
	public short spawnX;
	public short spawnY;
	/**
	 * Links to other objects: bits 12-15 name the layer, bits 0-11 the entry.
	 */
	public int[] links;

	private int animationIndex;
	private int frameTime;
	private boolean played;

	/**
	 * Leaves animation null; draw and getBounds need one to be set.
	 */
	public Entity() {
	}

	public Entity(short x, short y, byte direction, byte type) {
		posX = spawnX = x;
		posY = spawnY = y;
		this.direction = direction;
		// Every type starts with kind 0 of its animation row; the tables must be loaded before any
		// object is made.
		animation = Game.getAnimation(type, (byte) 0);
	}

	public void readState() {
	}

	public void update(int dt) {
	}

	public void reset() {
	}

	public void draw(Camera cam) {
		animation.spriteSheet.drawFrame(spriteIndex, posX, posY, 0, cam, false, 0);
	}

	/**
	 * Draws the path that links[0] names, if any, over the camera's view.
	 */
	public void drawPath() {
		if (links == null || links.length == 0) {
			return;
		}
		// Only the low 16 bits count: 0x7003 is layer 7, entry 3.
		int link = links[0] & 0xffff;
		Character linked = Game.current.layers[link >> 12][link & 0xfff];
		// A link to anything but a Path draws nothing.
		if (linked instanceof Path) {
			Camera cam = Game.current.camera;
			((Path) linked).drawArea(cam.tileX, cam.tileY, cam.tileX + cam.viewWidth, cam.tileY + cam.viewHeight);
		}
	}

	/**
	 * Plays animation anim; switching to another one restarts it at frame 0. Each frame shows for
	 * FRAME_TIME; once the last one has, the animation counts as finished and the next step starts
	 * it again. Returns true when the shown frame changed.
	 */
	public final boolean animate(int anim, int dt) {
		// A new animation number restarts at frame 0 and reports a change without using dt.
		if (anim != animationIndex) {
			setAnimation(anim);
			return true;
		}
		frameTime += dt;
		if (frameTime < FRAME_TIME) {
			return false;
		}
		// Leftover time is dropped: with 80 banked and dt 50, one frame shows and the extra 30 is
		// lost.
		frameTime = 0;
		if (advanceStep()) {
			return true;
		}
		// With 3 frames of 100 units, frames 0 and 1 show 100 each and the last shows 200. played
		// turns true 100 units into the last frame.
		if (!played) {
			played = true;
			return false;
		}
		setAnimation(anim);
		return true;
	}

	/**
	 * Always restarts, even when anim is the current one.
	 */
	public final void setAnimation(int anim) {
		animationIndex = anim;
		frame = 0;
		frameTime = 0;
		played = false;
		applyFrame();
	}

	public final void applyFrame() {
		// frame must stay inside the row; an empty row throws here.
		spriteIndex = animation.frameTable[animationIndex][frame];
	}

	public final boolean isAnimationFinished() {
		return played;
	}

	public final void jumpToLastFrame() {
		// Because played is set, the next tick of animate restarts the animation instead of
		// holding the frame.
		frame = (byte) (animation.frameTable[animationIndex].length - 1);
		played = true;
		applyFrame();
	}

	/**
	 * Shows the next frame; false when the last one is already showing.
	 */
	public final boolean advanceStep() {
		if (frame >= animation.frameTable[animationIndex].length - 1) {
			return false;
		}
		frame++;
		applyFrame();
		return true;
	}

	/**
	 * Shows the previous frame; false when the first one is already showing.
	 */
	public final boolean retreatStep() {
		if (frame <= 0) {
			return false;
		}
		frame--;
		// Stepping back clears played, so the animation has to reach its end again.
		played = false;
		applyFrame();
		return true;
	}

	public final void getBounds(Bounds b) {
		// Box offsets are added to the position and cut to short.
		b.left = (short) (posX + animation.boxLeft);
		b.top = (short) (posY + animation.boxTop);
		b.right = (short) (posX + animation.boxRight);
		b.bottom = (short) (posY + animation.boxBottom);
	}

	public final boolean isVisible(Camera cam) {
		Bounds b = new Bounds();
		getBounds(b);
		return b.intersects(cam.tileX, cam.tileY, cam.tileX + cam.viewWidth, cam.tileY + cam.viewHeight);
	}
}
