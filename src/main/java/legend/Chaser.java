/*
 * Makes party members follow a leader by replaying its recorded path, and keeps the shared item
 * tables, a step counter and the camera. Each render, the leader, players[0], writes its x, y,
 * facing and state into savedStates at its own trailIndex. Every actor then copies the row at its
 * own trailIndex, and followers' indices trail the leader's by World.spacing. applyCommand stores
 * a requested mode, facing and target direction; tickFrame applies the mode through setState; act
 * then checks trigger areas and moves, slides along walls or starts encounters. initState must run
 * before addItem, releaseSlot and findFreeSlot, because they treat -1 in column 0 as an empty row.
 */
package legend;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 跟随行为：记录领队的轨迹并让队员沿轨迹移动，同时处理避障、触发区域和物品记录
 */
public class Chaser extends WalkerBase
{
	/**
	 * Three rows of 15 ints; initState sets every entry to -1 and then column 0 of row i to 11 +
	 * 10 * i, giving 11, 21 and 31.
	 */
	static int[][] slots = new int[][] {
			{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 } };
	/**
	 * Shared counter: spawn overwrites it, addGold adds to it and spendGold subtracts from it,
	 * with no bound checked.
	 */
	static int stepTotal = 0;

	/**
	 * Rows are [id, level, px, py, count] for items below level 11; id -1 marks a free row once
	 * initState has run.
	 */
	static int[][] shortSlots = new int[20][5];
	/**
	 * Column 0 is the id, 1 the level, 2 and 3 px and py, 4 to 9 are copied from
	 * ResourceLoader.shopItems, and 15 is the stack count; id -1 marks a free row.
	 */
	static int[][] longSlots = new int[160][16];
	// 当前的目标方向，-1 表示没有
	private static int targetDir = -1;
	/**
	 * Ring buffer of leader snapshots, each row [x, y, facing, state]; it must be allocated before
	 * resetTrail or renderFrame runs.
	 */
	static int[][] savedStates;
	/**
	 * Row of savedStates this actor reads in renderFrame; for players[0] it is also the row
	 * written.
	 */
	int trailIndex;
	/**
	 * Three records of ruleStride shorts: scene cell, four rectangle values passed to the
	 * collision tests, and a quest index. For example, rule 2 is cell 24, rectangle 136, 340, 80,
	 * 50 and quest 8.
	 */
	static final short[] rules =
	{ 2, 176, 58, 46, 60, 0, 12, 404, 232, 50, 90, 3, 24, 136, 340, 80, 50, 8 };
	static int ruleStride = 6;
	/**
	 * Set by setState (true in state 3, false in state 1) and read by applyCommand to ignore turns
	 * while moving.
	 */
	static boolean walking = false;
	// Frames the leader has stood still (counted in act, zeroed in stepTowardTarget).
	static int idleTicks;

	/**
	 * 初始化演员状态
	 */
	public Chaser(int animSet, int trailIndex)
	{
		// Only sets the animation set, trail slot, 8x8 size and live flags; position and world
		// binding are left to spawn.
		this.animSet = animSet;
		this.trailIndex = trailIndex;
		tracking = true;
		alive = true;
		this.width = 8;
		this.height = 8;
		frameDelay = 0;
		velX = velY = 0;
	}

	public Chaser()
	{
		animSet = 0;
	}

	/**
	 * Setting both state and mode to 1 keeps tickFrame from calling setState on the next tick, and
	 * copying frameOffset into nextFacing keeps the facing when setState runs later.
	 */
	void spawn(int x, int y, int frameOffset, int stepTotal)
	{
		bindWorld(world);
		this.x = x;
		this.y = y;
		Chaser.stepTotal = stepTotal;
		width = 8;
		height = 8;
		tracking = true;
		alive = true;
		this.frameOffset = frameOffset;
		nextFacing = frameOffset;
		state = 1;
		mode = 1;
		frameDelay = 0;
		velX = velY = 0;
	}

	/**
	 * Keeps position and state, and sets ResourceLoader.pendingRefresh.
	 */
	void clearState()
	{
		bindWorld(world);
		ResourceLoader.pendingRefresh = true;
		width = 8;
		height = 8;
		tracking = true;
		alive = true;
		frameDelay = 0;
		velX = velY = 0;
	}

