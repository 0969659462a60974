import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the game as the MIDlet does, on a 176 x 220 screen with the emulator's own in-memory
 * record store behind MIDletBridge, and drives it frame by frame.
 */
final class Phone {

	static void newRecordStore() {
		// Each call installs a new empty in-memory store, so no save carries over between tests.
		new Common(null).setRecordStoreManager(new MemoryRecordStoreManager());
	}

	/**
	 * A fresh record store, then the start.
	 */
	static void start() {
		newRecordStore();
		Game.setScreenSize(176, 220);
		Game.start();
		// The test machine has no sound line.
		SaveState.soundEnabled = SaveState.musicEnabled = false;
	}

	static void run(int frames) {
		for (int i = 0; i < frames; i++) {
			Engine.step(Engine.FRAME_TIME);
		}
	}

	/**
	 * Holds key down for the given frames.
	 */
	static void hold(int key, int frames) {
		Engine.press(key);
		run(frames);
		Engine.clearKey(key);
	}

	/**
	 * Walks the player from his start to the mode 0 enemy and presses fire on it.
	 */
	static SegmentedEnemy startInteraction() {
		// Forty frames right and twelve up bring the player to the mode 0 enemy in layer 9, slot
		// 0.
		hold(Engine.KEY_RIGHT, 40);
		hold(Engine.KEY_UP, 12);
		Engine.press(Engine.KEY_FIRE);
		run(1);
		return (SegmentedEnemy) Game.current.layers[9][0];
	}

	/**
	 * Runs frames, pressing fire once each time the walker nears the point of a side mark.
	 */
	static void fireOnMarks(int frames) {
		for (int i = 0; i < frames; i++) {
			// Pressing only at actionTime 500 gives one press per level-2 mark, not one every
			// frame.
			if (Engine.walker.facing != 0 && Engine.walker.hitLevel == 2 && Engine.walker.actionTime == 500) {
				Engine.press(Engine.KEY_FIRE);
			}
			run(1);
		}
	}
}
