/*
 * Boots once to the title menu and drives it with key codes, checking World and MusicPlayer fields
 * after each key. boot turns the music on, skips the cartoon by setting actorSteps[0] to the last
 * step of scriptTable[0], and confirms into scene 3. A test opens an entry with open(row, page),
 * which moves menuEntry up or down, presses FIRE and waits through settle until menuPage matches
 * and busyState is 0. back returns to page 0, so the next test starts from the main list. The exit
 * test runs last by name and ends the game thread.
 */
package legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The title menu's entries, each from the main list (scene 3, menuPage 0). Names run in order:
// the exit test ends the MIDlet, so it comes last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
		assertTrue(Game.waitFor("World", "currentScene", 1, 8000));
		// Left soft answers the music prompt with music on, which starts the cartoon at volume 60.
		Game.key(LEFT_SOFT);
		assertTrue("music on starts the cartoon", Game.waitFor("World", "currentScene", 10, 2000));
		assertTrue(((Boolean) Game.get("MusicPlayer", "musicEnabled")).booleanValue());
		assertEquals(60, Game.getInt("MusicPlayer", "volume"));
		// The cartoon is skipped: its first actor jumps to the last script step.
		((int[]) Game.get("World", "actorSteps"))[0] = ((Object[]) ((Object[]) Game.get("World", "scriptTable"))[0]).length - 1;
		// Scene 8 follows the skipped cartoon, and FIRE leaves it for the title, scene 3.
		assertTrue(Game.waitFor("World", "currentScene", 8, 2000));
		Game.key(FIRE);
		assertTrue(Game.waitFor("World", "currentScene", 3, 2000));
		assertTrue(settle(0));
	}

	@Test
	public void aboutOpensTheHotlinePageAndGoesBack() throws Exception {
		open(2, 5);
		back(0);
	}

	@Test
	public void helpPagesUpAndDown() throws Exception {
		open(3, 4);
		int maxPage = Game.getInt("World", "maxPage");
		assertTrue("the help text fills more than one page", maxPage >= 1);
		assertEquals(0, Game.getInt("World", "page"));
		// DOWN and RIGHT page forward, UP and LEFT page back; the second UP at page 0 stays at 0,
		// and maxPage + 1 RIGHT presses stop at maxPage, so both ends hold.
		Game.key(DOWN);
		assertEquals(1, Game.getInt("World", "page"));
		Game.key(UP);
		Game.key(UP);
		assertEquals(0, Game.getInt("World", "page"));
		for (int i = 0; i <= maxPage; i++) {
			Game.key(RIGHT);
		}
		assertEquals(maxPage, Game.getInt("World", "page"));
		Game.key(LEFT);
		assertEquals(maxPage - 1, Game.getInt("World", "page"));
		back(0);
	}

	@Test
	public void musicVolumeStepsLeftAndRight() throws Exception {
		open(1, 3);
		// The host's volume control answers 0 to everything; a control that keeps its level
		// stands in for a handset's.
		standInVolumeControl(60);
		// Volume steps by 20: 60 goes to 40 and back to 60, three LEFT presses reach 0 and turn
		// the music off, and one RIGHT from 0 turns it back on.
		Game.key(LEFT);
		assertEquals(40, Game.getInt("MusicPlayer", "volume"));
		Game.key(RIGHT);
		assertEquals(60, Game.getInt("MusicPlayer", "volume"));
		Game.key(LEFT);
		Game.key(LEFT);
		Game.key(LEFT);
		assertEquals(0, Game.getInt("MusicPlayer", "volume"));
		assertFalse("silence turns the music off", ((Boolean) Game.get("MusicPlayer", "musicEnabled")).booleanValue());
		Game.key(RIGHT);
		assertTrue("raising from silence turns it back on", ((Boolean) Game.get("MusicPlayer", "musicEnabled")).booleanValue());
		back(0);
	}

	@Test
	public void savedSlotOffersEnterAndClearsToEmpty() throws Exception {
		// Slot 1 is marked used the way a save marks it (the headless host keeps record stores in
		// memory, so every run starts with four empty slots).
		Game.call(null, "ResourceLoader", "saveTimeRecord", 1);
		open(0, 2);
		int[] records = (int[]) Game.get("ResourceLoader", "timeRecords");
		// saveTimeRecord(1) shows up at index 2 of timeRecords.
		assertEquals(1, records[2]);
		Game.key(DOWN);
		assertEquals(1, Game.getInt(Game.world, "selectedSaveSlot"));
		Game.key(FIRE);
		assertEquals("a used slot offers enter / clear", 1, Game.getInt("World", "menuPage"));
		assertEquals(0, Game.getInt(Game.world, "optionIndex"));
		Game.key(DOWN);
		// The second option, clear, empties the slot and moves to page 2.
		Game.key(FIRE);
		assertEquals(2, Game.getInt("World", "menuPage"));
		assertEquals(0, ((int[]) Game.get("ResourceLoader", "timeRecords"))[2]);
		// The record store says so too.
		((int[]) Game.get("ResourceLoader", "timeRecords"))[2] = 1;
		assertEquals(Boolean.TRUE, Game.call(null, "ResourceLoader", "loadTimeRecord"));
		assertEquals(0, ((int[]) Game.get("ResourceLoader", "timeRecords"))[2]);
		back(0);
	}

	@Test
	public void titleExitEndsTheMidlet() throws Exception {
		// The run-loop thread is fetched before the exit so that its end can be awaited
		// afterwards.
		Thread loop = (Thread) Game.field(Game.world.getClass(), "gameThread").get(Game.world);
		moveTo(4);
		Game.key(FIRE);
		loop.join(3000);
		assertFalse("the run loop ends", loop.isAlive());
		// The bridge no longer reports the started MIDlet as current.
		assertNotSame("the MIDlet is destroyed", Game.midlet, MIDletBridge.getCurrentMIDlet());
	}

	private static void moveTo(int row) throws Exception {
		while (Game.getInt(Game.world, "menuEntry") < row) {
			Game.key(DOWN);
		}
		while (Game.getInt(Game.world, "menuEntry") > row) {
			Game.key(UP);
		}
	}

	// Selects a main-list entry and waits for its page (after the wipe).
	private static void open(int row, int sub) throws Exception {
		moveTo(row);
		Game.key(FIRE);
		assertTrue("entry " + row + " opens page " + sub, settle(sub));
	}

	private static void back(int sub) throws Exception {
		Game.key(RIGHT_SOFT);
		assertTrue("right soft goes back", settle(sub));
	}

	/**
	 * Polls every 20 ms for up to 4 seconds and returns false instead of failing, so each caller
	 * gives its own assertion message.
	 */
	private static boolean settle(int sub) throws Exception {
		long end = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < end) {
			if (Game.getInt("World", "menuPage") == sub && Game.getInt("World", "busyState") == 0) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	private static void standInVolumeControl(final int level) throws Exception {
		Class<?> control = Game.cls("javax.microedition.media.control.VolumeControl");
		// The proxy implements the volume control. setLevel clamps its argument to 0..100 and
		// stores it, setLevel and getLevel return the stored level, the Object methods answer by
		// identity, isMuted gives false and any other method gives null.
		Object stand = Proxy.newProxyInstance(control.getClassLoader(), new Class<?>[] { control }, new InvocationHandler() {
			int value = level;

			public Object invoke(Object proxy, Method m, Object[] args) {
				if (m.getName().equals("setLevel")) {
					value = Math.max(0, Math.min(100, ((Integer) args[0]).intValue()));
				}
				if (m.getName().equals("setLevel") || m.getName().equals("getLevel")) {
					return Integer.valueOf(value);
				}
				if (m.getName().equals("hashCode")) {
					return Integer.valueOf(System.identityHashCode(proxy));
				}
				if (m.getName().equals("equals")) {
					return Boolean.valueOf(proxy == args[0]);
				}
				if (m.getName().equals("toString")) {
					return "volume stand-in";
				}
				return m.getName().equals("isMuted") ? Boolean.FALSE : null;
			}
		});
		// The control and MusicPlayer's own volume are given the same level, so the first step
		// starts from it.
		Game.set("MusicPlayer", "volumeControl", stand);
		Game.set("MusicPlayer", "volume", Integer.valueOf(level));
	}
}
