package legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Story events, quests and talking on the capital (cell 1) of a new game. The tests run in name
// order: the first one plays the opening event that lifts the input lock.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT_SOFT = -7;
	/**
	 * The 5 key, used to act, talk and close screens.
	 */
	static final int FIVE = 53;

	@BeforeClass
	public static void newGame() throws Exception {
		Game.start();
		assertTrue(Game.waitFor("World", "currentScene", 1, 8000));
		// The new game as the prologue scroll ends it.
		Game.startGame();
	}

	@Test
	public void a_eventOnCell1FiresOnceAndTheQuestsFollowTheStory() throws Exception {
		// Screen 10 is the story scene; the opening event unlocks achievement 0.
		assertTrue(Game.waitFor("World", "screenId", 10, 8000));
		assertEquals(1, element("Achievements", "unlocked", 0));
		// The scene ends with the first quest's banner; 5 closes it and the player walks.
		assertTrue(Game.waitFor("World", "screenId", 16, 8000));
		// Quest state 1 means under way, 2 finished.
		assertEquals(1, element("QuestManager", "questStates", 0));
		Game.key(FIVE);
		assertEquals(0, Game.getInt("World", "screenId"));
		// Entering cell 5 is story event 2, the stage that ends quest 0 and starts quest 1.
		enterCell(5);
		assertTrue(Game.waitFor("World", "screenId", 16, 8000));
		assertEquals(2, element("QuestManager", "questStates", 0));
		assertEquals(1, element("QuestManager", "questStates", 1));
		// and a disciple joins: a party of two, which the roaming enemies wait for
		assertEquals(2, Game.getInt("World", "unitCount"));
		Game.key(FIVE);
		// Back on cell 1 its event does not play again.
		enterCell(1);
		// A second gives the event time to start, so screen 0 after it shows it did not replay.
		Thread.sleep(1000);
		assertEquals(0, Game.getInt("World", "screenId"));
	}

	@Test
	public void b_npcSaysItsLineForTheQuest() throws Exception {
		talkTo(2, 100, 120, LEFT);
		int quest = Game.getInt("QuestManager", "currentQuest");
		// The NPC's line for a quest is dialogIndex[1][quest].
		assertEquals(((short[][]) Game.get("ResourceLoader", "dialogIndex"))[1][quest], Game.getInt("World", "messageId"));
		endDialogue();

		// once every quest is finished the NPC takes the last quest's line, and the map's script
		// rules still run
		byte[] states = (byte[]) Game.get("QuestManager", "questStates");
		// questStates is changed in place; the copy restores it in finally, because the later
		// tests play on in the same game.
		byte[] was = states.clone();
		java.util.Arrays.fill(states, (byte) 2);
		Game.call(null, "QuestManager", "setCurrentQuest", states.length - 1);
		try {
			Object npc = meet(2, 100, 120, LEFT);
			// With dialogueId cleared to -1, the assert below sees the line set by this talk and
			// not one left from before.
			Game.setInt(npc, "dialogueId", -1);
			Game.key(FIVE);
			assertEquals(((short[][]) Game.get("ResourceLoader", "dialogIndex"))[1][states.length - 1], Game.getInt(npc, "dialogueId"));
			// Runs the map's script rules with every quest finished; the call must not fail.
			Game.call(Game.leader(), null, "tryTriggers");
		} finally {
			System.arraycopy(was, 0, states, 0, was.length);
			Game.call(null, "QuestManager", "setCurrentQuest", quest);
		}
	}

	@Test
	public void c_talkingToTheQuestNpcCompletesQuest8() throws Exception {
		byte[] states = (byte[]) Game.get("QuestManager", "questStates");
		// Quests 0 to 7 finished and 8 under way, the state in which this NPC ends quest 8.
		for (int i = 0; i < 8; i++) {
			states[i] = 2;
		}
		states[8] = 1;
		Game.call(null, "QuestManager", "setCurrentQuest", 8);
		talkTo(1, 100, 120, UP);
		assertEquals(26, Game.getInt("World", "messageId"));
		endDialogue();
		assertEquals(2, states[8]);
	}

	@Test
	public void d_screen7OpensFromItsNpcAndReturns() throws Exception {
		talkTo(3, 420, 120, UP);
		endDialogue();
		assertEquals(7, Game.getInt("World", "screenId"));
		Game.key(RIGHT_SOFT);
		assertEquals(0, Game.getInt("World", "screenId"));
		// With the waypoint of cell 6 activated, the list offers it and 5 travels onto it.
		((int[]) Game.get("ResourceLoader", "waypointActive"))[1] = 1;
		talkTo(3, 420, 120, UP);
		endDialogue();
		// DOWN moves from the first entry to the one for cell 6.
		Game.key(DOWN);
		Game.key(FIVE);
		// Scene 7 is the loading screen, 4 the map again.
		assertTrue(Game.waitFor("World", "currentScene", 7, 2000));
		assertTrue(Game.waitFor("World", "currentScene", 4, 8000));
		assertEquals(6, Game.call(null, "MapView", "getSelectedCell"));
		Object leader = Game.leader();
		// The waypoint puts the leader at 128, 184.
		assertEquals(128, Game.getInt(leader, "x"));
		assertEquals(184, Game.getInt(leader, "y"));
		// Back to the capital, where the next tests expect to start.
		enterCell(1);
	}

	@Test
	public void e_theDemonOfCell12IsFoughtAndItsDefeatBringsTheThirdMember() throws Exception {
		// Cell 12, south of cell 5: its event meets the demon, who stands on the enemy layer.
		enterCell(12);
		sceneEnds();
		Object demon = BattleTest.npc();
		assertEquals(25, Game.getInt(demon, "npcId"));
		Object leader = Game.leader();
		// Placed 40 above the demon, walking down runs into it and starts the fight.
		Game.setInt(leader, "x", Game.getInt(demon, "x"));
		Game.setInt(leader, "y", Game.getInt(demon, "y") - 40);
		Game.hold(DOWN, 1500);
		// its fight is stage 25, the demon alone
		assertTrue(Game.waitFor("World", "currentScene", 5, 10000));
		assertEquals(25, Game.getInt("World", "stageId"));
		assertEquals(1, Game.getInt("World", "battleMode"));
		assertTrue(Game.waitFor("World", "battleState", 0, 10000));
		Object hero = Game.hero(Game.getInt("BattleUnit", "skillSlot"));
		// With the enemy at 1 life and the hero's rage full, choice 2 is meant to end the battle
		// in one turn, giving battleState 6.
		BattleTest.setF(BattleTest.enemy(0), "life", 1);
		BattleTest.setF(hero, "rage", Game.getInt(hero, "maxRage"));
		BattleTest.choose(2);
		assertTrue(Game.waitFor("World", "battleState", 6, 8000));
		// it leaves its fixed drop, and its defeat is event 5: the third member joins
		assertTrue(Game.waitFor("ResourceLoader", "rewardItem", 132, 3000));
		assertTrue(BattleTest.inBag(132));
		// The pauses let the reward screen and the next lines play before each 5.
		Thread.sleep(1800);
		Game.key(FIVE);
		Thread.sleep(300);
		Game.key(FIVE);
		sceneEnds();
		assertEquals(3, Game.getInt("World", "unitCount"));
		assertEquals(1, element("Achievements", "unlocked", 5));
		enterCell(1);
	}

	@Test
	public void f_countdownStartsFromDialogueAndEndsInGameOver() throws Exception {
		talkTo(9, 100, 320, UP);
		assertEquals(252, Game.getInt("World", "messageId"));
		endDialogue();
		assertEquals(Boolean.TRUE, Game.get("World", "dataLoaded"));
		Thread.sleep(1500);
		// After 1.5 seconds the timer has dropped below 480.
		assertTrue(Game.getInt("World", "timeLeft") < 480);
		// At 1 the timer runs out almost at once, and screen 5, game over, follows.
		Game.set("World", "timeLeft", 1);
		assertTrue(Game.waitFor("World", "screenId", 5, 3000));
	}

	private static int element(String cls, String name, int i) throws Exception {
		// Array.get reads byte[] and int[] alike, boxing each element as a Number.
		return ((Number) Array.get(Game.get(cls, name), i)).intValue();
	}

	// Changes to a map cell the way a door does: loading, then the map.
	private static void enterCell(int cell) throws Exception {
		Game.call(null, "MapView", "setSelectedCell", cell);
		Game.call(null, "World", "switchScene", 4);
		assertTrue(Game.waitFor("World", "currentScene", 7, 2000));
		assertTrue(Game.waitFor("World", "currentScene", 4, 8000));
	}

	// Puts the leader at x, y, walks him toward the NPC with that npcId and presses 5.
	private static void talkTo(int aux, int x, int y, int key) throws Exception {
		meet(aux, x, y, key);
		Game.key(FIVE);
		assertTrue(Game.waitFor("World", "screenId", 6, 2000));
	}

	// Puts the leader at x, y and walks him toward the NPC with that npcId; returns the NPC.
	private static Object meet(int aux, int x, int y, int key) throws Exception {
		Object leader = Game.leader();
		Game.setInt(leader, "x", x);
		Game.setInt(leader, "y", y);
		// A frame drawn at the new place forgets the NPC met before.
		Thread.sleep(150);
		Game.call(Game.world, null, "keyPressed", key);
		Object npc = null;
		// Up to 2 seconds (100 waits of 20 ms) for the NPC with that npcId to become activeEntity.
		for (int i = 0; i < 100 && (npc == null || Game.getInt(npc, "npcId") != aux); i++) {
			Thread.sleep(20);
			npc = Game.get("World", "activeEntity");
		}
		// A little more walking after contact, then the key is released.
		Thread.sleep(100);
		Game.call(Game.world, null, "keyReleased", key);
		assertEquals(aux, Game.getInt(npc, "npcId"));
		return npc;
	}

	// Waits out the scene of a story event; a quest banner after it is closed with 5.
	private static void sceneEnds() throws Exception {
		assertTrue(Game.waitFor("World", "screenId", 10, 8000));
		// At most 8 seconds (400 × 20 ms); screens 10 and above belong to the event, 16 is a quest
		// banner.
		for (int i = 0; i < 400 && Game.getInt("World", "screenId") >= 10; i++) {
			if (Game.getInt("World", "screenId") == 16) {
				Game.key(FIVE);
			}
			Thread.sleep(20);
		}
	}

	private static void endDialogue() throws Exception {
		// At most 8 presses; stops as soon as dialogue screen 6 closes.
		for (int i = 0; i < 8 && Game.getInt("World", "screenId") == 6; i++) {
			Game.key(FIVE);
		}
	}
}
