package legend;

import app.sms.SmsListener;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Main canvas: title menu, save slots, sound settings, help text and the drinking and resting prompts.
public class World extends Canvas implements Runnable, TrapConstants, SmsListener {

  static int nextScene2;
  static int keyHeld = 0;
  static int dialogResult = 0;
  static int drinkState = 0;
  static int restState;
  static int linesPerPage = 5;
  static int page = 0;
  static int maxPage = 0;
  static int textWidth = 146;
  static String[] lines;
  String hotline = "客服电话：12300000000";
  static String message = "提示信息";
  static BattleUnit[] heroes = new BattleUnit[3];
  static long startTime2;
  static long endTime;
  static int busyState = 0;
  static int frameCount = 0;
  static int frameTick = 0;
  int selection2;
  int optionIndex;
  private static int drinkChoice = 0;
  static int drinkCost = 2000;
  static int animTimer;
  static int restChoice = 0;
  int cursorRow2;
  int cursorIndex;
  int rowCount = 4;
  static int unitCount = 0;
  public static String[][] dataTable = null;
  public static int messageId;

  public void paint2(Graphics g) {
    Effects.frameCounter++;
    g.setClip(0, 0, 176, 208);
    g.drawImage(ResourceLoader.backImage, 88, 104, 3);
    // pendingSub selects the screen: 0 main menu, 1 slot options, 2 slot list, 3 sound, 4 help, 5
    // contact text.
    switch (pendingSub) {
      case 0:
        g.setClip(0, 0, 176, 208);
        int spacing = 41;
        int i = 0;
        for (; i < rowCount; i++) {
          // The highlighted row uses the lower half of the frame and a blinking label.
          if (i == cursorIndex) {
            ResourceLoader.drawImageClipped(g, 0, ResourceLoader.digitImages[1].getHeight() / 2, ResourceLoader.digitImages[1].getWidth(), ResourceLoader.digitImages[1].getHeight() / 2, (176 - ResourceLoader.digitImages[1].getWidth()) / 2, 35 + i * spacing, ResourceLoader.digitImages[1]);
            if (Effects.randomRoll(10) < 5) {
              // The label strip holds 10 rows, two per menu entry: an even row and an odd blink
              // frame. cursorRow2 - cursorIndex is the scroll offset. For example, with cursorRow2
              // 4 and cursorIndex 3, screen row 0 shows entry 1 from strip row 2.
              ResourceLoader.drawImageClipped(g, 0, (cursorRow2 - cursorIndex + i) * 2 * ResourceLoader.digitImages[0].getHeight() / 10, ResourceLoader.digitImages[0].getWidth(), ResourceLoader.digitImages[0].getHeight() / 10, (176 - ResourceLoader.digitImages[0].getWidth()) / 2, 35 + i * spacing, ResourceLoader.digitImages[0]);
            } else {
              ResourceLoader.drawImageClipped(g, 0, ((cursorRow2 - cursorIndex + i) * 2 + 1) * ResourceLoader.digitImages[0].getHeight() / 10, ResourceLoader.digitImages[0].getWidth(), ResourceLoader.digitImages[0].getHeight() / 10, (176 - ResourceLoader.digitImages[0].getWidth()) / 2, 35 + i * spacing, ResourceLoader.digitImages[0]);
            }
          } else {
            ResourceLoader.drawImageClipped(g, 0, 0, ResourceLoader.digitImages[1].getWidth(), ResourceLoader.digitImages[1].getHeight() / 2, (176 - ResourceLoader.digitImages[1].getWidth()) / 2, 35 + i * spacing, ResourceLoader.digitImages[1]);
            ResourceLoader.drawImageClipped(g, 0, (cursorRow2 - cursorIndex + i) * 2 * ResourceLoader.digitImages[0].getHeight() / 10, ResourceLoader.digitImages[0].getWidth(), ResourceLoader.digitImages[0].getHeight() / 10, (176 - ResourceLoader.digitImages[0].getWidth()) / 2, 35 + i * spacing, ResourceLoader.digitImages[0]);
          }
          // Copies sit 59 px apart and shift left by frameCounter % 59, so the banner loops
          // seamlessly. It is drawn once per menu row.
          g.drawImage(ResourceLoader.digitImages[2], i * 59 - Effects.frameCounter % 59, -14, 20);
        }
        break;
      case 1:
        drawPlayerList(g, 10, 37, 30);
        drawSelectionMarker(g);
        paintBackground(g, 0);
        break;
      case 2:
        drawPlayerList(g, 10, 37, 30);
        paintBackground(g, 0);
        break;
      case 3:
        ResourceLoader.drawImageClipped(g, 0, ResourceLoader.digitImages[1].getHeight() / 2, ResourceLoader.digitImages[1].getWidth(), ResourceLoader.digitImages[1].getHeight() / 2, (176 - ResourceLoader.digitImages[1].getWidth()) / 2, 1, ResourceLoader.digitImages[1]);
        ResourceLoader.drawImageClipped(g, 0, ResourceLoader.digitImages[0].getHeight() / 10 * 2, ResourceLoader.digitImages[0].getWidth(), ResourceLoader.digitImages[0].getHeight() / 10, (176 - ResourceLoader.digitImages[0].getWidth()) / 2, 0, ResourceLoader.digitImages[0]);
        g.drawImage(ResourceLoader.musicSetImage, 88, 40, 17);
        // Cover the unfilled part of the volume bar.
        g.setColor(1250061);
        // The bar is 107 px wide and starts at x = 35. For example, volume 60 leaves 107 * 60 /
        // 100 = 64 px visible and covers the remaining 43 px.
        g.fillRect(35 + 107 * MusicPlayer.volume / 100, 99, 107 - 107 * MusicPlayer.volume / 100, 8);
        paintBackground(g, 1);
        break;
      case 4:
        drawMenuList(g);
        break;
      case 5:
        ResourceLoader.drawImageClipped(g, 0, ResourceLoader.digitImages[1].getHeight() / 2, ResourceLoader.digitImages[1].getWidth(), ResourceLoader.digitImages[1].getHeight() / 2, (176 - ResourceLoader.digitImages[1].getWidth()) / 2, 0, ResourceLoader.digitImages[1]);
        ResourceLoader.drawImageClipped(g, 0, (ResourceLoader.digitImages[0].getHeight() / 10) * 4, ResourceLoader.digitImages[0].getWidth(), ResourceLoader.digitImages[0].getHeight() / 10, (176 - ResourceLoader.digitImages[0].getWidth()) / 2, 1, ResourceLoader.digitImages[0]);
        // The text is re-split on every paint, wrapping at textWidth and breaking at '@'.
        String[] tmp = ResourceLoader.splitText(hotline, smallFont, textWidth, '@');
        g.setColor(3613786);
        for (int j = 0; j < tmp.length; j++) {
          g.drawString(tmp[j], 88, 83 + j * smallFont.getHeight(), 17);
        }
        paintBackground(g, 1);
        break;
    }
    drawTransition(g);
  }

