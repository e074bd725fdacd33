/*
 * Checks the map keys *, 0 and # against three World purchase flags, bomb, pay2Q and payTag, which
 * the tests turn on through paid() and clear again in finally blocks. The class boots once into a
 * new game with a party of four, so every test shares one running World and starts by entering a
 * cell with Game.enter. The helpers read and write hero, leader and player fields by name; setHero
 * loads magic before a key so the spell can be cast and its cost shows as a drop.
 */
package legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// Keys *, 0 and # on the map: unpaid they open their offers, paid they act.
public class SpellKeysTest {
	static final int STAR = 42;
	static final int ZERO = 48;
	static final int POUND = 35;
	static final int RIGHT_SOFT = -7;

	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
		assertTrue(Game.waitFor("World", "currentScene", 1, 8000));
		// a new game, the prologue skipped; the whole party is set (recruiting is a story event)
		Game.storyDone();
		Game.startGame();
		Game.waitMap();
		Game.call(null, "World", "setPartySize", 4);
	}

	@Test
	public void unpaidKeysOpenTheirOffers() throws Exception {
		Game.enter(3, 100, 120);
		// Unpaid, each key opens its own offer: * gives selection 2, 0 gives 3 and # gives 4,
		// while no player appears and the cell stays 3.
		assertEquals(2, offer(STAR));
		assertEquals(3, offer(ZERO));
		assertEquals(4, offer(POUND));
		assertFalse(playerAlive());
		assertEquals(3, Game.getInt("MapView", "selectedCell"));
	}

	@Test
	public void transformationWalksFreeAndTurnsBack() throws Exception {
		Game.enter(3, 100, 120);
		paid("bomb", true);
		try {
			setHero(0, "magic", 50);
			Game.key(STAR);
			assertTrue(playerAlive());
			assertTrue(hero(0, "magic") < 50);
			// While transformed, the leader's x reads -10 and the separate player object is the
			// one that walks.
			assertEquals(-10, leader("x"));
			// Holding -4 for 500 ms moves the player right from its start at x 100 to beyond 130.
			Game.hold(-4, 500);
			int x = player("x");
			assertTrue(x > 130);
			Thread.sleep(1000);
			// A second * ends the transformation, and the leader takes over the x the player had
			// reached.
			Game.key(STAR);
			assertFalse(playerAlive());
			assertEquals(x, leader("x"));
		} finally {
			paid("bomb", false);
		}
	}

	@Test
	public void returnToCityEvenWhenTransformed() throws Exception {
		Game.enter(3, 100, 120);
		paid("bomb", true);
		paid("pay2Q", true);
		try {
			Game.key(STAR);
			assertTrue(playerAlive());
			Thread.sleep(1000);
			setHero(1, "magic", 60);
			Game.key(ZERO);
			Game.waitMap();
			// Key 0 leads to cell 1, the town for cell 3, and ends the transformation; the leader
			// stands at 284, 240 and hero 1 has paid the magic cost.
			assertEquals(1, Game.getInt("MapView", "selectedCell"));
			assertFalse(playerAlive());
			assertEquals(284, leader("x"));
			assertEquals(240, leader("y"));
			assertTrue(hero(1, "magic") < 60);
		} finally {
			paid("bomb", false);
			paid("pay2Q", false);
		}
	}

	@Test
	public void returnToCityFromAFieldReachesItsTownAndItsDoorBack() throws Exception {
		// cell 12 lies in the second region, whose town is cell 7
		Game.enter(12, 100, 120);
		paid("pay2Q", true);
		try {
			setHero(1, "magic", 60);
			Game.key(ZERO);
			Game.waitMap();
			assertEquals(7, Game.getInt("MapView", "selectedCell"));
			// A first capTrap entry that is not null shows the town's assets were loaded.
			assertNotNull(((Object[]) Game.get("CapitalAssets", "capTrap"))[0]);
			Game.hold(-4, 300);
			// Walking right from the landing spot moves the leader past x 284.
			assertTrue(leader("x") > 284);
			// the town's east door leads back to the field
			Game.enter(7, 530, 200);
			// From x 530, walking right goes through the east door, which loads cell 12 with the
			// leader at x 56.
			Game.hold(-4, 800);
			Game.waitMap();
			assertEquals(12, Game.getInt("MapView", "selectedCell"));
			assertEquals(56, leader("x"));
		} finally {
			paid("pay2Q", false);
		}
	}

	@Test
	public void thunderFillsRageAndFlashes() throws Exception {
		Game.enter(3, 100, 120);
		paid("payTag", true);
		try {
			setHero(2, "magic", 100);
			Game.key(POUND);
			assertTrue(hero(2, "magic") < 100);
			for (int i = 0; i < 3; i++) {
				// # sets rage to 100 for each of the first three heroes.
				assertEquals(100, hero(i, "rage"));
			}
			// the lightning plays for 50 frames, then the rage can be called again
			assertTrue(((Boolean) Game.get("WeatherEffects", "lightningActive")).booleanValue());
			// Polls up to 250 times at 20 ms each, about five seconds, until the lightning ends.
			for (int i = 0; i < 250 && ((Boolean) Game.get("WeatherEffects", "lightningActive")).booleanValue(); i++) {
				Thread.sleep(20);
			}
			assertFalse(((Boolean) Game.get("WeatherEffects", "lightningActive")).booleanValue());
		} finally {
			paid("payTag", false);
		}
	}

	// The offer a key opens; cancelled afterwards.
	private static int offer(int key) throws Exception {
		// Reads selection while the offer is open, then right soft cancels it so that the next key
		// starts with no offer showing.
		Game.key(key);
		assertEquals(Boolean.TRUE, Game.get("World", "choiceMade"));
		int offer = Game.getInt("World", "selection");
		Game.key(RIGHT_SOFT);
		assertEquals(Boolean.FALSE, Game.get("World", "choiceMade"));
		return offer;
	}

	// Only the test grants a purchase.
	private static void paid(String flag, boolean value) throws Exception {
		Game.set("World", flag, Boolean.valueOf(value));
	}

	private static boolean playerAlive() throws Exception {
		Object p = Game.get("World", "player");
		// The alive field is looked up on the player's runtime class, so the helper follows
		// whatever object World.player holds.
		return Game.field(p.getClass(), "alive").getBoolean(p);
	}

	private static int player(String field) throws Exception {
		Object p = Game.get("World", "player");
		return Game.field(p.getClass(), field).getInt(p);
	}

	private static int leader(String field) throws Exception {
		Object p = Game.leader();
		return Game.field(p.getClass(), field).getInt(p);
	}

	private static int hero(int i, String field) throws Exception {
		Object h = Game.hero(i);
		return Game.field(h.getClass(), field).getInt(h);
	}

	// The heroes' MP (field hp) set to what a spell costs.
	private static void setHero(int i, String field, int value) throws Exception {
		Object h = Game.hero(i);
		Game.field(h.getClass(), field).setInt(h, value);
	}
}
