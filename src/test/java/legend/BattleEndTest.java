package legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// How a field fight ends: victory with its rewards, and a party wipe with the revive offer.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleEndTest {
	static final int FIRE = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	@BeforeClass
	public static void boot() throws Exception {
		// Shares BattleTest's start, so the same game and helpers serve both classes.
		BattleTest.boot();
	}

	@Test
	public void victoryGivesExperienceGoldDropAndLevelsThenTheMap() throws Exception {
		Object hero = Game.hero(BattleTest.fight());
		int enemies = Game.getInt("World", "battleMode");
		for (int i = 0; i < enemies; i++) {
			// One HP each, so the rage attack, which hits every enemy, ends the fight.
			BattleTest.setF(BattleTest.enemy(i), "life", 1);
		}
		int gold = Game.getInt("Chaser", "stepTotal");
		int level = Game.getInt(Game.hero(0), "level");
		BattleTest.setF(hero, "rage", Game.getInt(hero, "maxRage"));
		BattleTest.choose(2);
		// State 6 is the victory, and the reward pools are filled by then.
		assertTrue(Game.waitFor("World", "battleState", 6, 8000));
		// each enemy of type 0 gives power 5 x 6 experience and 20 gold
		assertEquals(30 * enemies, Game.getInt("ResourceLoader", "expPool"));
		assertEquals(20 * enemies, Game.getInt("ResourceLoader", "goldPool"));
		// The gold is paid into Chaser.stepTotal.
		assertTrue(Game.waitFor("Chaser", "stepTotal", gold + 20 * enemies, 3000));
		assertTrue(BattleTest.until(Game.hero(0), "level", level + 2, 3000));
		int drop = Game.getInt("ResourceLoader", "rewardItem");
		if (drop != -1) {
			// A drop is an item whose column 3 in the shop table is at most 400, and it lands in
			// the bag.
			assertTrue(((int[]) Array.get(Game.get("ResourceLoader", "shopItems"), drop))[3] <= 400);
			assertTrue(BattleTest.inBag(drop));
		}
		// key 5 after frame 30 turns to the level-up page, the next one ends the rewards
		Thread.sleep(1800);
		Game.key(FIRE);
		// Outcome 1 marks the level-up page.
		assertEquals(1, Game.getInt("World", "outcome"));
		Thread.sleep(300);
		Game.key(FIRE);
		assertTrue(Game.waitFor("World", "currentScene", 4, 5000));
		assertEquals(1, Game.getInt("World", "screenId"));
	}

	@Test
	public void wipeOffersRevivePaidFightsOnRefusedEndsTheGame() throws Exception {
		BattleTest.fight();
		BattleTest.wipe();
		// Selection 7 is the revive offer.
		assertEquals(7, Game.getInt("World", "selection"));
		assertEquals(5, Game.getInt("World", "currentScene"));
		// Counts the revive as paid. It is reset in finally so later tests see it unpaid.
		Game.set("app.sms.SmsSender", "paid", Boolean.TRUE);
		try {
			Game.key(LEFT_SOFT);
			assertEquals(1, Game.getInt("World", "dialogState"));
			Game.key(LEFT_SOFT);
		} finally {
			Game.set("app.sms.SmsSender", "paid", Boolean.FALSE);
		}
		// Accepting clears choiceMade, and all three heroes stand again at full life.
		assertEquals(Boolean.FALSE, Game.get("World", "choiceMade"));
		for (int i = 0; i < 3; i++) {
			assertEquals(0, Game.getInt(Game.hero(i), "state"));
			assertEquals(Game.getInt(Game.hero(i), "maxLife"), Game.getInt(Game.hero(i), "life"));
		}
		// the fight goes on, and a second wipe brings the offer again
		BattleTest.wipe();
		assertEquals(7, Game.getInt("World", "selection"));
		Game.key(LEFT_SOFT);
		assertEquals(2, Game.getInt("World", "dialogState"));
		// The right soft key refuses the offer; state 7 is the defeat.
		Game.key(RIGHT_SOFT);
		assertEquals(7, Game.getInt("World", "battleState"));
		// defeat fade, then the game-over screen (fail.png), then any key fades to the title
		assertTrue(Game.waitFor("World", "currentScene", 4, 5000));
		assertEquals(5, Game.getInt("World", "screenId"));
		assertTrue(Game.get("ResourceLoader", "failImage") != null);
		// Keys are taken only once the fade has ended.
		assertTrue(Game.waitFor("World", "fadeState", 0, 5000));
		Game.key(FIRE);
		// Scene 3 is the title.
		assertTrue(Game.waitFor("World", "currentScene", 3, 5000));
	}
}
