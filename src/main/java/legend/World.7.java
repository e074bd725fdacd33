package legend;

import app.sms.SmsListener;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class World extends Canvas implements Runnable, GameListener, SmsListener {
  static final Font smallFont = Font.getFont(0, 0, 8);

  static int battleState;
  static int menuCursor;
  static int cursorRow;
  static BattleUnit[] heroes = new BattleUnit[3];
  static BattleActor[] enemies = new BattleActor[3];
  static int[][] drawQueue = new int[50][3];
  static int drawCount;
  static int battleMode;
  static boolean specialFlag;
  static int[] costTable = {30, 50, 60, 80, 100, 30, 50, 60, 90, 120, 30, 50, 60, 100, 150};
  static int blinkPhase = 0;

  static int goodsCount;
  static int[] goodsSlots = new int[20];

  static int hudOffsetY;
  final static byte FADE_DONE = 3;
  final static byte FADE_HALF = 6;
  static int animFrame;

  static int scrollX;

  static int menuSize = 5;
  static int unitCount;
  static int[] enemySpawnData = {145, 146, 152, 115, 152, 177};

  static String[][] helpTexts = null;

  /**
   * This returns a pixel offset that depends on battleMode, the player index, the slot and the
   * target kind. Kind 15 cancels the slot 0 and slot 1 offsets when battleMode is neither 1 nor 2.
   */
  static int getTargetOffset(final int targetKind, final int slot) {
    var offset = 0;
    if (battleMode == 1) {
      if (Combatant.playerIndex != 2)
        return offset;
      return switch (targetKind) {
        case 11, 12, 13, 14, 16, 18, 19, 25, 26, 28 -> 20;
        default -> offset;
      };
    }
    // With two enemies, slot 0 gets 20 unless playerIndex is 1. Other slots get 3, 0 or 5 by
    // player.
    if (battleMode == 2) {
      if (slot == 0) {
        return switch (Combatant.playerIndex) {
          case 0 -> 20;
          case 1 -> 0;
          default -> 20;
        };
      }
      return switch (Combatant.playerIndex) {
        case 0 -> 3;
        case 1 -> 0;
        default -> 5;
      };
    }
    return switch (slot) {
      case 0 -> {
        if (Combatant.playerIndex != 2 || targetKind == 15)
          yield 0;
        yield 15;
      }
      case 1 -> switch (Combatant.playerIndex) {
        case 0 -> targetKind == 15 ? 0 : 20;
        case 2 -> (targetKind == 15) ? 0 : 20;
        default -> 0;
      };
      default -> 0;
    };
  }

  static void updateBattleState() {
    Resources.cursorIndex = BattleUnit.skillSlot;
    specialFlag = false;
    switch (BattleUnit.skillSlot) {
      case 0:
        // costTable holds five costs per hero, and hero n's row starts at n*5. A shortfall sets
        // state 11, which drawMenu shows as a message instead of the list.
        if (heroes[BattleUnit.skillSlot].hp < costTable[Resources.tickCount]) {
          battleState = 11;
          break;
        } else {
          switch (Resources.tickCount) {
            case 2:
              Resources.dirty = true;
              heroes[0].setState((byte) 11);
              setMenu(1);
              break;
            case 3:
              setMenu(9);
              break;
            case 4:
              heroes[0].setState((byte) 11);
              setMenu(1);
              break;
            default:
              setMenu(4);
              break;
          }
          break;
        }
      case 1:
        if (heroes[1].hp < costTable[Resources.tickCount + 5]) {
          battleState = 11;
          break;
        } else {
          switch (Resources.tickCount) {
            case 2:
              Resources.dirty = true;
              heroes[1].setState((byte) 11);
              setMenu(1);
              break;
            case 4:
              heroes[1].setState((byte) 11);
              setMenu(1);
              break;
            default:
              setMenu(4);
              break;
          }
          break;
        }
      case 2:
        if (heroes[2].hp < costTable[Resources.tickCount + 10]) {
          battleState = 11;
          break;
        } else {
          // specialFlag is set only for hero 2's option 4. Any tickCount outside 0..4 for this
          // hero leaves the menu unchanged.
          if (Resources.tickCount == 4) {
            specialFlag = true;
          }
          switch (Resources.tickCount) {
            case 0:
            case 1:
              setMenu(4);
              break;
            case 2:
              Resources.dirty = true;
              heroes[2].setState((byte) 11);
              setMenu(1);
              break;
            case 3:
              heroes[2].setState((byte) 11);
              setMenu(1);
              break;
            case 4:
              setMenu(9);
              break;
          }
          break;
        }
    }
  }

  void drawFrame(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 208);

    graphics.drawImage(Resources.logoImages[3], 0, 208 - Resources.fightMenuImages[0].getHeight(), 20 | 16);

    var state = 0;
    state = heroes[BattleUnit.skillSlot].state;

    if (state == 9) {
      if (battleState == 1) {
        drawScrollBackground(graphics);
      }
    }

    if (BattleActor.holdDone) {
      // This cycles three skill images, one per frame. After 24 frames (eight cycles) it ends the
      // hold, sets nextMode 9 and moves every hero not in state 8 to state 3.
      animFrame++;
      if ((animFrame % 3) == 1) {
        graphics.drawImage(Resources.skillImages[0], 0, Resources.fightMenuImages[1].getHeight(), 20);
      }

      if ((animFrame % 3) == 2) {
        graphics.drawImage(Resources.skillImages[1], 0, Resources.fightMenuImages[1].getHeight(), 20);
      }

      if ((animFrame % 3) == 0) {
        graphics.drawImage(Resources.skillImages[2], 0, Resources.fightMenuImages[1].getHeight(), 20);
      }

      if (animFrame == 24) {
        animFrame = 0;
        BattleActor.holdDone = false;
        BattleActor.nextMode = 9;
        // Heroes occupy indices 0 to unitCount-2 throughout this class, so unitCount is at most 4
        // with three hero slots.
        for (var i = 0; i < unitCount - 1; i++) {
          if (heroes[i].state != 8) {
            heroes[i].setState((byte) 3);
          }
        }
      }
    }

    drawEntities(graphics);
    drawHudBars(graphics);
  }

  static void drawScrollBackground(final Graphics graphics) {
    graphics.setClip(0, 0, 176, 208);
    // The background scrolls 16 px per frame and wraps at the image width. Two tile columns are
    // drawn so the second fills the gap the scroll opens on the right.
    scrollX += 0x10;
    if (scrollX >= Resources.hudImage.getWidth()) {
      scrollX = 0;
    }
    for (var i = 0; i < 2; i++) {
      for (var i2 = 0; i2 < 5; i2++) {
        graphics.drawImage(Resources.hudImage, (Resources.hudImage.getWidth() * i) - scrollX,
            Resources.hudImage.getHeight() * i2,
            20);
      }
    }
  }

  static void drawHudBars(final Graphics graphics) {
    final var hpBarDefaultWidth = 28;
    final var barXStart = 29;
    final var s2 = 184;
    final var slotColumnWidth = 58;
    final var barSpacing = 8;
    final var barSlotStride = 58;

    blinkPhase = blinkPhase > 0 ? 0 : 1;
    var i6 = 0;
    var i7 = 0;
    var i8 = 0;

    graphics.setClip(0, 0, 176, 208);
    graphics.drawImage(Resources.fightMenuImages[0], 0, 208 - Resources.fightMenuImages[0].getHeight(), 20);

    for (var i9 = 0; i9 < unitCount - 1; i9++) {
      graphics.setClip(0, 0, 176, 208);
      i6 = 0;
      i7 = 0;
      i8 = 0;

      var hpacc = heroes[i9].moveTimer;
      var hpMaxAcc = heroes[i9].actionCount;
      // Each bar is drawn as a black mask over its empty right-hand part. For example, with a
      // current value of 30 and a maximum of 120 the mask is 28 - 7 = 21 px wide, which leaves 7
      // px of the bar showing. The divisors actionCount, attackPower and maxHp must be non-zero.
      var hpBarDrawWidth = hpBarDefaultWidth - ((hpBarDefaultWidth * hpacc) / hpMaxAcc);
      var hp = heroes[i9].hp;
      var maxHp = heroes[i9].attackPower;
      var i13 = hpBarDefaultWidth - ((hpBarDefaultWidth * hp) / maxHp);
      var defense = heroes[i9].defense;
      var maxDefense = heroes[i9].maxHp;
      var defenseBarDrawWidth = hpBarDefaultWidth - ((hpBarDefaultWidth * defense) / maxDefense);

      graphics.setColor(0);

      graphics.fillRect((barXStart + (i9 * barSlotStride)) + (hpBarDefaultWidth - hpBarDrawWidth),
          s2 + hudOffsetY, hpBarDrawWidth, 5);

      graphics.fillRect((barXStart + (i9 * barSlotStride))
          + (hpBarDefaultWidth - i13),
          barSpacing + s2 + hudOffsetY, i13, 5);

      if (heroes[i9].defense != heroes[i9].maxHp) {
        graphics.fillRect(
            (barXStart + (i9 * barSlotStride))
                + (hpBarDefaultWidth
                    - defenseBarDrawWidth),
            (barSpacing * 2) + s2 + hudOffsetY, defenseBarDrawWidth, 5);
      } else {
        // full bar blinks between two colours
        graphics.setColor(blinkPhase == 0 ? 0x018727 : 0xFFFFFF);
        // On this path defense equals maxHp, so defenseBarDrawWidth is 0 and the whole 28 px bar
        // is repainted. Because blinkPhase flips on every call, the colour alternates each frame.
        graphics.fillRect(
            barXStart + (i9 * barSlotStride) - defenseBarDrawWidth,
            (barSpacing * 2) + s2 + hudOffsetY, hpBarDefaultWidth, 5);
      }

      // The first four values are capped at 999 so they fit the three-digit columns, but defense
      // and maxHp are drawn uncapped.
      var val1 = (heroes[i9].moveTimer <= 999) ? heroes[i9].moveTimer : 999;
      var val2 = (heroes[i9].actionCount <= 999) ? heroes[i9].actionCount : 999;
      var val3 = (heroes[i9].hp <= 999) ? heroes[i9].hp : 999;
      var val4 = (heroes[i9].attackPower <= 999) ? heroes[i9].attackPower : 999;

      graphics.setClip(0, 0, 176, 208);
      // The expression 41 minus four times the digit count right-aligns 4 px digits against x = 41
      // in each column. For example, "120" starts at 29.
      Resources.drawNumber(graphics, val1,
          (41 - ((String.valueOf(val1).length() << 2))) + (slotColumnWidth * i9), s2 + hudOffsetY,
          4, 5, Resources.valueNumImage);
      Resources.drawNumber(graphics, val2, 46 + (slotColumnWidth * i9), s2 + hudOffsetY, 4, 5,
          Resources.valueNumImage);
      Resources.drawNumber(graphics, val3,
          (41 - ((String.valueOf(val3).length() << 2))) + (slotColumnWidth * i9),
          barSpacing + s2 + hudOffsetY, 4, 5,
          Resources.valueNumImage);
      Resources.drawNumber(graphics, val4, 46 + (slotColumnWidth * i9), barSpacing + s2 + hudOffsetY, 4,
          5, Resources.valueNumImage);
      Resources.drawNumber(graphics, heroes[i9].defense,
          (41 - ((String.valueOf(heroes[i9].defense).length() << 2))) + (slotColumnWidth * i9),
          (barSpacing * 2) + s2 + hudOffsetY, 4, 5,
          Resources.valueNumImage);
      Resources.drawNumber(graphics, heroes[i9].maxHp, 46 + (slotColumnWidth * i9),
          (barSpacing * 2) + s2 + hudOffsetY, 4, 5,
          Resources.valueNumImage);

      graphics.setClip(0, 0, 176, 208);
      for (var i24 = 0; i24 < 3; i24++) {
        graphics.drawImage(Resources.fightMenuImages[10], (i9 * slotColumnWidth) + 41, s2 + (i24 * 8), 20);
      }
    }

    graphics.setColor(0x557D);
    // This fills the columns that no hero uses. With unitCount 3 (two heroes) it covers x 118 for
    // 58 px.
    graphics.fillRect(2 + ((unitCount - 1) * slotColumnWidth), 183, (4 - unitCount) * slotColumnWidth,
        27);
  }

  void drawUnits(final Graphics graphics) {
    graphics.setClip(0, 0, 176, 208);
    graphics.drawImage(Resources.fightMenuImages[1], 0, 0, 20);
    // Turn icons are not drawn in state 6.
    if (battleState != 6) {
      for (var i = 0; i < battleMode; i++) {
        if (enemies[i].active) {
          enemies[i].drawIcon(graphics, 12 + (132 - enemies[i].attackCounter), 2, 3,
              Resources.fightMenuImages[2]);
        }
      }
      for (var i = 0; i < unitCount - 1; i++) {
        if (heroes[i].alive) {
          // The icon x is 144 - gauge, so an icon moves left as its gauge grows.
          if (heroes[i].state != 8) {
            heroes[i].drawIcon(graphics, 12 + (132 - heroes[i].gauge), 2, heroes[i].rageTimer,
                Resources.fightMenuImages[2]);
          }
        }
      }
    }
  }

  void drawBattle(final Graphics graphics) {
    drawFrame(graphics);
    drawUnits(graphics);
    graphics.setClip(0, 0, 176, 208);
    graphics.drawImage(Resources.fightMenuImages[3], 0,
        208 - Resources.fightMenuImages[3].getHeight() - Resources.fightMenuImages[0].getHeight(), 20);
    var i = 0;
    var i2 = 0;
    Effects.frameCounter++;
    // There is a 50% chance per frame of a 1 px shift, which makes the cursor and pointer jitter.
    if (Effects.randomRoll(10) < 5) {
      i2 = 1;
      i = 1;
    }
    // The menu strip is split into six equal cells, and selectIndex picks both the cell and the
    // matching frame of image 4.
    graphics.drawImage(Resources.fightMenuImages[5],
        Resources.selectIndex * (Resources.fightMenuImages[3].getWidth() / 6),
        (208 - Resources.fightMenuImages[3].getHeight()) - Resources.fightMenuImages[0].getHeight()
            - i2,
        20);
    MapView.drawImageFrame(graphics,
        (Resources.selectIndex * (Resources.fightMenuImages[3].getWidth() / 6)) + 4,
        (208 - Resources.fightMenuImages[3].getHeight()) - Resources.fightMenuImages[0].getHeight()
            + 5 - i2,
        Resources.fightMenuImages[4].getWidth() / 6, Resources.fightMenuImages[4].getHeight(),
        Resources.selectIndex, Resources.fightMenuImages[4]);

    MapView.drawMirroredFrame(graphics,
        ((heroes[BattleUnit.skillSlot].x - (heroes[BattleUnit.skillSlot].width >> 1)) - 6)
            - Resources.fightMenuImages[9].getWidth() - MapView.cameraX + i,
        (heroes[BattleUnit.skillSlot].y - (heroes[Resources.cursorIndex].height >> 1))
            - 5 - MapView.cameraY,
        Resources.fightMenuImages[9].getWidth(), Resources.fightMenuImages[9].getHeight(), 0,
        Resources.fightMenuImages[9]);

    graphics.setClip(0, 0, 176, 208);
    // State 10 overlays the rage-shortage message on the battle screen.
    if (battleState == 10) {
      graphics.drawImage(Resources.menuImages[14], 88, 104, 3);
      graphics.setColor(0xFF0000);
      graphics.drawString("怒气不足", 88, 60 + ((208 - Resources.menuImages[11].getHeight()) >> 1), 17);
    }
  }

  void drawField(final Graphics graphics) {
    drawFrame(graphics);
    drawUnits(graphics);
  }

  void drawMenu(final Graphics graphics) {
    drawBattle(graphics);
    graphics.setClip(0, 0, 176, 208);
    // This translation is not undone, so everything drawn after it in this paint is offset to the
    // centred panel.
    graphics.translate((176 - Resources.menuImages[11].getWidth()) >> 1,
        (208 - Resources.menuImages[11].getHeight()) >> 1);

    if (battleState == 11) {
      graphics.setClip(0, 0, 176, 208);
      graphics.drawImage(Resources.menuImages[14], (Resources.menuImages[11].getWidth() >> 1),
          (Resources.menuImages[11].getHeight() >> 1), 3);
      graphics.setColor(0xFF0000);
      graphics.drawString("法力不足", (Resources.menuImages[11].getWidth() >> 1), 60, 17);
      return;
    }

    final var nszie = 131;
    final var bscolor = 16701813;
    final var bscolor2 = 1588824;

    graphics.drawImage(Resources.menuImages[11], 0, 0, 20);
    final var tempitemImage = Resources.fightMenuImages[6];
    Resources.drawImageClipped(graphics, 0, tempitemImage.getHeight() >> 1, tempitemImage.getWidth(),
        tempitemImage.getHeight() >> 1, 44, 5, tempitemImage);

    final var tempItemImage = Resources.fightMenuImages[7];
    Resources.drawImageClipped(graphics, 0, tempItemImage.getHeight() >> 1, tempItemImage.getWidth(),
        tempItemImage.getHeight() >> 1, nszie, 6, tempItemImage);

    // Each case lists three rows starting at menuCursor - cursorRow, 23 px apart. The row base is
    // skillSlot*menuSize, which matches costTable's five-per-hero layout only while menuSize is 5.
    switch (BattleUnit.skillSlot) {
      case 0:
        for (var i = 0; i < 3; i++) {
          if (i != cursorRow) {
            graphics.setColor(bscolor2);
          } else {
            graphics.setColor(bscolor);
          }
          graphics.drawString(helpTexts[5][i + (menuCursor - cursorRow)], 54, 27 + (i * 23), 17);
          Resources.drawNumber(graphics, costTable[i + (menuCursor - cursorRow)], 134, 35 - 4 + (i * 23),
              6, 7, Resources.menuImages[17]);
          graphics.setClip(0, 0, 176, 208);
        }

        graphics.drawImage(Resources.menuImages[30], 0, 23 + (cursorRow * 23), 20);
        drawScrollBar(graphics, menuCursor, menuSize);
        break;

      case 1:
        for (var i = menuSize; i < menuSize + 3; i++) {
          if (i - menuSize != cursorRow) {
            graphics.setColor(bscolor2);
          } else {
            graphics.setColor(bscolor);
          }
          graphics.drawString(helpTexts[5][i + (menuCursor - cursorRow)], 54, 27 + ((i - menuSize) * 23),
              17);
          Resources.drawNumber(graphics, costTable[i + (menuCursor - cursorRow)], 134,
              35 - 4 + ((i - menuSize) * 23), 6, 7, Resources.menuImages[17]);
          graphics.setClip(0, 0, 176, 208);
        }
        graphics.drawImage(Resources.menuImages[30], 0, 23 + (cursorRow * 23), 20);
        drawScrollBar(graphics, menuCursor, menuSize);
        break;

      case 2:

        for (var i = menuSize * 2; i < (menuSize * 2) + 3; i++) {
          if (i - (menuSize * 2) != cursorRow) {
            graphics.setColor(bscolor2);
          } else {
            graphics.setColor(bscolor);
          }
          graphics.drawString(helpTexts[5][i + (menuCursor - cursorRow)], 54,
              27 + ((i - (menuSize * 2)) * 23), 17);
          Resources.drawNumber(graphics, costTable[i + (menuCursor - cursorRow)], 134,
              35 - 4 + ((i - (menuSize * 2)) * 23), 6, 7, Resources.menuImages[17]);
          graphics.setClip(0, 0, 176, 208);
        }
        graphics.drawImage(Resources.menuImages[30], 0, 23 + (cursorRow * 23), 20);
        drawScrollBar(graphics, menuCursor, menuSize);
        break;
    }

    // Descriptions are indexed by the same skillSlot*menuSize base as the names, wrapped to 146 px
    // and split on '&'.
    final var strs = Resources.splitText(
        helpTexts[6][menuCursor + (BattleUnit.skillSlot * menuSize)], smallFont, 146, '&');

    for (var strsI = 0; strsI < strs.length; strsI++) {
      drawShadowText(graphics, strs[strsI], 5, (96 + (strsI * 19)), 0xFFFFFF, 20);
    }
  }

  /**
   * Draws the scroll bar of a list.
   */
  private static void drawScrollBar(final Graphics graphics, final int cursorPos,
      final int listSize) {
    // The bar splits a 64 px track into listSize equal segments, and the remainder shifts every
    // segment after the first. With listSize 5, bs is 12 and difference is 4, so cursor 4 draws at
    // 25+48+4 = 77 and ends at 89, the bottom of the track.
    graphics.setColor(0xFFE484);

    var bs = 0;
    var difference = 0;

    // The guard tests menuSize, but the division uses listSize, so callers must pass a non-zero
    // listSize.
    if (menuSize != 0) {
      bs = 64 / listSize;
      difference = 64 % listSize;
    }

    if (cursorPos == 0) {
      graphics.fillRect(159, 25 + (bs * cursorPos), 3, bs);
    } else {
      graphics.fillRect(159, 25 + (bs * cursorPos) + difference, 3, bs);
    }
  }

  void drawSelection(final Graphics graphics) {
    drawFrame(graphics);
    drawUnits(graphics);
    Resources.drawShakeIcon(graphics,
        (6 + Resources.constTable[(((battleMode - 1) * battleMode) + (Resources.activeSlot * 2))]
            + (enemies[Resources.activeSlot].range >> 1)),
        Resources.constTable[(((battleMode - 1) * battleMode) + ((Resources.activeSlot * 2) + 1))]
            - ((enemies[Resources.activeSlot].manaCost + Resources.fightMenuImages[9].getHeight()) >> 1));
  }

  void drawTargetMarker(final Graphics graphics) {
    drawFrame(graphics);
    drawUnits(graphics);
    var i = 0;
    Effects.frameCounter++;
    if (Effects.randomRoll(10) < 5) {
      i = 1;
    }

    MapView.drawMirroredFrame(graphics,
        (enemySpawnData[Resources.cursorIndex * 2] - (heroes[Resources.cursorIndex].width >> 1)) - 6
            - Resources.fightMenuImages[9].getWidth() + i,
        enemySpawnData[(Resources.cursorIndex * 2) + 1] - (heroes[Resources.cursorIndex].height >> 1) - 5,
        Resources.fightMenuImages[9].getWidth(), Resources.fightMenuImages[9].getHeight(), 0,
        Resources.fightMenuImages[9]);
  }

  void drawGoodsMenu(final Graphics graphics) {
    // Any exception is caught and printed so the paint can still finish.
    try {
      drawBattle(graphics);
      graphics.setClip(0, 0, 176, 208);
      graphics.translate((176 - Resources.menuImages[11].getWidth()) >> 1,
          (208 - Resources.menuImages[11].getHeight()) >> 1);
      graphics.drawImage(Resources.menuImages[11], 0, 0, 20);

      var tempfightMenuImage = Resources.fightMenuImages[6];
      Resources.drawImageClipped(graphics, 0, 0, tempfightMenuImage.getWidth(),
          tempfightMenuImage.getHeight() >> 1, 44, 5, tempfightMenuImage);
      tempfightMenuImage = Resources.fightMenuImages[7];

      Resources.drawImageClipped(graphics, 0, 0, tempfightMenuImage.getWidth(),
          tempfightMenuImage.getHeight() >> 1, 131, 6, tempfightMenuImage);

      // The list stops at goodsCount, so a short list shows fewer than three rows.
      if (goodsCount > 0) {
        for (var i = 0; i < 3; i++) {
          if (i + (menuCursor - cursorRow) >= goodsCount) {
            break;
          }
          if (i != cursorRow) {
            graphics.setColor(1588824);
          } else {
            graphics.setColor(16701813);
          }
          // goodsTable column 0 indexes the name in equipNames, column 4 is the number drawn, and
          // column 3 indexes the description.
          graphics.drawString(
              Resources.equipNames[Chaser.goodsTable[goodsSlots[i + (menuCursor - cursorRow)]][0]],
              52, 27 + (i * 23), 17);

          Resources.drawNumber(graphics, Chaser.goodsTable[goodsSlots[i + (menuCursor - cursorRow)]][4], 134,
              31 + (i * 23), 6, 7, Resources.menuImages[17]);

          graphics.setClip(0, 0, 176, 208);
        }
        graphics.drawImage(Resources.menuImages[30], 0, 23 + (cursorRow * 23), 20);
        drawScrollBar(graphics, menuCursor, goodsCount);

        final var strs = Resources.splitText(
            Resources.equipNames[Chaser.goodsTable[goodsSlots[menuCursor]][3]],
            smallFont, 146, '&');

        for (var strsI = 0; strsI < strs.length; strsI++) {
          drawShadowText(graphics, strs[strsI], 5, (21 + 74 + (strsI * 20)), 0xFFFFFF, 20);
        }

      }
    } catch (final Exception e) {
      System.out.println(" drawFightGoods er : " + e);
    }
  }

  /** Returns the first free goods slot, or -1 if there is none. */
  static int findEmptyGoodsSlot() {

    for (var i = 0; i < goodsSlots.length; i++) {
      if (goodsSlots[i] == -1) {
        return i;
      }
    }

    return -1;
  }

  static void clearGoods() {
    // The value -1 marks an empty slot, which is what findEmptyGoodsSlot looks for.
    for (var i = 0; i < goodsSlots.length; i++) {
      goodsSlots[i] = -1;
    }
    goodsCount = 0;

    // The slot map is rebuilt only once goodsTable is loaded.
    if (Chaser.goodsTable != null) {
      buildSlotMap(9);
    } else {
      System.out.println(" shop null or goods null");
    }
  }

  /** Draw list (Z axis order) */
  void buildDrawQueue() {
    var i = 0;
    for (var i2 = 0; i2 < unitCount - 1; i2++) {
      if (heroes[i2].alive) {
        // Heroes in these states are shifted by -1000 and the rest by +1000. This puts the two
        // groups at opposite ends of the order from enemies whose posY lies within that range.
        if (heroes[i2].state == 0 || heroes[i2].state == 6 || heroes[i2].state == 8
            || heroes[i2].state == 3
            || heroes[i2].state == 5) {
          setDrawEntry(i, 1, i2, heroes[i2].y - 1000);
        } else {
          setDrawEntry(i, 1, i2, heroes[i2].y + 1000);
        }
        i++;
      }
    }
    for (var i3 = 0; i3 < battleMode; i3++) {
      if (enemies[i3].active) {
        // Enemies are keyed by their raw posY.
        setDrawEntry(i, 2, i3, enemies[i3].posY);
        i++;
      }
    }
    sortEvents(i);
  }

  /** Draw entity and highlight effects according to list */
  void drawEntities(final Graphics graphics) {
    buildDrawQueue();
    for (var idx = 0; idx < drawCount; idx++) {
      switch (drawQueue[idx][0]) {
        case 1:
          heroes[drawQueue[idx][1]].paint(graphics);
          // Status marks are 12x12 cells of bufImage at source x 0, 12, 24 and 36. The three enemy
          // marks sit at -18, -6 and +6 so they can appear side by side above the head.
          if (heroes[drawQueue[idx][1]].confused) {
            Resources.drawImageClipped(graphics, 36, 0, 12, 12,
                MapView.toScreenX(heroes[drawQueue[idx][1]].x) - 6,
                (MapView.toScreenY(heroes[drawQueue[idx][1]].y)
                    - heroes[drawQueue[idx][1]].height)
                    - 6,
                Resources.bufImage);
          }
          break;
        case 2:
          enemies[drawQueue[idx][1]].paint(graphics);
          if (enemies[drawQueue[idx][1]].noRandom) {
            Resources.drawImageClipped(graphics, 0, 0, 12, 12,
                MapView.toScreenX(enemies[drawQueue[idx][1]].posX) - 18,
                (MapView.toScreenY(enemies[drawQueue[idx][1]].posY)
                    - enemies[drawQueue[idx][1]].manaCost)
                    - 6,
                Resources.bufImage);
          }
          if (enemies[drawQueue[idx][1]].hidden) {
            Resources.drawImageClipped(graphics, 12, 0, 12, 12,
                MapView.toScreenX(enemies[drawQueue[idx][1]].posX) - 6,
                (MapView.toScreenY(enemies[drawQueue[idx][1]].posY)
                    - enemies[drawQueue[idx][1]].manaCost)
                    - 6,
                Resources.bufImage);
          }
          if (enemies[drawQueue[idx][1]].flinching) {
            Resources.drawImageClipped(graphics, 24, 0, 12, 12,
                MapView.toScreenX(enemies[drawQueue[idx][1]].posX) + 6,
                (MapView.toScreenY(enemies[drawQueue[idx][1]].posY)
                    - enemies[drawQueue[idx][1]].manaCost)
                    - 6,
                Resources.bufImage);
          }
          break;
      }
    }
  }

  /**
   * Each row holds a group (1 for a hero, 2 for an enemy), an array index and a sort key. The
   * 50-row queue bounds how many entries can be added.
   */
  void setDrawEntry(final int idx, final int groupID, final int modelIndex, final int sequenceID) {
    drawQueue[idx][0] = groupID;
    drawQueue[idx][1] = modelIndex;
    drawQueue[idx][2] = sequenceID;
  }

}
