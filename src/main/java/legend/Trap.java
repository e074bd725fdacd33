/*
 * Models one map object that is built from a short[] record, drawn each frame by drawTrap and
 * advanced by update. Its kind picks the behaviour: kind 0 parts are painted or retract, kind 1
 * follows PATH_TABLE through moveStep, kind 2 runs switch, chest and waypoint actions, kind 3
 * (made by reset) moves the player to another map through applyItem, and kinds 4 and 5 push the
 * player aside. Most actions run only while the triggered flag is true. SAVE_TABLE, saveCount and
 * ITEM_STATE are static and shared by all traps: recordSave fills them before a map change, and
 * the constructor reads them back to restore each trap's state. drawCoinBag shows the reward that
 * a kind-2 subtype-6 trap stores in coinCount and showCoins.
 */
package legend;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implementing TrapConstants gives the class SCREEN_WIDTH and SCREEN_HEIGHT, which are used to
 * cull and clip drawing.
 */
public class Trap extends Sprite implements TrapConstants {
   static final byte KIND_WAIT = 0;
   /**
    * Set only for kind-2 subtype-4 traps: true for any data[5] other than -1. When true, the trap
    * reaches state 1 on trigger whatever quest 8's state is.
    */
   boolean switchOn;
   /**
    * Set by reset from data[0]. applyItem uses it as the map cell to enter, and ids 6 and 55 are
    * first checked against World flags.
    */
   byte itemId;
   static final byte KIND_MOVE = 1;
   /**
    * Pixels moved per moveStep call. It is read from data[5], set to 0 on arrival at a waypoint
    * (except for animSet 6), and set back to 2 when the pause ends.
    */
   byte speed;
   /**
    * Reward value read from data[5] for kind-2 subtype-6 traps. Under 150 it is a shop item id,
    * otherwise an amount of gold; it becomes -1 if the item cannot be added.
    */
   short param;
   static final byte KIND_TRIGGER = 2;
   byte frameBase;
   /**
    * kind chooses the branch in drawTrap and update; subtype chooses the variant inside that
    * branch.
    */
   byte kind;
   byte subtype;
   static final byte KIND_ITEM = 3;
   /**
    * Number of updates still to wait at a waypoint before moving on; moveStep sets it to 35, or to
    * 0 for animSet 6.
    */
   int pauseTimer;
   /**
    * Reused per subtype. Kind-0 subtype 2 counts draw calls with it before disappearing. Subtypes
    * 5 to 8 hold a retract offset from 0 to 33 in it, which drawAnimation subtracts from the clip
    * rectangle and the hit box.
    */
   short animTick;
   static int frameSeq;
   /**
    * Row of PATH_TABLE this trap follows; taken from data[6] when that value is zero or more.
    */
   int pathIndex;
   /**
    * Offset into the path row. It always stays even: x is at pathStep and y at pathStep + 1.
    */
   int pathStep;
   /**
    * One-based index into ITEM_STATE, and 0 means there is no link. It is derived from data[6]
    * values below -1; for example, -12 gives 12 - 10 = 2, so the trap reads ITEM_STATE[1].
    */
   int linkIndex;
   static final byte KIND_BLOCK = 4;
   final int modeNone;
   static final byte KIND_IMAGE = 5;
   final int modeOne;
   final int modeTwo;
   final int modeThree;
   /**
    * Read from data[8] by reset. A value of 0 means a plain map change, and negative values pick
    * the once-only actions in triggerAction. Positive values do nothing there.
    */
   int triggerCode;
   /**
    * Position given to the player when applyItem moves them to the new map.
    */
   int targetX;
   int targetY;
   /**
    * Direction for moveStep: 0 toward smaller y, 1 toward larger y, 2 toward smaller x, 3 toward
    * larger x, -1 waiting at a waypoint. drawAnimation also adds it to the state to choose the
    * frame sequence.
    */
   int dirFlag;
   /**
    * Indexed by animSet. Row 2 gives the width, row 3 the height and row 4 the base used for
    * frameBase; for example, animSet 3 gives a size of 32 by 26.
    */
   static final byte[][] FRAME_TABLE = new byte[][]{
      {8, 13, 18, 23, 28, 33, 38, 43, 48, 53, 58},
      {7, 12, 17, 22, 27, 32, 37, 42, 47, 52, 57},
      {20, 16, 10, 32, 16, 17, 14, 7, 48, 9, 16, 16, 64, 24, 16, 32, -1, 19, 50, 30},
      {12, 16, 10, 26, 16, 16, 13, 9, 16, 51, 60, 60, 16, 14, 24, 32, -1, 17, 16, 10},
      {-1, -1, -1, 10, -1, -1, 10, 10, 10, 10, 10, 10, 10, -1, -1, -1, -1, -1}
   };
   static final byte SUB_ONE = 1;
   static final byte SUB_TWO = 2;
   static final byte SUB_THREE = 3;
   static final byte MOVE_NONE = 0;
   static final byte FLAG_OFF = 0;
   static final byte LAYER_BACK = 0;
   static final byte SUB_FOUR = 4;
   static final byte SUB_FIVE = 5;
   static final byte SUB_SIX = 6;
   static final byte SUB_SEVEN = 7;
   static final byte SUB_EIGHT = 8;
   static final byte SUB_NINE = 9;
   static final byte SUB_TEN = 10;
   static final byte SUB_ELEVEN = 11;
   static final byte SUB_TWELVE = 12;
   static final byte MOVE_LEFT = 1;
   static final byte MOVE_RIGHT = 1;
   static final byte MOVE_UP = 2;
   static final byte MOVE_DOWN = 3;
   static final byte MOVE_FAST = 4;
   static final byte MOVE_SLOW = 5;
   static final byte MOVE_STOP = 6;
   static final byte FLAG_ON = 1;
   static final byte LAYER_FRONT = 1;
   /**
    * Each row is a flat list of x, y waypoint pairs. moveStep goes back to the first pair after
    * the last one.
    */
   static short[][] PATH_TABLE;
   /**
    * drawCoinBag draws nothing unless this is true; the subtype-6 chest sets it.
    */
   static boolean showCoins;
   boolean consumed;
   /**
    * While true, kind-0 subtype 5 to 8 parts grow animTick. The subtype-3 switch sets it on
    * animSet 8 and 9 traps and clears it on kind-0 subtypes 5 to 8.
    */
   boolean active;
   /**
    * Gate for nearly every action in update and triggerAction. resetState clears it, and no method
    * in this class sets it to true.
    */
   boolean triggered;
   /**
    * Makes the subtype-4 switch call setState(1) on the player only once per trigger.
    */
   boolean itemSent;
   /**
    * Set by reset on animSet-3 traps that are in state 1. buildSnapshot counts any disabled trap
    * in the animSet-3 column.
    */
   boolean disabled;
   /**
    * Value drawn by drawCoinBag: -1 for the fixed message, 150 or more for gold, otherwise an
    * equipNames index.
    */
   static int coinCount;
   /**
    * Hit box of a retracting part. It is computed only inside drawAnimation, so it holds the
    * values from the last draw.
    */
   int hitLeft;
   int hitTop;
   int hitWidth;
   int hitHeight;
   /**
    * Each row is {cell, x, y, dirFlag, pathStep}. For an animSet-1 trap on a matching cell, the
    * row overrides the record's position and path progress, and the first matching row wins.
    */
   static int[][] TRAP_TABLE = new int[7][5];
   /**
    * Each row is {cell, state of the first animSet 0, 3, 5, 7-with-subtype-4 and 1 trap}.
    * saveCount is the number of rows filled, and there is room for 26 cells.
    */
   static short[][] SAVE_TABLE = new short[26][6];
   static int saveCount = 0;
   /**
    * State per linked trap, indexed by linkIndex - 1. recordSave writes it from animSet-17 traps
    * and the constructor reads it.
    */
   static short[] ITEM_STATE = new short[104];
   // Set by the chest when the bag is full; nothing reads it yet.
   static boolean bagFull;
   // Reset when the coin bag is shown; nothing reads it yet.
   static int coinIndex;
   // Copied by the kind-2 subtype-5 waypoint; nothing else reads or writes them yet.
   static int savedStage;
   static int startStage;

