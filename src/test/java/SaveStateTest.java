/*
 * Tests SaveState, whose static fields hold the saved game, against the emulator's in-memory
 * record store. saveToStore and loadFromStore carry the fields through record 1 of "hpdata".
 * copyFromGame and copyToGame move them between SaveState and the running GameState, and
 * Game.start picks up what copyFromGame stored. Other tests pin the record's byte layout, the
 * rules restore applies to crates and monsters, and the level list helpers that walk
 * Engine.levelOrder.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveStateTest {

	@Test
	public void saveRoundTripThroughRecordStore() {
		Phone.newRecordStore();
		new SaveState();
		SaveState.stateTag = 7;
		SaveState.playerX = 12345;
		SaveState.soundEnabled = false;
		SaveState.layer4Values[3] = 1;
		SaveState.timers[9] = -5;
		SaveState.saveToStore();

		new SaveState();
		// Setting -1 here shows the 7 that follows came from the store.
		SaveState.stateTag = -1;
		SaveState.loadFromStore();
		assertEquals(7, SaveState.stateTag);
		assertEquals(12345, SaveState.playerX);
		assertFalse(SaveState.soundEnabled);
		assertEquals(1, SaveState.layer4Values[3]);
		assertEquals(-5, SaveState.timers[9]);
	}

	@Test
	public void gameGoesOnWhereItWasLeft() {
		Phone.start();
		Phone.hold(Engine.KEY_RIGHT, 10);
		Player player = Game.current.player;
		short x = player.posX;
		((SegmentedEnemy) Game.current.layers[9][0]).finished = true;
		((SegmentedEnemy) Game.current.layers[9][1]).finished = true;
		Game.current.timers[2] = 99;
		// The saved game has the player moved right for 10 frames, enemies 0 and 1 finished, and
		// timer 2 at 99.
		SaveState.copyFromGame();

		Game.start();
		// Restart builds a new player but puts him back at the saved x.
		assertNotSame(player, Game.current.player);
		assertEquals(x, Game.current.player.posX);
		assertEquals(BonusPickup.STATE_DEAD, Game.current.layers[8][0].state);
		assertEquals(BonusPickup.STATE_READY, Game.current.layers[8][1].state);
		SegmentedEnemy enemy = (SegmentedEnemy) Game.current.layers[9][0];
		assertTrue(enemy.finished);
		// A finished path enemy comes back at its last path point, and the finished enemy 1 at
		// frame 3.
		assertEquals(enemy.path.points[enemy.path.count - 1].x, enemy.posX);
		assertEquals(3, ((SegmentedEnemy) Game.current.layers[9][1]).frame);
		assertEquals(99, Game.current.timers[2]);
	}

	@Test
	public void recordIsLittleEndianAndOnlyByteOneReadsTrue() throws Exception {
		Phone.newRecordStore();
		new SaveState();
		SaveState.stateTag = 0x1234;
		SaveState.playerX = 0x01020304;
		SaveState.saveToStore();
		RecordStore store = RecordStore.openRecordStore("hpdata", false);
		byte[] record = store.getRecord(1);
		// Offsets 76 to 81 hold stateTag as a little-endian short and playerX as a little-endian
		// int: 0x1234 gives 34 12, and 0x01020304 gives 04 03 02 01.
		assertArrayEquals(new byte[] { 0x34, 0x12, 4, 3, 2, 1 }, new byte[] { record[76], record[77], record[78], record[79], record[80], record[81] });

		// Byte 0 set to 2 reads as sound off and byte 1 set to 1 as vibration on, so only exactly
		// 1 counts as true.
		record[0] = 2;
		record[1] = 1;
		store.setRecord(1, record, 0, record.length);
		SaveState.loadFromStore();
		assertFalse(SaveState.soundEnabled);
		assertTrue(SaveState.vibrationEnabled);

		// With an empty store, loading leaves playerX at 5.
		Phone.newRecordStore();
		SaveState.playerX = 5;
		SaveState.loadFromStore();
		assertEquals(5, SaveState.playerX);
	}

	private Monster monster(int state, Entity target, Entity parent) {
		Monster monster = new Monster((short) 0, (short) 0, (byte) 0);
		monster.state = (byte) state;
		monster.target = target;
		monster.parent = parent;
		return monster;
	}

	@Test
	public void restoreKeepsItsRulesForCratesAndMonsters() {
		Phone.start();
		GameState s = Game.current;
		Player player = s.player;
		Crate wall = new Crate((short) 0, (short) 0, (byte) 0);
		Crate box = new Crate((short) 0, (short) 0, (byte) 0);
		wall.kind = 3;
		wall.state = box.state = 5;
		s.layers[4] = new Character[] { wall, box };
		s.counts[4] = 2;
		// Monsters with states 5, 7, 10 and 3, the first two targeting the player and the second
		// also parented to him.
		s.layers[1] = new Character[] { monster(5, player, null), monster(7, player, player), monster(10, null, null), monster(3, null, null) };
		s.counts[1] = 4;
		SaveState.copyFromGame();

		// With stateId 1, monster 0 keeps state 5. With stateId 0, the kind 3 crate resets to 0,
		// the other crate keeps 5, and the monsters collapse 5, 7, 10, 3 into 6, 2, 1, 3.
		Engine.stateId = 1;
		SaveState.copyToGame();
		assertEquals(5, s.layers[1][0].state);
		Engine.stateId = 0;
		SaveState.copyToGame();
		assertEquals(0, wall.state);
		assertEquals(5, box.state);
		byte[] collapsed = { 6, 2, 1, 3 };
		for (int i = 0; i < 4; i++) {
			assertEquals(collapsed[i], s.layers[1][i].state);
		}

		player.x = 0;
		// After resetStateTag, copyToGame leaves the player's x alone.
		SaveState.resetStateTag();
		SaveState.copyToGame();
		assertEquals(0, player.x);
	}

	@Test
	public void levelListSkipsLevelsThatAreNotSelectable() {
		// levelOrder is shared, so the finally block puts it back for other tests.
		short[] order = Engine.levelOrder;
		try {
			new SaveState();
			Engine.levelOrder = new short[] { 3, 5, 7, 9 };
			// Flags are indexed by level number, so levels 5 and 9 (order indexes 1 and 3) are
			// selectable. Stepping past either end gives -1, and an unknown level gives index 0.
			SaveState.levelFlagsA[5] = 1;
			SaveState.levelFlagsA[9] = 1;
			assertEquals(1, SaveState.nextLevelIndex(0));
			assertEquals(3, SaveState.nextLevelIndex(1));
			assertEquals(-1, SaveState.nextLevelIndex(3));
			assertEquals(1, SaveState.previousLevelIndex(3));
			assertEquals(-1, SaveState.previousLevelIndex(1));
			assertEquals(2, SaveState.indexOfLevel(7));
			assertEquals(0, SaveState.indexOfLevel(42));
			// Of the three entries set to 1, -1 and 2, two count as unlocked.
			SaveState.levelUnlocks[0] = 1;
			SaveState.levelUnlocks[1] = -1;
			SaveState.levelUnlocks[5] = 2;
			assertEquals(2, SaveState.countUnlockedLevels());
		} finally {
			Engine.levelOrder = order;
		}
	}
}
