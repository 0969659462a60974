import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the game as the MIDlet does, on a 176 x 220 screen with the emulator's own in-memory
 * record store behind MIDletBridge, and drives it frame by frame.
 */
final class Phone {

	static void newRecordStore() {
		new Common(null).setRecordStoreManager(new MemoryRecordStoreManager());
	}

	/**
	 * A fresh record store, then the start.
	 */
	static void start() {
		newRecordStore();
		Game.setScreenSize(176, 220);
		Game.start();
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
}
