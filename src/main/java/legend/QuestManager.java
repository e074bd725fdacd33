/*
 * Runs the story quest chain. Each quest moves through questStates from 0 (not started) to 1
 * (active) to 2 (done). It is driven by rows of questTable, conditionTable, triggerTypes and
 * rewardTable that share one index. Callers report a player action through onAction, which first
 * completes active quests whose completion action matches, then, unless a completion dialog set
 * busy, starts not-started quests whose start action matches. An action type of -1 instead
 * auto-completes and auto-starts quests by matching negated action types against columns 8 and 12.
 * progress, armed and currentSlot are shared state that battles and NPC interactions update
 * between calls.
 */
package legend;

import javax.microedition.lcdui.Graphics;

/**
 * Quest system.
 * Manages quest columns, conditions, triggers, rewards, and progression.
 */
public class QuestManager implements TrapConstants {
	// Quest columns:
	// 1 start needs a trigger check (-1 none), 2 completion needs a condition check (-1 none),
	// 3 start action type, 4 completion action type, 5 start dialog,
	// 6 reminder dialog, 7 completion dialog, 8 auto-complete match value,
	// 9 reward item (-1 none), 12 auto-start match value
	public static final short[][] questTable = {
		{0, 1, 0, -99, -2, -99, -99, -99, 2, -1, 0, -1, -1},
		{0, 1, 0, -2, -3, -99, -99, -99, 3, -1, 0, -1, 2},
		{0, 1, 0, -3, -5, -99, -99, -99, 5, -1, 0, -1, 3},
		{0, 1, 0, -5, -6, -99, -99, -99, 6, -1, 1, -1, 5},
		{0, 1, 0, -6, -8, -99, -99, -99, 8, -1, 0, -1, 6},
		{0, 1, 0, -8, -10, -99, -99, -99, 10, -1, 0, -1, 8},
		{0, 1, 0, -10, -11, -99, -99, -99, 11, -1, 0, -1, 10},
		{0, 1, 0, -11, -13, -99, -99, -99, 13, -1, 0, -1, 11},
		{0, 1, 0, -13, -14, -99, -99, -99, 14, -1, 2, -1, 13},
		{0, 1, 0, -14, -15, -99, -99, -99, 15, -1, 0, -1, 14},
		{0, 1, 0, -15, -17, -99, -99, -99, 17, -1, 0, -1, 15},
		{0, 1, 0, -17, -18, -99, -99, -99, 18, -1, 0, -1, 17},
		{0, 1, 0, -18, -20, -99, -99, -99, 20, -1, 0, -1, 18},
		{0, 1, 0, -20, -21, -99, -99, -99, 21, -1, 0, -1, 20},
		{0, 1, 0, -21, -23, -99, -99, -99, 23, -1, 0, -1, 21},
		{0, 1, 0, -23, -24, -99, -99, -99, 24, -1, 0, -1, 23},
		{0, 1, 0, -24, -26, -99, -99, -99, 26, -1, 0, -1, 24},
		{0, 1, 0, -26, -27, -99, -99, -99, 27, -1, 0, -1, 26},
		{0, 1, 0, -27, -99, -99, -99, -99, -1, -1, 0, -1, 27}
	};
	/**
	 * Column 0 picks the start trigger used by checkTrigger, and type 0 passes once the previous
	 * quest is done; column 1 is not read in this class.
	 */
	private static final byte[][] triggerTypes = {
		{0, -1}, {0, -1}, {0, -1}, {0, -1}, {0, -1},
		{0, -1}, {0, -1}, {0, -1}, {0, -1}, {0, -1},
		{0, -1}, {0, -1}, {0, -1}, {0, -1}, {0, -1},
		{0, -1}, {0, -1}, {0, -1}, {0, -1}
	};
	/**
	 * Columns are condition type, target value and minimum count. Type 5 compares column 1 with
	 * Achievements.currentStage, the last story event, so the last row, with -1, never passes by
	 * stage.
	 */
	public static final byte[][] conditionTable = {
		{5, 2, -1}, {5, 3, -1}, {5, 5, -1}, {5, 6, -1},
		{5, 8, -1}, {5, 10, -1}, {5, 11, -1}, {5, 13, -1},
		{5, 14, -1}, {5, 15, -1}, {5, 17, -1}, {5, 18, -1},
		{5, 20, -1}, {5, 21, -1}, {5, 23, -1}, {5, 24, -1},
		{5, 26, -1}, {5, 27, -1}, {5, -1, -1}
	};
	/**
	 * Column 0 is the reward kind giveReward switches on (1 gold, 2 repeated item, 3 single item
	 * or, for item 0, the full shop set; other kinds add nothing), column 1 the gold amount or
	 * item count. Every row here uses kind -1, so giveReward only records the item and count.
	 */
	private static final short[][] rewardTable = {
		{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0},
		{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0},
		{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}, {-1, 0},
		{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}
	};

