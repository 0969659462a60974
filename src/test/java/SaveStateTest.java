import static org.junit.Assert.*;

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
		SaveState.stateTag = -1;
		SaveState.loadFromStore();
		assertEquals(7, SaveState.stateTag);
		assertEquals(12345, SaveState.playerX);
		assertFalse(SaveState.soundEnabled);
		assertEquals(1, SaveState.layer4Values[3]);
		assertEquals(-5, SaveState.timers[9]);
	}
}