  private void drawPlayerList(Graphics g, int x, int y, int rowSpacing) {
    int[] playTime = new int[3];
    int i = 0;
    for (; i < 4; i++) {
      ResourceLoader.drawImageClipped(g, 0, i * ResourceLoader.menuIconImages[0].getHeight() / 4, ResourceLoader.menuIconImages[0].getWidth(), ResourceLoader.menuIconImages[0].getHeight() / 4, x + 5, y + 6 + i * rowSpacing, ResourceLoader.menuIconImages[0]);
    }
    Effects.frameCounter++;
    g.setClip(0, 0, 176, 208);
    g.setColor(16706746);
    i = 0;
    for (; i < 4; i++) {
      g.drawImage(ResourceLoader.menuIconImages[1], x + 16 + ResourceLoader.menuIconImages[0].getWidth(), y + i * rowSpacing, 20);
      // The selected slot's highlight blinks at random, about 60% of frames.
      if (i == selection2 && Effects.randomRoll(10) <= 5) {
        g.drawImage(ResourceLoader.menuIconImages[2], x + 16 + ResourceLoader.menuIconImages[0].getWidth(), y + i * rowSpacing - 3, 20);
      }
      // Stored seconds split into hours, minutes and seconds.
      playTime[0] = ResourceLoader.timeRecords[i * 2 + 1] / 3600;
      playTime[1] = (ResourceLoader.timeRecords[i * 2 + 1] - playTime[0] * 3600) / 60;
      playTime[2] = ResourceLoader.timeRecords[i * 2 + 1] - playTime[0] * 3600 - playTime[1] * 60;
      if (ResourceLoader.timeRecords[i * 2] == 1) {
        drawOutlinedText(g, (playTime[0] < 10 ? "0" : "") + playTime[0] + "：" + (playTime[1] < 10 ? "0" : "") + playTime[1] + "：" + (playTime[2] < 10 ? "0" : "") + playTime[2], x + 18 + ResourceLoader.menuIconImages[0].getWidth() + ResourceLoader.menuIconImages[1].getWidth() / 2, y + 4 + i * rowSpacing, 5446940, 16773377, 17);
      } else {
        drawOutlinedText(g, "空", x + 16 + ResourceLoader.menuIconImages[0].getWidth() + ResourceLoader.menuIconImages[1].getWidth() / 2, y + 4 + i * rowSpacing, 5446940, 16773377, 17);
      }
    }
  }

