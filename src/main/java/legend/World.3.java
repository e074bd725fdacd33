package legend;

import app.sms.SmsListener;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主画布，负责输入、逻辑更新与绘制的主循环
 */
public class World extends Canvas implements Runnable, GameListener, SmsListener
{
    int keyCode;
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static int gameState;
    static int resumeState;   // 暂停前的状态
    // [0] 当前按住的键, [1] 本帧按下的键, [2] 新按下的键, [3] 按住的键
    static int[] keys = new int[4];
    static int splashTimer;
    static Chaser[] players = new Chaser[1];
    static ResourceLoader resLoader;
    static Chaser player = new Chaser();  // 当前玩家
    static NpcWalker[][] cartoonActors = new NpcWalker[2][15];
    static ActionSprite appearEffect = new ActionSprite();
    static int helpIndex;
    static int loadProgress;
    static int tickCount = 0;
    static int stepCount = 0;
    static byte fadeStage;
    static int cursor = 0;
    static int[] overlayPixels;
    static int fadeAlpha = 0;
    static boolean fadeIn;
    static boolean fadeOut;
    static boolean dialogShown;
    static int dialogType;
    static int[] actorSteps = new int[6];   // 开场动画中每个角色的脚本位置
    static int[] actorWaits = new int[6];   // 开场动画中每个角色当前步骤已等待的帧数
    static final byte FADE_DONE = 3;
    static final byte FADE_HALF = 6;
    static final byte FADE_NONE = 7;
    static String[] helpLines;
    static String[] storyLines;
    static int scrollOffset;
    static int storyPart;
    static int storyTicks;
    static String[][] texts = null;
    public static String[][] dialogs = null;