	/**
	 * 清空轨迹记录，并把所有队员放到领队的位置
	 */
	static void resetTrail()
	{
		for (int r = 0; r < savedStates.length; r++)
		{
			for (int c = 0; c < savedStates[c].length; c++)
			{
				savedStates[r][c] = 0;
			}
		}

		// World.players must hold at least World.unitCount actors; every member is stacked on the
		// leader and set idle.
		for (int k = 0; k < World.unitCount; k++)
		{

			// Each member starts spacing slots behind the previous one. For example, with
			// spacing 5 the members read slots 0, 5 and 10, so each follower lags its predecessor
			// by 5 recorded frames.
			World.players[k].trailIndex = World.spacing * k;
			World.players[k].state = 1;
			World.players[k].x = World.players[0].x;
			World.players[k].y = World.players[0].y;

		}
	}

	/**
	 * 添加物品的数据到记录中
	 */
	static boolean addItem(int id, int level, int px, int py, boolean useFlag,
			int slotHint)
	{
		// Levels below 11 go into shortSlots; all other levels go into longSlots.
		if (level < 11)
		{
			int freeSlot = -1;
			// A row with the same id just gains one count; otherwise the first empty row is
			// remembered. After initState, adding id 4 raises row 1's count from 3 to 4, and
			// adding id 7 fills row 2 with count 1.
			for (int k = 0; k < shortSlots.length; k++)
			{
				if (shortSlots[k][0] == id)
				{
					shortSlots[k][4]++;
					return true;
				}
				else if ((freeSlot == -1) && (shortSlots[k][0] == -1))
					freeSlot = k;
			}
			// Returns false when shortSlots has no empty row.
			if ((freeSlot == -1) || (shortSlots[freeSlot][0] != -1))
				return false;

			shortSlots[freeSlot][0] = id;
			shortSlots[freeSlot][1] = level;
			shortSlots[freeSlot][2] = px;
			shortSlots[freeSlot][3] = py;
			shortSlots[freeSlot][4] = 1;

			return true;
		}

		// The item is looked up before the duplicate check, so id must be a valid shopItems index
		// even for an item already held.
		int[] item = ResourceLoader.shopItems[id];
		// A repeated id only raises column 15; the new level, px, py and slotHint are not used.
		for (int k = 0; k < longSlots.length; k++)
		{
			if (longSlots[k][0] == id)
			{
				longSlots[k][15]++;
				return true;
			}

		}

		// A slotHint of -1 asks for the first free row; any other hint is used as given.
		if (slotHint == -1)
			slotHint = findFreeSlot();
		if (slotHint == -1)
			return false;
		
		longSlots[slotHint][0] = id;
		longSlots[slotHint][1] = level;
		longSlots[slotHint][2] = px;
		longSlots[slotHint][3] = py;
		longSlots[slotHint][4] = item[4];
		longSlots[slotHint][15] = 1;

		// Levels 11 to 15 copy shopItems columns 5 to 9; other levels copy only 5 to 7, and
		// columns 10 to 14 are left untouched.
		switch (level)
		{
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			longSlots[slotHint][5] = item[5];
			longSlots[slotHint][6] = item[6];
			longSlots[slotHint][7] = item[7];
			longSlots[slotHint][8] = item[8];
			longSlots[slotHint][9] = item[9];
			break;
		default:
			longSlots[slotHint][5] = item[5];
			longSlots[slotHint][6] = item[6];
			longSlots[slotHint][7] = item[7];
		}
		return true;
	}

	/**
	 * 找到空闲的位置
	 */
	static int findFreeSlot()
	{
		// Returns the first row whose id is -1, which relies on initState having filled the table,
		// since Java starts it at 0.
		for (int i = 0; i < longSlots.length; i++)
			if (longSlots[i][0] == -1)
				return i;
		return -1;
	}

	/**
	 * 卸载掉第x条记录
	 */
	static boolean releaseSlot(int slot, int level)
	{
		// Stacked entries lose one count; the last copy resets the whole row to -1, freeing it.
		// For example, a count of 3 becomes 2 and the row stays; an empty row returns false.
		if (level < 11)
		{
			if (shortSlots[slot][0] != -1)
			{
				if (shortSlots[slot][4] > 1)
				{
					shortSlots[slot][4]--;
					return true;
				}

				int max = shortSlots[slot].length;
				for (int k = 0; k < max; k++)
				{
					shortSlots[slot][k] = -1;
				}

				return true;
			}
			return false;
		}
		else if (longSlots[slot][0] != -1)
		{
			if (longSlots[slot][15] > 1)
			{
				longSlots[slot][15]--;
				return true;
			}
			else
			{

				int max = longSlots[slot].length;
				for (int k = 0; k < max; k++)
				{
					longSlots[slot][k] = -1;
				}

				return true;
			}
		}

		return false;
	}