  private void drawSelectionMarker(Graphics g) {
    int x = 92;
    // The marker is anchored to the bottom edge of the 208-pixel screen.
    int y = 208 - ResourceLoader.menuIconImages[3].getHeight();
    g.drawImage(ResourceLoader.menuIconImages[3], x, y, 20);
    switch (optionIndex) {
      case 0:
        g.drawImage(ResourceLoader.menuIconImages[4], x - 2, y - 4, 20);
        break;
      case 1:
        g.drawImage(ResourceLoader.menuIconImages[5], x + 2, y + 32, 20);
        break;
    }
  }

  static void drawMenuList(Graphics g) {
    g.setClip(0, 0, 176, 208);
    g.drawImage(ResourceLoader.backImage, 0, 0, 20);
    ResourceLoader.drawImageClipped(g, 0, ResourceLoader.digitImages[1].getHeight() / 2, ResourceLoader.digitImages[1].getWidth(), ResourceLoader.digitImages[1].getHeight() / 2, (176 - ResourceLoader.digitImages[1].getWidth()) / 2, 0, ResourceLoader.digitImages[1]);
    ResourceLoader.drawImageClipped(g, 0, (ResourceLoader.digitImages[0].getHeight() / 10) * 6, ResourceLoader.digitImages[0].getWidth(), ResourceLoader.digitImages[0].getHeight() / 10, (176 - ResourceLoader.digitImages[0].getWidth()) / 2, 1, ResourceLoader.digitImages[0]);
    g.setColor(3613786);
    int j = 0;
    // The second bound stops at the last line, so the final page may hold fewer than linesPerPage
    // lines.
    while (j < linesPerPage && (j + page * linesPerPage <= (lines.length - 1))) {
      g.drawString(lines[j + page * linesPerPage], (176 - textWidth) / 2 + 3, 53 + j * smallFont.getHeight(), 20);
      j = j + 1;
    }
    Effects.frameCounter++;
    // Blinking arrow while more pages follow.
    if (page != maxPage && page != maxPage && Effects.randomRoll(20) < 10) {
      drawArrow(g, 88, 198, 1, 460590, 4);
    }
    paintBackground(g, 1);
  }

  /**
   * type 0 points up and type 1 down from the apex at (x, y). Type 2 points left and type 3 right.
   * size is the number of lines, which is also the half-width.
   */
  static void drawArrow(Graphics g, int x, int y, int type, int color, int size) {
    g.setColor(color);
    switch (type) {
      case 0:
        int i = 0;
        while (i < size) {
          g.drawLine(x - i, y + i, x + i, y + i);
          i = i + 1;
        }
        break;
      case 1:
        i = 0;
        while (i < size) {
          g.drawLine(x - i, y - i, x + i, y - i);
          i = i + 1;
        }
        break;
      case 2:
        g.setColor(color);
        i = 0;
        while (i < size) {
          g.drawLine(x + i, y - i, x + i, y + i);
          i = i + 1;
        }
        break;
      case 3:
        g.setColor(color);
        i = 0;
        while (i < size) {
          g.drawLine(x - i, y - i, x - i, y + i);
          i = i + 1;
        }
        break;
    }
  }

  static void showTip(Graphics g) {
    // messageId must be a valid column of dataTable[0], which must already be loaded.
    message = dataTable[0][messageId];
    drawPromptBox(g);
  }