   /**
    * Builds a placeholder that is not alive. Its other fields keep their defaults until reset
    * fills them.
    */
   public Trap() {
      this.modeNone = 0;
      this.modeOne = 1;
      this.modeTwo = 2;
      this.modeThree = 3;
      this.alive = false;
   }

   /**
    * Record layout: [0] kind, [1] animSet, [2] subtype, [3] x, [4] y, [5] a value that depends on
    * kind, [6] path row or link code. The record must have at least seven entries.
    */
   public Trap(short[] data) {
      this.modeNone = 0;
      this.modeOne = 1;
      this.modeTwo = 2;
      this.modeThree = 3;
      // Counts SAVE_TABLE rows that belong to other cells; state falls back to 0 only when every
      // row differs.
      int mismatches = 0;
      this.kind = (byte)data[0];
      this.animSet = data[1];
      this.subtype = (byte)data[2];
      this.x = data[3];
      this.y = data[4];
      this.dirFlag = 0;
      this.pathStep = 0;

      // Only animSet-1 traps are moved. All other traps keep the position from the record.
      for (int index = 0; index < TRAP_TABLE.length; index++) {
         if (MapView.getSelectedCell() == TRAP_TABLE[index][0] && this.animSet == 1) {
            this.x = TRAP_TABLE[index][1];
            this.y = TRAP_TABLE[index][2];
            this.dirFlag = TRAP_TABLE[index][3];
            this.pathStep = TRAP_TABLE[index][4];
            break;
         }
      }

      // Kind 4 takes its size from the CapitalAssets.TRAP_SIZES size table; every other kind reads width from row 2
      // and height from row 3 of FRAME_TABLE, indexed by animation set.
      if (this.kind == KIND_BLOCK) {
         this.width = CapitalAssets.TRAP_SIZES[this.animSet][0];
         this.height = CapitalAssets.TRAP_SIZES[this.animSet][1];
      } else {
         this.width = FRAME_TABLE[2][this.animSet];
         this.height = FRAME_TABLE[3][this.animSet];
      }

      // A value of -1 sets neither field, so pathIndex and linkIndex both stay 0.
      if (data[6] >= 0) {
         this.pathIndex = data[6];
      } else if (data[6] < -1) {
         this.linkIndex = Math.abs(data[6]) - 10;
      }

      // State is chosen in this order: animSet 12 with subtype 11 is forced to 1, then a linked
      // ITEM_STATE entry, then the SAVE_TABLE row for the current cell, and otherwise 0.
      if (this.animSet == 12 && this.subtype == 11) {
         this.state = 1;
      } else if (this.linkIndex != 0) {
         this.state = (byte)ITEM_STATE[(byte)this.linkIndex - 1];
      } else if (saveCount != 0) {
         // A matching row never raises mismatches, so mismatches reaches saveCount only when no
         // row matches, and a restored state is not overwritten. If several rows match, the last
         // one wins.
         for (int index = 0; index < saveCount; index++) {
            if (SAVE_TABLE[index][0] == MapView.getSelectedCell()) {
               if (this.animSet == 0) {
                  this.state = (byte)SAVE_TABLE[index][1];
               } else if (this.animSet == 3) {
                  this.state = (byte)SAVE_TABLE[index][2];
               } else if (this.animSet == 5) {
                  this.state = (byte)SAVE_TABLE[index][3];
               } else if (this.animSet == 7 && this.subtype == 4) {
                  this.state = (byte)SAVE_TABLE[index][4];
               } else if (this.animSet == 1) {
                  this.state = (byte)SAVE_TABLE[index][5];
               } else {
                  this.state = 0;
               }
            } else {
               mismatches++;
               if (mismatches >= saveCount) {
                  this.state = 0;
               }
            }
         }
      } else {
         this.state = 0;
      }

      // resetState leaves state alone, so the state chosen above survives; only the flags and
      // timers are cleared.
      this.resetState();
      switch (this.kind) {
         case KIND_WAIT:
            // For example, FRAME_TABLE[4][3] = 10 at level 2 gives 10 + 2 * 5 = 20.
            this.frameBase = (byte)(FRAME_TABLE[4][this.animSet] + MapView.level * 5);
            switch (this.subtype) {
               case 3:
                  this.speed = (byte)data[5];
                  break;
               default:
            }
            break;
         case KIND_MOVE:
            this.speed = (byte)data[5];
            break;
         case KIND_TRIGGER:
            switch (this.subtype) {
               case 4:
                  this.switchOn = data[5] != -1;
                  break;
               case 6:
                  this.param = data[5];
            }
      }
   }

