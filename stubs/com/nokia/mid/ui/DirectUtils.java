/*
 * Stand-in for the Nokia UI API's DirectUtils (not served by any registry):
 * getDirectGraphics wraps a MIDP Graphics; flips and rotations (counter-clockwise
 * degrees, as the Nokia API counts them) are done with Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    static int transform(int manipulation) {
        boolean flipH = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & 16384) != 0;
        int degrees = (manipulation & 0x1FFF) % 360;
        if (flipH && flipV) {
            flipH = false;
            flipV = false;
            degrees = (degrees + 180) % 360;
        }
        if (flipV) {
            flipH = true;
            degrees = (degrees + 180) % 360;
        }
        // Nokia rotates counter-clockwise, drawRegion's ROT constants clockwise
        switch (degrees) {
        case 90:
            return flipH ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
        case 180:
            return flipH ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
        case 270:
            return flipH ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
        // An angle that is not a multiple of 90 draws unrotated here, while Nokia's DirectGraphics
        // throws IllegalArgumentException.
        default:
            return flipH ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }
}
