package legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Offers met in play: refusing at a paywalled door, paying two messages for it, and refusing the
// revive offer of a party wipe (the battle is lost: game over, then the title).
public class OfferTest {
	/**
	 * Negative key codes for the arrow, fire and soft keys, passed to Game.key or to keyPressed.
	 */
	static final int UP = -1, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
		assertTrue(Game.waitFor("World", "currentScene", 1, 8000));
		// Scene 1 is the music prompt; right soft answers it so the tests start past it.
		Game.key(RIGHT_SOFT); // no music
	}

	@Test
	public void cell6DoorRefusedPushesBackAndTwoMessagesOpenIt() throws Exception {
		firstMap();
		enter(5, 128, 120); // below the door into cell 6 on the north edge
		// Walking north into the door opens its offer; selection 0 is that offer.
		walkUntil(UP, "World", "choiceMade", Boolean.TRUE);
		assertEquals(0, Game.getInt("World", "selection"));
		// Left soft tries to send; with SmsSender.paid false the send fails and the dialog goes to
		// state 2.
		Game.key(LEFT_SOFT);
		assertEquals(2, Game.getInt("World", "dialogState")); // unpaid: sending failed
		// Right soft cancels; the half second lets the push back out of the door finish before
		// cell 5 is checked.
		Game.key(RIGHT_SOFT);
		Thread.sleep(500);
		assertEquals(Boolean.FALSE, Game.get("World", "choiceMade")); // pushed out of the door, no new offer
		assertEquals(5, Game.getInt("MapView", "selectedCell"));

		// The finally block resets paid, so later tests start unpaid again even if an assert
		// fails.
		Game.set("app.sms.SmsSender", "paid", Boolean.TRUE);
		try {
			walkUntil(UP, "World", "choiceMade", Boolean.TRUE);
			Game.key(LEFT_SOFT);
			assertEquals(1, Game.getInt("World", "dialogState")); // both messages went out
			// This door takes two messages, and both must be counted.
			assertEquals(2, Game.getInt("World", "smsSentCount"));
			// The second left soft closes the success dialog and opens the door (toAddress).
			Game.key(LEFT_SOFT);
			assertEquals(Boolean.TRUE, Game.get("World", "toAddress"));
			// Walking north now passes the door; scene 4 comes back once cell 6 has loaded.
			walkUntil(UP, "MapView", "selectedCell", Integer.valueOf(6));
			assertTrue(Game.waitFor("World", "currentScene", 4, 10000)); // cell 6 loaded
		} finally {
			Game.set("app.sms.SmsSender", "paid", Boolean.FALSE);
		}
	}

	@Test
	public void reviveRefusedLosesTheBattleThenGameOverToTitle() throws Exception {
		firstMap();
		Game.call(null, "World", "setPartySize", 2); // Wukong fights
		// Battle mode 1 on stage 51, entered straight through scene 5 rather than by meeting an
		// enemy.
		Game.set("World", "battleMode", 1);
		Game.set("World", "stageId", 51);
		Game.call(null, "World", "switchScene", 5);
		assertTrue(Game.waitFor("World", "currentScene", 5, 10000));
		Object hero = Game.hero(0);
		// Life 0 and state 8 together make the hero fall; the wiped party brings up the revive
		// offer, selection 7.
		Game.setInt(hero, "life", 0);
		Game.call(hero, null, "setState", (byte) 8); // the last hero falls
		assertTrue(Game.waitFor("World", "selection", 7, 3000));
		assertEquals(Boolean.TRUE, Game.get("World", "choiceMade"));
		// Left soft tries to pay and fails unpaid; right soft then refuses, so the battle is lost.
		Game.key(LEFT_SOFT);
		Game.key(RIGHT_SOFT);
		// Screen 5 is game over, shown over the map scene with the defeat image loaded.
		assertTrue(Game.waitFor("World", "screenId", 5, 5000)); // game over screen
		assertTrue(Game.waitFor("World", "currentScene", 4, 1000));
		assertNotNull(Game.get("ResourceLoader", "failImage"));
		assertTrue(Game.waitFor("World", "fadeState", 0, 3000)); // the defeat fade has cleared
		// Fire is sent only after the fade has cleared, then leaves for the title, scene 3.
		Game.key(FIRE);
		assertTrue(Game.waitFor("World", "currentScene", 3, 5000)); // title
	}

	// The prologue scroll's skip key (scene 9, right soft) starts the game on the first map.
	private static void firstMap() throws Exception {
		Game.startGame();
		assertTrue(Game.waitFor("World", "currentScene", 4, 10000));
	}

	// Puts the leader at x, y of a map cell and loads it, as a door does.
	private static void enter(int cell, int x, int y) throws Exception {
		Game.enter(cell, x, y);
		Game.call(null, "World", "setScreen", 1);
	}

	// Holds a direction until the field has the value.
	private static void walkUntil(int key, String cls, String name, Object value) throws Exception {
		// Press and release go straight to the world, so the direction stays held over many frames
		// until the field changes.
		Game.call(Game.world, null, "keyPressed", key);
		// Gives up after 4 seconds; the assert after release then reports the value reached.
		long end = System.currentTimeMillis() + 4000;
		while (!value.equals(Game.get(cls, name)) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Game.call(Game.world, null, "keyReleased", key);
		// A few frames after release let the field settle before the final check.
		Thread.sleep(120);
		assertEquals(value, Game.get(cls, name));
	}
}
