package legend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

// The map screen: walking with the party and the camera, the banner and gold HUD, key 3.
public class FieldTest {
	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
		assertTrue(Game.waitFor("World", "currentScene", 1, 8000));
		// a new game on the capital, the prologue skipped; recruiting is a story event, so the
		// party is set here
		Game.storyDone();
		Game.startGame();
		Game.waitMap();
		// Set before entering the map, so the followers are placed with it.
		Game.call(null, "World", "setPartySize", 3);
		Game.enter(1, 100, 120);
	}

	@Test
	public void leaderWalksWithTheCameraAndThePartyFollows() throws Exception {
		// Each test starts from the same spot.
		Game.enter(1, 100, 120);
		Game.hold(-4, 1000);
		int x0 = walker(0, "x");
		// One second of walking right from 100.
		assertTrue(x0 > 180);
		// The camera keeps the leader at the centre: 88 is half of 176.
		assertEquals(x0 - 88, Game.getInt("MapView", "cameraX"));
		// the followers replay the leader's trail, one behind the other
		assertTrue(walker(1, "x") < x0 && walker(2, "x") < walker(1, "x") && walker(2, "x") > 100);
		// The last follower is still on row 120, because the trail lags behind the turn.
		assertEquals(120, walker(2, "y"));
		Game.hold(-2, 500);
		assertTrue(walker(0, "y") > 150);
		// 104 is half of the 208-pixel height.
		assertEquals(walker(0, "y") - 104, Game.getInt("MapView", "cameraY"));
		// The first follower has reached the corner where the leader turned.
		assertEquals(x0, walker(1, "x"));
	}

	@Test
	public void bannerOnEveryMapThenGold() throws Exception {
		// the banner of the map on screen has ended
		assertTrue(banner(false));
		Game.enter(3, 56, 120);
		assertEquals(Boolean.FALSE, Game.get("World", "busy"));
		// White pixels in the band 40 to 136 by 10 to 30 are the banner text.
		assertTrue(has(paint(), 40, 10, 136, 30, 0xffffff));
		assertTrue(banner(false));
		// Yellow 0xfff000 in the top-right corner is the gold.
		assertTrue(has(paint(), 116, 0, 176, 16, 0xfff000));
	}

	@Test
	public void key3SwitchesTheLeader() throws Exception {
		int[] order = ((int[]) Game.get("World", "partyOrder")).clone();
		// 51 is the character code of '3'.
		Game.key(51);
		int[] now = (int[]) Game.get("World", "partyOrder");
		// The leader moves to the back and the second walker leads.
		assertArrayEquals(new int[] { order[1], order[2], order[0] }, now);
		for (int i = 0; i < 3; i++) {
			// Each walker's animation set follows the new order.
			assertEquals(now[i], walker(i, "animSet"));
		}
	}

	// Waits for the banner to show (true) or to end (false).
	private static boolean banner(boolean shown) throws Exception {
		for (int i = 0; i < 150; i++) {
			if (Game.get("World", "busy").equals(Boolean.valueOf(!shown))) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	private static int walker(int i, String field) throws Exception {
		Object p = Array.get(Game.get("World", "players"), i);
		return ((Number) Game.field(p.getClass(), field).get(p)).intValue();
	}

	// One frame of the game painted off screen.
	private static int[] paint() throws Exception {
		Class<?> image = Game.cls("javax.microedition.lcdui.Image");
		Object img = image.getMethod("createImage", int.class, int.class).invoke(null, 176, 208);
		Object g = image.getMethod("getGraphics").invoke(img);
		Game.call(Game.world, null, "paint", g);
		// The whole screen, read row by row, so has() finds pixel x, y at y * 176 + x.
		int[] rgb = new int[176 * 208];
		image.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
				.invoke(img, rgb, 0, 176, 0, 0, 176, 208);
		return rgb;
	}

	/**
	 * x1 and y1 are exclusive.
	 */
	private static boolean has(int[] rgb, int x0, int y0, int x1, int y1, int color) {
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				if ((rgb[y * 176 + x] & 0xffffff) == color) {
					return true;
				}
			}
		}
		return false;
	}
}
