/*
 * Shared constants: the screen size in pixels, which Trap uses to clip and cull drawing, plus ids
 * 0 to 12.
 */
package legend;

public interface TrapConstants {
   int SCREEN_WIDTH = 176;
   int SCREEN_HEIGHT = 208;
   byte ID_NONE = 0;
   byte ID_ONE = 1;
   byte ID_TWO = 2;
   byte ID_THREE = 3;
   byte ID_FOUR = 4;
   byte ID_FIVE = 5;
   byte ID_SIX = 6;
   byte ID_SEVEN = 7;
   byte ID_EIGHT = 8;
   byte ID_NINE = 9;
   byte ID_TEN = 10;
   byte ID_ELEVEN = 11;
   byte ID_TWELVE = 12;
}
