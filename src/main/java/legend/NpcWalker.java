/*
 * Drives map NPCs. initNpc unpacks a six-value record, and updateWalker runs each tick: it
 * advances the animation through tickFrame and, in state 3, runs free wandering and chasing
 * (trackIndex -1 or 0) or waypoint patrol (trackIndex above 0). For danger level 2,
 * checkChaseStart sets moveMode 2 once the player is inside the sight box. checkEncounter then
 * chases World.players[0] and starts an encounter on contact. When an animation ends, setState
 * usually returns to walking, and updateIdle picks the next direction or waits out waitSteps.
 */
package legend;

import java.io.DataInputStream;

public class NpcWalker extends WalkerBase 
{
    
	static final short MAGIC_INDICES[] = { 
			-1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, 
			-1, -1, -1, -1, -1, -1,
			233,
			234, 
			235, 
			236,
			237, 
			238, 
			239, 
			240, 
			241, 
			242	
	};
	
	static short[] npcData; 

	/**
	 * Byte offsets into /res/data/npc, one per map: loadNpcData skips npcOffsets[selectedCell - 1]
	 * bytes, so map 1 uses entry 0.
	 */
	static short npcOffsets[] = null;

	/**
	 * Each row is a patrol path of flat x, y pairs, picked by trackIndex.
	 */
	static short waypoints[][] = null;

	int eyesArea[] = new int[4];
	
	static final int SIGHT_SIZE = 130;
	
	private int savedFacing;
	
	int encounterType;
	
	private int index;
	
	private int viewRange;
	
	private boolean busy;
	
	private int trackIndex;
	
    private int moveMode;                         
	
	private int waitSteps;
	
	private int spawnX;
	
	private int spawnY;
	
	private boolean reachedX;
	
	private boolean reachedY;
	
	private boolean needsRecheck;
	
	private int stateMode;
	
	private boolean canChase = true;
	
	private int targetX = 0;
	
	private int targetY = 0;	
	
	static int NPC_RECORD_LENGTH = 6;

	static int savedPositions[];

	/**
	 * Starts at 2, so a patrol first heads to the second pair and reaches the first pair only
	 * after wrapping.
	 */
	int waypointIndex = 2;
	
	NpcWalker() 
	{
		alive = false;
	}
	
	/**
	 * Record layout is [0] npcId, [1] animSet, [2] x, [3] y, [4] facing, [5] trackIndex; a
	 * negative facing leaves position and facing unchanged. animSet must be set before
	 * updateViewRange, which reads it.
	 */
	void initNpc(short[] npc, int index) 
	{
		this.index = index;
	
		this.npcId = npc[0];
		this.animSet = npc[1];
		updateViewRange(this.npcId);
		
		if (npc[4] >= 0) 
		{
			this.x = npc[2];
			this.y = npc[3];
			this.frameOffset = npc[4];
			this.nextFacing = npc[4];

		}
		this.trackIndex = npc[5];
		this.tracking = isTracking();
		
		// NPCs with npcId over 50 have a small 8x8 box, the others a 20x20 box. Set 34
		// overrides both with 50x16.
		if (npcId > 50) {
			width = 8;
			height = 8;
		} else {
			width = 20;
			height = 20;
		}
		if (this.animSet==34){
			width = 50;
			height = 16;
		}
		this.alive = true;

		if(npcId == 44
				||
			npcId == 50)
		{
			encounterType = 1;
		}
		else
		{
			// Repeats weight the pick: of six slots, three give 3, two give 2 and one gives 1.
			byte[] encounterTypes = { 1, 2, 2, 3, 3, 3 };//encounterType取值1,2或者3
			encounterType = encounterTypes[ResourceLoader.randomBetween(0, encounterTypes.length - 1)];
		}
		
		this.state = 1;
		this.mode = 1;
		spawnX = x;
		spawnY = y;
		moveMode = 0;
		frame = 0;
		hidden = false;
	 	waitTimer =35;
	}
	
	void initFromSpawn(short[] spawn, short[] entry) {
		this.animSet = spawn[1];
		this.frameOffset = entry[0];
		this.x = entry[1];
		this.y = entry[2];
		this.state = 1;
		this.mode = 1;
		this.frame = 0;
		this.width = 12;
		this.height = 12;
		this.alive = true;
		this.hidden = false;
		spawnParam = spawn[2];
	}