    protected static void enterState (int state)
   {
      switch (state)
      { case 0:
           ResourceLoader.loadLogoImages();
           MusicPlayer.loadTrack(3);
           Menu.reset();
           ResourceLoader.statusImage = ResourceLoader.loadCategoryImage (3, "openBack");
           ResourceLoader.titleImage = ResourceLoader.loadCategoryImage (3, "phiz");
           ResourceLoader.magicImages[3] = ResourceLoader.loadCategoryImage (12, "mg3");

        break;
        case 3:
           MapView.setSelectedCell (0);
           if (ResourceLoader.backImage == null)
           { ResourceLoader.backImage = ResourceLoader.loadCategoryImage (3, "back");
           }
           for (int j = 0; j < ResourceLoader.menuPanels.length; j++)
           { ResourceLoader.menuPanels[j] = null;
           }
           ResourceLoader.resetLevelData();    // 重置关卡
           ResourceLoader.loadMenuImages();    // 加载菜单图片
           if (fadeStage == 2)
           { fadeStage = 3;
           }
           // Every menu entry resets these to -1, and case 4 tests slot 0 for that value.
           for (int j = 0; j < Settings.states.length; j++)
           { Settings.states[j] = -1;
           }

        break;
        case 4:
           ResourceLoader.backImage = null;
           ResourceLoader.logoImages[0] = null;
           ResourceLoader.logoImages[1] = null;
           ResourceLoader.statusImage = null;
           ResourceLoader.titleImage = null;
           ResourceLoader.clearMenuRes();
           // The offsets are half of the 176 x 208 screen, which centers the camera on the first
           // party member.
           MapView.cameraX = players[0].x - 88;
           MapView.cameraY = players[0].y - 104;
           if (Settings.states[0] == -1 && MapView.getSelectedCell() == 1)
           { MapView.cameraX = 166;
             MapView.cameraY = 174;
           }
           if (player.alive)
           { if (ResourceLoader.actorImages[player.animSet] == null)
             { ResourceLoader.actorImages[player.animSet] = ResourceLoader.loadCategoryImage (0, "p" + player.animSet);
             }
             // A living player overrides both camera positions set above.
             MapView.cameraX = player.x - 88;
             MapView.cameraY = player.y - 104;
           }
           MapView.initMapView();

        break;
        case 5:
           ResourceLoader.selectIndex = 0;

        break;
        case 8:
           for (int j = 0; j < ResourceLoader.menuPanels.length; j++)
           { ResourceLoader.menuPanels[j] = ResourceLoader.loadCategoryImage (3, "anykey" + j);
           }

        break;
        case 9:
           // Wrapped to 146 px, which leaves 15 px on either side of a 176 px line centered at x
           // 88.
           storyLines = ResourceLoader.splitText ("千百年来，三界一直处于相对的和平与安宁之中。直到有一天，魔女晶书从天而降，奇异的魔法使佛祖如来也被魅惑，一时间天地大乱，三界风雨飘摇，没有人知道这一切的原因。在这危难时刻，观音来到凡间寻找一个特殊的人……", smallFont, 146, '@');
           ResourceLoader.logoImages[0] = ResourceLoader.loadCategoryImage (3, "introduce");
           ResourceLoader.logoImages[1] = ResourceLoader.loadCategoryImage (3, "introduce1");
           scrollOffset = 0;

        break;
        case 10:
        { ResourceLoader.clearFightData();
            resLoader.readActorFrames();
            resLoader.readRoleFile();
            resLoader.readEffectFile();
            // This loads images 0, 1, 2, 3 and 5; together with 50 below, these are exactly the
            // animSets in the table that follows.
            for (int j = 0; j < 6; j++)
            { if (j != 4)
              { ResourceLoader.loadActorImage (j);
              }
            }
            ResourceLoader.loadActorImage (50);
            int l = 158;
            // The slot order here is the order runAction uses. Slot 4 holds animSet 5.
            int[] aint = new int[] { 0, 1, 2, 3, 5, 50 };
            for (int j = 0; j < 6; j++)
            { cartoonActors[0][j].x = -20;
              cartoonActors[0][j].y = l;
              cartoonActors[0][j].mode = 1;
              cartoonActors[0][j].setStandFrame (3);
              cartoonActors[0][j].direction = 3;
              cartoonActors[0][j].animSet = aint[j];
            }
            cartoonActors[0][4].x = 103;
        }

        break;
        case 11:
        { String s;
            if (storyPart == 0)
            { s = "当前所未有的大灾难毫无预兆的降临之时，天地瞬间便处于毁灭的边缘。危机时刻，在如来佛祖的大雄宝殿之上，一场惊天动地的战斗也正在上演......";
            }
            else
            { s = "而在这之前.....";
            }
            storyLines = ResourceLoader.splitText (s, smallFont, 146, '@');
           Chaser.npcInboxAlt[0][0] = 3;
           Chaser.npcInboxAlt[0][1] = 1;
           Chaser.npcInboxAlt[0][2] = 0;
           Chaser.npcInboxAlt[0][3] = 148;
           Chaser.npcInboxAlt[0][4] = 3;
           Chaser.npcInboxAlt[1][0] = 7;
           Chaser.npcInboxAlt[1][1] = 2;
           Chaser.npcInboxAlt[1][2] = 0;
           Chaser.npcInboxAlt[1][3] = 152;
           Chaser.npcInboxAlt[1][4] = 3;
           Chaser.npcInboxAlt[2][0] = 9;
           Chaser.npcInboxAlt[2][1] = 3;
           Chaser.npcInboxAlt[2][2] = 0;
           Chaser.npcInboxAlt[2][3] = 154;
           Chaser.npcInboxAlt[2][4] = 3;
           resLoader.readShopFile();
        }

        break;
        default:
        break;
      }
   }

    protected void processInput()
    {
        // Copy this frame's input: the fresh press becomes the frame's press and the held key
        // becomes the frame's held key. Clearing keys[2] next makes each press act for exactly one
        // frame. A tap released before the frame still arrives, because keyReleased clears only
        // keys[3].
        keys[1] = keys[2];
        keys[0] = keys[3];
        keys[2] = 0;

        try
        {
           // While a dialog is up, every key goes to onSoftKey and updateLogic returns early, so
           // the game state is frozen.
           if (dialogShown == true)
            { onSoftKey (keys[1]);
            }
            else
            {   switch (gameState)
                { case 1:
                    handleSplashKey(keys[1]);
                    break;
                    case 2:
                    handleSetupKey(keys[1]);
                    break;
                    case 3:
                    handleMenuKey(keys[1]);
                    break;
                    case 4:
                    handleGameKey(keys[1], keys[0]);
                    break;
                    case 5:
                    handleFightKey(keys[1]);
                    break;
                    case 6:
                    if (keys[1] != 0)
                    {
                        // Assigned directly rather than through switchScene, so the resumed state
                        // keeps what it already loaded.
                        gameState = resumeState;

                        MusicPlayer.playTrack(resumeState);
                    }
                    break;
                    case 8:
                    if (keys[1] != 0)
                    {
                        switchScene(3);
                    }
                    break;
                    case 9:
                    // Only action 6, from key code -7, skips the intro. Otherwise updateScroll
                    // starts the game once the text has passed.
                    if (keys[1] == 6)
                    {
                        startGame();
                    }
                    break;
                    case 11:
                    handleStoryKey(keys[1]);
                    break;
                    default:
                    break;
                }
            }

        }
        catch (Exception exception)
        { System.out.println ("input error , ex = " + exception);
        }
    }