	/**
	 * Raised when a quest changes state (the condition-checked and trigger-checked paths skip it
	 * for quest 8); reset only by callers through setDirty.
	 */
	private static boolean dirty;
	/**
	 * True once a completion dialog opened during completeQuests; onAction then skips startQuests
	 * so no start dialog replaces it, and clears the flag afterwards.
	 */
	private static boolean busy;
	/**
	 * Quest shown by drawTaskBanner and tested by advanceProgress and checkCurrentCondition; set
	 * when a quest starts through a trigger, not when one completes.
	 */
	private static int currentQuest;

	/**
	 * Index into World.cartoons[0] of the object being interacted with; its npcId and dialogueId
	 * choose fallback dialogs and event flags.
	 */
	private static int currentSlot;
	/**
	 * Counter for condition type 3, and repeat count for slot releases in checkTrigger and
	 * checkCondition type 1; zeroed by resetProgress.
	 */
	private static int progress;
	/**
	 * Condition type 2 passes while this is true; resetProgress clears it.
	 */
	private static boolean armed;
	/**
	 * Story flag set by advanceProgress when the counter quests reach their target: 1 for quest 3,
	 * 0 for quest 13.
	 */
	static int storyFlag;
	/**
	 * One state per questTable row: 0 not started, 1 active, 2 done.
	 */
	static byte[] questStates = new byte[19];

	static boolean getBusy() {
		return busy;
	}

	static boolean getArmed() {
		return armed;
	}

	static boolean getDirty() {
		return dirty;
	}

	static int getCurrentQuest() {
		return currentQuest;
	}

	static int getProgress() {
		return progress;
	}

	static int getCurrentSlot() {
		return currentSlot;
	}

	static void setBusy(boolean b) {
		busy = b;
	}

	static void setArmed(boolean b) {
		armed = b;
	}

	static void setDirty(boolean d) {
		dirty = d;
	}

	static void setCurrentQuest(int questId) {
		currentQuest = questId;
	}

	static void setProgress(int v) {
		progress = v;
	}

	static void setCurrentSlot(int slotIdx) {
		currentSlot = slotIdx;
	}

	/**
	 * Polls the current quest's condition without an action: type 0 always passes, type 4 returns
	 * false without calling checkCondition (which would open screen 6), and every other type goes
	 * to checkCondition with -1, so no slots are released.
	 */
	static boolean checkCurrentCondition() {
		if (QuestManager.conditionTable[QuestManager.getCurrentQuest()][0] == 0)
			return true;
		if (QuestManager.conditionTable[QuestManager.getCurrentQuest()][0] != 4)
			return QuestManager.checkCondition(QuestManager.getCurrentQuest(), -1);
		return false;
	}

