import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * After Phone.start, each test reads the player from Game.current and drives a pickup in one of
 * two ways: by holding keys through Phone.hold, or by calling the pickup's reset and update
 * directly. The checks cover health, money, the player's state and the message texts.
 */
public class BonusPickupTest {

	Player player;

	@Before
	public void start() {
		Phone.start();
		// Read after Phone.start, so this is the player of the level current at that point.
		player = Game.current.player;
	}

	@Test
	public void walkingIntoPickupsHealsAndPays() {
		// loadLevel files each object under layers[type], so layer 8 holds the BonusPickups; entry
		// 0 is the first one in the level file.
		BonusPickup health = (BonusPickup) Game.current.layers[8][0];
		Phone.hold(Engine.KEY_RIGHT, 10);
		assertEquals(BonusPickup.STATE_DEAD, health.state);
		// Expects the starting health from the level file, 6, plus the pickup's 3.
		assertEquals(6 + 3, player.health);
		assertEquals(27, player.state);

		Phone.hold(Engine.KEY_LEFT, 8);
		Phone.hold(Engine.KEY_DOWN, 10);
		assertEquals(1, player.money);
		assertEquals("You found 1 coin", Game.messageText);
	}

	/**
	 * Puts the player on the pickup and runs its update.
	 */
	private BonusPickup take(int kind, int amount) {
		BonusPickup pickup = (BonusPickup) Game.current.layers[8][0];
		pickup.kind = (byte) kind;
		pickup.amount = (byte) amount;
		// reset runs after kind and amount are set, so it sees the test's values.
		pickup.reset();
		// Only posX/posY are set. The 1/64-pixel x/y stay as they were, and no player update runs
		// here to recompute posX/posY from them.
		player.posX = pickup.posX;
		player.posY = pickup.posY;
		pickup.update(Engine.FRAME_TIME);
		return pickup;
	}

	@Test
	public void healthPickupWaitsAtFullHealthAndHealsUpToTheMaximum() {
		player.health = player.animation.maxHealth;
		BonusPickup pickup = take(BonusPickup.BONUS_HEALTH, 3);
		assertEquals(BonusPickup.STATE_READY, pickup.state);
		assertTrue(Game.current.sparkle.shown);

		// One below the maximum, so a heal of 3 would pass it; the test expects exactly the
		// maximum.
		player.health = (byte) (player.animation.maxHealth - 1);
		pickup.update(Engine.FRAME_TIME);
		assertEquals(BonusPickup.STATE_DEAD, pickup.state);
		assertEquals(player.animation.maxHealth, player.health);
	}

	@Test
	public void moneyTextDependsOnTheAmount() {
		take(BonusPickup.BONUS_MONEY, 3);
		assertEquals("You found 3 coins", Game.messageText);
		take(BonusPickup.BONUS_MONEY, 2);
		assertEquals("You found 2 coins", Game.messageText);
		take(BonusPickup.BONUS_MONEY, 7);
		assertEquals("You found a pile of 7 coins", Game.messageText);
		// Money adds up over the three takes: 3 + 2 + 7 = 12.
		assertEquals(3 + 2 + 7, player.money);
		// After the 7-coin pickup, text 429 still holds the 2-coin wording.
		assertEquals("You found 2 coins", Game.getText(429));
	}
}