	/**
	 * stateMode 1 steps straight at the target. When the next box is blocked, resolveState sets 2
	 * (slide horizontally, while facing up or down) or 3 (slide vertically).
	 */
	void chaseTarget(int x, int y) 
	{
		int area[] = getBounds(true);
		if(!ResourceLoader.isAreaWalkable(area))
		{
			stateMode = resolveState();
		}
		else
		{
			if(stateMode == 1)
			{
				if(needsRecheck)
				{
					needsRecheck = false;
					if((Math.abs(x - this.x) >= Math.abs(y - this.y)
							&&
							reachedY)
						)
					{
						reachedX = false;
					}
					else 
					if(reachedX)
					{
						reachedY = false;
					}
				}
				
				if(!reachedX)
				{
					moveTowardX(x);
				}
				
				if(!reachedY)
				{
					moveTowardY(y);
				}
			}
		}
	 
		if(stateMode == 2)
		{
			//防止过界
			if(this.x >= x)
			{
				// Both tests reduce to this.x + velX >= x + 2. Once the next step falls short of
				// that, the NPC snaps to x and re-resolves: at 105 with velX -4 and target 100,
				// 101 fails and x becomes 100.
				if(this.x + velX >= x + 2 && this.x + velX >= x - 2)
				{
					setDirection(2);
					
				}
				else
				{
					this.x = x;
					stateMode = resolveState();
				}
			}
			else
			{
				if(this.x + velX <= x + 2 && this.x + velX <= x - 2)
				{
					setDirection(3);
				}
				else
				{
					this.x = x;
					stateMode = resolveState();
				}
				
			}
		}
		else
		if(stateMode == 3)
		{
			if(this.y >= y)
			{
				if(this.y + velY >= y + 2 && this.y + velY >= y - 2)
				{
					setDirection(0);
				}
				else
				{
					this.y = y;
					stateMode = resolveState();
				}
			}
			else
			{
				if(this.y + velY <= y + 2 && this.y + velY <= y - 2)
				{
					setDirection(1);
				}
				else
				{
					this.y = y;
					stateMode = resolveState();
				}
			}
			
		}
	}
	
	void updateWalker()
	{
		try
		{
			if (!alive)
			{
				return;
			}
			tickFrame();
			if (World.screenId != 10 && !World.paused)
			{
				switch (this.state)
				{
				case 3:
					switch (trackIndex)
					{
					case -1:
					case 0:
						updateTracking();
						break;
					default:
						updateWaypoint();
						break;
					}
					break;
				default:
					break;
				}
				checkChaseStart();
			}
		}
		catch (Exception e)
		{
			System.out.println("Npc updateWalker error = " + e
					+ " trackIndex = " + trackIndex);
		}
	}
	
	/**
	 * In state 2 the frame holds until waitTimer drops below zero: from 35 the first advance comes
	 * on the 37th call, then on every call. At the last frame the timer resets and setState(mode)
	 * restarts the cycle.
	 */
	void tickFrame() 
	{
		if (this.frame < getLastFrameIndex()) 
		{
			if (this.state == 2)
			{
				if (this.waitTimer-- <0) 
				{
					this.frame = this.frame + 1;
				}
			}
			else 
			{
				this.frame = this.frame + 1;
			}
		}
		else
		{
			this.waitTimer = 35;
			this.setState(this.mode);
		}
	}

	void updateTracking() 
	{
		switch (this.moveMode) 
		{
		case 2:
			// No chase steps run while the transformed player is alive.
			if (!World.player.alive) 
			{
				checkEncounter( World.players[0].x,
						World.players[0].y);
				
				// Losing sight ends the chase; moveMode -1 and a re-armed canChase let
				// checkChaseStart run its setup again on the next sighting.
				if (!enterEyesArea(getEyesArea())) 
				{
					reachedX = false;
					reachedY = false;
					canChase = true;
					this.moveMode = -1;
				}
			}
			break;
		default:
			if (isWandering()) {
				move();
			} else {
				setState(STATE_WALK);
			}
		}
	}

