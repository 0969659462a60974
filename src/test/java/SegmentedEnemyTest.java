/*
 * Tests SegmentedEnemy in the four modes the game keeps in layer 9: a path enemy driven by the
 * walker, an animation enemy, a stage enemy that blends colours, and an enemy fire can kill. Tests
 * either play frames through Phone or call restart, advance, retreat and update directly. Advance
 * and retreat are the hit and miss steps, and update runs the enemy's timers.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SegmentedEnemyTest {

	Player player;

	@Before
	public void start() {
		Phone.start();
		player = Game.current.player;
	}

	private SegmentedEnemy enemy(int mode) {
		return (SegmentedEnemy) Game.current.layers[9][mode];
	}

	@Test
	public void walkerHitsDriveThePathEnemyToItsEnd() {
		SegmentedEnemy enemy = Phone.startInteraction();
		// The interaction ends when the player's target is cleared; at most 400 frames are tried.
		for (int i = 0; i < 400 && player.target != null; i++) {
			Phone.fireOnMarks(1);
		}
		assertTrue(enemy.finished);
		assertEquals(0, player.state);
		Point end = enemy.path.points[enemy.path.count - 1];
		assertEquals(end.x, enemy.posX);
		assertEquals(end.y, enemy.posY);
	}

	@Test
	public void pathEnemyRetreatsOnMissesAndCatchesThePlayerWhenTimeRunsOut() {
		SegmentedEnemy enemy = Phone.startInteraction();
		enemy.advance();
		enemy.advance();
		enemy.retreat();
		assertEquals(1, enemy.pointIndex);
		// Two advances and one retreat leave point 1. Running just past 12000 ms then lets the
		// monster catch the player: the mode becomes 12, the player turns toward the monster, and
		// the camera aims at their midpoint less half the 176 screen width.
		Phone.run(12000 / Engine.FRAME_TIME + 2);
		Monster monster = (Monster) Game.current.layers[1][0];
		assertEquals(2, monster.state);
		assertEquals(15, player.state);
		assertEquals(12, Game.current.mode);
		assertNull(player.target);
		assertEquals(player.directionTo(monster.posX - player.posX, monster.posY - player.posY), player.direction);
		assertEquals(((monster.posX + player.posX) >> 1) - 88, Game.current.camera.targetTileX);
	}

	@Test
	public void animationEnemyStepsThroughItsAttack() {
		SegmentedEnemy enemy = enemy(1);
		// The player is set up as startInteraction leaves him: state 29 with the enemy as target.
		player.state = 29;
		player.target = enemy;
		enemy.restart();
		enemy.update(Engine.FRAME_TIME);
		assertEquals(enemy.posX - 88, Game.current.camera.tileX);
		enemy.advance();
		// A retreat undoes an advance, and four advances reach the last frame, 3, which finishes
		// the enemy.
		enemy.retreat();
		assertEquals(0, enemy.frame);
		for (int i = 0; i < 4; i++) {
			enemy.advance();
		}
		assertEquals(3, enemy.frame);
		assertTrue(enemy.finished);
		assertSame(Game.current.layers[7][1], enemy.path);
	}

	@Test
	public void stageEnemyBlendsToTheNextStageOnAHitAndShakesOnAMiss() {
		SegmentedEnemy enemy = enemy(2);
		enemy.restart();
		enemy.advance();
		boolean blended = false;
		for (int i = 0; i < 200 && enemy.nextPoint == 0; i++) {
			enemy.update(Engine.FRAME_TIME);
			// The blend counts only a state 3 frame whose tint matches neither stage colour, that
			// is, one between them.
			blended |= enemy.state == 3 && enemy.tint != Game.current.stageColors[0] && enemy.tint != Game.current.stageColors[1];
		}
		assertTrue(blended);
		assertEquals(Game.current.stageColors[1], enemy.tint);

		enemy.retreat();
		enemy.update(Engine.FRAME_TIME);
		// A miss shakes the camera by 4 and keeps the stage at 0.
		assertEquals(4, Game.current.camera.shakeX);
		assertEquals(0, enemy.nextPoint);

		// After every stage is passed, one more update finishes the enemy and makes it inactive.
		for (int stage = 0; stage < Game.current.stageCount; stage++) {
			enemy.advance();
			for (int i = 0; i < 200 && enemy.nextPoint == stage; i++) {
				enemy.update(Engine.FRAME_TIME);
			}
		}
		enemy.update(Engine.FRAME_TIME);
		assertTrue(enemy.finished);
		assertFalse(enemy.active);
	}

	@Test
	public void stageEnemyTimeOutShowsScreen18() {
		SegmentedEnemy enemy = enemy(2);
		enemy.restart();
		// Letting the whole stage time run out in one update shows screen 18.
		enemy.update(Game.current.stageTime + 1);
		assertEquals(18, Game.screen);
	}

	@Test
	public void fireKillsTheHittableEnemyWhichBlinksAndVanishes() {
		SegmentedEnemy enemy = enemy(3);
		player.posX = enemy.posX;
		player.posY = enemy.posY;
		Engine.press(Engine.KEY_FIRE);
		Phone.run(1);
		assertEquals(1, enemy.state);
		// The four death frames play, then it blinks for 2000.
		Phone.run(4 * Entity.FRAME_TIME / Engine.FRAME_TIME - 1);
		assertEquals(1, enemy.state);
		// The next frame completes the fourth death frame and starts the blinking, state 2.
		Phone.run(1);
		assertEquals(2, enemy.state);
		Phone.run(2000 / Engine.FRAME_TIME);
		assertEquals(2, enemy.state);
		// One frame after the 2000 ms blink it is gone, state 3.
		Phone.run(1);
		assertEquals(3, enemy.state);
		// Fire on it once gone leaves it gone.
		Engine.press(Engine.KEY_FIRE);
		Phone.run(1);
		assertEquals(3, enemy.state);
	}
}