   /**
    * Turns this slot into a kind-3 map-change trap with animSet 16 from a nine-entry record: [0]
    * target cell, [1..4] bounds, [5..6] player target, [7] dirFlag, [8] triggerCode. resetState is
    * not called, so triggered and the other flags keep their old values.
    */
   public void reset(short[] data, int index) {
      this.alive = true;
      this.animSet = 16;
      this.kind = 3;
      this.itemId = (byte)data[0];
      this.x = data[1];
      this.y = data[2];
      this.width = data[3];
      this.height = data[4];
      this.targetX = data[5];
      this.targetY = data[6];
      this.dirFlag = data[7];
      this.triggerCode = data[8];
      this.state = 0;
      // Runs only when the last index of World.monsters is filled. It then disables and hides
      // every animSet-3 trap whose state is 1.
      if (index == World.monsters.length - 1) {
         for (int i = 0; i < World.monsters.length; i++) {
            if (World.monsters[i].animSet == 3
               && World.monsters[i].state == 1) {
               World.monsters[i].disabled = true;
               World.monsters[i].alive = false;
            }
         }
      }
   }

   /**
    * Clears flags and timers but leaves state, kind and position, so callers choose the state
    * first.
    */
   void resetState() {
      this.active = false;
      this.triggered = false;
      this.consumed = false;
      this.alive = true;
      this.itemSent = false;
      this.animTick = 0;
      frameDelay = 0;
      frameCounter = 0;
      this.pauseTimer = 0;
   }

   @Override
   public int getLastFrameIndex() {
      // Last index of the frame sequence for the current state; tickFrame wraps frame back to 0
      // after it.
      return ResourceLoader.shopBytes[this.animSet][this.getFrameIndex(this.state)].length - 1;
   }