	static void addGold(int amount)
	{
		stepTotal += amount;
	}

	/**
	 * 减少步数
	 */
	static void spendGold(int amount)
	{
		stepTotal -= amount;
	}

	/**
	 * Each call resets frame and velocity, so tickFrame calls it only when state differs from
	 * mode.
	 */
	public void setState(byte state)
	{
		this.state = state;

		// The new facing comes from nextFacing, which applyCommand sets. With screenId 10 the
		// walker keeps mode 3 but gets no velocity.
		frameOffset = nextFacing;
		mode = 1;
		frame = 0;
		velX = velY = 0;

		// State 3 sets velocity from facing (0 up, 1 down, 2 left, 3 right) using STEP_SIZES[0];
		// other states keep zero velocity.
		switch (this.state)
		{
		case 1:
			walking = false;
			break;
		case 3:
			walking = true;
			if (World.screenId == 10)
			{
				mode = 3;
			}
			else
			{
				switch (frameOffset)
				{
				case 0:
					velY = -STEP_SIZES[0];
					break;
				case 1:
					velY = STEP_SIZES[0];
					break;
				case 2:
					velX = -STEP_SIZES[0];
					break;
				case 3:
					velX = STEP_SIZES[0];
					break;
				}
			}
			break;
		}
	}

	/**
	 * Wraps frame to 0 after the last frame. In state 2 the post-decrement makes the frame wait:
	 * with waitTimer 35, the comparisons see 35 down to 0 (36 calls) before the 37th call advances
	 * the frame.
	 */
	void tickFrame()
	{
		if (frame < getLastFrameIndex())
		{
			if (state == 2)
			{
				if (waitTimer-- < 0)
					frame++;
			}
			else
			{
				frame++;
			}
		}
		else
		{
			frame = 0;
		}
		// mode holds the requested state, for example from applyCommand; the switch happens here
		// and rearms waitTimer at 35.
		if (state != mode)
		{
			waitTimer = 35;
			setState(mode);
		}
	}

	/**
	 * 根据当前状态进行相应的处理
	 */
	void act()
	{
		// tickFrame runs first so a pending mode change applies before this tick's movement.
		tickFrame();

		// 这两种场景状态下不做处理
		if ((World.screenId == 10) || (World.screenId == 15))
			return;

		switch (state)
		{
		case 1:
			// idleTicks only grows on screen 0.
			if (World.screenId == 0)
			{
				idleTicks++;
			}

			// When the first monster has animSet 1 and Trap.isInside accepts its speed delta, the
			// leader (not this actor) is shifted by that delta, facing dirFlag or this actor's
			// facing when dirFlag is -1.
			if ((World.monsters != null) && (World.monsters[0].animSet == 1)
					&& (Trap.isInside(World.monsters[0]
							.getDeltaX(World.monsters[0].speed), World.monsters[0]
							.getDeltaY(World.monsters[0].speed))))
			{
				World.players[0].moveBy(World.monsters[0]
						.getDeltaX(World.monsters[0].speed),
						World.monsters[0].getDeltaY(World.monsters[0].speed),
						World.monsters[0].dirFlag == -1 ? frameOffset
								: World.monsters[0].dirFlag);
			}
			else if ((World.monsters != null)
					&& (World.monsters[0].animSet == 1)
					&& (World.monsters[0].triggered)
					&& (World.monsters[0].pauseTimer == 0)
					&& (!ResourceLoader.isAreaWalkable(getBounds(false))))
			{

				World.players[0].moveBy(World.monsters[0]
						.getDeltaX(World.monsters[0].speed),
						World.monsters[0].getDeltaY(World.monsters[0].speed),
						World.monsters[0].dirFlag == -1 ? frameOffset
								: World.monsters[0].dirFlag);
			}
			break;
		case 3:
		{
			byte dx, dy;
			tryTriggers();
			// stepTowardTarget moves with the velocity left by setState or the previous tick; the
			// switch below only sets it for the next tick.
			stepTowardTarget();

			dx = STEP_SIZES[0];
			dy = STEP_SIZES[0];
			switch (frameOffset)
			{
			case 0:
				velX = 0;
				velY = -dy;
				break;
			case 1:
				velX = 0;
				velY = dy;
				break;
			case 2:
				velX = -dx;
				velY = 0;
				break;
			case 3:
				velX = dx;
				velY = 0;
				break;
			}
			break;
		}
		}

		// Monster hits are checked only while no group 1 NPC overlaps this actor.
		if (World.findCollidingNpc(this.getBounds(true), 1) == -1)
			World.checkMonsterHits();
	}

