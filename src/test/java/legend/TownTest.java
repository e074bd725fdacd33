package legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.Test;

// Town services in the capital (cell 1), opened by talking to their NPC: shops, inn, tavern.
public class TownTest {
	static final int FIRE = -5;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int RIGHT_SOFT = -7;

	@BeforeClass
	public static void boot() throws Exception {
		toField();
	}

	@Test
	public void shopsBuyAndSellAndShortGoldOffersGold() throws Exception {
		// Cleared so an offer left open by another test does not take the first key.
		Game.set("World", "choiceMade", Boolean.FALSE);
		// stepTotal is the gold; 5000 covers the first stock item.
		Game.set("Chaser", "stepTotal", 5000);
		talkTo(4);
		assertEquals(3, Game.getInt("World", "screenId"));
		// buy one of the first stock item
		Game.key(FIRE);
		// itemSlots[0] is the first stock item; shopItem(id)[3] is its price.
		int id = ((int[]) Game.get("Effects", "itemSlots"))[0];
		int price = Game.shopItem(id)[3];
		int owned = countShort(id);
		confirmQuantity();
		assertEquals("\u8d2d\u4e70\u6210\u529f", Game.get("Effects", "statusMessage"));
		assertEquals(5000 - price, Game.getInt("Chaser", "stepTotal"));
		assertEquals(owned + 1, countShort(id));
		// sell one back at half price
		Game.key(FIRE);
		Game.key(RIGHT_SOFT);
		Game.key(RIGHT);
		Game.key(FIRE);
		assertEquals(2, Game.getInt("Effects", "shopState"));
		confirmQuantity();
		assertEquals("\u51fa\u552e\u6210\u529f", Game.get("Effects", "statusMessage"));
		// Selling pays half by integer division: a price of 75 gives back 37.
		assertEquals(5000 - price + price / 2, Game.getInt("Chaser", "stepTotal"));
		assertEquals(owned, countShort(id));
		// too little gold: the failure message, and closing it brings up the gold offer
		Game.key(FIRE);
		// Back to buying, now with 0 gold so no price can be paid.
		Game.key(RIGHT_SOFT);
		Game.key(LEFT);
		Game.set("Chaser", "stepTotal", 0);
		Game.key(FIRE);
		confirmQuantity();
		assertEquals("\u8d2d\u4e70\u5931\u8d25!\u91d1\u94b1\u4e0d\u8db3", Game.get("Effects", "statusMessage"));
		// Closing the failure message opens the gold offer; right soft refuses it.
		Game.key(FIRE);
		assertEquals(Boolean.TRUE, Game.get("World", "choiceMade"));
		Game.key(RIGHT_SOFT);
		assertEquals(Boolean.FALSE, Game.get("World", "choiceMade"));
		// Two more right softs leave the shop for the map, screen 0.
		Game.key(RIGHT_SOFT);
		Game.key(RIGHT_SOFT);
		assertEquals(0, Game.getInt("World", "screenId"));

		// the equipment shop puts what it sells into the equipment bag
		Game.set("Chaser", "stepTotal", 5000);
		talkTo(5);
		assertEquals(3, Game.getInt("World", "screenId"));
		Game.key(FIRE);
		id = ((int[]) Game.get("Effects", "itemSlots"))[0];
		confirmQuantity();
		assertEquals("\u8d2d\u4e70\u6210\u529f", Game.get("Effects", "statusMessage"));
		assertEquals(5000 - Game.shopItem(id)[3], Game.getInt("Chaser", "stepTotal"));
		// Equipment goes to the long bag, so it is found there, not in the short slots.
		assertTrue(Game.findLong(id) >= 0);
		Game.key(FIRE);
		Game.key(RIGHT_SOFT);
		Game.key(RIGHT_SOFT);
		assertEquals(0, Game.getInt("World", "screenId"));
	}

	@Test
	public void innRefillsHpAndMp() throws Exception {
		party(4);
		Game.set("World", "choiceMade", Boolean.FALSE);
		Game.set("Chaser", "stepTotal", 2500);
		// Hero 1 at 1 life and 0 MP shows that both are refilled.
		Object hero = Game.hero(1);
		Game.setInt(hero, "life", 1);
		Game.setInt(hero, "magic", 0);
		talkTo(7);
		assertEquals(17, Game.getInt("World", "screenId"));
		Game.key(FIRE);
		// The inn takes its 2000 when the stay is confirmed, so 2500 leaves 500.
		assertEquals(500, Game.getInt("Chaser", "stepTotal"));
		// Rest state 2 is reached after the night; up to 15 seconds.
		assertTrue(Game.waitFor("World", "restState", 2, 15000));
		assertEquals("\u7b2c\u4e8c\u5929", Game.get("World", "message"));
		assertEquals(Game.getInt(hero, "maxLife"), Game.getInt(hero, "life"));
		assertEquals(Game.getInt(hero, "maxMagic"), Game.getInt(hero, "magic"));
		Game.key(FIRE);
		assertEquals(0, Game.getInt("World", "screenId"));
		// 500 gold is not enough: the message, then the gold offer
		talkTo(7);
		Game.key(FIRE);
		assertEquals("\u91d1\u5e01\u4e0d\u8db3", Game.get("World", "message"));
		Game.key(FIRE);
		assertEquals(Boolean.TRUE, Game.get("World", "choiceMade"));
		Game.key(RIGHT_SOFT);
		assertEquals(0, Game.getInt("World", "screenId"));
		assertEquals(500, Game.getInt("Chaser", "stepTotal"));
	}