	/**
	 * Arriving sets a random wait that updateIdle counts down. Once it reaches zero the index
	 * advances, the target no longer equals the anchor, and moveMode returns to 1. With six values
	 * the order is 2, 4, 0, 2 and so on.
	 */
	private void updateWaypoint() 
	{
		targetX = NpcWalker.waypoints[trackIndex][waypointIndex];
		targetY = NpcWalker.waypoints[trackIndex][(waypointIndex+1)];
		
		if ((spawnX != targetX || spawnY != targetY) && moveMode != 2) 
		{
			this.moveMode = 1;
		}

		if (moveMode == 1) 
		{
			moveTowardX(targetX);
			moveTowardY(targetY);

			if (reachedX && reachedY) 
			{
				this.moveMode = 0;
				reachedX = false;
				reachedY = false;
				this.waitSteps = randomWaitTime();
			}
		}

		if (moveMode == 0) 
		{
			spawnX = targetX;
			spawnY = targetY;

			if (waitSteps <= 0) 
			{
				if (waypointIndex < NpcWalker.waypoints[trackIndex].length - 2) 	//轮回巡逻
				{
					waypointIndex += 2;
				} else {
					waypointIndex = 0;
				}
			}

		}

		if (moveMode == 2) {

			checkEncounter(World.players[0].x, World.players[0].y);
			
			if (!enterEyesArea(getEyesArea())) 
			{
				// With trackIndex at -1, updateWalker routes this NPC to updateTracking from then
				// on.
				trackIndex = -1;
				this.moveMode = -1;
				reachedX = false;
				reachedY = false;
				canChase = true;
			}

		}
	}
	
	void checkEncounter(int px, int py) 
	{
		int hitIndex = -1;
		if (!(World.panelAOpen)
				&& World.players[0].overlaps(getBounds(true)) 
				&& this.state!=2) 
		{
			// Encounter data comes from the NPC that World.findCollidingNpc returns, which may not
			// be this one. This NPC is then removed and the player returned to walking.
			if ((hitIndex = World.findCollidingNpc(
					this.getBounds(true),1)) != -1) 
			{ 
				World.battleMode = World.cartoons[1][hitIndex].getEncounterType();
				World.selectedIndex = World.cartoons[1][hitIndex].getIndex();
				World.stageId = World.cartoons[1][hitIndex].npcId;
				setState(STATE_WALK);
				ActionSprite.restartAt(World.panelA, 25,
						px, py);//开始遭遇战
				alive = false;
				World.players[0].setState(STATE_WALK);
				System.out.println("敌人追主角闯上的");
			}

		} else {
			this.chaseTarget(px, py);
		}
	}

	private void moveTowardX(int targetX) {

		// setDirection may move the NPC, so this check catches an overshoot: heading from 98 to
		// 100, a step landing on 102 snaps x to 100 and marks X reached.
		if (this.x < targetX) {
			setDirection(3);

			if (this.x >= targetX) {
				this.x = targetX;
				reachedX = true;
				needsRecheck = true;
			}

		} else if (this.x > targetX) {
			setDirection(2);

			if (this.x <= targetX) {
				this.x = targetX;
				reachedX = true;
				needsRecheck = true;
			}
		} else {
			this.x = targetX;
			reachedX = true;
			needsRecheck = true;
		}
	}

	private void moveTowardY(int targetY) {

		if (this.y < targetY) {
			setDirection(1);

			if (this.y >= targetY) {
				this.y = targetY;
				reachedY = true;
				needsRecheck = true;
			}
		} else if (this.y > targetY) {
			setDirection(0);

			if (this.y <= targetY) {
				this.y = targetY;
				reachedY = true;
				needsRecheck = true;
			}

		} else {
			this.y = targetY;
			reachedY = true;
			needsRecheck = true;
		}
	}
	