	// 检查当前场景的触发区域，满足条件时停下并启动对应脚本
	void tryTriggers()
	{
		// rules.length / ruleStride is 18 / 6 = 3 rules. A rule fires when findRuleValue gives a
		// value, the selected cell matches, and either collision test hits its rectangle.
		for (int ruleIndex = 0; ruleIndex < rules.length / ruleStride; ruleIndex++)
		{
			int value = findRuleValue(QuestManager.getCurrentQuest(), ruleIndex);
			if ((value == -1)
					|| (MapView.getSelectedCell() != rules[ruleIndex * ruleStride])
					|| (!World.playerCollides(
							rules[(ruleIndex * ruleStride) + 1],
							rules[(ruleIndex * ruleStride) + 2],
							rules[(ruleIndex * ruleStride) + 3],
							rules[(ruleIndex * ruleStride) + 4], true) && !World
								.collides(rules[(ruleIndex * ruleStride) + 1],
										rules[(ruleIndex * ruleStride) + 2],
										rules[(ruleIndex * ruleStride) + 3],
										rules[(ruleIndex * ruleStride) + 4],
										true)))
				continue;
			// Rule 2 while quest 6 is in state 1 shows message 5 on screen 15 instead of starting
			// a dialogue.
			if ((ruleIndex == 2)
					&& (QuestManager.questStates[6] == 1))
			{
				World.messageId = 5; World.setScreen(15);
				return;
			}
			// Stops the actor on its last frame, clears the target and opens dialogue 2 with the
			// rule's value on screen 6.
			velX = 0;
			velY = 0;
			frame = getLastFrameIndex();
			setState((byte) 1);
			targetDir = -1;
			World.startDialogue(2, value);
			World.setScreen(6);
		}
	}

	/**
	 * 找到某个分支任务的索引
	 * 
	 * @param questId
	 *            当前任务索引
	 * @param ruleIndex
	 *            规则索引号
	 * @return 脚本索引
	 */
	int findRuleValue(int questId, int ruleIndex)
	{
		// The checks run in order and each match overwrites value, so the last matching case wins;
		// -1 means no rule applies.
		short value = -1;
		if ((QuestManager.questStates[0] == 1)
				&& (ruleIndex == 0))
		{
			value = QuestManager.questTable[0][10];
		}
		if ((QuestManager.questStates[3] == 1)
				&& (ruleIndex == 1))
		{
			value = QuestManager.questTable[3][10];
		}
		if ((QuestManager.questStates[8] == 1)
				&& (ruleIndex == 2))
		{
			value = QuestManager.questTable[8][10];
		}
		// A rule with a quest index uses that quest's column 11 while the quest is not in state 2,
		// or always while the current quest is 16.
		if ((MapView.getSelectedCell() == rules[ruleIndex * ruleStride])
				&& (rules[ruleIndex * ruleStride + 5] != -1)
				&& ((QuestManager.questStates[rules[(ruleIndex * ruleStride) + 5]] != 2) || (QuestManager
						.getCurrentQuest() == 16))
				&& (QuestManager.questTable[rules[(ruleIndex * ruleStride) + 5]][11] != -1))
		{
			value = QuestManager.questTable[rules[(ruleIndex * ruleStride) + 5]][11];
		}
		// Once questId is in state 2 and the next quest is still 0, a rule without a quest index
		// uses the next quest's column 10, and a rule for quest 8 uses quest 8's column 11 until
		// quest 8 reaches state 2.
		if ((QuestManager.getCurrentQuest() < QuestManager.questStates.length - 1)
				&& (QuestManager.questStates[questId] == 2)
				&& (QuestManager.questStates[questId + 1] == 0)
				&& (QuestManager.questTable[questId + 1][10] != -1))
		{
			if (rules[(ruleIndex * ruleStride) + 5] == -1)
			{
				value = QuestManager.questTable[questId + 1][10];
			}
			else if ((rules[(ruleIndex * ruleStride) + 5] == 8)
					&& (QuestManager.questStates[8] != 2))
			{
				value = QuestManager.questTable[8][11];
			}
		}
		if ((QuestManager.questStates[6] == 1)
				&& (rules[(ruleIndex * ruleStride) + 5] == -1))
		{
			value = QuestManager.questTable[6][11];
		}
		return value;
	}