	@Test
	public void tavernRaisesMaxHp() throws Exception {
		party(4);
		Game.set("World", "choiceMade", Boolean.FALSE);
		Game.set("Chaser", "stepTotal", 1500);
		int[] max = new int[3];
		for (int i = 0; i < 3; i++) {
			max[i] = Game.getInt(Game.hero(i), "maxLife");
		}
		talkTo(6);
		assertEquals(18, Game.getInt("World", "screenId"));
		// The tavern costs 1000 (1500 leaves 500) and raises every hero's maxLife by 10.
		Game.key(FIRE);
		assertEquals("\u5168\u4f53\u751f\u547d\u4e0a\u9650\u589e\u52a010\u70b9", Game.get("World", "message"));
		assertEquals(500, Game.getInt("Chaser", "stepTotal"));
		for (int i = 0; i < 3; i++) {
			assertEquals(max[i] + 10, Game.getInt(Game.hero(i), "maxLife"));
		}
		Game.key(FIRE);
		assertEquals(0, Game.getInt("World", "screenId"));
		// 500 gold is not enough: the message, then the gold offer
		talkTo(6);
		Game.key(FIRE);
		assertEquals("\u91d1\u5e01\u4e0d\u8db3", Game.get("World", "message"));
		Game.key(FIRE);
		assertEquals(Boolean.TRUE, Game.get("World", "choiceMade"));
		Game.key(RIGHT_SOFT);
		assertEquals(0, Game.getInt("World", "screenId"));
		// The refused visit leaves maxLife where the first visit set it.
		assertEquals(max[0] + 10, Game.getInt(Game.hero(0), "maxLife"));
	}

	// A new game as the prologue leaves it: the capital, cell 1, on the map.
	private static void toField() throws Exception {
		Game.start();
		assertTrue(Game.waitFor("World", "currentScene", 1, 8000));
		Game.storyDone();
		Game.startGame();
		assertTrue(Game.waitFor("World", "currentScene", 4, 10000));
		// the map screen: 0 in a town, 1 elsewhere (a story scene may come first)
		for (int i = 0; i < 300 && (Game.getInt("World", "screenId") > 1 || Game.getInt("World", "fadeState") != 0); i++) {
			Thread.sleep(50);
		}
		assertTrue(Game.getInt("World", "screenId") <= 1);
		assertEquals(1, Game.call(null, "MapView", "getSelectedCell"));
	}

	// Tang Seng and the three disciples; the new walkers stand where the leader stood.
	private static void party(int size) throws Exception {
		Object leader = Game.leader();
		// Changing the party size replaces the walkers, so the leader's position is saved and
		// restored, and the trail is reset to start on him.
		int x = Game.getInt(leader, "x");
		int y = Game.getInt(leader, "y");
		Game.call(null, "World", "setPartySize", size);
		leader = Game.leader();
		Game.setInt(leader, "x", x);
		Game.setInt(leader, "y", y);
		Game.call(null, "Chaser", "resetTrail");
	}

	// Stand left of the NPC with this role, facing it, hold 5, and page through what it says.
	private static void talkTo(int aux) throws Exception {
		// cartoons[0] holds the map's NPCs; the last live one with this npcId is used.
		Object npcs = Array.get(Game.get("World", "cartoons"), 0);
		Object npc = null;
		for (int i = 0; i < Array.getLength(npcs); i++) {
			Object n = Array.get(npcs, i);
			if (Game.getInt(n, "npcId") == aux && ((Boolean) Game.field(n.getClass(), "alive").get(n)).booleanValue()) {
				npc = n;
			}
		}
		Object leader = Game.leader();
		// 15 to the left and 4 above, with facing 3, puts the NPC in front of the leader.
		Game.setInt(leader, "x", Game.getInt(npc, "x") - 15);
		Game.setInt(leader, "y", Game.getInt(npc, "y") - 4);
		Game.setInt(leader, "frameOffset", 3);
		Game.setInt(leader, "nextFacing", 3);
		// 200 ms so a frame picks up the new position before fire is pressed.
		Thread.sleep(200);
		Game.call(Game.world, null, "keyPressed", FIRE);
		// Fire is held for 300 ms rather than tapped.
		Thread.sleep(300);
		Game.call(Game.world, null, "keyReleased", FIRE);
		assertTrue(Game.waitFor("World", "screenId", 6, 2000));
		// At most 40 presses to page through the talk.
		for (int i = 0; i < 40 && Game.getInt("World", "screenId") == 6; i++) {
			Game.key(FIRE);
		}
	}

	// The quantity prompt's cost is worked out as it is drawn: let a frame pass, then confirm.
	private static void confirmQuantity() throws Exception {
		Game.key(FIRE);
		// shopState 3 is the quantity prompt, 4 the result.
		assertEquals(3, Game.getInt("Effects", "shopState"));
		Thread.sleep(200);
		Game.key(FIRE);
		assertEquals(4, Game.getInt("Effects", "shopState"));
	}

	private static int countShort(int id) throws Exception {
		int n = 0;
		// An item may fill several slots; s[4] is the count held in one.
		for (int[] s : (int[][]) Game.get("Chaser", "shortSlots")) {
			if (s[0] == id) {
				n += s[4];
			}
		}
		return n;
	}
}