  private static void handleDialogKey(int keyCode) {
    switch (drinkState) {
      case 0:
        switch (keyCode) {
          case 5:
          case 10:
            switch (drinkChoice) {
              case 0:
                if (Chaser.stepTotal >= 1000) {
                  if (unitCount > 1) {
                    Chaser.subtractTicks(1000);
                    message = "全体生命上限增加10点";
                    int i = 1;
                    // The same offset indexing as in the rest applies here. Each party member's hp
                    // rises by 10, and the 1000 is deducted only when there is at least one
                    // member.
                    for (; i < unitCount; i++) {
                      heroes[i - 1].hp = heroes[i - 1].hp + 10;
                    }
                  } else {
                    message = "您不会武功喝不了酒。";
                  }
                } else {
                  message = "金币不足";
                }
                // The result message follows every confirm of the drink option, whether it
                // succeeded or not.
                drinkState = 1;
                break;
              case 1:
                dialogResult = 0;
                break;
            }
            break;
          case 1:
            drinkChoice = ResourceLoader.cycleDownFrom(0, 1, drinkChoice);
            break;
          case 2:
            drinkChoice = ResourceLoader.cycleUpFrom(0, 1, drinkChoice);
            break;
          case 6:
            dialogResult = 0;
            break;
        }
        break;
      case 1:
        // Any non-zero key dismisses the result.
        if (keyCode != 0) {
          // This branch depends on the message text. It must stay identical to the literal set on
          // a shortage, or the shortage no longer triggers requestTransition(5, 1).
          if (message.indexOf("金币不足") != -1) {
            requestTransition(5, 1);
          }
          dialogResult = 0;
        }
        break;
    }
  }

  private static void drawDrinkPrompt(Graphics g) {
    g.setClip(0, 0, 176, 208);
    switch (drinkState) {
      case 0:
        // Shift binds looser than subtraction, so this is (208 - height) / 2, which centres the
        // box vertically on the 208-pixel screen.
        int y = 208 - ResourceLoader.menuImages[33].getHeight() >> 1;
        g.drawImage(ResourceLoader.menuImages[33], 88, y, 17);
        g.setColor(16711935);
        g.drawString("客官喝酒不  ？", 88, y + 10, 17);
        g.setColor(41915);
        g.drawString("给我来一坛子", 38, y + 45, 20);
        g.setColor(41915);
        g.drawString("出家人不喝酒", 38, y + 75, 20);
        // The cursor moves 30 px per choice, matching the 30 px gap between the two options.
        g.drawImage(ResourceLoader.menuImages[4], 23, y + 50 + drinkChoice * 30, 20);
        break;

      case 1:
        drawPromptBox(g);
        break;
    }
  }

  private static void drawRestPrompt(Graphics g) {
    g.setClip(0, 0, 176, 208);
    switch (restState) {
      case 0:
        int y = 208 - ResourceLoader.menuImages[33].getHeight() >> 1;
        g.drawImage(ResourceLoader.menuImages[33], 88, y, 17);
        g.setColor(41915);
        g.drawString("是否休息  ？", 88, y + 10, 17);
        g.setColor(41915);
        g.drawString("是", 88, y + 40, 17);
        g.setColor(41915);
        g.drawString("否", 88, y + 70, 17);
        // The cursor step of 30 px matches the gap between the yes and no rows.
        g.drawImage(ResourceLoader.menuImages[4], 68, y + 45 + restChoice * 30, 17);
        break;

      case 1:
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(16777215);
        g.drawString("休息中...", 88, 208 - smallFont.getHeight() >> 1, 17);
        break;

      case 2:
        drawPromptBox(g);
        break;
    }
  }

  private static void handleRestKey(int key) {
    switch (restState) {
      case 0:
        switch (key) {
          case 1:
            restChoice = ResourceLoader.cycleDownFrom(0, 1, restChoice);
            break;
          case 2:
            restChoice = ResourceLoader.cycleUpFrom(0, 1, restChoice);
            break;
          case 5:
          case 10:
            switch (restChoice) {
              case 0:
                // Resting is charged drinkCost (2000), not the 1000 the drink costs. With enough
                // funds it goes to the timed state 1, and otherwise straight to the message in
                // state 2.
                if (Chaser.stepTotal >= drinkCost) {
                  restState = 1;
                  Chaser.subtractTicks(drinkCost);
                  message = "第二天";
                } else {
                  message = "金币不足";
                  restState = 2;
                }
                break;
              case 1:
                dialogResult = 0;
                break;
            }
            break;
          case 6:
            dialogResult = 0;
            break;
        }
        break;
      case 2:
        if (key != 0) {
          // This relies on the same text match as the drink prompt. The shortage literal and this
          // check must change together.
          if (message.indexOf("金币不足") != -1) {
            requestTransition(5, 1);
          }
          dialogResult = 0;
          // Achievement 8 is unlocked only when leaving a rest on map cell 13 while its flag is
          // still -1.
          if (MapView.getSelectedCell() == 13 && Settings.achievementFlags[8] == -1) {
            Settings.unlock(8);
          }
        }
        break;
    }
  }