   void drawTrap(Graphics g) {
      // Any exception is caught and logged with kind and subtype, and this trap is simply not
      // drawn for that frame.
      try {
         switch (this.kind) {
            case KIND_WAIT:
               switch (this.subtype) {
                  case 2:
                     // In state 1, the trap paints only when the old animTick is a multiple of 3,
                     // and the removal check runs only on those calls. The values 0 to 21 make 22
                     // calls: at 21 animTick becomes 22, which is 20 or more, so the trap dies.
                     if (this.state == 1) {
                        if (this.animTick++ % 3 == 0) {
                           this.paint(g);
                           if (this.animTick >= 20) {
                              this.alive = false;
                              this.animTick = 0;
                           }
                        }
                     } else {
                        this.paint(g);
                     }
                     return;
                  case 1:
                  case 3:
                  case 4:
                  case 9:
                  case 10:
                  case 11:
                  case 12:
                     this.paint(g);
                     return;
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                     this.drawAnimation(g);
                     return;
                  default:
                     return;
               }
            case KIND_MOVE:
            case KIND_TRIGGER:
               this.paint(g);
               break;
            case KIND_ITEM:
               this.paint(g);
               break;
            case KIND_BLOCK:
               // Culled with a fixed margin of 70 px sideways and 100 px above the view. It is
               // drawn only if its base y is at or below the camera's top edge.
               if (this.x + 70 >= MapView.cameraX
                  && this.y >= MapView.cameraY
                  && this.x - 70 <= MapView.cameraX + SCREEN_WIDTH
                  && this.y - 100 <= MapView.cameraY + SCREEN_HEIGHT) {
                  CapitalAssets.drawSprite(g, CapitalAssets.getTrapImage(this.animSet), this.x, this.y);
                  return;
               }
               break;
            case KIND_IMAGE:
               // Same cull as kind 4, but the sideways margin is the trap's own width.
               if (this.x + this.width >= MapView.cameraX
                  && this.y >= MapView.cameraY
                  && this.x - this.width <= MapView.cameraX + SCREEN_WIDTH
                  && this.y - 100 <= MapView.cameraY + SCREEN_HEIGHT) {
                  g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                  // Subtype -1 draws with transform argument 2 at the top-left corner, raised by
                  // the image height. The other branch anchors at the bottom centre, so both place
                  // the image's bottom at y.
                  if (this.subtype == -1) {
                     ResourceLoader.drawImageTransformed(
                        g,
                        0,
                        0,
                        ResourceLoader.trapImages[this.animSet].getWidth(),
                        ResourceLoader.trapImages[this.animSet].getHeight(),
                        this.x - MapView.cameraX,
                        this.y - MapView.cameraY - ResourceLoader.trapImages[this.animSet].getHeight(),
                        ResourceLoader.trapImages[this.animSet],
                        2
                     );
                  } else {
                     g.drawImage(
                        ResourceLoader.trapImages[this.animSet],
                        this.x - MapView.cameraX,
                        this.y - MapView.cameraY,
                        Graphics.HCENTER | Graphics.BOTTOM
                     );
                  }

                  return;
               }
               break;
            default:
               break;
         }
      } catch (Exception e) {
         System.out.println("draw trap error , trapType = " + this.kind + " , whichTrap = " + this.subtype);
      }
   }

   /**
    * Draws the panel image at y 93 and the white text (16777215 is 0xFFFFFF) centred at y 97, only
    * while showCoins is set.
    */
   static void drawCoinBag(Graphics g) {
      if (showCoins) {
         g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
         g.drawImage(
            ResourceLoader.transImages[0],
            SCREEN_WIDTH / 2,
            93,
            Graphics.HCENTER | Graphics.TOP
         );
         g.setColor(16777215);
         // A coinCount of -1 selects the fixed message. Values of 150 or more are shown as a coin
         // amount. Anything else is used as an index into equipNames, so it must lie in that
         // table's range.
         if (coinCount == -1) {
            g.drawString("\u80cc\u5305\u5df2\u6ee1", SCREEN_WIDTH / 2, 97, Graphics.HCENTER | Graphics.TOP);
         } else if (coinCount >= 150) {
            g.drawString(
               "\u91d1\u5e01:" + coinCount, SCREEN_WIDTH / 2, 97, Graphics.HCENTER | Graphics.TOP
            );
         } else {
            g.drawString(ResourceLoader.equipNames[coinCount], SCREEN_WIDTH / 2, 97, Graphics.HCENTER | Graphics.TOP);
         }
      }
   }

   void tickFrame() {
      try {
         // The frame wraps to 0 after the last index of the current state's sequence.
         this.frame++;
         if (this.frame > this.getLastFrameIndex()) {
            this.frame = 0;
         }

         // frameCounter is reloaded from frameDelay once it runs out; it has no other effect here.
         if (frameCounter-- <= 0) {
            frameCounter = frameDelay;
         }
      } catch (Exception e) {
         System.out.println(" frame updatte er : " + e);
      }
   }

