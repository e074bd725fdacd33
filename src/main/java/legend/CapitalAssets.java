/*
 * Sets up the fixed capital map. loadCapitalImages finds the selected map's place in
 * CAPITAL_CELLS, cuts that capital's tile sheet into MapView.imageBlocks, loads the shared border
 * images, and rebuilds MapView's grid, camera and draw buffer. loadCapitalTrapImages fills capTrap
 * the same way. drawBorderTiles and drawSprite then paint those images shifted by MapView's
 * camera. Both loaders read the selected cell from MapView and print load errors rather than throw
 * them.
 */
package legend;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Builds the capital map and loads its images when the selected map is one of the CAPITAL_CELLS numbers.
 */
public class CapitalAssets implements TrapConstants {

	/**
	 * The position of a number here, not the number itself, picks the resources: a match at index
	 * j loads "cb0"+j and "ct0"+j.
	 */
	static final int CAPITAL_CELLS[] = { 1, 7, 13, 19, 25, 31,37,43,49};//首都的tmx编号
	static Image[] capImg = new Image[8];
	/**
	 * Each pair is {column, row}. loadCapitalImages marks every listed cell with 2 in an otherwise
	 * all-1 map, so each row value must stay under 25 and each column value under 36.
	 */
	static byte[][] blockData = 
			{
	                   {14, 11},{14, 12},{20, 11},{20, 12},{15, 11},{15, 12},{16, 13},{16, 11},
	                   {17, 11},{18, 11},{19, 11},{17, 13},{18, 13},
					   {4, 23},{3, 23},
					   {19,11},{19,12},
					   {7, 20},{6, 20},{0,20},{5, 21},{5, 22},
					   {27,5},{28,5},{29,5},{32,5},{33,5},
					   {30,5},{35,5},{34,6},{34,5},{33,6},
					   {28,13},{29,13},{30,13},{24,12},
					   {27,12},{25,11},{26,11},{31,7},{31,6},{30,12},
					   {29,12},{28,12},{31,22},{26,22},{27,22},{28,22},
					   {29,22},{30,22},{27,23},{28,23},{29,23},
					   {17,7},{18,7},{19,7},{20,7},{21,7},
					   {15,6},{16,6},{17,6},{18,6},{19,6},{20,6},{21,6},{22,5},
					   {19,8},
					   {7,12},{8,12},{9,12},{10,12},
					   {8,13},{9,13}
	                   };
	static final int TRAP_SIZES[][] = {{30, 10}, {70, 38}, {16, 45}, {1, 30}, {28, 24},
		{0, 35}, {16, 24}, {32, 44}};

	static Image[] capTrap = new Image[8];
 
	static int animFrame;
	// Write-only count of flag values under BLOCK_LIMIT (see loadCapitalImages).
	static int lockedTileCount;

