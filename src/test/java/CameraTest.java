import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Checks the Camera on the level current after Phone.start: following the player walked by held
 * keys, the target chosen per scene mode and player state, the glide per step, stopping at a wall
 * path, the shake, and saving and restoring the view. Helpers set posX/posY and moveX/moveY
 * directly and call followTarget, so targets are checked without running the loop.
 */
public class CameraTest {

	Player player;
	Camera camera;

	@Before
	public void start() {
		Phone.start();
		player = Game.current.player;
		camera = Game.current.camera;
	}

	@Test
	public void viewFollowsThePlayerAndStopsAtTheWall() {
		short top = camera.tileY;
		Phone.hold(Engine.KEY_DOWN, 30);
		assertTrue(camera.tileY > top);
		Phone.hold(Engine.KEY_DOWN, 45);
		assertTrue(player.posY > 300);
		// The wall runs along y 400: the view's bottom edge stays on it.
		assertEquals(400 - camera.viewHeight, camera.tileY);
	}

	private void assertTarget(int x, int y) {
		camera.followTarget(player, false);
		assertEquals(x, camera.targetTileX);
		assertEquals(y, camera.targetTileY);
	}

	/**
	 * Player.update is not called, so posX/posY are not recomputed from the 1/64-pixel x/y.
	 */
	private void move(int x, int y, int moveX, int moveY) {
		player.posX = (short) x;
		player.posY = (short) y;
		player.moveX = moveX;
		player.moveY = moveY;
	}

	@Test
	public void eachSceneModePlacesTheView() {
		// A SegmentedEnemy, used here only as a position for target, focus and carried.
		Entity other = (Entity) Game.current.layers[9][0];
		move(500, 100, 1, -1);
		assertTarget(465, -86);
		move(500, 100, -1, 1);
		assertTarget(359, 22);
		move(500, 100, 0, 0);
		player.target = other;
		other.posY = 50;
		assertTarget(359, -86);

		Game.current.mode = 2;
		player.state = 24;
		// In mode 2 with state 24, the x target keeps the value set just before.
		camera.targetTileX = 1;
		assertTarget(1, -86);
		player.state = 25;
		player.focus = other;
		// 88 and 110 are half of the 176 by 220 view; y centres on the focus's posY of 50.
		assertTarget(240 - 88, 50 - 110);
		player.state = 28;
		player.endX = 10;
		player.endY = -10;
		// endX 10, endY -10 point right-up, and the target matches the right-up move above.
		assertTarget(465, -86);
		player.state = 22;
		player.carried = other;
		other.posX = 520;
		other.posY = 90;
		// Carried at 520,90 lies right-down of 500,100: x as in the right case, y as in the down
		// case.
		assertTarget(465, 22);

		Game.current.mode = 1;
		assertTarget(475, -70);
		Engine.stageIndex = 7;
		assertTarget(482, -70);
		Game.current.mode = 3;
		assertTarget(100 - 25, 150 - 170);
		Game.current.mode = 4;
		assertTarget(240 - 88, 100 - 110);
		assertTrue(camera.snapPending);
	}

	/**
	 * One step of 64 time units toward a target 100 pixels to the right; returns the distance
	 * moved.
	 */
	private int glide(int speed, int state, int override) {
		Game.current.mode = 3;
		player.speed = speed;
		player.state = (byte) state;
		camera.speedOverride = override;
		camera.tileX = -25;
		camera.tileY = -20;
		camera.pixelX = -25 << 6;
		// The 1/64-pixel position is kept equal to the tile position.
		camera.pixelY = -20 << 6;
		camera.step(64);
		return camera.tileX + 25;
	}

	@Test
	public void stepGlidesAtItsSpeedWithoutOvershooting() {
		// An override of 20 moves 20 pixels and is cleared to -1 after one step. An override of
		// 500 stops at the target 100 pixels away. A frozen camera does not move.
		assertEquals(7, glide(4, 0, -1));
		assertEquals(7 + 2, glide(7, 0, -1));
		assertEquals(10, glide(4, 25, -1));
		assertEquals(20, glide(4, 0, 20));
		assertEquals(-1, camera.speedOverride);
		assertEquals(100, glide(4, 0, 500));
		assertTrue(camera.isAtTarget());
		camera.frozen = true;
		assertEquals(0, glide(4, 0, -1));
	}

	@Test
	public void wallsKeepTheViewOnThePlayersSide() {
		move(100, 390, 0, 1);
		assertTarget(65, 400 - 220);

		Point[] wall = ((Path) Game.current.layers[7][0]).points;
		// A vertical wall at x 300; the player at 320 is to its right, and the view's left edge
		// stops on it.
		wall[0].x = wall[1].x = 300;
		wall[0].y = -1000;
		wall[1].y = 1000;
		move(320, 100, 0, 1);
		assertTarget(300, 22);
		wall[0].y = 1000;
		wall[1].y = -1000;
		// With the ends swapped and the player at 250, the right edge, 176 pixels on, rests at
		// 300.
		move(250, 100, 0, 1);
		assertTarget(300 - 176, 22);
	}

	@Test
	public void shakeFlipsAndHalvesUntilItDiesOut() {
		// A shake of 8 gives -4, 2, -1, then 0 over four 50-unit steps.
		camera.setShake((short) 8, (short) 0);
		int[] amplitudes = { -4, 2, -1, 0 };
		for (int i = 0; i < amplitudes.length; i++) {
			camera.step(50);
			assertEquals(amplitudes[i], camera.shakeX);
		}
	}

	@Test
	public void restoreStateBringsBackTheSavedView() {
		short x = camera.tileX;
		camera.saveState();
		// setBounds changes viewWidth to 50 and boundsMinX to 3; restoreState brings back 176 and
		// 0.
		camera.setBounds((short) 1, (short) 2, (short) 50, (short) 60, (short) 3, (short) 4);
		assertEquals(50, camera.viewWidth);
		assertEquals(3, camera.boundsMinX);
		camera.restoreState();
		assertEquals(x, camera.tileX);
		assertEquals(176, camera.viewWidth);
		assertEquals(0, camera.boundsMinX);
	}
}