  private static void updateStats() {
    // Only the resting state advances here, so the "休息中..." screen stays up for the whole delay.
    switch (restState) {
      case 1:
        // After the rest delay, restore every party member to full.
        int i = animTimer;
        animTimer = i + 1;
        if (i > 100) {
          // Index i - 1 means heroes[0] to heroes[unitCount - 2] are affected, so unitCount runs
          // one above the party size. Copying hp and mp into prevHp and prevMp is what restores
          // them.
          for (i = 1; i < unitCount; i++) {
            heroes[i - 1].prevHp = heroes[i - 1].hp;
            heroes[i - 1].prevMp = heroes[i - 1].mp;
          }
          animTimer = 0;
          restState = 2;
        }
        break;
    }
  }

  static final Font smallFont = Font.getFont(0, 0, 8);
  static int pendingSub = 0;
  static int defaultSub = 0;
  static byte fadeState;
  static boolean fadingIn;
  static final byte FADE_DONE = 3;
  static final byte FADE_HALF = 6;

  static void drawCornerMark(Graphics g, int x, int y) {
    g.setColor(12640373);
    g.drawLine(x, y, x, y + 7);
    g.drawLine(x + 1, y + 1, x + 1, y + 6);
    g.drawLine(x + 2, y + 2, x + 2, y + 5);
    g.drawLine(x + 3, y + 3, x + 3, y + 4);
  }

  static void startTimer() {
    startTime2 = System.currentTimeMillis();
  }

  static void stopTimer() {
    endTime = System.currentTimeMillis();
    // Only whole seconds are added, so the fraction of each timed span is dropped.
    ResourceLoader.saveSlot += (int) ((endTime - startTime2) / 1000L);
  }

  static int[] delays = {2, 4, 6, 8};

