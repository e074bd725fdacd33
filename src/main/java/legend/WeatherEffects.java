/*
 * Draws weather over a 176 by 208 field: rain with gusting wind, sparks that swing about y 114,
 * grids of diagonal streaks, and lightning flashes with branching bolts. initRain and initSparks
 * fill the per-particle arrays that drawRain and drawSparks advance and draw each frame, so they
 * must run first. drawSparks animates while sparkTicks is at most 1000; after that, on every 200th
 * tick, it may restart them and sometimes call triggerLightning. drawLightning then spends
 * lightningFrames calls flashing and regenerating the bolt before stopping.
 */
package legend;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class WeatherEffects implements TrapConstants {
	/**
	 * Frame counter for drawSparks; only its random restart sets it back to 0.
	 */
	static int sparkTicks = 0;
	/**
	 * Added to or taken from each spark's speed every tick, and the acceleration initSparks uses
	 * to derive starting speeds.
	 */
	private static int ACCELERATION = 1;
	private static int[] sparkX = null, sparkY = null, sparkSpeed = null;
	private static int windX = 0, gustCount = 0;
	private static int[] dropX = null, dropY = null;
	private static byte[] dropSpeedY = null, dropSpeedX = null;
	private static int[] dropSize = null;
	private static final Random iRand = new Random();
	static Random sRand = new Random(System.currentTimeMillis());
	static int[] boltX, leftBranchX, rightBranchX;
	static boolean lightningActive = false;
	static int lightningFrames = 0;

	public static void initRain(int rainCount) {
		// nextInt() % 100 runs from -99 to 99, so drops start at x -174 to 174 and y -205 to 205,
		// with vertical speed 1 to 11 and horizontal speed -1 to 7.
		windX = gustCount = 0;
		dropX = new int[rainCount];
		dropY = new int[rainCount];
		dropSpeedY = new byte[rainCount];
		dropSpeedX = new byte[rainCount];
		dropSize = new int[rainCount];
		for (int i = 0; i < rainCount; i++) {
			dropX[i] = iRand.nextInt() % 100 * 176 / 100;
			dropY[i] = iRand.nextInt() % 100 * 208 / 100;
			dropSpeedY[i] = (byte) (6 + iRand.nextInt() % 100 * 6 / 100);
			dropSpeedX[i] = (byte) (3 + iRand.nextInt() % 100 * 5 / 100);
			dropSize[i] = (byte) (iRand.nextInt() % 100 % 2); //generate -1 to 1 size only
		}//
	}






	public static void drawRain(Graphics g, int rgb) {
		int r = 0;
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(rgb);
		// gustCount drops by one per frame; at 1 a new gust lasts 121 to 279 frames.
		if (gustCount > 1) {
			gustCount--;
		} else {
			gustCount = 200 + iRand.nextInt() % 100 * 80 / 100;
			windX = iRand.nextInt() % 100 * 10 / 100; //aprox rand val from -9 to 9
		}
		for (int i = 0; i < dropX.length; i++) {
			// One random int serves nine drops, one decimal digit each. A 9 speeds the drop up and
			// 0 or 1 slows it; when r is negative every digit is 0 or below and slows it.
			if (i % 9 == 0) {
				r = iRand.nextInt();
			}
			dropY[i] += dropSpeedY[i];
			if (dropY[i] > 208) {
				dropY[i] = 0;
			}
			dropX[i] += dropSpeedX[i] + windX;
			if (dropX[i] > 176) {
				dropX[i] = 0;
			}
			if (dropX[i] < 0) {
				dropX[i] += 176;
			}
			int x = r % 10;
			r = r / 10;
			if (x > 8) {
				dropSpeedX[i]++;
			}
			if (x < 2) {
				dropSpeedX[i]--;
			}
			if (dropSpeedX[i] < 0) {
				dropSpeedX[i] = 0;
			}
			// Speed stays from 0 to 5; anything above 5 is set back to 4.
			if (dropSpeedX[i] > 5) {
				dropSpeedX[i] = 4;
			}
			g.drawRect(dropX[i], dropY[i] + windX, dropSize[i], dropSize[i]);
		}//for
	}






	static void initSparks() {
		try {
			// nextInt() % 30 gives x from -170 to 170 and y from -201 to 201; each starting speed
			// is the one reached by accelerating over that y.
			int sparkCount = 40;
			sparkX = new int[sparkCount];
			sparkY = new int[sparkCount];
			sparkSpeed = new int[sparkCount];
			for (int i = 0; i < sparkCount; i++) {
				sparkX[i] = iRand.nextInt() % 30 * 176 / 30;
				sparkY[i] = iRand.nextInt() % 30 * 208 / 30;
				sparkSpeed[i] = calcAccelDistance(ACCELERATION, sparkY[i]);
			}
		} catch (Exception e) {
			System.out.println(" initRain er : " + e);
		}
	}







	/**
	 * Adds acceleration to step each pass and moves i by the new step. With acceleration 1 and
	 * distance 10, i goes 0, 1, 3, 6, 10 and 4 is returned. Distance 0 or less returns 0; a
	 * positive distance needs a positive acceleration or the loop never ends.
	 */
	static int calcAccelDistance(int acceleration, int distance) {
		try {
			int step = 0;
			for (int i = 0; i < distance; i += step) {
				step += acceleration;
			}
			return step;
		} catch (Exception e) {
			System.out.println(" setAcceler er : " + e);
		}
		return 0;
	}







	static int randomInRange(int min, int max) {
		// >>> 1 clears the sign bit so the remainder is never negative; both ends are included, so
		// (0, 10) gives one of 11 values. max must be at least min.
		return (iRand.nextInt() >>> 1) % (max + 1 - min) + min;
	}







	public static void drawSparks(Graphics g) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		int spanX = 6;
		if (sparkTicks <= 1000) {
			for (int i = 0; i < 40; i++) {
				/*********** acceleration  **********/
				if (sparkY[i] > 114) {
					sparkSpeed[i] -= ACCELERATION;
				} else {
					sparkSpeed[i] += ACCELERATION;
				}
				sparkY[i] += sparkSpeed[i];
				if (sparkY[i] > 208) {
					sparkY[i] = -30;
					sparkX[i] = Math.abs(iRand.nextInt()) % 30 * 176 / 30;
					sparkSpeed[i] = 4;
				}/*********** acceleration  [over]**********/
				spanX = (6 + (iRand.nextInt() >>> 1) % 5);
				/**********SPAN x-axis DRAWFLAME*****************/
				for (int j = 0; j < spanX; j++) {
					g.setColor(40 + j * 20, 40 + j * 20, 40 + j * 20);
					g.drawLine(sparkX[i], sparkY[i], (sparkX[i] - 2), (sparkY[i] + 15));
				}/**********SPAN x-axis ENDROPS****************/
			}/**for*/
		} else {
			// Ticks 1200, 1400 and so on each have a 1 in 11 chance to restart the sparks from
			// where they are, and a restart has a 1 in 7 chance to start lightning.
			if (sparkTicks % 200 == 0) {
				if (randomInRange(0, 10) == 5) {
					sparkTicks = 0;
					if (randomInRange(0, 6) == 3) {
						triggerLightning();
					}
				}
			}
		}
		sparkTicks += 1;
		return;
	}







	static void drawGrid(Graphics g) {
		int spanX = 15, streakX = 0, streakY = 0;
		// Covers 240 by 320 pixels in 35-pixel cells, one streak per cell at a random offset
		// inside it with 6 to 10 segments.
		for (int k = 0; k < 320; k += 35) {
			for (int i = 0; i < 240; i += 35) {
				spanX = (6 + (iRand.nextInt() >>> 1) % 5);
				streakX = i + (iRand.nextInt() >>> 1) % 35;
				streakY = k + (iRand.nextInt() >>> 1) % 35;
				drawStreak(g, streakX, streakY, spanX);
				spanX = 15;
			}
		}
	}






	static void drawStreak(Graphics g, int xOrigin, int yOrigin, int spanX) {
		// Segment j is two pixels tall at (x - j, y + 2j), so the streak runs down and left; its
		// gray rises 20 per segment from 40, ending at 220 for 10 segments.
		for (int j = 0; j < spanX; j++) {
			g.setColor(40 + j * 20, 40 + j * 20, 40 + j * 20);
			g.drawLine(xOrigin - (j), yOrigin + (j << 1), xOrigin - (j), yOrigin + (j << 1) + 1);
		}/**********SPAN x-axis ENDROPS****************/
		return;
	}

	static void triggerLightning() {
		lightningActive = true;
		lightningFrames = 50;
	}

	static int screenWidth = SCREEN_WIDTH, screenHeight = SCREEN_HEIGHT;

	static void generateBolt() {
		screenWidth = SCREEN_WIDTH;
		screenHeight = SCREEN_HEIGHT;
		allocBoltArrays();
		// Each row steps the main bolt +1 when a 0 to 9 draw exceeds 5 and -1 otherwise, so it
		// drifts left more often than right.
		boltX[0] = Math.abs(iRand.nextInt() % screenWidth);
		leftBranchX[0] = boltX[0];
		rightBranchX[0] = boltX[0];
		// Branches start at row 2 or lower on the main bolt and end 1 to about half a screen
		// below; starting at 2 or more keeps the i - 2 lookback inside the array.
		int leftStart = Math.abs(iRand.nextInt() % (screenHeight - 2)) + 2;
		int rightStart = Math.abs(iRand.nextInt() % (screenHeight - 2)) + 2;
		int leftEnd = leftStart + (Math.abs(iRand.nextInt() % screenHeight) >> 1) + 1;
		int rightEnd = rightStart + (Math.abs(iRand.nextInt() % screenHeight) >> 1) + 1;
		for (int i = 1; i < screenHeight; i++) {
			boltX[i] = boltX[i - 1] + ((Math.abs(iRand.nextInt() % 10) > 5) ? 1 : -1);
			leftBranchX[i] = -1;
			rightBranchX[i] = -1;
		}
		leftBranchX[leftStart] = boltX[leftStart];
		for (int i = 1 + leftStart; i < screenHeight; i++) {
			// After a leftward step a branch steps 0 or -1, otherwise 0 or +1; the row before its
			// start holds -1, so its first step is 0 or +1 unless the bolt x there is below -1.
			if (leftBranchX[i - 1 - 1] > leftBranchX[i - 1]) {
				leftBranchX[i] = leftBranchX[i - 1] + ((Math.abs(iRand.nextInt() % 10) > 5) ? -1 : 0);
			} else {
				leftBranchX[i] = leftBranchX[i - 1] + ((Math.abs(iRand.nextInt() % 10) > 5) ? 0 : 1);
			}
		}
		rightBranchX[rightStart] = boltX[rightStart];
		for (int i = 1 + rightStart; i < screenHeight; i++) {
			if (rightBranchX[i - 1 - 1] > rightBranchX[i - 1]) {
				rightBranchX[i] = rightBranchX[i - 1] + ((Math.abs(iRand.nextInt() % 10) > 5) ? -1 : 0);
			} else {
				rightBranchX[i] = rightBranchX[i - 1] + ((Math.abs(iRand.nextInt() % 10) > 5) ? 0 : 1);
			}
		}
		// Rows from the end on go back to -1, which drawBoltPoints skips; an end past the screen
		// lets the branch run to the bottom.
		for (int i = leftEnd; i < screenHeight; i++) {
			leftBranchX[i] = -1;
		}
		for (int i = rightEnd; i < screenHeight; i++) {
			rightBranchX[i] = -1;
		}
	}






	static void drawBoltPoints(Graphics g) {
		for (int i = 1; i < screenHeight; i++) {
			// Each point is three pixels: pale blue on both sides, white in the middle. x must be
			// from 2 to screenWidth - 3 so both sides stay on screen, which also skips -1 rows.
			// Row 0 is never drawn.
			if ((boltX[i] >= 2) && (boltX[i] < screenWidth - 2)) {
				g.setColor(0x90F0FF);
				g.drawLine(boltX[i] - 1, i, boltX[i] - 1, i);
				g.drawLine(boltX[i] + 1, i, boltX[i] + 1, i);
				g.setColor(0xFFFFFF);
				g.drawLine(boltX[i], i, boltX[i], i);
			}
			if ((leftBranchX[i] >= 2) && (leftBranchX[i] < screenWidth - 2)) {
				g.setColor(0x90F0FF);
				g.drawLine(leftBranchX[i] - 1, i, leftBranchX[i] - 1, i);
				g.drawLine(leftBranchX[i] + 1, i, leftBranchX[i] + 1, i);
				g.setColor(0xFFFFFF);
				g.drawLine(leftBranchX[i], i, leftBranchX[i], i);
			}
			if ((rightBranchX[i] >= 2) && (rightBranchX[i] < screenWidth - 2)) {
				g.setColor(0x90F0FF);
				g.drawLine(rightBranchX[i] - 1, i, rightBranchX[i] - 1, i);
				g.drawLine(rightBranchX[i] + 1, i, rightBranchX[i] + 1, i);
				g.setColor(0xFFFFFF);
				g.drawLine(rightBranchX[i], i, rightBranchX[i], i);
			}
		}
	}

	static void allocBoltArrays() {
		// New arrays on every generateBolt, sized by the current screenHeight; drawBoltPoints
		// needs them to exist.
		boltX = new int[screenHeight];
		leftBranchX = new int[screenHeight];
		rightBranchX = new int[screenHeight];
	}





	static void drawLightning(Graphics g) {
		// Each active call has about a 12% chance of a full-screen flash in a blue-white shade
		// from 192 to 255 and a 50% chance of a new bolt, then counts lightningFrames down.
		if (lightningActive) {
			g.setClip(0, 0, screenWidth, screenHeight);
			if (Math.abs(iRand.nextInt() % 100) < 12) {
				int shade = Math.abs(iRand.nextInt() % (256 - 192)) + 192;
				g.setColor(shade, shade, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			if (Math.abs(iRand.nextInt() % 100) < 50) {
				generateBolt();
				drawBoltPoints(g);
			}
			lightningFrames--;
			if (lightningFrames <= 0) {
				lightningFrames = 0;
				stopLightning();
			}
		}
	}

	static void stopLightning() {
		lightningActive = false;
	}

}
