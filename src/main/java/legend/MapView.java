/*
 * Draws a scrolling tile map through an off-screen buffer. loadMap reads one level cell's tables
 * from a resource and cuts the tileset into 16-pixel images. initMapView clamps the camera and
 * fills the buffer. renderMap then shifts the buffer by the camera's movement with copyArea and
 * redraws only the newly exposed tile strips. A map byte strictly between -BLOCK_LIMIT and
 * BLOCK_LIMIT is a plain tile (negative means mirrored), one from -127 to -BLOCK_LIMIT selects
 * overlay row tile + 127, and one at or above BLOCK_LIMIT selects animation row tile -
 * BLOCK_LIMIT. Animated frames and dirty upper overlays are drawn straight onto the target, placed
 * by the camera of the last renderMap.
 */
package legend;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapView implements TrapConstants {
	/**
	 * The << 4 and >> 4 shifts used throughout this class equal multiplying or dividing by
	 * TILE_SIZE only while it stays 16.
	 */
	static byte TILE_SIZE = 16;
	/**
	 * loadMap replaces this with the first byte of each map resource, so the tile ranges move with
	 * each map; with 100, bytes -127 to -100 are overlays and 100 and up are animations.
	 */
	static byte BLOCK_LIMIT = 100;	// values at or above this mark animated tiles, values below its negative mark overlays
	static short[] block;//blocks ponints to image no in imageBlocks array
	/**
	 * Tile bytes indexed map[row][col]; its sizes bound every row and column range used here.
	 */
	static byte[][] map;
	/**
	 * Each row is one overlay cell with two layers: [0] below and [1] the upper layer that
	 * drawDirtyCells redraws, each either a plain tile or an animation index.
	 */
	static byte[][] overlay;

	/***************************************************************************/
	static byte walkableTiles[];
	//every row is a sequence of tile indices for one animated tile
	static byte animations[][];
	/***************************************************************************/
	static byte[][] levelGrid = null;
	/**
	 * Pairs of (column, row); the capacity check in addDirtyCell lets at most 29 of the 30 pairs
	 * be used.
	 */
	static short[] dirtyBlocks = new short[30 * 2];
	static byte dirtyBlockCount;
	//camera has view port x,y coords left upper corner of the display mapView
	static int cameraX;
	static int cameraY;
	/***************************************************************************/
	private static int spareOffset = 0;
	/**
	 * Camera position when the buffer was last brought up to date; renderMap diffs against it to
	 * scroll, and the direct-draw methods use it to place tiles.
	 */
	static int previousXOffset = 0, previousYOffset = 0;
	//following constitute visible portion of region
	private static int maxCol;
	/**
	 * Inclusive tile bounds of the screen, set by updateVisibleRange and clamped to the map.
	 */
	private static int minCol;
	private static int minRow;
	private static int maxRow;

	static int levelCellIndex;
	private static int selectedCell = 0;
	/**
	 * One-based: locateSelectedCell stores row + 1, and loadMap indexes skipRows with level - 1.
	 */
	static int level;
	private static DataInputStream mapStream;
	static Graphics bufferG;
	static Image buffer;
	static Image[] imageBlocks = null;

	static void clearImages() {
		buffer = null;
		imageBlocks = null;
	}




	static void clearMapData() {
		block = null;
		map = null;
		overlay = null;
		walkableTiles = null;
		animations = null;
	}





	/**
	 * Edges count as visible: with cameraX 100, a rectangle at x 80 with w 20 ends at screen x 0
	 * and still returns true.
	 */
	static final boolean isOnScreen(int x, int y, int w, int h) {
		if (toScreenX(x + w) < 0 || toScreenX(x) > SCREEN_WIDTH || toScreenY(y + h) < 0 || toScreenY(y) > SCREEN_HEIGHT) {
			return false;
		}
		return true;
	}





	/**
	 * Scans all of levelGrid, so when the selected id occurs twice the last match wins; when it is
	 * absent, level and levelCellIndex keep their old values. levelGrid must be set first.
	 */
	static void locateSelectedCell() {
		for (int r = 0; r < levelGrid.length; r++) {
			for (int c = 0; c < levelGrid[r].length; c++) {
				if (MapView.getSelectedCell() == levelGrid[r][c]) {
					MapView.level = r + 1;
					MapView.levelCellIndex = c;
				}
			}
		}
	}


	/****************************
					Region DrawMap
	****************************/
	static void renderMap(Graphics g) {
		// Run first because the far ends of the exposed strips come from maxCol and maxRow.
		updateVisibleRange();
		if (previousXOffset != cameraX || previousYOffset != cameraY) {
			// sx/sy are the copy source offset when the camera moved right or down, dx/dy the
			// destination offset when it moved left or up; moving from 0 to 4 gives sx 4, so
			// pixels 4 to 175 land at 0.
			int sx = 0, sy = 0, dx = 0, dy = 0;
			if (previousXOffset < cameraX) {
				sx = (cameraX - previousXOffset);
			} else if (previousXOffset > cameraX) {
				dx = (previousXOffset - cameraX);
			}
			if (previousYOffset < cameraY) {
				sy = (cameraY - previousYOffset);
			} else if (previousYOffset > cameraY) {
				dy = (previousYOffset - cameraY);
			}
			/*shift the already drawn part of the buffer*/
			bufferG.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			bufferG.copyArea(sx, sy, SCREEN_WIDTH - sx, SCREEN_HEIGHT - sy, dx, dy, Graphics.LEFT | Graphics.TOP);
			/*draw newly created rows and cols...*/
			if (previousXOffset < cameraX) {
				// Redraws from the column that held the old right edge; previous 0, camera 4 and
				// width 176 give columns 11 to 12.
				drawTileRange((previousXOffset + SCREEN_WIDTH) / TILE_SIZE, minRow, maxCol, maxRow);
			} else if (previousXOffset > cameraX) {
				drawTileRange(minCol, minRow, previousXOffset / TILE_SIZE, maxRow);
			}
			/*rows*/
			if (previousYOffset < cameraY) {
				// A diagonal move redraws both a column strip and a row strip, overlapping at the
				// corner.
				drawTileRange(minCol, (previousYOffset + SCREEN_HEIGHT) / TILE_SIZE, maxCol, maxRow);
			} else if (previousYOffset > cameraY) {
				drawTileRange(minCol, minRow, maxCol, previousYOffset / TILE_SIZE);
			}
		}
		g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		// Saved so the next call diffs against this camera, and so the direct-draw methods match
		// what was just blitted.
		previousXOffset = cameraX;
		previousYOffset = cameraY;
	}






	static void drawTileRange(int minC, int minR, int maxC, int maxR) {
		// Bounds are inclusive and unchecked, so callers pass ranges already clamped to the map.
		int currX = 0, currY = 0;
		for (int r = minR; r <= maxR; r++) {
			currY = (r << 4) - cameraY;
			for (int c = minC; c <= maxC; c++) {
				currX = (c << 4) - cameraX;
				/******VALIDATE CURRENT BLOCK*****/
				byte tile = map[r][c];
				if (tile > -BLOCK_LIMIT && tile < BLOCK_LIMIT) {
					drawTile(bufferG, tile, currX, currY);
				} else if (tile >= -127 && tile < -(BLOCK_LIMIT - 1)) {
					// Animated layers are left out of the buffer for drawOverlayTiles and
					// drawAnimatedOverlay.
					if (overlay[tile + 127][0] < BLOCK_LIMIT) {
						drawTile(bufferG, overlay[tile + 127][0], currX, currY);
					}
					if (overlay[tile + 127][1] < BLOCK_LIMIT) {
						drawTile(bufferG, overlay[tile + 127][1], currX, currY);
					}
				} else if (tile > BLOCK_LIMIT - 1) {/************************ Animation ***************************/
					// The buffer holds the sequence's first frame as the static image;
					// drawAnimatedTile skips frames equal to it.
					drawTile(bufferG, animations[tile - BLOCK_LIMIT][0], currX, currY);
				}/************************ Animation ***************************/
			}
		}//for rows--
	}






	static void initMapView() {
		// Needs map and bufferG from loadMap. Clamps the camera so the screen stays inside the
		// map, then fills the whole visible range; an exception is only printed and leaves the
		// buffer partly drawn.
		try {
			int mapWidth = map[0].length * MapView.TILE_SIZE;
			int mapHeight = map.length * MapView.TILE_SIZE;
			if (cameraX < 0) {
				cameraX = 0;
			} else if (cameraX > mapWidth - SCREEN_WIDTH) {
				cameraX = (short) (mapWidth - SCREEN_WIDTH);
			}
			if (cameraY < 0) {
				cameraY = 0;
			} else if (cameraY > mapHeight - SCREEN_HEIGHT) {
				cameraY = (short) (mapHeight - SCREEN_HEIGHT);
			}
			/**extract indexes visible upper,right,bottom-left*/
			int endRow, endCol;
			// cameraX 0 and width 176 give column 11, covering pixels up to 191.
			if ((cameraX + SCREEN_WIDTH) / TILE_SIZE > map[0].length - 1) {
				endCol = map[0].length - 1;
			} else {
				endCol = (cameraX + SCREEN_WIDTH) / TILE_SIZE;
			}
			if ((cameraY + SCREEN_HEIGHT) / TILE_SIZE > map.length - 1) {
				endRow = map.length - 1;
			} else {
				endRow = (cameraY + SCREEN_HEIGHT) / TILE_SIZE;
			}
			// previous cam pos...
			previousXOffset = cameraX;
			// Reset here so the next renderMap sees no movement and does not scroll the freshly
			// drawn buffer.
			previousYOffset = cameraY;
			//draw range of tiles incl this one...
			drawTileRange(cameraX / TILE_SIZE, cameraY / TILE_SIZE, endCol, endRow);
		} catch (Exception e) {
			System.out.println(" Buffer Init err:" + e);
		}
	}









	// positive indices draw the tile as is, negative ones draw it mirrored
	static void drawTile(Graphics g, int tile, int x, int y) {
		// Tile 0 matches neither branch, so it draws nothing.
		if (tile > 0) {
			g.drawImage(imageBlocks[block[tile]], x, y, Graphics.LEFT | Graphics.TOP);
		} else if (tile < 0) {
			// The final 2 is the transform passed to ResourceLoader.drawImageTransformed for mirrored tiles.
			ResourceLoader.drawImageTransformed(g, 0, 0, MapView.TILE_SIZE, MapView.TILE_SIZE, x, y, imageBlocks[block[Math.abs(tile)]], 2);
		}
	}






	/*crop img parts*/
	static void drawImageFrame(Graphics g, int x, int y, int targetW, int targetH, int frameIndex, Image img) {
		// Frames are numbered row by row; with a 64-wide sheet and 16-wide frames, frame 5 is
		// column 1, row 1, so the sheet is drawn 16 left and targetH up. The clip stays set on g
		// afterwards.
		int framesPerRow;
		framesPerRow = img.getWidth() / targetW;
		g.setClip(x, y, targetW, targetH);
		g.drawImage(img, x - (frameIndex % framesPerRow) * targetW, y - (frameIndex / framesPerRow) * targetH, Graphics.LEFT | Graphics.TOP);
	}





	// the image is flipped, so the frame's column offset is measured from its right edge
	static void drawMirroredFrame(Graphics g, int x, int y, int targetW, int targetH, int frameIndex, Image img) {
		// Sheet 64 wide, frames 16 wide, frame 1: the flipped sheet is placed at x - 32, and
		// flipping puts source columns 31 down to 16 at x to x + 15.
		int framesPerRow;
		framesPerRow = img.getWidth() / targetW;
		g.setClip(x, y, targetW, targetH);
		g.clipRect(x, y, targetW, targetH);
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		dg.drawImage(img, (x + targetW + (frameIndex % framesPerRow) * targetW - img.getWidth()),
							 y - (frameIndex / framesPerRow) * targetH, Graphics.LEFT | Graphics.TOP, DirectGraphics.FLIP_HORIZONTAL);
	}






	static void addDirtyCell(int x, int y) {
		// Stores column x, row y once; duplicates are ignored, and once 29 cells are held new ones
		// are dropped until drawDirtyCells resets the count.
		if (dirtyBlockCount < ((dirtyBlocks.length) >> 1) - 1) {
			boolean add = true;
			for (int i = 0; i < dirtyBlockCount; i++) {
				if (dirtyBlocks[(i) * 2] == x && dirtyBlocks[(i) * 2 + 1] == y) {
					add = false;
					break;
				}
			}
			if (add == true) {
				dirtyBlocks[dirtyBlockCount * 2] = (short) x;
				dirtyBlocks[dirtyBlockCount * 2 + 1] = (short) y;
				dirtyBlockCount++;
			}
		}
	}






	static void drawDirtyCells(Graphics g) {
		try {
			// Only the upper layer [1] of overlay cells is redrawn, and only when static. Only
			// indices past the map end are checked; the first stops the loop and later cells are
			// skipped. An exception skips the reset, so the list carries over to the next call.
			int col = 0, row = 0, lx = 0, ly = 0;
			for (int i = 0; i < dirtyBlockCount; i++) {
				col = dirtyBlocks[(i) * 2];
				row = dirtyBlocks[(i) * 2 + 1];
				if ((row >= map.length) || (col >= map[0].length)) {
					System.out.println(" draw map top er...");
					break;
				}
				if (map[row][col] >= -127 && map[row][col] < -(BLOCK_LIMIT - 1)) {
					lx = col * TILE_SIZE - previousXOffset;
					ly = row * TILE_SIZE - previousYOffset;
					if (overlay[map[row][col] + 127][1] < BLOCK_LIMIT) {
						drawTile(g, overlay[map[row][col] + 127][1], lx, ly);
					}
				}
			}//for
			dirtyBlockCount = 0;
		} catch (Exception e) {
			System.out.println(" draw map top err : " + e);
		}
	}


	/********** Animations ********/






	static void drawOverlayTiles(Graphics g) {
		// Draws the current frame of each animated base tile and of each overlay whose lower layer
		// [0] is animated, over the visible range.
		int lx = 0, ly = 0, tile = 0;
		for (int r = minRow; r <= maxRow; r++) {
			ly = r * TILE_SIZE - previousYOffset;
			for (int c = minCol; c <= maxCol; c++) {
				lx = c * TILE_SIZE - previousXOffset;
				tile = map[r][c];
				if (tile < -(BLOCK_LIMIT - 1)) {
					tile = overlay[tile + 127][0];
					if (tile > BLOCK_LIMIT - 1) {
						drawAnimatedTile(g, tile, lx, ly);
					}
				} else if (tile > BLOCK_LIMIT - 1) {
					drawAnimatedTile(g, tile, lx, ly);
				}
			}
		}
		return;
	}




	//a frame equal to the sequence's first frame is not drawn
	static void drawAnimatedTile(Graphics g, int blkIndex, int x, int y) {
		// blkIndex must be at least BLOCK_LIMIT; the length of its row sets the cycle length.
		int index = animationIndex(animations[blkIndex - BLOCK_LIMIT].length);
		if (animations[blkIndex - BLOCK_LIMIT][index] != animations[blkIndex - BLOCK_LIMIT][0]) {
			drawTile(g, animations[blkIndex - BLOCK_LIMIT][index], x, y);
		}
	}






	/**
	 * Like drawOverlayTiles, the loops include maxRow and maxCol.
	 */
	static void drawAnimatedOverlay(Graphics g) {
		// Unlike drawAnimatedTile, every frame of an animated upper layer is drawn, the first
		// included.
		int tile = 0, lx = 0, ly = 0;
		for (int r = minRow; r <= maxRow; r++) {
			ly = r * TILE_SIZE - previousYOffset;
			for (int c = minCol; c <= maxCol; c++) {
				lx = c * TILE_SIZE - previousXOffset;
				tile = map[r][c];
				if (tile >= -127 && tile < -(BLOCK_LIMIT - 1)) {
					if (overlay[tile + 127][1] > BLOCK_LIMIT - 1) {
						int index = animationIndex(animations[overlay[tile + 127][1] - BLOCK_LIMIT].length);
						drawTile(g, animations[overlay[tile + 127][1] - BLOCK_LIMIT][index], lx, ly);
					}
				}
			}
		}
		return;
	}






	/*************** Level only ********/
	static void loadMap() {
		// Layout, in order: BLOCK_LIMIT byte; a skip to this cell's data; a short count and that
		// many shorts for block; then map, overlay and animation tables, each as a rows byte, a
		// cols byte and rows*cols bytes; then a walkable count byte and its bytes. Each size is a
		// single signed byte.
		int rows = 0;
		int i = 0, cols = 0, j = 0;
		try {
			mapStream = null;
			mapStream = new DataInputStream("".getClass().getResourceAsStream("/res/map/" + level));
			BLOCK_LIMIT = mapStream.readByte();;
			// Cells other than index 0 skip one byte less than their skipRows entry.
			if (levelCellIndex == 0) {
				mapStream.skip(ResourceLoader.skipRows[level - 1][levelCellIndex]);//unique starting point per each image
			} else {
				mapStream.skip(ResourceLoader.skipRows[level - 1][levelCellIndex] - 1);
			}
			block = null;
			block = new short[mapStream.readShort()];
			for (i = 0; i < block.length; i++) {
				block[i] = mapStream.readShort();
			}
			map = null;
			rows = mapStream.readByte();
			cols = mapStream.readByte();
			map = new byte[rows][cols];
			for (i = 0; i < rows; i++) {
				for (j = 0; j < cols; j++) {
					map[i][j] = mapStream.readByte();
				}
			}
			//OVERLAYS...
			rows = mapStream.readByte();
			cols = mapStream.readByte();
			overlay = null;
			overlay = new byte[rows][cols];
			for (i = 0; i < rows; i++) {
				for (j = 0; j < cols; j++) {
					overlay[i][j] = mapStream.readByte();
				}
			}
			//animations
			rows = mapStream.readByte();
			cols = mapStream.readByte();
			animations = null;
			// Every sequence gets the same cols frames.
			animations = new byte[rows][];
			for (i = 0; i < rows; i++) {
				animations[i] = new byte[cols];
				for (j = 0; j < cols; j++) {
					animations[i][j] = mapStream.readByte();
				}
			}
			walkableTiles = null;
			walkableTiles = new byte[mapStream.readByte()];
			for (i = 0; i < walkableTiles.length; i++) {
				walkableTiles[i] = mapStream.readByte();
				// Walkable tiles below BLOCK_LIMIT are counted only while screenId is 1, adding to any
				// existing count.
				if (World.screenId == 1) {
					if (walkableTiles[i] < BLOCK_LIMIT) {
						CapitalAssets.lockedTileCount++;
					}
				}
			}
			mapStream.close();
			Image img = ResourceLoader.loadCategoryImage(5, "map" + level);
			// Tiles are cut row by row and numbered left to right; a 64 by 48 image gives 12
			// tiles, and tile 5 is column 1, row 1. block entries index this array.
			imageBlocks = new Image[img.getWidth() / MapView.TILE_SIZE * img.getHeight() / MapView.TILE_SIZE];
			int img_col = img.getWidth() / (MapView.TILE_SIZE);
			int img_row = img.getHeight() / (MapView.TILE_SIZE);
			for (int r = 0; r < img_row; r++) {
				for (int c = 0; c < img_col; c++) {
					imageBlocks[r * img.getWidth() / MapView.TILE_SIZE + c] = Image.createImage(img, c * MapView.TILE_SIZE, r * MapView.TILE_SIZE, MapView.TILE_SIZE, MapView.TILE_SIZE, 0);	//clip region...
				}
			}
			img = null;
			// Made once and reused across maps; clearImages drops it so the next load makes a new
			// one.
			if (buffer == null) {
				buffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
				bufferG = buffer.getGraphics();
			}
			System.gc();
		} catch (Exception e) {
			// A failure is only printed; tables assigned before it stay, and the one being read
			// may be null or partly filled.
			System.out.println(" load map res err: " + e);
		}
	}







	static void markRegionDirty(int x1, int y1, int x2, int y2) {
		// Turns a world pixel rectangle into tiles, rounding an unaligned right or bottom edge up
		// a tile, then clamps and queues only overlay cells. x1 20, x2 40, y1 0, y2 16 give
		// columns 1 to 3 and rows 0 to 1.
		if (x2 > map[0].length << 4) {
			x2 = map[0].length << 4;
		}
		int startCol = x1 >> 4;
		int startRow = y1 >> 4;
		int endCol = x2 >> 4, endRow = y2 >> 4;
		if (x2 % TILE_SIZE != 0) {
			++endCol;
		}
		if (y2 % TILE_SIZE != 0) {
			++endRow;
		}
		if (startCol < 0) {
			startCol = 0;
		}
		if (startRow < 0) {
			startRow = 0;
		}
		if (endCol >= map[0].length) {
			endCol = map[0].length - 1;
		}
		if (endRow >= map.length) {
			endRow = map.length - 1;
		}
		int tile = 0;
		for (int r = startRow; r <= endRow; r++) {
			for (int c = startCol; c <= endCol; c++) {
				tile = map[r][c];
				if (tile >= -127 && tile < -(BLOCK_LIMIT - 1)) {
					addDirtyCell(c, r);
				}
			}
		}
	}






	static int toScreenX(int gx) {
		return gx - cameraX;
	}





	static int toScreenY(int gy) {
		return gy - cameraY;
	}





	static final void updateVisibleRange() {
		// cameraX 20 and width 176 give minCol 1 and maxCol 13: 196 >> 4 is 12, and the 4-pixel
		// remainder adds one. Each call also runs World.updateShake.
		minCol = (cameraX) >> (4);/////LEFT
		if (minCol < 0) {
			minCol = 0;
		}
		minRow = (cameraY) >> (4);/////UPPER
		if (minRow < 0) {
			minRow = 0;
		}
		maxCol = (cameraX + SCREEN_WIDTH) >> (4);/////RIGHT col
		if ((cameraX + SCREEN_WIDTH) % TILE_SIZE != 0) {
			maxCol++;
		}/**error check */
		if (maxCol > map[0].length - 1) {
			maxCol = map[0].length - 1;
		}
		maxRow = (cameraY + SCREEN_HEIGHT) >> (4);/////LOWER row
		if ((cameraY + SCREEN_HEIGHT) % TILE_SIZE != 0) {
			maxRow++;
		}/**error check */
		if (maxRow > map.length - 1) {
			maxRow = map.length - 1;
		}
		World.updateShake();
	}






	/**frame for the current animation tick; each frame lasts three ticks*/
	static int animationIndex() {
		// Fixed six-frame version; animationTick wraps after 18 ticks.
		byte[] frameAtTick = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5};
		// Ticks 3 to 5 give frame 1; tick 18 and above wrap to 0 and give frame 0.
		if (animationTick >= frameAtTick.length) {
			animationTick = 0;
		}
		return frameAtTick[animationTick];
	}







	static int animationIndex(int frameCount) {
		// Each frame is repeated three times; with 4 frames, tick 7 gives frame 2 and tick 12
		// wraps to 0. The tick is shared, so a shorter sequence wrapping it restarts longer ones
		// too. frameCount must be at least 1.
		byte[] frameAtTick = new byte[frameCount * 3];
		for (byte frameNo = 0; frameNo < frameCount; frameNo++) {
			for (int repeat = 0; repeat < 3; repeat++) {
				frameAtTick[frameNo * 3 + repeat] = frameNo;
			}
		}
		if (animationTick >= frameAtTick.length) {
			animationTick = 0;
		}
		return frameAtTick[animationTick];
	}






	public static int getSelectedCell() {
		return selectedCell;
	}

	public static void setSelectedCell(int selectedCell) {
		MapView.selectedCell = selectedCell;
	}

	/**
	 * Shared by both animationIndex overloads, which wrap it to 0 but never advance it.
	 */
	static int animationTick = 0;
}
