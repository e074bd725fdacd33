package legend;

import app.sms.SmsListener;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class World extends Canvas implements Runnable, GameListener, SmsListener {
    final static byte FADE_DONE = 3;
    final static byte FADE_HALF = 6;
    final static byte FADE_SLIDE_RIGHT = 7;

    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static int nextScene2;
    static int pendingSub;
    static int defaultSub;
    static int keyHeld;
    static int dialogResult;
    static int menuCursor;
    static int cursorRow;
    static String message = "提示信息";
    static int timer;
    static Hero[] players = new Hero[1];
    static Assets assets;
    static Ally[] heroes = new Ally[3];
    static Hero player = new Hero();
    static Monster[][] cartoons = new Monster[2][15];
    static boolean battleOver;
    static int battleMode;
    static int stageId;
    static int selectedIndex;
    
    static int frameCount2;
    static int pendingCode;
    static int busyState;
    
    static int[] delays = { 2, 4, 6, 8 };
    
    static int frameCount = 0;
    
    static byte fadeState;

    static int stepCount = 0;
    static int pauseTimer;
    
    int effectProgress;
    
    static boolean victoryFlag = false;
    static boolean failFlag = false;
    static int fadeAlpha;

    static int bossPhase;
    static boolean bossReady;
    static int bossTimer;

    static int unitCount;

    static int[] enemySpawnData = {
        145, 146, 152, 115, 152, 177
    };
    
    public static String[][] dataTable = null;
    
    static int idleTimer = 0;

    static int markerValue = 1193046;

  public static void enterStage(int tier) {
	    // If loading fails, only keyHeld is set to 1 and the current scene stays.
	    if (!Assets.loadGame(tier)) {
	        keyHeld = 1;
	        return;
	    }
	    for (int i = 0; i < 2; i++) {
	        Assets.actorImages[i] = null;
	    }
	    dataLoaded = false;
	    dataTable = Assets.readDialogArray2();
	    Assets.equipNames = Assets.readEquipNames(1);
	    Assets.readStringArray(2);
	    Assets.saveSlot = Assets.timeRecords[tier * 2 + 1];
	    menuCursor = 0;
	    cursorRow = 0;
	    pauseTimer = 0;
	    Assets.loadActorImage(0);
	    players[0].clearState();
	    // Four ints per monster in row 0: x, y, frameOffset, waypointIndex. With 15 monsters the
	    // table holds 60 entries.
	    Monster.stepTable = new int[cartoons[0].length * 4];
	    for (int i = 0; i < cartoons[0].length; i++) {
	        Monster.stepTable[i * 4] = cartoons[0][i].x;
	        Monster.stepTable[i * 4 + 1] = cartoons[0][i].y;
	        Monster.stepTable[i * 4 + 2] = cartoons[0][i].frameOffset;
	        Monster.stepTable[i * 4 + 3] = cartoons[0][i].waypointIndex;
	    }
	    // Levels 1, 7, 13, ... start with dialogResult 0 and all others with 1. This class draws
	    // and updates both values alike.
	    if ((Renderer.getLevel() - 1) % 6 == 0) {
	        dialogResult = 0;
	    } else {
	        dialogResult = 1;
	    }
	    switchScene(4);
	}

    public void drawScene(Graphics g) {
    	switch (dialogResult) {
		case 5:
			paintBlank(g);
			break;
		case 17:
			renderFrame(g);
			drawRestPrompt(g);
			break;
		case 9:
			renderFrame(g);
			break;
		case 2:
			renderFrame(g);
			Items.drawGameMenu(g);
			break;
		case 13:
			renderFrame(g);
			break;
		case 0:
		case 1:
		case 10:
		case 12:
			renderFrame(g);
			break;
		case 16:
			renderFrame(g);
			GameState.drawTaskBanner(g);
			break;
		case 3:
			renderFrame(g);
			Items.drawShop(g);
			break;
		case 7:
			Cutscene.drawCutscene(g);
			break;
		case 18:
			renderFrame(g);
			drawDrinkPrompt(g);
			break;
		case 19:
			renderFrame(g);
			drawPromptBox(g);
			break;
		case 6:
		case 11:
			renderFrame(g);
			paintDialogue(g);
			break;
		case 4:
			drawMessages(g);
			break;
		case 15:
			renderFrame(g);
			showTip(g);
		}
        drawTransition(g);
    }

    private static void drawPromptBox(Graphics g) {
        int[] box = new int[4];
        box[0] = 0;
        box[1] = 0;
        box[2] = Assets.transImages[1].getWidth();
        box[3] = 15;

        // The prompt frame is two 15 px strips of transImages[1]. Its top strip ends at y 104 and
        // its bottom strip starts there, both centred horizontally, forming a 30 px box around the
        // screen middle.
        Assets.drawImageClipped(g, box[0], box[1], box[2], box[3],
            (176 - box[2]) >> 1, 104 - box[3],
            Assets.transImages[1]);

        Assets.drawImageClipped(g, box[0],
            Assets.transImages[1].getHeight() - box[3],
            box[2], box[3], (176 - box[2]) >> 1, 104,
            Assets.transImages[1]);

        g.setClip(0, 0, 176, (208));

        // Colour 0xFFF000. A top at (208 - fontHeight + 4) / 2 places the single line roughly in
        // the middle of the box.
        g.setColor(16773120);
        g.drawString(message, 88,
            ((208) - smallFont.getHeight() + 4) >> 1,
            Graphics.HCENTER | Graphics.TOP);
    }

    static String[] creditLines;
    static int scrollY;

    private void drawMessages(Graphics g) {
        g.setClip(0, 0, (176), (208));

        g.setColor(0);
        g.fillRect(0, 0, (176), (208));

        g.drawImage(Assets.winImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Credit lines are visible only between y 50 and 178.
        g.setClip(0, 50, (176), 128);

        for (int i = 0; i < creditLines.length; i++) {
            // Line i sits at 208 - scrollY + i × lineHeight, so it enters at the bottom and rises
            // one pixel per update. The text is white, and anchor 20 is TOP | LEFT.
            drawShadowText(g, creditLines[i], 10, (208) - scrollY + i * smallFont.getHeight(), 16777215, 20);
        }
    }
    
    
    static int[] buildFadeBuffer() {
        // 176 × 208 = 36,608 pixels are built on every fade frame. Each holds fadeAlpha in the top
        // byte and RGB 0, giving black at that alpha.
        int[] pixels = new int[(176 * 208)];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = fadeAlpha << 24 | 0;
        }
        return pixels;
    }

    // Draws the running screen transition; when a closing effect completes it applies
    // the pending result and switches to the matching opening effect.
    private final void drawTransition(Graphics g) {
        // frameCount advances in updateGame only while fadeState is 0: by 2 per update, or by 10
        // while dialogResult is 2. It alone paces the band and column effects, and it is reset to
        // 0 whenever a closing effect hands over to its opening one.
        int currentX = frameCount;
        int moveStep2 = 1;
        int cellCount = 9;
        int rowCount = 8;
        g.setClip(0, 0, (176 ), (208 ));
        g.setColor(0);
        switch (busyState) {
            case 1: {
                // Opening wipe: nine bands 24 px apart, each shrinking as currentX grows. Within
                // one frame the step alternates 1, 2, 1, ... so the bands clear in a ripple. The
                // nine steps add 13, so the effect ends once frameCount reaches 37 (37 + 13 = 50).
                int startX = (cellCount - 1) * 24;
                for (int row = 0; row < cellCount; row++) {
                    g.fillRect(0, startX + currentX - 20, 176, 38 - currentX);
                    currentX += (moveStep2 != 0) ? 1 : 2;
                    moveStep2 = (moveStep2 == 0) ? 1 : 0;
                    if (currentX < 0) {
                        currentX = 0;
                    }
                    startX -= 24;
                }
                if (currentX >= 50) {
                    busyState = 0;
                }
                break;
            }
            case 2: {
                // Closing wipe: band heights fall by 1, 2, 1, ... down the screen and are clamped
                // at 0, so lower bands start later. The nine steps subtract 13, so the last band
                // fills its 24 px slot once frameCount reaches 37 (37 - 13 = 24).
                int startX = 0;
                for (int row = 0; row < cellCount; row++) {
                    g.fillRect(0, startX, 176, currentX);
                    currentX -= (moveStep2 != 0) ? 1 : 2;
                    moveStep2 = (moveStep2 == 0) ? 1 : 0;
                    if (currentX < 0) {
                        currentX = 0;
                    }
                    startX += 24;
                }
                // Victory wins over failure if both flags are set. Each handler clears its own
                // flag, so the result is applied once before opening effect 1 starts from
                // frameCount 0.
                if (currentX >= 24) {
                    if (victoryFlag) {
                        applyStageRewards();
                    } else if (failFlag) {
                        retryStage();
                    } else {
                        pendingSub = defaultSub;
                    }
                    busyState = 1;
                    frameCount = 0;
                    Assets.selectIndex = 0;
                }
                break;
            }
            case 3: {
                // Same ripple on eight vertical columns 22 px apart. The eight steps add 12, so it
                // ends once frameCount reaches 38.
                int startX = (rowCount - 1) * 22;
                for (int col = 0; col < rowCount; col++) {
                    g.fillRect(startX + currentX - 10, 0, 30 - currentX, 208);
                    currentX += (moveStep2 != 0) ? 1 : 2;
                    moveStep2 = (moveStep2 == 0) ? 1 : 0;
                    if (currentX < 0) {
                        currentX = 0;
                    }
                    startX -= 22;
                }
                if (currentX >= 50) {
                    busyState = 0;
                }
                break;
            }
            case 4: {
                int startX = 0;
                for (int col = 0; col < rowCount; col++) {
                    g.fillRect(startX, 0, currentX, 208);
                    currentX -= (moveStep2 != 0) ? 1 : 2;
                    moveStep2 = (moveStep2 == 0) ? 1 : 0;
                    if (currentX < 0) {
                        currentX = 0;
                    }
                    startX += 22;
                }
                // The eight steps subtract 12, so the columns cover their 22 px slots once
                // frameCount reaches 34.
                if (currentX >= 22) {
                    if (victoryFlag) {
                        applyStageRewards();
                    } else if (failFlag) {
                        retryStage();
                    } else {
                        pendingSub = defaultSub;
                    }
                    busyState = 3;
                    frameCount = 0;
                    Assets.selectIndex = 0;
                }
                break;
            }
            case 5:
                // A 12 by 14 grid of 16 px cells (192 by 224, larger than the 176 by 208 screen),
                // each holding a square centred in its cell. The side shrinks by 2 per frame down
                // to 0.
                effectProgress -= 2;
                if (effectProgress <= 0) {
                    effectProgress = 0;
                    busyState = 0;
                }
                for (int col = 0; col <= 11; col++) {
                    for (int row = 0; row <= 13; row++) {
                        g.fillRect(16 * col + (8 - (effectProgress >> 1)),
                            16 * row + (8 - (effectProgress >> 1)),
                            effectProgress, effectProgress);
                    }
                }
                break;
            case 6:
                // The squares grow by 2 per frame and are clamped at 20. That is wider than the 16
                // px cell, so neighbours overlap (offset 8 - 20/2 = -2) and the screen is covered
                // before the result is applied.
                effectProgress += 2;
                if (effectProgress > 20) {
                    effectProgress = 20;
                    if (victoryFlag) {
                        applyStageRewards();
                    } else if (failFlag) {
                        retryStage();
                    } else {
                        pendingSub = defaultSub;
                    }
                    busyState = 5;
                    Assets.selectIndex = 0;
                }
                for (int col = 0; col <= 11; col++) {
                    for (int row = 0; row <= 13; row++) {
                        g.fillRect(16 * col + (8 - (effectProgress >> 1)),
                            16 * row + (8 - (effectProgress >> 1)),
                            effectProgress, effectProgress);
                    }
                }
                break;
            case 7: {
                // 176 - size >> 1 parses as (176 - size) >> 1, because subtraction binds tighter
                // than shift, so the arc box starts at (-88, -72) and is centred on the screen.
                // Its radius of 176 exceeds the 136 px from centre to corner, so a full sweep
                // covers everything.
                int size = 352;
                // The opening arc loses 18 degrees per frame, so from 360 it is gone after 20
                // frames.
                effectProgress -= 18;
                g.fillArc(176 - size >> 1, 208 - size >> 1, size, size, 0,
                    effectProgress);
                if (effectProgress <= 0) {
                    effectProgress = 0;
                    busyState = 0;
                }
                break;
            }
            case 8: {
                int size = 352;
                // The negative angle sweeps the other way. After 20 frames of 18 degrees the sweep
                // passes 360, which triggers the hand-over.
                effectProgress += 18;
                g.fillArc(176 - size >> 1, 208 - size >> 1, size, size, 0,
                    -effectProgress);
                if (effectProgress > 360) {
                    effectProgress = 360;
                    if (victoryFlag) {
                        applyStageRewards();
                    } else if (failFlag) {
                        retryStage();
                    } else {
                        pendingSub = defaultSub;
                    }
                    busyState = 7;
                    Assets.selectIndex = 0;
                }
                break;
            }
            case 9:
                // Alpha falls by 25 per frame; from 255 it reaches 0 on the 11th frame.
                fadeAlpha -= 25;
                if (fadeAlpha <= 0) {
                    fadeAlpha = 0;
                    busyState = 0;
                }
                g.drawRGB(buildFadeBuffer(), 0, 176, 0,
                    0, 176, 208, true);
                break;
            case 10:
                // Alpha rises 0, 25, ... 250, then 275 is clamped to 255 on the 11th frame, where
                // the result is applied.
                fadeAlpha += 25;
                if (fadeAlpha > 255) {
                    fadeAlpha = 255;
                    if (victoryFlag) {
                        applyStageRewards();
                    } else if (failFlag) {
                        retryStage();
                    } else {
                        pendingSub = defaultSub;
                    }
                    busyState = 9;
                    Assets.selectIndex = 0;
                }
                // At full alpha an opaque black fill is drawn as well.
                if (fadeAlpha == 255) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                }
                g.drawRGB(buildFadeBuffer(), 0, 176, 0,
                    0, 176, 208, true);
                break;
            // Request states: 66 marks a failure, 88 a victory. Either one picks a closing effect
            // at random from delays (2, 4, 6, 8), so the fade pair 10/9 is never chosen here.
            case 66:
                failFlag = true;
                // start a random closing effect
                busyState = delays[Assets.randomInclusive(0,
                    delays.length - 1)];
                break;
            case 88:
                victoryFlag = true;
                busyState = delays[Assets.randomInclusive(0,
                    delays.length - 1)];
                break;
        }
    }

    static boolean dataLoaded;
    static boolean fadingIn;

    static void applyStageRewards() {
        battleOver = false;
        Assets.clearFightImages();
        Assets.loadNpcImages();

        dialogResult = 1;
        nextScene2 = 4;
        MusicPlayer.playTrack(4);
        frameCount = 0;
        timer = 0;
        victoryFlag = false;
        // Each bonus needs its exact stage and level pair and fires only while its
        // Achievements.unlocks entry is still -1. Some bonuses also move the party to fixed world
        // positions.
        if (stageId == 25 && Renderer.getLevel() == 12 && Achievements.unlocks[5] == -1) {
            Achievements.unlock(5);
        }
        if (stageId == 21 && Renderer.getLevel() == 18 &&
            Achievements.unlocks[10] == -1) {
            Achievements.unlock(10);

            players[0].x = 224;
            players[0].y = 154;
            players[1].x = 184;
            players[1].y = 144;

            players[2].x = 264;
            players[2].y = 144;

        }
        
        if (stageId == 26 && Renderer.getLevel() == 24 &&
            Achievements.unlocks[13] == -1) {
            Achievements.unlock(13);
        }
        if (stageId == 23 && Renderer.getLevel() == 30 &&
            Achievements.unlocks[17] == -1) {
            Achievements.unlock(17);
        }

        if (stageId == 24 && Renderer.getLevel() == 36 &&
            Achievements.unlocks[20] == -1) {
            Achievements.unlock(20);
            players[0].x = 235;
            players[0].y = 270;
            players[1].x = 235;
            players[1].y = 230;
            players[2].x = 195;
            players[2].y = 250;
            players[3].x = 275;
            players[3].y = 250;

        }
        if (stageId == 22 && Renderer.getLevel() == 41 &&
            Achievements.unlocks[23] == -1) {
            Achievements.unlock(23);
            players[0].x = 197;
            players[0].y = 195;
            players[1].x = 197;
            players[1].y = 155;
            players[2].x = 157;
            players[2].y = 175;
            players[3].x = 237;
            players[3].y = 175;
        }

        if (stageId == 20 && Renderer.getLevel() == 48 &&
            Achievements.unlocks[26] == -1) {
            Achievements.unlock(26);
        }

        if (stageId == 27 && Renderer.getLevel() == 56 &&
            Achievements.unlocks[29] == -1) {
            Achievements.unlock(29);
            players[0].x = 122;
            players[0].y = 193;
            players[1].x = 122;
            players[1].y = 153;
            players[2].x = 82;
            players[2].y = 173;
            players[3].x = 162;
            players[3].y = 173;
            // The camera origin is the leader's position minus half the 176 × 208 screen, which
            // centres the leader; initMapView then works from the new camera.
            Renderer.cameraX = players[0].x - 88;

            Renderer.cameraY = players[0].y - 104;
            Renderer.initMapView();
        }
        
    }

    static void retryStage() {
        reviveDeadHeroes();

        Assets.clearFightImages();
        Assets.loadNpcImages();
        battleOver = false;
        // The enemy in row 1 at selectedIndex is revived in state 2 so the fight can be repeated.
        cartoons[1][selectedIndex].alive = true;
        cartoons[1][selectedIndex].setState( (byte) 2);
        setScreen(1);
        nextScene2 = 4;
        MusicPlayer.playTrack(nextScene2);
        frameCount = 0;
        failFlag = false;
    }

    public void updateGame() {
        switch (dialogResult) {
            case 0:
            case 1:
            case 10:
            case 12:
            case 13:
            case 16:
                updateGame2();
                break;
            case 17:
                updateStats();
                break;
            case 4:
                updateScroll2();
                break;
            case 5:
                // Scene 5 waits for fadeState 2. Any key sets fadeState to 1 in handleKeyPress;
                // afterwards the game returns to scene 3 with level 0 and the cached resource
                // dropped.
                if (fadeState == 2) {
                    switchScene(3);
                    pendingSub = 0;
                    Assets.cachedResource = null;
                    
                    Renderer.setLevel(0);
                    System.gc();
                    MusicPlayer.playTrack(3);
                }
                break;
            case 6:
            case 11:
                updateSlots();
                break;
            case 7:
                Cutscene.updateCutscene();
                break;
        }
        if (fadeState == 0) {
            if (dialogResult == 2) {
                frameCount += 10;
            } else {
                frameCount += 2;
            }
        }
        frameCount2++;
    }

    void updateSlots() {
        for (int i = 0; i < cartoons[0].length; i++) {
            if (cartoons[0][i].alive) {
                if (dialogResult == 10) {
                    cartoons[0][i].tickFrame();
                } else {
                    cartoons[0][i].tickFrame();
                }
            }
            if (cartoons[1][i].alive) {
                cartoons[1][i].tickFrame();
            }
        }
    }

    private void updateScroll2() {
        scrollY++;
        // The credits end when scrollY reaches lines × height + 220. The last line is then at -12
        // - height, above the visible band.
        if (scrollY >= creditLines.length * smallFont.getHeight() + 220) {
            switchScene(3);
            pendingSub = 0;
            MusicPlayer.playTrack(3);
        }
    }
    
    public void handleKeyPress(int key, int code) {
        switch (dialogResult) {
            case 2:
                Items.handleKey(key);
                break;
            case 3:
                Items.handleShopKey(key);
                keyReleased(key);
                break;
            case 5:
                // A key starts the fade only while fadeState is 0, so repeated keys do not restart
                // it.
                if (key != 0 && fadeState == 0) {
                    fadeState = 1;
                    fadingIn = true;
                }
                break;
            case 13:
                if (key != 0) {
                    // returnToMap takes precedence over a pending task and is cleared, so it acts
                    // once.
                    if (Monster2.returnToMap) {
                        dialogResult = 1;
                        nextScene2 = 4;
                        Monster2.returnToMap = false;
                        break;
                    }
                    if (GameState.isTaskPending()) {
                        GameState.setTaskPending(false);
                        setScreen(10);
                    }
                }
                break;
            case 19:
                switch (key) {
                    case 0:
                        break;
                    default:
                        dialogResult = 1;
                        break;
                }
                keyReleased(key);
                break;
            case 0:
            case 1:
                // On level 1, keys are ignored while achievement entry 0 is still -1.
                if (Renderer.getLevel() == 1 && Achievements.unlocks[0] ==
                    -1) {
                    return;
                }
                onKey(key, code);
                break;
            case 6:
            case 11:
                handleAction(key);
                keyReleased(key);
                break;
            case 7:
                Cutscene.handleCutsceneKey(key);
                keyReleased(key);
                break;
            case 16:
                if (key == 5) {
                    setScreen(0);
                }
                keyReleased(key);
                break;
            case 17:
                handleRestKey(key);
                keyReleased(key);
                break;
            case 18:
                handleDialogKey(key);
                keyReleased(key);
                break;
            case 15:
                if (key != 0) {
                    setScreen(10);
                }
                keyReleased(key);
                break;
            case 9:
                if (key == 7) {
                    setScreen(1);
                }
                break;
        }
    }

    public void onIdle2() {
    }

    void startNewGame() {
        // Game data is reset before the party is placed and the data files are read.
        resetGameData();
        players[0].setSpawn(35, 100, 2, 100);
        heroes[0].init(31, 0,
            enemySpawnData[0], enemySpawnData[1],
            1, 0, 150, 150, 100, 100,
            0, 10, 0, 8, 20, 2, 20);

        heroes[1].init(32, 0,
            enemySpawnData[2], enemySpawnData[3],
            5, 0, 250, 250, 120, 120,
            0, 15, 0, 5, 10, 1, 10);

        heroes[2].init(33, 0,
            enemySpawnData[4], enemySpawnData[5],
            10, 0, 300, 300, 200, 200,
            0, 20, 0, 6, 10, 1, 10);
        Hero.initState();
        Assets.counters[0] = 1;
        assets.readSkipFile();
        assets.readRoleFile();
        assets.readActorFrames();
        assets.readEffectFile();
        battleMode = 1;
        stageId = 50;
        Renderer.levelNumber = 6;

    }

    static void resetGameData() {
        startTimer();
        Assets.saveSlot = 0;
        // Fresh tables replace any earlier contents: 7 × 5 traps, 26 × 6 saves, 104 item states
        // and 19 quest states.
        Monster2.trapTable = new int[7][5];
        Monster2.saveTable = new short[26][6];
        Monster2.saveCount = 0;
        Monster2.itemState = new short[104];
        GameState.questStates = null;
        GameState.questStates = new byte[19];
        GameState.setCurrentQuest(0);
        GameState.setProgress(0);

        for (int index = 0; index < 2; index++)
            Assets.actorImages[index] = null;

    }

    static void returnToTitle() {
        Achievements.reset();
        Assets.clearFightImages();
        Assets.clearMenuImages();

        dialogResult = 0;
        switchScene(4);
    }

    void drawIntro(Graphics g) {
        g.setClip(0, 0, (176), (208));

        Items.frameCounter++;

        g.drawImage(Assets.menuPanels[0], 0, 0, 20);

        // Panel 1 blinks: it is drawn only when the roll is below 8 of 16. Anchor 17 is HCENTER |
        // TOP.
        if (Items.randomRoll(16) < 8) {
            g.drawImage(Assets.menuPanels[1], 88, 178, 17);
        }

    }
    
    
    public void drawSplash(Graphics g) {
        g.setClip(0, 0, (176), (208));
        g.setColor(0);
        g.fillRect(0, 0, (176), (208));
        // (208) - h >> 1 parses as (208 - h) >> 1, which centres the image vertically.
        g.drawImage(Assets.musicImages[0], (176) >> 1,
            (208) - Assets.musicImages[0].getHeight() >> 1,
            Graphics.HCENTER | Graphics.TOP);
        // musicImages[1] holds two halves side by side. The left half goes to the bottom-left
        // corner and the right half to the bottom-right, each 2 px from the edges.
        Assets.drawImageClipped(g, 0, 0, Assets.musicImages[1].getWidth() / 2,
            Assets.musicImages[1].getHeight(), 2,
            (208) - Assets.musicImages[1].getHeight() - 2,
            Assets.musicImages[1]);
        Assets.drawImageClipped(g, Assets.musicImages[1].getWidth() / 2, 0,
            Assets.musicImages[1].getWidth() / 2,
            Assets.musicImages[1].getHeight(),
            (176) - Assets.musicImages[1].getWidth() / 2 - 2,
            (208) - Assets.musicImages[1].getHeight() - 2,
            Assets.musicImages[1]);
    }
    

    static int menuSelection;
    void drawMainMenu(Graphics g) {
        int itemSpacing = 40;
        int menuTop = 50;
        g.setClip(0, 0, (176), (208));

        Items.frameCounter++;
        g.drawImage(Assets.backImage, (176) >> 1,
            (208) >> 1,
            Graphics.HCENTER | Graphics.VCENTER);

        // Only the lower half of digitImages[1] is drawn, at the top of the screen.
        Assets.drawImageClipped(g, 0,
            Assets.digitImages[1].getHeight() / 2,
            Assets.digitImages[1].getWidth(),
            Assets.digitImages[1].getHeight() / 2,
            ((176) - Assets.digitImages[1].getWidth()) / 2, 0,
            Assets.digitImages[1]);
        g.drawImage(Assets.levelImages[1], 88, 3, Graphics.HCENTER | Graphics.TOP);

        for (int index = 0; index < 3; index++) {
            g.drawImage(Assets.levelImages[0], (176) >> 1,
                menuTop + index * itemSpacing,
                Graphics.HCENTER | Graphics.TOP);

            // levelImages[2] is cut into six equal rows. Rows 0-2 are the item labels; rows 3-5
            // are drawn over the selected item when randomRoll(10) is below 5, which makes it
            // flash.
            Assets.drawImageClipped(g, 0,
                index * Assets.levelImages[2].getHeight() / 6,
                Assets.levelImages[2].getWidth(),
                Assets.levelImages[2].getHeight() / 6,
                ((176) - Assets.levelImages[2].getWidth()) >> 1,
                menuTop + 4 + index * itemSpacing,
                Assets.levelImages[2]);

            if (menuSelection == index && Items.randomRoll(10) < 5) {
                Assets.drawImageClipped(g, 0,
                    (3 + menuSelection) * Assets.levelImages[2].getHeight() /
                    6,
                    Assets.levelImages[2].getWidth(),
                    Assets.levelImages[2].getHeight() / 6,
                    ((176) - Assets.levelImages[2].getWidth()) >> 1,
                    menuTop + 4 + menuSelection * itemSpacing,
                    Assets.levelImages[2]);
            }
        }

        drawKeyHints(g, 0);
    }

    public void onShow() {
    }

    /**
     * Only keys 5 and 6 act: 5 turns music on at volume 60, and 6 turns it off with volume 0. Both
     * then go to scene 10.
     */
    public void toggleSound(int key) {
        switch (key) {
            case 5:
                MusicPlayer.musicEnabled = true;
                MusicPlayer.volume = 60;

                MusicPlayer.playTrack(-1);
                switchScene(10);
                break;
            case 6:
                MusicPlayer.musicEnabled = false;
                MusicPlayer.volume = 0;

                switchScene(10);
                break;
        }
    }

    void handleMenuChoice(int key) {
        switch (key) {
            case 1:
                // Bounds 0 and 2 match the three items drawn by drawMainMenu.
                menuSelection = Assets.cycleDownFrom(0, 2, menuSelection);
                break;
            case 2:
                menuSelection = Assets.cycleUpFrom(0, 2, menuSelection);
                break;
            case 5:
                switchScene(11);
                break;
            case 6:
                menuSelection = 0;
                switchScene(3);
                break;
        }
    }

    void updateBossPhase(int mode) {
        // Work happens only once bossTimer reaches 60, and the timer is reset to 0. bossReady is
        // set and consumed in the same call, so each trigger advances one phase: phase 0 loads the
        // boss stage and goes to scene 5, and phase 1 goes to scene 9.
        if (bossTimer >= 60) {
            bossReady = true;
            bossTimer = 0;
            int fid = 0;
            // fid rises after each load step, so the printed value names the last step that
            // finished before an exception.
            try {
                if (bossReady && bossPhase == 0) {
                    bossReady = false;
                    bossPhase = 1;

                    battleMode = 1;
                    stageId = 27;
                    Renderer.levelNumber = 10;
                    Assets.readIndexArrays(1);
                    fid = 1;
                    Assets.readStringArray(2);
                    fid = 2;
                    Assets.equipNames = Assets.readEquipNames(1);
                    fid = 3;
                    assets.readActorFrames();
                    fid = 4;
                    assets.readRoleFile();
                    fid = 5;
                    assets.readEffectFile();
                    fid = 6;
                    unitCount = 4;
                    heroes[0].init(31, 0, enemySpawnData[0],
                        enemySpawnData[1], 60, 0, 9999, 9999, 1000, 1000,
                        100, 200, 0, 10, 300, 45, 150);
                    fid = 7;
                    heroes[1].init(32, 1, enemySpawnData[2],
                        enemySpawnData[3], 60, 0, 9999, 9999, 1000, 1000,
                        100, 250, 0, 7, 3, 40, 100);

                    heroes[2].init(33, 2, enemySpawnData[4],
                        enemySpawnData[5], 100, 0, 9999, 9999, 1000, 1000,
                        100, 150, 0, 8, 8, 35, 180);
                    fid = 8;

                    switchScene(5);
                    System.gc();

                } else if (bossReady && bossPhase == 1) {
                    bossPhase = 0;
                    bossReady = false;

                    switchScene(9);
                    System.gc();
                }
            } catch (Exception e) {
                System.out.println("open FIght error " + e + "   bug   === " +
                    fid);
            }
        }
    }
    
}