   public void update() {
      // Traps with animSet 7 and kinds 4 and 5 never advance their frame.
      if (this.animSet != 7 && this.kind != KIND_IMAGE && this.kind != KIND_BLOCK) {
         this.tickFrame();
      }

      switch (this.kind) {
         case KIND_WAIT:
            switch (this.subtype) {
               case 5:
               case 6:
               case 7:
               case 8:
                  if (this.active) {
                     // While active, animTick rises by 3 and is capped at 33, so it is full after
                     // 11 updates. Once inactive, it falls by 1 per update and needs 33 updates to
                     // get back to 0.
                     if ((this.animTick += 3) >= 33) {
                        this.animTick = 33;
                     }
                  } else if (this.animTick-- <= 0) {
                     this.animTick = 0;
                  }
               // Subtypes 5 to 8 fall through to here, and every kind-0 path leaves update at this
               // return.
               default:
                  return;
            }
         case KIND_MOVE:
            switch (this.subtype) {
               case 0:
                  // This fires once, because state is set to 1 afterward, and only while
                  // keys[1] is 5 (OK).
                  if (this.state != 1 && this.triggered && World.keys[1] == 5) {
                     // Calls World.spawnAt with the position, animSet and subtype of each alive
                     // animSet-1 trap.
                     for (int i = 0; i < World.monsters.length; i++) {
                        if (World.monsters[i].animSet == 1 && World.monsters[i].alive) {
                           World.spawnAt(
                              World.monsters[i].x, World.monsters[i].y, World.monsters[i].animSet, World.monsters[i].subtype
                           );
                        }
                     }

                     this.state = 1;
                  }
                  break;
               // Moves only after state has become 1.
               case 1:
                  if (this.state == 1) {
                     this.moveStep();
                  }
            }
            break;
         case KIND_TRIGGER:
            switch (this.subtype) {
               case 1:
                  // Only the first kind-0 subtype-4 trap not in state 1 is used, because the loop
                  // condition also needs this.state == 0, which becomes 1 after the first match.
                  // Clearing triggered puts state back to 0, so the switch can fire again.
                  if (this.triggered) {
                     if (this.state == 0) {
                        for (int i = 0; i < World.monsters.length; i++) {
                           if (World.monsters[i].kind == KIND_WAIT
                              && World.monsters[i].subtype == 4
                              && this.state == 0
                              && World.monsters[i].state != 1) {
                              World.spawnAt(
                                 World.monsters[i].x, World.monsters[i].y, World.monsters[i].animSet, World.monsters[i].subtype
                              );
                              World.players[0].frame = 0;
                              World.players[0].setState((byte)1);
                              this.state = 1;
                           }
                        }
                     }
                  } else {
                     this.state = 0;
                  }
                  break;
               case 2:
                  // Here state is set before the spawn loop. The once-only rule matches subtype 0.
                  if (this.state != 1 && this.triggered && World.keys[1] == 5) {
                     this.state = 1;

                     for (int i = 0; i < World.monsters.length; i++) {
                        if (World.monsters[i].animSet == 3 && World.monsters[i].alive) {
                           World.spawnAt(
                              World.monsters[i].x, World.monsters[i].y, World.monsters[i].animSet, World.monsters[i].subtype
                           );
                        }
                     }
                  }
                  break;
               case 3:
                  // Follows isGuardActive on every update. When on, it activates animSet 8 and 9
                  // traps. When off, it deactivates kind-0 subtypes 5 to 8 instead; these are
                  // chosen by a different test.
                  if (this.isGuardActive()) {
                     this.state = 1;

                     for (int i = 0; i < World.monsters.length; i++) {
                        if (World.monsters[i].animSet == 8 || World.monsters[i].animSet == 9) {
                           World.monsters[i].active = true;
                        }
                     }
                  } else {
                     this.state = 0;

                     for (int i = 0; i < World.monsters.length; i++) {
                        if (World.monsters[i].kind == KIND_WAIT
                           && (
                              World.monsters[i].subtype == 7
                                 || World.monsters[i].subtype == 8
                                 || World.monsters[i].subtype == 5
                                 || World.monsters[i].subtype == 6
                           )) {
                           World.monsters[i].active = false;
                        }
                     }
                  }
                  break;
               case 4:
                  if (this.triggered) {
                     // Even if neither condition holds, the player is still sent setState(1) once.
                     if (this.switchOn || QuestManager.questStates[8] == 2) {
                        this.state = 1;
                     }

                     if (!this.itemSent) {
                        World.players[0].setState((byte)1);
                        this.itemSent = true;
                     }
                  }
                  break;
               case 5:
                  if (this.triggered) {
                     // On cell 62 this branch runs once, because stepCount is then 1 and later
                     // triggers take the key branch.
                     if (MapView.getSelectedCell() == 62 && World.stepCount == 0) {
                        World.players[0].setState((byte)1);
                        World.stepCount = 1;
                        // The ending fades in; at the full fade World opens screen 4, the credits.
                        World.fadeState = 1;
                        World.fadingIn = true;
                     } else if (World.keys[1] == 5) {
                        ResourceLoader.loadTransImages();
                        World.dialoguePageSize = 0;
                        World.pageIndex = 0;
                        World.idleTimer = 0;
                        World.charCount = 0;
                        World.lineCount = 0;
                        savedStage = startStage;

                        for (int i = 0; i < ResourceLoader.waypointCells.length; i++) {
                           if (MapView.getSelectedCell() == ResourceLoader.waypointCells[i]
                              && ResourceLoader.waypointActive[i] == 0) {
                              ResourceLoader.waypointActive[i] = 1;
                           }
                        }
                     }
                  }
                  break;
               case 6:
                  if (this.state != 1 && this.triggered && World.keys[1] == 5) {
                     // Without payFlag the request is sent and update returns with state still 0,
                     // so the chest can be opened again later.
                     if (!World.payFlag) {
                        World.requestSms(6, 1);
                        return;
                     }

                     this.frame = 0;
                     this.state = 1;
                     // Values under 150 are shop item ids and are added to the bag. If
                     // adding fails, param becomes -1, which drawCoinBag shows as the "full"
                     // message. Values of 150 or more are added as gold instead.
                     if (this.param < 150) {
                        if (!Chaser.addItem(
                           this.param,
                           ResourceLoader.shopItems[this.param][1],
                           ResourceLoader.shopItems[this.param][2],
                           ResourceLoader.shopItems[this.param][ResourceLoader.shopItems[this.param].length - 1],
                           false,
                           -1
                        )) {
                           bagFull = true;
                           this.param = -1;
                        } else {
                           bagFull = false;
                        }
                     } else {
                        Chaser.addGold(this.param);
                     }

                     // coinCount gets param after any change to -1, so a failed add shows the
                     // fixed message.
                     coinCount = this.param;
                     coinIndex = 0;
                     showCoins = true;
                     World.setScreen(13);
                     break;
                  }
            }
            break;
         case KIND_ITEM:
            this.triggerAction();
            break;
         case KIND_BLOCK:
            if (this.triggered) {
               // Kinds 4 and 5 act the same: while triggered, the player is placed beside the
               // trap's bounds.
               World.players[0].placeBeside(this.x, this.y, this.width, this.height);
            }
            break;
         case KIND_IMAGE:
            if (this.triggered) {
               World.players[0].placeBeside(this.x, this.y, this.width, this.height);
            }
      }
   }

