import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: it reads the keys, runs the loop thread that steps the level each frame, and
 * paints it.
 */
public final class Engine extends Canvas implements Runnable {

	static final int KEY_LEFT = 1;
	static final int KEY_RIGHT = 2;
	static final int KEY_UP = 4;
	static final int KEY_DOWN = 8;
	static final int KEY_FIRE = 16;
	/**
	 * Time units (milliseconds) of one frame.
	 */
	static final int FRAME_TIME = 50;

	public static int displayWidth;
	public static int displayHeight;
	public static GameState scene;
	public static GameState level;
	public static SpriteSheet[] sprites;
	public static Camera viewCamera;
	/**
	 * The level id, and its index in levelOrder.
	 */
	public static short stateId;
	public static int stageIndex;
	public static short[] levelOrder = { 0 };
	/**
	 * The walker the player interacts with enemies through.
	 */
	public static PathWalker walker = new PathWalker();
	/**
	 * The Graphics being painted on.
	 */
	public static Graphics graphics;

	/**
	 * Keys held down, and keys pressed since the last step (so a short press is not lost).
	 */
	private static int keysHeld;
	private static int keysPressed;

	public Engine() {
		setFullScreenMode(true);
		Game.setScreenSize(getWidth(), getHeight());
	}

	public static boolean isKeyPressed(int key) {
		// A key counts if it is held now or was pressed since the last step, so a tap shorter than
		// a frame still registers once.
		return ((keysHeld | keysPressed) & key) != 0;
	}

	/**
	 * Clears the held bit too, so a press acts once even while the key stays down.
	 */
	public static void clearKey(int key) {
		keysHeld &= ~key;
		keysPressed &= ~key;
	}

	protected void keyPressed(int keyCode) {
		press(keyOf(keyCode));
	}

	static void press(int key) {
		keysHeld |= key;
		keysPressed |= key;
	}

	protected void keyReleased(int keyCode) {
		// Release clears only the held bit; the tap in keysPressed lasts until the step ends.
		keysHeld &= ~keyOf(keyCode);
	}

	private int keyOf(int keyCode) {
		switch (getGameAction(keyCode)) {
		case LEFT:
			return KEY_LEFT;
		case RIGHT:
			return KEY_RIGHT;
		case UP:
			return KEY_UP;
		case DOWN:
			return KEY_DOWN;
		case FIRE:
			return KEY_FIRE;
		}
		// Keys without a game action map to 0 and change nothing.
		return 0;
	}

	public void run() {
		while (true) {
			// step and paint both lock the canvas, so a paint never sees a half-finished step.
			synchronized (this) {
				step(FRAME_TIME);
			}
			repaint();
			// Waits for the paint before sleeping. Each frame advances the level by a fixed
			// FRAME_TIME, however long step and paint took.
			serviceRepaints();
			try {
				Thread.sleep(FRAME_TIME);
			} catch (InterruptedException e) {
				// An interrupt ends the loop for good.
				return;
			}
		}
	}

	/**
	 * One frame: the interaction with an enemy, every object's update (the player walks in his),
	 * the camera, the effects and the message. Nothing moves while another screen shows.
	 */
	public static void step(int dt) {
		if (Game.screen != 0) {
			// keysPressed is not cleared here, so taps made while another screen shows reach the
			// first step back in play.
			return;
		}
		Player player = scene.player;
		// Only one interaction at a time: fire can start one only while there is no target.
		if (player.target != null) {
			interact(player, dt);
		} else if (player.state != Player.STATE_CAUGHT && isKeyPressed(KEY_FIRE)) {
			// Clearing the held bit too stops a held fire key from touching again every frame.
			clearKey(KEY_FIRE);
			touchEnemy(player);
		}
		// The player (layer 0) updates before the camera steps, so the view follows this frame's
		// position.
		for (int layer = 0; layer < scene.layers.length; layer++) {
			for (int i = 0; i < scene.counts[layer]; i++) {
				((Entity) scene.layers[layer][i]).update(dt);
			}
		}
		scene.camera.step(dt);
		scene.effectSystem.update(dt);
		Game.messageTime -= dt;
		// Cleared last, so every update in this step saw the taps.
		keysPressed = 0;
	}

	/**
	 * Fire on a layer-9 enemy the player's box touches: modes 3-5 take a hit, modes 0-2 start the
	 * interaction through the walker.
	 */
	private static void touchEnemy(Player player) {
		Bounds playerBox = new Bounds();
		Bounds box = new Bounds();
		player.getBounds(playerBox);
		// Every object in layer 9 must be a SegmentedEnemy, or the cast throws.
		for (int i = 0; i < scene.counts[9]; i++) {
			SegmentedEnemy enemy = (SegmentedEnemy) scene.layers[9][i];
			enemy.getBounds(box);
			if (enemy.finished || !playerBox.intersects(box.left, box.top, box.right, box.bottom)) {
				continue;
			}
			if (enemy.mode >= 3) {
				enemy.takeHit((short) 1);
			} else {
				player.state = Player.STATE_INTERACTING;
				player.target = enemy;
				enemy.restart();
				walker.reset(scene.route, -1, 0, 1);
			}
			// Only the first enemy that is touching and not finished is affected by one press.
			return;
		}
	}

	/**
	 * A hit of the walker advances the target, a miss makes it retreat. The interaction ends when
	 * the target is finished or no longer active, or the player left state 29.
	 */
	private static void interact(Player player, int dt) {
		if (player.state != Player.STATE_INTERACTING) {
			player.target = null;
			return;
		}
		SegmentedEnemy target = (SegmentedEnemy) player.target;
		walker.update(dt);
		// 1 advances the target and -1 makes it retreat; any other value leaves it alone.
		int click = walker.handleClick();
		if (click == 1) {
			target.advance();
		} else if (click == -1) {
			target.retreat();
		}
		if (target.finished || !target.active) {
			// State 0 gives movement back to the arrow keys.
			player.state = 0;
			player.target = null;
		}
	}

	protected void paint(Graphics g) {
		synchronized (this) {
			// Sprites draw through Engine.graphics, so it is set before anything is drawn.
			graphics = g;
			Camera camera = scene.camera;
			g.setColor(0x206020);
			g.fillRect(0, 0, displayWidth, displayHeight);
			// Layers paint in index order, so higher layers cover lower ones.
			for (int layer = 0; layer < scene.layers.length; layer++) {
				for (int i = 0; i < scene.counts[layer]; i++) {
					((Entity) scene.layers[layer][i]).draw(camera);
				}
			}
			// Enemy paths draw after all sprites, so their lines stay on top.
			for (int i = 0; i < scene.counts[9]; i++) {
				((Entity) scene.layers[9][i]).drawPath();
			}
			scene.sparkle.draw(g, camera);
			scene.effectSystem.draw(g);
			Player player = scene.player;
			// State 29 must come with a SegmentedEnemy in player.target, or this cast fails.
			if (player.state == Player.STATE_INTERACTING) {
				walker.draw(camera, true);
				walker.drawMarker(camera);
				((SegmentedEnemy) player.target).drawOverlay(camera);
			}
			// messageTime falls by dt each step; the text shows while it is above 0.
			if (Game.messageTime > 0) {
				g.setColor(0xffffff);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.drawString(Game.messageText, displayWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
}
