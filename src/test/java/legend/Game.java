package legend;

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

	static synchronized void start() throws Exception {
		if (midlet != null) {
			return;
		}
		Headless.main(new String[] { "--resizableDevice", "176", "208", "legend.MyMIDlet" });
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
			Thread.sleep(50);
		}
		midlet = MIDletBridge.getCurrentMIDlet();
		world = field(cls("MyMIDlet"), "world").get(midlet);
	}

	static Class<?> cls(String name) throws Exception {
		return Class.forName(name.indexOf('.') < 0 ? "legend." + name : name, true, midlet.getClass().getClassLoader());
	}

	static Field field(Class<?> c, String name) throws Exception {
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
		return field(cls(cls), name).get(null);
	}

	static int getInt(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	static void set(String cls, String name, Object value) throws Exception {
		field(cls(cls), name).set(null, value);
	}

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
		Thread.sleep(120);
		call(world, null, "keyReleased", code);
		Thread.sleep(120);
	}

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
}
