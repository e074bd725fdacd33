/*
 * Runs a six-tab in-game menu and a separate shop screen as static state machines. handleKey
 * routes each key by menuState to a per-page handler (stats, equipment, bag, map, hint, records),
 * and drawGameMenu paints the same page every frame, so handlers and drawers share static cursors,
 * offsets and sub-states. handleShopKey and drawShop run the shop's own state machine over the
 * same itemSlots list, which the build* methods fill with indices into Chaser's slot tables or
 * into ResourceLoader.shopItems. Equipping goes through equipItemAt and applyEquipStats, which
 * move items between bag rows and character slots and adjust the character's stats. drawShop must
 * run between picking a quantity and confirming it, because only that draw computes totalPrice.
 */
package legend;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * SCREEN_WIDTH and SCREEN_HEIGHT are not declared here; they reach this class through
 * TrapConstants. Every field and method is static, so there is one shared menu and shop state, and
 * each cursor keeps its value between openings unless a handler resets it.
 */
public class Effects implements TrapConstants {
	static final byte ACTION_NONE = -1;
	static final byte ACTION_ONE = 1;
	static final byte ACTION_TWO = 2;
	static final byte ACTION_THREE = 3;
	/**
	 * The TYPE_ values are compared with the type column (index 1) of item rows. In this code,
	 * types 1 to 3 are consumables that restore life, magic or rage; TYPE_UNUSABLE gets a failure
	 * message when used; TYPE_EQUIP_A to E move eight stats (shopItems columns 5 to 12); and
	 * TYPE_PARTY_A to C move three stats (columns 5 to 7).
	 */
	static final byte TYPE_UNUSABLE = 10;
	static final byte TYPE_EQUIP_A = 11;
	static final byte TYPE_EQUIP_B = 12;
	static final byte TYPE_EQUIP_C = 13;
	static final byte TYPE_EQUIP_D = 14;
	static final byte TYPE_EQUIP_E = 15;
	/**
	 * Each party type is tied to one character. handleBagKey equips TYPE_PARTY_A on character 0, B
	 * on 1 and C on 2. The equipment page finds slot 0 candidates with TYPE_PARTY_A +
	 * selectedChar, so character 2 sees TYPE_PARTY_C (23).
	 */
	static final byte TYPE_PARTY_A = 21;
	static final byte TYPE_PARTY_B = 22;
	static final byte TYPE_PARTY_C = 23;
	/**
	 * Picks the page that both handleKey and drawGameMenu serve. In MENU_TABS the tab bar has
	 * focus and the page under menuCursor is only previewed; tabs 3 and 4 have no opening branch
	 * in handleKey, so their pages appear as previews from MENU_TABS.
	 */
	private static int menuState;
	private static final byte MENU_TABS = 0;
	private static final byte MENU_STATS = 1;
	private static final byte MENU_EQUIP = 2;
	private static final byte MENU_BAG = 3;
	private static final byte MENU_MAP = 4;
	private static final byte MENU_HINT = 5;
	private static final byte MENU_RECORDS = 6;
	/**
	 * Drives the equipment page. SUB_SLOTS picks a slot, SUB_SLOT_ACTION chooses between changing
	 * and removing, SUB_ITEM_LIST browses matching bag rows, SUB_CONFIRM chooses equip or discard,
	 * and SUB_MESSAGE shows statusMessage until a key is pressed.
	 */
	private static int subState;
	private static final byte SUB_SLOTS = 0;
	private static final byte SUB_SLOT_ACTION = 1;
	private static final byte SUB_ITEM_LIST = 2;
	private static final byte SUB_CONFIRM = 3;
	private static final byte SUB_MESSAGE = 4;
	/**
	 * Drives the bag page. BAG_LIST browses a tab, BAG_ACTION offers use/equip or discard,
	 * BAG_TARGET picks the character, and BAG_MESSAGE shows the result. Key 5 moves forward, and
	 * key 6 returns to BAG_LIST from any later step.
	 */
	private static int bagState;
	private static final byte BAG_LIST = 0;
	private static final byte BAG_ACTION = 1;
	private static final byte BAG_TARGET = 2;
	private static final byte BAG_MESSAGE = 3;
	/**
	 * Drives tab 5. RECORD_MENU has five rows: rows 0 and 1 open RECORD_SAVE and RECORD_LOAD, row
	 * 2 opens RECORD_VOLUME, row 3 opens RECORD_HELP, and row 4 switches World to scene 3.
	 * RECORD_MESSAGE and RECORD_OVERWRITE are dialogs raised from the save list.
	 */
	private static int recordState;
	private static final byte RECORD_MENU = 0;
	private static final byte RECORD_SAVE = 1;
	private static final byte RECORD_LOAD = 2;
	private static final byte RECORD_VOLUME = 3;
	private static final byte RECORD_HELP = 4;
	private static final byte RECORD_5 = 5;
	private static final byte RECORD_MESSAGE = 6;
	private static final byte RECORD_OVERWRITE = 7;
	/**
	 * Drives the shop screen of handleShopKey and drawShop. SHOP_SELECT toggles between buying and
	 * selling (shopSelection), SHOP_BUY and SHOP_SALE browse the list, SHOP_MENU picks a quantity,
	 * and SHOP_HINT shows the outcome.
	 */
	private static int shopState;
	private static final byte SHOP_SELECT = 0;
	private static final byte SHOP_BUY = 1;
	private static final byte SHOP_SALE = 2;
	private static final byte SHOP_MENU = 3;
	private static final byte SHOP_HINT = 4;
	private static final byte OPTION_0 = 0;
	private static final byte OPTION_1 = 1;
	private static final byte OPTION_2 = 2;
	private static final byte OPTION_3 = 3;
	private static final byte OPTION_4 = 4;
	private static final byte OPTION_5 = 5;
	private static final byte OPTION_6 = 6;
	private static final byte OPTION_7 = 7;
	private static final byte FIELD_4 = 4;
	private static final byte FIELD_5 = 5;
	private static final byte FIELD_6 = 6;
	private static final byte FIELD_7 = 7;
	private static final byte STAT_4 = 4;
	private static final byte STAT_5 = 5;
	private static final byte STAT_6 = 6;
	private static final byte STAT_7 = 7;
	private static final byte STAT_8 = 8;
	private static final byte STAT_9 = 9;
	private static final byte STAT_10 = 10;
	private static final byte STAT_11 = 11;
	private static final byte STAT_12 = 12;
	/**
	 * Tab index 0..5 on the tab bar. It also picks the highlighted tab icon, the header band of
	 * menuImages[2] and, while in MENU_TABS, which page is previewed.
	 */
	private static int menuCursor;
	/**
	 * Character index on the stats and equipment pages. It indexes World.heroes, Chaser.slots and
	 * the portrait band of menuImages[3], which has three bands.
	 */
	private static int selectedChar;
	/**
	 * Equipment slot 0..5. It indexes equipSlotTypes and Chaser.slots[selectedChar]; slot 0 holds
	 * the character-bound party item, and slots 1..5 hold TYPE_EQUIP_A..E items.
	 */
	private static int selectedSlot;
	/**
	 * 0 opens the list of candidate items and 1 removes the worn item. Key 2 sets 1 only when the
	 * slot is occupied.
	 */
	private static int slotChoice;
	/**
	 * listCursor is the absolute position in itemSlots, and listOffset is the screen row
	 * (0..visibleRows-1) that the highlight sits on.
	 */
	private static int listCursor;
	private static int listOffset;
	/**
	 * 0 equips and 1 discards. SUB_MESSAGE reads it after the confirm to choose where to return,
	 * so it stays set.
	 */
	private static int confirmChoice;
	private static int spareValue;
	/**
	 * The bag page uses the same cursor, screen-row and first-row scheme as the equipment list,
	 * through bagCursor, bagOffset and bagScroll.
	 */
	private static int bagCursor;
	private static int bagOffset;
	/**
	 * Bag tab 0..6. Tab 0 lists Chaser.shortSlots rows, tab 1 the three party types, and tabs 2..6
	 * the types equipSlotTypes[1..5]. It also equals the cursorFrames row for that tab's icon, and
	 * bagTab - 1 is the slot an equipped item goes to.
	 */
	private static int bagTab;
	/**
	 * 0 is use or equip and 1 is discard in the BAG_ACTION dialog.
	 */
	private static int bagConfirm;
	/**
	 * Character chosen in BAG_TARGET. It is held at 0 for party items, whose owner is fixed.
	 */
	private static int charChoice;
	private static int stockPage;
	/**
	 * Row 0..4 of RECORD_MENU. It also picks the label band drawn at the top of the save and load
	 * lists.
	 */
	private static int recordMenuRow;
	private static int spareIndex;
	/**
	 * Record rows 0..3 on the save and load lists. Record n uses timeRecords[2n] as its in-use
	 * flag (1 when used) and timeRecords[2n + 1] as its stored play time in seconds.
	 */
	private static int saveRow;
	private static int loadRow;
	/**
	 * 0 overwrites the chosen record and 1 declines; the dialog pointer moves 55 pixels per step.
	 */
	private static int overwriteChoice;
	/**
	 * 0 is buying and 1 is selling. drawItemGrid also reads it, together with World.screenId, to
	 * decide whether itemSlots holds shopItems rows or the player's own slot rows.
	 */
	private static int shopSelection;
	/**
	 * Shop tab. When buying in MODE_EQUIPMENT it runs 0..5 and selects shopRecords[shopTab + 1];
	 * when selling it is a bag tab 0..6 passed to buildTabList.
	 */
	private static int shopTab;
	/**
	 * Shop cursor, screen row and first drawn row, kept in the same relation as the bag's:
	 * selectScroll = selectCursor - selectOffset.
	 */
	private static int selectCursor;
	private static int selectOffset;
	/**
	 * Zero-based, so 0 means one item. The buy and sell loops run from 0 to quantity inclusive,
	 * and drawShop multiplies the price by quantity + 1.
	 */
	private static int quantity;
	private static int bagScroll;
	private static int listScroll;
	private static int selectScroll;
	/**
	 * Shop layout selector: 0 (MODE_ITEMS) shows one stock tab, 1 (MODE_EQUIPMENT) shows six
	 * equipment tabs.
	 */
	private static int mode = 0;
	private static final byte MODE_ITEMS = 0;
	private static final byte MODE_EQUIPMENT = 1;
	/**
	 * Holds the figure computed by the last SHOP_MENU draw. handleShopKey charges or pays this
	 * value as it stands.
	 */
	private static int totalPrice = 0;
	/**
	 * Number of list rows on screen. Rows are 23 pixels apart, so in the equipment list the three
	 * rows sit at y 85, 108 and 131.
	 */
	private static int visibleRows = 3;
	/**
	 * Text of the current dialog. drawMessage draws it, and both drawMessage and the
	 * RECORD_MESSAGE handler test its ending, so every failure text has to end with the suffix
	 * those checks use.
	 */
	private static String statusMessage;
	/**
	 * Shared list of up to 160 row indices, with -1 marking an empty place. Depending on which
	 * builder ran last, the indices point into Chaser.shortSlots, Chaser.longSlots or
	 * ResourceLoader.shopItems. Drawing and key code must therefore read it with the table that
	 * matches the current tab and shop mode.
	 */
	private static int[] itemSlots = new int[160];
	/**
	 * Number of matches found by the last builder. It keeps counting past 160, so it can exceed
	 * the filled part of itemSlots.
	 */
	private static int itemCount;
	/**
	 * Size of the background image menuImages[0], refreshed on each drawGameMenu and drawShop
	 * call. The pages clip and centre against these values, not against the device size.
	 */
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Item type each equipment slot accepts. For slot 0, TYPE_PARTY_A is only a base, and the
	 * equipment page adds selectedChar to it. The array length, 6, is also the index where the
	 * extra per-item entries of a Chaser.slots or longSlots row begin.
	 */
	private static int[] equipSlotTypes;
	/**
	 * Horizontal offset of the scrolling name in drawEquipSlots, plus a counter that holds the
	 * name still for 10 frames before it starts to move.
	 */
	private static int textScroll;
	private static int textScrollTick;
	/**
	 * Frame pacing for the tab icons. With animDelay 3, the counter climbs 0, 1, 2, 3, 4, and the
	 * fifth draw resets it and advances frameIndex, so an icon changes frame once every five
	 * draws.
	 */
	private static int animDelay;
	private static int animCounter;
	/**
	 * Column index into the current cursorFrames row. Handlers reset it to 0 whenever the tab or
	 * slot changes, because rows differ in length (row 5 has two frames) and a leftover 2 would
	 * run past a short row.
	 */
	private static int frameIndex;
	/**
	 * One row per icon row of menuImages[15], which is cut into 7 rows and 3 columns; each value
	 * is the column shown at that step. Row 0 is the consumables tab, and equipment slot i uses
	 * row i + 1.
	 */
	private static int[][] cursorFrames;
	/**
	 * Lines of the RECORD_HELP page, drawn centred 21 pixels apart from y 30.
	 */
	static String[] helpLines;
	/**
	 * Advanced once per drawGameMenu or drawShop call. framePhase derives the blink and animation
	 * timing from it.
	 */
	static int frameCounter;

	static {
		equipSlotTypes = new int[]{TYPE_PARTY_A, TYPE_EQUIP_A, TYPE_EQUIP_B, TYPE_EQUIP_C, TYPE_EQUIP_D, TYPE_EQUIP_E};
		textScroll = 0;
		textScrollTick = 0;
		animDelay = 3;
		animCounter = 0;
		frameIndex = 0;
		cursorFrames = new int[][]{{0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1}, {0, 1, 2}};
		helpLines = new String[]{
				"\u65b9\u5411\u952e/\u6570\u5b572468\u952e:",
				"\u63a7\u5236\u4eba\u7269\u884c\u8d70",
				"\u6570\u5b575\u952e/\u4e2d\u5fc3\u952e:",
				"\u786e\u5b9a,\u5bf9\u8bdd,\u5f00\u5b9d\u7bb1",
				"\u6570\u5b573\u952e:\u5207\u6362\u9886\u961f",
				"*\u952e:\u5b59\u609f\u7a7a\u4e03\u5341\u4e8c\u53d8",
				"0\u952e:\u732a\u516b\u6212\u7684\u56de\u57ce\u672f",
				"#\u952e:\u6c99\u548c\u5c1a\u96f7\u795e\u4e4b\u6012"
		};
		frameCounter = 0;
	}

	public static void setMenuCursor(int value) {
		menuCursor = value;
	}

	/**
	 * Selects the shop layout and stock. handleShopKey (for the tab count) and refreshShop (for
	 * the stock list) both read it, so it should be set before the shop is refreshed.
	 */
	public static void setMode(int value) {
		mode = value;
	}

	// Back to the first menu page, as when the game starts.
	static void reset() {
		// Only the tab bar state, its cursor and the shop mode are reset. subState, bagState,
		// recordState, shopState and the other cursors keep their values.
		setMenuState(MENU_TABS);
		menuCursor = 0;
		mode = MODE_ITEMS;
	}

	private static void setMenuState(int value) {
		// The switch has only a default branch, so this is a plain assignment. Every menuState
		// change in this class goes through here.
		menuState = value;
		switch (menuState) {
		default:
			break;
		}
	}

	public static void handleKey(int key) {
		// firstTab is the lower bound passed to the cycle helpers. When World.unitCount is 1 or
		// less it is 3, which leaves tabs 3..5, whose pages read no party member.
		int firstTab = 0;
		switch (menuState) {
		case MENU_TABS:
			switch (key) {
			// Keys 2 and 5 open the page under the cursor. Tabs 0..2 need more than one unit. Tab
			// 5 also resets recordState, so the records page opens on its row list. Tabs 3 and 4
			// have no branch here and stay as previews.
			case 2:
			case 5:
				switch (menuCursor) {
				case 0:
					if (World.unitCount > 1) {
						setMenuState(MENU_STATS);
					}
					break;
				case 1:
					if (World.unitCount > 1) {
						setMenuState(MENU_EQUIP);
						// Clearing the scroll tick and offset restarts the long-name scroll for
						// the slot shown first.
						textScrollTick = 0;
						textScroll = 0;
					}
					break;
				case 2:
					if (World.unitCount > 1) {
						setMenuState(MENU_BAG);
					}
					break;
				case 5:
					setMenuState(MENU_RECORDS);
					recordState = RECORD_MENU;
					break;
				default:
					break;
				}
				break;
			case 3:
				firstTab = World.unitCount > 1 ? 0 : 3;
				menuCursor = ResourceLoader.cycleDownFrom(firstTab, 5, menuCursor);
				// Landing on tab 2 rebuilds itemSlots from the non-empty shortSlots rows, so the
				// bag preview drawn from MENU_TABS shows tab 0's list. Passing -1 excludes only
				// rows whose type column is -1.
				if (menuCursor == 2) {
					buildListExcludingType(-1);
				}
				break;
			case 4:
				firstTab = World.unitCount > 1 ? 0 : 3;
				menuCursor = ResourceLoader.cycleUpFrom(firstTab, 5, menuCursor);
				if (menuCursor == 2) {
					buildListExcludingType(-1);
				}
				break;
			case 6:
				// Key 6 leaves the menu: the cursor returns to the first tab and World.screenId
				// becomes 1.
				menuCursor = 0;
				World.screenId = 1;
				break;
			default:
				break;
			}
			break;
		case MENU_STATS:
			handleStatsKey(key);
			break;
		case MENU_EQUIP:
			handleEquipKey(key);
			break;
		case MENU_BAG:
			handleBagKey(key);
			break;
		case MENU_MAP:
			handleMapKey(key);
			break;
		case MENU_HINT:
			handleHintKey(key);
			break;
		case MENU_RECORDS:
			handleRecordKey(key);
			break;
		default:
			break;
		}
	}

	public static void drawGameMenu(Graphics graphics) {
		// One tick per frame; the blinking tab, the hero animation and the arrows read it through
		// framePhase.
		frameCounter++;
		screenWidth = ResourceLoader.menuImages[0].getWidth();
		screenHeight = ResourceLoader.menuImages[0].getHeight();
		// The background is centred by translating the Graphics origin; for instance, a 176-pixel
		// background on a 240-pixel screen shifts x by 32. The translation is not reversed in this
		// method, so the caller's Graphics keeps the shifted origin after return.
		graphics.translate((SCREEN_WIDTH - screenWidth) / 2, (SCREEN_HEIGHT - screenHeight) / 2);
		try {
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			graphics.drawImage(ResourceLoader.menuImages[0], 0, 0, 20);
			graphics.drawImage(ResourceLoader.shopImages[1], 5, 5, 20);
			// menuImages[1] holds six tab icons side by side in two halves. The lower half is the
			// idle look, drawn for all six tabs 23 pixels apart from x 33, and the upper half is
			// drawn over the selected tab.
			for (int i = 0; i < 6; ++i) {
				ResourceLoader.drawImageClipped(graphics, i * ResourceLoader.menuImages[1].getWidth() / 6, ResourceLoader.menuImages[1].getHeight() / 2, ResourceLoader.menuImages[1].getWidth() / 6, ResourceLoader.menuImages[1].getHeight() / 2, 33 + i * 23, 5, ResourceLoader.menuImages[1]);
			}
			// the selected tab blinks while the top-level menu is active
			if (menuState != MENU_TABS || framePhase(10) <= 5) {
				ResourceLoader.drawImageClipped(graphics, menuCursor * ResourceLoader.menuImages[1].getWidth() / 6, 0, ResourceLoader.menuImages[1].getWidth() / 6, ResourceLoader.menuImages[1].getHeight() / 2, 33 + menuCursor * 23, 5, ResourceLoader.menuImages[1]);
			}
			// The page header is one of six horizontal bands of menuImages[2], chosen by
			// menuCursor.
			ResourceLoader.drawImageClipped(graphics, 0, menuCursor * ResourceLoader.menuImages[2].getHeight() / 6, ResourceLoader.menuImages[2].getWidth(), ResourceLoader.menuImages[2].getHeight() / 6, 5, 10, ResourceLoader.menuImages[2]);
			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// In MENU_TABS the page under the cursor is drawn as a preview, and tabs 0..2 stay
			// blank when there is no party member to show. Every other state draws its own page.
			switch (menuState) {
			case MENU_TABS: {
				switch (menuCursor) {
				case 0:
					if (World.unitCount > 1) {
						drawCharStats(graphics);
					}
					return;
				case 1:
					if (World.unitCount > 1) {
						drawEquipMenu(graphics);
					}
					return;
				case 2:
					if (World.unitCount > 1) {
						drawBag(graphics);
					}
					return;
				case 3: {
					drawHint(graphics);
					return;
				}
				case 4: {
					drawMinimap(graphics);
					return;
				}
				case 5: {
					drawRecords(graphics);
					return;
				}
				default:
					return;
				}
			}
			case MENU_STATS: {
				drawCharStats(graphics);
				return;
			}
			case MENU_EQUIP: {
				drawEquipMenu(graphics);
				return;
			}
			case MENU_BAG: {
				drawBag(graphics);
				return;
			}
			case MENU_MAP: {
				drawMinimap(graphics);
				return;
			}
			case MENU_HINT: {
				drawHint(graphics);
				return;
			}
			case MENU_RECORDS: {
				drawRecords(graphics);
				return;
			}
			default:
				return;
			}
		} catch (Exception exception) {
			System.err.println(" GameMenu class drawGameMenu error ==> " + exception);
		}
	}

