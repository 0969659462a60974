/*
 * Copies a running level's player, per-layer object states, layer 1 positions, scores and flags,
 * layer 9 completion flags and timers into static fields, then serialises those fields together
 * with the settings and level progress into one byte record in a record store. copyFromGame
 * captures and saves in one call. loadFromStore only refills the fields, and copyToGame and
 * copyTimersToGame push them back into the level only when the saved stateTag equals the engine's
 * current stateId. Every field is static, so all callers share one snapshot, and an instance must
 * be constructed before capturing or loading because the constructor allocates most of the arrays.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveState {

	/**
	 * Read/write cursor into saveBuffer, reset to 0 at the start of every save and every
	 * successful load.
	 */
	public static int bufferPos;
	/**
	 * Serialisation scratch buffer; a save fills 3593 of its 4096 bytes, and a successful load
	 * replaces it with the stored record's bytes.
	 */
	public static byte[] saveBuffer = new byte[4096];
	public static boolean soundEnabled;
	public static boolean musicEnabled;
	public static boolean vibrationEnabled;
	/**
	 * Holds -1 when no snapshot is held; otherwise the engine stateId the snapshot was taken in.
	 */
	public static short stateTag = -1;
	public static int playerX;
	public static int playerY;
	public static byte playerDirection;
	public static int score;
	public static byte energy;
	public static byte ammo;
	public static boolean flagD;
	public static boolean flagE;
	public static boolean flagF;
	public static boolean flagG;
	/**
	 * Stays null until the constructor runs, like the other layer arrays below that have no
	 * initialiser; capture, restore and load all index them.
	 */
	public static byte[] layer5Values;
	public static byte[] layer4Values;
	public static byte[] layer8Values = new byte[256];
	public static short[] layer1PosX;
	public static short[] layer1PosY;
	public static int[] layer1Scores;
	public static boolean[] layer1Flags;
	public static byte[] layer1States;
	public static boolean[] objectFlags = new boolean[128];
	public static int[] timers;
	public static boolean stateLoaded;
	/**
	 * Written to and read from the record but not compared anywhere in this class.
	 */
	public static byte saveVersion;
	public static byte[] levelFlagsA = new byte[20];
	public static byte[] levelFlagsB = new byte[20];
	public static int[] levelUnlocks = new int[8];

	/**
	 * Replaces the layer arrays and the timer array, and resets the player values, timers, level
	 * flags and unlocks. It leaves stateTag, score, flagF, flagG, layer8Values and objectFlags
	 * unchanged.
	 */
	public SaveState() {
		layer5Values = new byte[256];
		layer4Values = new byte[256];
		layer1PosX = new short[256];
		layer1PosY = new short[256];
		layer1Scores = new int[256];
		layer1Flags = new boolean[256];
		layer1States = new byte[256];
		timers = new int[10];
		saveBuffer = new byte[4096];
		playerX = 0;
		playerY = 0;
		playerDirection = 0;
		energy = 0;
		ammo = 0;
		flagD = false;
		flagE = true;

		for (int i = 0; i < 10; ++i) {
			timers[i] = 0;
		}

		soundEnabled = true;
		vibrationEnabled = true;
		musicEnabled = true;
		stateLoaded = false;
		saveVersion = 1;

		for (int index = 0; index < 20; ++index) {
			levelFlagsA[index] = 0;
			levelFlagsB[index] = 0;
		}

		clearLevelUnlocks();
		bufferPos = 0;
	}

	private static void clearLevelUnlocks() {
		for (int index = 0; index < 8; ++index) {
			levelUnlocks[index] = 0;
		}
	}

	/**
	 * Layer counts are used as array lengths here, so layers 1, 4, 5 and 8 must hold at most 256
	 * objects and layer 9 at most 128. Layer 1 objects must be both Actor and Monster.
	 */
	public static void copyFromGame() {
		Player player = Engine.level.player;
		stateTag = Engine.stateId;
		playerX = player.x;
		playerY = player.y;
		playerDirection = player.direction;
		score = player.score;
		energy = player.energy;
		ammo = player.ammo;
		flagD = player.flagD;
		flagE = player.flagE;
		flagF = player.flagF;
		flagG = player.flagG;
		// Each of these layers stores its objects' raw state bytes in index order, so restoring
		// needs the same object order.
		saveLayerField(layer5Values, 5);
		saveLayerField(layer4Values, 4);
		saveLayerField(layer8Values, 8);
		Character[] layer1 = Engine.level.layers[1];

		for (int index = 0; index < Engine.level.counts[1]; ++index) {
			layer1PosX[index] = layer1[index].posX;
			layer1PosY[index] = layer1[index].posY;
			layer1Scores[index] = ((Actor) layer1[index]).points;
			layer1Flags[index] = ((Monster) layer1[index]).flag;
		}

		computeMonsterStates(layer1States);
		readObjectFlags();

		for (int index = 0; index < 10; ++index) {
			timers[index] = Engine.level.timers[index];
		}

		// Writes the snapshot to the store at once, so every capture is also a save.
		saveToStore();
	}

	/**
	 * Timers are left out here and are restored separately by copyTimersToGame.
	 */
	public static void copyToGame() {
		if (stateTag == Engine.stateId) {
			Player player = Engine.level.player;
			player.x = playerX;
			player.y = playerY;
			player.direction = playerDirection;
			// x is in 1/64 pixels, so x = 200 gives posX 3.
			player.posX = (short) (player.x >> 6);
			player.posY = (short) (player.y >> 6);
			player.score = score;
			player.energy = energy;
			player.ammo = ammo;
			player.flagD = flagD;
			player.flagE = flagE;
			player.flagF = flagF;
			player.flagG = flagG;
			restoreLayerField(layer5Values, 5);
			restoreLayerField(layer4Values, 4);
			restoreLayerField(layer8Values, 8);
			Character[] layer4 = Engine.level.layers[4];

			for (int index = 0; index < Engine.level.counts[4]; ++index) {
				Crate crate = (Crate) layer4[index];
				// Crates of kind 3 get state 0 even if their saved state was different, because this
				// runs after layer 4 states are restored.
				if (crate.kind == 3) {
					layer4[index].state = 0;
				}
			}

			Character[] layer1 = Engine.level.layers[1];

			for (int index = 0; index < Engine.level.counts[1]; ++index) {
				layer1[index].posX = layer1PosX[index];
				layer1[index].posY = layer1PosY[index];
				((Actor) layer1[index]).points = layer1Scores[index];
				((Monster) layer1[index]).flag = layer1Flags[index];
			}

			// Layer 1 states come back as computed by computeMonsterStates, not as the raw monster
			// states.
			restoreLayerField(layer1States, 1);
			writeObjectFlags();
		}
	}

	/**
	 * Same stateTag guard as copyToGame, so a snapshot from another state never overwrites the
	 * level's timers.
	 */
	public static void copyTimersToGame() {
		if (stateTag == Engine.stateId) {
			for (int index = 0; index < 10; ++index) {
				Engine.level.timers[index] = timers[index];
			}
		}
	}

	/**
	 * Copies the state byte of the first count objects of the layer into buffer; buffer entries
	 * beyond count keep their old values.
	 */
	private static void saveLayerField(byte[] buffer, int layerIndex) {
		short count = Engine.level.counts[layerIndex];
		Character[] layer = Engine.level.layers[layerIndex];

		for (int index = 0; index < count; ++index) {
			buffer[index] = layer[index].state;
		}

	}

	/**
	 * Listed monster states collapse to 6 when they have a target and no parent, otherwise to 2.
	 * State 10 becomes 1 and all other states are kept.
	 */
	private static void computeMonsterStates(byte[] buffer) {
		short count = Engine.level.counts[1];
		Character[] layer = Engine.level.layers[1];

		for (int index = 0; index < count; ++index) {
			Monster monster = (Monster) layer[index];
			// With target set and parent null, the break inside the if leaves the switch, so a
			// monster in state 8 is stored as 6; without that condition it falls to the assignment
			// of 2.
			switch (monster.state) {
			case 5:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
			case 15:
			case 16:
			case 19:
				if (monster.target != null && monster.parent == null) {
					buffer[index] = 6;
					break;
				}

				buffer[index] = 2;
				break;
			case 10:
				buffer[index] = 1;
				break;
			default:
				buffer[index] = monster.state;
			}
		}

	}

	/**
	 * Mirror of saveLayerField, using the current level's counts, which must match those at
	 * capture for entries to land on the same objects.
	 */
	private static void restoreLayerField(byte[] buffer, int layerIndex) {
		short count = Engine.level.counts[layerIndex];
		Character[] layer = Engine.level.layers[layerIndex];

		for (int index = 0; index < count; ++index) {
			layer[index].state = buffer[index];
		}

	}

	private static void readObjectFlags() {
		short count = Engine.level.counts[9];
		Character[] layer = Engine.level.layers[9];

		for (int index = 0; index < count; ++index) {
			objectFlags[index] = ((SegmentedEnemy) layer[index]).finished;
		}

	}

	/**
	 * A true flag also calls activate() on the object; a false flag is only assigned.
	 */
	private static void writeObjectFlags() {
		short count = Engine.level.counts[9];
		Character[] layer = Engine.level.layers[9];

		for (int index = 0; index < count; ++index) {
			((SegmentedEnemy) layer[index]).finished = objectFlags[index];
			if (((SegmentedEnemy) layer[index]).finished) {
				((SegmentedEnemy) layer[index]).activate();
			}
		}

	}

	private static void writeByte(byte value) {
		saveBuffer[bufferPos++] = value;
	}

	private static void writeBoolean(boolean value) {
		writeByte((byte) (value ? 1 : 0));
	}

	// Multi-byte values are stored little-endian.
	private static void writeShort(short value) {
		writeByte((byte) (value & 0xFF));
		writeByte((byte) (value >> 8 & 0xFF));
	}

	/**
	 * Example: 0x12345678 is written as the bytes 0x78, 0x56, 0x34, 0x12.
	 */
	private static void writeInt(int value) {
		writeByte((byte) (value & 0xFF));
		writeByte((byte) (value >> 8 & 0xFF));
		writeByte((byte) (value >> 16 & 0xFF));
		writeByte((byte) (value >> 24 & 0xFF));
	}

	private static void writeBytes(byte[] buffer, int length) {
		for (int index = 0; index < length; ++index) {
			writeByte(buffer[index]);
		}

	}

	private static void writeBooleans(boolean[] buffer, int length) {
		for (int index = 0; index < length; ++index) {
			writeByte((byte) (buffer[index] ? 1 : 0));
		}

	}

	private static void writeShorts(short[] buffer, int length) {
		for (int index = 0; index < length; ++index) {
			short value = buffer[index];
			writeByte((byte) (value & 0xFF));
			// Only the low 8 bits survive the byte cast, so this gives the same byte as the masked
			// form in writeShort.
			writeByte((byte) (value >> 8));
		}

	}

	private static void writeInts(int[] buffer, int length) {
		for (int index = 0; index < length; ++index) {
			writeInt(buffer[index]);
		}

	}

	/**
	 * Has no bounds check of its own: reading past the end of saveBuffer throws.
	 */
	private static byte readByte() {
		return saveBuffer[bufferPos++];
	}

	private static boolean readBoolean() {
		// Only the byte 1 reads as true; any other value, including 2, is false.
		return readByte() == 1;
	}

	private static short readShort() {
		// The mask undoes sign extension: bytes 0x34, 0x12 give 0x1234, and bytes 0xFF, 0xFF give
		// -1.
		int low = readByte() & 0xFF;
		return (short) ((readByte() & 0xFF) << 8 | low);
	}

	private static int readInt() {
		int byte0 = readByte() & 0xFF;
		int byte1 = readByte() & 0xFF;
		int byte2 = readByte() & 0xFF;
		// Reassembles the order from writeInt: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
		return (readByte() & 0xFF) << 24 | byte2 << 16 | byte1 << 8 | byte0;
	}

	private static void readBytes(byte[] buffer, int length) {
		for (int index = 0; index < length; ++index) {
			buffer[index] = readByte();
		}

	}

	private static void readBooleans(boolean[] buffer, int length) {
		for (int index = 0; index < length; ++index) {
			buffer[index] = readByte() == 1;
		}

	}

	private static void readInts(int[] buffer, int length) {
		for (int index = 0; index < length; ++index) {
			buffer[index] = readInt();
		}

	}

	private static void readShorts(short[] buffer, int length) {
		for (int index = 0; index < length; ++index) {
			int low = readByte() & 0xFF;
			buffer[index] = (short) ((readByte() & 0xFF) << 8 | low);
		}

	}

	// Serialises the state into saveBuffer and stores it as the single record of "hpdata".
	public static void saveToStore() {
		// The field order below is the record layout, and loadFromStore reads it back in exactly
		// this order. levelFlagsB comes before levelFlagsA, and any change must be made in both
		// methods.
		bufferPos = 0;
		writeBoolean(soundEnabled);
		writeBoolean(vibrationEnabled);
		writeBoolean(musicEnabled);
		writeByte(saveVersion);
		writeBytes(levelFlagsB, 20);
		writeBytes(levelFlagsA, 20);
		writeInts(levelUnlocks, 8);
		writeShort(stateTag);
		writeInt(playerX);
		writeInt(playerY);
		writeByte(playerDirection);
		writeInt(score);
		writeByte(energy);
		writeByte(ammo);
		writeBoolean(flagD);
		writeBoolean(flagE);
		writeBoolean(flagF);
		writeBoolean(flagG);
		writeBytes(layer5Values, 256);
		writeBytes(layer4Values, 256);
		writeBytes(layer8Values, 256);
		writeShorts(layer1PosX, 256);
		writeShorts(layer1PosY, 256);
		writeInts(layer1Scores, 256);
		writeBooleans(layer1Flags, 256);
		writeBytes(layer1States, 256);
		writeBooleans(objectFlags, 128);
		writeInts(timers, 10);

		try {
			// Passing true creates the store if it does not exist yet.
			RecordStore recordStore = RecordStore.openRecordStore("hpdata", true);
			try {
				RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
				if (recordEnum.hasNextElement()) {
					// Overwrites the first enumerated record when one exists, so the store is
					// meant to keep a single record. The whole buffer, spare bytes included, is
					// stored.
					recordStore.setRecord(recordEnum.nextRecordId(), saveBuffer, 0, saveBuffer.length);
				} else {
					recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
				}

				recordEnum.destroy();
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * When the store is empty or throws, success is false and every field keeps its current value.
	 */
	public static void loadFromStore() {
		boolean success = true;

		try {
			RecordStore recordStore = RecordStore.openRecordStore("hpdata", true);
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			if (recordEnum.hasNextElement()) {
				// The record array becomes saveBuffer itself, so its length sets how many bytes
				// later saves write. The record must hold at least the 3593 bytes the reads below
				// consume.
				saveBuffer = recordStore.getRecord(recordEnum.nextRecordId());
			} else {
				success = false;
			}
			recordEnum.destroy();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			success = false;
		}

		if (success) {
			bufferPos = 0;
			soundEnabled = readBoolean();
			vibrationEnabled = readBoolean();
			musicEnabled = readBoolean();
			saveVersion = readByte();
			readBytes(levelFlagsB, 20);
			readBytes(levelFlagsA, 20);
			readInts(levelUnlocks, 8);
			stateTag = readShort();
			playerX = readInt();
			playerY = readInt();
			playerDirection = readByte();
			score = readInt();
			energy = readByte();
			ammo = readByte();
			flagD = readBoolean();
			flagE = readBoolean();
			flagF = readBoolean();
			flagG = readBoolean();
			readBytes(layer5Values, 256);
			readBytes(layer4Values, 256);
			readBytes(layer8Values, 256);
			readShorts(layer1PosX, 256);
			readShorts(layer1PosY, 256);
			readInts(layer1Scores, 256);
			readBooleans(layer1Flags, 256);
			readBytes(layer1States, 256);
			readBooleans(objectFlags, 128);
			readInts(timers, 10);
		}
	}

	/**
	 * Setting the tag to -1 makes copyToGame and copyTimersToGame skip restoring until a new
	 * snapshot is taken or loaded.
	 */
	public static void resetStateTag() {
		stateTag = -1;
	}

	/**
	 * Counts the slots of levelUnlocks with a positive value; negative entries count as locked.
	 */
	public static int countUnlockedLevels() {
		int count = 0;

		for (int index = 0; index < 8; ++index) {
			if (levelUnlocks[index] > 0) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Returns the position of levelId in Engine.levelOrder. An unknown id also gives 0, the same
	 * as the first position.
	 */
	public static int indexOfLevel(int levelId) {
		for (int index = 0; index < Engine.levelOrder.length; ++index) {
			if (levelId == Engine.levelOrder[index]) {
				return index;
			}
		}

		return 0;
	}

	/**
	 * Scans positions after currentIndex for a level whose levelFlagsA entry is exactly 1,
	 * indexing levelFlagsA by level id, so ids must be below 20. Example: levelOrder {3, 0, 7},
	 * currentIndex 0, levelFlagsA[0] = 0 and levelFlagsA[7] = 1 returns 2; -1 means none.
	 */
	public static int nextLevelIndex(int currentIndex) {
		for (int offset = 1; currentIndex + offset < Engine.levelOrder.length; ++offset) {
			if (levelFlagsA[Engine.levelOrder[currentIndex + offset]] == 1) {
				return currentIndex + offset;
			}
		}

		return -1;
	}

	/**
	 * Backward counterpart of nextLevelIndex: from currentIndex 2 in the example above with
	 * levelFlagsA[3] = 1, it skips id 0 and returns 0; -1 means none.
	 */
	public static int previousLevelIndex(int currentIndex) {
		for (int offset = -1; currentIndex + offset >= 0; --offset) {
			if (levelFlagsA[Engine.levelOrder[currentIndex + offset]] == 1) {
				return currentIndex + offset;
			}
		}

		return -1;
	}
}
