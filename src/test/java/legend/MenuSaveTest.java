package legend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The in-game menu (left soft key on the map) and saving and loading; the last test ends on the title.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSaveTest {
	// the hero fields a save record holds (ResourceLoader.saveGame)
	static final String[] SAVED = { "level", "life", "maxLife", "maxRage", "rage", "gaugeStep", "defense", "turnTimer", "attack", "maxMagic", "magic", "evasion", "accuracy", "critRate" };
	/**
	 * Key codes as the handset delivers them; the soft keys are -6 and -7.
	 */
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	@BeforeClass
	public static void boot() throws Exception {
		Game.start();
		assertTrue(Game.waitFor("World", "currentScene", 1, 8000));
		// where the prologue ends: a new game in the capital
		Game.storyDone();
		Game.startGame();
		assertTrue(Game.waitFor("World", "currentScene", 4, 10000));
		waitForMap();
		// Four walkers, so every hero the menus step through is in the party.
		party(4);
	}

	/**
	 * Runs first under name order. Each test must end back on the map screen (screenId 1), because
	 * the next one starts its key sequence from there.
	 */
	@Test
	public void menuTabs() throws Exception {
		Game.key(LEFT_SOFT);
		// The left soft key opens the menu on screen 2, with the cursor on the status tab.
		assertEquals(2, Game.getInt("World", "screenId"));
		assertEquals(0, Game.getInt("Effects", "menuCursor"));
		// status: enter, next hero, back
		Game.key(FIRE);
		assertEquals(1, Game.getInt("Effects", "menuState"));
		Game.key(RIGHT);
		assertEquals(1, Game.getInt("Effects", "selectedChar"));
		Game.key(RIGHT_SOFT);
		assertEquals(0, Game.getInt("Effects", "menuState"));

		// equipment: take Wukong's weapon off, then put it back on from the bag
		int[][] worn = (int[][]) Game.get("Chaser", "slots");
		// slots is the game's live array, indexed by hero, then slot: column 0 is the weapon and
		// column 1 the armour. Changes show up without reading it again.
		int weapon = worn[0][0];
		Object wukong = Game.hero(0);
		int speed = Game.getInt(wukong, "attack");
		Game.key(RIGHT);
		Game.key(FIRE);
		assertEquals(2, Game.getInt("Effects", "menuState"));
		Game.key(FIRE);
		Game.key(DOWN);
		Game.key(FIRE);
		assertEquals(-1, worn[0][0]);
		assertTrue(Game.findLong(weapon) >= 0);
		// Taking the weapon off subtracts its shopItem[5] from attack; for example, attack 50 and
		// a bonus of 8 leave 42. Putting it back must give 50 again.
		assertEquals(speed - Game.shopItem(weapon)[5], Game.getInt(wukong, "attack"));
		Game.key(FIRE);
		Game.key(FIRE);
		Game.key(FIRE);
		Game.key(FIRE);
		assertEquals("\u88c5\u5907\u6210\u529f", Game.get("Effects", "statusMessage"));
		assertEquals(weapon, worn[0][0]);
		assertEquals(-1, Game.findLong(weapon));
		assertEquals(speed, Game.getInt(wukong, "attack"));
		Game.key(FIRE);
		Game.key(RIGHT_SOFT);
		assertEquals(0, Game.getInt("Effects", "menuState"));

		// bag: use a healing item on Wukong, drop one, equip an armour piece
		Game.setInt(wukong, "life", 10);
		// The live row, so the count read at first[4] follows each use and drop.
		int[] first = ((int[][]) Game.get("Chaser", "shortSlots"))[0];
		int count = first[4];
		Game.key(RIGHT);
		Game.key(FIRE);
		assertEquals(3, Game.getInt("Effects", "menuState"));
		Game.key(FIRE);
		Game.key(FIRE);
		Game.key(FIRE);
		assertEquals("\u4f7f\u7528\u6210\u529f", Game.get("Effects", "statusMessage"));
		assertEquals(Math.min(10 + Game.shopItem(first[0])[4], Game.getInt(wukong, "maxLife")), Game.getInt(wukong, "life"));
		assertEquals(count - 1, first[4]);
		Game.key(FIRE);
		Game.key(FIRE);
		Game.key(DOWN);
		Game.key(FIRE);
		assertEquals("\u4e22\u5f03\u6210\u529f", Game.get("Effects", "statusMessage"));
		assertEquals(count - 2, first[4]);
		Game.key(FIRE);
		int armour = 13;
		// Puts armour 13 into the bag so the equipment tab has a piece to wear.
		Game.call(null, "Chaser", "addItem", armour, Game.shopItem(armour)[1], Game.shopItem(armour)[2], Game.shopItem(armour)[13], false, -1);
		Game.key(RIGHT);
		Game.key(RIGHT);
		Game.key(FIRE);
		Game.key(FIRE);
		Game.key(FIRE);
		assertEquals("\u88c5\u5907\u6210\u529f", Game.get("Effects", "statusMessage"));
		assertEquals(armour, worn[0][1]);
		Game.key(FIRE);
		Game.key(RIGHT_SOFT);
		assertEquals(0, Game.getInt("Effects", "menuState"));

		// quest hint: the current quest's title; map: the map box
		((byte[]) Game.get("QuestManager", "questStates"))[0] = 1;
		Game.key(RIGHT);
		assertEquals(3, Game.getInt("Effects", "menuCursor"));
		assertTrue(shows(10508520));
		Game.key(RIGHT);
		assertTrue(shows(4684014));

		// system: music volume down, the help page, back
		Game.key(RIGHT);
		Game.key(FIRE);
		assertEquals(6, Game.getInt("Effects", "menuState"));
		Game.key(DOWN);
		Game.key(DOWN);
		int volume = Game.getInt("MusicPlayer", "volume");
		Game.key(FIRE);
		Game.key(LEFT);
		// Each LEFT lowers the volume by 20, floored at 0.
		assertEquals(Math.max(volume - 20, 0), Game.getInt("MusicPlayer", "volume"));
		Game.key(FIRE);
		Game.key(DOWN);
		Game.key(FIRE);
		assertEquals(4, Game.getInt("Effects", "recordState"));
		Game.key(RIGHT_SOFT);
		Game.key(RIGHT_SOFT);
		assertEquals(0, Game.getInt("Effects", "menuState"));
		Game.key(RIGHT_SOFT);
		assertEquals(1, Game.getInt("World", "screenId"));
	}

	@Test
	public void removingIntoAFullBagAndEquippingFromAStack() throws Exception {
		int[][] worn = (int[][]) Game.get("Chaser", "slots");
		int[][] bag = (int[][]) Game.get("Chaser", "longSlots");
		int weapon = worn[0][0];
		Object wukong = Game.hero(0);
		int speed = Game.getInt(wukong, "attack");
		// with no free bag entry the weapon can't come off: it stays on, and so do its stats
		int[][] was = copy(bag);
		for (int[] row : bag) {
			if (row[0] == -1) {
				row[0] = 0;
			}
		}
		Game.key(LEFT_SOFT);
		Game.key(RIGHT);
		Game.key(FIRE);
		Game.key(FIRE);
		Game.key(DOWN);
		Game.key(FIRE);
		for (int i = 0; i < bag.length; i++) {
			bag[i][0] = was[i][0];
		}
		assertEquals(weapon, worn[0][0]);
		assertEquals(speed, Game.getInt(wukong, "attack"));

		// armour from a stack of two: the worn piece goes to a bag entry of its own, and the rest
		// of the stack keeps its own stats
		int worn1 = 23;
		int stacked = 18;
		addItem(worn1);
		// Moves from the weapon slot to the armour slot.
		Game.key(DOWN);
		equipFromList(worn1);
		addItem(stacked);
		addItem(stacked);
		equipFromList(stacked);
		assertEquals(stacked, worn[0][1]);
		int[] rest = bag[Game.findLong(stacked)];
		// One piece is left in the stack entry, and its stats are the shop's, not the worn
		// piece's.
		assertEquals(1, rest[15]);
		assertEquals(Game.shopItem(stacked)[6], rest[6]);
		assertEquals(Game.shopItem(worn1)[6], bag[Game.findLong(worn1)][6]);
		Game.key(RIGHT_SOFT);
		Game.key(RIGHT_SOFT);
		assertEquals(1, Game.getInt("World", "screenId"));
	}

	// On the equipment tab's selected slot: the list, the row holding id, confirm, the message.
	private static void equipFromList(int id) throws Exception {
		Game.key(FIRE);
		Game.key(FIRE);
		int[] rows = (int[]) Game.get("Effects", "itemSlots");
		int[][] bag = (int[][]) Game.get("Chaser", "longSlots");
		// itemSlots maps list rows to bag indexes. The search for the row holding id stops after 9
		// steps down.
		for (int i = 0; i < 9 && bag[rows[Game.getInt("Effects", "listCursor")]][0] != id; i++) {
			Game.key(DOWN);
		}
		Game.key(FIRE);
		Game.key(FIRE);
		assertEquals("\u88c5\u5907\u6210\u529f", Game.get("Effects", "statusMessage"));
		Game.key(FIRE);
	}

	private static void addItem(int id) throws Exception {
		Game.call(null, "Chaser", "addItem", id, Game.shopItem(id)[1], Game.shopItem(id)[2], Game.shopItem(id)[13], false, -1);
	}

	@Test
	public void saveQuitLoadFromTitleAndFromMenu() throws Exception {
		Object leader = Game.leader();
		Game.setInt(leader, "x", 150);
		Game.setInt(leader, "y", 140);
		// Hero i's field f gets 10*i + f + 1; for example, hero 1's "life" (f = 1) gets 12.
		Game.set("Chaser", "stepTotal", 4321);
		for (int i = 0; i < 3; i++) {
			for (int f = 0; f < SAVED.length; f++) {
				Game.setInt(Game.hero(i), SAVED[f], 10 * i + f + 1);
			}
		}
		((byte[]) Game.get("QuestManager", "questStates"))[1] = 2;
		((int[][]) Game.get("Trap", "TRAP_TABLE"))[1][2] = 9;
		((short[]) Game.get("Trap", "ITEM_STATE"))[5] = 3;
		Game.call(null, "Chaser", "addItem", 14, Game.shopItem(14)[1], Game.shopItem(14)[2], Game.shopItem(14)[13], false, -1);
		((int[][]) Game.get("Chaser", "slots"))[1][2] = 13;

		// menu, system tab, save, third slot
		Game.key(LEFT_SOFT);
		Game.key(LEFT);
		Game.key(FIRE);
		Game.key(FIRE);
		Game.key(DOWN);
		Game.key(DOWN);
		Game.key(FIRE);
		// In recordState 7, one more FIRE is needed before the save message shows.
		if (Game.getInt("Effects", "recordState") == 7) {
			Game.key(FIRE);
		}
		assertEquals("\u4fdd\u5b58\u6210\u529f", Game.get("Effects", "statusMessage"));
		// timeRecords keeps two ints per slot; the third slot's first one (index 2*2 = 4) reads 1
		// after the save.
		assertEquals(1, ((int[]) Game.get("ResourceLoader", "timeRecords"))[4]);
		Object saved = snapshot();

		// back to the title with something else in play, then load the slot from there
		scramble();
		Game.key(FIRE);
		for (int i = 0; i < 4; i++) {
			Game.key(DOWN);
		}
		Game.key(FIRE);
		// Scene 3 is the title screen with its start entry.
		assertEquals(3, Game.getInt("World", "currentScene"));
		Game.key(FIRE);
		slotList();
		Game.key(DOWN);
		Game.key(DOWN);
		Game.key(FIRE);
		// Choosing a slot opens page 1; the next FIRE loads it.
		assertEquals(1, Game.getInt("World", "menuPage"));
		Game.key(FIRE);
		assertTrue(Game.waitFor("World", "currentScene", 4, 10000));
		waitForMap();
		assertEquals(0, Game.getInt("World", "screenId"));
		assertSnapshot(saved);

		// and again from the menu's load row
		scramble();
		Game.key(LEFT_SOFT);
		Game.key(LEFT);
		Game.key(FIRE);
		Game.key(DOWN);
		Game.key(FIRE);
		Game.key(DOWN);
		Game.key(DOWN);
		Game.key(FIRE);
		assertTrue(Game.waitFor("World", "currentScene", 4, 10000));
		waitForMap();
		assertSnapshot(saved);
	}

	@Test
	public void slotClearedFromTheTitleIsEmpty() throws Exception {
		// Fills slot 3 through the game's own calls, so the clear below has something to remove.
		assertTrue((Boolean) Game.call(null, "ResourceLoader", "saveGame", 3));
		assertTrue((Boolean) Game.call(null, "ResourceLoader", "saveTimeRecord", 3));
		Game.key(LEFT_SOFT);
		Game.key(LEFT);
		Game.key(FIRE);
		for (int i = 0; i < 4; i++) {
			Game.key(DOWN);
		}
		Game.key(FIRE);
		assertEquals(3, Game.getInt("World", "currentScene"));
		Game.key(FIRE);
		slotList();
		Game.key(UP);
		Game.key(FIRE);
		assertEquals(1, Game.getInt("World", "menuPage"));
		Game.key(DOWN);
		Game.key(FIRE);
		assertEquals(2, Game.getInt("World", "menuPage"));
		assertTrue((Boolean) Game.call(null, "ResourceLoader", "loadTimeRecord"));
		// The first of slot 3's pair (index 3*2 = 6) is 0 once the slot is cleared.
		assertEquals(0, ((int[]) Game.get("ResourceLoader", "timeRecords"))[6]);
	}

	// Everything a save holds that a test can tell apart: party, cell, position, gold, hero stats,
	// quests, traps, bag and equipment.
	private static Object snapshot() throws Exception {
		Object leader = Game.leader();
		// Flattened as hero i / n, field i % n; with 14 fields, i = 16 is hero 1, field 2
		// ("maxLife").
		int[] heroes = new int[3 * SAVED.length];
		for (int i = 0; i < heroes.length; i++) {
			heroes[i] = Game.getInt(Game.hero(i / SAVED.length), SAVED[i % SAVED.length]);
		}
		return new Object[] {
				new int[] { Game.getInt("World", "unitCount"), (Integer) Game.call(null, "MapView", "getSelectedCell"), Game.getInt(leader, "x"), Game.getInt(leader, "y"), Game.getInt("Chaser", "stepTotal") },
				heroes, ((byte[]) Game.get("QuestManager", "questStates")).clone(), copy((int[][]) Game.get("Trap", "TRAP_TABLE")),
				((short[]) Game.get("Trap", "ITEM_STATE")).clone(), copy((int[][]) Game.get("Chaser", "shortSlots")), copy((int[][]) Game.get("Chaser", "longSlots")),
				copy((int[][]) Game.get("Chaser", "slots")) };
	}

	private static void assertSnapshot(Object saved) throws Exception {
		Object[] want = (Object[]) saved;
		Object[] got = (Object[]) snapshot();
		for (int i = 0; i < want.length; i++) {
			// Wrapping each part lets deepEquals compare int[], byte[], short[] and int[][] by
			// content. The message names the part that differs.
			assertTrue("part " + i, java.util.Arrays.deepEquals(new Object[] { want[i] }, new Object[] { got[i] }));
		}
	}

	private static void scramble() throws Exception {
		Game.set("Chaser", "stepTotal", 1);
		Game.setInt(Game.hero(1), "level", 99);
		((byte[]) Game.get("QuestManager", "questStates"))[1] = 0;
		((int[][]) Game.get("Trap", "TRAP_TABLE"))[1][2] = 0;
		((int[][]) Game.get("Chaser", "slots"))[1][2] = -1;
		((int[][]) Game.get("Chaser", "shortSlots"))[0][4] = 1;
	}

	private static int[][] copy(int[][] a) {
		int[][] c = new int[a.length][];
		for (int i = 0; i < a.length; i++) {
			// Each row is cloned, so the game's later writes to its live rows leave the snapshot
			// unchanged.
			c[i] = a[i].clone();
		}
		return c;
	}

	// A quest in progress draws its title on the hint tab; the minimap draws its box.
	private static boolean shows(int rgb) throws Exception {
		Image img = Image.createImage(176, 208);
		// Paints the world into an offscreen image on the test thread. Alpha is masked off before
		// the colours are compared.
		Game.call(Game.world, null, "paint", img.getGraphics());
		int[] px = new int[176 * 208];
		img.getRGB(px, 0, 176, 0, 0, 176, 208);
		for (int p : px) {
			if ((p & 0xffffff) == rgb) {
				return true;
			}
		}
		return false;
	}

	// The title's slot list, once its wipe has finished (keys are ignored during it).
	private static void slotList() throws Exception {
		// Waits up to 100 x 50 ms (5 s) for page 2 with no wipe running.
		for (int i = 0; i < 100 && (Game.getInt("World", "menuPage") != 2 || Game.getInt("World", "busyState") != 0); i++) {
			Thread.sleep(50);
		}
		assertEquals(0, Game.getInt("World", "busyState"));
	}

	private static void waitForMap() throws Exception {
		// the map screen: 0 in a town, 1 elsewhere (a story scene may come first)
		for (int i = 0; i < 300 && (Game.getInt("World", "screenId") > 1 || Game.getInt("World", "fadeState") != 0); i++) {
			Thread.sleep(50);
		}
		assertTrue(Game.getInt("World", "screenId") <= 1);
	}

	// Tang Seng and the three disciples; the new walkers stand where the leader stood.
	private static void party(int size) throws Exception {
		Object leader = Game.leader();
		int x = Game.getInt(leader, "x");
		int y = Game.getInt(leader, "y");
		Game.call(null, "World", "setPartySize", size);
		// The leader is read again after setSizeParty in case the walker objects were replaced; it
		// is put back where it stood.
		leader = Game.leader();
		Game.setInt(leader, "x", x);
		Game.setInt(leader, "y", y);
		Game.call(null, "Chaser", "resetTrail");
		for (int i = 0; i < size; i++) {
			// Loads the image of each walker now in the party.
			Game.call(null, "ResourceLoader", "loadActorImage", i);
		}
	}
}
