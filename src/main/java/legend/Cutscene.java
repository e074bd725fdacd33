package legend;

import javax.microedition.lcdui.Graphics;

/**
 * Screen 7, opened by an NPC with auxValue 3: travel between the waypoints the party has
 * activated (ResourceLoader.counters, one per cell of ResourceLoader.stepTable; the arrival
 * point of waypoint i is x, y at ResourceLoader.triggerTable[3 * i]).
 */
public class Cutscene {
	static int cursor;
	static int blink;

	static void drawCutscene(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setFont(World.smallFont);
		g.setColor(0xfff000);
		g.drawString("\u4f20\u9001", 88, 4, Graphics.HCENTER | Graphics.TOP);
		int row = 0;
		for (int i = 0; i < ResourceLoader.counters.length; i++) {
			if (ResourceLoader.counters[i] == 1) {
				g.setColor(i == cursor && blink < 5 ? 0xff8812 : 0xffffff);
				g.drawString("\u5730\u56fe" + ResourceLoader.stepTable[i], 88, 24 + row * World.lineHeight, Graphics.HCENTER | Graphics.TOP);
				row++;
			}
		}
		World.paintBackground(g, 0);
	}

	static void updateCutscene() {
		blink = (blink + 1) % 10;
		if (ResourceLoader.counters[cursor] != 1) {
			handleCutsceneKey(2);
		}
	}

	// 1 / 2 move among the activated waypoints, 5 travels, 6 leaves.
	static void handleCutsceneKey(int key) {
		switch (key) {
		case 1:
		case 2:
			for (int n = 1; n <= ResourceLoader.counters.length; n++) {
				int i = (cursor + (key == 2 ? n : -n) + ResourceLoader.counters.length) % ResourceLoader.counters.length;
				if (ResourceLoader.counters[i] == 1) {
					cursor = i;
					return;
				}
			}
			break;
		case 5:
			if (ResourceLoader.counters[cursor] == 1) {
				MapView.setSelectedCell(ResourceLoader.stepTable[cursor]);
				World.players[0].x = ResourceLoader.triggerTable[cursor * 3];
				World.players[0].y = ResourceLoader.triggerTable[cursor * 3 + 1];
				Chaser.resetTrail();
				World.switchScene(4);
				World.setScreen(Achievements.mapScreen());
			}
			break;
		case 6:
			World.setScreen(0);
			break;
		}
	}
}