	void stepTowardTarget()
	{
		idleTicks = 0;
		// The leader moves by the monster's delta plus this actor's velocity, and the return skips
		// the collision checks below.
		if ((World.monsters != null) && (World.monsters[0].animSet == 1)
				&& (Trap.isInside(velX, velY)))
		{
			World.players[0].moveBy(World.monsters[0]
					.getDeltaX(World.monsters[0].speed) + velX,
					World.monsters[0].getDeltaY(World.monsters[0].speed) + velY,
					World.monsters[0].dirFlag == -1 ? frameOffset
							: World.monsters[0].dirFlag);
			return;
		}
		int guardIndex;
		// An enemy in group 1 that is not in state 2 starts a battle, unless the encounter
		// animation (panelA) is already playing. The enemy is removed and it starts at this position.
		if (((guardIndex = World.findCollidingNpc(this.getBounds(true), 1)) != -1)
				&& (World.cartoons[1][guardIndex].state != 2)
				&& (!World.panelAOpen))
		{
			setState((byte) 1);
			World.battleMode = World.cartoons[1][guardIndex].getEncounterType();
			World.selectedIndex = World.cartoons[1][guardIndex].getIndex();
			World.stageId = World.cartoons[1][guardIndex].npcId;
			World.cartoons[1][World.selectedIndex].alive = false;
			ActionSprite.restartAt(World.panelA, 25, x, y);
			System.out.println("碰撞到了敌人");
		}
		else if ((guardIndex = World.findCollidingNpc(this.getBounds(true), 0)) != -1)
		{
			setState((byte) 1);
			World.cartoons[0][guardIndex].setBusy(true);
			World.cartoons[0][guardIndex].setState((byte) 1);
		}
		else if ((World.monsters[0].animSet == 1)
				&& (World.monsters[0].triggered)
				&& (World.monsters[0].pauseTimer == 0)
				&& (!ResourceLoader.isAreaWalkable(getBounds(false))))
		{
			World.players[0].moveBy(World.monsters[0]
					.getDeltaX(World.monsters[0].speed),
					World.monsters[0].getDeltaY(World.monsters[0].speed),
					World.monsters[0].dirFlag == -1 ? frameOffset
							: World.monsters[0].dirFlag);
		}
		else if (ResourceLoader.isAreaWalkable(getBounds(true)))
		{
			move();
			if ((frameOffset != targetDir) && (targetDir != -1))
			{
				nextFacing = targetDir;
				setState((byte) 3);
			}
		}
		else if (!ResourceLoader.isAreaWalkable(getBounds(true)))
		{
			followWall();
		}
	}

	// 按当前速度移动
	public void move()
	{
		// Only the leader moves the camera, and not while the selected cell is 28.
		x += velX;
		y += velY;

		System.out.println("x = " + x + " y = " + y + " 场景 = "
				+ MapView.getSelectedCell());

		if (equals(World.players[0]) && (MapView.getSelectedCell() != 28))
		{
			clampCamera(frameOffset);
		}
	}

	public void moveBy(int dx, int dy, int dir)
	{
		x += dx;
		y += dy;
		// The camera is left alone on screen 10.
		if (World.screenId != 10)
			clampCamera(dir);
	}

	private void clampCamera(int dir)
	{
		// Map size in pixels is the tile count shifted left by 4, that is times 16; for example,
		// 40 columns give 640.
		int mapWidth = MapView.map[0].length << 4;
		int mapHeight = MapView.map.length << 4;

		// Centers the view 88 pixels left of x and 104 above y; x = 20 gives camX = -68, which the
		// clamp below raises to 0.
		int camY = y - 104;
		int camX = x - 88;
		int savedX = camX;
		int savedY = camY;

		if ((World.monsters != null) && (World.monsters[0].animSet == 1)
				&& (World.monsters[0].triggered))
		{
			if ((targetDir == 0) || (targetDir == 1))
			{
				camX = savedX;
				camY = y - 104;
			}
			else if ((targetDir == 2) || (targetDir == 3))
			{
				camX = x - 88;
				camY = savedY;
			}
			else
			{
				camX = savedX;
				camY = savedY;
			}
		}

		if (camX < 0)
			camX = 0;
		else if (camX > mapWidth - SCREEN_WIDTH)
			camX = mapWidth - SCREEN_WIDTH;

		if (camY < 0)
			camY = 0;
		else if (camY > mapHeight - SCREEN_HEIGHT)
			camY = mapHeight - SCREEN_HEIGHT;

		// The camera offsets are stored as shorts.
		MapView.cameraX = (short) camX;
		MapView.cameraY = (short) camY;
	}

