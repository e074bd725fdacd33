package legend;

import javax.microedition.lcdui.Graphics;

/**
 * The one-shot story events of a game (30 entries, -1 = not yet happened), the trap switches,
 * and the story banner and pop-up drawn over the field.
 */
public class Achievements {
	static byte[] unlocked = new byte[30];
	static byte[] stateFlags = new byte[6];
	static int resultIndex = -1;

	static void reset() {
		for (int i = 0; i < unlocked.length; i++) {
			unlocked[i] = -1;
		}
		for (int i = 0; i < stateFlags.length; i++) {
			stateFlags[i] = -1;
		}
		resultIndex = -1;
	}

	static void unlock(int n) {
		unlocked[n] = 1;
	}

	static void openMap(int cell, int x, int y, int dir) {
	}

	static void showAlert() {
	}

	static void hideAlert() {
	}

	static void drawBanner(Graphics g) {
	}

	static void drawPopup(Graphics g) {
	}
}
