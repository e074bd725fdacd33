package legend;

import javax.microedition.lcdui.Graphics;

/**
 * Screen 7, opened by an NPC with npcId 3: travel between the waypoints the party has
 * activated (ResourceLoader.waypointActive, one per cell of ResourceLoader.waypointCells). The party
 * arrives on the waypoint object (trap kind 2, subtype 5) of the chosen cell; a cell without one
 * receives it where the return-to-city spell does, at 284, 240.
 */
public class Cutscene {
	/**
	 * An index into waypointActive, not a row on screen; only active entries are drawn.
	 */
	static int cursor;
	/**
	 * Runs 0 to 9. The cursor is highlighted for 0 to 4, so it blinks once every 10 frames.
	 */
	static int blink;
	// Set by a travel until the chosen cell's traps are loaded.
	static boolean arriving;

	static void drawCutscene(Graphics g) {
		g.setClip(0, 0, TrapConstants.SCREEN_WIDTH, TrapConstants.SCREEN_HEIGHT);
		g.setColor(0);
		g.fillRect(0, 0, TrapConstants.SCREEN_WIDTH, TrapConstants.SCREEN_HEIGHT);
		g.setFont(World.smallFont);
		g.setColor(0xfff000);
		g.drawString("\u4f20\u9001", 88, 4, Graphics.HCENTER | Graphics.TOP);
		int row = 0;
		for (int i = 0; i < ResourceLoader.waypointActive.length; i++) {
			if (ResourceLoader.waypointActive[i] == 1) {
				g.setColor(i == cursor && blink < 5 ? 0xff8812 : 0xffffff);
				g.drawString("\u5730\u56fe" + ResourceLoader.waypointCells[i], 88, 24 + row * World.lineHeight, Graphics.HCENTER | Graphics.TOP);
				row++;
			}
		}
		World.paintCornerButtons(g, 0);
	}

	static void updateCutscene() {
		blink = (blink + 1) % 10;
		// A cursor on an inactive waypoint, as at first, moves to the next active one. With none
		// active it stays where it is.
		if (ResourceLoader.waypointActive[cursor] != 1) {
			handleCutsceneKey(2);
		}
	}

	// 1 / 2 move among the activated waypoints, 5 travels, 6 leaves.
	static void handleCutsceneKey(int key) {
		switch (key) {
		case 1:
		case 2:
			for (int n = 1; n <= ResourceLoader.waypointActive.length; n++) {
				// Adding the length keeps the remainder non-negative: cursor 0 with n 1 going up
				// gives length - 1. n reaches the length, so a lone active waypoint finds itself.
				int i = (cursor + (key == 2 ? n : -n) + ResourceLoader.waypointActive.length) % ResourceLoader.waypointActive.length;
				if (ResourceLoader.waypointActive[i] == 1) {
					cursor = i;
					return;
				}
			}
			break;
		case 5:
			if (ResourceLoader.waypointActive[cursor] == 1) {
				MapView.setSelectedCell(ResourceLoader.waypointCells[cursor]);
				// This is where a cell without a waypoint object puts the party; arrive() moves it
				// once the traps exist.
				World.players[0].x = 284;
				World.players[0].y = 240;
				// Set before switchScene so that the scene load's call to arrive() sees it.
				arriving = true;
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

	// Called by World.loadScene once the traps exist: a travel ends on the cell's waypoint.
	static void arrive() {
		if (!arriving) {
			return;
		}
		arriving = false;
		// No break: with several waypoint objects the last one wins.
		for (int i = 0; i < World.monsters.length; i++) {
			if (World.monsters[i].alive && World.monsters[i].kind == 2 && World.monsters[i].subtype == 5) {
				World.players[0].x = World.monsters[i].x;
				World.players[0].y = World.monsters[i].y;
				Chaser.resetTrail();
			}
		}
	}
}