   /**
    * True if any animSet-4 trap is triggered; false for an empty monsters array.
    */
   boolean isGuardActive() {
      for (int i = 0; i < World.monsters.length; i++) {
         if (World.monsters[i].animSet == 4 && World.monsters[i].triggered) {
            return true;
         }
      }

      return false;
   }

   private void triggerAction() {
      if (this.triggered) {
         // Runs before any action, so the current map's states are stored before applyItem changes
         // the map.
         recordSave();
         if (this.triggerCode == 0) {
            this.applyItem();
         } else if (this.triggerCode < 0) {
            // A negative triggerCode t uses Achievements.stateFlags[|t| - 1] as a once-only flag. It
            // runs only while the flag is -1, and most cases then set the flag to 1.
            if (Achievements.stateFlags[Math.abs(this.triggerCode) - 1] == -1) {
               // Case -6 never sets its flag, so it changes maps on every trigger. Cases -5, -4
               // and -1 unlock achievements 8, 7 and 2 once. Cases -3 and -2 finish a quest step
               // only while their quest states match, and otherwise change maps. Codes below -6 do
               // nothing.
               switch (this.triggerCode) {
                  case -6:
                     this.applyItem();
                     break;
                  case -5:
                     Achievements.stateFlags[Math.abs(this.triggerCode) - 1] = 1;
                     Achievements.unlock(8);
                     break;
                  case -4:
                     Achievements.stateFlags[Math.abs(this.triggerCode) - 1] = 1;
                     Achievements.unlock(7);
                     break;
                  case -3:
                     if (QuestManager.questStates[8] == 2 && QuestManager.questStates[9] == 0) {
                        Achievements.stateFlags[Math.abs(this.triggerCode) - 1] = 1;

                        // Releases every short slot whose first entry is 77, passing 12.
                        for (int i = 0; i < Chaser.shortSlots.length; i++) {
                           if (Chaser.shortSlots[i][0] == 77) {
                              Chaser.releaseSlot(i, 12);
                           }
                        }

                        QuestManager.onAction(-1);
                     } else {
                        this.applyItem();
                     }
                     break;
                  case -2:
                     if (QuestManager.questStates[4] == 2 && QuestManager.questStates[5] == 0) {
                        Achievements.stateFlags[Math.abs(this.triggerCode) - 1] = 1;
                        QuestManager.onAction(-1);
                     } else {
                        this.applyItem();
                     }
                     break;
                  case -1:
                     Achievements.stateFlags[Math.abs(this.triggerCode) - 1] = 1;
                     Achievements.unlock(2);
                     break;
                  default:
                     return;
               }
            } else {
               // Once the flag is no longer -1, the trap acts as a plain map change.
               this.applyItem();
            }
         }
      }
   }

   /**
    * Item ids 6 and 55 need World.toAddress and World.coinCap; without them a request is sent and
    * the player stays. Otherwise the player is moved to targetX, targetY on map itemId, the trail
    * is reset and scene 4 is opened.
    */
   void applyItem() {
      if (this.itemId == 6 && !World.toAddress) {
         World.requestSms(0, 2);
      } else if (this.itemId == 55 && !World.coinCap) {
         World.requestSms(1, 1);
      } else {
         MapView.setSelectedCell(this.itemId);
         World.players[0].x = this.targetX;
         World.players[0].y = this.targetY;
         Chaser.resetTrail();
         World.switchScene(4);
         // Maps 3 to 62 go to screen 1. All other maps go to screen 0.
         if (MapView.getSelectedCell() >= 3 && MapView.getSelectedCell() < 63) {
            World.setScreen(1);
         } else {
            World.setScreen(0);
         }
      }
   }

   // Stores the trap states of the current map so they can be restored later.
   public static void recordSave() {
      int mismatches = 0;

      // Copies the state of every animSet-17 trap into its linked ITEM_STATE slot first.
      for (int i = 0; i < World.monsters.length; i++) {
         if (World.monsters[i].animSet == 17) {
            ITEM_STATE[World.monsters[i].linkIndex - 1] = World.monsters[i].state;
         }
      }

      // Overwrites the row for the current cell if one exists. If none exists and the map has a
      // tracked trap, a row is appended. For example, with saveCount 2 and no match, mismatches is
      // 2, so row 2 is written and saveCount becomes 3.
      for (int i = 0; i < saveCount; i++) {
         if (SAVE_TABLE[i][0] == (short)MapView.getSelectedCell()) {
            SAVE_TABLE[i] = buildSnapshot();
            return;
         }

         mismatches++;
      }

      short[] snapshot;
      if (mismatches == saveCount && (snapshot = buildSnapshot()) != null) {
         saveCount++;
         SAVE_TABLE[saveCount - 1] = snapshot;
      }
   }

