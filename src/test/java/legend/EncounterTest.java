package legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

// A roaming enemy's touch plays the encounter and starts the battle.
public class EncounterTest {
	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
		assertTrue(Game.waitFor("World", "currentScene", 1, 8000));
		// a new game on the capital, the prologue skipped
		Game.storyDone();
		Game.startGame();
		Game.waitMap();
	}

	@Test
	public void enemyTouchStartsABattle() throws Exception {
		// cell 2 has one patrolling enemy; it roams only once someone has joined the leader
		Game.enter(2, 60, 192);
		assertFalse(alive(enemy()));
		// Entering again after the party grows places the enemy.
		Game.call(null, "World", "setPartySize", 2);
		Game.enter(2, 60, 192);
		Object enemy = enemy();
		assertTrue(alive(enemy));
		int type = Game.getInt(enemy, "npcId");
		// Right is held so the leader walks into the enemy. It is released in finally so the key
		// never stays down.
		Game.call(Game.world, null, "keyPressed", -4);
		try {
			// Scene 7 plays the encounter, and scene 5 is the battle that follows.
			assertTrue(Game.waitFor("World", "currentScene", 7, 5000));
		} finally {
			Game.call(Game.world, null, "keyReleased", -4);
		}
		assertFalse(alive(enemy));
		// The stage is the enemy's npcId.
		assertEquals(type, Game.getInt("World", "stageId"));
		assertEquals(5, Game.getInt("World", "nextScene"));
		assertTrue(Game.waitFor("World", "currentScene", 5, 10000));
	}

	private static Object enemy() throws Exception {
		return Array.get(Array.get(Game.get("World", "cartoons"), 1), 0);
	}

	private static boolean alive(Object o) throws Exception {
		return Game.field(o.getClass(), "alive").getBoolean(o);
	}
}
