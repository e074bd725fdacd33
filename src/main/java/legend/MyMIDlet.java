package legend;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start class: creates the one World (the game's Canvas) and shows it.
public class MyMIDlet extends MIDlet {
	static MyMIDlet instance;
	World world;

	public MyMIDlet() {
		// Kept for the static quit().
		instance = this;
	}

	protected void startApp() {
		// startApp runs again after a pause. The World is made only once, so the game carries on.
		if (world == null) {
			world = new World();
		}
		Display.getDisplay(this).setCurrent(world);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	// Called by the game loop when the player exits.
	static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
