/*
 * Tests the path walker that Engine shares, which moves along a route and scores fire presses
 * against side marks around the screen centre. Each test starts a fresh game through Phone.
 * Because the walker is one shared object, each test reset()s it before calling update and
 * handleClick. The tests cover starting an interaction, the curve through waypoints in both
 * directions, a straight move from the centre, facing and hit level by position, and how fire is
 * scored.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PathWalkerTest {

	PathWalker walker = Engine.walker;
	Route route;

	@Before
	public void start() {
		Phone.start();
		route = Game.current.route;
	}

	@Test
	public void fireOnAnEnemyStartsTheWalkerWhoseHitAdvancesIt() {
		Player player = Game.current.player;
		SegmentedEnemy enemy = Phone.startInteraction();
		assertEquals(29, player.state);
		assertSame(enemy, player.target);
		// Fire is pressed only near a mark, for at most 100 frames, until the enemy's pointIndex
		// leaves 0.
		for (int i = 0; i < 100 && enemy.pointIndex == 0; i++) {
			Phone.fireOnMarks(1);
		}
		assertEquals(1, walker.hitFlag);
		assertEquals(1, enemy.pointIndex);
	}

	/**
	 * Where waypoint i shows: on the 176 x 220 screen the route sits 4 pixels down.
	 */
	private void assertAtWaypoint(int i) {
		assertEquals(route.waypoints[i].x, walker.posX);
		assertEquals(route.waypoints[i].y + 4, walker.posY);
	}

	@Test
	public void curvePassesThroughItsWaypointsInBothDirections() {
		walker.reset(route, 2, 0, 1);
		walker.update(0);
		assertAtWaypoint(2);
		walker.update(3 * 500);
		assertAtWaypoint(5);

		// Run backwards for three segments from waypoint 2, the walker lands on 7, so the index
		// wraps past 0.
		walker.reset(route, 2, 0, -1);
		walker.update(0);
		assertAtWaypoint(2);
		walker.update(3 * 500);
		assertAtWaypoint(7);
	}

	@Test
	public void straightMoveFromTheCentreSnapsOntoItsTarget() {
		// Start -1 means the screen centre (88, 110). After 64 ms the walker has moved 3 pixels
		// up, and by 2000 ms it sits on waypoint 2.
		walker.reset(route, -1, 2, 1);
		walker.update(64);
		assertEquals(88, walker.posX);
		assertEquals(110 - 3, walker.posY);
		walker.update(2000);
		assertAtWaypoint(2);
		assertEquals(2, walker.waypoint);
	}

	/**
	 * Stands the walker still at x/y (screen pixels) and runs its update.
	 */
	private void at(int x, int y) {
		// Four equal waypoints at y - 4 keep the walker shown exactly at (x, y) whatever the time.
		Route still = new Route();
		still.waypointCount = 4;
		still.waypoints = new Point[4];
		still.segmentDurations = new int[] { 500, 500, 500, 500 };
		for (int i = 0; i < 4; i++) {
			still.waypoints[i] = new Point();
			still.waypoints[i].x = (short) x;
			still.waypoints[i].y = (short) (y - 4);
		}
		walker.reset(still, 0, 0, 1);
		walker.update(0);
	}

	private void assertFacing(int facing, int hitLevel) {
		assertEquals(facing, walker.facing);
		if (facing != 0) {
			assertEquals(hitLevel, walker.hitLevel);
		}
	}

	@Test
	public void sideMarksScoreByDistance() {
		// Above the centre, 42 pixels away scores level 2, 34 scores level 1 and 26 scores
		// nothing. Left 42 faces 1, right 28 faces 2 at level 1, and below 42 faces 4.
		at(88, 68);
		assertFacing(3, 2);
		at(88, 76);
		assertFacing(3, 1);
		at(88, 84);
		assertFacing(0, 0);
		at(88 - 42, 110);
		assertFacing(1, 2);
		at(88 + 42 - 14, 110);
		assertFacing(2, 1);
		at(88, 110 + 42);
		assertFacing(4, 2);
	}

	@Test
	public void fireScoresHitsAndMissesOnce() {
		// Ten pixels above the centre is off every mark. No key gives 0 and fire gives a miss, -1.
		at(88, 100);
		assertEquals(0, walker.handleClick());
		Engine.press(Engine.KEY_FIRE);
		assertEquals(-1, walker.handleClick());
		assertFalse(walker.attacking);

		at(88, 68);
		Engine.press(Engine.KEY_FIRE);
		assertEquals(1, walker.handleClick());
		assertEquals(2, walker.attackFrame);
		// A second fire on the same mark scores 0, so a hit counts once.
		Engine.press(Engine.KEY_FIRE);
		assertEquals(0, walker.handleClick());
		at(88, 100);
		walker.actionTime = 0;
		walker.actionType = 3;
		Engine.press(Engine.KEY_FIRE);
		assertEquals(-1, walker.handleClick());

		// In mode 1 with player state 16, a level 1 hit also spawns 8 particles.
		Game.current.mode = 1;
		Game.current.player.state = 16;
		at(88, 76);
		Engine.press(Engine.KEY_FIRE);
		assertEquals(1, walker.handleClick());
		assertEquals(8, Game.current.effectSystem.particles.size());
	}
}
