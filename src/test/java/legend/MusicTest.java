package legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

// Music follows the place: menu on the title, city in a town, outside in the field, fight in
// battle. The host has no sound device, so the track is read from the name MusicPlayer prints.
public class MusicTest {
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@BeforeClass
	public static void boot() throws Exception {
		final PrintStream out = System.out;
		// A tee: everything still reaches the real stdout. The copy is synchronized because the
		// game thread prints while lastTrack reads.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				out.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
		Game.start();
	}

	@Test
	public void trackFollowsTitleTownFieldBattle() throws Exception {
		assertTrue(Game.waitFor("World", "currentScene", 1, 8000));
		// FIRE on the title's music prompt; NewGameTest turns music off with the right soft key
		// instead.
		Game.key(-5); // music on
		assertEquals("menu.mid", lastTrack());

		// The prologue scroll's skip key (scene 9, right soft) starts the game in the town, cell 1.
		Game.startGame();
		assertTrue(Game.waitFor("World", "currentScene", 4, 10000));
		assertEquals("city.mid", lastTrack());

		Object city = Game.get("MusicPlayer", "player");
		Game.call(null, "MapView", "setSelectedCell", 2);
		Object leader = Game.leader();
		Game.setInt(leader, "x", 128);
		Game.call(null, "World", "switchScene", 4);
		assertTrue(Game.waitFor("World", "currentScene", 4, 10000));
		assertEquals("outside.mid", lastTrack());
		// the town's player is closed (Player.CLOSED), not left beside the new one
		assertEquals(0, ((Integer) Game.call(city, null, "getState")).intValue());

		Game.call(null, "World", "setPartySize", 2);
		// Battle settings are set before switching to scene 5, the battle.
		Game.set("World", "battleMode", 1);
		Game.set("World", "stageId", 51);
		Game.call(null, "World", "switchScene", 5);
		assertTrue(Game.waitFor("World", "currentScene", 5, 10000));
		assertEquals("fight.mid", lastTrack());
	}

	private static String lastTrack() throws Exception {
		// Gives the print 100 ms. Returns the last name printed as "id = name", or null if none
		// was printed.
		Thread.sleep(100);
		String s;
		synchronized (printed) {
			s = printed.toString("UTF-8");
		}
		Matcher m = Pattern.compile("id\\s+=\\s+(\\S+)").matcher(s);
		String name = null;
		while (m.find()) {
			name = m.group(1);
		}
		return name;
	}
}
