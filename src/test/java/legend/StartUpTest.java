/*
 * Checks start-up: the World exists and reaches scene 1, and hiding the canvas switches to scene 6
 * until a key brings back the scene that was showing.
 */
package legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartUpTest {
	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
	}

	@Test
	public void logoThenMusicPrompt() throws Exception {
		assertTrue(Game.world != null);
		assertTrue(Game.waitFor("World", "currentScene", 1, 8000));
	}

	@Test
	public void hiddenCanvasPausesAndAnyKeyResumes() throws Exception {
		int scene = Game.getInt("World", "currentScene");
		Game.call(Game.world, null, "hideNotify");
		assertEquals(6, Game.getInt("World", "currentScene"));
		// Key code 53 is the 5 key.
		Game.key(53);
		assertEquals(scene, Game.getInt("World", "currentScene"));
	}
}
