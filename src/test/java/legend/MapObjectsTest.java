package legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

// Doors, chests and the map puzzles, touched by the walking leader.
public class MapObjectsTest {
	static final int RIGHT_SOFT = -7;

	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
		// Scene 1 is the title; it is given up to 8 s to appear.
		assertTrue(Game.waitFor("World", "currentScene", 1, 8000));
		// a new game on the capital, the prologue skipped
		Game.storyDone();
		Game.startGame();
		Game.waitMap();
	}

	@Test
	public void doorsLoadTheNextMapAndTheirPaywallsOffer() throws Exception {
		// the capital's east door leads to the first field
		Game.enter(1, 530, 200);
		// -4 is the right key; holding it 800 ms walks the leader from x 530 through the east
		// door.
		Game.hold(-4, 800);
		Game.waitMap();
		assertEquals(2, Game.getInt("MapView", "selectedCell"));
		// The leader arrives at x 56 on the new map.
		assertEquals(56, walker("x"));
		// unpaid, the doors into cells 6 and 55 open offers 0 and 1 and the map stays
		assertEquals(0, doorOffer(5, 128, 60, -1));
		// -1 and -2 are up and down, the direction walked into each door.
		assertEquals(1, doorOffer(6, 200, 170, -2));
	}

	@Test
	public void chestAsksForItsPurchaseThenOpens() throws Exception {
		Game.enter(2, 128, 62);
		Object chest = trap(2, 6);
		int before = count(1);
		// 53 is the code of the 5 key, the "press-5" of the comments below.
		Game.key(53);
		assertEquals(Boolean.TRUE, Game.get("World", "choiceMade"));
		assertEquals(6, Game.getInt("World", "selection"));
		Game.key(RIGHT_SOFT);
		assertEquals(0, Game.getInt(chest, "state"));
		// The chest opens only while payFlag is set. The finally restores it, so the later door
		// checks still see unpaid offers.
		Game.set("World", "payFlag", Boolean.TRUE);
		try {
			Game.key(53);
			assertEquals(1, Game.getInt(chest, "state"));
			assertEquals(13, Game.getInt("World", "screenId"));
			assertEquals(before + 1, count(1));
			// any key closes the message
			Game.key(53);
			assertEquals(1, Game.getInt("World", "screenId"));
		} finally {
			Game.set("World", "payFlag", Boolean.FALSE);
		}
	}

	@Test
	public void trapsAct() throws Exception {
		// cell 2: the press-5 lever sets the block crumbling
		Game.enter(2, 64, 204);
		Object block = trap(0, 2);
		Game.key(53);
		assertEquals(1, Game.getInt(trap(2, 2), "state"));
		assertEquals(1, Game.getInt(block, "state"));
		// 1.3 s for the crumbling block to stop being alive.
		Thread.sleep(1300);
		assertFalse(((Boolean) Game.field(block.getClass(), "alive").get(block)).booleanValue());

		// cell 3: the press-5 spawner starts the platform, which carries the leader
		Game.enter(3, 128, 70);
		Object platform = trap(1, 1);
		Game.key(53);
		assertEquals(1, Game.getInt(platform, "state"));
		Thread.sleep(1000);
		int px = Game.getInt(platform, "x");
		assertTrue(px > 64);
		// Standing at the platform's x and y 180 puts the leader on it. 500 ms later the platform
		// has moved, and the leader's x matches it.
		Game.setInt(Game.leader(), "x", px);
		Game.setInt(Game.leader(), "y", 180);
		Thread.sleep(500);
		assertTrue(Game.getInt(platform, "x") != px);
		assertEquals(Game.getInt(platform, "x"), walker("x"));
		// a save keeps the running platform's state for the next visit
		Game.call(null, "Trap", "recordSave");
		Game.enter(3, 128, 70);
		assertEquals(1, Game.getInt(trap(1, 1), "state"));

		// cell 4: the gate slides open while the plate is pressed; the step-on trigger starts
		// its object
		Game.enter(4, 112, 186);
		Thread.sleep(1000);
		// While the leader stands on the plate at 112,186, animTick is 33. Off the plate at y 150,
		// it counts down.
		assertEquals(33, Game.getInt(trap(0, 7), "animTick"));
		Game.setInt(Game.leader(), "y", 150);
		Thread.sleep(500);
		assertTrue(Game.getInt(trap(0, 7), "animTick") < 33);
		Game.setInt(Game.leader(), "x", 64);
		Game.setInt(Game.leader(), "y", 186);
		Thread.sleep(300);
		assertEquals(1, Game.getInt(trap(0, 4), "state"));

		// cell 5: the switch opens when touched
		Game.enter(5, 96, 76);
		Game.hold(-1, 300);
		assertEquals(1, Game.getInt(trap(2, 4), "state"));
	}

	// Walks from x, y into the door of the cell and returns the offer that opens.
	private static int doorOffer(int cell, int x, int y, int dir) throws Exception {
		Game.enter(cell, x, y);
		// The key stays down until the offer opens: up to 150 x 20 ms (3 s).
		Game.call(Game.world, null, "keyPressed", dir);
		for (int i = 0; i < 150 && Game.get("World", "choiceMade").equals(Boolean.FALSE); i++) {
			Thread.sleep(20);
		}
		assertEquals(Boolean.TRUE, Game.get("World", "choiceMade"));
		Game.call(Game.world, null, "keyReleased", dir);
		int offer = Game.getInt("World", "selection");
		// An unpaid door keeps the current cell.
		assertEquals(cell, Game.getInt("MapView", "selectedCell"));
		// The right soft key declines the offer and closes it.
		Game.key(RIGHT_SOFT);
		assertEquals(Boolean.FALSE, Game.get("World", "choiceMade"));
		return offer;
	}

	/**
	 * Traps are kept in the monsters array. Returns the first with this kind and subtype, or fails
	 * the test.
	 */
	private static Object trap(int kind, int subtype) throws Exception {
		Object traps = Game.get("World", "monsters");
		for (int i = 0; i < Array.getLength(traps); i++) {
			Object t = Array.get(traps, i);
			if (Game.getInt(t, "kind") == kind && Game.getInt(t, "subtype") == subtype) {
				return t;
			}
		}
		throw new AssertionError("no trap " + kind + "/" + subtype);
	}

	// How many of the item the bag holds.
	private static int count(int id) throws Exception {
		// A row holds the item id at 0 and its count at 4.
		int[][] slots = (int[][]) Game.get("Chaser", "shortSlots");
		for (int[] s : slots) {
			if (s[0] == id) {
				return s[4];
			}
		}
		return 0;
	}

	private static int walker(String field) throws Exception {
		return Game.getInt(Game.leader(), field);
	}
}
