/*
 * Scripts one battle unit's skill animation frame by frame. BattleUnit.skillSlot picks the skill
 * and ResourceLoader.tickCount the step within it. On frame 0 positionCursor moves the acting
 * hero, World.heroes[cursorIndex], relative to the target enemy. On the second-to-last frame
 * updateScene lands the hit or spawns ActionSprite effects and deducts the step's magic cost, and
 * spawnRageEffect plays the rage effect. updateScene then returns the unit home, waiting while
 * certain effect kinds are still running.
 */
package legend;

/**
 * Per-frame skill animation script for a battle unit.
 * Manages cursor movement, spell effects, and combat state transitions.
 */
public class StageController implements TrapConstants {
	World ctx = Sprite.world;
	BattleUnit unit;
	/**
	 * Shared by every controller; when false, cursor moves and skill effects are skipped, but
	 * units still return home.
	 */
	static boolean active = true;

	public StageController(BattleUnit unit) {
		this.unit = unit;
	}

	/**
	 * Fires on the second-to-last frame, clearing rage and spawning one camera-relative effect per
	 * skill slot; unlike updateScene it ignores active.
	 */
	void spawnRageEffect() {
		if (unit.frame == unit.getLastFrameIndex() - 1) {
			unit.rage = 0;
			switch (BattleUnit.skillSlot) {
				default:
					break;

				case 0:
					ActionSprite.spawn(
							MapView.cameraX + SCREEN_WIDTH,
							MapView.cameraY + ResourceLoader.fightPositions[1] + 20,
							0, 0, -1, 0, 0, -1, 0);
					break;

				case 1:
					ActionSprite.spawn(
							MapView.cameraX + ResourceLoader.fightPositions[0],
							MapView.cameraY + 0,
							3, 0, -1, 0, 4, -1, 3);
					break;

				case 2:
					ActionSprite.spawn(
							MapView.cameraX + 103,
							MapView.cameraY + 181,
							6, 0, -1, 0, 0, -1, 6);
					break;
			}
		}
	}

	void positionCursor() {
		// Runs only on frame 0, so each step's placement happens once per animation.
		if (unit.frame == 0 && active) {
			Sprite target = World.enemies[Combatant.enemyIndex];
			Sprite cursor = World.heroes[ResourceLoader.cursorIndex];
			switch (BattleUnit.skillSlot) {
				default:
					break;

				case 0:
					switch (ResourceLoader.tickCount) {
						default:
							break;

						case 0:
							// Slot 0 steps move the hero 40 pixels left and align it with the
							// target's y, 10 pixels higher on step 1.
							cursor.x -= 40;
							cursor.y = target.y;
							ActionSprite.lastKind = -1;
							break;

						case 1:
							cursor.x -= 40;
							cursor.y = target.y - 10;
							break;
					}
					break;

				case 1:
					switch (ResourceLoader.tickCount) {
						case 1:
							BattleUnit.idleFlag = false;
							// Step 1 also clears idleFlag, spawns kind 4 at the hero's spot, then
							// lifts the hero 84 pixels.
							ActionSprite.spawn(
									cursor.x, cursor.y,
									4, 0, -1, 0, 0, -1, 4);
							cursor.y -= 84;
							break;

						case 2:
							cursor.x = World.heroes[0].x - 50;
							cursor.y = World.heroes[0].y;
							break;

						case 3:
							cursor.x = target.x + 70;
							cursor.y = target.y;
							break;

						case 4:
							cursor.x = World.heroes[0].x - 30;
							cursor.y = World.heroes[0].y;
							break;

						case 0:
							cursor.x = target.x + 70;
							cursor.y = target.y;
							// Resetting lastKind lets updateScene's return home follow the frame
							// count instead of an earlier effect.
							ActionSprite.lastKind = -1;
							break;
					}
					break;

				case 2:
					switch (ResourceLoader.tickCount) {
						case 0:
							// Slot 2 places the hero 20 or 30 pixels right of the target's far
							// edge.
							cursor.x = target.x + target.width + 20;
							cursor.y = target.y;
							break;

						case 1:
							cursor.x = target.x + target.width + 30;
							cursor.y = target.y;
							break;
					}
					break;
			}
		}
	}