  public void onKey(int keyCode) {
    // While busyState is non-zero, all input is ignored. The delay is picked at random from
    // delays, and defaultSub names the screen to open next.
    if (busyState == 0) {
      switch (pendingSub) {
        default:
          break;
        case 0:
          switch (keyCode) {
            case 1:
              // cursorRow2 is the menu entry (0 to 4) and cursorIndex the on-screen row (0 to
              // rowCount - 1). The list scrolls only when the cursor row is already pinned at an
              // edge.
              if (cursorRow2 > 0) {
                cursorRow2--;
                if (cursorIndex > 0) {
                  cursorIndex--;
                }
              }
              break;
            case 2:
              if (cursorRow2 < 4) {
                cursorRow2++;
                if (cursorIndex < rowCount - 1) {
                  cursorIndex++;
                }
              }
              break;
            case 5:
              switch (cursorRow2) {
                case 0:
                  if (busyState == 0) {
                    ResourceLoader.loadTimeRecord();
                    busyState = delays[ResourceLoader.randomInclusive(0, delays.length - 1)];
                    frameCount = 0;
                    defaultSub = 2;
                    selection2 = 0;
                    keyHeld = 0;
                  }
                  break;
                case 1:
                  if (busyState == 0) {
                    busyState = delays[ResourceLoader.randomInclusive(0, delays.length - 1)];
                    frameCount = 0;
                    defaultSub = 3;
                  }
                  break;
                case 2:
                  if (busyState == 0) {
                    busyState = delays[ResourceLoader.randomInclusive(0, delays.length - 1)];
                    frameCount = 0;
                    defaultSub = 5;
                  }
                  break;
                case 3:
                  if (busyState == 0) {
                    busyState = delays[ResourceLoader.randomInclusive(0, delays.length - 1)];
                    frameCount = 0;
                    defaultSub = 4;
                    lines = ResourceLoader.splitText(dialogText, smallFont, textWidth, '@');
                    // Pages are the ceiling of lines over linesPerPage, minus one. For example, 10
                    // lines give maxPage 1 and 11 lines give maxPage 2.
                    if (lines.length % linesPerPage == 0) {
                      maxPage = lines.length / linesPerPage - 1;
                    } else {
                      maxPage = lines.length / linesPerPage;
                    }
                  }
                  break;
                case 4:
                  MusicPlayer.stopTrack();
                  nextScene2 = -1;
                  break;
              }
              break;
          }
          break;
        case 1:
          switch (keyCode) {
            case 5:
              switch (optionIndex) {
                case 0:
                  enterStage(selection2);
                  frameTick = 0;
                  break;

                case 1:
                  // Clearing returns to the slot list so that the slot now shows as empty.
                  ResourceLoader.clearTimeRecord(selection2);
                  pendingSub = 2;
              }
              break;

            case 1:
              optionIndex = ResourceLoader.cycleDownFrom(0, 1, optionIndex);
              break;

            case 2:
              optionIndex = ResourceLoader.cycleUpFrom(0, 1, optionIndex);
              break;

            case 6:
              pendingSub = 2;
              break;
          }
          break;
        case 2:
          // When keyHeld is non-zero, the next non-zero key is swallowed and only clears it. This
          // keeps the key that opened the slot list from also acting on it.
          if (keyHeld == 0) {
            switch (keyCode) {
              case 5:
                // A used slot opens the enter/clear options. An empty slot starts a fade instead.
                if (ResourceLoader.timeRecords[selection2 * 2] == 1) {
                  pendingSub = 1;
                  optionIndex = 0;
                } else {
                  fadeState = FADE_DONE;
                  fadingIn = true;
                }
                break;

              case 1:
                // Four save slots, 0 to 3, wrap around. This matches the four timeRecords pairs.
                selection2 = ResourceLoader.cycleDownFrom(0, 3, selection2);
                break;

              case 2:
                selection2 = ResourceLoader.cycleUpFrom(0, 3, selection2);
                break;

              case 6:
                if (busyState == 0) {
                  busyState = delays[ResourceLoader.randomInclusive(0, delays.length - 1)];
                  frameCount = 0;
                  defaultSub = 0;
                }
                break;
            }
          } else {
            if (keyCode != 0) {
              keyHeld = 0;
            }
          }
          break;
        case 3:
          switch (keyCode) {
            case 3:
              // Volume moves in steps of 20. Reaching 0 also disables music and stops the track,
              // so raising it must re-enable both.
              MusicPlayer.adjustVolume(-20);
              if (MusicPlayer.volume == 0) {
                MusicPlayer.musicEnabled = false;
                MusicPlayer.stopTrack();
              }
              break;

            case 6:
              if (busyState == 0) {
                busyState = delays[ResourceLoader.randomInclusive(0, delays.length - 1)];
                frameCount = 0;
                defaultSub = 0;
              }
              ResourceLoader.selectIndex = 0;
              break;

            case 4:
              // Raising from silence restarts playback at level 0 and resets volume before the +20
              // step. The first press therefore lands at 20.
              if (MusicPlayer.volume == 0) {
                MusicPlayer.musicEnabled = true;
                MusicPlayer.playTrack(-1);
                MusicPlayer.volumeControl.setLevel(0);
                MusicPlayer.volume = 0;
              }
              MusicPlayer.adjustVolume(20);
              break;
          }
          break;
        case 4:
          switch (keyCode) {
            case 6:
              if (busyState == 0) {
                busyState = delays[ResourceLoader.randomInclusive(0, delays.length - 1)];
                frameCount = 0;
                defaultSub = 0;
              }
              ResourceLoader.selectIndex = 0;
              break;
            case 1:
            case 3:
              page--;
              if (page < 0) {
                page = 0;
              }
              break;

            case 2:
            case 4:
              page++;
              if (page > maxPage) {
                page = maxPage;
              }
              break;
          }
          break;
        case 5:
          switch (keyCode) {
            case 6:
              busyState = delays[ResourceLoader.randomInclusive(0, delays.length - 1)];
              frameCount = 0;
              defaultSub = 0;
              ResourceLoader.selectIndex = 0;
              break;
          }
          break;
      }
    }
    // This runs on every call, even while input is blocked.
    frameCount += 2;
  }
}