	static boolean isCapitalLevel(int cell) {//关卡地图编号判断
		for (int i = 0; i < CAPITAL_CELLS.length; i++) {
			if (cell == CAPITAL_CELLS[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * If no entry matches, the previous imageBlocks stay in place. An exception skips every later
	 * step, so the grid, camera and buffer are left as they were.
	 */
	static void loadCapitalImages() {
		MapView.animations = null;
		MapView.overlay = null;
		try {
			for (int j = 0; j < CAPITAL_CELLS.length; j++) {
				if (MapView.getSelectedCell() == CAPITAL_CELLS[j]) {
					Image image = ResourceLoader.loadCategoryImage(9,
							"cb0" + j);
					MapView.imageBlocks = new Image[image.getWidth()
							/ MapView.TILE_SIZE
							* image.getHeight()
							/ MapView.TILE_SIZE];
					// cut the sheet into square tiles
					for (int k = 0; k < (image.getHeight() / MapView.TILE_SIZE); k++) {
						for (int m = 0; m < (image.getWidth() / MapView.TILE_SIZE); m++) {
							MapView.imageBlocks[(k
									* (image.getWidth()
									/ MapView.TILE_SIZE)) + m] = Image
									.createImage(image, m
											* MapView.TILE_SIZE, k
											* MapView.TILE_SIZE,
											MapView.TILE_SIZE,
											MapView.TILE_SIZE,
											0);
						}
					}
					image = null;
					break;
				}
			}
			
			                         
			for (int m = 0; m < capImg.length; m++) {
				capImg[m] = ResourceLoader.loadCategoryImage(9,
						"c2" + m);
			}
			MapView.previousYOffset = 0;
			MapView.previousXOffset = 0;
			MapView.cameraY = 0;
			MapView.cameraX = 0;
			MapView.block = null;
			MapView.block = new short[3];
			for (int i = 0; i < MapView.block.length; i = i + 1) {
				MapView.block[i] = 0;
			}
			MapView.block[2] = 1;
			MapView.map = null;
			int rows =25;
			int columns=36;
			// The capital grid is a fixed 25 rows by 36 columns, whatever the size of the tile
			// sheet.
			MapView.map = new byte[rows][columns];
			for (int i = 0; i < rows; i++) {
				for (int k = 0; k < columns; k++) {
					MapView.map[i][k] = 1;
				}
			}
			for (int i = 0; i < blockData.length; i++) {
				// Indexing is map[row][column], so the pair {14, 11} marks row 11, column 14.
				MapView.map[blockData[i][1]][blockData[i][0]] = 2;
			}
			MapView.walkableTiles = null;
			MapView.walkableTiles = new byte[1];
			for (int i = 0; i < MapView.walkableTiles.length; i = i + 1) {
				MapView.walkableTiles[i] = 1;
			
				if (World.screenId == 1) {
					if (MapView.walkableTiles[i] < MapView.BLOCK_LIMIT) {
						lockedTileCount++;
					}
				}
			}
			if (MapView.buffer == null) {
				MapView.buffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
				MapView.bufferG = MapView.buffer.getGraphics();
			}
			System.gc();
		} catch (Exception ex) {
			System.out
					.println(" load capital res err: " + ex);
		}
	}

	/**
	 * Slot 0 holds the trap sheet for the selected capital, found by its place in CAPITAL_CELLS. Slots
	 * 1..7 hold the shared images c3..c9.
	 */
	static void loadCapitalTrapImages() {
		try {
			for (int j = 0; j < capTrap.length; j = j + 1) {
				if (j == 0) {
					// If no capital matches, slot 0 keeps whatever image it held before.
					for (int i = 0; i < CAPITAL_CELLS.length; i++) {
						if (MapView.getSelectedCell() == CAPITAL_CELLS[i]) {
							capTrap[j] = null;
							capTrap[j] = ResourceLoader
									.loadCategoryImage(9, "ct0" + i);
							break;
						}
					}
				} else {
					capTrap[j] = ResourceLoader.loadCategoryImage(9, 
							"c" + (j + 2));
				}
			}
		} catch (Exception ex) {
			System.out.println(" load Capitaltrap image err : "
					+ ex);
		}
	}

	static void drawBorderTiles(Graphics g)
	{
		// Anchor 20 is Graphics.TOP | Graphics.LEFT. Four pieces form a 2x2 block at world point
		// (294, 152): capImg[1] there, capImg[5] to its left, capImg[6] below it and capImg[7]
		// below-left, all spaced by capImg[1]'s size.
		g.drawImage(capImg[1], 294- MapView.cameraX, 152
				- MapView.cameraY, 20);
		g.drawImage(capImg[5], 294- capImg[1].getWidth() - MapView.cameraX, 152
				- MapView.cameraY, 20);
		g.drawImage(capImg[6], 294- MapView.cameraX, 152
				+ capImg[1].getHeight() - MapView.cameraY , 20);
		g.drawImage(capImg[7], 294- capImg[1].getWidth() - MapView.cameraX, 152
				+ capImg[1].getHeight() - MapView.cameraY , 20);
		// capImg[0] and capImg[3] step left from 790 minus capImg[0]'s width, and capImg[2] and
		// capImg[4] step right. Each step is 48 pixels across and 24 vertically; [0] and [2] go
		// down from y 8, and [3] and [4] go up from y 376. At j = 5 the offsets are 240 and 120.
		for (int j = 0; j <= 5; j++) {
			g.drawImage(capImg[0], 790 - capImg[0].getWidth()
					- j * 48 - MapView.cameraX ,
					8 + j * 24 - MapView.cameraY , 20);
			g.drawImage(capImg[2], j * 48 - capImg[1].getWidth() + 6
					- MapView.cameraX, 8 + j * 24
					- MapView.cameraY , 20);
			g.drawImage(capImg[3], 790 - capImg[0].getWidth()
					- j * 48 - MapView.cameraX, 376 - j * 24
					- MapView.cameraY, 20);
			g.drawImage(capImg[4], j * 48 - capImg[1].getWidth() + 6
					- MapView.cameraX, 376 - j * 24
					- MapView.cameraY, 20);
		}
	}

	/**
	 * Bumps animFrame once per call, cycling 1 to 60. It then draws with the image's bottom centre
	 * on the world point minus the camera; capTrap[7] is matched by equals and drawn from its
	 * slot.
	 */
	static void drawSprite(Graphics g, Image image, int npcx, int npcy)
	{
		animFrame = (animFrame + 1);
		if (animFrame > 10 * 6) {
			animFrame = 1;
		}
		if (image.equals(capTrap[7])) {
			g.drawImage(capTrap[7], npcx - MapView.cameraX, npcy
					- MapView.cameraY, Graphics.BOTTOM
					| Graphics.HCENTER);
		} else {
			g.drawImage(image, npcx - MapView.cameraX, npcy
					- MapView.cameraY, Graphics.BOTTOM
					| Graphics.HCENTER);
		}
	}

	static Image getTrapImage(int i) {
		return capTrap[i];
	}
}