	/**
	 * Positions first, then runs the step's effect on the second-to-last frame, then decides when
	 * the unit goes home.
	 */
	void updateScene() {
		positionCursor();
		if (unit.frame == unit.getLastFrameIndex() - 1 && active) {
			Sprite cursor = World.heroes[ResourceLoader.cursorIndex];
			BattleUnit.enemyHitPending = true;
			switch (BattleUnit.skillSlot) {
				default:
					break;

				case 0:
					// Costs sit five per slot in World.costTable: slot 0 uses entries 0-4, slot 1
					// entries 5-9 and slot 2 entries 10-14. For example, slot 2 step 3 costs
					// costTable[13].
					int cost1 = World.costTable[ResourceLoader.tickCount];
					switch (ResourceLoader.tickCount) {
						default:
							break;

						case 0:
							BattleUnit.hitEnemy();
							break;

						case 1:
							ActionSprite.spawn(
									cursor.x + 100,
									cursor.y + 30,
									1, 0, -1, 0, 0, -1, 1);
							break;

						case 2:
							ActionSprite.spawn(
									World.enemies[0].x + 140,
									cursor.y - 20,
									2, 0, -1, 0, 0, -1, 2);
							break;

						case 3:
							ActionSprite.spawn(
									World.heroes[ResourceLoader.cursorIndex].x,
									World.heroes[ResourceLoader.cursorIndex].y,
									26, 0, 33, 0, 0, -1, 27);
							break;

						case 4:
							ActionSprite.spawn(
									cursor.x - 30,
									cursor.y,
									24, 0, 30, 0, 0, -1, 28);
							break;
					}
					// Slot 0 charges World.heroes[skillSlot], which is heroes[0] here, while slots
					// 1 and 2 charge this unit.
					World.heroes[BattleUnit.skillSlot].magic -= cost1;
					break;

				case 1:
					int cost2 = World.costTable[ResourceLoader.tickCount + 5];
					switch (ResourceLoader.tickCount) {
						case 3:
							ActionSprite.spawn(
									unit.x - 50,
									unit.y - 25,
									22, 0, -1, 0, 0, -1, 25);
							break;

						case 4:
							ActionSprite.spawn(
									unit.x - 10,
									unit.y - 22,
									23, 0, -1, 0, 0, -1, 26);
							break;

						case 0:
							BattleUnit.hitEnemy();
							break;

						case 2:
							ActionSprite.spawn(
									unit.x - 35,
									unit.y - 25,
									5, 0, -1, 0, 0, -1, 5);
							break;
					}
					unit.magic -= cost2;
					break;

				case 2:
					int cost3 = World.costTable[ResourceLoader.tickCount + 10];
					switch (ResourceLoader.tickCount) {
						default:
							break;

						case 2:
							// Step 2 drops the same effect 100 pixels above each of the three y
							// entries of fightPositions.
							ActionSprite.spawn(
									MapView.cameraX + ResourceLoader.fightPositions[0],
									MapView.cameraY + ResourceLoader.fightPositions[1] - 100,
									8, 0, -1, 0, 0, -1, 8);
							ActionSprite.spawn(
									MapView.cameraX + ResourceLoader.fightPositions[0],
									MapView.cameraY + ResourceLoader.fightPositions[3] - 100,
									8, 0, -1, 0, 0, -1, 8);
							ActionSprite.spawn(
									MapView.cameraX + ResourceLoader.fightPositions[0],
									MapView.cameraY + ResourceLoader.fightPositions[5] - 100,
									8, 0, -1, 0, 0, -1, 8);
							break;

						case 3:
							// Step 3 spawns an effect on each hero whose state is not 8, with the
							// last argument offset by the hero's index.
							for (int i = 0; i < World.heroes.length; ++i) {
								if (World.heroes[i].state != 8) {
									ActionSprite.spawn(
											World.heroes[i].x,
											World.heroes[i].y + 10,
											21, 0, -1, 0, 0, -1, 21 + i);
								}
							}
							break;

						case 4:
							ActionSprite.spawn(
									World.heroes[ResourceLoader.cursorIndex].x,
									World.heroes[ResourceLoader.cursorIndex].y + 10,
									21, 0, -1, 0, 0, -1, 24);
							break;

						case 0:
							BattleUnit.hitEnemy();
							break;

						case 1:
							ActionSprite.spawn(
									cursor.x - 80,
									cursor.y,
									7, 0, 24, 0, 0, -1, 7);
							break;
					}
					unit.magic -= cost3;
					break;
			}
		}

		// For these effect kinds the unit waits until ActionSprite is no longer active, then goes
		// home and jumps to its last frame. For any other kind it goes home once its animation
		// reaches the last frame.
		if (ActionSprite.lastKind == 4
				|| ActionSprite.lastKind == 5
				|| ActionSprite.lastKind == 1
				|| ActionSprite.lastKind == 7
				|| ActionSprite.lastKind == 25
				|| ActionSprite.lastKind == 26) {
			if (!ActionSprite.active) {
				unit.setPosition(unit.homeX, unit.homeY);
				unit.frame = unit.getLastFrameIndex();
				ActionSprite.lastKind = -1;
			}
		} else if (unit.frame == unit.getLastFrameIndex()) {
			unit.setPosition(unit.homeX, unit.homeY);
			ActionSprite.lastKind = -1;
		}
	}
}
