package legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

// The end of the story: with both purchases made, the door into cell 62 and the trigger there
// fade into the credits, which scroll over win.png and return to the title.
public class EndingTest {
	static final int RIGHT = -4, RIGHT_SOFT = -7;

	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
		assertTrue(Game.waitFor("World", "currentScene", 1, 8000));
		Game.key(RIGHT_SOFT); // no music
	}

	@Test
	public void cell62TriggerRollsCreditsThenTitle() throws Exception {
		// The prologue scroll's skip key (scene 9, right soft) starts the game on the first map.
		Game.startGame();
		assertTrue(Game.waitFor("World", "currentScene", 4, 10000));
		Game.set("World", "toAddress", Boolean.TRUE); // cells 6 and 55 bought
		Game.set("World", "coinCap", Boolean.TRUE);
		// Cell 61 at 200, 110; walking right from here reaches the east door. The scene is
		// reloaded to place the leader.
		Game.call(null, "MapView", "setSelectedCell", 61);
		Object leader = Game.leader();
		Game.setInt(leader, "x", 200);
		Game.setInt(leader, "y", 110);
		Game.call(null, "World", "switchScene", 4);
		assertTrue(Game.waitFor("World", "currentScene", 4, 10000));
		// Screen 1 lets the leader walk.
		Game.call(null, "World", "setScreen", 1);

		walkUntil(RIGHT, "MapView", "selectedCell", 62); // the east door of cell 61
		assertTrue(Game.waitFor("World", "currentScene", 4, 10000));
		// Screen 4 shows the credits.
		walkUntil(RIGHT, "World", "screenId", 4); // the trigger, then the fade
		assertNotNull(Game.get("ResourceLoader", "winImage"));
		int lines = Array.getLength(Game.get("World", "creditLines"));
		assertTrue(lines > 0);
		int y = Game.getInt("World", "scrollY");
		Thread.sleep(300);
		// scrollY grows as time passes, so the credits move.
		assertTrue(Game.getInt("World", "scrollY") > y);
		// skip to the last second of the scroll
		int height = ((Integer) Game.call(Game.get("World", "smallFont"), null, "getHeight")).intValue();
		// Past all lines plus 200, so the scroll ends at once: 30 lines of 16 pixels would give
		// 680.
		Game.set("World", "scrollY", lines * height + 200);
		assertTrue(Game.waitFor("World", "currentScene", 3, 5000));
		// The title opens on its first page.
		assertEquals(0, Game.getInt("World", "menuPage"));
	}

	// Holds a direction until the field has the value.
	private static void walkUntil(int key, String cls, String name, int value) throws Exception {
		Game.call(Game.world, null, "keyPressed", key);
		// Its result is not checked here; the assertion after the release is.
		Game.waitFor(cls, name, value, 4000);
		Game.call(Game.world, null, "keyReleased", key);
		// Gives the release time to take effect before the check.
		Thread.sleep(120);
		assertEquals(value, Game.getInt(cls, name));
	}
}