	// Draws the banner with the current quest's status or reward
	static void drawTaskBanner(Graphics g) {
		// x anchors the text; the image strips start 8 pixels above y.
		int x = 88;
		int y = 90;
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		// Draws the top 22 rows of the banner image, then its bottom 6 rows directly under them,
		// giving a 28-pixel banner whatever the image's height.
		ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.transImages[1].getWidth(), 22, 0, y - 8, ResourceLoader.transImages[1]);
		ResourceLoader.drawImageClipped(g, 0, ResourceLoader.transImages[1].getHeight() - 6, ResourceLoader.transImages[1].getWidth(), 6, 0, (y - 8) + 22, ResourceLoader.transImages[1]);
		// Active quests show their help text from World.helpTexts[0]; quest 0 gets the opening
		// label, later quests the update label.
		if (QuestManager.questStates[currentQuest] == 1) {
			if (currentQuest == 0)
				World.drawShadowText(g, "当前任务:" + World.helpTexts[0][QuestManager.getCurrentQuest()], x, y, 0xa058e8, 17);
			else
				World.drawShadowText(g, "任务更新:" + World.helpTexts[0][QuestManager.getCurrentQuest()], x, y, 0xa058e8, 17);
		} else if (QuestManager.questStates[currentQuest] == 2) {
			// Completed quests with a reward item announce it: quest 0 shows a fixed weapon
			// message, kind 1 shows the gold amount, and other kinds use the item and count
			// giveReward stored in ResourceLoader.
			if (QuestManager.questTable[currentQuest][9] != -1)
				if (currentQuest == 0)
					World.drawWrappedText(g, "得到武器", x, y, 11, 17);
				else
					switch (rewardTable[currentQuest][0]) {
						default:
							World.drawWrappedText(g, "得到" + ResourceLoader.equipNames[ResourceLoader.rewardItem] + "*" + ResourceLoader.rewardCount, x, y, 11, 17);
							break;

						case 1:
							World.drawWrappedText(g, "得到" + rewardTable[currentQuest][1] + "金钱", x, y, 11, 17);
							break;
					}
			else
				World.drawWrappedText(g, "任务完成", x, y, 11, 17);
		}
	}

	static void renderIdle(Graphics g) {}

	/**
	 * Counts one step toward the current quest's counter condition.
	 */
	static void advanceProgress() {
		// Only an active current quest with a counter condition (type 3) counts; otherwise nothing
		// changes.
		if (questStates[getCurrentQuest()] == 1) {
			if (conditionTable[getCurrentQuest()][0] == 3) {
				progress++;
				// Marks the event flag for the object in the current slot; the object's npcId
				// is offset by 29, so values under 29 would index out of range.
				World.flags[World.cartoons[0][getCurrentSlot()].npcId - 29] = 1;

				// progress keeps its value until resetProgress, so later calls keep counting and
				// set the flag again.
				if (progress >= conditionTable[getCurrentQuest()][2]) {
					if (getCurrentQuest() == 3)
						storyFlag = 1;
					else if (getCurrentQuest() == 13)
						storyFlag = 0;
					return;
				}
			}
		}
	}

	/**
	 * Handles an action of the given type: completes matching active quests,
	 * then starts new ones unless a completion dialog was queued.
	 */
	static void onAction(int actionType) {
		// Completion runs first so a quest finished by this action can let the next one start in
		// the same call, since starting requires the previous quest to be done.
		completeQuests(actionType);
		if (!getBusy()) {
			startQuests(actionType);
		}
		// busy lasts only for one onAction call.
		setBusy(false);
	}

	/**
	 * With a real action type, a quest whose completion action (column 4) matches is completed,
	 * after checkCondition when column 2 is not -1; on a failed check the player gets the reminder
	 * or the NPC's own dialog. With -1 only the auto-complete branch below applies.
	 */
	private static void completeQuests(int type) {
		for (int i = 0; i < questTable.length; ++i) {
			if (questStates[i] != 1)
				continue;

			if (type != -1) {
				if (questTable[i][4] == type) {
					if (questTable[i][2] != -1) {
						if (checkCondition(i, type)) {
							questStates[i] = 2;
							if (i != 8) {
								setDirty(true);
							}
							resetProgress();

							// Dialogs open only when World.checkCollision(true) passes; the state
							// change and reward happen either way.
							if (questTable[i][7] != -1 && World.checkCollision(true)) {
								World.startDialogue(1, questTable[i][7]);
								World.setScreen(6);
								setBusy(true);
							}
							if (questTable[i][9] != -1)
								giveReward(i);
						} else if (questTable[i][6] != -1) {
							if (questTable[i][3] == type && World.checkCollision(true)) {
								World.startDialogue(1, questTable[i][6]);
								World.setScreen(6);
							} else {
								if (World.checkCollision(true)) {
									if (i == 5)
										World.startDialogue(1, 16);
									else
										World.startDialogue(1, World.cartoons[0][getCurrentSlot()].dialogueId);
								}
								// Screen 6 is set here even when no dialog was started.
								World.setScreen(6);
							}
						}
					} else {
						// Column 2 of -1 means no condition, so the matching action alone
						// completes the quest; quest 8 is not exempt from dirty on this path.
						questStates[i] = 2;
						setDirty(true);
						if (questTable[i][7] != -1 && World.checkCollision(true)) {
							World.startDialogue(1, questTable[i][7]);
							World.setScreen(6);
							setBusy(true);
						}
						if (questTable[i][9] != -1) {
							giveReward(i);
						}
					}
				} else if (questTable[i][3] == type && World.checkCollision(true)) {
					// Action matches the start action of a quest that is already active, so its
					// reminder dialog plays again.
					World.startDialogue(1, questTable[i][6]);
					World.setScreen(6);
				} else if (World.checkCollision(true)) {
					// For npcId 48 and 49 the dialog depends on the selected cell, in groups of
					// six. For example, cell 7 gives (7-1)/6 = 1, so dialog 4 or 13.
					if (World.cartoons[0][getCurrentSlot()].npcId == 48) {
						World.startDialogue(2, 3 + (MapView.getSelectedCell() - 1) / 6);
					} else if (World.cartoons[0][getCurrentSlot()].npcId == 49) {
						World.startDialogue(2, 12 + (MapView.getSelectedCell() - 1) / 6);
					} else {
						World.startDialogue(1, World.cartoons[0][getCurrentSlot()].dialogueId);
					}

					World.setScreen(6);
				}
			} else if (questStates[i] == 1
					&& questTable[i][4] <= 0
					&& Math.abs(questTable[i][4]) == questTable[i][8]
					&& checkCondition(i, type)) {
				// Auto-completion for type -1. Row 0 has column 4 = -2 and column 8 = 2, so it
				// completes once its stage condition passes. The last row's -99 never equals its
				// -1.
				questStates[i] = 2;
				setDirty(true);
				resetProgress();
			}
		}
	}

	/**
	 * Scans from row 1, so row 0 is never started here. The scan returns at the first not-started
	 * quest whose predecessor is still active.
	 */
	private static void startQuests(int type) {
		for (int i = 1; i < questTable.length; ++i) {
			if (questStates[i] != 0)
				continue;
			if (i != 0 && questStates[i - 1] == 1)
				return;
			if (type != -1) {
				if (questTable[i][3] == type) {
					if (questTable[i][1] != -1) {
						// checkTrigger requires the previous quest to be done; if it is not, the
						// NPC's own dialog plays instead.
						if (checkTrigger(i)) {
							questStates[i] = 1;
							setCurrentQuest(i);
							if (i != 8)
								setDirty(true);

							if (questTable[i][5] != -1 && World.checkCollision(true)) {
								World.startDialogue(1, questTable[i][5]);
								World.setScreen(6);
							}
						} else if (World.checkCollision(true)) {
							World.startDialogue(1, World.cartoons[0][getCurrentSlot()].dialogueId);
							World.setScreen(6);
						}
					} else {
						// Column 1 of -1 means no trigger check, so the matching action starts the
						// quest; currentQuest is not updated on this path.
						questStates[i] = 1;
						setDirty(true);
						if (questTable[i][5] != -1 && World.checkCollision(true)) {
							World.startDialogue(1, questTable[i][5]);
							World.setScreen(6);
						}
					}
				} else if (World.checkCollision(true)) {
					// An action that doesn't match this quest's start action falls back to the
					// NPC's dialog.
					World.startDialogue(1, World.cartoons[0][getCurrentSlot()].dialogueId);
					World.setScreen(6);
				}
			} else if (questStates[i - 1] == 2
					&& questTable[i][3] <= 0
					&& Math.abs(questTable[i][3]) == questTable[i][12]
					&& questTable[i][1] != -1
					&& checkTrigger(i)) {
				// Auto-start for type -1. Row 1 has column 3 = -2 and column 12 = 2, so it starts
				// once quest 0 is done and the trigger passes. Screen 16 is shown instead of a
				// dialog.
				questStates[i] = 1;
				setCurrentQuest(i);
				setDirty(true);
				World.setScreen(16);
			}
		}
	}

	private static void resetProgress() {
		progress = 0;
		armed = false;
		// Clears questGoalMet together with the counters so a finished battle does not
		// count toward the next quest.
		Combatant.questGoalMet = false;
	}

	/**
	 * Stores item and count for drawTaskBanner before paying out, so the banner has values even
	 * for kinds that add nothing.
	 */
	static void giveReward(int questIdx) {
		ResourceLoader.rewardItem = questTable[questIdx][9];
		ResourceLoader.rewardCount = rewardTable[questIdx][1];
		switch (rewardTable[questIdx][0]) {
			default:
				break;

			case 1:
				Chaser.addGold(rewardTable[questIdx][1]);
				break;

			case 2:
				// Adds the item rewardCount times using its shop row: columns 1 and 2 and the last
				// column.
				for (int i = 0; i < ResourceLoader.rewardCount; ++i) {
					Chaser.addItem(
							ResourceLoader.rewardItem,
							ResourceLoader.shopItems[ResourceLoader.rewardItem][1],
							ResourceLoader.shopItems[ResourceLoader.rewardItem][2],
							ResourceLoader.shopItems[ResourceLoader.rewardItem][ResourceLoader.shopItems[ResourceLoader.rewardItem].length - 1],
							true,
							-1);
				}
				break;

			case 3:
				// Item 0 under kind 3 grants three of each of the first 145 shop rows, passing
				// false where the single-item paths pass true.
				if (questTable[questIdx][9] == 0) {
					for (int i = 0; i < 145; ++i) {
						for (int n = 0; n < 3; ++n) {
							Chaser.addItem(
									ResourceLoader.shopItems[i][0],
									ResourceLoader.shopItems[i][1],
									ResourceLoader.shopItems[i][2],
									ResourceLoader.shopItems[i][ResourceLoader.shopItems[i].length - 1],
									false,
									-1);
						}
					}
				} else {
					Chaser.addItem(
							ResourceLoader.rewardItem,
							ResourceLoader.shopItems[ResourceLoader.rewardItem][1],
							ResourceLoader.shopItems[ResourceLoader.rewardItem][2],
							ResourceLoader.shopItems[ResourceLoader.rewardItem][ResourceLoader.shopItems[ResourceLoader.rewardItem].length - 1],
							true,
							-1);
				}
				break;
		}
	}

	/**
	 * Only trigger type 0 is handled; any other type fails.
	 */
	private static boolean checkTrigger(int questIdx) {
		switch (triggerTypes[questIdx][0]) {
			default:
				break;

			case 0:
				if (questStates[questIdx - 1] == 2) {
					// Starting quest 8 releases, with code 12, each slot that holds quest 7's
					// target type with at least its minimum count; each such slot is released
					// progress times.
					if (questIdx == 8) {
						for (int i = 0; i < Chaser.shortSlots.length; ++i) {
							if (Chaser.shortSlots[i][0] == conditionTable[7][1]
									&& Chaser.shortSlots[i][4] >= conditionTable[7][2]) {
								for (int j = 0; j < progress; ++j) {
									Chaser.releaseSlot(i, 12);
								}
							}
						}
					}
					return true;
				}
				break;
		}

		return false;
	}

	/**
	 * Tests one quest's completion condition by the type in conditionTable column 0. type is the
	 * action being handled, or -1 for a poll. Types 1 and 6 release slots only when type equals
	 * the quest's completion action. Type 4 never passes and instead may open screen 6.
	 */
	static boolean checkCondition(int questIdx, int type) {
		switch (conditionTable[questIdx][0]) {
			default:
				break;

			case 0:
				if (type != -1) {
					if (type == conditionTable[questIdx][1]) {
						return true;
					}
				}
				break;

			case 1:
				// Passes on the first slot whose item type equals column 1 and whose count (column
				// 4) reaches column 2. With the matching completion action, any quest but 7 first
				// has that slot released progress times.
				for (int i = 0; i < Chaser.shortSlots.length; ++i) {
					if (Chaser.shortSlots[i][0] != conditionTable[questIdx][1]
							|| Chaser.shortSlots[i][4] < conditionTable[questIdx][2])
						continue;

					if (type != -1) {
						if (type == questTable[questIdx][4] && questIdx != 7) {
							for (int j = 0; j < progress; ++j) {
								Chaser.releaseSlot(i, 12);
							}
							return true;
						}
						return true;
					} else {
						return true;
					}
				}
				break;

			case 2:
				if (armed)
					return true;
				break;

			case 3:
				// For example, a minimum of 3 passes after advanceProgress has counted three times
				// for this quest.
				if (progress >= conditionTable[questIdx][2])
					return true;
				break;

			case 4:
				if (World.screenId == 0) {
					if (questIdx == 8)
						World.startDialogue(1, 26);
					World.setScreen(6);
				}
				break;

			case 5:
				// Every row here uses type 5; row 0 passes when currentStage is 2.
				if (conditionTable[questIdx][1] == Achievements.currentStage)
					return true;
				break;

			// All four slot types must reach their minimum counts
			case 6: {
				byte[] targetTypes = { 57, 68, 44, 51 };
				byte[] minCounts = { 10, 10, 10, 10 };
				int[] slotIndices = new int[targetTypes.length];
				// matchCount gains one for each slot-type pair meeting its minimum, and
				// slotIndices keeps the last slot found for each type.
				int matchCount = 0;
				for (int i = 0; i < Chaser.shortSlots.length; ++i) {
					for (int n = 0; n < targetTypes.length; ++n) {
						if (Chaser.shortSlots[i][0] != targetTypes[n]
								|| Chaser.shortSlots[i][4] < minCounts[n])
							continue;
						slotIndices[n] = i;
						++matchCount;
					}
				}

				if (matchCount >= targetTypes.length) {
					// Releases ten of each type, one call with code 11 per unit, only when the
					// action is the completion action.
					if (type != -1 && type == questTable[questIdx][4]) {
						for (int index = 0; index < targetTypes.length; ++index) {
							for (int j = 0; j < minCounts[index]; ++j) {
								Chaser.releaseSlot(slotIndices[index], 11);
							}
						}
					}
					return true;
				}
				break;
			}
		}

		return false;
	}
}
