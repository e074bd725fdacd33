package legend;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, in this JVM, and reaches its state by
 * reflection: the game's classes live in the emulator's MIDlet class loader, so the test's own
 * legend.* classes are other copies.
 */
class Game {
	static MIDlet midlet;
	static Object world;

	/**
	 * Synchronized and run once: every test class shares one emulator in this JVM, so the first
	 * call boots it and later calls return at once.
	 */
	static synchronized void start() throws Exception {
		if (midlet != null) {
			return;
		}
		// The 176x208 screen is the size MenuSaveTest.shows paints into and scans.
		Headless.main(new String[] { "--resizableDevice", "176", "208", "legend.MyMIDlet" });
		// Polls up to 100 x 50 ms (5 s). If no MIDlet appears, midlet stays null and cls() throws
		// NullPointerException.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
			Thread.sleep(50);
		}
		midlet = MIDletBridge.getCurrentMIDlet();
		world = field(cls("MyMIDlet"), "world").get(midlet);
	}

	static Class<?> cls(String name) throws Exception {
		// Load through the MIDlet's loader. The test's own loader gives the other copies, whose
		// statics the game never touches. A bare name gets the legend. prefix; a dotted name is
		// used as given.
		return Class.forName(name.indexOf('.') < 0 ? "legend." + name : name, true, midlet.getClass().getClassLoader());
	}

	static Field field(Class<?> c, String name) throws Exception {
		// getDeclaredField sees only the class's own fields, so inherited ones are looked for up
		// the superclass chain.
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object get(String cls, String name) throws Exception {
		// Only for static fields: the owner passed is null.
		return field(cls(cls), name).get(null);
	}

	static int getInt(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	static void set(String cls, String name, Object value) throws Exception {
		field(cls(cls), name).set(null, value);
	}

	/**
	 * Takes the first method with this name and argument count, whatever its parameter types, so
	 * same-count overloads are not told apart. A null target means a static method of cls. Boxed
	 * arguments are unboxed by invoke.
	 */
	static Object call(Object target, String cls, String name, Object... args) throws Exception {
		Class<?> c = target != null ? target.getClass() : cls(cls);
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	// A key press and release as the handset reports them, then a few frames.
	static void key(int code) throws Exception {
		call(world, null, "keyPressed", code);
		// The pauses give the game's frames time to see the key down, then up.
		Thread.sleep(120);
		call(world, null, "keyReleased", code);
		Thread.sleep(120);
	}

	/**
	 * Polls every 20 ms and returns false on timeout rather than throwing, so callers wrap it in
	 * an assert.
	 */
	static boolean waitFor(String cls, String name, int value, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (getInt(cls, name) == value) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	static int getInt(Object o, String name) throws Exception {
		return field(o.getClass(), name).getInt(o);
	}

	static void setInt(Object o, String name, int value) throws Exception {
		field(o.getClass(), name).setInt(o, value);
	}

	static Object leader() throws Exception {
		// Element 0 of players is the one the tests move as the leader.
		return Array.get(get("World", "players"), 0);
	}

	static Object hero(int i) throws Exception {
		return Array.get(get("World", "heroes"), i);
	}

	// A key held for ms milliseconds, then a few frames.
	static void hold(int code, long ms) throws Exception {
		call(world, null, "keyPressed", code);
		Thread.sleep(ms);
		call(world, null, "keyReleased", code);
		Thread.sleep(150);
	}

	// Sets the cell and the leader's spot, then loads the map through the game's own scene change.
	static void enter(int cell, int x, int y) throws Exception {
		call(null, "MapView", "setSelectedCell", cell);
		setInt(leader(), "x", x);
		setInt(leader(), "y", y);
		// Scene 4 is the map scene that waitMap waits for.
		call(null, "World", "switchScene", 4);
		waitMap();
	}

	static void waitMap() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Ready only when all three hold: scene 4, no fade running, and the loader idle.
			// Otherwise it fails after 10 s.
			if (getInt("World", "currentScene") == 4 && getInt("World", "fadeState") == 0
					&& !((Boolean) get("ResourceLoader", "loading")).booleanValue()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("map not loaded");
	}

	static int[] shopItem(int id) throws Exception {
		return ((int[][]) get("ResourceLoader", "shopItems"))[id];
	}

	// The equipment bag slot holding item id, or -1.
	static int findLong(int id) throws Exception {
		int[][] slots = (int[][]) get("Chaser", "longSlots");
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][0] == id) {
				return i;
			}
		}
		return -1;
	}

	// A new game on the capital, started as the prologue scroll's skip key (right soft) starts it,
	// on the game's own thread.
	static void startGame() throws Exception {
		call(null, "World", "switchScene", 9);
		key(-7);
	}

	// The story events have happened: no scene of theirs takes the map (StoryTest plays them).
	static void storyDone() throws Exception {
		// Sets every byte of unlocked to 1.
		java.util.Arrays.fill((byte[]) get("Achievements", "unlocked"), (byte) 1);
	}
}
