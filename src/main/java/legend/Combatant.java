package legend;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Combatant extends Sprite{
	public static final byte T0=0;
	public static final byte T_2=2;
	public static final byte T_3=3;
	public static final byte T_4=4;
	public static final byte T_5=5;
	public static final byte T_6=6;
	public static final byte T_7=7;
	public static final byte T_8=8;
	public static final byte T_10=10;
	public static final byte T_9=9;
	public static final byte T_11=11;
	public static final byte T_12=12;
	public static final byte T_13=13;
	public static final byte T_14=14;
	public static final byte T_15=15;
	public static final byte T_16=16;
	int level;
	int turnTimer;
	int life;
	int  maxLife;

	int  magic;
	int maxRage = 100;
	int  maxMagic;
	int  rage = 100;
	int  attack;
	int  defense;
	int  guardBonus;

	int  gaugeStep;
	int  evasion;
	int  accuracy;
	int critRate;


	int  slotIndex;
	int  statusTimer;
	int stunTimer;
	int actionGroup;

	int  gauge;
	int statusEffect;

	int  homeY;
	int  homeX;
	static boolean missed;
	static boolean critical;
	int  targetSlot;
	static int aimDirection;
	static int enemyIndex;
	static int defeatedCount;
	static byte moveMode;
	static int playerIndex;
	static Vector targetChoices = new Vector();
	static boolean questGoalMet;
	boolean canAct;
	boolean sealed;
	int sealTimer;
	boolean weakened;
	int weakenTimer;
	boolean frozen;
	int freezeTimer;
	boolean empowered;
	int empowerTimer;
	static int hitRoll;
	///////////////////////////////////////////////////////////////// 消耗法力
	void spendMagic(int amount) {
		magic -= amount;
		if (magic < 0) {
			magic = 0;
		}
	}
	//////////////////////////////////////////////////////////////////// advance charge meter; return true if reached max
	public boolean advanceGauge(int max) {
		// A halted battle or a freeze stalls the gauge; the freeze timer still counts down by
		// gaugeStep, and the freeze lifts once it drops below zero.
		if (World.anyUnitActive() || frozen)
		{
			freezeTimer -= gaugeStep;
			if (freezeTimer < 0) {
				frozen = false;
			}
			return false;
		}

		// Below max the gauge rises by gaugeStep and is clamped to max, e.g. gauge 95, step 10,
		// max 100 gives 100, not 105. Returns true only on a later call made with the gauge
		// already at max.
		if (gauge < max){
			gauge += gaugeStep;
			if (gauge > max) {
				gauge = max;
			}
			// Empowerment, seal and weakness wear off only while the gauge is filling; a full or
			// frozen gauge leaves them unchanged.
			empowerTimer -= 4;
			if (empowerTimer < 0) {
				empowered = false;
			}

			sealTimer -= level;
			if (sealTimer < 0) {
				sealed = false;
			}
			weakenTimer -= level;
			if (weakenTimer < 0) {
				weakened = false;
			}

			return false;
		}
		return true;
	}
	///////////////////////////////////////////////////////////////////////// 更新 critical, missed
	static void rollHit(int roll, int attackerCritRate, int targetEvasion, int attackerAccuracy) {
		critical = roll <= attackerCritRate;
		// The hit limit is the accuracy less the target's evasion plus 80 with a floor of 5, e.g.
		// evasion 40 and accuracy 100 give 140, and missed is set when the roll exceeds it.
		int hitLimit = attackerAccuracy - targetEvasion + 80;
		if (hitLimit < 5) {
			hitLimit = 5;
		}
		missed = roll > hitLimit;
	}
	//////////////////////////////////////////////////////////////////////////// 瞄准点的 X 坐标
	public int getAimX() {
		// Sets 1 and 3 aim 25 past the right edge of the current enemy; every other set aims 10
		// left of the current player unit.
		switch (animSet) {
			case 1:
			case 3:
				return World.enemies[enemyIndex].x + World.enemies[enemyIndex].width + 25;
			default:
				return World.heroes[playerIndex].x - World.heroes[playerIndex].width - 10;
		}
	}

	public void drawIcon(Graphics graphics, int x, int y, int frameIndex, Image image)
	{
		MapView.drawImageFrame(graphics, x, y, 20, 18, frameIndex, image);
	}

	void aimAt(int x, int y) {
		aimDirection = ResourceLoader.directionIndex(x - this.x, y - this.y);
	}

	int getFlipMode() {
		return frameOffset==2?1:0;
	}

	short getFrameValue(int row) {
		return ResourceLoader.roleFrames[animSet][row][this.frame];
	}

	short[] getFrameRow(int row) {
		return ResourceLoader.actorFrames[animSet][row-1];
	}
	///////////////////////////////////// 取部件的四个值
	short[] getPartData(int partId, int dataId) {
		// Part codes are 1-based and the sign is dropped, so -3 and 3 both read entries 8 to 11 of
		// the row.
		int idx = Math.abs(partId) - 1;
		short[] part = new short[4];
		for (int j = 0; j < part.length; j++) {
			part[j] = ResourceLoader.roleData[dataId][(idx << 2) + j];
		}
		return part;
	}

	Image getPartImage(int i) {
		return ResourceLoader.actorImages[i];
	}

	int getFrameIndex(int stateId) {
		// Maps an action state to an animation row; unlisted states give -1, and state 14 uses
		// statusEffect as the row.
		switch (stateId) {
		default:
			return -1;
		case 0: // '\0'
		case 16: // '\020'
			return 0;
		case 2: // '\002'
		case 10: // '\n'
			return 1;
		case 3: // '\003'
			return 2;
		case 6:
			return 5;
		case 7: // '\007'
		case 8: // '\b'
			return 4;
		case 9: // '\t'
		case 11: // '\013'
			return 3;
		case 14: // '\016'
			return statusEffect;
		}
	}
}
