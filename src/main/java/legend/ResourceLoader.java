/*
 * Acts as the game's static resource and save hub. It parses packed binary tables from /res/data
 * into static arrays, loads PNG images into fixed slot arrays on demand, and releases them in
 * groups as play moves between map, fight, shop and menu screens. Most loaders fill a slot or
 * table only while it is null, so a matching clear must run before new data can replace old.
 * startLoad runs dispatchLoad on a worker thread and clears the loading flag when it returns,
 * while prepareStage and handleFightResult set up screens and hand out fight rewards on the
 * caller's thread. The remaining code provides drawing helpers, text wrapping, cursor stepping,
 * walkability and direction lookup, RecordStore save and load, and a PNG palette recolourer that
 * rewrites the PLTE chunk and its CRC.
 */
package legend;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable only so startLoad can hand this instance to a Thread; nearly all state is
 * static and shared with World, MapView, Chaser and other classes.
 */
public class ResourceLoader implements Runnable, TrapConstants {
   /**
    * Filled by readShopFile together with shopItems; both stay null until that first read and are
    * nulled again by resetLevelData.
    */
   static int[][] shopRecords = null;
   /**
    * Rows read by readShopFile: column 0 is an item id, column 3 is compared with the level
    * thresholds in handleFightResult, and columns 1, 2 and the last are passed to Chaser.addItem.
    */
   static int[][] shopItems = null;
   /**
    * Nulled by resetLevelData; readEquipNames returns a new table rather than storing one here.
    */
   static String[] equipNames = null;
   static short[][] dialogIndex;
   static byte[][] otherBytes;
   static short[][] otherShorts;
   static final short[] fightPositions = new short[]{25, 146, 25, 130, 25, 170, 25, 148, 25, 113, 31, 175, 155, 146, 162, 115, 162, 177};
   static short[] triggerTable;
   static byte[] waypointCells;
   static short[][] skipRows;
   static short[] doorOffsets;
   static int doorRecordSize;
   static short[] trapOffsets;
   static int trapRecordSize;
   /**
    * Twenty-nine slots indexed by magic number and filled from /res/magic/mg<n>.png; slots 16 and
    * 25 survive clearFightImages.
    */
   static final Image[] magicImages;
   static short[][] effectData;
   static short[][][] effectFrames;
   static short[][][] effectSprites;
   /**
    * Fifty-two slots indexed by actor id, each loaded from /res/actor/p<id>.png either plainly or
    * recoloured.
    */
   static final Image[] actorImages;
   static short[][] roleData;
   static short[][][] actorFrames;
   static short[][][] roleFrames;
   /**
    * Twenty slots; slot 19 comes from the capital directory and every other slot from
    * trap/t<index>.png.
    */
   static final Image[] trapImages;
   static short[][] shopData;
   static short[][][] shopFrames;
   static byte[][][] shopBytes;
   /**
    * Set by startLoad before the worker thread starts and cleared by run after dispatchLoad
    * returns, so a caller can poll it to learn when the load has finished.
    */
   static boolean loading;
   /**
    * Passed from startLoad to the worker thread through this static field.
    */
   private static byte loadMode;
   /**
    * Four entries, reordered by shiftMoveQueue and read through selectIndex by advanceSlot and
    * retreatSlot.
    */
   static byte[] moveQueue;
   static Image[] buttonImages;
   static int[] waypointActive;
   static Image[] logoImages;
   static Image titleImage;
   static Image[] skillImages;
   static Image[] shopImages;
   static Image[] menuImages;
   static Image[] fightMenuImages;
   static Image[] transImages;
   static Image colorNumImage;
   static Image valueNumImage;
   static Image bufImage;
   static Image hudImage;
   static Image backImage;
   static Image[] digitImages;
   static Image[] levelImages;
   static Image[] menuPanels;
   static Image statusImage;
   static Image[] musicImages;
   static Image musicSetImage;
   static Image[] menuIconImages;
   static Image failImage;
   static Image winImage;
   static Image pressImage;
   static Image goldImage;
   /**
    * Eight ints forming four pairs, with slot s at 2s and 2s + 1: a used flag (1 or 0) and the
    * saveSlot value recorded with it.
    */
   static int[] timeRecords;
   static int saveSlot;
   // The resource held for the current game; dropped on game over.
   static Object cachedResource;
   static short[] doorData;
   static short[] trapData;
   /**
    * Shared selection index stepped by the stepSelect, advanceSlot and retreatSlot helpers, and
    * reset to 0 by several loaders.
    */
   static int selectIndex;
   static boolean pendingRefresh;
   static int tickCount;
   static int pendingCount;
   static boolean paused;
   /**
    * goldPool and expPool are paid out by handleFightResult result 6, where expPool is divided
    * among the sharing heroes.
    */
   static int goldPool;
   static int expPool;
   /**
    * Set to an item id, or to -1 when the reward roll gives nothing.
    */
   static int rewardItem;
   static int rewardCount;
   static int cursorIndex;
   static boolean dirty;
   static int activeSlot;
   /**
    * Single generator behind randomBelow, randomBetween and randomInclusive.
    */
   private static Random random;
   /**
    * Store held open by loadGame and loadFlags while they read record 1.
    */
   private static RecordStore recordStore;
   /**
    * Forty entries, one per direction index that directionIndex can return.
    */
   static final byte[] sineTable;
   static byte[][] extraBytes;
   static int[][] mapColors;
   static int[][] mapColorsAlt;
   static int[][] enemyColors;
   static int[][] enemyColorsAlt;
   static int[][] pkColors;
   static int[][] pkColorsAlt;
   static int[][] npcColors;
   static int[][] npcColorsAlt;
   static int[] palette;
   /**
    * Three rows of six colours; palette starts as its own array holding the same values as row 0.
    */
   static int[][] paletteTable;

   public void startLoad(int mode) {
      Thread thread = new Thread(this);
      // Set before start, so the flag is already true when the caller returns, even if the new
      // thread has not yet run.
      loading = true;
      loadMode = (byte)mode;
      thread.start();
   }

   public void run() {
      // loading is cleared only after dispatchLoad has returned.
      dispatchLoad(loadMode);
      loading = false;
   }

   /**
    * Mode 4 rebuilds the map scene and mode 5 prepares a fight; any other mode does nothing, and
    * the flag simply clears.
    */
   public static void dispatchLoad(int mode) {
      switch(mode) {
      case 4:
         // Clears every actor, logo and trap image and resets both cartoon rows before the scene
         // loads, so the scene starts from empty slots.
         clearFightData();
         World.loadScene();
         loadGameMenu();
         break;
      case 5:
         World.hudOffsetY = 0;
         World.battleState = 1;
         clearLogoImages();
         // loadEnemyImage reads otherShorts and the enemy colour tables, and these two calls fill
         // them before the fight loads.
         readColorArrays(1);
         readIndexArrays(1);
         World.loadFight();
         break;
      default:
      }
   }

   /**
    * Runs setup for the screen being entered; any exception is logged and also skips the fade
    * advance after the switch.
    */
   public static void prepareStage(int stage) {
      try {
         switch(stage) {
         case 2:
            // Places each of the first unitCount - 1 heroes at the same spot, 40 right of and 105
            // below the camera origin.
            for(int i = 0; i < World.unitCount - 1; ++i) {
               World.heroes[i].x = MapView.cameraX + 40;
               World.heroes[i].y = MapView.cameraY + 105;
            }
            break;
         case 3:
            selectIndex = 0;
            loadShopRes();
            break;
         case 4:
            // Both end screens free the whole level first, then load only their own picture.
            resetLevelData();
            winImage = loadCategoryImage(3, "win");
            // The credits are wrapped to 146 pixels in the small font, with '@' as a forced break,
            // and scrolling restarts from 0.
            World.creditLines = splitText("唐僧师徒历经种种磨难，最终拯救了三界。唐僧和晶书也成就了美满的姻缘，从此过着幸福快乐的日子。一切都有了圆满的结局，我们的故事也该到此结束了。感谢您对本游戏的支持，愿您在快乐游戏的同时享受健康生活。", World.smallFont, 146, '@');
            World.scrollY = 0;
            break;
         case 5:
            resetLevelData();
            failImage = loadCategoryImage(3, "fail");
            break;
         case 7:
            Effects.setMode(0);
            Effects.refreshShop();
            break;
         case 17:
            World.restState = 0;
            World.restChoice = 0;
            break;
         case 18:
            World.drinkState = 0;
            break;
         default:
            break;
         }

         // A fade waiting in state 2 moves to 3 once setup has finished; stages with no case still
         // advance it.
         if (World.fadeState == 2) {
            World.fadeState = 3;
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("load gameres er:").append(ex).toString());
      }

   }