	private static void handleStatsKey(int key) {
		// Keys 1 and 6 go back to the tab bar and reset selectedChar to 0, so the next page opened
		// starts on the first character.
		switch (key) {
		case 1:
		case 6: {
			selectedChar = 0;
			setMenuState(MENU_TABS);
			break;
		}
		case 3: {
			// Selectable characters are indices 0..unitCount-2.
			selectedChar = ResourceLoader.cycleDownFrom(0, World.unitCount - 2, selectedChar);
			break;
		}
		case 4: {
			selectedChar = ResourceLoader.cycleUpFrom(0, World.unitCount - 2, selectedChar);
			break;
		}
		default:
			break;
		}
	}

	private static void drawCharStats(Graphics graphics) {
		// menuImages[3] is split into three bands, one portrait per character, so selectedChar is
		// expected to stay within 0..2.
		ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[3].getHeight() / 3 * selectedChar, ResourceLoader.menuImages[3].getWidth(), ResourceLoader.menuImages[3].getHeight() / 3, 20, 32, ResourceLoader.menuImages[3]);
		World.heroes[selectedChar].paint(graphics);
		// The hero sprite animates only while the page has focus, and only on odd frames, i.e.
		// every second draw.
		if (menuState != MENU_TABS && framePhase(2) == 1) {
			World.heroes[selectedChar].tickFrame();
		}
		// World.unitCount > 2 means at least two selectable characters, so the switch arrows
		// appear only when keys 3 and 4 have another character to move to. They blink for 6 frames
		// out of 10.
		if (menuState != MENU_TABS && framePhase(10) <= 5 && World.unitCount > 2) {
			graphics.drawImage(ResourceLoader.menuImages[4], 60, 70, 20);
			// The same arrow is drawn again on the left side through drawImageTransformed with
			// argument 2.
			ResourceLoader.drawImageTransformed(graphics, 0, 0, ResourceLoader.menuImages[4].getWidth(), ResourceLoader.menuImages[4].getHeight(), 13, 70, ResourceLoader.menuImages[4], 2);
		}
		final Image image = ResourceLoader.menuImages[17];
		// Three rows for life, magic and rage, 11 pixels apart. The current value is right-aligned
		// to end at x 50: with a digit width w, the value 125 starts at 50 - 3w. The separator
		// menuImages[18] sits at x 50, and the maximum starts at 56.
		for (int i = 0; i < 3; ++i) {
			ResourceLoader.drawImageClipped(graphics, 0, i * ResourceLoader.menuImages[6].getHeight() / 3, ResourceLoader.menuImages[6].getWidth(), ResourceLoader.menuImages[6].getHeight() / 3, 25, 120 + i * 11, ResourceLoader.menuImages[6]);
			ResourceLoader.drawImageClipped(graphics, 0, i * ResourceLoader.menuImages[16].getHeight() / 3, ResourceLoader.menuImages[16].getWidth(), ResourceLoader.menuImages[16].getHeight() / 3, 13, 118 + i * 11, ResourceLoader.menuImages[16]);
			int current = 0;
			int maximum = 0;
			switch (i) {
			case 0: {
				current = World.heroes[selectedChar].life;
				maximum = World.heroes[selectedChar].maxLife;
				break;
			}
			case 1: {
				current = World.heroes[selectedChar].magic;
				maximum = World.heroes[selectedChar].maxMagic;
				break;
			}
			case 2: {
				current = World.heroes[selectedChar].rage;
				maximum = World.heroes[selectedChar].maxRage;
				break;
			}
			default:
				break;
			}
			// menuImages[17] is a strip of ten digit frames, so its width / 10 is one digit's
			// width.
			drawNumber(graphics, current, 50 - (new StringBuffer().append(current).append("").toString()).length() * image.getWidth() / 10, 121 + i * 11, image.getWidth() / 10, image.getHeight(), image);
			drawNumber(graphics, maximum, 56, 121 + i * 11, image.getWidth() / 10, image.getHeight(), image);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < 3; ++i) {
			graphics.drawImage(ResourceLoader.menuImages[18], 50, 121 + i * 11, 20);
		}
		graphics.drawImage(ResourceLoader.menuImages[5], screenWidth - ResourceLoader.menuImages[5].getWidth() - 10, 30, 20);
		graphics.drawImage(ResourceLoader.menuImages[7], screenWidth >> 1, screenHeight - ResourceLoader.menuImages[7].getHeight() - 10, 17);
		final int level = World.heroes[selectedChar].level;
		// Bar scale is (level + 2)^2. For example, level 3 gives 25, so turnTimer 10 clips
		// the bar to 10*100/25 = 40 of its 100 pixels.
		final int barScale = (level + 2) * (level + 2);
		final int barX = 54;
		// The clip, not the rectangle width, sets the bar length. Both fills are about 100 pixels
		// wide and only the clipped part shows, so a turnTimer at or above barScale shows the
		// whole bar.
		graphics.setClip(barX, 0, World.heroes[selectedChar].turnTimer * 100 / barScale, screenHeight);
		graphics.setColor(1654360);
		graphics.fillRect(barX + 1, screenHeight - ResourceLoader.menuImages[7].getHeight() - 3, 98, 9);
		graphics.setColor(4241607);
		graphics.fillRect(barX, screenHeight - ResourceLoader.menuImages[7].getHeight() - 2, 100, 7);
		final int statColumnX = 130;
		// The stat column starts at x 130 with rows about 15 pixels apart; the level sits a little
		// to the right of it, at 135.
		drawNumber(graphics, World.heroes[selectedChar].level, 135, 38, image.getWidth() / 10, image.getHeight(), image);
		drawNumber(graphics, World.heroes[selectedChar].attack, statColumnX, 58, image.getWidth() / 10, image.getHeight(), image);
		drawNumber(graphics, World.heroes[selectedChar].defense, statColumnX, 72, image.getWidth() / 10, image.getHeight(), image);
		drawNumber(graphics, World.heroes[selectedChar].evasion, statColumnX, 87, image.getWidth() / 10, image.getHeight(), image);
		drawNumber(graphics, World.heroes[selectedChar].gaugeStep, statColumnX, 102, image.getWidth() / 10, image.getHeight(), image);
		drawNumber(graphics, World.heroes[selectedChar].critRate, statColumnX, 117, image.getWidth() / 10, image.getHeight(), image);
		drawNumber(graphics, World.heroes[selectedChar].accuracy, statColumnX, 132, image.getWidth() / 10, image.getHeight(), image);
		// turnTimer is right-aligned to end at x 106, followed by the separator at 107 and
		// barScale at 113, so the line reads as the timer over the current scale.
		drawNumber(graphics, World.heroes[selectedChar].turnTimer, 106 - (new StringBuffer().append(World.heroes[selectedChar].turnTimer).append("").toString()).length() * image.getWidth() / 10, 179, image.getWidth() / 10, image.getHeight(), image);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(ResourceLoader.menuImages[18], 107, 179, 20);
		drawNumber(graphics, barScale, 113, 179, image.getWidth() / 10, image.getHeight(), image);
	}

	private static void handleEquipKey(final int key) {
		switch (subState) {
		case SUB_SLOTS: {
			switch (key) {
			case 1: {
				// From slot 0 this key also returns to the tab bar, and the slot still moves
				// through cycleDown. frameIndex is cleared because the next slot's cursorFrames
				// row may be shorter.
				if (selectedSlot == 0) {
					selectedChar = 0;
					setMenuState(MENU_TABS);
				}
				selectedSlot = ResourceLoader.cycleDown(0, 5, selectedSlot);
				frameIndex = 0;
				textScrollTick = 0;
				textScroll = 0;
				break;
			}
			case 2: {
				selectedSlot = ResourceLoader.cycleUp(0, 5, selectedSlot);
				frameIndex = 0;
				textScrollTick = 0;
				textScroll = 0;
				break;
			}
			case 3: {
				// Keys 3 and 4 change the character but keep the selected slot, so the same slot
				// of the next character is shown.
				selectedChar = ResourceLoader.cycleDownFrom(0, World.unitCount - 2, selectedChar);
				break;
			}
			case 4: {
				selectedChar = ResourceLoader.cycleUpFrom(0, World.unitCount - 2, selectedChar);
				break;
			}
			case 5: {
				setSubState(SUB_SLOT_ACTION);
				break;
			}
			case 6: {
				selectedChar = 0;
				selectedSlot = 0;
				frameIndex = 0;
				setMenuState(MENU_TABS);
				break;
			}
			default:
				break;
			}
			break;
		}
		case SUB_SLOT_ACTION: {
			switch (key) {
			case 1: {
				slotChoice = 0;
				break;
			}
			case 2: {
				// Key 2 moves to the remove option only when the slot holds an item; on an empty
				// slot, change is the only choice.
				if (Chaser.slots[selectedChar][selectedSlot] != -1) {
					slotChoice = 1;
					break;
				}
				slotChoice = 0;
				break;
			}
			// Keys 3 and 6 close the dialog with the choice reset to change.
			case 3:
			case 6: {
				slotChoice = 0;
				setSubState(SUB_SLOTS);
				break;
			}
			case 4:
			case 5: {
				// The change option lists the bag rows whose type fits the slot. Slot 0 adds the
				// character index to TYPE_PARTY_A, so character 1 lists TYPE_PARTY_B (22) rows.
				if (slotChoice == 0) {
					if (selectedSlot == 0) {
						buildItemListByType(selectedChar + equipSlotTypes[selectedSlot]);
					} else {
						buildItemListByType(equipSlotTypes[selectedSlot]);
					}
					setSubState(SUB_ITEM_LIST);
					break;
				}
				// Removing: the extra entries after the six equipment slots belong to the worn
				// item, so they are saved before the slot is touched. applyEquipStats with newItem
				// -1 then subtracts the item's bonuses.
				final int equippedItem = Chaser.slots[selectedChar][selectedSlot];
				if (equippedItem != -1) {
					// The extras are the part of the character's slot row past
					// equipSlotTypes.length; a row of length 10 would give 4 extra entries.
					final int extraLength = (Chaser.slots[selectedChar]).length - equipSlotTypes.length;
					final int[] extraEntries = new int[extraLength];
					System.arraycopy(Chaser.slots[selectedChar], equipSlotTypes.length, extraEntries, 0, extraLength);
					applyEquipStats(equipSlotTypes[selectedSlot], -1, equippedItem, selectedChar);
					if (selectedSlot == 0) {
						// An unequipped character-bound item needs its own bag entry. When none is
						// free, the message is printed and the slot is left unchanged.
						// Its stats are given back.
						final int freeSlot = Chaser.findFreeSlot();
						if (freeSlot != -1) {
							Chaser.addItem(equippedItem, ResourceLoader.shopItems[equippedItem][1], ResourceLoader.shopItems[equippedItem][2], ResourceLoader.shopItems[equippedItem][ResourceLoader.shopItems[equippedItem].length - 1], false, freeSlot);
							// With a free bag index, the item's extras move into that longSlots
							// row at the same offsets, and the character's copies are set to -1,
							// so the extras stay with the item.
							for (int i = 0; i < extraEntries.length; ++i) {
								Chaser.longSlots[freeSlot][equipSlotTypes.length + i] = extraEntries[i];
								Chaser.slots[selectedChar][equipSlotTypes.length + i] = -1;
							}
							Chaser.slots[selectedChar][selectedSlot] = -1;
						}
						else {
							System.out.println("\u80cc\u5305\u6ee1");
							applyEquipStats(equipSlotTypes[selectedSlot], equippedItem, -1, selectedChar);
						}
					}
					else if (Chaser.addItem(equippedItem, ResourceLoader.shopItems[equippedItem][1], ResourceLoader.shopItems[equippedItem][2], ResourceLoader.shopItems[equippedItem][ResourceLoader.shopItems[equippedItem].length - 1], false, -1)) {
						Chaser.slots[selectedChar][selectedSlot] = -1;
					}
					else {
						// A full bag keeps the item worn, with its stats.
						applyEquipStats(equipSlotTypes[selectedSlot], equippedItem, -1, selectedChar);
					}
				}
				// Both paths end on the slot list with the choice reset to change.
				slotChoice = 0;
				setSubState(SUB_SLOTS);
				break;
			}
			default:
				break;
			}
			break;
		}
		case SUB_ITEM_LIST: {
			switch (key) {
			case 1: {
				// The cursor and the on-screen row both move through cycleDown, and listScroll is
				// rebuilt from them so the top row follows the cursor.
				listCursor = ResourceLoader.cycleDown(0, itemCount - 1, listCursor);
				listOffset = ResourceLoader.cycleDown(0, visibleRows - 1, listOffset);
				// listScroll is the index of the first row drawn. It is kept as cursor minus
				// on-screen row.
				listScroll = listCursor - listOffset;
				break;
			}
			case 2: {
				// The cursor stops at the last entry, so an empty or one-entry list does not move.
				if (listCursor < itemCount - 1) {
					++listCursor;
					// The on-screen row grows only until the last visible row. After that the list
					// scrolls through listScroll.
					if (listOffset < itemCount - 1 && listOffset < visibleRows - 1) {
						++listOffset;
					}
				}
				listScroll = listCursor - listOffset;
				break;
			}
			case 5: {
				// Nothing opens on an empty list, so SUB_CONFIRM is reached only with at least one
				// counted entry.
				if (itemCount != 0) {
					confirmChoice = 0;
					setSubState(SUB_CONFIRM);
				}
				break;
			}
			case 6: {
				// Leaving the list resets its position, so the next slot's list starts at the top.
				listOffset = 0;
				listCursor = 0;
				listScroll = 0;
				setSubState(SUB_SLOTS);
				break;
			}
			default:
				break;
			}
			break;
		}
		case SUB_CONFIRM: {
			switch (key) {
			case 1: {
				confirmChoice = 0;
				break;
			}
			case 2: {
				confirmChoice = 1;
				break;
			}
			case 5: {
				// Equip moves the chosen row onto the character through equipItemAt. Discard
				// releases one entry through Chaser.releaseSlot, passing the row's type column.
				if (confirmChoice == 0) {
					equipItemAt(selectedChar, selectedSlot, listCursor);
					statusMessage = "\u88c5\u5907\u6210\u529f";
				}
				else {
					Chaser.releaseSlot(itemSlots[listCursor], Chaser.longSlots[itemSlots[listCursor]][1]);
					statusMessage = "\u4e22\u5f03\u6210\u529f";
				}
				// The list is rebuilt because the equip or discard may have emptied or replaced
				// rows, and the cursor is reset so it cannot point past a shorter list.
				if (selectedSlot == 0) {
					buildItemListByType(selectedChar + equipSlotTypes[selectedSlot]);
				}
				else {
					buildItemListByType(equipSlotTypes[selectedSlot]);
				}
				listOffset = 0;
				listCursor = 0;
				listScroll = 0;
				setSubState(SUB_MESSAGE);
				break;
			}
			case 6: {
				confirmChoice = 0;
				setSubState(SUB_ITEM_LIST);
				break;
			}
			default:
				break;
			}
			break;
		}
		case SUB_MESSAGE: {
			switch (key) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6: {
				// After an equip (choice 0) the page returns to the slot list to show the new
				// item; after a discard it returns to the list of remaining candidates.
				if (confirmChoice == 0) {
					setSubState(SUB_SLOTS);
					break;
				}
				setSubState(SUB_ITEM_LIST);
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Puts the bag row at itemSlots[listIndex] into the character's slot and returns any displaced
	 * item to the bag. The bag row and the slot row share a layout from index
	 * equipSlotTypes.length on, so those extra entries are copied across. Both the equipment list
	 * and the bag call it with an index into itemSlots, which must then hold longSlots indices.
	 */
	private static void equipItemAt(int charIndex, final int slot, final int listIndex) {
		final int[] entry = Chaser.longSlots[itemSlots[listIndex]];
		final int oldItem = Chaser.slots[charIndex][slot];
		Chaser.slots[charIndex][slot] = entry[0];
		final int extraLength = (Chaser.slots[charIndex]).length - equipSlotTypes.length;
		final int[] oldExtras = new int[extraLength];
		// The old item's extras are saved before the slot row is overwritten. With no old item the
		// array stays all zero, and its values are not written anywhere.
		if (oldItem != -1) {
			System.arraycopy(Chaser.slots[charIndex], equipSlotTypes.length, oldExtras, 0, extraLength);
		}
		for (int i = equipSlotTypes.length; i < (Chaser.slots[charIndex]).length; ++i) {
			Chaser.slots[charIndex][i] = entry[i];
		}
		// Stats are adjusted using the entry's type column, so the swapped bonuses match the item
		// class; the old item's bonuses come off in the same call.
		applyEquipStats(entry[1], entry[0], oldItem, charIndex);
		// entry[15] is treated as the stack count. With more than one left, the stack shrinks by
		// one and stays in place, and the displaced item needs another bag row.
		if (entry[15] > 1) {
			Chaser.longSlots[itemSlots[listIndex]][15]--;
			// Chaser.findFreeSlot searches the player's bag, unlike this class's findFreeSlot,
			// which searches itemSlots.
			final int freeSlot = Chaser.findFreeSlot();
			if (oldItem != -1) {
				Chaser.addItem(oldItem, ResourceLoader.shopItems[oldItem][1], ResourceLoader.shopItems[oldItem][2], ResourceLoader.shopItems[oldItem][ResourceLoader.shopItems[oldItem].length - 1], false, freeSlot);
				// The entries go with the old item only where it took the fresh entry, not where it
				// joined a stack of its own.
				if (freeSlot != -1 && Chaser.longSlots[freeSlot][0] == oldItem) {
					for (int k = 0; k < oldExtras.length; ++k) {
						Chaser.longSlots[freeSlot][equipSlotTypes.length + k] = oldExtras[k];
					}
				}
			}
			return;
		}
		// A single entry is released first, so its bag index becomes free and the displaced item
		// can be put back at exactly that index, together with its extras.
		Chaser.releaseSlot(itemSlots[listIndex], entry[1]);
		if (oldItem != -1) {
			Chaser.addItem(oldItem, ResourceLoader.shopItems[oldItem][1], ResourceLoader.shopItems[oldItem][2], ResourceLoader.shopItems[oldItem][ResourceLoader.shopItems[oldItem].length - 1], false, itemSlots[listIndex]);
			for (int k = 0; k < oldExtras.length; ++k) {
				Chaser.longSlots[itemSlots[listIndex]][equipSlotTypes.length + k] = oldExtras[k];
			}
			return;
		}
		// With nothing displaced, the freed row's extras are set to -1 and the list place is
		// marked empty, so the list draws its placeholder row until it is rebuilt.
		for (int l = 0; l < oldExtras.length; ++l) {
			Chaser.longSlots[itemSlots[listIndex]][equipSlotTypes.length + l] = -1;
		}
		itemSlots[listIndex] = -1;
	}

	private static void drawEquipMenu(Graphics graphics) {
		// Each dialog state draws the page beneath it first, then its overlay.
		switch (subState) {
		case SUB_SLOTS:
			drawEquipSlots(graphics);
			break;
		case SUB_SLOT_ACTION: {
			drawEquipSlots(graphics);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(ResourceLoader.menuImages[26], 110, 40, 20);
			// An occupied slot gets two options, with the pointer at y 55 + 30 * slotChoice. The
			// labels are bands of menuImages[28], which holds ten of them; the band pair changes
			// with the choice (6 and 2 for the first option, 1 and 7 for the second).
			if (Chaser.slots[selectedChar][selectedSlot] != -1) {
				graphics.drawImage(ResourceLoader.menuImages[27], 117, 55 + 30 * slotChoice, 20);
				if (slotChoice == 0) {
					ResourceLoader.drawImageClipped(graphics, 0, 6 * ResourceLoader.menuImages[28].getHeight() / 10, ResourceLoader.menuImages[28].getWidth(), ResourceLoader.menuImages[28].getHeight() / 10, 122, 60, ResourceLoader.menuImages[28]);
					ResourceLoader.drawImageClipped(graphics, 0, 2 * ResourceLoader.menuImages[28].getHeight() / 10, ResourceLoader.menuImages[28].getWidth(), ResourceLoader.menuImages[28].getHeight() / 10, 122, 90, ResourceLoader.menuImages[28]);
					break;
				}
				ResourceLoader.drawImageClipped(graphics, 0, 1 * ResourceLoader.menuImages[28].getHeight() / 10, ResourceLoader.menuImages[28].getWidth(), ResourceLoader.menuImages[28].getHeight() / 10, 122, 60, ResourceLoader.menuImages[28]);
				ResourceLoader.drawImageClipped(graphics, 0, 7 * ResourceLoader.menuImages[28].getHeight() / 10, ResourceLoader.menuImages[28].getWidth(), ResourceLoader.menuImages[28].getHeight() / 10, 122, 90, ResourceLoader.menuImages[28]);
				break;
			}
			// An empty slot gets a single option at y 65.
			graphics.drawImage(ResourceLoader.menuImages[27], 117, 65, 20);
			ResourceLoader.drawImageClipped(graphics, 0, 5 * ResourceLoader.menuImages[28].getHeight() / 10, ResourceLoader.menuImages[28].getWidth(), ResourceLoader.menuImages[28].getHeight() / 10, 122, 70, ResourceLoader.menuImages[28]);
			break;
		}
		case SUB_ITEM_LIST:
			drawEquipList(graphics);
			break;
		case SUB_CONFIRM: {
			drawEquipList(graphics);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Anchor 3 centres the dialog on the page, and anchor 17 centres the pointer
			// horizontally at its top edge.
			graphics.drawImage(ResourceLoader.menuImages[26], screenWidth >> 1, screenHeight >> 1, 3);
			graphics.drawImage(ResourceLoader.menuImages[27], screenWidth >> 1, 75 + 30 * confirmChoice, 17);
			if (confirmChoice == 0) {
				ResourceLoader.drawImageClipped(graphics, 0, 5 * ResourceLoader.menuImages[28].getHeight() / 10, ResourceLoader.menuImages[28].getWidth(), ResourceLoader.menuImages[28].getHeight() / 10, (screenWidth - ResourceLoader.menuImages[27].getWidth()) / 2 + 5, 80, ResourceLoader.menuImages[28]);
				ResourceLoader.drawImageClipped(graphics, 0, 4 * ResourceLoader.menuImages[28].getHeight() / 10, ResourceLoader.menuImages[28].getWidth(), ResourceLoader.menuImages[28].getHeight() / 10, (screenWidth - ResourceLoader.menuImages[27].getWidth()) / 2 + 5, 110, ResourceLoader.menuImages[28]);
				break;
			}
			ResourceLoader.drawImageClipped(graphics, 0, 0 * ResourceLoader.menuImages[28].getHeight() / 10, ResourceLoader.menuImages[28].getWidth(), ResourceLoader.menuImages[28].getHeight() / 10, (screenWidth - ResourceLoader.menuImages[27].getWidth()) / 2 + 5, 80, ResourceLoader.menuImages[28]);
			ResourceLoader.drawImageClipped(graphics, 0, 9 * ResourceLoader.menuImages[28].getHeight() / 10, ResourceLoader.menuImages[28].getWidth(), ResourceLoader.menuImages[28].getHeight() / 10, (screenWidth - ResourceLoader.menuImages[27].getWidth()) / 2 + 5, 110, ResourceLoader.menuImages[28]);
			break;
		}
		case SUB_MESSAGE:
			drawMessage(graphics);
			break;
		default:
			break;
		}
	}

	private static void drawEquipList(Graphics graphics) {
		// The list animates the icon row of the chosen slot, selectedSlot + 1, since row 0 belongs
		// to the bag's first tab.
		if (animCounter > animDelay) {
			animCounter = 0;
			if (!isLastFrame(selectedSlot + 1)) {
				++frameIndex;
			}
			else {
				frameIndex = 0;
			}
		}
		else {
			++animCounter;
		}
		graphics.drawImage(ResourceLoader.menuImages[11], screenWidth >> 1, 60, 17);
		// The slot icon sits where the fourth tab stands on the bag page: three tab widths in,
		// less a pixel per step.
		graphics.drawImage(ResourceLoader.menuImages[12], 6 + 3 * (ResourceLoader.menuImages[12].getWidth() - 1), 30, 20);
		ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.shopImages[5].getHeight() / 2, ResourceLoader.shopImages[5].getWidth(), ResourceLoader.shopImages[5].getHeight() / 2, 136, 66, ResourceLoader.shopImages[5]);
		ResourceLoader.drawImageClipped(graphics, cursorFrames[selectedSlot + 1][frameIndex] * ResourceLoader.menuImages[15].getWidth() / 3, (selectedSlot + 1) * ResourceLoader.menuImages[15].getHeight() / 7, ResourceLoader.menuImages[15].getWidth() / 3, ResourceLoader.menuImages[15].getHeight() / 7, 6 + 3 * (ResourceLoader.menuImages[12].getWidth() - 1), 30, ResourceLoader.menuImages[15]);
		ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[23].getHeight() / 7 * (selectedSlot + 1), ResourceLoader.menuImages[23].getWidth(), ResourceLoader.menuImages[23].getHeight() / 7, 60, 65, ResourceLoader.menuImages[23]);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawCursorBar(graphics, listCursor);
		int row = 0;
		// Only visibleRows rows are drawn, starting at listScroll, and later indices are passed
		// over. Empty places (-1) get placeholder text centred at x 50, and the highlighted row
		// uses a different colour.
		for (int index = listScroll; index < itemCount; ++index) {
			if (row < visibleRows) {
				if (itemSlots[index] != -1) {
					final int[] entry = Chaser.longSlots[itemSlots[index]];
					drawShadowText(graphics, ResourceLoader.equipNames[entry[0]], 25, row * 23 + 85, (index == listCursor) ? 16777215 : 7709935, 20);
					// The count shown is the last element of the longSlots row.
					drawNumber(graphics, entry[entry.length - 1], 138, 90 + row * 23, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
					if (listCursor == index) {
						// The highlighted row also gets a stat comparison at the bottom of the
						// page, for the same character and slot.
						drawItemDetail(graphics, selectedChar, selectedSlot, Chaser.longSlots[itemSlots[index]][1], itemSlots[index], 15, 155);
					}
				}
				else {
					drawShadowText(graphics, "\u6ca1\u4e1c\u897f", 50, row * 23 + 85, (index == listCursor) ? 16777215 : 7709935, 17);
				}
			}
			++row;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The highlight frame is placed by listOffset, the screen row, not by the absolute cursor.
		graphics.drawImage(ResourceLoader.menuImages[30], 7, 83 + listOffset * 23, 20);
	}

	/**
	 * Draws the before-and-after view of using or equipping the item at bag index bagIndex on
	 * character charIndex. itemType chooses the layout, and each row shows a label, the current
	 * value, an arrow from drawStatArrow and the resulting value.
	 */
	private static void drawItemDetail(Graphics graphics, final int charIndex, final int slot, final int itemType, final int bagIndex, final int x, final int y) {
		final BattleUnit combatant = World.heroes[charIndex];
		final int longItemId = Chaser.longSlots[bagIndex][0];
		final int itemId;
		// A slot of -1 means the consumables tab (the bag passes bagTab - 1, and tab 0 gives -1),
		// so the item id comes from shortSlots; every other caller reads longSlots.
		if (slot == -1) {
			itemId = Chaser.shortSlots[bagIndex][0];
		}
		else {
			itemId = Chaser.longSlots[bagIndex][0];
		}
		// Row layout: the label at x, the current value at x + labelWidth + 2, the arrow after the
		// current value's digits, and the new value one arrow width further on. For a two-digit
		// current value with digit width 6, the arrow sits at x + labelWidth + 16.
		final int arrowWidth = ResourceLoader.menuImages[31].getWidth() / 3;
		final int labelWidth = ResourceLoader.menuImages[32].getWidth();
		final int rowHeight = 13;
		int[] lifeValues = new int[2];
		int[] magicValues = new int[2];
		int[] rageValues = new int[2];
		int[] defenseValues = new int[2];
		int[] attackValues = new int[2];
		int[] speedValues = new int[2];
		int[] hitValues = new int[2];
		int[] critValues = new int[2];
		int[] dodgeValues = new int[2];
		switch (itemType) {
		case 1: {
			drawStatLabel(graphics, "\u56de\u8840", x, y, ResourceLoader.menuImages[32]);
			lifeValues[0] = combatant.life;
			// A living character gets current + restore, capped at maxLife, and a dead one shows
			// 0. For example, life 80 of 100 with a restore of 50 gives 130, shown as 100 with a
			// rising arrow.
			if (combatant.alive) {
				lifeValues[1] = combatant.life + ResourceLoader.shopItems[itemId][4];
				if (lifeValues[1] >= combatant.maxLife) {
					lifeValues[1] = combatant.maxLife;
				}
			}
			else {
				lifeValues[1] = 0;
			}
			int textWidth = new StringBuffer().append(lifeValues[0]).append("").toString().length() * ResourceLoader.menuImages[17].getWidth() / 10;
			drawStatArrow(graphics, lifeValues, x + labelWidth + textWidth + 4, y);
			drawNumber(graphics, lifeValues[0], x + labelWidth + 2, y + 3, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			drawNumber(graphics, lifeValues[1], x + arrowWidth + labelWidth + textWidth + 6, y + 3, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			break;
		}
		case 2: {
			drawStatLabel(graphics, "\u56de\u9b54", x, y, ResourceLoader.menuImages[32]);
			magicValues[0] = combatant.magic;
			if (combatant.alive) {
				magicValues[1] = combatant.magic + ResourceLoader.shopItems[itemId][5];
				if (magicValues[1] >= combatant.maxMagic) {
					magicValues[1] = combatant.maxMagic;
				}
			}
			else {
				magicValues[1] = 0;
			}
			int textWidth = new StringBuffer().append(magicValues[0]).append("").toString().length() * ResourceLoader.menuImages[17].getWidth() / 10;
			drawStatArrow(graphics, magicValues, x + labelWidth + textWidth + 4, y);
			drawNumber(graphics, magicValues[0], x + labelWidth + 2, y + 3, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			drawNumber(graphics, magicValues[1], x + arrowWidth + labelWidth + textWidth + 6, y + 3, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			break;
		}
		case 3: {
			drawStatLabel(graphics, "\u6012\u6c14", x, y, ResourceLoader.menuImages[32]);
			rageValues[0] = combatant.rage;
			if (combatant.alive) {
				// The rage restore comes from column 4, the same column handleBagKey adds to rage.
				rageValues[1] = combatant.rage + ResourceLoader.shopItems[itemId][4];
				if (rageValues[1] >= combatant.maxRage) {
					rageValues[1] = combatant.maxRage;
				}
			}
			else {
				rageValues[1] = 0;
			}
			int textWidth = new StringBuffer().append(rageValues[0]).append("").toString().length() * ResourceLoader.menuImages[17].getWidth() / 10;
			drawStatArrow(graphics, rageValues, x + labelWidth + textWidth + 4, y);
			drawNumber(graphics, rageValues[0], x + labelWidth + 2, y + 3, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			drawNumber(graphics, rageValues[1], x + arrowWidth + labelWidth + textWidth + 6, y + 3, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			break;
		}
		case TYPE_UNUSABLE:
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawString("\u65e0\u6cd5\u4f7f\u7528", x, y, 20);
			break;
		case TYPE_EQUIP_A:
		case TYPE_EQUIP_B:
		case TYPE_EQUIP_C:
		case TYPE_EQUIP_D:
		case TYPE_EQUIP_E: {
			// at most three changed stats are listed, in the order they are found
			int shown = -1;
			int[] firstRow = new int[2];
			int[] secondRow = new int[2];
			int[] thirdRow = new int[2];
			defenseValues[0] = combatant.defense;
			// For each of eight stats the result is current + new bonus - worn bonus, or current +
			// new bonus when the slot is empty; a stat is listed when either bonus is non-zero.
			// For example, defense 20 with a new +8 and a worn +5 gives 23. Labels go at y + shown
			// * 13 for every listed stat, while the numbers and arrows below are drawn only for
			// the first three rows.
			if (Chaser.slots[charIndex][slot] != -1) {
				defenseValues[1] = combatant.defense + ResourceLoader.shopItems[itemId][5] - ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][5];
				if (ResourceLoader.shopItems[itemId][5] != 0 || ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][5] != 0) {
					// shown counts listed stats starting from -1. The row variables hold
					// references to the value pairs, so firstRow can be defenseValues itself.
					if (++shown == 0) {
						firstRow = defenseValues;
					}
					else if (shown == 1) {
						secondRow = defenseValues;
					}
					else if (shown == 2) {
						thirdRow = defenseValues;
					}
					drawStatLabel(graphics, "\u9632\u5fa1", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
				}
			}
			else {
				defenseValues[1] = combatant.defense + ResourceLoader.shopItems[itemId][5];
				if (ResourceLoader.shopItems[itemId][5] != 0) {
					if (++shown == 0) {
						firstRow = defenseValues;
					}
					else if (shown == 1) {
						secondRow = defenseValues;
					}
					else if (shown == 2) {
						thirdRow = defenseValues;
					}
					drawStatLabel(graphics, "\u9632\u5fa1", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
				}
			}
			attackValues[0] = combatant.attack;
			if (Chaser.slots[charIndex][slot] != -1) {
				attackValues[1] = combatant.attack + ResourceLoader.shopItems[itemId][6] - ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][6];
				if (ResourceLoader.shopItems[itemId][6] != 0 || ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][6] != 0) {
					if (++shown == 0) {
						firstRow = attackValues;
					}
					else if (shown == 1) {
						secondRow = attackValues;
					}
					else if (shown == 2) {
						thirdRow = attackValues;
					}
					drawStatLabel(graphics, "\u653b\u51fb", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
				}
			}
			else {
				attackValues[1] = combatant.attack + ResourceLoader.shopItems[itemId][6];
				if (ResourceLoader.shopItems[itemId][6] != 0) {
					if (++shown == 0) {
						firstRow = attackValues;
					}
					else if (shown == 1) {
						secondRow = attackValues;
					}
					else if (shown == 2) {
						thirdRow = attackValues;
					}
					drawStatLabel(graphics, "\u653b\u51fb", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
				}
			}
			speedValues[0] = combatant.gaugeStep;
			if (Chaser.slots[charIndex][slot] != -1) {
				speedValues[1] = combatant.gaugeStep + ResourceLoader.shopItems[itemId][7] - ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][7];
				if (ResourceLoader.shopItems[itemId][7] != 0 || ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][7] != 0) {
					if (++shown == 0) {
						firstRow = speedValues;
					}
					else if (shown == 1) {
						secondRow = speedValues;
					}
					else if (shown == 2) {
						thirdRow = speedValues;
					}
					drawStatLabel(graphics, "\u901f\u5ea6", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
				}
			}
			else {
				speedValues[1] = combatant.gaugeStep + ResourceLoader.shopItems[itemId][7];
				if (ResourceLoader.shopItems[itemId][7] != 0) {
					if (++shown == 0) {
						firstRow = speedValues;
					}
					else if (shown == 1) {
						secondRow = speedValues;
					}
					else if (shown == 2) {
						thirdRow = speedValues;
					}
					drawStatLabel(graphics, "\u901f\u5ea6", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
				}
			}
			hitValues[0] = combatant.accuracy;
			if (Chaser.slots[charIndex][slot] != -1) {
				hitValues[1] = combatant.accuracy + ResourceLoader.shopItems[itemId][8] - ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][8];
				if (ResourceLoader.shopItems[itemId][8] != 0 || ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][8] != 0) {
					if (++shown == 0) {
						firstRow = hitValues;
					}
					else if (shown == 1) {
						secondRow = hitValues;
					}
					else if (shown == 2) {
						thirdRow = hitValues;
					}
					drawStatLabel(graphics, "\u547d\u4e2d", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
				}
			}
			else {
				hitValues[1] = combatant.accuracy + ResourceLoader.shopItems[itemId][8];
				if (ResourceLoader.shopItems[itemId][8] != 0) {
					if (++shown == 0) {
						firstRow = hitValues;
					}
					else if (shown == 1) {
						secondRow = hitValues;
					}
					else if (shown == 2) {
						thirdRow = hitValues;
					}
					drawStatLabel(graphics, "\u547d\u4e2d", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
				}
			}
			critValues[0] = combatant.critRate;
			if (Chaser.slots[charIndex][slot] != -1) {
				critValues[1] = combatant.critRate + ResourceLoader.shopItems[itemId][9] - ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][9];
				if (ResourceLoader.shopItems[itemId][9] != 0 || ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][9] != 0) {
					if (++shown == 0) {
						firstRow = critValues;
					}
					else if (shown == 1) {
						secondRow = critValues;
					}
					else if (shown == 2) {
						thirdRow = critValues;
					}
					drawStatLabel(graphics, "\u66b4\u51fb", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
				}
			}
			else {
				critValues[1] = combatant.critRate + ResourceLoader.shopItems[itemId][9];
				if (ResourceLoader.shopItems[itemId][9] != 0) {
					if (++shown == 0) {
						firstRow = critValues;
					}
					else if (shown == 1) {
						secondRow = critValues;
					}
					else if (shown == 2) {
						thirdRow = critValues;
					}
					drawStatLabel(graphics, "\u66b4\u51fb", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
				}
			}
			dodgeValues[0] = combatant.evasion;
			if (Chaser.slots[charIndex][slot] != -1) {
				dodgeValues[1] = combatant.evasion + ResourceLoader.shopItems[itemId][10] - ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][10];
				if (ResourceLoader.shopItems[itemId][10] != 0 || ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][10] != 0) {
					if (++shown == 0) {
						firstRow = dodgeValues;
					}
					else if (shown == 1) {
						secondRow = dodgeValues;
					}
					else if (shown == 2) {
						thirdRow = dodgeValues;
					}
					drawStatLabel(graphics, "\u95ea\u907f", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
				}
			}
			else {
				dodgeValues[1] = combatant.evasion + ResourceLoader.shopItems[itemId][10];
				if (ResourceLoader.shopItems[itemId][10] != 0) {
					if (++shown == 0) {
						firstRow = dodgeValues;
					}
					else if (shown == 1) {
						secondRow = dodgeValues;
					}
					else if (shown == 2) {
						thirdRow = dodgeValues;
					}
					drawStatLabel(graphics, "\u95ea\u907f", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
				}
			}
			// lifeValues and magicValues, filled earlier only for consumables, are reused here for
			// maxLife and maxMagic.
			lifeValues[0] = combatant.maxLife;
			if (Chaser.slots[charIndex][slot] != -1) {
				lifeValues[1] = combatant.maxLife + ResourceLoader.shopItems[itemId][11] - ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][11];
				if (ResourceLoader.shopItems[itemId][11] != 0 || ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][11] != 0) {
					if (++shown == 0) {
						firstRow = lifeValues;
					}
					else if (shown == 1) {
						secondRow = lifeValues;
					}
					else if (shown == 2) {
						thirdRow = lifeValues;
					}
					drawStatLabel(graphics, "\u751f\u547d", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
				}
			}
			else {
				lifeValues[1] = combatant.maxLife + ResourceLoader.shopItems[itemId][11];
				if (ResourceLoader.shopItems[itemId][11] != 0) {
					if (++shown == 0) {
						firstRow = lifeValues;
					}
					else if (shown == 1) {
						secondRow = lifeValues;
					}
					else if (shown == 2) {
						thirdRow = lifeValues;
					}
					drawStatLabel(graphics, "\u751f\u547d", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
				}
			}
			magicValues[0] = combatant.maxMagic;
			if (Chaser.slots[charIndex][slot] != -1) {
				magicValues[1] = combatant.maxMagic + ResourceLoader.shopItems[itemId][12] - ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][12];
				if (ResourceLoader.shopItems[itemId][12] != 0 || ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][12] != 0) {
					if (++shown == 0) {
						firstRow = magicValues;
					}
					else if (shown == 1) {
						secondRow = magicValues;
					}
					else if (shown == 2) {
						thirdRow = magicValues;
					}
					drawStatLabel(graphics, "\u9b54\u6cd5", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
				}
			}
			else {
				magicValues[1] = combatant.maxMagic + ResourceLoader.shopItems[itemId][12];
				if (ResourceLoader.shopItems[itemId][12] != 0) {
					if (++shown == 0) {
						firstRow = magicValues;
					}
					else if (shown == 1) {
						secondRow = magicValues;
					}
					else if (shown == 2) {
						thirdRow = magicValues;
					}
					drawStatLabel(graphics, "\u9b54\u6cd5", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
				}
			}
			// shown > -1, > 0 and > 1 mean one, two and three listed rows, each lined up with its
			// label at rowHeight steps.
			if (shown > -1) {
				int textWidth = new StringBuffer().append(firstRow[0]).append("").toString().length() * ResourceLoader.menuImages[17].getWidth() / 10;
				drawStatArrow(graphics, firstRow, x + labelWidth + textWidth + 4, y);
				drawNumber(graphics, firstRow[0], x + labelWidth + 2, y + 3, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
				drawNumber(graphics, firstRow[1], x + arrowWidth + labelWidth + textWidth + 6, y + 3, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			}
			if (shown > 0) {
				int textWidth = new StringBuffer().append(secondRow[0]).append("").toString().length() * ResourceLoader.menuImages[17].getWidth() / 10;
				drawStatArrow(graphics, secondRow, x + labelWidth + textWidth + 4, y + rowHeight);
				drawNumber(graphics, secondRow[0], x + labelWidth + 2, y + 3 + rowHeight, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
				drawNumber(graphics, secondRow[1], x + arrowWidth + labelWidth + textWidth + 6, y + 3 + rowHeight, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			}
			if (shown > 1) {
				int textWidth = new StringBuffer().append(thirdRow[0]).append("").toString().length() * ResourceLoader.menuImages[17].getWidth() / 10;
				drawStatArrow(graphics, thirdRow, x + labelWidth + textWidth + 4, y + rowHeight * 2);
				drawNumber(graphics, thirdRow[0], x + labelWidth + 2, y + 3 + rowHeight * 2, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
				drawNumber(graphics, thirdRow[1], x + arrowWidth + labelWidth + textWidth + 6, y + 3 + rowHeight * 2, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			}
			break;
		}
		case TYPE_PARTY_A:
		case TYPE_PARTY_B:
		case TYPE_PARTY_C: {
			// Party items show three fixed rows from columns 5, 6 and 7 as attack, accuracy and
			// critRate, matching what applyEquipStats changes for these types.
			drawStatLabel(graphics, "\u653b\u51fb", x, y, ResourceLoader.menuImages[32]);
			attackValues[0] = combatant.attack;
			if (Chaser.slots[charIndex][slot] != -1) {
				attackValues[1] = combatant.attack + ResourceLoader.shopItems[itemId][5] - ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][5];
			}
			else {
				attackValues[1] = combatant.attack + ResourceLoader.shopItems[itemId][5];
			}
			int textWidth = new StringBuffer().append(attackValues[0]).append("").toString().length() * ResourceLoader.menuImages[17].getWidth() / 10;
			drawStatArrow(graphics, attackValues, x + labelWidth + textWidth + 4, y);
			drawNumber(graphics, attackValues[0], x + labelWidth + 2, y + 3, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			drawNumber(graphics, attackValues[1], x + arrowWidth + labelWidth + textWidth + 6, y + 3, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			drawStatLabel(graphics, "\u547d\u4e2d", x, y + rowHeight, ResourceLoader.menuImages[32]);
			hitValues[0] = combatant.accuracy;
			if (Chaser.slots[charIndex][slot] != -1) {
				hitValues[1] = combatant.accuracy + ResourceLoader.shopItems[itemId][6] - ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][6];
			}
			else {
				hitValues[1] = combatant.accuracy + ResourceLoader.shopItems[itemId][6];
			}
			int hitTextWidth = new StringBuffer().append(hitValues[0]).append("").toString().length() * ResourceLoader.menuImages[17].getWidth() / 10;
			drawStatArrow(graphics, hitValues, x + labelWidth + hitTextWidth + 4, y + rowHeight);
			drawNumber(graphics, hitValues[0], x + labelWidth + 2, y + 3 + rowHeight, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			drawNumber(graphics, hitValues[1], x + arrowWidth + labelWidth + hitTextWidth + 6, y + 3 + rowHeight, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			drawStatLabel(graphics, "\u66b4\u51fb", x, y + rowHeight * 2, ResourceLoader.menuImages[32]);
			critValues[0] = combatant.critRate;
			if (Chaser.slots[charIndex][slot] != -1) {
				critValues[1] = combatant.critRate + ResourceLoader.shopItems[itemId][7] - ResourceLoader.shopItems[Chaser.slots[charIndex][slot]][7];
			}
			else {
				critValues[1] = combatant.critRate + ResourceLoader.shopItems[itemId][7];
			}
			int critTextWidth = new StringBuffer().append(critValues[0]).append("").toString().length() * ResourceLoader.menuImages[17].getWidth() / 10;
			drawStatArrow(graphics, critValues, x + labelWidth + critTextWidth + 4, y + rowHeight * 2);
			drawNumber(graphics, critValues[0], x + labelWidth + 2, y + 3 + rowHeight * 2, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			drawNumber(graphics, critValues[1], x + arrowWidth + labelWidth + critTextWidth + 6, y + 3 + rowHeight * 2, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			break;
		}
		default:
			break;
		}
		// On the equipment page, a party item also shows its owner's band of menuImages[29] (band
		// 0, 1 or 2 for TYPE_PARTY_A, B or C) at the top left.
		if (menuState == MENU_EQUIP) {
			if (itemType == TYPE_PARTY_A) {
				ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[29].getHeight() / 3 * 0, ResourceLoader.menuImages[29].getWidth(), ResourceLoader.menuImages[29].getHeight() / 3, 8, 37, ResourceLoader.menuImages[29]);
			}
			else if (itemType == TYPE_PARTY_B) {
				ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[29].getHeight() / 3 * 1, ResourceLoader.menuImages[29].getWidth(), ResourceLoader.menuImages[29].getHeight() / 3, 8, 37, ResourceLoader.menuImages[29]);
			}
			else if (itemType == TYPE_PARTY_C) {
				ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[29].getHeight() / 3 * 2, ResourceLoader.menuImages[29].getWidth(), ResourceLoader.menuImages[29].getHeight() / 3, 8, 37, ResourceLoader.menuImages[29]);
			}
		}
	}

	/**
	 * Draws the character panel, six slot boxes with the worn item names, and the effect of the
	 * selected slot's item. It serves both as the preview from the tab bar and as the background
	 * of the slot dialog, which is why checks on menuState and subState gate the animation.
	 */
	private static void drawEquipSlots(Graphics graphics) {
		ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[3].getHeight() / 3 * selectedChar, ResourceLoader.menuImages[3].getWidth(), ResourceLoader.menuImages[3].getHeight() / 3, 20, 32, ResourceLoader.menuImages[3]);
		World.heroes[selectedChar].paint(graphics);
		// The sprite animation and the switch arrows appear only while the slot list itself has
		// focus.
		if (menuState != MENU_TABS && subState == SUB_SLOTS) {
			if (framePhase(2) == 1) {
				World.heroes[selectedChar].tickFrame();
			}
			if (framePhase(10) <= 5 && World.unitCount > 2) {
				graphics.drawImage(ResourceLoader.menuImages[4], 60, 70, 20);
				ResourceLoader.drawImageTransformed(graphics, 0, 0, ResourceLoader.menuImages[4].getWidth(), ResourceLoader.menuImages[4].getHeight(), 13, 70, ResourceLoader.menuImages[4], 2);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(ResourceLoader.menuImages[19], 5, 110, 20);
		// Outside the focused slot list the frame is held at 0, so the preview does not animate
		// the cursor.
		if (animCounter > animDelay) {
			animCounter = 0;
			if (!isLastFrame(selectedSlot + 1) && menuState == MENU_EQUIP && subState == SUB_SLOTS) {
				++frameIndex;
			}
			else {
				frameIndex = 0;
			}
		}
		else {
			++animCounter;
		}
		for (int i = 0; i < 6; ++i) {
			// Boxes are stacked at height - 1, so adjacent borders share a pixel; the fill
			// menuImages[20] is drawn beside each box.
			graphics.drawImage(ResourceLoader.menuImages[20], 78 + ResourceLoader.menuImages[12].getWidth() - 1, 30 + i * (ResourceLoader.menuImages[12].getHeight() - 1), 20);
			graphics.drawImage(ResourceLoader.menuImages[12], 78, 30 + i * (ResourceLoader.menuImages[12].getHeight() - 1), 20);
		}
		graphics.drawImage(ResourceLoader.menuImages[22], screenWidth >> 1, 151, 17);
		if (menuState == MENU_EQUIP) {
			// The slot cursor is drawn only when the equipment page has focus, not in the tab bar
			// preview.
			graphics.drawImage(ResourceLoader.menuImages[21], 75, 28 + selectedSlot * (ResourceLoader.menuImages[12].getHeight() - 1), 20);
		}
		// The footer label is band selectedSlot + 1 of menuImages[23], in the same seven-band
		// order as the icon rows.
		ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[23].getHeight() / 7 * (selectedSlot + 1), ResourceLoader.menuImages[23].getWidth(), ResourceLoader.menuImages[23].getHeight() / 7, 30, 154, ResourceLoader.menuImages[23]);
		drawNumber(graphics, World.heroes[selectedChar].level, 55, 120, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
		for (int i = 0; i < 6; ++i) {
			if (i == selectedSlot && menuState == MENU_EQUIP) {
				ResourceLoader.drawImageClipped(graphics, cursorFrames[i + 1][frameIndex] * ResourceLoader.menuImages[15].getWidth() / 3, (i + 1) * ResourceLoader.menuImages[15].getHeight() / 7, ResourceLoader.menuImages[15].getWidth() / 3, ResourceLoader.menuImages[15].getHeight() / 7, 78, 30 + i * (ResourceLoader.menuImages[12].getHeight() - 1), ResourceLoader.menuImages[15]);
			}
			else {
				ResourceLoader.drawImageClipped(graphics, 0, (i + 1) * ResourceLoader.menuImages[15].getHeight() / 7, ResourceLoader.menuImages[15].getWidth() / 3, ResourceLoader.menuImages[15].getHeight() / 7, 78, 30 + i * (ResourceLoader.menuImages[12].getHeight() - 1), ResourceLoader.menuImages[15]);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(1654360);
		int y = 34;
		for (int i = 0; i < 6; ++i) {
			if (Chaser.slots[selectedChar][i] != -1) {
				final int itemId = Chaser.slots[selectedChar][i];
				// The clip starts just past the slot icons (x 80 + icon width), so a name does not
				// draw over them.
				graphics.setClip(80 + ResourceLoader.menuImages[12].getWidth(), 0, 62, screenHeight);
				// long names of the selected slot scroll through the 62 pixel wide box
				if (World.smallFont.stringWidth(ResourceLoader.equipNames[ResourceLoader.shopItems[itemId][0]]) > 60 && i == selectedSlot) {
					// The selected long name waits 10 frames, then moves left one pixel per frame
					// until it has fully left the box at x -width, and restarts from x 65.
					// textScrollTick is not cleared on restart, so later passes start moving at
					// once. For a 90-pixel name, the offset runs from 0 to -90 and then jumps to
					// 65.
					if (textScroll > -World.smallFont.stringWidth(ResourceLoader.equipNames[ResourceLoader.shopItems[itemId][0]])) {
						if (textScrollTick < 10) {
							++textScrollTick;
						}
						else {
							--textScroll;
						}
					}
					else {
						textScroll = 65;
					}
					graphics.drawString(ResourceLoader.equipNames[ResourceLoader.shopItems[itemId][0]], 80 + textScroll + ResourceLoader.menuImages[12].getWidth(), y + i * (ResourceLoader.menuImages[12].getHeight() - 1), 20);
				}
				else {
					graphics.drawString(ResourceLoader.equipNames[ResourceLoader.shopItems[itemId][0]], 80 + ResourceLoader.menuImages[12].getWidth(), y + i * (ResourceLoader.menuImages[12].getHeight() - 1), 20);
				}
			}
			else {
				// An empty slot shows placeholder text, drawn with the clip opened again to the
				// whole page.
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawString("\u7a7a", 105 + ResourceLoader.menuImages[12].getWidth(), y + i * (ResourceLoader.menuImages[12].getHeight() - 1), 20);
			}
		}
		if (Chaser.slots[selectedChar][selectedSlot] != -1) {
			// The effect is read from the worn item's shopItems type column and its id.
			drawItemEffect(graphics, ResourceLoader.shopItems[Chaser.slots[selectedChar][selectedSlot]][1], Chaser.slots[selectedChar][selectedSlot], 15, 169);
		}
	}

	private static void handleBagKey(final int key) {
		switch (bagState) {
		case BAG_LIST: {
			handleItemListKey(key);
			break;
		}
		case BAG_ACTION: {
			switch (key) {
			case 1: {
				bagConfirm = ResourceLoader.cycleDownFrom(0, 1, bagConfirm);
				break;
			}
			case 2: {
				bagConfirm = ResourceLoader.cycleUpFrom(0, 1, bagConfirm);
				break;
			}
			case 5: {
				// The use/equip choice opens character selection with charChoice at 0.
				if (bagConfirm == 0) {
					if (bagTab == 0) {
						final int[] array = Chaser.shortSlots[itemSlots[bagCursor]];
					}
					charChoice = 0;
					setBagState(BAG_TARGET);
				}
				else {
					// Discarding from tab 0 is refused for a shortSlots row whose type column is
					// 12, with a message ending in the failure suffix; other rows are released one
					// entry at a time with their type. After a discard the tab is rebuilt and the
					// cursor returns to the top.
					if (bagTab == 0) {
						if (Chaser.shortSlots[itemSlots[bagCursor]][1] != 12) {
							Chaser.releaseSlot(itemSlots[bagCursor], Chaser.shortSlots[itemSlots[bagCursor]][1]);
							statusMessage = "\u4e22\u5f03\u6210\u529f";
						}
						else {
							statusMessage = "\u4e22\u5f03\u5931\u8d25";
						}
					}
					else {
						Chaser.releaseSlot(itemSlots[bagCursor], Chaser.longSlots[itemSlots[bagCursor]][1]);
						statusMessage = "\u4e22\u5f03\u6210\u529f";
					}
					buildTabList(bagTab);
					bagScroll = 0;
					bagOffset = 0;
					bagCursor = 0;
					setBagState(BAG_MESSAGE);
				}
				charChoice = 0;
				break;
			}
			case 6: {
				setBagState(BAG_LIST);
				break;
			}
			default:
				break;
			}
			break;
		}
		case BAG_TARGET: {
			// The row is read again on every key, from shortSlots on tab 0 and from longSlots
			// elsewhere, because itemSlots holds indices into the table that matches bagTab.
			int[] entry;
			if (bagTab == 0) {
				entry = Chaser.shortSlots[itemSlots[bagCursor]];
			}
			else {
				entry = Chaser.longSlots[itemSlots[bagCursor]];
			}
			final int itemType = entry[1];
			switch (key) {
			case 1: {
				// Party items have a fixed owner, so the character pointer stays on 0 for them.
				if (itemType != TYPE_PARTY_A && itemType != TYPE_PARTY_B && itemType != TYPE_PARTY_C) {
					charChoice = ResourceLoader.cycleDownFrom(0, World.unitCount - 2, charChoice);
					break;
				}
				charChoice = 0;
				break;
			}
			case 2: {
				if (itemType != TYPE_PARTY_A && itemType != TYPE_PARTY_B && itemType != TYPE_PARTY_C) {
					charChoice = ResourceLoader.cycleUpFrom(0, World.unitCount - 2, charChoice);
					break;
				}
				charChoice = 0;
				break;
			}
			case 5: {
				switch (itemType) {
				case 1:
				case 2:
				case 3: {
					// Type 3 adds column 4 to rage. Types 1 and 2 add column 4 to life and column
					// 5 to magic together, each capped at its maximum. For example, life 90 of 100
					// with column 4 at 30 ends at 100.
					if (itemType == 3) {
						World.heroes[charChoice].rage += ResourceLoader.shopItems[entry[0]][4];
						if (World.heroes[charChoice].rage >= World.heroes[charChoice].maxRage) {
							World.heroes[charChoice].rage = World.heroes[charChoice].maxRage;
						}
						break;
					}
					World.heroes[charChoice].life += ResourceLoader.shopItems[entry[0]][4];
					World.heroes[charChoice].magic += ResourceLoader.shopItems[entry[0]][5];
					if (World.heroes[charChoice].life >= World.heroes[charChoice].maxLife) {
						World.heroes[charChoice].life = World.heroes[charChoice].maxLife;
					}
					if (World.heroes[charChoice].magic >= World.heroes[charChoice].maxMagic) {
						World.heroes[charChoice].magic = World.heroes[charChoice].maxMagic;
					}
					break;
				}
				case TYPE_EQUIP_A:
				case TYPE_EQUIP_B:
				case TYPE_EQUIP_C:
				case TYPE_EQUIP_D:
				case TYPE_EQUIP_E: {
					// Equipment goes to the chosen character in slot bagTab - 1: tab 2 lists
					// equipSlotTypes[1] and equips into slot 1, so tab and slot stay aligned.
					// bagCursor is passed as the itemSlots index that equipItemAt expects.
					equipItemAt(charChoice, bagTab - 1, bagCursor);
					break;
				}
				// Party items go to their owner: A to character 0, B to 1 when World.unitCount is
				// above 2, and C to 2 when it is above 3. Without that character a failure message
				// is set and the method returns before the list is rebuilt.
				case TYPE_PARTY_A: {
					equipItemAt(0, bagTab - 1, bagCursor);
					break;
				}
				case TYPE_PARTY_B: {
					if (World.unitCount > 2) {
						equipItemAt(1, bagTab - 1, bagCursor);
						break;
					}
					statusMessage = "\u65e0\u6b64\u4eba!\u88c5\u5907\u5931\u8d25";
					setBagState(BAG_MESSAGE);
					return;
				}
				case TYPE_PARTY_C: {
					if (World.unitCount > 3) {
						equipItemAt(2, bagTab - 1, bagCursor);
						break;
					}
					statusMessage = "\u65e0\u6b64\u4eba!\u88c5\u5907\u5931\u8d25";
					setBagState(BAG_MESSAGE);
					return;
				}
				default:
					break;
				}
				// Consumables (types below 10) are spent here by releasing one entry; equipment
				// moves were already handled inside equipItemAt.
				if (itemType < 10) {
					Chaser.releaseSlot(itemSlots[bagCursor], itemType);
				}
				// One of three messages is set: one for TYPE_UNUSABLE, one for consumables 1..9,
				// and one for everything else, i.e. equipment.
				if (itemType == TYPE_UNUSABLE) {
					statusMessage = "\u4f7f\u7528\u5931\u8d25";
				}
				else if (itemType > 0 && itemType < 10) {
					statusMessage = "\u4f7f\u7528\u6210\u529f";
				}
				else {
					statusMessage = "\u88c5\u5907\u6210\u529f";
				}
				// After any use, the tab is rebuilt and the cursor reset, since the row may have
				// been removed.
				buildTabList(bagTab);
				bagScroll = 0;
				bagOffset = 0;
				bagCursor = 0;
				setBagState(BAG_MESSAGE);
				break;
			}
			case 6: {
				setBagState(BAG_LIST);
				break;
			}
			default:
				break;
			}
			break;
		}
		case BAG_MESSAGE: {
			switch (key) {
			case 5:
			case 6: {
				setBagState(BAG_LIST);
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Fills itemSlots for bag tab 0..6. Tab 0 holds shortSlots indices and tabs 1..6 hold
	 * longSlots indices. Tab 1 gathers all three party types grouped as A, B, C, whereas tabs 2..6
	 * each use one equipSlotTypes entry.
	 */
	private static void buildTabList(int tab) {
		switch (tab) {
		case 0:
			buildListExcludingType(-1);
			break;
		case 1:
			buildItemList(new int[]{TYPE_PARTY_A, TYPE_PARTY_B, TYPE_PARTY_C});
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			buildItemListByType(equipSlotTypes[tab - 1]);
			break;
		default:
			break;
		}
	}

	private static void handleItemListKey(int key) {
		switch (key) {
		case 1: {
			// On the top row, key 1 leaves the bag and resets it to tab 0 with its list rebuilt,
			// so the tab bar preview shows tab 0 again.
			if (bagCursor == 0) {
				bagScroll = 0;
				bagOffset = 0;
				bagCursor = 0;
				bagTab = 0;
				buildTabList(bagTab);
				setMenuState(MENU_TABS);
			}
			else {
				bagCursor = ResourceLoader.cycleDown(0, itemCount - 1, bagCursor);
				bagOffset = ResourceLoader.cycleDown(0, visibleRows - 1, bagOffset);
				bagScroll = bagCursor - bagOffset;
			}
			// frameIndex is cleared on every move, so the tab icon restarts its animation.
			frameIndex = 0;
			break;
		}
		case 2: {
			if (bagCursor < itemCount - 1) {
				++bagCursor;
				if (bagOffset < itemCount - 1 && bagOffset < visibleRows - 1) {
					++bagOffset;
				}
			}
			bagScroll = bagCursor - bagOffset;
			frameIndex = 0;
			break;
		}
		case 3: {
			frameIndex = 0;
			bagScroll = 0;
			bagOffset = 0;
			bagCursor = 0;
			// Keys 3 and 4 switch tabs within 0..6, rebuild the list and put the cursor at the
			// top.
			bagTab = ResourceLoader.cycleDownFrom(0, 6, bagTab);
			buildTabList(bagTab);
			break;
		}
		case 4: {
			frameIndex = 0;
			bagScroll = 0;
			bagOffset = 0;
			bagCursor = 0;
			bagTab = ResourceLoader.cycleUpFrom(0, 6, bagTab);
			buildTabList(bagTab);
			break;
		}
		case 5: {
			// Only a non-empty place opens the action dialog.
			if (itemSlots[bagCursor] != -1) {
				bagConfirm = 0;
				setBagState(BAG_ACTION);
			}
			break;
		}
		case 6: {
			frameIndex = 0;
			bagScroll = 0;
			bagOffset = 0;
			bagCursor = 0;
			bagTab = 0;
			buildTabList(bagTab);
			setMenuState(MENU_TABS);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * True when frameIndex is on the last entry of cursorFrames[row], after which callers wrap it
	 * to 0. For row 5, of length 2, that is frameIndex 1.
	 */
	private static boolean isLastFrame(int row) {
		return frameIndex == (cursorFrames[row]).length - 1;
	}

	private static void drawBag(Graphics graphics) {
		switch (bagState) {
		case BAG_LIST: {
			if (animCounter > animDelay) {
				animCounter = 0;
				// On the bag page the tab number is also the icon row.
				if (!isLastFrame(bagTab)) {
					++frameIndex;
				}
				else {
					frameIndex = 0;
				}
			}
			else {
				++animCounter;
			}
			drawItemGrid(graphics, bagTab, bagCursor, bagOffset, bagScroll);
			break;
		}
		case BAG_ACTION: {
			drawItemGrid(graphics, bagTab, bagCursor, bagOffset, bagScroll);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(ResourceLoader.menuImages[26], screenWidth >> 1, screenHeight >> 1, 3);
			graphics.drawImage(ResourceLoader.menuImages[27], screenWidth >> 1, 75 + 30 * bagConfirm, 17);
			if (bagConfirm == 0) {
				// The first option's label band depends on both tab and choice (8 or 5 for choice
				// 0, 3 or 0 for choice 1, the first of each pair on tab 0). The second option's
				// band depends only on the choice (4 or 9).
				if (bagTab == 0) {
					ResourceLoader.drawImageClipped(graphics, 0, 8 * ResourceLoader.menuImages[28].getHeight() / 10, ResourceLoader.menuImages[28].getWidth(), ResourceLoader.menuImages[28].getHeight() / 10, (screenWidth - ResourceLoader.menuImages[27].getWidth()) / 2 + 5, 80, ResourceLoader.menuImages[28]);
				}
				else {
					ResourceLoader.drawImageClipped(graphics, 0, 5 * ResourceLoader.menuImages[28].getHeight() / 10, ResourceLoader.menuImages[28].getWidth(), ResourceLoader.menuImages[28].getHeight() / 10, (screenWidth - ResourceLoader.menuImages[27].getWidth()) / 2 + 5, 80, ResourceLoader.menuImages[28]);
				}
				ResourceLoader.drawImageClipped(graphics, 0, 4 * ResourceLoader.menuImages[28].getHeight() / 10, ResourceLoader.menuImages[28].getWidth(), ResourceLoader.menuImages[28].getHeight() / 10, (screenWidth - ResourceLoader.menuImages[27].getWidth()) / 2 + 5, 110, ResourceLoader.menuImages[28]);
				break;
			}
			if (bagTab == 0) {
				ResourceLoader.drawImageClipped(graphics, 0, 3 * ResourceLoader.menuImages[28].getHeight() / 10, ResourceLoader.menuImages[28].getWidth(), ResourceLoader.menuImages[28].getHeight() / 10, (screenWidth - ResourceLoader.menuImages[27].getWidth()) / 2 + 5, 80, ResourceLoader.menuImages[28]);
			}
			else {
				ResourceLoader.drawImageClipped(graphics, 0, 0 * ResourceLoader.menuImages[28].getHeight() / 10, ResourceLoader.menuImages[28].getWidth(), ResourceLoader.menuImages[28].getHeight() / 10, (screenWidth - ResourceLoader.menuImages[27].getWidth()) / 2 + 5, 80, ResourceLoader.menuImages[28]);
			}
			ResourceLoader.drawImageClipped(graphics, 0, 9 * ResourceLoader.menuImages[28].getHeight() / 10, ResourceLoader.menuImages[28].getWidth(), ResourceLoader.menuImages[28].getHeight() / 10, (screenWidth - ResourceLoader.menuImages[27].getWidth()) / 2 + 5, 110, ResourceLoader.menuImages[28]);
			break;
		}
		case BAG_TARGET: {
			drawItemGrid(graphics, bagTab, bagCursor, bagOffset, bagScroll);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(ResourceLoader.menuImages[33], screenWidth >> 1, 80, 17);
			graphics.drawImage(ResourceLoader.menuImages[34], screenWidth >> 1, 134, 17);
			int[] entry;
			if (bagTab == 0) {
				entry = Chaser.shortSlots[itemSlots[bagCursor]];
			}
			else {
				entry = Chaser.longSlots[itemSlots[bagCursor]];
			}
			graphics.setClip(0, 0, screenWidth, screenHeight);
			// Party items show only their owner's portrait band (3 + owner index) and the matching
			// comparison. Other items list World.unitCount - 1 characters 14 pixels apart, using
			// band i + 3 for the chosen one and band i for the rest.
			switch (entry[1]) {
			case TYPE_PARTY_A:
			case TYPE_PARTY_B:
			case TYPE_PARTY_C: {
				graphics.drawImage(ResourceLoader.menuImages[36], screenWidth >> 1, 99, 17);
				ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[35].getHeight() / 6 * (entry[1] - TYPE_PARTY_A + 3), ResourceLoader.menuImages[35].getWidth(), ResourceLoader.menuImages[35].getHeight() / 6, (screenWidth - ResourceLoader.menuImages[35].getWidth()) / 2, 102, ResourceLoader.menuImages[35]);
				// For party items the comparison uses the owner, entry[1] - TYPE_PARTY_A, as the
				// character.
				drawItemDetail(graphics, entry[1] - TYPE_PARTY_A, bagTab - 1, entry[1], itemSlots[bagCursor], 30, 140);
				return;
			}
			default: {
				graphics.drawImage(ResourceLoader.menuImages[36], screenWidth >> 1, 85 + 14 * charChoice, 17);
				for (int i = 0; i < World.unitCount - 1; ++i) {
					if (charChoice == i) {
						ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[35].getHeight() / 6 * (i + 3), ResourceLoader.menuImages[35].getWidth(), ResourceLoader.menuImages[35].getHeight() / 6, (screenWidth - ResourceLoader.menuImages[35].getWidth()) / 2, 88 + 14 * i, ResourceLoader.menuImages[35]);
					}
					else {
						ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[35].getHeight() / 6 * i, ResourceLoader.menuImages[35].getWidth(), ResourceLoader.menuImages[35].getHeight() / 6, (screenWidth - ResourceLoader.menuImages[35].getWidth()) / 2, 88 + 14 * i, ResourceLoader.menuImages[35]);
					}
				}
				drawItemDetail(graphics, charChoice, bagTab - 1, entry[1], itemSlots[bagCursor], 30, 140);
				return;
			}
			}
		}
		case BAG_MESSAGE: {
			drawMessage(graphics);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Draws the tab row, the item list, the scrollbar, the highlight and the highlighted item's
	 * detail for both the bag and the shop. When World.screenId is not 2 and shopSelection is not
	 * 1, the rows come from ResourceLoader.shopItems; otherwise they come from Chaser's slot
	 * tables.
	 */
	private static void drawItemGrid(Graphics graphics, int tab, int cursor, int offset, int scroll) {
		graphics.drawImage(ResourceLoader.menuImages[11], screenWidth >> 1, 60, 17);
		if (World.screenId != 2 && shopSelection != 1) {
			ResourceLoader.drawImageClipped(graphics, 0, 0, ResourceLoader.shopImages[5].getWidth(), ResourceLoader.shopImages[5].getHeight() / 2, 136, 66, ResourceLoader.shopImages[5]);
		}
		else {
			ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.shopImages[5].getHeight() / 2, ResourceLoader.shopImages[5].getWidth(), ResourceLoader.shopImages[5].getHeight() / 2, 136, 66, ResourceLoader.shopImages[5]);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The player's own items get all seven bag tabs. The buying view shows one tab in
		// MODE_ITEMS or six in MODE_EQUIPMENT, whose icon rows start at 1.
		if (shopSelection != 0 || World.screenId == 2) {
			for (int i = 0; i < 7; ++i) {
				graphics.drawImage(ResourceLoader.menuImages[12], 6 + i * (ResourceLoader.menuImages[12].getWidth() - 1), 30, 20);
			}
			for (int i = 0; i < 7; ++i) {
				if (i == tab) {
					ResourceLoader.drawImageClipped(graphics, cursorFrames[i][frameIndex] * ResourceLoader.menuImages[15].getWidth() / 3, i * ResourceLoader.menuImages[15].getHeight() / 7, ResourceLoader.menuImages[15].getWidth() / 3, ResourceLoader.menuImages[15].getHeight() / 7, 6 + i * (ResourceLoader.menuImages[12].getWidth() - 1), 30, ResourceLoader.menuImages[15]);
				}
				else {
					ResourceLoader.drawImageClipped(graphics, 0, i * ResourceLoader.menuImages[15].getHeight() / 7, ResourceLoader.menuImages[15].getWidth() / 3, ResourceLoader.menuImages[15].getHeight() / 7, 6 + i * (ResourceLoader.menuImages[12].getWidth() - 1), 30, ResourceLoader.menuImages[15]);
				}
			}
			ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[23].getHeight() / 7 * tab, ResourceLoader.menuImages[23].getWidth(), ResourceLoader.menuImages[23].getHeight() / 7, 60, 65, ResourceLoader.menuImages[23]);
		}
		else {
			switch (mode) {
			case MODE_ITEMS:
				graphics.drawImage(ResourceLoader.menuImages[12], 6 + 0 * (ResourceLoader.menuImages[12].getWidth() - 1), 30, 20);
				ResourceLoader.drawImageClipped(graphics, cursorFrames[0][frameIndex] * ResourceLoader.menuImages[15].getWidth() / 3, 0 * ResourceLoader.menuImages[15].getHeight() / 7, ResourceLoader.menuImages[15].getWidth() / 3, ResourceLoader.menuImages[15].getHeight() / 7, 6 + 0 * (ResourceLoader.menuImages[12].getWidth() - 1), 30, ResourceLoader.menuImages[15]);
				ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[23].getHeight() / 7 * 0, ResourceLoader.menuImages[23].getWidth(), ResourceLoader.menuImages[23].getHeight() / 7, 60, 65, ResourceLoader.menuImages[23]);
				break;
			case MODE_EQUIPMENT:
				for (int i = 0; i < 6; ++i) {
					graphics.drawImage(ResourceLoader.menuImages[12], 6 + i * (ResourceLoader.menuImages[12].getWidth() - 1), 30, 20);
				}
				for (int i = 0; i < 6; ++i) {
					if (i == tab) {
						ResourceLoader.drawImageClipped(graphics, cursorFrames[i + 1][frameIndex] * ResourceLoader.menuImages[15].getWidth() / 3, (i + 1) * ResourceLoader.menuImages[15].getHeight() / 7, ResourceLoader.menuImages[15].getWidth() / 3, ResourceLoader.menuImages[15].getHeight() / 7, 6 + i * (ResourceLoader.menuImages[12].getWidth() - 1), 30, ResourceLoader.menuImages[15]);
					}
					else {
						ResourceLoader.drawImageClipped(graphics, 0, (i + 1) * ResourceLoader.menuImages[15].getHeight() / 7, ResourceLoader.menuImages[15].getWidth() / 3, ResourceLoader.menuImages[15].getHeight() / 7, 6 + i * (ResourceLoader.menuImages[12].getWidth() - 1), 30, ResourceLoader.menuImages[15]);
					}
				}
				ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[23].getHeight() / 7 * (tab + 1), ResourceLoader.menuImages[23].getWidth(), ResourceLoader.menuImages[23].getHeight() / 7, 60, 65, ResourceLoader.menuImages[23]);
				break;
			default:
				break;
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		drawCursorBar(graphics, cursor);
		// The tab outline marks the current tab only on the bag page and in SHOP_BUY and
		// SHOP_SALE.
		if (menuState == MENU_BAG || shopState == SHOP_SALE || shopState == SHOP_BUY) {
			graphics.drawImage(ResourceLoader.menuImages[13], 4 + tab * (ResourceLoader.menuImages[12].getWidth() - 1), 28, 20);
		}
		System.out.println("weaponNum = " + itemCount);
		int row = 0;
		final int top = 87;
		if (World.screenId != 2 && shopSelection != 1) {
			// Stock rows show the price (column 3) in the shop's digit strip. Rows whose id column
			// is -1 are skipped without using a screen row. In MODE_ITEMS the highlighted row is
			// described with the text equipNames[last column], in MODE_EQUIPMENT with its stat
			// effect.
			for (int index = scroll; index < itemCount; ++index) {
				final int[] item = ResourceLoader.shopItems[itemSlots[index]];
				if (item[0] != -1 && row < visibleRows) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if (cursor == index) {
						graphics.setColor(16701813);
					}
					else {
						graphics.setColor(1588824);
					}
					graphics.drawString(ResourceLoader.equipNames[item[0]], 25, top + row * 23, 20);
					ResourceLoader.drawNumber(graphics, item[3], 138, top + 5 + row * 23, ResourceLoader.shopImages[4].getWidth() / 10, ResourceLoader.shopImages[4].getHeight(), ResourceLoader.shopImages[4]);
					++row;
					if (index == cursor) {
						switch (mode) {
						case MODE_ITEMS:
							World.drawWrappedText(graphics, ResourceLoader.equipNames[item[item.length - 1]], 10, 160, 10, 20);
							break;
						case MODE_EQUIPMENT:
							drawItemEffect(graphics, item[1], item[0], 15, 156);
							break;
						default:
							break;
						}
					}
				}
			}
		}
		else {
			// Owned rows show the count: column 4 of a shortSlots row on tab 0, the last column of
			// a longSlots row elsewhere. On tab 0 the highlighted row is described with the text
			// at equipNames[column 3].
			for (int index = scroll; index < itemCount; ++index) {
				int count;
				int[] item;
				if (tab == 0) {
					item = Chaser.shortSlots[itemSlots[index]];
					count = item[4];
				}
				else {
					item = Chaser.longSlots[itemSlots[index]];
					count = item[item.length - 1];
				}
				if (item[0] != -1 && row < visibleRows) {
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if (cursor == index) {
						graphics.setColor(16701813);
					}
					else {
						graphics.setColor(1588824);
					}
					graphics.drawString(ResourceLoader.equipNames[item[0]], 25, top + row * 23, 20);
					drawNumber(graphics, count, 138, top + 5 + row * 23, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
					++row;
					if (index == cursor) {
						if (tab == 0) {
							World.drawWrappedText(graphics, ResourceLoader.equipNames[item[3]], 10, 160, 10, 20);
						}
						else {
							drawItemEffect(graphics, item[1], item[0], 15, 156);
						}
					}
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The highlight frame uses the screen-row offset, 23 pixels per row from y 83.
		graphics.drawImage(ResourceLoader.menuImages[30], 7, top - 4 + offset * 23, 20);
	}

	/**
	 * Draws an item's own bonuses from shopItems without comparing them to a character. Equipment
	 * lists its first three non-zero stats in column order 5 to 12; consumables show their single
	 * restore value.
	 */
	private static void drawItemEffect(Graphics graphics, final int type, final int itemId, final int x, final int y) {
		final int width = ResourceLoader.menuImages[32].getWidth();
		final int rowHeight = 13;
		switch (type) {
		case 1: {
			drawStatLabel(graphics, "\u56de\u8840", x, y, ResourceLoader.menuImages[32]);
			drawNumber(graphics, ResourceLoader.shopItems[itemId][4], x + width + 2, y + 3, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			break;
		}
		case 2: {
			drawStatLabel(graphics, "\u56de\u9b54", x, y, ResourceLoader.menuImages[32]);
			drawNumber(graphics, ResourceLoader.shopItems[itemId][5], x + width + 2, y + 3, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			break;
		}
		case 3: {
			drawStatLabel(graphics, "\u6012\u6c14", x, y, ResourceLoader.menuImages[32]);
			drawNumber(graphics, ResourceLoader.shopItems[itemId][4], x + width + 2, y + 3, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			break;
		}
		case TYPE_EQUIP_A:
		case TYPE_EQUIP_B:
		case TYPE_EQUIP_C:
		case TYPE_EQUIP_D:
		case TYPE_EQUIP_E: {
			// at most three non-zero bonuses are listed
			int shown = -1;
			int first = 0;
			int second = 0;
			int third = 0;
			int defense = ResourceLoader.shopItems[itemId][5];
			if (ResourceLoader.shopItems[itemId][5] != 0) {
				if (++shown == 0) {
					first = defense;
				}
				else if (shown == 1) {
					second = defense;
				}
				else if (shown == 2) {
					third = defense;
				}
				drawStatLabel(graphics, "\u9632\u5fa1", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
			}
			int attack = ResourceLoader.shopItems[itemId][6];
			if (ResourceLoader.shopItems[itemId][6] != 0) {
				if (++shown == 0) {
					first = attack;
				}
				else if (shown == 1) {
					second = attack;
				}
				else if (shown == 2) {
					third = attack;
				}
				drawStatLabel(graphics, "\u653b\u51fb", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
			}
			int speed = ResourceLoader.shopItems[itemId][7];
			if (ResourceLoader.shopItems[itemId][7] != 0) {
				if (++shown == 0) {
					first = speed;
				}
				else if (shown == 1) {
					second = speed;
				}
				else if (shown == 2) {
					third = speed;
				}
				drawStatLabel(graphics, "\u901f\u5ea6", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
			}
			int hit = ResourceLoader.shopItems[itemId][8];
			if (ResourceLoader.shopItems[itemId][8] != 0) {
				if (++shown == 0) {
					first = hit;
				}
				else if (shown == 1) {
					second = hit;
				}
				else if (shown == 2) {
					third = hit;
				}
				drawStatLabel(graphics, "\u547d\u4e2d", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
			}
			int crit = ResourceLoader.shopItems[itemId][9];
			if (ResourceLoader.shopItems[itemId][9] != 0) {
				if (++shown == 0) {
					first = crit;
				}
				else if (shown == 1) {
					second = crit;
				}
				else if (shown == 2) {
					third = crit;
				}
				drawStatLabel(graphics, "\u66b4\u51fb", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
			}
			int dodge = ResourceLoader.shopItems[itemId][10];
			if (ResourceLoader.shopItems[itemId][10] != 0) {
				if (++shown == 0) {
					first = dodge;
				}
				else if (shown == 1) {
					second = dodge;
				}
				else if (shown == 2) {
					third = dodge;
				}
				drawStatLabel(graphics, "\u95ea\u907f", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
			}
			int life = ResourceLoader.shopItems[itemId][11];
			if (ResourceLoader.shopItems[itemId][11] != 0) {
				if (++shown == 0) {
					first = life;
				}
				else if (shown == 1) {
					second = life;
				}
				else if (shown == 2) {
					third = life;
				}
				drawStatLabel(graphics, "\u751f\u547d", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
			}
			int magic = ResourceLoader.shopItems[itemId][12];
			if (ResourceLoader.shopItems[itemId][12] != 0) {
				if (++shown == 0) {
					first = magic;
				}
				else if (shown == 1) {
					second = magic;
				}
				else if (shown == 2) {
					third = magic;
				}
				drawStatLabel(graphics, "\u9b54\u6cd5", x, y + shown * rowHeight, ResourceLoader.menuImages[32]);
			}
			// Only the first three values get numbers; as in drawItemDetail, later labels are
			// still drawn at y + shown * 13.
			if (shown > -1) {
				drawNumber(graphics, first, x + width + 2, y + 3, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			}
			if (shown > 0) {
				drawNumber(graphics, second, x + width + 2, y + 3 + rowHeight, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			}
			if (shown > 1) {
				drawNumber(graphics, third, x + width + 2, y + 3 + rowHeight * 2, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			}
			break;
		}
		case TYPE_PARTY_A:
		case TYPE_PARTY_B:
		case TYPE_PARTY_C: {
			drawStatLabel(graphics, "\u653b\u51fb", x, y, ResourceLoader.menuImages[32]);
			drawNumber(graphics, ResourceLoader.shopItems[itemId][5], x + width + 2, y + 3, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			drawStatLabel(graphics, "\u547d\u4e2d", x, y + rowHeight, ResourceLoader.menuImages[32]);
			drawNumber(graphics, ResourceLoader.shopItems[itemId][6], x + width + 2, y + 3 + rowHeight, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			// In the bag, critRate takes a third row because x + 60 on the first row is where the
			// owner portrait is drawn below; elsewhere it sits beside attack at x + 60.
			if (menuState == MENU_BAG) {
				drawStatLabel(graphics, "\u66b4\u51fb", x, y + rowHeight * 2, ResourceLoader.menuImages[32]);
				drawNumber(graphics, ResourceLoader.shopItems[itemId][7], x + width + 2, y + 3 + rowHeight * 2, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
				break;
			}
			drawStatLabel(graphics, "\u66b4\u51fb", x + 60, y, ResourceLoader.menuImages[32]);
			drawNumber(graphics, ResourceLoader.shopItems[itemId][7], x + width + 2 + 60, y + 3, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
			break;
		}
		default:
			break;
		}
		// In the bag, a party item's owner band of menuImages[29] is drawn at x + 60 on the first
		// row.
		if (menuState == MENU_BAG) {
			if (type == TYPE_PARTY_A) {
				ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[29].getHeight() / 3 * 0, ResourceLoader.menuImages[29].getWidth(), ResourceLoader.menuImages[29].getHeight() / 3, x + 60, y, ResourceLoader.menuImages[29]);
			}
			else if (type == TYPE_PARTY_B) {
				ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[29].getHeight() / 3 * 1, ResourceLoader.menuImages[29].getWidth(), ResourceLoader.menuImages[29].getHeight() / 3, x + 60, y, ResourceLoader.menuImages[29]);
			}
			else if (type == TYPE_PARTY_C) {
				ResourceLoader.drawImageClipped(graphics, 0, ResourceLoader.menuImages[29].getHeight() / 3 * 2, ResourceLoader.menuImages[29].getWidth(), ResourceLoader.menuImages[29].getHeight() / 3, x + 60, y, ResourceLoader.menuImages[29]);
			}
		}
	}

	private static void handleMapKey(int key) {
		// Keys 1 and 6 return to the tab bar.
		switch (key) {
		case 1:
			setMenuState(MENU_TABS);
			break;
		case 6:
			setMenuState(MENU_TABS);
			break;
		default:
			break;
		}
	}

	private static void drawMinimap(Graphics graphics) {
		// The frame is drawn from menuImages[33] twice, at the top and near the bottom, and its
		// middle part (without 20 pixels at each end) is drawn once more at y 50 to fill the gap
		// between them.
		int width = ResourceLoader.menuImages[33].getWidth();
		int height = ResourceLoader.menuImages[33].getHeight();
		graphics.drawImage(ResourceLoader.menuImages[33], screenWidth - width >> 1, 28, 20);
		graphics.drawImage(ResourceLoader.menuImages[33], screenWidth - width >> 1, screenHeight - height - 5, 20);
		ResourceLoader.drawImageClipped(graphics, 0, 20, width, height - 40, screenWidth - width >> 1, 50, ResourceLoader.menuImages[33]);
		// one map tile (16 pixels) is shown as 3 pixels
		int scale = 3;
		// The map rectangle is 3 pixels per tile plus a 1-pixel margin on each side, so a 40 by 30
		// tile map gives 122 by 92 pixels.
		int mapWidth = MapView.map[0].length * scale + 2;
		int mapHeight = MapView.map.length * scale + 2;
		int npcCount = World.cartoons[0].length;
		int enemyCount = World.cartoons[1].length;
		int objectCount = World.monsters.length;
		int[] npcX = new int[npcCount];
		int[] npcY = new int[npcCount];
		int[] enemyX = new int[enemyCount];
		int[] enemyY = new int[enemyCount];
		int[] objectX = new int[objectCount];
		int[] objectY = new int[objectCount];
		int top = 40;
		// A pixel position becomes a map position as tile * 3 plus 0, 1 or 2 for the part inside
		// the tile: 0 on a tile edge, 1 below 16 / 3 = 5, and 2 otherwise. For x 37, tile 2 gives
		// 6 and the remainder 5 adds 2, so the result is 8.
		int heroX = World.players[0].x / 16 * scale + (World.players[0].x % 16 == 0 ? 0 : World.players[0].x % 16 < 16 / scale ? 1 : 2);
		int heroY = World.players[0].y / 16 * scale + (World.players[0].y % 16 == 0 ? 0 : World.players[0].y % 16 < 16 / scale ? 1 : 2);
		// While World.player is alive, its position replaces players[0]'s for the hero marker.
		if (World.player.alive) {
			heroX = World.player.x / 16 * scale + (World.player.x % 16 == 0 ? 0 : World.player.x % 16 < 16 / scale ? 1 : 2);
			heroY = World.player.y / 16 * scale + (World.player.y % 16 == 0 ? 0 : World.player.y % 16 < 16 / scale ? 1 : 2);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(16777215);
		graphics.fillRect((screenWidth - mapWidth) / 2 - 1, top - 1, mapWidth + 2, mapHeight + 2);
		graphics.setColor(4684014);
		graphics.fillRect(screenWidth - mapWidth >> 1, top, mapWidth, mapHeight);
		graphics.setColor(16777215);
		// The hero marker blinks: framePhase(5) equals 1 on one draw in five.
		if (framePhase(5) == 1) {
			graphics.fillRect(heroX + (screenWidth - mapWidth >> 1) - 2, heroY + top - 3, 6, 6);
		}
		for (int i = 0; i < npcCount; i++) {
			npcX[i] = World.cartoons[0][i].x / 16 * scale
					+ (World.cartoons[0][i].x % 16 == 0 ? 0 : World.cartoons[0][i].x % 16 < 16 / scale ? 1 : 2);
			npcY[i] = World.cartoons[0][i].y / 16 * scale
					+ (World.cartoons[0][i].y % 16 == 0 ? 0 : World.cartoons[0][i].y % 16 < 16 / scale ? 1 : 2);
			// A marker is skipped when either mapped coordinate is 0 or when the unit is not
			// alive.
			if (npcX[i] != 0 && npcY[i] != 0 && World.cartoons[0][i].alive) {
				graphics.setColor(13954304);
				graphics.fillRect(npcX[i] + (screenWidth - mapWidth >> 1) - 1, npcY[i] + top - 2, 4, 4);
			}
			enemyX[i] = World.cartoons[1][i].x / 16 * scale
					+ (World.cartoons[1][i].x % 16 == 0 ? 0 : World.cartoons[1][i].x % 16 < 16 / scale ? 1 : 2);
			enemyY[i] = World.cartoons[1][i].y / 16 * scale
					+ (World.cartoons[1][i].y % 16 == 0 ? 0 : World.cartoons[1][i].y % 16 < 16 / scale ? 1 : 2);
			if (enemyX[i] != 0 && enemyY[i] != 0 && World.cartoons[1][i].alive) {
				graphics.setColor(16711680);
				graphics.fillRect(enemyX[i] + (screenWidth - mapWidth >> 1) - 1, enemyY[i] + top - 2, 4, 4);
			}
		}
		for (int i = 0; i < objectCount; i++) {
			// type 16 marks a door
			if (World.monsters[i].animSet == 16) {
				objectX[i] = World.monsters[i].x / 16 * scale + (World.monsters[i].x % 16 == 0 ? 0 : World.monsters[i].x % 16 < 16 / scale ? 1 : 2);
				objectY[i] = World.monsters[i].y / 16 * scale + (World.monsters[i].y % 16 == 0 ? 0 : World.monsters[i].y % 16 < 16 / scale ? 1 : 2);
				// Object markers are clamped to the map rectangle less the 4-pixel marker size, so
				// objects at the edge stay inside the frame.
				if (objectX[i] < 0) {
					objectX[i] = 0;
				}
				if (objectX[i] > mapWidth - 4) {
					objectX[i] = mapWidth - 4;
				}
				if (objectY[i] < 0) {
					objectY[i] = 0;
				}
				if (objectY[i] > mapHeight - 4) {
					objectY[i] = mapHeight - 4;
				}
				graphics.setColor(60711);
				graphics.fillRect(objectX[i] + (screenWidth - mapWidth >> 1) - 1, objectY[i] + top - 2, 4, 4);
			}
		}
		// The legend is a 2 by 2 grid: column i % 2 is 60 pixels apart and row i / 2 is 25 pixels
		// apart, using the same colours as the markers.
		int[] legendColors = {16777215, 13954304, 16711680, 60711};
		String[] legendNames = {"\u4e3b\u89d2", "\u7535\u8111", "\u654c\u4eba", "\u95e8"};
		for (int i = 0; i < 4; i++) {
			graphics.setColor(legendColors[i]);
			graphics.fillRect(30 + i % 2 * 60, 146 + i / 2 * 25, 6, 6);
			graphics.setColor(4684014);
			graphics.drawString(":" + legendNames[i], 38 + i % 2 * 60, 142 + i / 2 * 25, 20);
		}
	}

	private static void handleHintKey(int key) {
		// Keys 1 and 6 return to the tab bar.
		switch (key) {
		case 1:
		case 6:
			setMenuState(MENU_TABS);
			break;
		default:
			break;
		}
	}

	private static void drawHint(Graphics graphics) {
		// The hint appears only when the current quest index lies inside questStates, that quest's
		// state is 1 and World.helpTexts is loaded. Row 0 of helpTexts gives the centred first
		// line and row 1 the wrapped body.
		if (QuestManager.getCurrentQuest() < QuestManager.questStates.length && QuestManager.questStates[QuestManager.getCurrentQuest()] == 1 && World.helpTexts != null) {
			graphics.setColor(10508520);
			graphics.drawString(World.helpTexts[0][QuestManager.getCurrentQuest()], screenWidth >> 1, 35, 17);
			World.drawWrappedLines(graphics, World.helpTexts[1][QuestManager.getCurrentQuest()], 16, 56, 12, 29103, 20);
		}
	}

	private static void handleRecordKey(int key) {
		switch (recordState) {
		case RECORD_MENU: {
			switch (key) {
			case 1: {
				// On row 0, key 1 also leaves to the tab bar, and the row still moves through
				// cycleDown.
				if (recordMenuRow == 0) {
					setMenuState(MENU_TABS);
				}
				recordMenuRow = ResourceLoader.cycleDown(0, 4, recordMenuRow);
				break;
			}
			case 2: {
				recordMenuRow = ResourceLoader.cycleUp(0, 4, recordMenuRow);
				break;
			}
			case 4:
			case 5: {
				switch (recordMenuRow) {
				case 0:
					setRecordState(RECORD_SAVE);
					// Save and load read the time records from storage first. If that fails, a
					// blank array of 8 ints (four records of flag and seconds) is used instead, so
					// every record shows as unused.
					if (!ResourceLoader.loadTimeRecord()) {
						ResourceLoader.timeRecords = new int[8];
					}
					saveRow = 0;
					break;
				case 1:
					setRecordState(RECORD_LOAD);
					if (!ResourceLoader.loadTimeRecord()) {
						ResourceLoader.timeRecords = new int[8];
					}
					loadRow = 0;
					break;
				case 2:
					setRecordState(RECORD_VOLUME);
					break;
				case 3:
					setRecordState(RECORD_HELP);
					break;
				case 4:
					// Row 4 resets the record and tab cursors, switches World to scene 3 with
					// menuPage 0, and starts track 3.
					setRecordState(RECORD_MENU);
					setMenuState(MENU_TABS);
					menuCursor = 0;
					recordMenuRow = 0;
					World.switchScene(3);
					World.menuPage = 0;
					MusicPlayer.playTrack(3);
					break;
				default:
					break;
				}
				break;
			}
			case 6: {
				recordMenuRow = 0;
				setMenuState(MENU_TABS);
				break;
			}
			default:
				break;
			}
			break;
		}
		case RECORD_SAVE: {
			switch (key) {
			case 1: {
				saveRow = ResourceLoader.cycleDownFrom(0, 3, saveRow);
				break;
			}
			case 2: {
				saveRow = ResourceLoader.cycleUpFrom(0, 3, saveRow);
				break;
			}
			case 3:
			case 6: {
				setRecordState(RECORD_MENU);
				break;
			}
			case 4:
			case 5: {
				// A used record asks for an overwrite first. Otherwise the save goes ahead only
				// while World.dataLoaded is false; when it is true, the screen stays on the list
				// with no message.
				if (ResourceLoader.timeRecords[saveRow * 2] == 1) {
					overwriteChoice = 0;
					setRecordState(RECORD_OVERWRITE);
					break;
				}
				if (!World.dataLoaded) {
					// The time record is written only after saveGame succeeds, because && stops at
					// the first failure, and World.startTimer runs only when both succeed. A
					// failure message ends with the suffix that RECORD_MESSAGE uses to return
					// here.
					if (ResourceLoader.saveGame(saveRow) && ResourceLoader.saveTimeRecord(saveRow)) {
						World.startTimer();
						statusMessage = "\u4fdd\u5b58\u6210\u529f";
					} else {
						statusMessage = "\u5b58\u50a8\u5931\u8d25";
					}
					setRecordState(RECORD_MESSAGE);
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		case RECORD_LOAD: {
			switch (key) {
			case 1: {
				loadRow = ResourceLoader.cycleDownFrom(0, 3, loadRow);
				break;
			}
			case 2: {
				loadRow = ResourceLoader.cycleUpFrom(0, 3, loadRow);
				break;
			}
			case 3:
			case 6: {
				setRecordState(RECORD_MENU);
				break;
			}
			case 4:
			case 5: {
				// Only a used record loads. World.enterStage receives the record number, and the
				// menu then returns to its tab bar.
				if (ResourceLoader.timeRecords[loadRow * 2] == 1) {
					World.enterStage(loadRow);
					recordMenuRow = 0;
					setMenuState(MENU_TABS);
					setRecordState(RECORD_MENU);
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		case RECORD_VOLUME: {
			switch (key) {
			case 2:
			case 5:
			case 6: {
				setRecordState(RECORD_MENU);
				break;
			}
			case 3: {
				// Keys 3 and 4 step the volume by 20. Reaching exactly 0 turns music off and stops
				// it. Raising from 0 turns music on and restarts track 4 at level 0 before the
				// step, so sound comes back one step up.
				MusicPlayer.adjustVolume(-20);
				if (MusicPlayer.volume == 0) {
					MusicPlayer.musicEnabled = false;
					MusicPlayer.stopTrack();
				}
				break;
			}
			case 4: {
				if (MusicPlayer.volume == 0) {
					MusicPlayer.musicEnabled = true;
					MusicPlayer.playTrack(4);
					MusicPlayer.volumeControl.setLevel(0);
					MusicPlayer.volume = 0;
				}
				MusicPlayer.adjustVolume(20);
				break;
			}
			default:
				break;
			}
			break;
		}
		case RECORD_HELP: {
			switch (key) {
			case 3:
			case 6: {
				setRecordState(RECORD_MENU);
				break;
			}
			default:
				break;
			}
			break;
		}
		case RECORD_MESSAGE: {
			// Any non-zero key closes the message. A failure returns to the save list so another
			// record can be tried; a success returns to the record menu.
			if (key != 0) {
				if (statusMessage.endsWith("\u5931\u8d25")) {
					setRecordState(RECORD_SAVE);
					break;
				}
				setRecordState(RECORD_MENU);
			}
			break;
		}
		case RECORD_OVERWRITE: {
			switch (key) {
			case 3: {
				// Keys 3 and 4 toggle between overwrite (0) and cancel (1). Key 5 with 0 saves the
				// same way the save list does but sets the failure message when World.dataLoaded
				// is true; with 1 it goes back to the save list.
				overwriteChoice = ResourceLoader.cycleDownFrom(0, 1, overwriteChoice);
				break;
			}
			case 4: {
				overwriteChoice = ResourceLoader.cycleUpFrom(0, 1, overwriteChoice);
				break;
			}
			case 5: {
				if (overwriteChoice == 0) {
					if (!World.dataLoaded) {
						if (ResourceLoader.saveGame(saveRow) && ResourceLoader.saveTimeRecord(saveRow)) {
							World.startTimer();
							statusMessage = "\u4fdd\u5b58\u6210\u529f";
						} else {
							statusMessage = "\u5b58\u50a8\u5931\u8d25";
						}
					} else {
						statusMessage = "\u5b58\u50a8\u5931\u8d25";
					}
					setRecordState(RECORD_MESSAGE);
					break;
				}
				setRecordState(RECORD_SAVE);
				break;
			}
			case 6: {
				setRecordState(RECORD_SAVE);
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	private static void drawRecords(Graphics g) {
		// Rows are 31 pixels apart starting at y 35. The highlighted row uses frame menuImages[9]
		// and the others menuImages[8], with labels taken from the five bands of menuImages[10].
		int distance = 31;
		switch (recordState) {
		case RECORD_MENU: {
			for (int i = 0; i < 5; i++) {
				if (i == recordMenuRow && menuState == MENU_RECORDS) {
					ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.menuImages[9].getWidth(), ResourceLoader.menuImages[9].getHeight(),
							(screenWidth - ResourceLoader.menuImages[9].getWidth()) / 2, 35 + distance * i, ResourceLoader.menuImages[9]);
				} else {
					ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.menuImages[8].getWidth(), ResourceLoader.menuImages[8].getHeight(),
							(screenWidth - ResourceLoader.menuImages[8].getWidth()) / 2, 35 + distance * i, ResourceLoader.menuImages[8]);
				}
				ResourceLoader.drawImageClipped(g, 0, ResourceLoader.menuImages[10].getHeight() / 5 * i, ResourceLoader.menuImages[10].getWidth(), ResourceLoader.menuImages[10].getHeight() / 5,
						(screenWidth - ResourceLoader.menuImages[10].getWidth()) / 2, 43 + distance * i, ResourceLoader.menuImages[10]);
			}
			break;
		}
		case RECORD_SAVE: {
			// Row 0 repeats the record menu label for recordMenuRow, and records 0..3 take rows
			// 1..4.
			int[] hms = new int[3];
			ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.menuImages[8].getWidth(), ResourceLoader.menuImages[8].getHeight(),
					(screenWidth - ResourceLoader.menuImages[8].getWidth()) / 2, 35, ResourceLoader.menuImages[8]);
			ResourceLoader.drawImageClipped(g, 0, ResourceLoader.menuImages[10].getHeight() / 5 * recordMenuRow, ResourceLoader.menuImages[10].getWidth(), ResourceLoader.menuImages[10].getHeight() / 5,
					(screenWidth - ResourceLoader.menuImages[10].getWidth()) / 2, 43, ResourceLoader.menuImages[10]);
			for (int i = 0; i < 4; i++) {
				// stored play time in seconds, split into hours, minutes and seconds
				hms[0] = ResourceLoader.timeRecords[i * 2 + 1] / 3600;
				// For 3725 seconds: 3725 / 3600 gives 1 hour, (3725 - 3600) / 60 gives 2 minutes,
				// and 5 seconds remain. Each part is zero-padded to two digits, giving 01, 02 and
				// 05.
				hms[1] = (ResourceLoader.timeRecords[i * 2 + 1] - hms[0] * 3600) / 60;
				hms[2] = ResourceLoader.timeRecords[i * 2 + 1] - hms[0] * 3600 - hms[1] * 60;
				if (i == saveRow) {
					ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.menuImages[9].getWidth(), ResourceLoader.menuImages[9].getHeight(),
							(screenWidth - ResourceLoader.menuImages[9].getWidth()) / 2, 35 + distance * (i + 1), ResourceLoader.menuImages[9]);
				} else {
					ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.menuImages[8].getWidth(), ResourceLoader.menuImages[8].getHeight(),
							(screenWidth - ResourceLoader.menuImages[8].getWidth()) / 2, 35 + distance * (i + 1), ResourceLoader.menuImages[8]);
				}
				if (ResourceLoader.timeRecords[i * 2] == 1) {
					// Used records show their play time, and unused ones show placeholder text.
					drawShadowText(g, (hms[0] < 10 ? "0" : "") + hms[0] + "\uff1a" + (hms[1] < 10 ? "0" : "") + hms[1] + "\uff1a" + (hms[2] < 10 ? "0" : "") + hms[2], screenWidth >> 1, 43 + (i + 1) * distance, 16777215, 17);
				} else {
					drawShadowText(g, "\u65e0\u8bb0\u5f55", screenWidth >> 1, 43 + (i + 1) * distance, 16777215, 17);
				}
			}
			break;
		}
		case RECORD_LOAD: {
			int[] hms = new int[3];
			ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.menuImages[8].getWidth(), ResourceLoader.menuImages[8].getHeight(),
					(screenWidth - ResourceLoader.menuImages[8].getWidth()) / 2, 35, ResourceLoader.menuImages[8]);
			ResourceLoader.drawImageClipped(g, 0, ResourceLoader.menuImages[10].getHeight() / 5 * recordMenuRow, ResourceLoader.menuImages[10].getWidth(), ResourceLoader.menuImages[10].getHeight() / 5,
					(screenWidth - ResourceLoader.menuImages[10].getWidth()) / 2, 43, ResourceLoader.menuImages[10]);
			for (int i = 0; i < 4; i++) {
				hms[0] = ResourceLoader.timeRecords[i * 2 + 1] / 3600;
				hms[1] = (ResourceLoader.timeRecords[i * 2 + 1] - hms[0] * 3600) / 60;
				hms[2] = ResourceLoader.timeRecords[i * 2 + 1] - hms[0] * 3600 - hms[1] * 60;
				if (i == loadRow) {
					ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.menuImages[9].getWidth(), ResourceLoader.menuImages[9].getHeight(),
							(screenWidth - ResourceLoader.menuImages[9].getWidth()) / 2, 35 + distance * (i + 1), ResourceLoader.menuImages[9]);
				} else {
					ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.menuImages[8].getWidth(), ResourceLoader.menuImages[8].getHeight(),
							(screenWidth - ResourceLoader.menuImages[8].getWidth()) / 2, 35 + distance * (i + 1), ResourceLoader.menuImages[8]);
				}
				if (ResourceLoader.timeRecords[i * 2] == 1) {
					drawShadowText(g, (hms[0] < 10 ? "0" : "") + hms[0] + "\uff1a" + (hms[1] < 10 ? "0" : "") + hms[1] + "\uff1a" + (hms[2] < 10 ? "0" : "") + hms[2], screenWidth >> 1, 43 + (i + 1) * distance, 16777215, 17);
				} else {
					drawShadowText(g, "\u65e0\u8bb0\u5f55", screenWidth >> 1, 43 + (i + 1) * distance, 16777215, 17);
				}
			}
			break;
		}
		case RECORD_VOLUME: {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(ResourceLoader.menuImages[24], screenWidth >> 1, 60, 17);
			// The bar is cut by the clip at volume * 60 / 100 + 5 pixels, and the image's last 5
			// pixels are then drawn at that edge as the bar's end. For volume 50, the bar shows 35
			// pixels and the end starts at +35.
			g.setClip((screenWidth - ResourceLoader.menuImages[25].getWidth()) / 2, 105, MusicPlayer.volume * 60 / 100 + 5, 7);
			g.drawImage(ResourceLoader.menuImages[25], screenWidth >> 1, 105, 17);
			ResourceLoader.drawImageClipped(g, ResourceLoader.menuImages[25].getWidth() - 5, 0, 5, ResourceLoader.menuImages[25].getHeight(),
					(screenWidth - ResourceLoader.menuImages[25].getWidth()) / 2 + MusicPlayer.volume * 60 / 100 + 5, 105, ResourceLoader.menuImages[25]);
			break;
		}
		case RECORD_HELP: {
			g.setColor(29103);
			for (int i = 0; i < helpLines.length; i++) {
				g.drawString(helpLines[i], screenWidth >> 1, 30 + i * 21, 17);
			}
			break;
		}
		case RECORD_MESSAGE: {
			drawMessage(g);
			break;
		}
		case RECORD_OVERWRITE: {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(ResourceLoader.menuImages[14], screenWidth >> 1, screenHeight >> 1, 3);
			g.setColor(41915);
			g.drawString("\u662f\u5426\u8986\u76d6\u8bb0\u5f55\uff01", screenWidth >> 1, screenHeight - 40 >> 1, 17);
			// The pointer sits 40 pixels left of centre for overwrite and 55 pixels further right
			// for cancel, next to the two choice texts.
			g.drawImage(ResourceLoader.menuImages[4], (screenWidth >> 1) - 40 + overwriteChoice * 55, (screenHeight >> 1) + 3, 20);
			g.setColor(41915);
			g.drawString("\u662f", (screenWidth >> 1) - 30, screenHeight >> 1, 20);
			g.setColor(41915);
			g.drawString("\u5426", (screenWidth >> 1) + 25, screenHeight >> 1, 20);
			break;
		}
		default:
			break;
		}
	}

	private static void drawMessage(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(ResourceLoader.menuImages[14], screenWidth >> 1, screenHeight >> 1, 3);
		// Messages ending with the tested suffix are drawn in colour 16711680, and the others in
		// the normal dialog colour; the text is centred horizontally.
		if (statusMessage.endsWith("\u5931\u8d25")) {
			g.setColor(16711680);
		} else {
			g.setColor(41915);
		}
		g.drawString(statusMessage, screenWidth >> 1, screenHeight - 20 >> 1, 17);
	}

	static void handleShopKey(int key) {
		// MODE_ITEMS has one stock tab and MODE_EQUIPMENT has six; the count bounds shopTab in the
		// buy list.
		int tabCount = 1;
		switch (mode) {
			case MODE_ITEMS:
				tabCount = 1;
				break;
			case MODE_EQUIPMENT:
				tabCount = 6;
				break;
			default:
				break;
		}
		switch (shopState) {
			case SHOP_SELECT: {
				switch (key) {
					// Keys 2 and 5 enter the buy or sell list with all cursors at the top; the
					// list is whatever refreshShop or the last builder left in itemSlots.
					case 2:
					case 5: {
						selectScroll = 0;
						selectOffset = 0;
						selectCursor = 0;
						shopTab = 0;
						frameIndex = 0;
						switch (shopSelection) {
							case 0:
								setShopState(SHOP_BUY);
								break;
							case 1:
								setShopState(SHOP_SALE);
								break;
							default:
								break;
						}
						break;
					}
					case 3: {
						// Keys 3 and 4 toggle between buying and selling and rebuild the list
						// through refreshShop, so the preview matches the new choice.
						shopSelection = ResourceLoader.cycleDownFrom(0, 1, shopSelection);
						selectScroll = 0;
						selectOffset = 0;
						selectCursor = 0;
						shopTab = 0;
						refreshShop();
						break;
					}
					case 4: {
						shopSelection = ResourceLoader.cycleUpFrom(0, 1, shopSelection);
						selectScroll = 0;
						selectOffset = 0;
						selectCursor = 0;
						shopTab = 0;
						refreshShop();
						break;
					}
					case 6: {
						// Key 6 leaves the shop with its selection and cursors reset, through
						// World.setScreen(0).
						shopSelection = 0;
						selectScroll = 0;
						selectOffset = 0;
						selectCursor = 0;
						shopTab = 0;
						frameIndex = 0;
						World.setScreen(0);
						break;
					}
					default:
						break;
				}
				break;
			}
			case SHOP_BUY: {
				switch (key) {
					case 1: {
						// On the top row, key 1 returns to SHOP_SELECT after rebuilding the
						// current mode's first stock list, so the preview starts on tab 0 again.
						if (selectCursor == 0) {
							switch (mode) {
								case MODE_ITEMS:
									buildItemListById(ResourceLoader.shopRecords[0]);
									break;
								case MODE_EQUIPMENT:
									buildItemListById(ResourceLoader.shopRecords[1]);
									break;
								default:
									break;
							}
							setShopState(SHOP_SELECT);
						} else {
							selectCursor = ResourceLoader.cycleDown(0, itemCount - 1, selectCursor);
							selectOffset = ResourceLoader.cycleDown(0, visibleRows - 1, selectOffset);
							selectScroll = selectCursor - selectOffset;
						}
						frameIndex = 0;
						break;
					}
					case 2: {
						if (selectCursor < itemCount - 1) {
							selectCursor++;
							if (selectOffset < itemCount - 1 && selectOffset < visibleRows - 1) {
								selectOffset++;
							}
						}
						selectScroll = selectCursor - selectOffset;
						frameIndex = 0;
						break;
					}
					case 3: {
						shopTab = ResourceLoader.cycleDownFrom(0, tabCount - 1, shopTab);
						switch (mode) {
							case MODE_EQUIPMENT:
								// In mode 1 the stock lists start at shopRecords[1]; shopRecords[0]
								// belongs to mode 0.
								buildItemListById(ResourceLoader.shopRecords[shopTab + 1]);
								break;
							default:
								break;
						}
						selectOffset = 0;
						selectCursor = 0;
						selectScroll = 0;
						frameIndex = 0;
						break;
					}
					case 4: {
						shopTab = ResourceLoader.cycleUpFrom(0, tabCount - 1, shopTab);
						switch (mode) {
							case MODE_EQUIPMENT:
								buildItemListById(ResourceLoader.shopRecords[shopTab + 1]);
								break;
							default:
								break;
						}
						selectOffset = 0;
						selectCursor = 0;
						selectScroll = 0;
						frameIndex = 0;
						break;
					}
					// quantity starts at 0, which means one item.
					case 5: {
						frameIndex = 0;
						quantity = 0;
						setShopState(SHOP_MENU);
						break;
					}
					case 6: {
						selectOffset = 0;
						selectCursor = 0;
						selectScroll = 0;
						setShopState(SHOP_SELECT);
						break;
					}
					default:
						break;
				}
				break;
			}
			case SHOP_SALE: {
				switch (key) {
					case 1: {
						// On the top row, key 1 returns to SHOP_SELECT with the bag's tab 0
						// rebuilt, which is the list refreshShop shows for selling.
						if (selectCursor == 0) {
							buildTabList(0);
							setShopState(SHOP_SELECT);
						} else {
							selectCursor = ResourceLoader.cycleDown(0, itemCount - 1, selectCursor);
							selectOffset = ResourceLoader.cycleDown(0, visibleRows - 1, selectOffset);
							selectScroll = selectCursor - selectOffset;
						}
						frameIndex = 0;
						break;
					}
					case 2: {
						if (selectCursor < itemCount - 1) {
							selectCursor++;
							if (selectOffset < itemCount - 1 && selectOffset < visibleRows - 1) {
								selectOffset++;
							}
						}
						selectScroll = selectCursor - selectOffset;
						frameIndex = 0;
						break;
					}
					case 3: {
						// Selling moves across all seven bag tabs through buildTabList, whereas
						// buying is bounded by tabCount.
						shopTab = ResourceLoader.cycleDownFrom(0, 6, shopTab);
						buildTabList(shopTab);
						selectOffset = 0;
						selectCursor = 0;
						selectScroll = 0;
						frameIndex = 0;
						break;
					}
					case 4: {
						shopTab = ResourceLoader.cycleUpFrom(0, 6, shopTab);
						buildTabList(shopTab);
						selectOffset = 0;
						selectCursor = 0;
						selectScroll = 0;
						frameIndex = 0;
						break;
					}
					case 5: {
						// Only an occupied place opens the quantity screen.
						if (itemSlots[selectCursor] != -1) {
							frameIndex = 0;
							quantity = 0;
							setShopState(SHOP_MENU);
						}
						break;
					}
					case 6: {
						buildTabList(0);
						selectOffset = 0;
						selectCursor = 0;
						selectScroll = 0;
						setShopState(SHOP_SELECT);
						break;
					}
					default:
						break;
				}
				break;
			}
			case SHOP_MENU: {
				int[] ownedEntry = null;
				int maxCount;
				// Buying allows quantity 0..99, i.e. 1 to 100 items. Selling allows up to the
				// owned count: with 5 owned, maxCount is 4, so 1 to 5 items can be sold.
				if (shopSelection == 0) {
					maxCount = 99;
				} else if (shopTab == 0) {
					ownedEntry = Chaser.shortSlots[itemSlots[selectCursor]];
					maxCount = ownedEntry[4] - 1;
				} else {
					ownedEntry = Chaser.longSlots[itemSlots[selectCursor]];
					maxCount = ownedEntry[ownedEntry.length - 1] - 1;
				}
				switch (key) {
					case 3: {
						quantity = ResourceLoader.cycleDownFrom(0, maxCount, quantity);
						break;
					}
					case 4: {
						quantity = ResourceLoader.cycleUpFrom(0, maxCount, quantity);
						break;
					}
					case 5: {
						if (shopSelection != 0) {
							statusMessage = "\u51fa\u552e\u6210\u529f";
							// Selling releases the entry quantity + 1 times, adds totalPrice
							// through Chaser.addGold, and rebuilds the current tab with the cursor
							// at the top, since rows may be gone.
							for (int i = 0; i <= quantity; i++) {
								Chaser.releaseSlot(itemSlots[selectCursor], ownedEntry[1]);
							}
							// totalPrice is computed in drawShop's quantity screen, so that screen
							// must have been drawn before confirming.
							Chaser.addGold(totalPrice);
							selectOffset = 0;
							selectCursor = 0;
							selectScroll = 0;
							buildTabList(shopTab);
						} else if (Chaser.stepTotal >= totalPrice) {
							int[] item = ResourceLoader.shopItems[itemSlots[selectCursor]];
							statusMessage = "\u8d2d\u4e70\u6210\u529f";
							System.out.println("data[0] = " + item[0]);
							System.out.println("data[1] = " + item[1]);
							for (int i = 0; i <= quantity; i++) {
								Chaser.addItem(item[0], item[1], item[2], ResourceLoader.shopItems[item[0]][ResourceLoader.shopItems[item[0]].length - 1], false, -1);
							}
							Chaser.spendGold(totalPrice);
						} else {
							statusMessage = "\u8d2d\u4e70\u5931\u8d25!\u91d1\u94b1\u4e0d\u8db3";
						}
						setShopState(SHOP_HINT);
						break;
					}
					case 6: {
						if (shopSelection == 0) {
							setShopState(SHOP_BUY);
						} else {
							setShopState(SHOP_SALE);
						}
						break;
					}
					default:
						break;
				}
				break;
			}
			case SHOP_HINT: {
				switch (key) {
					case 0: {
						break;
					}
					default: {
						// Any key except 0 closes the result. When the message contains the text
						// tested here, which the branch taken for Chaser.stepTotal below
						// totalPrice includes, World.requestSms(5, 1) is called first.
						if (statusMessage.indexOf("\u91d1\u94b1\u4e0d\u8db3") != -1) {
							World.requestSms(5, 1);
						}
						if (shopSelection == 0) {
							setShopState(SHOP_BUY);
						} else {
							setShopState(SHOP_SALE);
						}
						break;
					}
				}
				break;
			}
			default:
				break;
		}
	}

	static void refreshShop() {
		// Rebuilds itemSlots for the SHOP_SELECT preview. Buying lists shopRecords[0] in
		// MODE_ITEMS or shopRecords[1] in MODE_EQUIPMENT; selling lists bag tab 0.
		switch (shopSelection) {
			case 0:
				switch (mode) {
					case MODE_ITEMS:
						buildItemListById(ResourceLoader.shopRecords[0]);
						return;
					case MODE_EQUIPMENT:
						buildItemListById(ResourceLoader.shopRecords[1]);
						return;
					default:
						return;
				}
			case 1:
				buildTabList(0);
				break;
			default:
				break;
		}
	}

	static void drawShop(Graphics g) {
		frameCounter++;
		screenWidth = ResourceLoader.menuImages[0].getWidth();
		screenHeight = ResourceLoader.menuImages[0].getHeight();
		// Centres the page the same way as drawGameMenu, and likewise leaves the translation in
		// place after return.
		g.translate((SCREEN_WIDTH - screenWidth) / 2, (SCREEN_HEIGHT - screenHeight) / 2);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(ResourceLoader.menuImages[0], 0, 0, 20);
		// The two selection tabs: the chosen one uses shopImages[1] at y 5 and the other uses
		// shopImages[0] at y 7, 30 pixels apart. Their labels are the two halves of shopImages[2].
		for (int i = 0; i < 2; i++) {
			if (shopSelection == i) {
				g.drawImage(ResourceLoader.shopImages[1], 5 + i * 30, 5, 20);
			} else {
				g.drawImage(ResourceLoader.shopImages[0], 5 + i * 30, 7, 20);
			}
		}
		g.drawImage(ResourceLoader.shopImages[3], 90, 7, 20);
		for (int i = 0; i < 2; i++) {
			ResourceLoader.drawImageClipped(g, i * ResourceLoader.shopImages[2].getWidth() / 2, 0, ResourceLoader.shopImages[2].getWidth() / 2, ResourceLoader.shopImages[2].getHeight(), 6 + i * 30, 8, ResourceLoader.shopImages[2]);
		}
		// stepTotal is centred on x 140 by taking off half its digit count times the digit width.
		drawNumber(g, Chaser.stepTotal, 140 - ("" + Chaser.stepTotal).length() * ResourceLoader.menuImages[17].getWidth() / 10 / 2, 13, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		try {
			switch (shopState) {
				case SHOP_SELECT: {
					drawItemGrid(g, shopTab, selectCursor, selectOffset, selectScroll);
					break;
				}
				case SHOP_BUY: {
					if (animCounter > animDelay) {
						animCounter = 0;
						switch (mode) {
							case MODE_ITEMS:
								// In MODE_ITEMS the icon row is the tab itself. In MODE_EQUIPMENT
								// it is shopTab + 1, since row 0 belongs to the single items tab.
								if (!isLastFrame(shopTab)) {
									frameIndex++;
									break;
								}
								frameIndex = 0;
								break;
							case MODE_EQUIPMENT:
								if (!isLastFrame(shopTab + 1)) {
									frameIndex++;
									break;
								}
								frameIndex = 0;
								break;
							default:
								break;
						}
					} else {
						animCounter++;
					}
					drawItemGrid(g, shopTab, selectCursor, selectOffset, selectScroll);
					break;
				}
				case SHOP_SALE: {
					if (animCounter > animDelay) {
						animCounter = 0;
						if (!isLastFrame(shopTab)) {
							frameIndex++;
						} else {
							frameIndex = 0;
						}
					} else {
						animCounter++;
					}
					drawItemGrid(g, shopTab, selectCursor, selectOffset, selectScroll);
					break;
				}
				case SHOP_MENU: {
					int[] data;
					if (shopSelection == 0) {
						data = ResourceLoader.shopItems[itemSlots[selectCursor]];
					} else if (shopTab == 0) {
						data = Chaser.shortSlots[itemSlots[selectCursor]];
					} else {
						data = Chaser.longSlots[itemSlots[selectCursor]];
					}
					// The total is the price (column 3 of the item's shopItems row) times quantity
					// + 1, halved with integer division when selling. A price of 25 with quantity
					// 2 gives 75 to buy and 37 to sell.
					totalPrice = ResourceLoader.shopItems[data[0]][3] * (quantity + 1);
					// items sell for half their price
					if (shopSelection == 1) {
						totalPrice /= 2;
					}
					drawItemGrid(g, shopTab, selectCursor, selectOffset, selectScroll);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawImage(ResourceLoader.menuImages[33], screenWidth >> 1, 80, 17);
					g.drawImage(ResourceLoader.shopImages[3], screenWidth / 2, 150, 17);
					g.setColor(34712);
					g.drawString("\u6570\u91cf", screenWidth >> 1, 100, 17);
					// The quantity arrows blink for 6 frames in 10, with the left one drawn
					// through drawImageTransformed.
					if (framePhase(10) <= 5) {
						g.drawImage(ResourceLoader.menuImages[4], screenWidth / 2 + 20, 130, 20);
						ResourceLoader.drawImageTransformed(g, 0, 0, ResourceLoader.menuImages[4].getWidth(), ResourceLoader.menuImages[4].getHeight(), screenWidth / 2 - 30, 130, ResourceLoader.menuImages[4], 2);
					}
					// The count, quantity + 1, is centred on the page by taking off half its digit
					// width.
					drawNumber(g, 1 + quantity, screenWidth / 2 - ("" + (1 + quantity)).length() * ResourceLoader.menuImages[17].getWidth() / 10 / 2, 130, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
					drawNumber(g, totalPrice, screenWidth / 2, 156, ResourceLoader.menuImages[17].getWidth() / 10, ResourceLoader.menuImages[17].getHeight(), ResourceLoader.menuImages[17]);
					break;
				}
				case SHOP_HINT: {
					drawMessage(g);
					break;
				}
				default:
					break;
			}
		} catch (Exception e) {
			// On failure the state name is printed together with the exception, and the frame
			// ends.
			String stateStr = "";
			switch (shopState) {
				case SHOP_SELECT:
					stateStr = "SHOP_SELECT";
					break;
				case SHOP_BUY:
					stateStr = "SHOP_BUY";
					break;
				case SHOP_SALE:
					stateStr = "SHOP_SALE";
					break;
				case SHOP_MENU:
					stateStr = "SHOP_MENU";
					break;
				case SHOP_HINT:
					stateStr = "SHOP_HINT";
					break;
				default:
					break;
			}
			System.out.println("drawShop error State == >> " + stateStr + "  ;Exception == " + e);
		}
	}

	/**
	 * Frame-based, not random. It returns frameCounter mod n, and the counter wraps after 10000 to
	 * stay small. For example, framePhase(10) <= 5 is true for 6 frames out of 10.
	 */
	static int framePhase(final int n) {
		if (frameCounter > 10000) {
			frameCounter = 0;
		}
		return frameCounter % n;
	}

	private static void drawStatArrow(final Graphics graphics, final int[] values, final int x, final int y) {
		// menuImages[31] holds three arrow frames side by side: frame 0 when the value rises,
		// frame 1 when it falls, and frame 2 when it stays the same.
		final int frameWidth = ResourceLoader.menuImages[31].getWidth() / 3;
		final int height = ResourceLoader.menuImages[31].getHeight();
		if (values[0] < values[1]) {
			ResourceLoader.drawImageClipped(graphics, frameWidth * 0, 0, frameWidth, height, x, y, ResourceLoader.menuImages[31]);
		}
		else if (values[0] > values[1]) {
			ResourceLoader.drawImageClipped(graphics, frameWidth * 1, 0, frameWidth, height, x, y, ResourceLoader.menuImages[31]);
		}
		else {
			ResourceLoader.drawImageClipped(graphics, frameWidth * 2, 0, frameWidth, height, x, y, ResourceLoader.menuImages[31]);
		}
	}

	/**
	 * Clears itemSlots and gathers the longSlots indices whose type column matches any of types,
	 * grouped in the order of types. itemCount counts every match, even after itemSlots is full.
	 */
	private static void buildItemList(final int[] types) {
		for (int i = 0; i < itemSlots.length; ++i) {
			itemSlots[i] = -1;
		}
		itemCount = 0;
		for (int t = 0; t < types.length; ++t) {
			for (int k = 0; k < Chaser.longSlots.length; ++k) {
				if (Chaser.longSlots[k][1] == types[t]) {
					// findFreeSlot returns the first empty place, and the array was just cleared,
					// so matches fill places 0, 1, 2 and on in the order they are found.
					final int freeSlot = findFreeSlot();
					if (freeSlot != -1) {
						itemSlots[freeSlot] = k;
					}
					++itemCount;
				}
			}
		}
	}

	/**
	 * Applies stats for an item of the given type on character charIndex. newItem is the new item
	 * and oldItem the old one, each -1 for none. Both present adds the difference; only newItem adds
	 * it; newItem == -1 removes oldItem's bonuses.
	 */
	static void applyEquipStats(final int type, final int newItem, final int oldItem, final int charIndex) {
		final Combatant combatant = World.heroes[charIndex];
		// Equipment types change eight stats from columns 5..12; party types change attack,
		// accuracy and critRate from columns 5..7. When both items are given, only the difference
		// is applied: a new defense of 8 over an old 5 adds 3. maxLife and maxMagic change, but
		// life and magic are left as they are.
		switch (type) {
			case TYPE_EQUIP_A:
			case TYPE_EQUIP_B:
			case TYPE_EQUIP_C:
			case TYPE_EQUIP_D:
			case TYPE_EQUIP_E: {
				if (newItem != -1) {
					if (oldItem != -1) {
						combatant.defense += ResourceLoader.shopItems[newItem][5] - ResourceLoader.shopItems[oldItem][5];
						combatant.attack += ResourceLoader.shopItems[newItem][6] - ResourceLoader.shopItems[oldItem][6];
						combatant.gaugeStep += ResourceLoader.shopItems[newItem][7] - ResourceLoader.shopItems[oldItem][7];
						combatant.accuracy += ResourceLoader.shopItems[newItem][8] - ResourceLoader.shopItems[oldItem][8];
						combatant.critRate += ResourceLoader.shopItems[newItem][9] - ResourceLoader.shopItems[oldItem][9];
						combatant.evasion += ResourceLoader.shopItems[newItem][10] - ResourceLoader.shopItems[oldItem][10];
						combatant.maxLife += ResourceLoader.shopItems[newItem][11] - ResourceLoader.shopItems[oldItem][11];
						combatant.maxMagic += ResourceLoader.shopItems[newItem][12] - ResourceLoader.shopItems[oldItem][12];
					}
					else {
						combatant.defense += ResourceLoader.shopItems[newItem][5];
						combatant.attack += ResourceLoader.shopItems[newItem][6];
						combatant.gaugeStep += ResourceLoader.shopItems[newItem][7];
						combatant.accuracy += ResourceLoader.shopItems[newItem][8];
						combatant.critRate += ResourceLoader.shopItems[newItem][9];
						combatant.evasion += ResourceLoader.shopItems[newItem][10];
						combatant.maxLife += ResourceLoader.shopItems[newItem][11];
						combatant.maxMagic += ResourceLoader.shopItems[newItem][12];
					}
					break;
				}
				// Reached when newItem is -1: the old item's bonuses are taken off.
				combatant.defense -= ResourceLoader.shopItems[oldItem][5];
				combatant.attack -= ResourceLoader.shopItems[oldItem][6];
				combatant.gaugeStep -= ResourceLoader.shopItems[oldItem][7];
				combatant.accuracy -= ResourceLoader.shopItems[oldItem][8];
				combatant.critRate -= ResourceLoader.shopItems[oldItem][9];
				combatant.evasion -= ResourceLoader.shopItems[oldItem][10];
				combatant.maxLife -= ResourceLoader.shopItems[oldItem][11];
				combatant.maxMagic -= ResourceLoader.shopItems[oldItem][12];
				break;
			}
			case TYPE_PARTY_A:
			case TYPE_PARTY_B:
			case TYPE_PARTY_C: {
				if (newItem != -1) {
					if (oldItem != -1) {
						combatant.attack += ResourceLoader.shopItems[newItem][5] - ResourceLoader.shopItems[oldItem][5];
						combatant.accuracy += ResourceLoader.shopItems[newItem][6] - ResourceLoader.shopItems[oldItem][6];
						combatant.critRate += ResourceLoader.shopItems[newItem][7] - ResourceLoader.shopItems[oldItem][7];
					}
					else {
						combatant.attack += ResourceLoader.shopItems[newItem][5];
						combatant.accuracy += ResourceLoader.shopItems[newItem][6];
						combatant.critRate += ResourceLoader.shopItems[newItem][7];
					}
					break;
				}
				combatant.attack -= ResourceLoader.shopItems[oldItem][5];
				combatant.accuracy -= ResourceLoader.shopItems[oldItem][6];
				combatant.critRate -= ResourceLoader.shopItems[oldItem][7];
				break;
			}
			default:
				break;
		}
	}

	static void drawStatLabel(final Graphics graphics, final String s, final int x, final int y, final Image image) {
		int row;
		// The label string picks a band of the 11-band label image, in the order of this chain.
		// Any other string prints a message and draws nothing, so callers must pass one of these
		// exact strings.
		if (s.equals("\u653b\u51fb")) {
			row = 0;
		}
		else if (s.equals("\u9632\u5fa1")) {
			row = 1;
		}
		else if (s.equals("\u95ea\u907f")) {
			row = 2;
		}
		else if (s.equals("\u901f\u5ea6")) {
			row = 3;
		}
		else if (s.equals("\u66b4\u51fb")) {
			row = 4;
		}
		else if (s.equals("\u547d\u4e2d")) {
			row = 5;
		}
		else if (s.equals("\u56de\u8840")) {
			row = 6;
		}
		else if (s.equals("\u56de\u9b54")) {
			row = 7;
		}
		else if (s.equals("\u6012\u6c14")) {
			row = 8;
		}
		else if (s.equals("\u751f\u547d")) {
			row = 9;
		}
		else if (s.equals("\u9b54\u6cd5")) {
			row = 10;
		}
		else {
			row = -1;
		}
		if (row != -1) {
			ResourceLoader.drawImageClipped(graphics, 0, image.getHeight() / 11 * row, image.getWidth(), image.getHeight() / 11, x, y, image);
		}
		else {
			System.out.println("\u4f60\u753b\u9519\u4e86,\u6ca1\u6709\u8fd9\u4e2a\u5b57!!!!");
		}
	}

	private static void buildItemListByType(final int type) {
		for (int i = 0; i < itemSlots.length; ++i) {
			itemSlots[i] = -1;
		}
		itemCount = 0;
		// Adds longSlots rows whose type column equals type; slot 0 lists pass TYPE_PARTY_A plus
		// the character index.
		for (int k = 0; k < Chaser.longSlots.length; ++k) {
			if (Chaser.longSlots[k][1] == type) {
				final int freeSlot = findFreeSlot();
				if (freeSlot != -1) {
					itemSlots[freeSlot] = k;
				}
				++itemCount;
			}
		}
	}

	private static void buildShortListByType(final int type) {
		for (int i = 0; i < itemSlots.length; ++i) {
			itemSlots[i] = -1;
		}
		itemCount = 0;
		for (int k = 0; k < Chaser.shortSlots.length; ++k) {
			if (Chaser.shortSlots[k][0] != -1) {
				final int freeSlot = findFreeSlot();
				if (type == -1) {
					if (freeSlot != -1) {
						itemSlots[freeSlot] = k;
					}
					++itemCount;
				}
				else if (Chaser.shortSlots[k][1] == type) {
					if (freeSlot != -1) {
						itemSlots[freeSlot] = k;
					}
					++itemCount;
				}
			}
		}
	}

	/**
	 * Takes every non-empty shortSlots row (column 0 not -1) whose type column differs from type.
	 * Passing -1 keeps them all unless a row's type is -1.
	 */
	private static void buildListExcludingType(final int type) {
		for (int i = 0; i < itemSlots.length; ++i) {
			itemSlots[i] = -1;
		}
		itemCount = 0;
		for (int k = 0; k < Chaser.shortSlots.length; ++k) {
			if (Chaser.shortSlots[k][0] != -1) {
				final int freeSlot = findFreeSlot();
				if (Chaser.shortSlots[k][1] != type) {
					if (freeSlot != -1) {
						itemSlots[freeSlot] = k;
					}
					++itemCount;
				}
			}
		}
	}

	/**
	 * For each id in order, every shopItems row whose column 0 equals that id is added, so
	 * itemSlots holds shopItems row numbers. A stock list of ids 4 and 2 gives the rows of item 4
	 * before those of item 2.
	 */
	private static void buildItemListById(final int[] ids) {
		for (int i = 0; i < itemSlots.length; ++i) {
			itemSlots[i] = -1;
		}
		itemCount = 0;
		for (int t = 0; t < ids.length; ++t) {
			for (int k = 0; k < ResourceLoader.shopItems.length; ++k) {
				if (ResourceLoader.shopItems[k][0] == ids[t]) {
					final int freeSlot = findFreeSlot();
					if (freeSlot != -1) {
						itemSlots[freeSlot] = k;
					}
					++itemCount;
				}
			}
		}
	}

	private static int findFreeSlot() {
		// Returns the first empty place of itemSlots, or -1 when all 160 are taken; the builders
		// then drop further matches but still count them.
		for (int i = 0; i < itemSlots.length; ++i) {
			if (itemSlots[i] == -1) {
				return i;
			}
		}
		return -1;
	}

	private static void drawCursorBar(final Graphics graphics, final int cursor) {
		graphics.setColor(16770180);
		int step = 0;
		int remainder = 0;
		// The scrollbar track is 66 pixels tall at x 164, starting at y 84. Each position gets 66
		// / itemCount pixels, and every position after the first is pushed down by the remainder
		// so the last one reaches the bottom. For 4 items, the step is 16 and the remainder 2, so
		// cursor 3 sits at 84 + 48 + 2 = 134 and ends at 150, the end of the track. An empty list
		// draws a zero-height bar.
		if (itemCount != 0) {
			step = 66 / itemCount;
			remainder = 66 % itemCount;
		}
		if (cursor == 0) {
			graphics.fillRect(164, 84 + step * cursor, 5, step);
		}
		else {
			graphics.fillRect(164, 84 + step * cursor + remainder, 5, step);
		}
	}

	private static void drawNumber(final Graphics graphics, final int value, final int x, final int y, final int digitWidth, final int digitHeight, final Image image) {
		// Negative values draw nothing. Each decimal digit selects the frame of the same number
		// through MapView.drawImageFrame, and digits advance by digitWidth - 1, so neighbouring
		// digits overlap by one pixel.
		if (value >= 0) {
			final String digits = String.valueOf(value);
			for (int i = 0; i < digits.length(); ++i) {
				MapView.drawImageFrame(graphics, i * (digitWidth - 1) + x, y, digitWidth, digitHeight, Integer.parseInt(digits.substring(i, i + 1)), image);
			}
		}
	}

	static void drawShadowText(final Graphics graphics, final String s, final int x, final int y, final int color, final int anchor) {
		// Opens the clip to the full device screen and sets the small font, leaving both on the
		// Graphics for later draws. The text is drawn in colour 0 one pixel down and to the right,
		// then in color on top.
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		graphics.setFont(World.smallFont);
		graphics.setColor(0);
		graphics.drawString(s, x + 1, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(s, x, y, anchor);
	}

	private static void setSubState(int state) {
		subState = state;
	}

	private static void setBagState(final int bagState) {
		Effects.bagState = bagState;
	}

	private static void setRecordState(final int recordState) {
		Effects.recordState = recordState;
	}

	private static void setShopState(final int shopState) {
		Effects.shopState = shopState;
	}
}
