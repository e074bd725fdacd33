package legend;

import javax.microedition.lcdui.Graphics;

public class Cutscene {
	static void drawCutscene(Graphics g) {
	}

	static void updateCutscene() {
	}

	static void handleCutsceneKey(int key) {
	}
}
