package legend;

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
		assertTrue(Game.waitFor("World", "nextScene2", 1, 8000));
	}
}
