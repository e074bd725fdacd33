/*
 * Draws dialogue portraits from 13 images and from head and frame tables read out of a data file.
 * loadHeadData must run before drawPortrait for portraits 0 to 8. setPortraitIndex and
 * setFrameIndex choose what the next drawPortrait call shows. Portraits 0 to 8 are built from
 * pieces listed in a frame row. Portraits 9 to 12 are drawn as a whole image.
 */
package legend;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Portrait {
	private static Image[] portraits = new Image[13];
	private static short[][] headData = null;
	private static short[][][] frameTable = null;
	private static int portraitIndex = 0;
	private static int frameIndex = 0;

	public static void setPortraitIndex(int id){
		portraitIndex = id;
	}
	public static void setFrameIndex(int frame){
		frameIndex = frame;
	}
	static void loadPortraits(){
		for(int i=0;i<portraits.length;i++){
			// Image i is loaded from resource category 6 under the name "0" to "12".
			portraits[i] = ResourceLoader.loadCategoryImage(6, ""+i);
		}
	}
    private static short[] getHeadSlots(int code){
		short[] slots = new short[4];
		// A code of -3 or 3 gives slot 2, so entries 8 to 11 of the current portrait's head data
		// are copied.
		int slot = Math.abs(code)-1;
		for (int k = 0; k < slots.length;k++)
			slots[k] = headData[(portraitIndex)][(slot << 2) + k];
		return slots;
	}

	private static short[] getFrameRow(int row) {
		return frameTable[portraitIndex][row];
	}

	public static void drawPortrait(Graphics graphics, int x, int y){

		try{
			if(!(portraitIndex<portraits.length))
				return;

			if(portraitIndex<9){
				short[] frameRow = getFrameRow(frameIndex);
				// Each piece takes four shorts: the signs of the first two pick the quadrant, the
				// second also picks the head slot, and the last two are x and y offsets, with x
				// shifted left by 30.
				for (int k = 0; k < frameRow.length >> 2; k++) {
					int quad = quadrant(frameRow[(k << 2)+0], frameRow[(k << 2)+1]);
					ResourceLoader.drawSpriteFrame(
							graphics,
							getHeadSlots(frameRow[(k << 2)+1]),
							x+frameRow[(k << 2)+2]-30,y+frameRow[(k << 2)+3],
							quad,
							portraits[portraitIndex]);
				}
			}else{
				// Whole portraits are anchored by their bottom-right corner at (x, y).
				graphics.drawImage(portraits[portraitIndex], x, y, Graphics.BOTTOM|Graphics.RIGHT);
			}
		}catch(Exception e){
			System.out.println("画对话头像出错 图片那张 = "+portraitIndex+"  ex = "+e);
		}
	}

	private static final int quadrant(int x, int y) {
		if(x >= 0 && y >= 0)
			return 0;
		if(x >= 0 && y < 0)
			return 1;
		// Signs map as (+,+) 0, (+,-) 1, (-,+) 2 and (-,-) 3.
		return x >= 0 || y < 0 ? 3 : 2;
	}

	public static void loadHeadData(){
		try {
			// The tables are read only once; later calls return at once.
			if(null!=headData){
				return;
			}

	        DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/res/data/"+"head"));
			int i;
			int j;
	        headData = null;
	        // Layout: a byte count of portraits, each a short length followed by that many shorts;
	        // then a short count of frame sets, each with a short row count and rows of a short
	        // length and shorts.
	        headData = new short[is.readByte()][];
			for (i = 0; i < headData.length; i++) {
	            headData[i] = new short[is.readShort()];
	            for (j = 0; j < headData[i].length; j++)
	                headData[i][j] = is.readShort();
	        }

	        frameTable = null;
	        frameTable = new short[is.readShort()][][];
	        for(i = 0; i < frameTable.length; i++) {
	            frameTable[i] = new short[is.readShort()][];
	            for(j = 0; j < frameTable[i].length; j++) {
	                frameTable[i][j] = new short[is.readShort()];
	                for(int k = 0; k < frameTable[i][j].length; k++)
	                    frameTable[i][j][k] = is.readShort();

	            }

	        }
	        is.close();
			System.gc();
		} catch (Exception ex) {
			System.out.println(" read head file er : "+ex);
		}
    }
}
