package legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A field fight on level 1 (cell 2, its roaming enemy, type 0 x 3) and its six actions (BattleEndTest:
// how it ends). The fight starts as an encounter starts it (NpcWalker.checkEncounter), from a new game
// that World.startGame opens as the end of the prologue does; the party is set to its full size (the
// story's recruitment is not in the sources). The helpers here serve BattleEndTest too.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	/**
	 * Key codes as the test canvas sends them.
	 */
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
		assertTrue(Game.waitFor("World", "currentScene", 1, 8000));
		// The same first key EndingTest presses for no music.
		Game.key(RIGHT_SOFT);
	}

	@Test
	public void attackHitsTheEnemyRaisesRageAndCarriesTheWeaponEffect() throws Exception {
		Object hero = Game.hero(fight());
		Object enemy = enemy(0);
		int hp = Game.getInt(enemy, "life");
		int rage = Game.getInt(hero, "rage");
		// the leader's weapon effect 4 (its status and a heal), and the 1-in-6 roll that sets it off
		Game.set("ResourceLoader", "pendingCount", Integer.valueOf(4));
		choose(0);
		assertEquals(4, Game.getInt("World", "battleState"));
		Random roll = roll(3);
		try {
			Game.key(FIRE);
			assertTrue(until(enemy, "statusEffect", 5, 4000));
			assertTrue(until(hero, "state", 0, 4000));
		} finally {
			// Put back in finally, so a failed assertion still leaves later tests with real rolls
			// and no pending effect.
			Game.set("ResourceLoader", "random", roll);
			Game.set("ResourceLoader", "pendingCount", Integer.valueOf(-1));
		}
		assertTrue(drops(enemy, "life", hp));
		// Rage stops at maxRage, so the gain of 10 is capped.
		assertTrue(Game.getInt(hero, "rage") >= Math.min(rage + 10, Game.getInt(hero, "maxRage")));
	}

	@Test
	public void battleOpensOnItsBackdropAndTheMenuOnAFullGauge() throws Exception {
		Object hero = Game.hero(fight());
		// 132 is a full gauge, at which the action menu opens.
		assertEquals(132, Game.getInt(hero, "gauge"));
		assertEquals(Boolean.TRUE, Game.get("World", "battleOver"));
		// the level's backdrop pm1 fills the field above the menu bar, from y 0 to 183
		Object image = Game.call(null, "javax.microedition.lcdui.Image", "createImage", 176, 208);
		Object g = Game.call(image, null, "getGraphics");
		Game.call(Game.world, null, "paint", g);
		int[] rgb = new int[1];
		Game.call(image, null, "getRGB", rgb, 0, 1, 2, 40, 1, 1);
		assertTrue((rgb[0] & 0xffffff) != 0);
	}

	@Test
	public void defendTakesTheTurnAndGuardsTheNextHit() throws Exception {
		Object hero = Game.hero(fight());
		choose(4);
		// 30 is the guard that cuts a hit by 30% and then 5 more, as BattleRulesTest shows.
		assertTrue(until(hero, "guardBonus", 30, 3000));
		// A gauge below full shows the turn was spent.
		assertTrue(Game.getInt(hero, "gauge") < 132);
	}

	@Test
	public void tryingToFleeFailsOrEscapesToTheMap() throws Exception {
		Object hero = Game.hero(fight());
		// Roll 0 makes the flight fail (state 8, outcome 1); roll 3 below makes it succeed.
		Random roll = roll(0);
		try {
			choose(5);
		} finally {
			Game.set("ResourceLoader", "random", roll);
		}
		assertEquals(8, Game.getInt("World", "battleState"));
		assertEquals(1, Game.getInt("World", "outcome"));
		long end = System.currentTimeMillis() + 3000;
		// Waits out state 8, after which the fight goes on in scene 5.
		while (Game.getInt("World", "battleState") == 8 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(Game.getInt(hero, "gauge") < 132);
		assertEquals(5, Game.getInt("World", "currentScene"));

		// Reuses the fight that is still going on.
		fight();
		roll = roll(3);
		try {
			choose(5);
		} finally {
			Game.set("ResourceLoader", "random", roll);
		}
		assertEquals(0, Game.getInt("World", "outcome"));
		assertTrue(Game.waitFor("World", "currentScene", 4, 6000));
		assertEquals(1, Game.getInt("World", "screenId"));
		// the enemy is back on the map and leaves the party alone
		assertEquals(Boolean.TRUE, Game.field(npc().getClass(), "alive").get(npc()));
		assertEquals(2, Game.getInt(npc(), "state"));
	}

	@Test
	public void itemHealsTheChosenHeroAndIsUsedUp() throws Exception {
		Object hero = Game.hero(fight());
		setF(hero, "life", 1);
		// Bag slot 0 holds the healing item: column 0 is its item number and column 4 its count.
		int[] pill = (int[]) Array.get(Game.get("Chaser", "shortSlots"), 0);
		int count = pill[4];
		choose(3);
		// State 5 picks the item, and state 12 picks the hero it is used on.
		assertEquals(5, Game.getInt("World", "battleState"));
		Game.key(FIRE);
		assertEquals(12, Game.getInt("World", "battleState"));
		Game.key(FIRE);
		// Column 4 of the shop table is the life the item restores.
		int gain = ((int[]) Array.get(Game.get("ResourceLoader", "shopItems"), pill[0]))[4];
		// Life cannot pass maxLife.
		assertEquals(Math.min(1 + gain, Game.getInt(hero, "maxLife")), Game.getInt(hero, "life"));
		assertEquals(count - 1, ((int[]) Array.get(Game.get("Chaser", "shortSlots"), 0))[4]);
		assertTrue(Game.getInt(hero, "gauge") < 132);
	}

	@Test
	public void rageNeedsAFullBarThenHitsEveryEnemy() throws Exception {
		Object hero = Game.hero(fight());
		// Ten short of full, so the rage attack is refused.
		setF(hero, "rage", Game.getInt(hero, "maxRage") - 10);
		choose(2);
		// "怒气不足"
		assertEquals(10, Game.getInt("World", "battleState"));
		Game.key(FIRE);
		// Fire closes the message and returns to the menu.
		assertEquals(0, Game.getInt("World", "battleState"));

		setF(hero, "rage", Game.getInt(hero, "maxRage"));
		int[] hp = enemyHp();
		choose(2);
		assertTrue(until(hero, "rage", 0, 3000));
		assertTrue(hurt(hp, true));
	}

	@Test
	public void skillNeedsManaThenCostsItAndHits() throws Exception {
		int slot = fight();
		Object hero = Game.hero(slot);
		setF(hero, "magic", 0);
		choose(1);
		// State 3 is the skill list.
		assertEquals(3, Game.getInt("World", "battleState"));
		Game.key(FIRE);
		// "法力不足"
		assertEquals(11, Game.getInt("World", "battleState"));
		Game.key(FIRE);
		assertEquals(3, Game.getInt("World", "battleState"));
		Game.key(RIGHT_SOFT);
		assertEquals(0, Game.getInt("World", "battleState"));

		int mp = Game.getInt(hero, "maxMagic");
		setF(hero, "magic", mp);
		// costTable holds five values per hero, and the first is this skill's cost: slot 2 reads
		// index 10.
		int cost = ((int[]) Game.get("World", "costTable"))[slot * 5];
		int[] hp = enemyHp();
		choose(1);
		Game.key(FIRE);
		assertEquals(4, Game.getInt("World", "battleState"));
		// a roll that lands the hit (Combatant.rollHit: a high roll is a miss)
		Random roll = roll(3);
		try {
			Game.key(FIRE);
			assertTrue(until(hero, "magic", mp - cost, 5000));
			assertTrue(hurt(hp, false));
		} finally {
			Game.set("ResourceLoader", "random", roll);
		}
	}

	@Test
	public void dashAimsAtTheEnemysMiddle() throws Exception {
		fight();
		// the dash of skill 1 (StageController) leaves from the hero's foot; from the height of
		// the enemy's middle it flies level
		Object enemy = enemy(Game.getInt("Combatant", "enemyIndex"));
		Game.call(null, "ActionSprite", "spawn", Game.getInt(enemy, "x") + 100, Game.getInt(enemy, "y") - 10, 4, 0, -1, 0, 0, -1, 4);
		Object dash = null;
		Object pool = Game.get("World", "hitEffects");
		for (int i = 0; i < Array.getLength(pool); i++) {
			Object s = Array.get(pool, i);
			if (Game.getInt(s, "kind") == 4 && ((Boolean) Game.field(s.getClass(), "alive").get(s)).booleanValue()) {
				dash = s;
			}
		}
		// Removed at once so it cannot hit anything in later tests.
		Game.field(dash.getClass(), "alive").set(dash, Boolean.FALSE);
		// Launched 100 pixels right of the enemy, so it must fly left.
		assertTrue(Game.getInt(dash, "velX") < 0);
		assertEquals(0, Game.getInt(dash, "velY"));
	}

	// Brings the party into a field fight (starting one when none is going on) and waits for the
	// action menu; returns the acting hero.
	static int fight() throws Exception {
		if (!inFight()) {
			// A new game is started only away from the field map; otherwise the current map is
			// used.
			if (Game.getInt("World", "currentScene") != 4 || Game.getInt("World", "screenId") != 1) {
				Game.startGame();
				assertTrue(Game.waitFor("World", "currentScene", 4, 10000));
				// The full party of four, which the story builds only by recruiting.
				Game.call(null, "World", "setPartySize", 4);
				// Cell 2, at 56, 120, facing 3.
				Game.call(null, "Achievements", "openMap", 2, 56, 120, 3);
				Game.call(null, "World", "switchScene", 4);
				Game.call(null, "World", "setScreen", 1);
				assertTrue(Game.waitFor("World", "currentScene", 4, 10000));
			}
			Object npc = npc();
			// 51 is the roaming enemy of cell 2.
			assertEquals(51, Game.getInt(npc, "npcId"));
			// Three enemies, the count that enemyHp reads back.
			Game.set("World", "battleMode", Integer.valueOf(3));
			Game.set("World", "selectedIndex", Game.call(npc, null, "getIndex"));
			// The walker's npcId becomes the stage, as a touch makes it.
			Game.set("World", "stageId", Integer.valueOf(Game.getInt(npc, "npcId")));
			// Taken off the map, as a touch takes it.
			Game.field(npc.getClass(), "alive").set(npc, Boolean.FALSE);
			Object leader = Game.leader();
			Game.call(null, "ActionSprite", "restartAt", Game.get("World", "panelA"), 25, Game.getInt(leader, "x"), Game.getInt(leader, "y"));
			assertTrue(Game.waitFor("World", "currentScene", 5, 8000));
			assertTrue(Game.waitFor("World", "battleState", 1, 8000));
			for (int i = 0; i < 3; i++) {
				assertEquals(0, Game.getInt(enemy(i), "enemyType"));
				// long enough for every action below
				setF(enemy(i), "life", 500);
			}
		}
		assertTrue(Game.waitFor("World", "battleState", 0, 8000));
		// skillSlot is the hero whose turn it is.
		return Game.getInt("BattleUnit", "skillSlot");
	}

	static boolean inFight() throws Exception {
		// A fight that is busy or past its menu (won, lost, fleeing) counts as none, and fight()
		// then starts a new one.
		if (Game.getInt("World", "currentScene") != 5 || Game.getInt("World", "busyState") != 0) {
			return false;
		}
		int state = Game.getInt("World", "battleState");
		return state == 0 || state == 1;
	}

	// Picks icon n of the action menu and confirms it.
	static void choose(int n) throws Exception {
		// Stops once the revive offer is up, so no key lands on it.
		while (Game.getInt("ResourceLoader", "selectIndex") < n && !offered()) {
			Game.key(RIGHT);
		}
		while (Game.getInt("ResourceLoader", "selectIndex") > n && !offered()) {
			Game.key(LEFT);
		}
		if (!offered()) {
			Game.key(FIRE);
		}
	}

	static boolean offered() throws Exception {
		return ((Boolean) Game.get("World", "choiceMade")).booleanValue();
	}

	// Every hero down to 1 HP and every enemy about to act; heroes whose turn comes defend.
	static void wipe() throws Exception {
		for (int i = 0; i < 3; i++) {
			setF(Game.hero(i), "life", 1);
		}
		long end = System.currentTimeMillis() + 20000;
		while (!offered()) {
			// Fails if the offer has not come within 20 s.
			assertTrue(System.currentTimeMillis() < end);
			for (int i = 0; i < 3; i++) {
				// Raised to 120 so the enemies act first. The heroes only defend, so no enemy
				// falls.
				if (((Boolean) Game.field(enemy(i).getClass(), "alive").get(enemy(i))).booleanValue() && Game.getInt(enemy(i), "gauge") < 120) {
					setF(enemy(i), "gauge", 120);
				}
			}
			if (Game.getInt("World", "battleState") == 0) {
				choose(4);
			}
			Thread.sleep(50);
		}
	}

	// Makes every random roll come out as value until the returned generator is put back.
	static Random roll(final int value) throws Exception {
		Random was = (Random) Game.get("ResourceLoader", "random");
		Game.set("ResourceLoader", "random", new Random() {
			// Only nextInt() is replaced; other Random methods still give real numbers.
			public int nextInt() {
				return value;
			}
		});
		return was;
	}

	static boolean inBag(int item) throws Exception {
		Object bag = Game.get("Chaser", "shortSlots");
		for (int i = 0; i < Array.getLength(bag); i++) {
			if (((int[]) Array.get(bag, i))[0] == item) {
				return true;
			}
		}
		return false;
	}

	static int[] enemyHp() throws Exception {
		int[] hp = new int[Game.getInt("World", "battleMode")];
		for (int i = 0; i < hp.length; i++) {
			hp[i] = Game.getInt(enemy(i), "life");
		}
		return hp;
	}

	// Waits until every enemy (all) or one of them has lost HP.
	static boolean hurt(int[] hp, boolean all) throws Exception {
		long end = System.currentTimeMillis() + 6000;
		while (System.currentTimeMillis() < end) {
			int[] now = enemyHp();
			int lower = 0;
			for (int i = 0; i < hp.length; i++) {
				// Compared enemy by enemy against the earlier reading.
				if (now[i] < hp[i]) {
					lower++;
				}
			}
			if (all ? lower == hp.length : lower > 0) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	static Object enemy(int i) throws Exception {
		return Array.get(Game.get("World", "enemies"), i);
	}

	static Object npc() throws Exception {
		// Slot 0 of layer 1, the enemy layer.
		return Array.get(Array.get(Game.get("World", "cartoons"), 1), 0);
	}

	static void setF(Object o, String name, int value) throws Exception {
		java.lang.reflect.Field f = Game.field(o.getClass(), name);
		// A byte field takes only a Byte, and Field.set refuses an Integer there.
		f.set(o, f.getType() == byte.class ? (Object) Byte.valueOf((byte) value) : (Object) Integer.valueOf(value));
	}

	// Waits until the field falls below value.
	static boolean drops(Object o, String name, int value) throws Exception {
		long end = System.currentTimeMillis() + 4000;
		while (System.currentTimeMillis() < end) {
			// Polled every 20 ms for 4 s.
			if (Game.getInt(o, name) < value) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	static boolean until(Object o, String name, int value, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Exact equality: a value that passes by between two polls is missed.
			if (Game.getInt(o, name) == value) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