   // Returns null when none of the tracked trap kinds is present on the map.
   private static short[] buildSnapshot() {
      // Takes the state of the first trap in each of five groups. Because of the else-if chain,
      // each trap counts for at most one group, and animSet 0 is tested before the disabled check.
      // For example, a map whose only tracked trap is an animSet-5 trap in state 1 gives {cell, 0,
      // 0, 1, 0, 0}.
      short[] snapshot = new short[6];
      byte[] found = new byte[5];
      byte emptyCount = 0;
      snapshot[0] = (short)MapView.getSelectedCell();

      for (int i = 0; i < World.monsters.length; i++) {
         if (World.monsters[i].animSet == 0 && found[0] == 0) {
            snapshot[1] = World.monsters[i].state;
            found[0] = 1;
         } else if ((World.monsters[i].animSet == 3 || World.monsters[i].disabled) && found[1] == 0) {
            snapshot[2] = World.monsters[i].state;
            found[1] = 1;
         } else if (World.monsters[i].animSet == 5 && found[2] == 0) {
            snapshot[3] = World.monsters[i].state;
            found[2] = 1;
         } else if (World.monsters[i].animSet == 7 && World.monsters[i].subtype == 4 && found[3] == 0) {
            snapshot[4] = World.monsters[i].state;
            found[3] = 1;
         } else if (World.monsters[i].animSet == 1 && found[4] == 0) {
            snapshot[5] = World.monsters[i].state;
            found[4] = 1;
         }
      }

      // Counts the groups with no trap; when all five are missing the snapshot is dropped.
      for (int i = 0; i < found.length; i++) {
         if (found[i] == 0) {
            snapshot[i + 1] = 0;
            emptyCount++;
         }
      }

      if (emptyCount == found.length) {
         snapshot = null;
      }

      return snapshot;
   }

   void drawAnimation(Graphics g) {
      // The frame sequence index is state plus dirFlag, and the value at the current frame is a
      // one-based row of shopFrames.
      short[] frameRow = this.getFrameRow(this.getFrameValue(this.getFrameIndex(this.state) + this.dirFlag));
      Image image = null;

      // Each part spans four shorts; the loop keeps the image of the last part only.
      for (int i = 0; i < frameRow.length / 4; i++) {
         image = this.getPartImage(frameRow[i << 2]);
      }

      short partX = ResourceLoader.shopData[this.animSet][0];
      short partY = ResourceLoader.shopData[this.animSet][1];
      short partW = ResourceLoader.shopData[this.animSet][2];
      short partH = ResourceLoader.shopData[this.animSet][3];
      // Converts the trap's bottom-centre world position to the top-left corner on screen.
      int drawX = this.x - MapView.cameraX - this.width / 2;
      int drawY = this.y - MapView.cameraY - this.height;
      // animSet 8 shrinks sideways: the clip starts animTick further along and is animTick
      // narrower. For example, with partW 40 and animTick 33, 7 px stay visible. Subtype 8 draws
      // further along by animTick with mode 1.
      if (this.animSet == 8) {
         short[] clipRect = new short[]{(short)(partX + this.animTick), partY, (short)(partW - this.animTick), partH};
         if (this.subtype == 7) {
            this.hitLeft = this.x - this.animTick;
            this.hitTop = this.y;
            this.hitWidth = partW - this.animTick;
            this.hitHeight = partH;
            ResourceLoader.drawSpriteFrame(g, clipRect, drawX, drawY, 0, image);
         } else if (this.subtype == 8) {
            this.hitLeft = this.x + this.animTick;
            this.hitTop = this.y;
            this.hitWidth = partW - this.animTick;
            this.hitHeight = partH;
            ResourceLoader.drawSpriteFrame(g, clipRect, drawX + this.animTick, drawY, 1, image);
         }
      } else if (this.animSet == 9) {
         short[] clipRect = new short[]{partX, (short)(partY + this.animTick), partW, (short)(partH - this.animTick)};
         if (this.subtype == 5) {
            this.hitLeft = this.x;
            this.hitTop = this.y - this.animTick;
            this.hitWidth = partW;
            this.hitHeight = partH - this.animTick;
            ResourceLoader.drawSpriteFrame(g, clipRect, drawX, drawY, 0, image);
         } else if (this.subtype == 6) {
            this.hitLeft = this.x;
            this.hitTop = this.y + this.animTick;
            this.hitWidth = partW;
            this.hitHeight = partH - this.animTick;
            ResourceLoader.drawSpriteFrame(g, clipRect, drawX, drawY + this.animTick, 2, image);
         }
      }
   }