	void renderFrame(Graphics g)
	{
		// trailIndex wraps to 0 once it passes the last row of savedStates, so the trail is a ring
		// buffer whose length is savedStates.length.
		if (trailIndex > (savedStates.length - 1))
			trailIndex = 0;

		if (World.players[0].trailIndex > (savedStates.length - 1))
			World.players[0].trailIndex = 0;

		// A negative trailIndex reads row 0.
		int i = trailIndex;
		if (i < 0)
			i = 0;

		// Followers tick their own animation here, but only for the entry that is this actor; the
		// leader ticks in act.
		for (int j = 1; j < World.players.length; j++)
		{
			if (equals(World.players[j]))
				World.players[j].tickFrame();

		}

		// The leader's current x, y, facing and state are written into the ring slot at its own
		// trailIndex before this actor reads its slot, so a member whose trailIndex equals the leader's
		// picks up this frame's position.
		savedStates[World.players[0].trailIndex][0] = World.players[0].x;
		savedStates[World.players[0].trailIndex][1] = World.players[0].y;
		savedStates[World.players[0].trailIndex][2] = World.players[0].frameOffset;
		savedStates[World.players[0].trailIndex][3] = World.players[0].state;
		x = savedStates[i][0];
		y = savedStates[i][1];

		frameOffset = savedStates[i][2];
		// An idle leader makes followers idle at once, even if their recorded row says walking.
		if (World.players[0].state == 1)
			mode = 1;
		else
			mode = (byte) savedStates[i][3];

		// Keeps frame within the frame count of the mode just copied.
		if (frame > getLastFrameIndex())
			frame = getLastFrameIndex();

		paintActor(g);
	}

	void advanceFrame()
	{
		// Moving this index and every follower's by one keeps the gaps between them. For example,
		// with spacing 5, indices 0, 5 and 10 become 1, 6 and 11.
		trailIndex++;

		for (int j = 1; j < World.players.length; j++)
		{
			World.players[j].trailIndex++;
		}
	}

	// 1~4 设置行走方向
	void applyCommand(int command)
	{
		// Commands 1 to 4 advance the trail before the walking check, so while walking left
		// (facing 2), command 1 advances the indices but does not turn.
		switch (command)
		{
		case 1:
			advanceFrame();
			// While walking, a direction command only takes effect if it matches the current
			// facing; the index has already been advanced either way.
			if (walking && (frameOffset != 0))
				return;
			mode = 3;
			nextFacing = 0;
			targetDir = 0;
			break;
		case 2:
			advanceFrame();
			if (walking && (frameOffset != 1))
				return;
			mode = 3;
			nextFacing = 1;
			targetDir = 1;
			break;
		case 3:
			advanceFrame();
			if (walking && (frameOffset != 2))
				return;
			mode = 3;
			nextFacing = 2;
			targetDir = 2;
			break;
		case 4:
			advanceFrame();
			if (walking && (frameOffset != 3))
				return;
			mode = 3;
			nextFacing = 3;
			targetDir = 3;
			break;
		case 5:
			// Command 5 stops the actor and passes World.activeEntity to World.updateEntity.
			mode = 1;
			velX = velY = 0;
			World.updateEntity(World.activeEntity);
			break;
		default:
			// Any other command stops movement and clears targetDir; a moving actor is also set to
			// stop on its last frame.
			if (state != 1)
			{
				mode = 1;
				frame = getLastFrameIndex();
			}
			velX = velY = 0;
			targetDir = -1;
		}
	}

	public boolean isWithinRadius(int cx, int cy, int size, int radius)
	{
		// Measures from (cx, cy - size/2). For example, x=10, y=10, cx=13, cy=18, size=8 gives
		// dx=-3 and dy=-4, so 25 <= 25 and radius 5 returns true.
		int dx = x - cx;
		int dy = y - (cy - (size / 2));
		return (dx * dx + dy * dy <= radius * radius);
	}

	short getFrameValue(int index)
	{
		return ResourceLoader.roleFrames[animSet][index][frame];
	}

	short[] getFrameRow(int row)
	{
		return ResourceLoader.actorFrames[animSet][row - 1];
	}

