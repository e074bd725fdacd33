package legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// The battle's damage and level-up rules, run on the game's own units (no fight on screen).
public class BattleRulesTest {
	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
		assertTrue(Game.waitFor("World", "currentScene", 1, 8000));
		// the opening cartoon reads the animation tables the units need
		Game.key(-7);
		long end = System.currentTimeMillis() + 5000;
		// Waits up to 5 s for the tables, but does not fail if they never come.
		while (Game.get("ResourceLoader", "roleFrames") == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	@Test
	public void damageIsAttackLessDefencePercentPlusOneGuardTakesFiveAndHeroHitsAreHalved() throws Exception {
		// an enemy (attack 8) hits a hero with defence 0%: 100 * 8 / 100 + 1 = 9, and the hero gains 10 rage
		Object enemy = BattleTest.enemy(0);
		Object hero = Game.hero(0);
		Game.setInt(enemy, "attack", 8);
		// Enemy 0 acts and critical is off, so the damage follows the plain formula.
		Game.set("BattleActor", "actorIndex", Integer.valueOf(0));
		Game.set("BattleActor", "nextMode", Integer.valueOf(2));
		Game.set("Combatant", "critical", Boolean.FALSE);
		Game.setInt(hero, "defense", 0);
		Game.setInt(hero, "life", 100);
		Game.setInt(hero, "rage", 0);
		Game.call(hero, null, "applyDamage");
		assertEquals(91, Game.getInt(hero, "life"));
		assertEquals(10, Game.getInt(hero, "rage"));
		// guarding (guardBonus 30): 70 * 8 / 100 + 1 = 6, less 5
		Game.setInt(hero, "guardBonus", 30);
		Game.call(hero, null, "applyDamage");
		// 100 - 9 = 91, then 91 - (6 - 5) = 90.
		assertEquals(90, Game.getInt(hero, "life"));

		// the hero's attack (8) on an enemy with defence 0%: 9, of which the enemy loses half
		Game.set("BattleUnit", "skillSlot", Integer.valueOf(0));
		Game.set("Combatant", "moveMode", Byte.valueOf((byte) 2));
		Game.setInt(hero, "attack", 8);
		Game.setInt(enemy, "animSet", 12);
		BattleTest.setF(enemy, "state", 3);
		Game.setInt(enemy, "frame", ((Number) Game.call(enemy, null, "getLastFrameIndex")).intValue());
		Game.setInt(enemy, "defense", 0);
		Game.setInt(enemy, "life", 100);
		Game.call(enemy, null, "applyDamage");
		// 9 / 2 = 4 in integer division, so 100 - 4 = 96.
		assertEquals(96, Game.getInt(enemy, "life"));
	}

	@Test
	public void levelNeedsLevelPlusTwoSquaredAndGrowsTheStats() throws Exception {
		// Wukong as a new game starts him: level 1, HP 150, MP 100, attack 10
		Object hero = Game.hero(0);
		Game.call(hero, null, "init", 31, 0, 145, 146, 1, 0, 150, 150, 100, 100, 0, 10, 0, 8, 20, 2, 20);
		// 30 points: 9 for level 2, 16 for level 3, 5 left (level 4 needs 25)
		Game.call(hero, null, "addExp", 30);
		assertEquals(3, Game.getInt(hero, "level"));
		// turnTimer holds the 5 points left over.
		assertEquals(5, Game.getInt(hero, "turnTimer"));
		// Two levels: life +25 each (150 to 200), magic +5 each (100 to 110), attack +1 each (10
		// to 12).
		assertEquals(200, Game.getInt(hero, "maxLife"));
		assertEquals(200, Game.getInt(hero, "life"));
		assertEquals(110, Game.getInt(hero, "maxMagic"));
		assertEquals(12, Game.getInt(hero, "attack"));
		// level 5 adds to critRate, level 10 to gaugeStep as well
		Game.call(hero, null, "addExp", 20 + 36);
		assertEquals(5, Game.getInt(hero, "level"));
		assertEquals(3, Game.getInt(hero, "critRate"));
		// Restarted at level 9, where 121 = 11 squared reaches level 10.
		Game.call(hero, null, "init", 31, 0, 145, 146, 9, 0, 150, 150, 100, 100, 0, 10, 0, 8, 20, 2, 20);
		Game.call(hero, null, "addExp", 121);
		assertEquals(10, Game.getInt(hero, "level"));
		assertEquals(9, Game.getInt(hero, "gaugeStep"));
		assertEquals(3, Game.getInt(hero, "critRate"));
	}
}
