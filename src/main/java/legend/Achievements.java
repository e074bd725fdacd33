package legend;

import javax.microedition.lcdui.Graphics;

/**
 * The one-shot story events of a game (30 entries, -1 = not yet happened; saved with the game
 * record), the once-only trap switches, and the scripted scene they start: screen 10 plays the
 * scene between letterbox bars, screen 12 closes it and hands the map back to the player.
 */
public class Achievements {
	static byte[] unlocked = new byte[30];
	/**
	 * Six once-only trap switches, -1 while unused, cleared by reset together with the events.
	 */
	static byte[] stateFlags = new byte[6];
	static int sceneEvent = -1;
	// The story stage: the number of the last event that happened, -1 before the first. The
	// type-5 quest conditions (QuestManager.conditionTable) compare it with the stage that ends
	// each quest.
	static int currentStage = -1;
	// Frames the scripted scene of screen 10 has run.
	static int sceneTicks;

	// A game started right after boot finds every event and switch unused; returnToTitle resets
	// them for the next game.
	static {
		reset();
	}

	static void reset() {
		for (int i = 0; i < unlocked.length; i++) {
			unlocked[i] = -1;
		}
		for (int i = 0; i < stateFlags.length; i++) {
			stateFlags[i] = -1;
		}
		sceneEvent = -1;
		currentStage = -1;
		sceneTicks = 0;
	}

	// Marks event n as happened and plays its scene.
	static void unlock(int n) {
		// n must be 0 to 29, because the array has 30 entries; any other number throws before the
		// scene starts.
		unlocked[n] = 1;
		// Kept for screen 12, where joinParty reads it to pick the disciple who joins.
		sceneEvent = n;
		currentStage = n;
		World.setScreen(10);
	}

	// Places the leader on a map cell at x, y facing dir.
	static void openMap(int cell, int x, int y, int dir) {
		MapView.setSelectedCell(cell);
		World.players[0].x = x;
		World.players[0].y = y;
		World.players[0].setFrameOffset(dir);
		Chaser.resetTrail();
	}

	// Called each frame of screens 10 and 11: the scene of screen 10 runs 40 frames, then closes.
	static void advanceScene() {
		// Screen 11 shows the top bar but never counts, so only screen 10 closes by itself. The
		// 41st call ends it, after ticks 1 to 40 have run.
		if (World.screenId == 10 && ++sceneTicks > 40) {
			// Cleared so the next scene counts from zero.
			sceneTicks = 0;
			World.setScreen(12);
		}
	}

	// Called each frame of screen 12: the player walks again, and the quests see the stage the
	// scene reached. The first scene starts quest 0 (QuestManager never starts it); later ones
	// end the quest whose stage has come and start the next. A start shows its banner (screen 16).
	static void endScene() {
		// The map screen is set first so that a quest start below can replace it with the banner
		// screen 16.
		World.setScreen(mapScreen());
		joinParty();
		if (QuestManager.questStates[0] == 0) {
			QuestManager.questStates[0] = 1;
			QuestManager.setCurrentQuest(0);
			World.setScreen(16);
		} else {
			QuestManager.onAction(-1);
		}
	}

	// The scenes of events 2, 5 and 13 end with a disciple joining, to a party of 2, 3 and 4:
	// roaming enemies appear only in a party of two or more, event 6 waits for three and event 14
	// for four, and boss wins 10 and 20 place the third and the fourth member. The party is made
	// as loading a game makes it, on the leader's spot.
	static void joinParty() {
		// Any other event gives 0, which the check below always turns away.
		int size = sceneEvent == 2 ? 2 : sceneEvent == 5 ? 3 : sceneEvent == 13 ? 4 : 0;
		// A party never shrinks: one already this large or larger is left as it is.
		if (size <= World.unitCount) {
			return;
		}
		// Held before the party is rebuilt, so the new players[0] takes the leader's spot, facing
		// and next facing.
		Chaser leader = World.players[0];
		World.setPartySize(size);
		World.players[0].x = leader.x;
		World.players[0].y = leader.y;
		World.players[0].frameOffset = leader.frameOffset;
		World.players[0].nextFacing = leader.nextFacing;
		Chaser.resetTrail();
		// The newest member's image: 1 for a party of 2, 3 for a party of 4.
		ResourceLoader.loadActorImage(size - 1);
	}

	// Events 4 and 12 (entering cells 12 and 24) meet the demon of the cell. It stands on the
	// enemy layer until it is beaten: its touch starts the fixed fight of stage 25 or 26, one
	// enemy, whose win is event 5 or 13. The data can't place it: createNpcs puts only walkers
	// over 50 on the enemy layer, and a touch makes the walker's value the stage.
	static void placeBoss() {
		int cell = MapView.getSelectedCell();
		// Once event 5 or 13 has happened the demon is not placed again. Any other cell gives 0.
		int stage = cell == 12 && unlocked[5] == -1 ? 25 : cell == 24 && unlocked[13] == -1 ? 26 : 0;
		// -1 when the enemy layer is full, and then no demon appears.
		int slot = World.findFreeNpcSlot(1);
		if (stage == 0 || slot == -1) {
			return;
		}
		// The first value is the stage a touch fights; image 22 is loaded below for it.
		World.cartoons[1][slot].initNpc(new short[] { (short) stage, 22, 128, 176, 0, 0 }, slot);
		World.cartoons[1][slot].encounterType = 1;
		ResourceLoader.loadActorImage(22);
	}

	// The map screen of the current cell, as World.enterStage picks it: 0 in a town (cells 1, 7,
	// 13, ...), 1 elsewhere.
	static int mapScreen() {
		// Cell 7 gives 6 % 6 = 0, a town; cell 8 gives 7 % 6 = 1, not a town.
		return (MapView.getSelectedCell() - 1) % 6 == 0 ? 0 : 1;
	}

	// The top letterbox bar of a scripted scene.
	static void drawTopBar(Graphics g) {
		if (World.screenId == 10 || World.screenId == 11) {
			// The whole screen is opened as clip, so a clip left by earlier drawing cannot cut the
			// bar.
			g.setClip(0, 0, TrapConstants.SCREEN_WIDTH, TrapConstants.SCREEN_HEIGHT);
			g.setColor(0);
			// Rows 0 to 19 across the 176-pixel width.
			g.fillRect(0, 0, 176, 20);
		}
	}

	// The bottom letterbox bar of a scripted scene.
	static void drawBottomBar(Graphics g) {
		if (World.screenId == 10) {
			g.setClip(0, 0, TrapConstants.SCREEN_WIDTH, TrapConstants.SCREEN_HEIGHT);
			g.setColor(0);
			// Rows 188 to 207, the last 20 rows of a screen 208 high.
			g.fillRect(0, 188, 176, 20);
		}
	}
}
