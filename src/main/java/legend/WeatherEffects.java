package legend;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class WeatherEffects implements TrapConstants {
	static int scrollCounter = 0;
	private static int ACCELERATION = 1;
	private static int[] lx = null, ly = null, spdim = null;
	private static int wX = 0, gustCount = 0;
	private static int[] drx = null, dry = null;
	private static byte[] spdy = null, spdx = null;
	private static int[] siz = null;
	private static final Random iRand = new Random();
	static Random sRand = new Random(System.currentTimeMillis());
	static int[] px, pxLeft, pxRight;
	static boolean zeus = false;
	static int stakeCount = 0;

	public static void initRain(int rainCount) {
		wX = gustCount = 0;
		drx = new int[rainCount];
		dry = new int[rainCount];
		spdy = new byte[rainCount];
		spdx = new byte[rainCount];
		siz = new int[rainCount];
		for (int i = 0; i < rainCount; i++) {
			// nextInt() % 100 can be negative, so drops may start up to one screen left of or
			// above the view.
			drx[i] = iRand.nextInt() % 100 * 176 / 100;
			dry[i] = iRand.nextInt() % 100 * 208 / 100;
			spdy[i] = (byte) (6 + iRand.nextInt() % 100 * 6 / 100);
			spdx[i] = (byte) (3 + iRand.nextInt() % 100 * 5 / 100);
			// Sizes are -1, 0 or 1, matching the comment.
			siz[i] = (byte) (iRand.nextInt() % 100 % 2); //generate -1 to 1 size only
		}//
	}






	public static void drawRain(Graphics g, int rgb) {
		int r = 0;
		g.setClip(0, 0, 176, 208);
		g.setColor(rgb);
		if (gustCount > 1) {
			gustCount--;
		} else {
			// A gust lasts roughly 120 to 280 frames before wind is re-rolled.
			gustCount = 200 + iRand.nextInt() % 100 * 80 / 100;
			wX = iRand.nextInt() % 100 * 10 / 100; //aprox rand val from -9 to 9
		}
		for (int i = 0; i < drx.length; i++) {
			// One random int supplies a decimal digit per drop; it is refreshed every 9 drops.
			if (i % 9 == 0) {
				r = iRand.nextInt();
			}
			dry[i] += spdy[i];
			if (dry[i] > 208) {
				dry[i] = 0;
			}
			drx[i] += spdx[i] + wX;
			if (drx[i] > 176) {
				drx[i] = 0;
			}
			if (drx[i] < 0) {
				drx[i] += 176;
			}
			int x = r % 10;
			r = r / 10;
			if (x > 8) {
				spdx[i]++;
			}
			if (x < 2) {
				spdx[i]--;
			}
			if (spdx[i] < 0) {
				spdx[i] = 0;
			}
			if (spdx[i] > 5) {
				// Speeds above 5 drop to 4, keeping horizontal speed within 0..5.
				spdx[i] = 4;
			}
			g.drawRect(drx[i], dry[i] + wX, siz[i], siz[i]);
		}//for
	}






	static void initSparks() {
		try {
			int lightning = 40;
			lx = new int[lightning];
			ly = new int[lightning];
			spdim = new int[lightning];
			for (int i = 0; i < lightning; i++) {
				lx[i] = iRand.nextInt() % 30 * 176 / 30;
				ly[i] = iRand.nextInt() % 30 * 208 / 30;
				spdim[i] = calcAccelDistance(ACCELERATION, ly[i]);
			}
		} catch (Exception e) {
			System.out.println(" initRain er : " + e);
		}
	}







	/**
	 * Returns the step size reached when accumulating steps growing by acceleration until distance
	 * x is covered; for acceleration 1 and x 10 it is 4.
	 */
	static int calcAccelDistance(int acceleration, int x) {
		try {
			int m = 0;
			for (int i = 0; i < x; i += m) {
				m += acceleration;
			}
			return m;
		} catch (Exception e) {
			System.out.println(" setAcceler er : " + e);
		}
		return 0;
	}







	static int randomInRange(int min, int max) {
		// Shifting out the sign bit keeps the result between min and max inclusive.
		return (iRand.nextInt() >>> 1) % (max + 1 - min) + min;
	}







	public static void drawSparks(Graphics g) {
		g.setClip(0, 0, 176, 208);
		int spanX = 6;
		// The spark phase runs for about 1000 frames; afterwards every 200th frame may restart it
		// and occasionally trigger lightning.
		if (scrollCounter <= 1000) {
			for (int i = 0; i < 40; i++) {
				/*********** acceleration  **********/
				if (ly[i] > 114) {
					spdim[i] -= ACCELERATION;
				} else {
					spdim[i] += ACCELERATION;
				}
				ly[i] += spdim[i];
				if (ly[i] > 208) {
					ly[i] = -30;
					lx[i] = Math.abs(iRand.nextInt()) % 30 * 176 / 30;
					spdim[i] = 4;
				}/*********** acceleration  [over]**********/
				spanX = (6 + (iRand.nextInt() >>> 1) % 5);
				/**********SPAN x-axis DRAWFLAME*****************/
				for (int j = 0; j < spanX; j++) {
					g.setColor(40 + j * 20, 40 + j * 20, 40 + j * 20);
					g.drawLine(lx[i], ly[i], (lx[i] - 2), (ly[i] + 15));
				}/**********SPAN x-axis ENDROPS****************/
			}/**for*/
		} else {
			if (scrollCounter % 200 == 0) {
				if (randomInRange(0, 10) == 5) {
					scrollCounter = 0;
					if (randomInRange(0, 6) == 3) {
						triggerLightning();
					}
				}
			}
		}
		scrollCounter += 1;
		return;
	}







	static void drawGrid(Graphics g) {
		int spanX = 15, px = 0, py = 0;
		for (int k = 0; k < 320; k += 35) {
			for (int i = 0; i < 240; i += 35) {
				spanX = (6 + (iRand.nextInt() >>> 1) % 5);
				px = i + (iRand.nextInt() >>> 1) % 35;
				py = k + (iRand.nextInt() >>> 1) % 35;
				drawStreak(g, px, py, spanX);
				spanX = 15;
			}
		}
	}






	static void drawStreak(Graphics g, int xOrigin, int yOrigin, int spanX) {
		for (int j = 0; j < spanX; j++) {
			g.setColor(40 + j * 20, 40 + j * 20, 40 + j * 20);
			g.drawLine(xOrigin - (j), yOrigin + (j << 1), xOrigin - (j), yOrigin + (j << 1) + 1);
		}/**********SPAN x-axis ENDROPS****************/
		return;
	}

	static void triggerLightning() {
		zeus = true;
		stakeCount = 50;
	}

	static int screenWidth = 176, screenHeight = 208;

	static void generateBolt() {
		screenWidth = 176;
		screenHeight = 208;
		allocBoltArrays();
		px[0] = Math.abs(iRand.nextInt() % screenWidth);
		pxLeft[0] = px[0];
		pxRight[0] = px[0];
		// Branch start rows fall in 2..207, so the i-2 look-back in the branch loops stays in
		// range.
		int trueMidLeft = Math.abs(iRand.nextInt() % (screenHeight - 2)) + 2;
		int trueMidRight = Math.abs(iRand.nextInt() % (screenHeight - 2)) + 2;
		// Each branch ends between 1 and about half a screen below its start; rows from there on
		// are cleared to -1.
		int branchLeft = trueMidLeft + (Math.abs(iRand.nextInt() % screenHeight) >> 1) + 1;
		int branchRight = trueMidRight + (Math.abs(iRand.nextInt() % screenHeight) >> 1) + 1;
		for (int i = 1; i < screenHeight; i++) {
			px[i] = px[i - 1] + ((Math.abs(iRand.nextInt() % 10) > 5) ? 1 : -1);
			pxLeft[i] = -1;
			pxRight[i] = -1;
		}
		pxLeft[trueMidLeft] = px[trueMidLeft];
		for (int i = 1 + trueMidLeft; i < screenHeight; i++) {
			if (pxLeft[i - 1 - 1] > pxLeft[i - 1]) {
				pxLeft[i] = pxLeft[i - 1] + ((Math.abs(iRand.nextInt() % 10) > 5) ? -1 : 0);
			} else {
				pxLeft[i] = pxLeft[i - 1] + ((Math.abs(iRand.nextInt() % 10) > 5) ? 0 : 1);
			}
		}
		pxRight[trueMidRight] = px[trueMidRight];
		for (int i = 1 + trueMidRight; i < screenHeight; i++) {
			if (pxRight[i - 1 - 1] > pxRight[i - 1]) {
				pxRight[i] = pxRight[i - 1] + ((Math.abs(iRand.nextInt() % 10) > 5) ? -1 : 0);
			} else {
				pxRight[i] = pxRight[i - 1] + ((Math.abs(iRand.nextInt() % 10) > 5) ? 0 : 1);
			}
		}
		for (int i = branchLeft; i < screenHeight; i++) {
			pxLeft[i] = -1;
		}
		for (int i = branchRight; i < screenHeight; i++) {
			pxRight[i] = -1;
		}
	}






	static void drawBoltPoints(Graphics g) {
		for (int i = 1; i < screenHeight; i++) {
			// Points within 2 px of a side edge are skipped so the 3-pixel-wide glow stays on
			// screen.
			if ((px[i] >= 2) && (px[i] < screenWidth - 2)) {
				g.setColor(0x90F0FF);
				g.drawLine(px[i] - 1, i, px[i] - 1, i);
				g.drawLine(px[i] + 1, i, px[i] + 1, i);
				g.setColor(0xFFFFFF);
				g.drawLine(px[i], i, px[i], i);
			}
			if ((pxLeft[i] >= 2) && (pxLeft[i] < screenWidth - 2)) {
				g.setColor(0x90F0FF);
				g.drawLine(pxLeft[i] - 1, i, pxLeft[i] - 1, i);
				g.drawLine(pxLeft[i] + 1, i, pxLeft[i] + 1, i);
				g.setColor(0xFFFFFF);
				g.drawLine(pxLeft[i], i, pxLeft[i], i);
			}
			if ((pxRight[i] >= 2) && (pxRight[i] < screenWidth - 2)) {
				g.setColor(0x90F0FF);
				g.drawLine(pxRight[i] - 1, i, pxRight[i] - 1, i);
				g.drawLine(pxRight[i] + 1, i, pxRight[i] + 1, i);
				g.setColor(0xFFFFFF);
				g.drawLine(pxRight[i], i, pxRight[i], i);
			}
		}
	}

	static void allocBoltArrays() {
		px = new int[screenHeight];
		pxLeft = new int[screenHeight];
		pxRight = new int[screenHeight];
	}





	static void drawLightning(Graphics g) {
		if (zeus) {
			g.setClip(0, 0, screenWidth, screenHeight);
			// About 12% of frames flash the screen and about half draw a fresh bolt; lightning
			// lasts 50 frames.
			if (Math.abs(iRand.nextInt() % 100) < 12) {
				int argb = Math.abs(iRand.nextInt() % (256 - 192)) + 192;
				g.setColor(argb, argb, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			if (Math.abs(iRand.nextInt() % 100) < 50) {
				generateBolt();
				drawBoltPoints(g);
			}
			stakeCount--;
			if (stakeCount <= 0) {
				stakeCount = 0;
				stopLightning();
			}
		}
	}

	static void stopLightning() {
		zeus = false;
	}

}