	short[] getPartData(int part, int imageId)
	{
		short[] partData = new short[4];
		// Reads four shorts starting at (|part| - 1) * 4; part -3 reads entries 8 to 11.
		int base = Math.abs(part) - 1;
		for (int k = 0; k < partData.length; k++)
			partData[k] = ResourceLoader.roleData[animSet][(base << 2) + k];
		return partData;
	}

	Image getPartImage(int index)
	{
		return ResourceLoader.actorImages[index];
	}

	int getFrameIndex(int code)
	{
		// Code 3 maps to 4, codes 0 to 2 map to 0, and others to -1.
		switch (code)
		{
		case 3:
			return 4;
		case 0:
		case 1:
		case 2:
			return 0;
		}
		return -1;
	}

	public void placeBeside(int otherX, int otherY, int otherWidth, int otherHeight)
	{
		// Places this actor on the side the facing points away from. For example, facing 2 with
		// otherX 100, otherWidth 16 and width 8 gives x = 100 + 8 + 4 + 1 = 113.
		if (frameOffset == 2)
		{
			x = otherX + (otherWidth >> 1) + (width >> 1) + 1;
		}
		else if (frameOffset == 3)
		{
			x = otherX - (otherWidth >> 1) - (width >> 1) - 1;
		}
		else if (frameOffset == 0)
		{
			y = otherY + height + 1;
		}
		else if (frameOffset == 1)
		{
			y = otherY - otherHeight - 1;
		}
		clampCamera(frameOffset);
	}

    /*
     * 初始化物品记录并设置初始数值
     */
    static void initState() {
        // Fills both item tables with -1 so id checks and findFreeSlot see empty rows.
        for(int i = 0;i<shortSlots.length;i++) for(int j = 0;j<shortSlots[i].length;j++) shortSlots[i][j]=-1;
        for(int i = 0;i<longSlots.length;i++) for(int j = 0;j<longSlots[i].length;j++) longSlots[i][j]=-1;

        try {
            for(int i = 0;i<slots.length;i++) for(int j = 0;j<slots[i].length;j++) slots[i][j]=-1;
        }catch(Exception e) { System.out.println(" array er : "+e); }

        for(int i = 0;i<slots.length;i++) slots[i][0]=11+i*10;

        // Stats are added, not set, so each call raises them again.
        World.heroes[0].magic += 14;
	   	World.heroes[0].maxMagic+= 5;
	   	World.heroes[0].attack += 1;
              
        World.heroes[1].magic += 19;
    	World.heroes[1].maxMagic += 8;
    	World.heroes[1].attack += 2;

        World.heroes[2].magic += 21;
        World.heroes[2].maxMagic += 10;
      	World.heroes[2].attack += 2;
        
        // Seeds two stacks: id 0 at level 1 and id 4 at level 2, each with count 3.
        shortSlots[0][0] = 0; shortSlots[0][1] = 1; shortSlots[0][2] = 0; shortSlots[0][3] = 145; shortSlots[0][4] = 3;
        shortSlots[1][0] = 4; shortSlots[1][1] = 2; shortSlots[1][2] = 0; shortSlots[1][3] = 149; shortSlots[1][4] = 3;
        return;
    }
    
