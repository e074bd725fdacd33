package legend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// From boot through the title to the first map: music prompt (off), the whole opening cartoon,
// any key, an empty slot, story text, loading, the prologue battle, the second story text, the
// prologue scroll (skipped) and loading again.
public class NewGameTest {
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int RIGHT_SOFT = -7;

	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
		assertTrue(Game.waitFor("World", "currentScene", 1, 8000));
		// The right soft key on the music prompt turns music off and sets volume 0.
		Game.key(RIGHT_SOFT);
		assertTrue("music off starts the cartoon", Game.waitFor("World", "currentScene", 10, 2000));
		assertFalse(((Boolean) Game.get("MusicPlayer", "musicEnabled")).booleanValue());
		assertEquals(0, Game.getInt("MusicPlayer", "volume"));
		// The cartoon gets up to 20 s to reach scene 8.
		assertTrue("the cartoon ends on the any-key screen", Game.waitFor("World", "currentScene", 8, 20000));
		Game.key(FIRE);
		assertTrue(Game.waitFor("World", "currentScene", 3, 2000));
	}

	@Test
	public void emptySlotRunsThePrologueToTheFirstMap() throws Exception {
		Game.key(FIRE);
		assertTrue("start opens the slot list", Game.waitFor("World", "menuPage", 2, 4000));
		assertTrue(Game.waitFor("World", "busyState", 0, 4000));
		// The first slot must be empty for the prologue path to run.
		assertEquals(0, ((int[]) Game.get("ResourceLoader", "timeRecords"))[0]);
		Game.key(FIRE);

		assertTrue("an empty slot fades to the story", Game.waitFor("World", "currentScene", 11, 4000));
		assertTrue(storyShows("当前所未有的大灾难"));

		assertTrue(Game.waitFor("World", "currentScene", 7, 6000));
		loadingShowsTipAndGrowingBar();
		assertTrue("the prologue battle", Game.waitFor("World", "currentScene", 5, 8000));
		// The prologue battle is stage 27, fought from cell 0.
		assertEquals(27, Game.getInt("World", "stageId"));
		assertEquals(0, ((Integer) Game.call(null, "MapView", "getSelectedCell")).intValue());

		// The boss falls the way its death state ends (BattleActor state 8), once the first hero's
		// turn comes; the hero defends, and the battle's own check sees no enemy left.
		assertTrue(Game.waitFor("World", "battleState", 0, 8000));
		Object boss = ((Object[]) Game.get("World", "enemies"))[0];
		Game.field(boss.getClass(), "alive").setBoolean(boss, false);
		Game.set("Combatant", "defeatedCount", Integer.valueOf(Game.getInt("World", "battleMode")));
		for (int i = 0; i < 4; i++) {
			// Four RIGHTs must leave selectIndex at 4, the defend entry.
			Game.key(RIGHT);
		}
		assertEquals(4, Game.getInt("ResourceLoader", "selectIndex"));
		Game.key(FIRE);

		assertTrue("the won prologue goes back to the story", Game.waitFor("World", "currentScene", 11, 4000));
		assertTrue("the second story text", storyShows("而在这之前"));
		assertTrue("the prologue scroll", Game.waitFor("World", "currentScene", 9, 6000));
		assertTrue(storyShows("千百年来"));
		Game.key(RIGHT_SOFT);
		assertTrue(Game.waitFor("World", "currentScene", 7, 2000));
		assertTrue("the first map", Game.waitFor("World", "currentScene", 4, 8000));

		assertEquals(1, ((Integer) Game.call(null, "MapView", "getSelectedCell")).intValue());
		assertArrayEquals("Tang Seng walks alone", new int[] { 0 }, (int[]) Game.get("World", "partyOrder"));
		assertEquals(5000, Game.getInt("Chaser", "stepTotal"));
		// The new game's bag: item 0 x3, item 4 x3, and an empty third row (-1).
		int[][] bag = (int[][]) Game.get("Chaser", "shortSlots");
		assertEquals(0, bag[0][0]);
		assertEquals(3, bag[0][4]);
		assertEquals(4, bag[1][0]);
		assertEquals(3, bag[1][4]);
		assertEquals(-1, bag[2][0]);
		// Starting weapons, column 0 of each hero's row: 11, 21 and 31.
		int[][] gear = (int[][]) Game.get("Chaser", "slots");
		assertEquals(11, gear[0][0]);
		assertEquals(21, gear[1][0]);
		assertEquals(31, gear[2][0]);
		Object[] heroes = (Object[]) Game.get("World", "heroes");
		assertEquals(1, Game.field(heroes[0].getClass(), "level").getInt(heroes[0]));
		assertEquals(5, Game.field(heroes[1].getClass(), "level").getInt(heroes[1]));
		assertEquals(10, Game.field(heroes[2].getClass(), "level").getInt(heroes[2]));
	}

	// The scene number is set just before the scene's text is split, so the text may lag a frame.
	private static boolean storyShows(String start) throws Exception {
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			String[] lines = (String[]) Game.get("World", "storyLines");
			// A null or empty array, or another text, counts as not shown yet; it retries every 20
			// ms for 1 s.
			if (lines != null && lines.length > 0 && lines[0].startsWith(start)) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	// Scene 7: a tip from the help texts and a bar that grows.
	private static void loadingShowsTipAndGrowingBar() throws Exception {
		assertTrue("a tip is picked", waitForTip(2000));
		String[] tip = (String[]) Game.get("World", "helpLines");
		assertTrue(tip.length > 0 && tip[0].length() > 0);
		int bar = Game.getInt("World", "loadProgress");
		Thread.sleep(200);
		// 200 ms later the bar must have grown.
		assertTrue("the bar grows", Game.getInt("World", "loadProgress") > bar);
	}

	private static boolean waitForTip(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Not ready while helpIndex is below 0 or helpLines is still null.
			if (Game.getInt("World", "helpIndex") >= 0 && Game.get("World", "helpLines") != null) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
