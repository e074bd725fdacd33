/*
 * Base for animated map actors. It holds state, speed and type codes, a default record loader,
 * lookups into ResourceLoader's animation tables keyed by animSet and the current frame, and
 * collision tests. paintActor draws a shadow, then the actor, then the dirty map cells, in that
 * order. Subclasses supply tickFrame and setState.
 */
package legend;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class WalkerBase extends Sprite implements TrapConstants {

	public static final byte STATE_IDLE = 0;  
    public static final byte STATE_WALK = 1;
    public static final byte STATE_TURN = 2;
    public static final byte STATE_ATTACK = 3;
    
    public static final byte SPEED_SLOW = 0;
    public static final byte SPEED_NORMAL = 1;
    public static final byte SPEED_FAST = 2;
    public static final byte SPEED_MAX = 3;
    

	static final byte TYPE_NONE = 0;
	static final byte TYPE_SOLID = 1;
	
	
	static final byte TYPE_PORTAL = 2;
	/**
	 * Step sizes in pixels: index 0 (5) for animation set 0, index 1 (4) as the usual NPC step.
	 */
	static final byte[] STEP_SIZES = new byte[] { 5, 4};
	int dialogueId;
	public boolean tracking;
	boolean hidden;
	int waitTimer;
	public int moveSpeed;
	static int spawnParam;
	
	int indicatorFrame = -1;

	/**
	 * Same record layout as NPC data: [1] animSet, [2] x, [3] y, [4] facing, with a fixed 8 by 11
	 * box.
	 */
	void initFields(short[] actor) {
		this.animSet = actor[1];
		this.frameOffset = actor[4];
		
		this.x = actor[2];
		this.y = actor[3];
		this.state = 1;
		this.mode = 1;
		this.frame = 0;
		this.width = 8;
		this.height = 11;
		this.alive = true;
		this.hidden = false;
	}
	
	abstract void tickFrame();
	
	abstract void setState(byte status);
	
	
	int getFlipMode() {
		if (this.frameOffset == 2) {
			return 1;
		}
		return 0;
	}

	short getFrameValue(int column) {
		return ResourceLoader.roleFrames[this.animSet][column][this.frame];
	}

	short[] getFrameRow(int column) {
		return ResourceLoader.actorFrames[this.animSet][column - 1];
	}

	/**
	 * The part sign is dropped and the value is 1-based, so -3 and 3 both read entries 8..11 of
	 * this set's roleData.
	 */
	short[] getPartData(int part, int imageId) {
		part = Math.abs(part) - 1;  
		
		short[] roleData = new short[4];
		for (int i = 0; i < roleData.length; i = i + 1) {
			roleData[i] = ResourceLoader.roleData[this.animSet][(part << 2)
					+ i];
		}
		return roleData;
	}
	
	Image getPartImage(int num) {
		return ResourceLoader.actorImages[num];
	}

	//获取动作关键帧
	int getFrameIndex(int mode) {
		switch(mode){
		  case 0:
		  case 1:
		  case 2:
			return 0;
		  case 3:
			return 4;
		}
		return -1;
	}

	void paintActor(Graphics g)
	{
		// A fresh 60-entry dirty list, filled by markQueuedRegions, lets drawDirtyCells repaint
		// those cells after the actor.
		MapView.dirtyBlocks = new short[60];
		
		World.markQueuedRegions();
		
		g.setColor(0);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if (!this.hidden) {
			// Set 8 gets a 24 by 12 ellipse; the listed sets get no shadow. Every other set gets
			// five stacked lines, 8, 12, 14, 12 and 8 pixels wide, centred on the actor's point.
			if (this.animSet == 8) {
				g.fillArc(MapView.toScreenX(this.x - 12), MapView
						.toScreenY(this.y - 6), 24, 12, 0, 360);
			} else if ((this.animSet != 40) && (this.animSet != 28)
					&& (this.animSet != 29) && (this.animSet != 10)
					&& (this.animSet != 47)&&(this.animSet != 42)&&(this.animSet != 34)) {
				g.drawLine(MapView.toScreenX(this.x - 4),
						MapView.toScreenY(this.y - 2), MapView
								.toScreenX(this.x + 4), MapView
								.toScreenY(this.y - 2));
				g.drawLine(MapView.toScreenX(this.x - 6),
						MapView.toScreenY(this.y - 1), MapView
								.toScreenX(this.x + 6), MapView
								.toScreenY(this.y - 1));
				g.drawLine(MapView.toScreenX(this.x - 7),
						MapView.toScreenY(this.y), MapView
								.toScreenX(this.x + 7), MapView
								.toScreenY(this.y));
				g.drawLine(MapView.toScreenX(this.x - 6),
						MapView.toScreenY(this.y + 1), MapView
								.toScreenX(this.x + 6), MapView
								.toScreenY(this.y + 1));
				g.drawLine(MapView.toScreenX(this.x - 4),
						MapView.toScreenY(this.y + 2), MapView
								.toScreenX(this.x + 4), MapView
								.toScreenY(this.y + 2));
			}
			paint(g);
		}
		MapView.drawDirtyCells(g);
	}

	/**
	 * The array is {left, top, width, height}, while this actor spans x ± width/2 and y - height
	 * to y. Each axis compares the joined span with the summed sizes: this at x 50, width 20,
	 * against 55, width 10, spans 40..65 = 25 < 30, so X overlaps. Equal values count as apart.
	 */
	boolean overlaps(int[] actor) { //判断是否和某物体交叉

		int x1, x2, y1, y2;

		if (actor[0] < this.x - (this.width >> 1)) { 
			x1 = actor[0];
			x2 = this.x + (this.width >> 1);
		} else {
			x1 = this.x - (this.width >> 1);
			x2 = actor[0] + actor[2];
		}

		if (actor[1] < this.y - this.height) { 
			y1 = actor[1];
			y2 = this.y;
		} else {
			y1 = this.y - (this.height);
			y2 = actor[1] + actor[3];
		}

		if ((x2 - x1 < actor[2] + this.width)
				&& (y2 - y1 < actor[3] + this.height)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Compares squared distances, so a point offset by (3, 4) with radius 5 gives 25, which is not
	 * inside.
	 */
	boolean isWithinRadius(int px, int py, int radius) {
		int dx = px - x;
		int dy = py - y;
		return dx * dx + dy * dy < radius * radius;
	}
}