	/**
	 * 下一个动画精灵出现的点区域不在障碍物片上
	 * 主角不在新点区域范围内
	 */
	public boolean isWandering() {
		if (ResourceLoader.isAreaWalkable(getBounds(true))
				&& !World.players[0].overlaps(getBounds(true))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Both speeds are cleared first, so only one axis moves per call. A blocked or player-occupied
	 * next box drops the NPC back to walk state instead of moving.
	 */
	void setDirection(int direction) 
	{
		velY = 0;
		velX = 0;
		
		this.frameOffset = direction;
		this.nextFacing = direction;
	   
	   
		switch (direction) {
	      case 0: //向上，velY減少
	    	velY = -STEP_SIZES[1];
	        break;
	      case 1://向下，velY增加
	    	velY = STEP_SIZES[1];
			break;
	      case 2://向左，velX減少
	    	velX = -STEP_SIZES[1];
			break;
	      case 3://向右，velX增加
	    	velX = STEP_SIZES[1];
		   	break;
		  default:
		  
		}

		if (isWandering()) {
			move();
		} else {
			setState(STATE_WALK);
		}
	}

	public boolean isTracking() {

		if (this.trackIndex != 0) {
			return true;
		} else {
			return false;
		}
	}

	void checkChaseStart() 
	{
		
		if (World.screenId != 10
				&& this.getDangerLevel() == 2 && enterEyesArea(getEyesArea())) {
			this.moveMode = 2;

			// canChase lets the chase setup (both axes marked reached, stateMode 1) run once per
			// sighting, while moveMode is refreshed on every tick the player stays visible.
			if (canChase) {
				canChase = false;
				reachedX = true;
				reachedY = true;
				needsRecheck = true;
				stateMode = 1;
			} 
		}
	}

	/**
	 * Normal sight is a 130 square at (x, y + 65). While chasing it grows to 195 (1.5 × 130) at
	 * (x, y + 97), so the player must get further away to break a chase. Returns the shared
	 * eyesArea field.
	 */
	public int[] getEyesArea() {

		if (this.moveMode != 2) {
			eyesArea[0] = x;
			eyesArea[1] = y + 65;
			eyesArea[2] = SIGHT_SIZE;
			eyesArea[3] = SIGHT_SIZE;							   
		} else {
			eyesArea[0] = x;
			eyesArea[1] = y + 97;
			eyesArea[2] = (int) (1.5 * SIGHT_SIZE);
			eyesArea[3] = (int) (1.5 * SIGHT_SIZE);
		}
		return eyesArea;
	}

	
	int resolveState() {

		if(ResourceLoader.isAreaWalkable(getBounds(true)))
		{
			return 1;
		} else {
			if (frameOffset == 0 || frameOffset ==1) {
				return 2;
			} else if (frameOffset == 2|| frameOffset ==3) {
				return 3;
			} else {
				return -1;
			}
		}
	}
	
	/**
	 * Only npcId over 50 yields 2, the level that can start a chase. The inner branch always
	 * returns 0.
	 */
	int getDangerLevel() {

		if (alive) {
			if (this.npcId <= 50) {
				if (this.npcId <= 50) {
					return 0;
				} else {
					return 1;
				}
			} else {
				return 2;
			}
		} else {
			return -1;
		}
	}

	int randomWaitTime() {
		return (byte) ResourceLoader.randomBetween(10,
				30);
	}


	public boolean enterEyesArea(int[] eyesArea) 
	{
		try
		{
			if(World.playerCollides(eyesArea[0], eyesArea[1], eyesArea[2],
							eyesArea[3], false))
					
			{
				return true;
			}
		}
		catch(Exception e)
		{
			System.out.println("enterEyesArea er : "+e);
		}
		return false;
	}

	public void setState(byte state) 
	{
		this.state = state;    
        // Outside screen 10, an NPC with trackIndex 0 and a non-zero animSet keeps its current
        // frameOffset instead of taking nextFacing.
        if(World.screenId==10)
        	this.frameOffset =this.nextFacing;
		else if (trackIndex == 0 && animSet != 0) 
		{ 
		} 
		else 
		{
			frameOffset = this.nextFacing;
		}
		
		// mode goes back to walk so that tickFrame returns to walking when this animation ends.
		this.mode = STATE_WALK;
		this.frame = 0;
		velX = 0;
		velY = 0;
		
		switch (this.state)
		{
		case STATE_WALK:
			if (!isBusy()) {
				updateIdle();
			}
			break;
		case STATE_ATTACK:
			if(World.screenId==10){
				mode =3;
				break;
			}
		   // Set 0 steps 5 pixels; other sets step 4 plus 0 to 3 extra, so speed varies from move
		   // to move.
		   int rand = ResourceLoader.randomBetween(0, 3);
		   int stepX = (animSet == 0 ? STEP_SIZES[0]
					: STEP_SIZES[1] + rand);
		   int stepY = (animSet == 0 ? STEP_SIZES[0]
					: STEP_SIZES[1] + rand);
			switch (this.frameOffset) 
			{
				case 0:
					velY = -stepY;
					break;
				case 1:
					velY = stepY;
					break;
				case 2:
					velX = -stepX;
					break;
				case 3:
					velX = stepX;
			}	
		}
	}
	
	/**
	 * Reads, from the map's offset, an int count followed by that many shorts into npcData.
	 * npcOffsets must already be filled, and any failure only prints an error.
	 */
	public static void loadNpcData() 
	{ 
		try 
		{
			DataInputStream input = new DataInputStream("".getClass().getResourceAsStream("/res/data/npc"));
			input.skip(npcOffsets[MapView.getSelectedCell() - 1]);
			int count =input.readInt();
			npcData = null;
			npcData = new short[count];
			for (int i = 0; i < count; i++) {	
					npcData[i] = input.readShort();
			}
			input.close();
			System.gc();
		} catch (Exception e) {
			System.out.println("read npc file error , " + e);
		}
	}
	
	
	/**
	 * Only the listed animation sets act, and none of them on screen 10; sets 48 and 49 also need
	 * the tracking flag.
	 */
	public void updateIdle() 
	{
		
		if (World.screenId != 10) 
		{
		switch (this.animSet) 
		{
			case 9:
			case 10:
			case 23:
			case 25:
			case 26:
			case 28:
			case 29:
			case 36:
			case 40:
				switch (trackIndex) {
				case -1:
					switch(moveMode)
					{
					case 2:
						this.setState(STATE_ATTACK);
						break;
					default:
						pickNewDirection();
					}
					break;
				case 0:
					if(this.moveMode==2)
					{
						this.setState(STATE_ATTACK);
					}
					else if (moveMode == -1) {
						pickNewDirection();
					}
					break;
				default:
					if (waitSteps <= 0) {
						this.setState(STATE_ATTACK);
					} else {
						waitSteps--;
					}
				}
				break;
			case 48:
			case 49:
				if (this.tracking) {
					
					if (this.trackIndex == -1) {
						pickNewDirection();
					} else if (this.trackIndex > 0) {
						if (this.waitSteps <= 0) {
							this.setState(STATE_ATTACK);
						} else {
							this.waitSteps -= 1;
						}
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Acts only when a roll of 0 to 20 is at least 15. The velocities set here only test the
	 * current facing against the screen edges, since setState clears them. If that step would
	 * leave the screen, the loop rerolls until it gets a direction other than the current one and
	 * other than -1.
	 */
	void pickNewDirection() {

		int rand = ResourceLoader.randomBetween(0, 20);
		byte newDirection = -1;

		if (rand >= 15) 
		{
			switch (this.frameOffset) 
			{
			case 0:
				velY = -STEP_SIZES[1];
				break;
			case 1:
				velY = STEP_SIZES[1];
				break;
			case 2:
				velX = -STEP_SIZES[1];
				break;
			case 3:
				velX = STEP_SIZES[1];
			}

			if (!canMoveBy(velX, velY)) {

				while (newDirection == getDirection()
						|| newDirection == -1) {
					newDirection = (byte) ResourceLoader
							.randomBetween(0, 4);
				}
				this.nextFacing = newDirection;
			} else {
				this.nextFacing = (byte) ResourceLoader
						.randomBetween(0, 4);
			}

			this.frameOffset = this.nextFacing;
			setState(STATE_ATTACK);
		}

	}
	
	/**
	 * Keeps a 24 by 32 box inside the screen: at x 100 with velX 4, the right edge 128 must not
	 * pass SCREEN_WIDTH.
	 */
	public boolean canMoveBy(int velX, int velY) {
		if (this.x + velX >= 0
				&& this.y + velY >= 0
				&& this.x + velX + 24 <= SCREEN_WIDTH
				&& this.y + velY + 32 <= SCREEN_HEIGHT) {
			return true;
		} else {
			return false;
		}
	}
	
	public int getDirection() {
		return this.frameOffset;
	}
	
	public int getSavedFacing(){
		return savedFacing;
	}
	
	public void setSavedFacing(int i){
		savedFacing=i;
	}
	
	public int getEncounterType(){
		return encounterType;
	}
	
	public int getIndex(){
		return index;
	}
	public int getViewRange(){
		return viewRange;
		
	}

	public void updateViewRange(int index){
		if (animSet == 34){
			viewRange=54;
		}
		else if (animSet == 42){
			viewRange=40;
		}
		else 
			viewRange=30;
	}
	
	public boolean isBusy() {
		return busy;
	}
	
	public void setBusy(boolean b){
		this.busy=b;
	}
}