   /**
    * Fills any empty menu slot g0 to g36, then always reloads shop images 1 and 5 and makes sure
    * actor images 31 to 33 are present.
    */
   public static void loadGameMenu() {
      try {
         for(int i = 0; i < menuImages.length; ++i) {
            if (menuImages[i] == null) {
               menuImages[i] = loadCategoryImage(4, new StringBuffer().append("g").append(i).toString());
            }
         }

         shopImages[1] = loadCategoryImage(4, "s1");
         shopImages[5] = loadCategoryImage(4, "s5");
         loadActorImage(31);
         loadActorImage(32);
         loadActorImage(33);
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append(" load game menu er: ").append(ex).toString());
      }

   }

   /**
    * Resets frame and cursor, then clears whichever selection the result uses. Result 6 also rolls
    * the reward item and shares out experience.
    */
   public static void handleFightResult(int result) {
      World.frame = 0;
      World.cursor = 0;
      switch(result) {
      case 0:
      case 1:
      case 2:
      case 4:
      case 7:
         selectIndex = 0;
         break;
      case 3:
         World.menuCursor = 0;
         World.cursorRow = 0;
         break;
      case 5:
         World.clearGoods();
         World.menuCursor = 0;
         World.cursorRow = 0;
         break;
      case 6:
         selectIndex = 0;

         try {
            // Enemy colour tables are dropped before the reward is worked out; dispatchLoad mode 5
            // reads them again for the next fight.
            enemyColors = null;
            enemyColorsAlt = null;
            System.gc();
            World.skipHeroes();
            World.timer = 0;
            World.rewardTimer = 0;
            World.rewardPending = true;
            World.outcome = 0;
            collectGarbage();
            int item = -1;
            if (World.cartoons[1][World.selectedIndex].npcId != 0) {
               // A reward item is assigned or rolled only when the selected cartoon is interactable.
               // Otherwise rewardItem keeps its previous value.
               if (World.stageId == 27) {
                  // stage 27 gives no item
               } else if (World.stageId >= 20 && World.stageId < 27) {
                  // Stages 20 to 26 each give a fixed item; for example, stage 23 always gives
                  // item 114.
                  switch(World.stageId) {
                  case 20:
                     item = 20;
                     break;
                  case 21:
                     item = 92;
                     break;
                  case 22:
                     item = 123;
                     break;
                  case 23:
                     item = 114;
                     break;
                  case 24:
                     item = 135;
                     break;
                  case 25:
                     item = 132;
                     break;
                  case 26:
                     item = 129;
                     break;
                  default:
                     break;
                  }

                  rewardItem = item;
                  // addItem receives columns 1 and 2 and the last column of the item's
                  // row.
                  Chaser.addItem(rewardItem, shopItems[rewardItem][1], shopItems[rewardItem][2], shopItems[rewardItem][shopItems[rewardItem].length - 1], true, -1);
               } else {
                  // a negative pick means no item is given
                  int pick = randomInclusive(-shopItems.length >> 1, shopItems.length - 1);
                  // Thresholds are indexed by MapView.level - 1, so level 1 caps column 3 at 400
                  // and level 4 caps it at 3000.
                  int[] thresholds = new int[]{400, 800, 1600, 3000, 6000, 10000, 15000, 20000, 25000, 0};
                  // The range holds about half as many negative values as there are rows, so
                  // roughly a third of rolls give no item. With 30 rows the range is -15..29,
                  // and 15 of its 45 values are negative.
                  if (pick >= 0) {
                     if (MapView.level <= 4) {
                        // Re-rolls over all rows until column 3 is no more than the level's
                        // threshold. Levels 1 to 4 use only this upper bound. The loop ends only
                        // if some row fits, and the re-roll range starts at 0, so a re-roll never
                        // cancels the item.
                        while(shopItems[pick][3] > thresholds[MapView.level - 1]) {
                           pick = randomInclusive(0, shopItems.length - 1);
                        }
                     } else if (MapView.level == 5) {
                        // Level 5 keeps re-rolling until column 3 lies between 800 and 6000
                        // inclusive.
                        while(shopItems[pick][3] > thresholds[MapView.level - 1] || shopItems[pick][3] < thresholds[1]) {
                           pick = randomInclusive(0, shopItems.length - 1);
                        }
                     } else if (MapView.level == 6) {
                        // Level 6 needs column 3 between 1600 and 10000 inclusive.
                        while(shopItems[pick][3] > thresholds[MapView.level - 1] || shopItems[pick][3] < thresholds[2]) {
                           pick = randomInclusive(0, shopItems.length - 1);
                        }
                     } else {
                        // Levels above 6 use 3000 as the floor and thresholds[level - 1] as the
                        // cap, so level 7 allows 3000 to 15000.
                        while(shopItems[pick][3] > thresholds[MapView.level - 1] || shopItems[pick][3] < thresholds[3]) {
                           pick = randomInclusive(0, shopItems.length - 1);
                        }
                     }

                     // Column 0 is an id that is then used as a row index. Rows must therefore sit
                     // at the index equal to their id for the right data to reach addItem.
                     rewardItem = shopItems[pick][0];
                     Chaser.addItem(rewardItem, shopItems[rewardItem][1], shopItems[rewardItem][2], shopItems[rewardItem][shopItems[rewardItem].length - 1], true, -1);
                  } else {
                     rewardItem = -1;
                  }
               }
            }

            // Stage 27 gives no gold and no experience.
            if (World.stageId != 27) {
               // Gold is added in full; only experience is split.
               Chaser.addGold(goldPool);
               // sharers counts living heroes, then subtracts one for each hero in state 8,
               // whether that hero is alive or not. With three living heroes and one of them in
               // state 8, sharers is 2.
               int sharers = 0;

               for(int i = 0; i < World.unitCount - 1; ++i) {
                  if (World.heroes[i].alive) {
                     ++sharers;
                  }

                  if (World.heroes[i].state == 8) {
                     --sharers;
                  }
               }

               // Every hero not in state 8 gets the same integer share, alive or not; expPool 100
               // over 3 sharers gives 33 each, and the remainder is lost.
               for(int i = 0; i < World.unitCount - 1; ++i) {
                  if (World.heroes[i].state != 8) {
                     World.heroes[i].addExp(expPool / sharers);
                  }
               }
            }

            // Runs on every result-6 path, including stage 27, unless an exception has jumped to
            // the catch.
            World.reviveDeadHeroes();
         } catch (Exception ex) {
            System.out.println(new StringBuffer().append(" load fight win : ").append(ex).toString());
         }
         break;
      default:
      }
   }

   /**
    * Scans the short slots in order and returns at the first deciding row, so an earlier 71 wins
    * over a later 72 to 74.
    */
   static boolean checkTriggers() {
      for(int i = 0; i < Chaser.shortSlots.length; ++i) {
         switch(Chaser.shortSlots[i][0]) {
         case 71:
            return true;
         case 72:
         case 73:
         case 74:
            // For ids 72 to 74, progress above column 2 of the current quest's condition row is
            // clamped down to that value before returning true; a row whose progress does not
            // exceed the limit is passed over.
            if (QuestManager.getProgress() > QuestManager.conditionTable[QuestManager.getCurrentQuest()][2]) {
               QuestManager.setProgress(QuestManager.conditionTable[QuestManager.getCurrentQuest()][2]);
               return true;
            }
            break;
         default:
            break;
         }
      }

      return false;
   }

   /**
    * Wraps System.gc in a catch that only logs.
    */
   public static void collectGarbage() {
      try {
         System.gc();
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append(" load win er:").append(ex).toString());
      }

   }

   /**
    * Loads only the menu slots 0, 4 and 11 to 36 that are still empty, plus every empty shop slot
    * s0 to s5; slots that are already filled are kept.
    */
   public static void loadShopRes() {
      try {
         for(int i = 0; i < menuImages.length; ++i) {
            if ((i == 0 || i == 4 || i > 10) && menuImages[i] == null) {
               menuImages[i] = loadCategoryImage(4, new StringBuffer().append("g").append(i).toString());
            }
         }

         for(int i = 0; i < shopImages.length; ++i) {
            if (shopImages[i] == null) {
               shopImages[i] = loadCategoryImage(4, new StringBuffer().append("s").append(i).toString());
            }
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append(" load shop res err: ").append(ex).toString());
      }

   }

   /**
    * Reads the file once, while doorOffsets is null; resetLevelData leaves doorOffsets set.
    */
   public void readSkipFile() {
      try {
         if (doorOffsets == null) {
            // The file is a sequence of tables, each prefixed by a signed byte count: door, NPC
            // and trap offsets as shorts, then skip rows and level grid rows, each row with its
            // own byte length. A count above 127 reads as negative, so each table and row holds at
            // most 127 entries.
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res/data/skip"));
            // Each table reference is nulled before its replacement is allocated, so the old array
            // is no longer reachable while the new one is built.
            doorOffsets = null;
            doorOffsets = new short[in.readByte()];

            for(int i = 0; i < doorOffsets.length; ++i) {
               doorOffsets[i] = in.readShort();
            }

            NpcWalker.npcOffsets = null;
            NpcWalker.npcOffsets = new short[in.readByte()];

            for(int i = 0; i < NpcWalker.npcOffsets.length; ++i) {
               NpcWalker.npcOffsets[i] = in.readShort();
            }

            trapOffsets = null;
            trapOffsets = new short[in.readByte()];

            for(int i = 0; i < trapOffsets.length; ++i) {
               trapOffsets[i] = in.readShort();
            }

            skipRows = null;
            skipRows = new short[in.readByte()][];

            for(int i = 0; i < skipRows.length; ++i) {
               skipRows[i] = new short[in.readByte()];

               for(int j = 0; j < skipRows[i].length; ++j) {
                  skipRows[i][j] = in.readShort();
               }
            }

            MapView.levelGrid = null;
            MapView.levelGrid = new byte[in.readByte()][];

            for(int i = 0; i < MapView.levelGrid.length; ++i) {
               MapView.levelGrid[i] = new byte[in.readByte()];
               // readFully fills the whole row or throws at end of stream, so a short file ends in
               // the catch.
               in.readFully(MapView.levelGrid[i]);
            }

            in.close();
            System.gc();
         }
      } catch (IOException ex) {
         System.out.println(new StringBuffer().append(" read skip file err: ").append(ex).toString());
      }

   }

   /**
    * Re-reads the whole frame file on every call, with no null guard. Layout: a byte count of
    * actors, a byte count of frames for each, then for each frame an int length and that many
    * shorts.
    */
   public void readActorFrames() {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res/data/frame"));
         actorFrames = null;
         actorFrames = new short[in.readByte()][][];

         for(int i = 0; i < actorFrames.length; ++i) {
            actorFrames[i] = new short[in.readByte()][];

            for(int j = 0; j < actorFrames[i].length; ++j) {
               actorFrames[i][j] = new short[in.readInt()];

               for(int k = 0; k < actorFrames[i][j].length; ++k) {
                  actorFrames[i][j][k] = in.readShort();
               }
            }
         }

         in.close();
         System.gc();
      } catch (IOException ex) {
         System.out.println(new StringBuffer().append(" read Actor frame er: ").append(ex).toString());
      }

   }

   /**
    * Guarded by roleData == null. roleData rows have short lengths; the innermost roleFrames
    * values are signed bytes widened to short, so they lie in -128 to 127.
    */
   public void readRoleFile() {
      try {
         if (roleData == null) {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res/data/role"));
            roleData = null;
            roleData = new short[in.readByte()][];

            for(int i = 0; i < roleData.length; ++i) {
               roleData[i] = new short[in.readShort()];

               for(int j = 0; j < roleData[i].length; ++j) {
                  roleData[i][j] = in.readShort();
               }
            }

            roleFrames = null;
            roleFrames = new short[in.readByte()][][];

            for(int i = 0; i < roleFrames.length; ++i) {
               roleFrames[i] = new short[in.readByte()][];

               for(int j = 0; j < roleFrames[i].length; ++j) {
                  roleFrames[i][j] = new short[in.readByte()];

                  for(int k = 0; k < roleFrames[i][j].length; ++k) {
                     roleFrames[i][j][k] = in.readByte();
                  }
               }
            }

            System.gc();
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append(" read role file er : ").append(ex).toString());
      }

   }

   public void readEffectFile() {
      try {
         // Loaded once while effectData is null. The file holds effectData, effectFrames,
         // effectSprites and ActionSprite.cache in that order, and the reads must follow it.
         if (effectData == null) {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res/data/effect"));
            effectData = null;
            effectData = new short[in.readByte()][];

            for(int i = 0; i < effectData.length; ++i) {
               effectData[i] = new short[in.readShort()];

               for(int j = 0; j < effectData[i].length; ++j) {
                  effectData[i][j] = in.readShort();
               }
            }

            effectFrames = null;
            effectFrames = new short[in.readByte()][][];

            for(int i = 0; i < effectFrames.length; ++i) {
               // Unlike the other tables, each effect's frame count is a short and each frame's
               // length is an int.
               effectFrames[i] = new short[in.readShort()][];

               for(int j = 0; j < effectFrames[i].length; ++j) {
                  effectFrames[i][j] = new short[in.readInt()];

                  for(int k = 0; k < effectFrames[i][j].length; ++k) {
                     effectFrames[i][j][k] = in.readShort();
                  }
               }
            }

            effectSprites = null;
            effectSprites = new short[in.readByte()][][];

            for(int i = 0; i < effectSprites.length; ++i) {
               effectSprites[i] = new short[in.readByte()][];

               for(int j = 0; j < effectSprites[i].length; ++j) {
                  effectSprites[i][j] = new short[in.readByte()];

                  for(int k = 0; k < effectSprites[i][j].length; ++k) {
                     effectSprites[i][j][k] = in.readShort();
                  }
               }
            }

            // ActionSprite.cache rows are raw bytes read with readFully.
            ActionSprite.cache = null;
            ActionSprite.cache = new byte[in.readByte()][];

            for(int i = 0; i < ActionSprite.cache.length; ++i) {
               ActionSprite.cache[i] = new byte[in.readByte()];
               in.readFully(ActionSprite.cache[i]);
            }

            System.gc();
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append(" read effect file er :").append(ex).toString());
      }

   }

   /**
    * One null check on shopRecords guards all five tables, so they load together; resetLevelData
    * nulls all of them, so the next call reloads everything.
    */
   public void readShopFile() {
      try {
         if (shopRecords == null) {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res/data/shop"));
            shopRecords = null;
            shopRecords = new int[in.readByte()][];

            for(int i = 0; i < shopRecords.length; ++i) {
               shopRecords[i] = new int[in.readByte()];

               for(int j = 0; j < shopRecords[i].length; ++j) {
                  shopRecords[i][j] = in.readInt();
               }
            }

            shopItems = null;
            // The shopItems count is a short, so it may exceed 127, while each row's length is
            // still a byte.
            shopItems = new int[in.readShort()][];

            for(int i = 0; i < shopItems.length; ++i) {
               shopItems[i] = new int[in.readByte()];

               for(int j = 0; j < shopItems[i].length; ++j) {
                  shopItems[i][j] = in.readInt();
               }
            }

            shopData = null;
            shopData = new short[in.readByte()][];

            for(int i = 0; i < shopData.length; ++i) {
               shopData[i] = new short[in.readShort()];

               for(int j = 0; j < shopData[i].length; ++j) {
                  shopData[i][j] = in.readShort();
               }
            }

            shopFrames = null;
            shopFrames = new short[in.readByte()][][];

            for(int i = 0; i < shopFrames.length; ++i) {
               shopFrames[i] = new short[in.readByte()][];

               for(int j = 0; j < shopFrames[i].length; ++j) {
                  shopFrames[i][j] = new short[in.readByte()];

                  for(int k = 0; k < shopFrames[i][j].length; ++k) {
                     // Frame values are stored as signed bytes and widened to short.
                     shopFrames[i][j][k] = in.readByte();
                  }
               }
            }

            shopBytes = null;
            shopBytes = new byte[in.readByte()][][];

            for(int i = 0; i < shopBytes.length; ++i) {
               shopBytes[i] = new byte[in.readByte()][];

               for(int j = 0; j < shopBytes[i].length; ++j) {
                  shopBytes[i][j] = new byte[in.readByte()];
                  in.readFully(shopBytes[i][j]);
               }
            }

            System.gc();
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append(" read Shop file er : ").append(ex).toString());
      }

   }

   /**
    * Needs doorOffsets from readSkipFile and a MapView.level of at least 1; level 1 skips
    * doorOffsets[0] bytes. The record there is an int count followed by that many shorts. If
    * doorOffsets is null, the exception is logged and doorData keeps its old table.
    */
   public void readDoorFile() {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res/data/door"));
         in.skip(doorOffsets[MapView.level - 1]);
         int count = in.readInt();
         doorData = null;
         doorData = new short[count];

         for(int i = 0; i < count; ++i) {
            doorData[i] = in.readShort();
         }

         in.close();
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("read door file error , ").append(ex).toString());
      }

   }

   /**
    * Same layout as readDoorFile, but indexed by the selected cell instead of the level; cell 1
    * uses trapOffsets[0].
    */
   public void readTrapFile() {
      try {
         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/res/data/trap"));
         in.skip(trapOffsets[MapView.getSelectedCell() - 1]);
         int count = in.readInt();
         trapData = null;
         trapData = new short[count];

         for(int i = 0; i < count; ++i) {
            trapData[i] = in.readShort();
         }

         in.close();
         System.gc();
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("read trap file error , ").append(ex).toString());
      }

   }

   /**
    * Reads /res/data/<fileId> fully into memory, then parses a short count and that many
    * modified-UTF-8 strings. Returns null on any failure instead of throwing.
    */
   static String[] readEquipNames(int fileId) {
      try {
         // The path begins with '/', so it is absolute, and the String class used for the lookup
         // does not change where it resolves.
         InputStream resource = "".getClass().getResourceAsStream(new StringBuffer().append("/res/data/").append(fileId).toString());
         byte[] data = new byte[resource.available()];
         resource.read(data);
         resource.close();
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         String[] names = new String[in.readShort()];

         for(int i = 0; i < names.length; ++i) {
            names[i] = in.readUTF();
         }

         in.close();
         bytes.close();
         System.gc();
         return names;
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("readEquipName()\u65b9\u6cd5 Error: ").append(ex).toString());
         return null;
      }
   }

   /**
    * Two-level layout: a short group count, then for each group a short string count and that many
    * readUTF strings. Returns null on failure.
    */
   static String[][] readDialogArray() {
      try {
         InputStream resource = "".getClass().getResourceAsStream("/res/data/dialog");
         byte[] data = new byte[resource.available()];
         resource.read(data);
         resource.close();
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         String[][] dialogs = new String[in.readShort()][];

         for(int i = 0; i < dialogs.length; ++i) {
            dialogs[i] = new String[in.readShort()];

            for(int j = 0; j < dialogs[i].length; ++j) {
               dialogs[i][j] = in.readUTF();
            }
         }

         in.close();
         bytes.close();
         System.gc();
         return dialogs;
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("readDialogArray()\u65b9\u6cd5 Error: ").append(ex).toString());
         return null;
      }
   }

   static void readStringArray(int fileId) {
      try {
         InputStream resource = "".getClass().getResourceAsStream(new StringBuffer().append("/res/data/").append(fileId).toString());
         byte[] data = new byte[resource.available()];
         resource.read(data);
         resource.close();
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         // Same layout as readDialogArray, but stored into World.helpTexts. After a failure,
         // helpTexts can hold a partly filled table.
         World.helpTexts = new String[in.readShort()][];

         for(int i = 0; i < World.helpTexts.length; ++i) {
            World.helpTexts[i] = new String[in.readShort()];

            for(int j = 0; j < World.helpTexts[i].length; ++j) {
               World.helpTexts[i][j] = in.readUTF();
            }
         }

         in.close();
         bytes.close();
         System.gc();
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("Read loadStringArray Error: ").append(ex).toString());
      }

   }

   /**
    * kind 0 to 3 picks the map, enemy, PK map or NPC colour file. Each file holds two tables, a
    * primary and an Alt, with byte counts, short row lengths and int colours. Any other kind only
    * runs the final gc.
    */
   static void readColorArrays(int kind) {
      try {
         switch(kind) {
         case 0: {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/res/data/mapColor"));
            mapColors = null;
            mapColors = new int[in.readByte()][];

            for(int i = 0; i < mapColors.length; ++i) {
               mapColors[i] = new int[in.readShort()];

               for(int j = 0; j < mapColors[i].length; ++j) {
                  mapColors[i][j] = in.readInt();
               }
            }

            mapColorsAlt = null;
            mapColorsAlt = new int[in.readByte()][];

            for(int i = 0; i < mapColorsAlt.length; ++i) {
               mapColorsAlt[i] = new int[in.readShort()];

               for(int j = 0; j < mapColorsAlt[i].length; ++j) {
                  mapColorsAlt[i][j] = in.readInt();
               }
            }
            in.close();
            break;
         }
         case 1: {
            // Row i of enemyColors and enemyColorsAlt becomes the from and to colour lists for
            // enemy i in loadEnemyImage.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/res/data/enemyColor"));
            enemyColors = null;
            enemyColors = new int[in.readByte()][];

            for(int i = 0; i < enemyColors.length; ++i) {
               enemyColors[i] = new int[in.readShort()];

               for(int j = 0; j < enemyColors[i].length; ++j) {
                  enemyColors[i][j] = in.readInt();
               }
            }

            enemyColorsAlt = null;
            enemyColorsAlt = new int[in.readByte()][];

            for(int i = 0; i < enemyColorsAlt.length; ++i) {
               enemyColorsAlt[i] = new int[in.readShort()];

               for(int j = 0; j < enemyColorsAlt[i].length; ++j) {
                  enemyColorsAlt[i][j] = in.readInt();
               }
            }
            in.close();
            break;
         }
         case 2: {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/res/data/pkMapColor"));
            pkColors = null;
            pkColors = new int[in.readByte()][];

            for(int i = 0; i < pkColors.length; ++i) {
               pkColors[i] = new int[in.readShort()];

               for(int j = 0; j < pkColors[i].length; ++j) {
                  pkColors[i][j] = in.readInt();
               }
            }

            pkColorsAlt = null;
            pkColorsAlt = new int[in.readByte()][];

            for(int i = 0; i < pkColorsAlt.length; ++i) {
               pkColorsAlt[i] = new int[in.readShort()];

               for(int j = 0; j < pkColorsAlt[i].length; ++j) {
                  pkColorsAlt[i][j] = in.readInt();
               }
            }
            in.close();
            break;
         }
         case 3: {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/res/data/npcColor"));
            npcColors = null;
            npcColors = new int[in.readByte()][];

            for(int i = 0; i < npcColors.length; ++i) {
               npcColors[i] = new int[in.readShort()];

               for(int j = 0; j < npcColors[i].length; ++j) {
                  npcColors[i][j] = in.readInt();
               }
            }

            npcColorsAlt = null;
            npcColorsAlt = new int[in.readByte()][];

            for(int i = 0; i < npcColorsAlt.length; ++i) {
               npcColorsAlt[i] = new int[in.readShort()];

               for(int j = 0; j < npcColorsAlt[i].length; ++j) {
                  npcColorsAlt[i][j] = in.readInt();
               }
            }
            in.close();
            break;
         }
         default:
            break;
         }

         System.gc();
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append(" read readColorArray file er : ").append(ex).toString());
      }

   }

   /**
    * kind 0 reads dialog indices, 1 the three fight tables, 2 trap tracks and 3 enemy tracks; any
    * other kind only runs gc.
    */
   static void readIndexArrays(int kind) {
      try {
         switch(kind) {
         case 0: {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/res/data/dialogIndex"));
            dialogIndex = null;
            dialogIndex = new short[in.readByte()][];

            for(int i = 0; i < dialogIndex.length; ++i) {
               dialogIndex[i] = new short[in.readShort()];

               for(int j = 0; j < dialogIndex[i].length; ++j) {
                  dialogIndex[i][j] = in.readShort();
               }
            }
            break;
         }
         case 1: {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/res/data/otherArray"));
            otherBytes = null;
            // otherBytes and extraBytes rows are raw bytes, and otherShorts rows have short
            // lengths. loadEnemyImage reads column 0 of an otherShorts row as the actor id and
            // column 13 as the recolour switch.
            otherBytes = new byte[in.readByte()][];

            for(int i = 0; i < otherBytes.length; ++i) {
               otherBytes[i] = new byte[in.readByte()];
               in.readFully(otherBytes[i]);
            }

            otherShorts = null;
            otherShorts = new short[in.readByte()][];

            for(int i = 0; i < otherShorts.length; ++i) {
               otherShorts[i] = new short[in.readShort()];

               for(int j = 0; j < otherShorts[i].length; ++j) {
                  otherShorts[i][j] = in.readShort();
               }
            }

            extraBytes = null;
            extraBytes = new byte[in.readByte()][];

            for(int i = 0; i < extraBytes.length; ++i) {
               extraBytes[i] = new byte[in.readByte()];
               in.readFully(extraBytes[i]);
            }
            break;
         }
         case 2:
            // The track file is read only for selected cells 3 through 62. Elsewhere
            // Trap.PATH_TABLE keeps whatever it held.
            if (MapView.getSelectedCell() <= 62 && MapView.getSelectedCell() > 2) {
               DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/res/data/traptrack"));
               Trap.PATH_TABLE = null;
               Trap.PATH_TABLE = new short[in.readByte()][];

               for(int i = 0; i < Trap.PATH_TABLE.length; ++i) {
                  Trap.PATH_TABLE[i] = new short[in.readShort()];

                  for(int j = 0; j < Trap.PATH_TABLE[i].length; ++j) {
                     Trap.PATH_TABLE[i][j] = in.readShort();
                  }
               }
            }
            break;
         case 3: {
            // Fills NpcWalker.waypoints, which resetLevelData nulls again.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/res/data/enemyTrack"));
            NpcWalker.waypoints = null;
            NpcWalker.waypoints = new short[in.readByte()][];

            for(int i = 0; i < NpcWalker.waypoints.length; ++i) {
               NpcWalker.waypoints[i] = new short[in.readShort()];

               for(int j = 0; j < NpcWalker.waypoints[i].length; ++j) {
                  NpcWalker.waypoints[i][j] = in.readShort();
               }
            }
            break;
         }
         default:
            break;
         }

         System.gc();
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append(" read readColorArray file er : ").append(ex).toString());
      }

   }

   /**
    * Loads p<index> only if the slot is empty; an index outside 0 to 51 throws, and the catch logs
    * it.
    */
   static void loadActorImage(int index) {
      try {
         if (actorImages[index] == null) {
            actorImages[index] = loadCategoryImage(0, new StringBuffer().append("p").append(index).toString());
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("loadActor img err: ").append(ex).toString());
      }

   }

   /**
    * Logos, buttons and music images are reloaded on every call; only the back image is kept if it
    * is already loaded.
    */
   static void loadLogoImages() {
      try {
         logoImages[0] = loadCategoryImage(3, "logo0");
         logoImages[1] = loadCategoryImage(3, "logo1");
         if (backImage == null) {
            backImage = loadCategoryImage(3, "back");
         }

         for(int i = 0; i < buttonImages.length; ++i) {
            buttonImages[i] = loadCategoryImage(3, new StringBuffer().append("button").append(i).toString());
         }

         for(int i = 0; i < musicImages.length; ++i) {
            musicImages[i] = loadCategoryImage(3, new StringBuffer().append("offMusic").append(i).toString());
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append(" load logo img err : ").append(ex).toString());
      }

   }

   static void loadMenuImages() {
      try {
         // Actor slot 0 is dropped unconditionally before the menu images load.
         actorImages[0] = null;

         for(int i = 0; i < digitImages.length; ++i) {
            if (digitImages[i] == null) {
               // Category 7 maps to mmenu/, so digit i comes from /res/mmenu/<i>.png; the icons
               // below use category 8, record/.
               digitImages[i] = loadCategoryImage(7, new StringBuffer().append("").append(i).toString());
            }
         }

         for(int i = 0; i < levelImages.length; ++i) {
            if (levelImages[i] == null) {
               levelImages[i] = loadCategoryImage(7, new StringBuffer().append("gameLevel").append(i).toString());
            }
         }

         musicSetImage = loadCategoryImage(7, "musicSet");

         for(int i = 0; i < menuIconImages.length; ++i) {
            if (menuIconImages[i] == null) {
               menuIconImages[i] = loadCategoryImage(8, new StringBuffer().append("").append(i).toString());
            }
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("loadMenuRes ex = ").append(ex).toString());
      }

   }

   static void loadTransImages() {
      // Each slot has its own catch, so an exception on one image still lets later slots load; a
      // missing file by itself makes loadCategoryImage return null.
      for(int i = 0; i < transImages.length; ++i) {
         if (transImages[i] == null) {
            try {
               transImages[i] = loadCategoryImage(3, new StringBuffer().append("").append(i).toString());
            } catch (Exception ex) {
               System.out.println(new StringBuffer().append("load transImg error , ex = ").append(ex).append(" , i = ").append(i).toString());
            }
         }
      }

   }

   static void loadStatusImages() {
      try {
         if (pressImage == null) {
            pressImage = loadCategoryImage(3, "press5");
         }

         if (goldImage == null) {
            goldImage = loadCategoryImage(3, "gold");
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append(" load game status img er:").append(ex).toString());
      }

   }

   static void clearTransImages() {
      for(int i = 0; i < transImages.length; ++i) {
         transImages[i] = null;
      }

   }

   static void loadTrapImage(int index) {
      try {
         if (trapImages[index] == null) {
            // Trap slot 19 comes from /res/capital/ct00.png, and every other index from
            // /res/trap/t<index>.png.
            if (index == 19) {
               trapImages[index] = loadCategoryImage(9, "ct00");
            } else {
               trapImages[index] = loadCategoryImage(10, new StringBuffer().append("t").append(index).toString());
            }
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append(" load trap image err : ").append(ex).toString());
      }

   }

   static void loadFightImages() {
      try {
         // The two number images and the buffer image are reloaded on every call, even if already
         // set.
         colorNumImage = loadCategoryImage(1, "colorNum");
         valueNumImage = loadCategoryImage(1, "valueNum");
         bufImage = loadCategoryImage(1, "buf");

         for(int i = 0; i < fightMenuImages.length; ++i) {
            if (fightMenuImages[i] == null) {
               fightMenuImages[i] = loadCategoryImage(1, new StringBuffer().append("fightMenu").append(i).toString());
            }
         }

         // Magic images every fight needs, each loaded only if its slot is empty.
         byte[] magicIds = new byte[]{3, 8, 16, 9, 10, 11, 12, 13, 14, 15, 18, 19, 20, 21, 22, 23, 24, 26, 27, 28};

         for(int i = 0; i < magicIds.length; ++i) {
            if (magicImages[magicIds[i]] == null) {
               magicImages[magicIds[i]] = loadCategoryImage(12, new StringBuffer().append("mg").append(magicIds[i]).toString());
            }
         }

         if (logoImages[3] == null) {
            // Category 1 is pk/, so level 3 loads /res/pk/pm3.png into logo slot 3.
            logoImages[3] = loadCategoryImage(1, new StringBuffer().append("pm").append(MapView.level).toString());
         }

         for(int i = 0; i < 3; ++i) {
            // Each of the first three heroes needs the actor image of its animSet.
            if (actorImages[World.heroes[i].animSet] == null) {
               actorImages[World.heroes[i].animSet] = loadCategoryImage(0, new StringBuffer().append("p").append(World.heroes[i].animSet).toString());
            }
         }

         // Hero magic takes three slots per hero; with unitCount 4, this fills slots 0 to 8.
         for(int i = 0; i < (World.unitCount - 1) * 3; ++i) {
            if (magicImages[i] == null) {
               magicImages[i] = loadCategoryImage(12, new StringBuffer().append("mg").append(i).toString());
            }
         }

         // Skill images load only for selected cell 56 or 0.
         if (MapView.getSelectedCell() == 56 || MapView.getSelectedCell() == 0) {
            for(int i = 0; i < skillImages.length; ++i) {
               if (skillImages[i] == null) {
                  skillImages[i] = loadCategoryImage(3, new StringBuffer().append("rulaiSkill").append(i).toString());
               }
            }
         }

         // Menu images 4, 11, 14, 17 and 30 are used in fights; clearFightImages leaves menuImages
         // alone, while clearMenuImages drops all of them except 11.
         if (menuImages[4] == null) {
            menuImages[4] = loadCategoryImage(4, "g4");
         }

         if (menuImages[14] == null) {
            menuImages[14] = loadCategoryImage(4, "g14");
         }

         if (menuImages[11] == null) {
            menuImages[11] = loadCategoryImage(4, "g11");
         }

         if (menuImages[17] == null) {
            menuImages[17] = loadCategoryImage(4, "g17");
         }

         if (menuImages[30] == null) {
            menuImages[30] = loadCategoryImage(4, "g30");
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append(" laodFightRes er:").append(ex).toString());
      }

   }

   static void loadEnemyImage(int index) {
      try {
         // Requires readIndexArrays(1) for otherShorts and, when column 13 is non-zero,
         // readColorArrays(1) for the enemy colour rows; a null table throws, and the catch logs
         // it. The actor slot is filled only once, so a later enemy sharing that actor id reuses
         // the first one's colouring.
         short actorId = otherShorts[index][0];
         if (actorImages[actorId] == null) {
            if (otherShorts[index][13] == 0) {
               actorImages[actorId] = loadCategoryImage(0, new StringBuffer().append("p").append(actorId).toString());
            } else {
               // Recolouring picks the colour lists by the enemy's row index, not by the actor id.
               actorImages[actorId] = loadRecoloredImage(new StringBuffer().append("/res/actor/p").append(actorId).append(".png").toString(), enemyColors[index], enemyColorsAlt[index], false);
            }
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("load fight enemy error , ex = ").append(ex).toString());
      }

   }

   static void clearFightImages() {
      logoImages[3] = null;
      hudImage = null;

      for(int i = 0; i < magicImages.length; ++i) {
         // Slots 16 and 25 stay loaded across fights; every other magic slot is dropped.
         if (i != 25 && i != 16) {
            magicImages[i] = null;
         }
      }

      colorNumImage = null;
      otherBytes = null;
      otherShorts = null;
      extraBytes = null;

      for(int i = 0; i < skillImages.length; ++i) {
         skillImages[i] = null;
      }

      for(int i = 0; i < fightMenuImages.length; ++i) {
         fightMenuImages[i] = null;
      }

      colorNumImage = null;
      valueNumImage = null;
      bufImage = null;
      selectIndex = 0;
      System.gc();
   }

   static void loadNpcImages() {
      try {
         // Cells 13 to 16 force a fresh p7, and cells 48 to 51 force fresh p8 and p9; each slot is
         // nulled first so the old image can be collected before the new one is created.
         switch(MapView.getSelectedCell()) {
         case 13:
         case 14:
         case 15:
         case 16:
            actorImages[7] = null;
            actorImages[7] = loadCategoryImage(0, "p7");
            break;
         case 48:
         case 49:
         case 50:
         case 51:
            actorImages[8] = null;
            actorImages[9] = null;
            actorImages[8] = loadCategoryImage(0, "p8");
            actorImages[9] = loadCategoryImage(0, "p9");
            break;
         default:
            break;
         }
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append(" load adventure npc er :").append(ex).toString());
      }

   }

   /**
    * Drops all level-scoped data: fight data, menu and map images, every actor image, the frame,
    * effect and shop tables, door and trap data, and tracks. doorOffsets, trapOffsets and skipRows
    * are not nulled here. It also marks World data as not loaded and sets timeLeft to 480.
    */
   static void resetLevelData() {
      clearFightData();
      clearMenuImages();
      MapView.clearImages();
      selectIndex = 0;

      for(int i = 0; i < actorImages.length; ++i) {
         actorImages[i] = null;
      }

      roleData = null;
      actorFrames = null;
      roleFrames = null;
      MapView.clearMapData();
      doorData = null;
      trapData = null;
      NpcWalker.npcData = null;
      effectData = null;
      effectFrames = null;
      effectSprites = null;
      shopData = null;
      shopFrames = null;
      shopBytes = null;
      shopRecords = null;
      shopItems = null;
      World.dataTable = null;
      NpcWalker.waypoints = null;
      equipNames = null;
      // helpTexts survive when screenId is 4.
      if (World.screenId != 4) {
         World.helpTexts = null;
      }

      pressImage = null;
      goldImage = null;
      World.dataLoaded = false;
      World.timeLeft = 480;
      System.gc();
   }

   static void clearMenuImages() {
      for(int i = 0; i < menuImages.length; ++i) {
         // Menu slot 11 is kept; shop slots are cleared in the same loop because shopImages (6) is
         // shorter than menuImages (37).
         if (i != 11) {
            menuImages[i] = null;
         }

         if (i < shopImages.length) {
            shopImages[i] = null;
         }
      }

      System.gc();
   }

   static void clearLogoImages() {
      // The loop runs over the length of actorImages but only clears the four logo slots.
      for(int i = 0; i < actorImages.length; ++i) {
         if (i < logoImages.length) {
            logoImages[i] = null;
         }
      }

      System.gc();
   }

   /**
    * Releases exactly what loadMenuImages fills, so the next call to it reloads them.
    */
   static void clearMenuRes() {
      for(int i = 0; i < digitImages.length; ++i) {
         digitImages[i] = null;
      }

      for(int i = 0; i < levelImages.length; ++i) {
         levelImages[i] = null;
      }

      musicSetImage = null;

      for(int i = 0; i < menuIconImages.length; ++i) {
         menuIconImages[i] = null;
      }

      System.gc();
   }

   static void clearFightData() {
      // One loop clears the actor (52), logo (4) and trap (20) slots, bounding each shorter array
      // by its own length.
      for(int i = 0; i < actorImages.length; ++i) {
         actorImages[i] = null;
         if (i < logoImages.length) {
            logoImages[i] = null;
         }

         if (i < trapImages.length) {
            trapImages[i] = null;
         }
      }

      // Both cartoon rows get fresh NpcWalker objects rather than nulls, so code reading
      // World.cartoons afterwards still finds objects.
      for(int i = 0; i < World.cartoons[0].length; ++i) {
         World.cartoons[0][i] = null;
         World.cartoons[1][i] = null;
         World.cartoons[0][i] = new NpcWalker();
         World.cartoons[1][i] = new NpcWalker();
      }

      World.collided = false;
      mapColors = null;
      mapColorsAlt = null;
      enemyColors = null;
      enemyColorsAlt = null;
      pkColors = null;
      pkColorsAlt = null;
      npcColors = null;
      npcColorsAlt = null;
      dialogIndex = null;
      Trap.PATH_TABLE = null;
      otherBytes = null;
      otherShorts = null;
      extraBytes = null;
      World.shakeX = 0;
      World.shakeY = 0;
      World.shakeXCount = 0;
      World.shakeYCount = 0;
      World.timer = 0;
      System.gc();
   }

   static int randomBelow(int bound) {
      // Masking off the sign bit gives 0 to Integer.MAX_VALUE, so the result lies in 0 to bound -
      // 1; bound must be positive, or the modulo throws.
      return (random.nextInt() & Integer.MAX_VALUE) % bound;
   }

   static int randomBetween(int min, int max) {
      // Returns min up to max - 1, so max must exceed min; randomBetween(3, 7) gives 3, 4, 5 or 6.
      return (random.nextInt() & Integer.MAX_VALUE) % (max - min) + min;
   }

   static int randomInclusive(int min, int max) {
      // Includes both ends: randomInclusive(-15, 29) takes the value modulo 45 and adds -15.
      return Math.abs(random.nextInt()) % (max - min + 1) + min;
   }

   /**
    * Returns the largest r with r * r no greater than num, the integer square root, and 0 for num
    * below 1. The steps 3, 5, 7 and so on leave num - r(r + 2) after r steps; with num 10 the
    * remainders are 7, 2 and -5, giving 3.
    */
   static int triangleRow(int num) {
      int row = 0;

      for(int step = 3; num - 1 >= 0; step += 2) {
         num -= step;
         ++row;
      }

      return row;
   }

   /**
    * Multiplies base by itself exponent - 1 times, so power(3, 4) is 81. Exponents of 1 or less
    * all return base itself, and overflow wraps as int arithmetic does.
    */
   static int power(int base, int exponent) {
      int result = base;

      for(int i = 1; i < exponent; ++i) {
         result *= base;
      }

      return result;
   }

   /**
    * Draws the width x height region at srcX, srcY of image at x, y, clipped to that rectangle,
    * then restores the full-screen clip. Anchor 20 is Graphics.TOP | Graphics.LEFT.
    */
   static void drawImageTransformed(Graphics g, int srcX, int srcY, int width, int height, int x, int y, Image image, int transform) {
      g.setClip(x, y, width, height);
      g.clipRect(x, y, width, height);
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      switch(transform) {
      case 0:
         g.drawImage(image, x - srcX, y - srcY, 20);
         break;
      case 1:
         // In a horizontally mirrored image the region starts at image width - srcX - width; with
         // an image width of 100, srcX 10 and width 20, it starts at 70, so the image is drawn at
         // x - 70. Cases 1 to 5 all use this horizontal offset and keep y - srcY.
         directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, 20, 16384);
         break;
      case 2:
         directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, 20, DirectGraphics.FLIP_HORIZONTAL);
         break;
      case 3:
         directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, 20, 180);
         break;
      case 4:
         directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, 20, 90);
         break;
      case 5:
         directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, 20, 270);
         break;
      default:
         break;
      }

      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
   }

   /**
    * frame holds srcX, srcY, width and height in its first four entries. Unlike
    * drawImageTransformed, this leaves the clip set to the frame's rectangle.
    */
   static void drawSpriteFrame(Graphics g, short[] frame, int x, int y, int transform, Image image) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      short srcX = frame[0];
      short srcY = frame[1];
      short width = frame[2];
      short height = frame[3];
      g.setClip(x, y, width, height);
      switch(transform) {
      case 0:
         g.drawImage(image, x - srcX, y - srcY, 20);
         break;
      case 1:
         g.clipRect(x, y, width, height);
         directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - srcY, 20, DirectGraphics.FLIP_HORIZONTAL);
         break;
      case 2:
         g.clipRect(x, y, width, height);
         // Here the vertical position is mirrored: the region starts at image height - srcY -
         // height.
         directGraphics.drawImage(image, x - srcX, y - (image.getHeight() - srcY - height), 20, 16384);
         break;
      case 3:
         g.clipRect(x, y, width, height);
         // Both offsets are mirrored for the 180-degree case.
         directGraphics.drawImage(image, x - (image.getWidth() - srcX - width), y - (image.getHeight() - srcY - height), 20, 180);
         break;
      default:
         break;
      }

   }

   /**
    * Plain region copy, with the clip restored to the full screen afterwards.
    */
   static void drawImageClipped(Graphics g, int srcX, int srcY, int width, int height, int x, int y, Image image) {
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, 20);
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
   }

   static void drawImageTiled(Graphics g, int x, int y, int width, int height, int frame, Image image) {
      // columns is how many tiles of the given width fit across the image, and frame % columns
      // picks the tile's column. The clip is left set to the tile's rectangle.
      int columns = image.getWidth() / width;
      int rows = image.getHeight() / height;
      int row = frame / columns;
      if (frame % rows != 0) {
         ++row;
      }

      g.setClip(x, y, width, height);
      g.drawImage(image, x - frame % columns * width, y - row * height, 20);
   }

   static String imagePath(int dir, String name) {
      // Index 2 points outside /res, unlike the table in loadCategoryImage; an index above 5
      // throws.
      String[] dirs = new String[]{"/res/actor/", "/res/pk/", "/other/", "/res/", "/res/gmenu/", "/res/map/"};
      return new StringBuffer().append(dirs[dir]).append(name).append(".png").toString();
   }

   static void drawShakeIcon(Graphics g, int x, int y) {
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      // Each call advances Effects.frameCounter before the phase is checked.
      Effects.frameCounter++;
      // Draws at x or x + 1, depending on whether Effects.framePhase(10) is below 5.
      if (Effects.framePhase(10) < 5) {
         g.drawImage(fightMenuImages[9], x, y, 20);
      } else {
         g.drawImage(fightMenuImages[9], x + 1, y, 20);
      }

   }

   static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int outlineColor, int textColor) {
      // Paints a black drop shadow one and two pixels down and right, then the outline in the four
      // neighbouring positions, then the text on top.
      g.setColor(0);
      g.drawString(text, x + 1, y + 1, anchor);
      g.drawString(text, x + 2, y + 1, anchor);
      g.drawString(text, x + 1, y + 2, anchor);
      // Read as pairs: (-1, 0), (1, 0), (0, -1), (0, 1).
      byte[] offsets = new byte[]{-1, 0, 1, 0, 0, -1, 0, 1};

      for(int i = 1; i < 4; ++i) {
         g.drawString(text, x + offsets[i] + 1, y + offsets[i + 1] + 1, anchor);
      }

      for(int i = 0; i < offsets.length / 2; ++i) {
         g.setColor(outlineColor);
         g.drawString(text, x + offsets[i * 2], y + offsets[i * 2 + 1], anchor);
      }

      g.setColor(textColor);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Removes an entry from the four-slot queue in one of three ways. Mode 0 shifts everything left
    * and leaves slot 3 duplicated, so {a, b, c, d} becomes {b, c, d, d}.
    */
   static void shiftMoveQueue(int mode) {
      byte first;
      byte second;
      byte third;
      switch(mode) {
      case 0:
         first = moveQueue[1];
         second = moveQueue[2];
         third = moveQueue[3];
         moveQueue[0] = first;
         moveQueue[1] = second;
         moveQueue[2] = third;
         return;
      case 1:
         // Mode 1 keeps slot 0 if it is zero and otherwise replaces it with slot 1: {a, b, c, d}
         // with a non-zero becomes {b, c, d, d}, and {0, b, c, d} becomes {0, c, d, d}.
         first = moveQueue[2];
         second = moveQueue[3];
         if (moveQueue[0] != 0) {
            moveQueue[0] = moveQueue[1];
         }

         moveQueue[1] = first;
         moveQueue[2] = second;
         return;
      case 2:
         // Mode 2 replaces a slot 0 holding 2 with slot 3 and a slot 1 holding 2 with slot 2, then
         // copies slot 3 into slot 2.
         if (moveQueue[0] == 2) {
            moveQueue[0] = moveQueue[3];
         }

         if (moveQueue[1] == 2) {
            moveQueue[1] = moveQueue[2];
         }

         moveQueue[2] = moveQueue[3];
         return;
      default:
      }
   }

   /**
    * Negative values draw nothing. Each decimal digit is drawn as that frame of image, left to
    * right from x; 305 draws frames 3, 0 and 5 at x, x + width and x + 2 * width.
    */
   static void drawNumber(Graphics g, int value, int x, int y, int width, int height, Image image) {
      if (value >= 0) {
         String digits = String.valueOf(value);

         for(int i = 0; i < digits.length(); ++i) {
            MapView.drawImageFrame(g, i * width + x, y, width, height, Integer.parseInt(digits.substring(i, i + 1)), image);
         }

      }
   }

   static void drawNumberCentered(Graphics g, int value, int x, int y, int width, int height, int row, Image image) {
      if (value >= 0) {
         String digits = String.valueOf(value);

         for(int i = 0; i < digits.length(); ++i) {
            // Digits are centred on x: with three digits and width 8 the shift is (2 * 8) >> 1 =
            // 8, so they land at x - 8, x and x + 8. Each source region is column digit * width of
            // the given row.
            drawImageClipped(g, Integer.parseInt(digits.substring(i, i + 1)) * width, row * height, width, height, i * width - ((digits.length() - 1) * width >> 1) + x, y, image);
         }

      }
   }

   /**
    * Returns the index where the next line should start, or 0 if the whole text fits with no break
    * character.
    */
   static int findWrapIndex(String text, Font font, int maxWidth, char breakChar, boolean wordWrap) {
      int lastIndex = 0;
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         if (text.charAt(i) == breakChar) {
            // When i is greater than 0, lastIndex is i - 1, so the result is i + 1, just past the
            // break character; a break at index 0 gives 1.
            return i == 0 ? lastIndex + 1 : lastIndex + 2;
         }

         width += font.charWidth(text.charAt(i));
         // On overflow at i, lastIndex + 1 equals i, or 1 when the first character alone is too
         // wide, so each call consumes at least one character.
         if (width > maxWidth) {
            if (wordWrap) {
               for(int j = lastIndex; j >= 0; --j) {
                  // With wordWrap, the cut moves back to the last character below '0' or at or
                  // above 128, which covers spaces, many punctuation marks and all non-ASCII text.
                  if (text.charAt(j) < '0' || text.charAt(j) >= 128) {
                     lastIndex = j;
                     break;
                  }
               }
            }

            return lastIndex + 1;
         }

         lastIndex = i;
      }

      return 0;
   }

   /**
    * Repeatedly cuts text with findWrapIndex, without word wrap, until it returns 0, then adds the
    * rest as the last line. For example, "ab@cd" with '@' gives "ab" and "cd", and an empty text
    * gives one empty line.
    */
   static String[] splitText(String text, Font font, int maxWidth, char breakChar) {
      Vector lines = new Vector();

      String[] result;
      while(true) {
         int cut;
         if ((cut = findWrapIndex(text, font, maxWidth, breakChar, false)) != 0) {
            String line;
            // A cut just past a break character leaves that character off the line.
            if (text.charAt(cut - 1) == breakChar) {
               line = text.substring(0, cut - 1);
            } else {
               line = text.substring(0, cut);
            }

            lines.addElement(line);
            text = text.substring(cut, text.length());
            continue;
         }

         lines.addElement(text);
         result = new String[lines.size()];
         lines.copyInto(result);
         lines.removeAllElements();
         break;
      }

      return result;
   }

   /**
    * Decrements selectIndex unless it already equals limit, in which case it stays there;
    * stepSelectUp does the same upward.
    */
   static void stepSelectDown(int limit) {
      if (selectIndex != limit) {
         --selectIndex;
      } else {
         selectIndex = limit;
      }

   }

   static void stepSelectUp(int limit) {
      if (selectIndex != limit) {
         ++selectIndex;
      } else {
         selectIndex = limit;
      }

   }

   /**
    * Like stepSelectDown, but jumps to wrapTo at limit: stepSelectDownBounded(0, 3) from 0 goes to
    * 3. stepSelectUpBounded does the same upward.
    */
   static void stepSelectDownBounded(int limit, int wrapTo) {
      if (selectIndex != limit) {
         --selectIndex;
      } else {
         selectIndex = wrapTo;
      }

   }

   static void stepSelectUpBounded(int limit, int wrapTo) {
      if (selectIndex != limit) {
         ++selectIndex;
      } else {
         selectIndex = wrapTo;
      }

   }

   /**
    * After the step, the selected moveQueue entry becomes activeSlot, so selectIndex must stay
    * within 0 to 3.
    */
   static void advanceSlot(int limit, int wrapTo) {
      if (selectIndex != limit) {
         ++selectIndex;
      } else {
         selectIndex = wrapTo;
      }

      activeSlot = moveQueue[selectIndex];
   }

   /**
    * The parameters come in the order wrapTo, limit, the reverse of advanceSlot.
    */
   static void retreatSlot(int wrapTo, int limit) {
      if (selectIndex != limit) {
         --selectIndex;
      } else {
         selectIndex = wrapTo;
      }

      activeSlot = moveQueue[selectIndex];
   }

   /**
    * cycleUp and cycleDown stop at the end, while cycleUpFrom and cycleDownFrom wrap. With min 0
    * and max 3, cycleUp(0, 3, 3) is 3 and cycleUpFrom(0, 3, 3) is 0.
    */
   static int cycleUp(int min, int max, int value) {
      return value != max ? value + 1 : max;
   }

   static int cycleDown(int min, int max, int value) {
      return value != min ? value - 1 : min;
   }

   static int cycleUpFrom(int min, int max, int value) {
      return value != max ? value + 1 : min;
   }

   static int cycleDownFrom(int min, int max, int value) {
      return value != min ? value - 1 : max;
   }

   /**
    * With World.specialFlag set, the cursor wraps freely from max to min. Otherwise it steps over
    * a slot whose heroLinks entry is -1, skipping at most one: with min 0, max 2 and links {5, -1,
    * 7}, a right move from 0 lands on 2. If neither of the next two slots is linked, the cursor
    * stays put.
    */
   static void moveCursorRight(int min, int max) {
      if (World.specialFlag) {
         if (cursorIndex < max) {
            ++cursorIndex;
         } else {
            cursorIndex = min;
         }
      } else if (cursorIndex < max) {
         if (World.heroLinks[cursorIndex + 1] != -1) {
            ++cursorIndex;
         } else if (cursorIndex + 1 < max) {
            if (World.heroLinks[cursorIndex + 2] != -1) {
               cursorIndex += 2;
            } else {
               cursorIndex = cursorIndex;
            }
         } else if (World.heroLinks[cursorIndex - 1] != -1) {
            --cursorIndex;
         } else {
            cursorIndex = cursorIndex;
         }
      } else if (World.heroLinks[min] != -1) {
         cursorIndex = min;
      } else if (World.heroLinks[min + 1] != -1) {
         cursorIndex = min + 1;
      } else {
         cursorIndex = cursorIndex;
      }

   }

   /**
    * Mirror of moveCursorRight: steps left over at most one unlinked slot, and wraps from min to
    * max or max - 1.
    */
   static void moveCursorLeft(int min, int max) {
      if (World.specialFlag) {
         if (cursorIndex > min) {
            --cursorIndex;
         } else {
            cursorIndex = max;
         }
      } else if (cursorIndex > min) {
         if (World.heroLinks[cursorIndex - 1] != -1) {
            --cursorIndex;
         } else if (cursorIndex - 1 > min) {
            if (World.heroLinks[cursorIndex - 2] != -1) {
               cursorIndex -= 2;
            } else {
               cursorIndex = cursorIndex;
            }
         } else if (World.heroLinks[cursorIndex + 1] != -1) {
            ++cursorIndex;
         } else {
            cursorIndex = cursorIndex;
         }
      } else if (World.heroLinks[max] != -1) {
         cursorIndex = max;
      } else if (World.heroLinks[max - 1] != -1) {
         cursorIndex = max - 1;
      } else {
         cursorIndex = cursorIndex;
      }

   }

   /**
    * rect holds x, y, width and height in pixels. Only the tiles under the four corners are
    * tested.
    */
   static boolean isAreaWalkable(int[] rect) {
      int[] cells = new int[4];
      int[] tiles = new int[4];
      // rectangle corners converted to 16-pixel tile coordinates
      cells[0] = rect[0] + 1 >> 4;
      cells[1] = rect[0] + (rect[2] - 1) >> 4;
      cells[2] = rect[1] + 1 >> 4;
      cells[3] = rect[1] + (rect[3] - 1) >> 4;
      // Example: rect {30, 40, 10, 12} gives columns 31 >> 4 = 1 and 39 >> 4 = 2, and rows 41 >> 4
      // = 2 and 51 >> 4 = 3. Any corner outside the map makes the area unwalkable.
      if (cells[0] >= 0 && cells[1] < MapView.map[0].length && cells[2] >= 0 && cells[3] < MapView.map.length) {
         // MapView.map is indexed by row, then column.
         tiles[0] = MapView.map[cells[2]][cells[0]];
         tiles[1] = MapView.map[cells[2]][cells[1]];
         tiles[2] = MapView.map[cells[3]][cells[0]];
         tiles[3] = MapView.map[cells[3]][cells[1]];

         for(int i = 0; i < 4; ++i) {
            // The tile's sign is ignored: a tile is walkable when its absolute value appears in
            // MapView.walkableTiles.
            if (!isWalkableTile(Math.abs(tiles[i]))) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Linear search of MapView.walkableTiles.
    */
   static boolean isWalkableTile(int tile) {
      for(int i = 0; i < MapView.walkableTiles.length; ++i) {
         if (tile == MapView.walkableTiles[i]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Marks the slot as used together with the current saveSlot, then writes all eight ints as one
    * record of the "time" store, creating the store if needed. The world timer is stopped first,
    * even if the write then fails.
    */
   static boolean saveTimeRecord(int slot) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         World.stopTimer();
         timeRecords[slot * 2] = 1;
         timeRecords[slot * 2 + 1] = saveSlot;

         for(int i = 0; i < timeRecords.length; ++i) {
            out.writeInt(timeRecords[i]);
         }

         byte[] data = bytes.toByteArray();
         bytes.close();
         out.close();
         RecordStore store = RecordStore.openRecordStore("time", true);
         // A new store gets its first record through addRecord, which RMS numbers 1; later saves
         // overwrite record 1.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         return true;
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("save time error , ").append(ex).toString());
         return false;
      }
   }

   /**
    * Opening with create set to false throws when the store does not exist, so a missing store
    * lands in the catch and returns false without logging.
    */
   static final boolean loadTimeRecord() {
      try {
         RecordStore store = RecordStore.openRecordStore("time", false);
         if (store == null) {
            return false;
         }

         ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
         DataInputStream in = new DataInputStream(bytes);

         for(int i = 0; i < timeRecords.length; ++i) {
            timeRecords[i] = in.readInt();
         }

         bytes.close();
         in.close();
         store.closeRecordStore();
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Same write as saveTimeRecord, but zeroes the slot's pair.
    */
   public static boolean clearTimeRecord(int slot) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         World.stopTimer();
         timeRecords[slot * 2] = 0;
         timeRecords[slot * 2 + 1] = 0;

         for(int i = 0; i < timeRecords.length; ++i) {
            out.writeInt(timeRecords[i]);
         }

         byte[] data = bytes.toByteArray();
         bytes.close();
         out.close();
         RecordStore store = RecordStore.openRecordStore("time", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         return true;
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("save time error , ").append(ex).toString());
         return false;
      }
   }

   /**
    * Writes one record into a store named after the slot, such as "2" for slot 2. The field order
    * here is the record format, and loadGame reads it back in exactly the same order, so any new
    * field must be added to both at the same place.
    */
   public static boolean saveGame(int slot) {
      boolean saved = true;
      String name = String.valueOf(slot);

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(World.unitCount);
         out.writeInt(MapView.getSelectedCell());
         out.writeInt(World.scene);
         out.writeInt(World.players[0].x);
         out.writeInt(World.players[0].y);
         out.writeInt(World.players[0].frameOffset);
         out.writeInt(World.players[0].nextFacing);
         out.writeInt(Chaser.stepTotal);
         out.writeBoolean(World.player.alive);
         out.writeInt(World.player.animSet);
         out.writeInt(World.player.x);
         out.writeInt(World.player.y);

         int i;
         for(i = 0; i < 3; ++i) {
            out.writeInt(World.heroes[i].level);
            out.writeInt(World.heroes[i].life);
            out.writeInt(World.heroes[i].maxLife);
            out.writeInt(World.heroes[i].maxRage);
            out.writeInt(World.heroes[i].rage);
            out.writeInt(World.heroes[i].gaugeStep);
            out.writeInt(World.heroes[i].defense);
            out.writeInt(World.heroes[i].turnTimer);
            out.writeInt(World.heroes[i].attack);
            out.writeInt(World.heroes[i].maxMagic);
            out.writeInt(World.heroes[i].magic);
            out.writeInt(World.heroes[i].evasion);
            out.writeInt(World.heroes[i].accuracy);
            out.writeInt(World.heroes[i].critRate);
         }

         for(i = 0; i < QuestManager.questStates.length; ++i) {
            out.writeByte(QuestManager.questStates[i]);
         }

         out.writeInt(QuestManager.getProgress());
         out.writeBoolean(QuestManager.getArmed());
         out.writeBoolean(Combatant.questGoalMet);

         for(i = 0; i < World.flags.length; ++i) {
            out.writeInt(World.flags[i]);
         }

         out.writeInt(QuestManager.getCurrentQuest());
         // Trap.recordSave runs before saveCount and the trap tables are written, so they reflect
         // the current state.
         Trap.recordSave();
         out.writeInt(Trap.saveCount);

         int j;
         for(i = 0; i < Trap.SAVE_TABLE.length; ++i) {
            for(j = 0; j < Trap.SAVE_TABLE[i].length; ++j) {
               out.writeShort(Trap.SAVE_TABLE[i][j]);
            }
         }

         for(i = 0; i < Trap.ITEM_STATE.length; ++i) {
            out.writeShort(Trap.ITEM_STATE[i]);
         }

         for(i = 0; i < waypointActive.length; ++i) {
            out.writeInt(waypointActive[i]);
         }

         for(i = 0; i < Trap.TRAP_TABLE.length; ++i) {
            for(j = 0; j < Trap.TRAP_TABLE[j].length; ++j) {
               out.writeInt(Trap.TRAP_TABLE[i][j]);
            }
         }

         for(i = 0; i < Achievements.unlocked.length; ++i) {
            out.writeByte(Achievements.unlocked[i]);
         }

         for(i = 0; i < Chaser.shortSlots.length; ++i) {
            for(j = 0; j < Chaser.shortSlots[i].length; ++j) {
               out.writeInt(Chaser.shortSlots[i][j]);
            }
         }

         for(i = 0; i < Chaser.longSlots.length; ++i) {
            for(j = 0; j < Chaser.longSlots[i].length; ++j) {
               out.writeInt(Chaser.longSlots[i][j]);
            }
         }

         for(i = 0; i < Chaser.slots.length; ++i) {
            for(j = 0; j < Chaser.slots[i].length; ++j) {
               out.writeInt(Chaser.slots[i][j]);
            }
         }

         for(i = 0; i < World.cartoons[0].length; ++i) {
            out.writeInt(World.cartoons[0][i].x);
            out.writeInt(World.cartoons[0][i].y);
            out.writeInt(World.cartoons[0][i].frameOffset);
            out.writeInt(World.cartoons[0][i].waypointIndex);
         }

         byte[] data = bytes.toByteArray();
         bytes.close();
         out.close();
         RecordStore store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception ex) {
         // Any exception makes the result false; nothing is retried.
         saved = false;
      }

      return saved;
   }

   /**
    * Reads the slot's record field by field in saveGame's order. A failure part way leaves every
    * field read before it already overwritten, and returns false without restarting the timer.
    */
   public static boolean loadGame(int slot) {
      String name = String.valueOf(slot);
      // stage marks how far reading got and is printed with the error.
      int stage = 0;

      try {
         // Kept in the static recordStore field while reading; a missing store throws and ends in
         // the catch.
         recordStore = RecordStore.openRecordStore(name, false);
         if (recordStore == null) {
            return false;
         }

         ByteArrayInputStream bytes = new ByteArrayInputStream(recordStore.getRecord(1));
         DataInputStream in = new DataInputStream(bytes);
         World.setPartySize(in.readInt());
         MapView.setSelectedCell(in.readInt());
         World.scene = in.readInt();
         stage = 1;
         World.players[0].x = in.readInt();
         World.players[0].y = in.readInt();
         World.players[0].frameOffset = in.readInt();
         World.players[0].nextFacing = in.readInt();
         // Chaser.resetTrail runs after the first player's position and states are read, and
         // before Chaser.stepTotal is read.
         Chaser.resetTrail();
         stage = 2;
         Chaser.stepTotal = in.readInt();
         World.player.alive = in.readBoolean();
         World.player.animSet = in.readInt();
         World.player.x = in.readInt();
         World.player.y = in.readInt();
         stage = 3;

         int i;
         for(i = 0; i < 3; ++i) {
            World.heroes[i].level = in.readInt();
            World.heroes[i].life = in.readInt();
            World.heroes[i].maxLife = in.readInt();
            World.heroes[i].maxRage = in.readInt();
            World.heroes[i].rage = in.readInt();
            World.heroes[i].gaugeStep = in.readInt();
            World.heroes[i].defense = in.readInt();
            World.heroes[i].turnTimer = in.readInt();
            World.heroes[i].attack = in.readInt();
            World.heroes[i].maxMagic = in.readInt();
            World.heroes[i].magic = in.readInt();
            World.heroes[i].evasion = in.readInt();
            World.heroes[i].accuracy = in.readInt();
            World.heroes[i].critRate = in.readInt();
         }

         for(i = 0; i < QuestManager.questStates.length; ++i) {
            QuestManager.questStates[i] = in.readByte();
         }

         QuestManager.setProgress(in.readInt());
         QuestManager.setArmed(in.readBoolean());
         Combatant.questGoalMet = in.readBoolean();

         for(i = 0; i < World.flags.length; ++i) {
            World.flags[i] = in.readInt();
         }

         QuestManager.setCurrentQuest(in.readInt());
         Trap.saveCount = in.readInt();

         int j;
         for(i = 0; i < Trap.SAVE_TABLE.length; ++i) {
            for(j = 0; j < Trap.SAVE_TABLE[i].length; ++j) {
               Trap.SAVE_TABLE[i][j] = in.readShort();
            }
         }

         for(i = 0; i < Trap.ITEM_STATE.length; ++i) {
            Trap.ITEM_STATE[i] = in.readShort();
         }

         for(i = 0; i < waypointActive.length; ++i) {
            waypointActive[i] = in.readInt();
         }

         for(i = 0; i < Trap.TRAP_TABLE.length; ++i) {
            for(j = 0; j < Trap.TRAP_TABLE[j].length; ++j) {
               Trap.TRAP_TABLE[i][j] = in.readInt();
            }
         }

         for(i = 0; i < Achievements.unlocked.length; ++i) {
            Achievements.unlocked[i] = in.readByte();
         }

         for(i = 0; i < Chaser.shortSlots.length; ++i) {
            for(j = 0; j < Chaser.shortSlots[i].length; ++j) {
               Chaser.shortSlots[i][j] = in.readInt();
            }
         }

         for(i = 0; i < Chaser.longSlots.length; ++i) {
            for(j = 0; j < Chaser.longSlots[i].length; ++j) {
               Chaser.longSlots[i][j] = in.readInt();
            }
         }

         for(i = 0; i < Chaser.slots.length; ++i) {
            for(j = 0; j < Chaser.slots[i].length; ++j) {
               Chaser.slots[i][j] = in.readInt();
            }
         }

         for(i = 0; i < World.cartoons[0].length; ++i) {
            World.cartoons[0][i].x = in.readInt();
            World.cartoons[0][i].y = in.readInt();
            World.cartoons[0][i].frameOffset = in.readInt();
            World.cartoons[0][i].waypointIndex = in.readInt();
         }

         bytes.close();
         in.close();
         recordStore.closeRecordStore();
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append(" load record err:").append(ex).append(" bug : ").append(stage).toString());
         return false;
      }

      // The world timer restarts only after a complete load.
      World.startTimer();
      return true;
   }

   /**
    * Stores six booleans in a fixed order in record 1 of the named store, and loadFlags reads them
    * back in the same order. Failures are ignored silently.
    */
   public static void saveFlags(String name) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeBoolean(World.toAddress);
         out.writeBoolean(World.coinCap);
         out.writeBoolean(World.bomb);
         out.writeBoolean(World.pay2Q);
         out.writeBoolean(World.payTag);
         out.writeBoolean(World.payFlag);
         byte[] data = bytes.toByteArray();
         bytes.close();
         out.close();
         RecordStore store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception ex) {
      }

   }

   /**
    * A missing store or a short record is logged, and any flags already read keep their new
    * values.
    */
   public static void loadFlags(String name) {
      try {
         recordStore = RecordStore.openRecordStore(name, false);
         if (recordStore == null) {
            return;
         }

         ByteArrayInputStream bytes = new ByteArrayInputStream(recordStore.getRecord(1));
         DataInputStream in = new DataInputStream(bytes);
         World.toAddress = in.readBoolean();
         World.coinCap = in.readBoolean();
         World.bomb = in.readBoolean();
         World.pay2Q = in.readBoolean();
         World.payTag = in.readBoolean();
         World.payFlag = in.readBoolean();
         bytes.close();
         in.close();
         recordStore.closeRecordStore();
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append(" load message err:").append(ex).toString());
      }

   }

   // maps a vector to one of 40 directions by comparing against squared sine table entries
   static int directionIndex(int dx, int dy) {
      // A zero vector returns 0, the same as pointing right.
      if (dx == 0 && dy == 0) {
         return 0;
      } else if (dx == 0) {
         // Axis vectors map directly: right is 0, up (negative dy) is 10, left is 20 and down is
         // 30.
         return dy < 0 ? 10 : 30;
      } else if (dy == 0) {
         return dx < 0 ? 20 : 0;
      } else {
         int absX = Math.abs(dx);
         int absY = Math.abs(dy);
         // Exact diagonals: 5 up-right, 15 up-left, 25 down-left, 35 down-right.
         if (absX == absY) {
            if (dx > 0) {
               return dy > 0 ? 35 : 5;
            } else {
               return dy > 0 ? 25 : 15;
            }
         } else {
            // Each octant narrows the search to a five-step span of the table, from start to end.
            int start;
            int end;
            if (dx > 0) {
               if (dy > 0) {
                  if (absX > absY) {
                     start = 35;
                     end = 40;
                  } else {
                     start = 30;
                     end = 35;
                  }
               } else if (absX > absY) {
                  start = 0;
                  end = 5;
               } else {
                  start = 5;
                  end = 10;
               }
            } else if (dy > 0) {
               if (absX > absY) {
                  start = 20;
                  end = 25;
               } else {
                  start = 25;
                  end = 30;
               }
            } else if (absX > absY) {
               start = 15;
               end = 20;
            } else {
               start = 10;
               end = 15;
            }

            int squareX = dx * dx;
            // ratio is dx² * 4096 / (dx² + dy²), on the same scale as 64 squared, the square of
            // the table's largest entry. For dx 3 and dy -1, ratio is 36864 / 10 = 3686.
            long ratio = (squareX << 12) / (squareX + dy * dy);
            long previous = sineTable[start] * sineTable[start];
            int index = start + 1;
            int inRange = 1;

            long current;
            // Walks the span until ratio lies strictly between the previous and current squared
            // entries, or equals the current one. In the example, 63² = 3969 and 61² = 3721 are
            // still above ratio and 57² = 3249 falls below it, so the loop stops at index 3.
            do {
               // The span 35 to 40 wraps index 40 to 0, and clearing inRange ends the loop after
               // this check.
               if (index >= 40) {
                  index -= 40;
                  inRange = 0;
               }

               current = sineTable[index] * sineTable[index];
               if (ratio == current || (current - ratio) * (ratio - previous) > 0L) {
                  break;
               }

               ++index;
               previous = current;
            } while(index <= end && inRange != 0);

            // Picks the nearer neighbour: 3686 is 35 from 3721 but 437 from 3249, so the example
            // returns 2.
            if (Math.abs(current - ratio) > Math.abs(previous - ratio)) {
               --index;
            }

            // Stepping back from a wrapped index 0 gives -1, which becomes 39.
            if (index < 0) {
               index += 40;
            }

            return index;
         }
      }
   }

   /**
    * Linear search of column 0; returns the row holding id, or -1.
    */
   static int findShopItemIndex(int id) {
      for(int i = 0; i < shopItems.length; ++i) {
         if (shopItems[i][0] == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Reads the whole PNG into a byte array, rewrites its palette in place and decodes the result,
    * returning null if any step throws. A file without a palette chunk is decoded unchanged after
    * recolorPngPalette logs its error.
    */
   public static final Image loadRecoloredImage(String path, int[] fromColors, int[] toColors, boolean fillAll) {
      try {
         InputStream resource = "".getClass().getResourceAsStream(path);
         byte[] data = new byte[resource.available()];
         resource.read(data);
         resource.close();
         recolorPngPalette(data, fromColors, toColors, fillAll);
         return Image.createImage(data, 0, data.length);
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("getColoredImage error ").append(ex).toString());
         return null;
      }
   }

   static Image loadCategoryImage(int category, String name) {
      try {
         // Thirteen category directories under /res/: category 4 with name "g3" gives
         // /res/gmenu/g3.png, and category 3 puts the file directly in /res/.
         String[] dirs = new String[]{"actor/", "pk/", "other/", "", "gmenu/", "map/", "head/", "mmenu/", "record/", "capital/", "trap/", "player/", "magic/"};
         name = new StringBuffer().append("/res/").append(dirs[category]).append(name).append(".png").toString();
         return Image.createImage(name);
      } catch (IOException ex) {
         System.out.println(new StringBuffer().append("createImage er name = ").append(name).append("ex = ").append(ex).toString());
         return null;
      }
   }

   // rewrites the PNG PLTE chunk in place and recomputes its CRC
   public static void recolorPngPalette(byte[] bytes, int[] fromColors, int[] toColors, boolean fillAll) {
      try {
         int chunkStart = 0;
         int crc = -1;

         for(int i = 0; i < bytes.length; ++i) {
            // Searches for the four chunk-type bytes of PLTE. If they are absent, chunkStart stays
            // 0, reading the length at index -4 throws, and the catch logs it with the bytes
            // unchanged.
            if (bytes[i] == 80 && bytes[i + 1] == 76 && bytes[i + 2] == 84 && bytes[i + 3] == 69) {
               chunkStart = i;
               break;
            }
         }

         // The big-endian length sits in the four bytes before the type, as PNG lays out chunks;
         // the palette data starts right after the type, at chunkStart + 4.
         int length = (bytes[chunkStart - 4] & 255) << 24 | (bytes[chunkStart - 3] & 255) << 16 | (bytes[chunkStart - 2] & 255) << 8 | bytes[chunkStart - 1] & 255;
         // With fillAll set, every palette entry becomes toColors[0] and fromColors is ignored.
         if (!fillAll) {
            for(int c = 0; c < fromColors.length; ++c) {
               // Each entry is three bytes of red, green and blue, so a 48-byte chunk holds 16
               // entries.
               for(int entry = 0; entry < length / 3; ++entry) {
                  int pos = chunkStart + 4 + entry * 3;
                  int red = bytes[pos] & 255;
                  int green = bytes[pos + 1] & 255;
                  int blue = bytes[pos + 2] & 255;
                  // fromColors and toColors are 0xRRGGBB ints matched pairwise by position. The
                  // pairs run in order over all entries, so a later pair can recolour an entry
                  // that an earlier pair already changed.
                  if (red == (fromColors[c] >> 16 & 255) && green == (fromColors[c] >> 8 & 255) && blue == (fromColors[c] & 255)) {
                     bytes[pos] = (byte)(toColors[c] >> 16 & 255);
                     bytes[pos + 1] = (byte)(toColors[c] >> 8 & 255);
                     bytes[pos + 2] = (byte)(toColors[c] & 255);
                  }
               }
            }
         } else {
            for(int entry = 0; entry < length / 3; ++entry) {
               int pos = chunkStart + 4 + entry * 3;
               bytes[pos] = (byte)(toColors[0] >> 16 & 255);
               bytes[pos + 1] = (byte)(toColors[0] >> 8 & 255);
               bytes[pos + 2] = (byte)(toColors[0] & 255);
            }
         }

         // The CRC covers the type and the data, length + 4 bytes from chunkStart, but not the
         // length field.
         for(int i = chunkStart; i < chunkStart + length + 4; ++i) {
            crc = crcUpdate(bytes[i], crc);
         }

         // The running value is complemented and stored big-endian in the four bytes after the
         // data, replacing the old CRC.
         int finalCrc = ~crc;
         bytes[chunkStart + 4 + length] = (byte)(finalCrc >> 24);
         bytes[chunkStart + 4 + length + 1] = (byte)(finalCrc >> 16);
         bytes[chunkStart + 4 + length + 2] = (byte)(finalCrc >> 8);
         bytes[chunkStart + 4 + length + 3] = (byte)finalCrc;
      } catch (Exception ex) {
         System.out.println(new StringBuffer().append("imgConvert error ").append(ex).toString());
      }

   }

   // one byte step of the standard CRC-32
   public static int crcUpdate(byte value, int crc) {
      // Starting from -1 and complementing at the end, as recolorPngPalette does, yields the
      // CRC-32 of the bytes fed in. Each step XORs in the byte, then shifts eight times, applying
      // the reflected polynomial 0xEDB88320 whenever the low bit is 1.
      int result = crc ^ value & 255;

      for(int i = 0; i < 8; ++i) {
         if ((result & 1) != 0) {
            result = result >>> 1 ^ 0xedb88320;
         } else {
            result >>>= 1;
         }
      }

      return result;
   }

   static {
      dialogIndex = null;
      otherBytes = null;
      otherShorts = null;
      triggerTable = new short[]{384, 531, 1, 408, 394, 1, 286, 372, 0, 192, 293, 1, 447, 505, 0, 271, 130, 0, 111, 77, 1, 167, 245, 1, 322, 177, 1, 157, 713, 1, 295, 340, 1, 48, 290, 0, 392, 200, 1};
      waypointCells = new byte[]{1, 6, 10, 16, 20, 25, 31, 35, 40, 45, 50, 55, 62};
      skipRows = null;
      doorOffsets = null;
      doorRecordSize = 10;
      trapOffsets = null;
      trapRecordSize = 7;
      magicImages = new Image[29];
      effectData = null;
      effectFrames = null;
      effectSprites = null;
      actorImages = new Image[52];
      roleData = null;
      actorFrames = null;
      roleFrames = null;
      trapImages = new Image[20];
      shopData = null;
      shopFrames = null;
      // The four slots match the fixed indices 0 to 3 used by shiftMoveQueue.
      moveQueue = new byte[4];
      buttonImages = new Image[2];
      // waypointActive has 13 entries, the same count as waypointCells, and saveGame writes each
      // one as an int.
      waypointActive = new int[13];
      logoImages = new Image[4];
      skillImages = new Image[3];
      shopImages = new Image[6];
      menuImages = new Image[37];
      fightMenuImages = new Image[11];
      transImages = new Image[2];
      digitImages = new Image[3];
      levelImages = new Image[3];
      menuPanels = new Image[2];
      musicImages = new Image[2];
      menuIconImages = new Image[6];
      timeRecords = new int[8];
      random = new Random();
      sineTable = new byte[]{64, 63, 61, 57, 52, 45, 37, 29, 20, 10, 0, -10, -20, -29, -37, -45, -52, -57, -61, -63, -64, -63, -61, -57, -52, -45, -37, -29, -20, -10, 0, 10, 20, 29, 37, 45, 52, 57, 61, 63};
      extraBytes = null;
      mapColors = null;
      mapColorsAlt = null;
      enemyColors = null;
      enemyColorsAlt = null;
      pkColors = null;
      pkColorsAlt = null;
      npcColors = null;
      npcColorsAlt = null;
      palette = new int[]{16300032, 16306176, 16312320, 16316416, 16316496, 16316584};
      paletteTable = new int[][]{{16300032, 16306176, 16312320, 16316416, 16316496, 16316584}, {12073208, 13654264, 15235320, 16292088, 16300280, 16308472}, {30968, 2664696, 5296376, 7928056, 7928056, 11073784}};
   }
}