   // Moves along the path waypoints, pausing at each one.
   void moveStep() {
      short nextX;
      short nextY;
      // The next waypoint is the pair after pathStep. From the last pair it is pair 0, so the path
      // loops.
      if (this.pathStep >= PATH_TABLE[this.pathIndex].length - 2) {
         nextX = PATH_TABLE[this.pathIndex][0];
         nextY = PATH_TABLE[this.pathIndex][1];
      } else {
         nextX = PATH_TABLE[this.pathIndex][this.pathStep + 2];
         nextY = PATH_TABLE[this.pathIndex][this.pathStep + 3];
      }

      // Direction comes from the current waypoint, not the current position. Vertical movement is
      // chosen only once x equals nextX. For example, from (10, 50) toward (40, 50), 40 > 10 gives
      // dirFlag 3.
      if (this.pathStep < PATH_TABLE[this.pathIndex].length) {
         if (PATH_TABLE[this.pathIndex][this.pathStep] > nextX) {
            this.dirFlag = 2;
         } else if (PATH_TABLE[this.pathIndex][this.pathStep] < nextX) {
            this.dirFlag = 3;
         }

         if (this.x == nextX) {
            if (PATH_TABLE[this.pathIndex][this.pathStep + 1] > nextY) {
               this.dirFlag = 0;
            } else if (PATH_TABLE[this.pathIndex][this.pathStep + 1] < nextY) {
               this.dirFlag = 1;
            }
         }
      } else {
         this.pathStep = 0;
      }

      // No movement during the pause; when it ends, speed becomes 2.
      if (this.pauseTimer > 0) {
         this.pauseTimer--;
         if (this.pauseTimer <= 0) {
            this.speed = 2;
         }
      } else {
         // On reaching or passing the target, the trap snaps to it, moves pathStep to the next
         // pair, sets dirFlag to -1 and waits 35 updates with speed 0, except for animSet 6. No
         // case handles -1, so the next call first chooses a direction again.
         switch (this.dirFlag) {
            case 0:
               if (this.y > nextY) {
                  this.y += this.getDeltaY(this.speed);
                  if (this.y <= nextY) {
                     this.y = nextY;
                     this.pathStep += 2;
                     this.dirFlag = -1;
                     this.pauseTimer = this.animSet == 6 ? 0 : 35;
                     this.speed = this.animSet == 6 ? this.speed : 0;
                  }
               }
               break;
            case 1:
               if (this.y < nextY) {
                  this.y += this.getDeltaY(this.speed);
                  if (this.y >= nextY) {
                     this.y = nextY;
                     this.pathStep += 2;
                     this.dirFlag = -1;
                     this.pauseTimer = this.animSet == 6 ? 0 : 35;
                     this.speed = this.animSet == 6 ? this.speed : 0;
                  }
               }
               break;
            case 2:
               if (this.x > nextX) {
                  this.x += this.getDeltaX(this.speed);
                  if (this.x <= nextX) {
                     this.x = nextX;
                     this.pathStep += 2;
                     this.dirFlag = -1;
                     this.pauseTimer = this.animSet == 6 ? 0 : 35;
                     this.speed = this.animSet == 6 ? this.speed : 0;
                  }
               }
               break;
            case 3:
               if (this.x < nextX) {
                  this.x += this.getDeltaX(this.speed);
                  if (this.x >= nextX) {
                     this.x = nextX;
                     this.pathStep += 2;
                     this.dirFlag = -1;
                     this.pauseTimer = this.animSet == 6 ? 0 : 35;
                     this.speed = this.animSet == 6 ? this.speed : 0;
                  }
               }
         }
      }
   }

   /**
    * Tests whether the player's box, shifted by (dx, dy), fits inside monsters[0]'s box. Both use
    * x as the centre and y as the bottom, and the player's bottom must stay at least 2 px above
    * monsters[0].y.
    */
   public static boolean isInside(int dx, int dy) {
      return World.players[0].x - World.players[0].width / 2 + dx >= World.monsters[0].x - (World.monsters[0].width >> 1)
         && World.players[0].x + World.players[0].width / 2 + dx
            <= World.monsters[0].x + (World.monsters[0].width >> 1)
         && World.players[0].y - World.players[0].height + dy
            >= World.monsters[0].y - World.monsters[0].height
         && World.players[0].y + dy <= World.monsters[0].y - 2;
   }

   short getFrameValue(int index) {
      // Value of sequence index at the current frame for this trap's animSet.
      return ResourceLoader.shopBytes[this.animSet][index][this.frame];
   }

   short[] getFrameRow(int index) {
      // index is one-based; an index of 0 would fall outside the array.
      return ResourceLoader.shopFrames[this.animSet][index - 1];
   }

   short[] getPartData(int partId, int imageId) {
      // Part ids are 1-based and their sign is ignored. Each part spans four shorts, so id 3 reads
      // entries 8 to 11. The imageId argument is unused.
      int base = Math.abs(partId) - 1;
      short[] part = new short[4];

      for (int i = 0; i < part.length; i++) {
         part[i] = ResourceLoader.shopData[this.animSet][(base << 2) + i];
      }

      return part;
   }

   Image getPartImage(int index) {
      return ResourceLoader.trapImages[index];
   }

   /**
    * The state number is used directly as the frame sequence index.
    */
   public int getFrameIndex(int state) {
      return state;
   }

   /**
    * Horizontal step with a sign from dirFlag: 2 moves toward smaller x, 3 toward larger x, and
    * any other value gives 0.
    */
   int getDeltaX(int step) {
      switch (this.dirFlag) {
         case 2:
            return -step;
         case 3:
            return step;
         default:
            return 0;
      }
   }

   /**
    * Vertical step with a sign from dirFlag: 0 moves toward smaller y, 1 toward larger y, and any
    * other value gives 0.
    */
   int getDeltaY(int step) {
      switch (this.dirFlag) {
         case 0:
            return -step;
         case 1:
            return step;
         default:
            return 0;
      }
   }
}