    protected void updateLogic()
        { try
            { if (dialogShown == true)
                { return;
                }
                updateFade();  // 淡入淡出

                switch (gameState)
                    { case 0:
                              advanceTimer();
                        break;
                        case 1:
                             onShow();
                            break;
                        case 3:
                           updateMenu();
                            break;
                        case 4:
                          updateGame();
                            break;
                        case 5:
                           updateFight();
                            break;
                        case 7:
                            updateHelp();
                            break;
                        case 9:
                            updateScroll();
                            break;
                        case 10:
                        { for (int j = 0; j < 6; j++)
                        { if (j == 0 && actorSteps[0] >= cartoonScript[0].length - 1)
                            { switchScene(8);
                                return;
                            }
                            runAction(j, actorSteps[j]);
                        }
                        for (int j = 0; j < 6; j++)
                        { cartoonActors[0][j].tickFrame();
                        }
                        }

                        break;
                        case 11:
                            storyTicks++;
                            break;

                        default:
                        break;
                    }
            }
            catch (Exception exception)
            {
                System.out.println ("update error , ex = " + exception);
            }
        }

    private void paintCartoons (Graphics g)
    { g.drawImage (ResourceLoader.statusImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        for (int j = 0; j < 6; j++)
        { if (cartoonActors[0][j].hidden == false)
          { cartoonActors[0][j].paint (g);
            if (cartoonActors[0][j].indicator != -1)
            { drawPhiz (g, cartoonActors[0][j].indicator, cartoonActors[0][j].x - cartoonActors[0][j].width / 2, cartoonActors[0][j].y - 34 - ResourceLoader.titleImage.getHeight());
            }
          }
        }
        drawPanelB (g);
        drawEffects (g);
        // Effects advance from within paint, so they step once per painted frame.
        updateEffects();
    }

    // 在角色头顶绘制表情，随机上下抖动
    private static void drawPhiz (Graphics g, int indicator, int x, int y)
   { Effects.counter++;
      int i1 = Effects.randomRoll (10);
      if (i1 < 5)
      { i1 = y;
      }
      else
      { i1 = y + 2;
      }
      // titleImage is a strip of three equal frames chosen by indicator. A 48 px strip gives 16 px
      // frames, and indicator 2 reads from x 32.
      ResourceLoader.drawImageClipped (g, ResourceLoader.titleImage.getWidth() / 3 * indicator, 0, ResourceLoader.titleImage.getWidth() / 3, ResourceLoader.titleImage.getHeight(), x, i1, ResourceLoader.titleImage);
   }

    // 执行开场动画中某个角色的一步脚本
    private void runAction(int actorIdx, int k)
    { int[] aint = new int[] { 0, 1, 2, 3, 5, 50 };
        // Each script entry holds: [0] action, [1] facing, [2] wait frames for actions 0, 1 and 3
        // or walkDir for 2 and 4, [3] indicator for 3 or actionType for 2 and 4, and [4] target x
        // for walks.
        short action = cartoonScript[actorIdx][k][0];
        int j = -1;
        try
        { switch (action)
            { case 0:
               case 1:
                    j = findActorSlot (aint[actorIdx]);
                    if (j == -1)
                    { break;
                    }

                    if (action == 0)
                    { cartoonActors[0][j].hidden = true;
                    }
                    else
                    { if (cartoonActors[0][j].hidden == true)
                      { appearEffect.frame = 0;
                        ActionSprite.restartAt (appearEffect, 16, cartoonActors[0][j].x, cartoonActors[0][j].y - 10);
                      }
                      cartoonActors[0][j].hidden = false;
                    }
                    cartoonActors[0][j].moveState = 1;
                    cartoonActors[0][j].direction = cartoonScript[actorIdx][k][1];
                    cartoonActors[0][j].setStandFrame (cartoonScript[actorIdx][k][1]);
                    cartoonActors[0][j].indicator = -1;
                    // A wait step lasts its value plus one frame. With 3, the count goes 1, 2, 3
                    // over three frames, and the fourth frame advances and resets it.
                    if (cartoonScript[actorIdx][k][2] > actorWaits[actorIdx])
                    { actorWaits[actorIdx]++;
                      break;
                    }


                    actorSteps[actorIdx]++;
                    actorWaits[actorIdx] = 0;
                    break;
                 case 2:
               case 4:
                    j = findActorSlot (aint[actorIdx]);
                    if (j == -1)
                    { break;
                    }

                    // Action 4 spawns the effect on every frame the actor is at or left of x 70,
                    // not just once.
                    if (action == 4 && cartoonActors[0][j].x <= 70)
                    { ActionSprite.spawn (50, 0, 3, 0, -1, 0, 4, -1, 3);
                    }
                    cartoonActors[0][j].hidden = false;
                    cartoonActors[0][j].direction = cartoonScript[actorIdx][k][1];
                    cartoonActors[0][j].setStandFrame (cartoonScript[actorIdx][k][1]);
                    cartoonActors[0][j].walkDir = cartoonScript[actorIdx][k][2];
                    cartoonActors[0][j].actionType = cartoonScript[actorIdx][k][3];
                    cartoonActors[0][j].indicator = -1;
                    cartoonActors[0][j].moveState = 3;
                    // Only facings 2 and 3 ever finish a walk. Facing 2 moves until x is at or
                    // below the target, 3 until x is at or above it; any other facing stays on
                    // this step.
                    switch (cartoonScript[actorIdx][k][1])
                    { case 2:
                            if (cartoonActors[0][j].x > cartoonScript[actorIdx][k][4])
                            { cartoonActors[0][j].move();
                            }
                            else
                            { actorSteps[actorIdx]++;
                            }
                        break;
                        case 3:
                            if (cartoonActors[0][j].x < cartoonScript[actorIdx][k][4])
                            { cartoonActors[0][j].move();
                            }
                            else
                            { actorSteps[actorIdx]++;
                            }
                        break;
                        default:
                        break;
                    }
                break;
               case 3:
                    j = findActorSlot (aint[actorIdx]);
                    if (j == -1)
                    {           break;
                    }

                    cartoonActors[0][j].hidden = false;

                    cartoonActors[0][j].moveState = 1;
                    cartoonActors[0][j].direction = cartoonScript[actorIdx][k][1];
                    cartoonActors[0][j].setStandFrame (cartoonScript[actorIdx][k][1]);
                    cartoonActors[0][j].indicator = cartoonScript[actorIdx][k][3];
                    if (cartoonScript[actorIdx][k][2] > actorWaits[actorIdx])
                    { actorWaits[actorIdx]++;
                      break;
                    }


                    actorSteps[actorIdx]++;
                    actorWaits[actorIdx] = 0;
                    break;
               default:
                    break;
               }

        }
        catch (Exception exception)
        { System.out.println ("updateOpenCartoon error = " + exception + " actionStatus = " + action);
        }
    }

    private static int findActorSlot (int k)
    { int j = -1;
        for (int i1 = 0; i1 < cartoonActors[0].length; i1++)
        { if (cartoonActors[0][i1].animSet == k)
          { return i1;
          }
        }
        return j;
    }

    public void paint (Graphics g)
        { try
            { g.setFont(smallFont);
                if (dialogShown == true)
                { drawPaymentDialog(g, dialogType);
                }
                else
                {   switch (gameState)
                        { case 0:
                            paintTitle(g);
                            break;
                        case 1:
                            drawSplash(g);
                            break;
                        case 2:
                            paintSetup(g);
                            break;
                        case 3:
                            paintMenu(g);
                           break;
                        case 4:
                            drawScene(g);
                            break;
                        case 5:
                            paintFight(g);
                            break;
                        case 6:
                            paintPause(g);
                            break;
                        case 7:
                            paintHelp(g);
                            break;
                        case 8:
                            drawIntro(g);
                            break;
                        case 9:
                       paintCredits(g);
                      break;
                        case 10:
                        paintCartoons(g);
                        break;
                        case 11:
                            paintStory(g);
                            break;
                        default:
                        break;
                    }
            }
            }
            catch (Exception exception)
            { System.out.println ("paint error , ex = " + exception);
            }
        }

    static void paintPause (Graphics g)
    { g.setClip (0, 0, 176, 208);
        g.setColor (0);
        g.fillRect (0, 0, 176, 208);
        g.setColor (0xfff000);
        g.drawString ("暂停中，按任意键继续", 88, 104, Graphics.HCENTER | Graphics.TOP);
    }

    private void paintPreview (Graphics g)
    
      { if (gameState != 7 && fadeStage > 0)
        { g.setClip (0, 0, 176, 208);
          if (fadeIn == true || fadeOut == true)
          { if (overlayPixels != null)
            { g.drawRGB (overlayPixels, 0, 176, 0, 0, 176, 208, true);
            }
          }
        }
   }

    void onBegin()
    { }

    public void run()
            { while (gameState != -1)
            { try
                {
                    long l = System.currentTimeMillis();

                    processInput(); // 处理用户输入
                    updateLogic();  // 更新游戏逻辑

                    repaint();
                    // serviceRepaints blocks until paint returns, so the measured time includes
                    // drawing. Frames are padded to 50 ms, and a slow frame still sleeps 1 ms so
                    // other threads get to run.
                    serviceRepaints();

                    l = System.currentTimeMillis() - l;
                    if (l < 50L)
                    { Thread.yield();
                        Thread.sleep(50L - l);
                    }
                    else
                    { Thread.sleep(1L);
                    }

                }
               catch (InterruptedException interruptedexception)
                    {
                    System.out.println ("run thread exception: " + interruptedexception);}
                           }
            MyMIDlet.quit();
            }

    // 被系统打断时进入暂停
    public void hideNotify()
    { if (gameState != 6)
    
        { MusicPlayer.stopTrack();
         // Saved before switching so state 6 can return here on any key. The same number is passed
         // to playTrack on resume.
         resumeState = gameState;
            switchScene(6);
        }
    }

    public void showNotify()
    {
    }

            // 监听按下按键并将其转化为键盘输入事件
    public void keyPressed(int k)
    { keyCode = k; 

        // Both slots get the same action code. keyRepeated is empty, so holding a key gives one
        // press and then a held state until release.
        keys[2] = keys[3] = keyToAction (k);
    }

    /**
     * Each action from 1 to 5 comes from a negative device key code or its keypad digit (2, 8, 4,
     * 6, 5); -6 and -5 both give 5. Unmapped keys return 0, which the handlers treat as no input.
     */
    protected byte keyToAction (int k)
    { byte byte0 = 0;
        switch (k)
        { case -7:
                    byte0 = 6;
                    break;
               case -6:
               case -5:
               case KEY_NUM5:
                    byte0 = 5;
                    break;
               case -4:
               case KEY_NUM6:
                    byte0 = 4;
                    break;
               case -3:
               case KEY_NUM4:
                    byte0 = 3;
                    break;
               case -2:
               case KEY_NUM8:
                    byte0 = 2;
                    break;
               case -1:
               case KEY_NUM2:
                    byte0 = 1;
                    break;
               case KEY_POUND:
                    byte0 = 11;
                    break;
               case KEY_STAR:
                    byte0 = 12;
                    break;
               case KEY_NUM0:
                    byte0 = 7;
                    break;
               case KEY_NUM3:
                    byte0 = 9;
                    break;
               default:
                    break;
            }
        return byte0;
    }

    public void keyRepeated(int k)
    { }

    // 松开按键
    public void keyReleased(int k)
    { keys[3] = 0;
        int key = 0;
    }

    public void paintHelp(Graphics g)
    
         
        { if (helpIndex == -1)
        
        { helpIndex = ResourceLoader.randomBetween (0, texts[8].length);
           helpLines = ResourceLoader.splitText (texts[8][helpIndex], smallFont, 146, '@');
        }
        paintTopBar(g);
       
        g.setColor (0x7934b0);
        g.drawString ("游戏提示", 88, 20, Graphics.TOP | Graphics.HCENTER);
        g.setColor (-1);
        if (helpIndex != -1)
        { for (int i1 = 0; i1 < helpLines.length; i1++)
          { g.drawString (helpLines[i1], 20, 58 + i1 * smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
          }

        return;
       }
    }

    void paintProgress (Graphics g)
    { int i1 = 1000 * loadProgress / 176 / 10;
        g.setColor (0);
        g.setClip (0, 0, 176, 208);
        g.fillRect (0, 0, 176, 208);
        g.setColor (0x95750d);
        g.fillRect (38, 178, 104, 10);
        g.setColor (0);
        g.fillRect (39, 179, 102, 8);
        g.setColor (0x282828);
        g.fillRect (40, 180, i1, 6);
        g.setColor (0x666666);
        g.fillRect (40, 181, i1, 4);
        g.setColor (0x999999);
        g.fillRect (40, 182, i1, 2);
    }

            // 黑色背景与底部进度条
    void paintTopBar(Graphics g)
        {
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setClip(0, 0, 176, 208);
            g.setColor(0x000400);

            g.fillRect(0, 178, 176, 14);
            g.setColor(0x272729);
            g.fillRect(0, 180, 176, 10);
            g.setColor(0xff8812);
            // Here loadProgress is used directly as a width, so its 0..176 range spans the whole
            // screen.
            g.fillRect(0, 180, loadProgress, 10);



    }

    public void advanceTimer(){

        splashTimer += 1;

        // Any count above 0 passes, so starting from 0 the first update already leaves state 0.
        if (splashTimer > 0)

        {

           switchScene(1);

            splashTimer = 0;

            ResourceLoader.logoImages[0] = null;

            ResourceLoader.logoImages[1] = null;

            return;

        }

    }

            // 绘制闪屏
    public void paintTitle (Graphics g)
        { g.setClip (0, 0, 176, 208);
            g.setColor (0xffffff);
            g.fillRect (0, 0, 176, 208);
            // Up to frame 30 the first logo shows, from 31 to 60 the second, and after that only
            // white. Both are centered on y 104.
            if (splashTimer <= 30)
            { g.drawImage (ResourceLoader.logoImages[0], 88, 104 - (ResourceLoader.logoImages[0].getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            }
            else
            if (splashTimer > 30 && splashTimer <= 60)
            { g.drawImage (ResourceLoader.logoImages[1], 88, 104 - (ResourceLoader.logoImages[1].getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
            }
        }

    void onIdle() {
    }

    void startGame()
    {
        dialogs = ResourceLoader.readDialogTable();
        ResourceLoader.equipNames = ResourceLoader.readEquipNames (1);
        ResourceLoader.readStringArray (2);
        gameState = 4;
        setPartySize (1);
        startNewGame();
        MapView.setSelectedCell (1);
        ResourceLoader.loadActorImage (0);
        players[0].spawn (100, 120, 2, 5000);
        switchScene (4);
        setScreen (1);
        fadeStage = 3;
        fadeOut = true;
        // The fade starts fully opaque.
        fadeAlpha = 0xff;
        tickCount = 0;
        stepCount = 0;
        scrollOffset = 0;
    }

    private void updateScroll()
       {
      scrollOffset += 1;
      // Ends once the text has scrolled its own height plus 220 px. Text starts at y 208, so with
      // 10 lines of 12 px the end comes at 340 and the last line sits at y -24, above the clipped
      // area.
      if (scrollOffset >= storyLines.length * smallFont.getHeight() + 220)
      { startGame();
      }
   }

    private void paintCredits (Graphics g)
    { g.setClip (0, 0, 176, 208);
        g.drawImage (ResourceLoader.logoImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage (ResourceLoader.logoImages[1], 176 - ResourceLoader.logoImages[1].getWidth() - 1, 208 - ResourceLoader.logoImages[1].getHeight() - 1, Graphics.LEFT | Graphics.TOP);
        // The clip keeps the scrolling text between y 20 and 187.
        g.setClip (0, 20, 176, 168);
        for (int i1 = 0; i1 < storyLines.length; i1++)
        { drawShadowText (g, storyLines[i1], 88, 208 - scrollOffset + i1 * smallFont.getHeight(), 0xffffff, Graphics.HCENTER | Graphics.TOP);
        }
    }

    static void paintStory (Graphics g)
       { g.setClip (0, 0, 176, 208);
      g.setColor (0);
      g.fillRect (0, 0, 176, 208);
      g.setColor (0xffffff);
      for (int j = 0; j < storyLines.length; j++)
      { g.drawString (storyLines[j], 88, 20 + j * smallFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
      }
   }

    static void paintBackground (Graphics g, int state)
    { g.setClip (0, 0, 176, 208);
        // State 0 draws both corner buttons and state 1 only the right one; both sit 1 px above
        // the bottom edge.
        if (state == 0)
        { g.drawImage (ResourceLoader.buttonImages[0], 0, 208 - ResourceLoader.buttonImages[0].getHeight() - 1, Graphics.LEFT | Graphics.TOP);
            g.drawImage (ResourceLoader.buttonImages[1], 176 - ResourceLoader.buttonImages[1].getWidth(), 208 - ResourceLoader.buttonImages[1].getHeight() - 1, Graphics.LEFT | Graphics.TOP);
        }
        if (state == 1)
        { g.drawImage (ResourceLoader.buttonImages[1], 176 - ResourceLoader.buttonImages[1].getWidth(), 208 - ResourceLoader.buttonImages[1].getHeight() - 1, Graphics.LEFT | Graphics.TOP);
        }
    }

}