    // 遇到障碍时根据周围格子沿墙滑动或对齐格子
    void followWall() {
		int tileX = x / MapView.TILE_SIZE;
		// The tile row is taken half the actor's height above y; border tiles return early so the
		// neighbour reads stay inside the map.
		int tileY = (y - (height / 2)) / MapView.TILE_SIZE;
		byte[] surroundingTiles = new byte[5];
		if ((tileY <= 0) || (tileX <= 0)
				|| (tileY >= MapView.map.length - 1)
				|| (tileX >= MapView.map[0].length - 1)) {
			return;
		}

		// Entries 0 to 2 are the three tiles ahead in targetDir, and 3 and 4 are the tiles on
		// either side; with targetDir -1 all stay 0.
		switch (targetDir) {
		case 0:
			surroundingTiles[0] = MapView.map[tileY - 1][tileX - 1];
			surroundingTiles[1] = MapView.map[tileY - 1][tileX];
			surroundingTiles[2] = MapView.map[tileY - 1][tileX + 1];
			surroundingTiles[3] = MapView.map[tileY][tileX - 1];
			surroundingTiles[4] = MapView.map[tileY][tileX + 1];
			break;
		case 1:
			surroundingTiles[0] = MapView.map[tileY + 1][tileX - 1];
			surroundingTiles[1] = MapView.map[tileY + 1][tileX];
			surroundingTiles[2] = MapView.map[tileY + 1][tileX + 1];
			surroundingTiles[3] = MapView.map[tileY][tileX - 1];
			surroundingTiles[4] = MapView.map[tileY][tileX + 1];
			break;
		case 2:
			surroundingTiles[0] = MapView.map[tileY - 1][tileX - 1];
			surroundingTiles[1] = MapView.map[tileY][tileX - 1];
			surroundingTiles[2] = MapView.map[tileY + 1][tileX - 1];
			surroundingTiles[3] = MapView.map[tileY - 1][tileX];
			surroundingTiles[4] = MapView.map[tileY + 1][tileX];
			break;
		case 3:
			surroundingTiles[0] = MapView.map[tileY - 1][tileX + 1];
			surroundingTiles[1] = MapView.map[tileY][tileX + 1];
			surroundingTiles[2] = MapView.map[tileY + 1][tileX + 1];
			surroundingTiles[3] = MapView.map[tileY - 1][tileX];
			surroundingTiles[4] = MapView.map[tileY + 1][tileX];
			break;
		}

		// When both ahead-diagonals are blocked, the actor stops if the tile straight ahead is
		// also blocked; otherwise it snaps to tileX * TILE_SIZE + width/2 (or the row for
		// left/right) to line up with the gap.
		if (isBlocked(surroundingTiles[0]) || isBlocked(surroundingTiles[2]))
		{
			if (isBlocked(surroundingTiles[0]) && (isBlocked(surroundingTiles[2])))
			{
				if (isBlocked(surroundingTiles[1]))
					return;
				switch (targetDir)
				{
				case 0:
				case 1:
					x = tileX * MapView.TILE_SIZE + width / 2;
					break;
				case 2:
				case 3:
					y = tileY * MapView.TILE_SIZE + height;
					break;
				}
				return;
			}
		}
		else
		{
			// Neither diagonal is blocked: slide 4 pixels toward side 3 if it is open, otherwise
			// toward side 4.
			switch (targetDir)
			{
			case 0:
			case 1:
				if (!isBlocked(surroundingTiles[3]))
					moveBy(-4, 0, 2);
				else if (!isBlocked(surroundingTiles[4]))
					moveBy(4, 0, 3);
				else
					moveBy(4, 0, 3);
				break;
			case 2:
			case 3:
				if (!isBlocked(surroundingTiles[3]))
					moveBy(0, -4, 0);
				else if (!isBlocked(surroundingTiles[4]))
					moveBy(0, 4, 1);
				else
					moveBy(0, 4, 1);
				break;
			}
			return;
		}

		// Exactly one diagonal is blocked: slide away from it when the opposite side is open, and
		// stop when both sides are blocked.
		switch (targetDir) {
		case 0:
		case 1:
			if (isBlocked(surroundingTiles[3])
					&& isBlocked(surroundingTiles[4])) {
				return;
			}

			if (isBlocked(surroundingTiles[0])
					&& (!isBlocked(surroundingTiles[4]))) {
				moveBy(4, 0, 3);
			} else if (isBlocked(surroundingTiles[2])
					&& (!isBlocked(surroundingTiles[3])))
				moveBy(-4, 0, 2);
			break;
		case 2:
		case 3:
			if (isBlocked(surroundingTiles[3])
					&& isBlocked(surroundingTiles[4])) {
				return;
			}
			if (isBlocked(surroundingTiles[0])
					&& (!isBlocked(surroundingTiles[4])))
				moveBy(0, 4, 1);
			else if (isBlocked(surroundingTiles[2])
					&& (!isBlocked(surroundingTiles[3])))
				moveBy(0, -4, 0);
			break;
		}
	}

	boolean isBlocked(byte tile)
	{
		// The absolute value lets a tile and its negative match the same entry. For example, with
		// walkableTiles {1, 3}, tile -3 is open, while tile 2 reaches the last index unmatched and
		// is blocked.
		int t = Math.abs(tile);
		int walkableIndex = 0;
		boolean blocked = false;
		// A tile counts as blocked only when its absolute value is missing from walkableTiles.
		// With an empty walkableTiles the loop never runs and the tile counts as open.
		while (walkableIndex < MapView.walkableTiles.length)
		{
			if (t == MapView.walkableTiles[walkableIndex])
			{
				blocked = false;
				break;
			}
			if (walkableIndex >= MapView.walkableTiles.length - 1)
			{
				blocked = true;
				break;
			}
			walkableIndex++;
		}

		return blocked;
	}
}
