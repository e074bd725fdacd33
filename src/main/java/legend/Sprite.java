/*
 * Base for drawable game objects: it holds position, size, velocity, animation set, state and
 * frame, and leaves the lookup of frame rows, part rectangles and images to subclasses through
 * abstract getters. paint takes the row picked by state, frameOffset and frame and draws each
 * four-short part at an offset from the screen position, mirrored according to getFlipMode.
 * tickFrame advances frame once every frameDelay + 1 calls and wraps it after getLastFrameIndex.
 * bindWorld sets the static world and gameData references shared by every instance.
 */
package legend;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
    int x;
    int y;
    int width;
    int height;
    int animSet;
    int npcId;
    int frameOffset;
    int frame;
    byte state;
    byte mode;
    int nextFacing;
    int velX;
    int velY;
    boolean alive;
    /**
     * Reused by every getBounds call, so an array a caller holds changes on the next call.
     */
    private int bounds[] = new int[4];
    public static byte frameDelay = 2;
    public byte frameCounter;
    static World world = null;
    static ResourceLoader gameData = null;

    static final void bindWorld(World w) {
        world = w;
        gameData = World.engine;
    }

    /**
     * With forward set, the box is placed where the next move() would put the object; it is
     * centred on x with its bottom edge at y.
     */
    int[] getBounds(boolean forward) {
        int hx = forward ? (x + velX) : x;
        int hy = forward ? (y + velY) : y;
        bounds[0] = hx - (width >> 1);
        bounds[1] = hy - height;
        bounds[2] = width;
        bounds[3] = height;
        return bounds;
    }

    public void move() {
        x += velX;
        y += velY;
    }

    public void setPosition(int nx, int ny) {
        x = nx;
        y = ny;
    }

    public void setFrameOffset(int off) {
        frameOffset = off;
    }

    int getFlipMode() {
        return 0;
    }

    abstract short getFrameValue(int i);

    abstract short[] getFrameRow(int i);

    abstract short[] getPartData(int partId, int imageId);

    abstract Image getPartImage(int i);

    abstract int getFrameIndex(int i);

    /**
     * Looks up ResourceLoader.roleFrames with the same index paint uses, the state's index plus
     * frameOffset.
     */
    public int getLastFrameIndex() {
        return ResourceLoader.roleFrames[animSet][getFrameIndex(state) + frameOffset].length - 1;
    }

    /**
     * Folds the signs of two values into 0 to 3, with zero counted as non-negative: 0 when both
     * are non-negative, 1 when only the second is negative, 2 when only the first is, and 3 when
     * both are.
     */
    private static final int quadrantOf(int dx, int dy) {
        if (dx >= 0 && dy >= 0) {
            return 0;
        }
        if (dx >= 0 && dy < 0) {
            return 1;
        } else if (dx < 0 && dy >= 0) {
            return 2;
        } else {
            return 3;
        }

    }

    void paint(Graphics g) {
        short imgId = 0;
        try {

            int drawX = 0;
            int drawY = 0;
            int dir = 0;
            // Each part takes four shorts in the row: image id, part id, x offset and y offset.
            // The signs of the first two give the quadrant passed to drawSpriteFrame.
            short currentFrame[] = getFrameRow(getFrameValue(getFrameIndex(state) + frameOffset));
            for (int i = 0; i < currentFrame.length >> 2; i++) {
                short data[] = getPartData(currentFrame[(i << 2) + 1], currentFrame[i << 2]);
                imgId = currentFrame[i << 2];
                Image srcImg = getPartImage(Math.abs(currentFrame[i << 2]));
                switch (getFlipMode()) {

                    case 0:
                        dir = quadrantOf(currentFrame[i << 2], currentFrame[(i << 2) + 1]);
                        drawX = MapView.toScreenX(x) + currentFrame[(i << 2) + 2];
                        drawY = MapView.toScreenY(y) + currentFrame[(i << 2) + 3];
                        break;

                    case 1:
                        dir = quadrantOf(currentFrame[i << 2], -currentFrame[(i << 2) + 1]);
                        // The x offset and the part's own width, data[2], are both subtracted, so
                        // the part is mirrored about the object's x; modes 2 and 3 do the same
                        // vertically with data[3].
                        drawX = (MapView.toScreenX(x) - currentFrame[(i << 2) + 2]) - data[2];
                        drawY = MapView.toScreenY(y) + currentFrame[(i << 2) + 3];
                        break;

                    case 2:
                        dir = quadrantOf(-currentFrame[i << 2], currentFrame[(i << 2) + 1]);
                        drawX = MapView.toScreenX(x) + currentFrame[(i << 2) + 2];
                        drawY = MapView.toScreenY(y) - currentFrame[(i << 2) + 3] - data[3];
                        break;

                    case 3:
                        dir = quadrantOf(-currentFrame[i << 2], -currentFrame[(i << 2) + 1]);
                        drawX = (MapView.toScreenX(x) - currentFrame[(i << 2) + 2]) - data[2];
                        drawY = MapView.toScreenY(y) - currentFrame[(i << 2) + 3] - data[3];
                        break;

                    default:
                        break;
                }
                ResourceLoader.drawSpriteFrame(g, data, drawX, drawY, dir, srcImg);
            }
            // Reached only when no part threw an exception; otherwise the clip is left as the last
            // draw set it.
            g.setClip(0, 0, 240, 320);
        } catch (Exception e) {
            System.out.println((new StringBuffer("MyObject paint err: ")).append(e).append(" 图片 :").append(imgId).append("  object = ").append(this).append("  status = ").append(state).append("  frame = ").append(frame)
                    .toString());
        }
    }

    void tickFrame() {
        // Counting down from frameDelay 2 gives three calls per frame step; frame wraps to 0 once
        // it passes the last index.
        if (frameCounter-- <= 0) {
            frameCounter = frameDelay;
            frame++;
        }
        if (frame > getLastFrameIndex()) {
            frame = 0;
        }

    }

}
