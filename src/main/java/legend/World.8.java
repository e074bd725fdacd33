package legend;

import app.sms.SmsListener;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// One part of the World class: draw ordering, world drawing and updating, trigger checks,
// stage unlocks and key handling. The remaining members are declared in the other parts.
public class World extends Canvas implements Runnable, TrapConstants, SmsListener {
    public static final int KEY_NONE = -5;
    int keyCode;
    static int sceneMode;
    static int dialogResult;
    static int menuCursor;
    static String message = "\u63d0\u793a\u4fe1\u606f";
    static int timer;
    static Chaser[] players = new Chaser[1];
    static BattleUnit[] heroes = new BattleUnit[3];
    static Chaser player = new Chaser();
    static NpcWalker[][] cartoons = new NpcWalker[2][15];
    static NpcWalker activeEntity;
    static ActionSprite effectPool = new ActionSprite();
    static Trap[] monsters;
    /**
     * Each row is {kind, index, sort y}; kind is 1 for party, 2 and 3 for the two NPC rows, 4 for
     * monsters.
     */
    static int[][] drawQueue = new int[50][3];
    static int drawCount;
    static int busyState;
    static int frameCount = 0;
    static int blinkCount;
    static byte fadeState;
    static int frame = 0;
    static int blinkFrame = 0;
    static int frameCounter = 0;
    static int[] partyOrder;
    static int spacing = -5;
    static boolean grantBonus2;
    static boolean grantBonus3;
    static boolean grantBonus4;
    static boolean panelAOpen;
    static final byte FADE_DONE = 3;
    static final byte FADE_HALF = 6;
    static int unitCount;
    /**
     * x, y pairs for heroes 0 to 2, read by the menu key.
     */
    static int[] enemySpawnData = {145, 146, 152, 115, 152, 177};
    static int pendingAction = -1;

    // Sorts the draw queue by its y column so that lower sprites are drawn later.
    void sortEvents(int count) {
        drawCount = count;
        // Reads drawQueue[j + 1] with j up to count - 2, so count must not exceed the 50 rows.
        for (int i = count; --i >= 0;) {
            for (int j = 0; j < i; j++) {
                // Sorts ascending on column 2, swapping only on strict greater, so equal y values
                // keep their order. An entry whose kind is 0 is never moved by its own comparison.
                if (drawQueue[j][0] != 0 && drawQueue[j][2] > drawQueue[j + 1][2]) {
                    int[] spr = new int[3];
                    spr[0] = drawQueue[j][0];
                    spr[1] = drawQueue[j][1];
                    spr[2] = drawQueue[j][2];
                    drawQueue[j][0] = drawQueue[j + 1][0];
                    drawQueue[j + 1][0] = spr[0];
                    drawQueue[j][1] = drawQueue[j + 1][1];
                    drawQueue[j + 1][1] = spr[1];
                    drawQueue[j][2] = drawQueue[j + 1][2];
                    drawQueue[j + 1][2] = spr[2];
                }
            }
        }
    }

    void buildEventList() {
        int i = 0;
        for (int j = 0; j < unitCount; j++) {
            setDrawEntry(i, 1, j, players[j].y);
            i++;
        }
        for (int j = 0; j < cartoons[0].length; j++) {
            // Every NPC slot in both rows is dereferenced, so none may be null.
            if (cartoons[0][j].alive) {
                setDrawEntry(i, 2, j, cartoons[0][j].y);
                i++;
            }
            if (cartoons[1][j].alive) {
                setDrawEntry(i, 3, j, cartoons[1][j].y);
                i++;
            }
        }
        if (monsters != null) {
            for (int j = 0; j < monsters.length; j++) {
                if (monsters[j] != null && monsters[j].alive) {
                    // Monsters sort by their top edge (y - height) and the others by their bottom
                    // y.
                    setDrawEntry(i, 4, j, monsters[j].y - monsters[j].height);
                    i++;
                }
            }
        }
        sortEvents(i);
    }

    static void setPartySize(int count) {
        // Only counts 1 to 4 set an order. Example: 3 gives {1, 2, 0}, and members stand at
        // offsets 0, -5 and -10.
        switch (count) {
            case 1:
                partyOrder = new int[]{0};
                break;
            case 2:
                partyOrder = new int[]{1, 0};
                break;
            case 3:
                partyOrder = new int[]{1, 2, 0};
                break;
            case 4:
                partyOrder = new int[]{1, 2, 3, 0};
                break;
        }
        unitCount = count;
        players = new Chaser[count];
        // Saved member states are cleared every time the party size changes.
        Chaser.savedStates = new int[20][4];
        for (int i = 0; i < players.length; i++) {
            players[i] = new Chaser(partyOrder[i], spacing * i);
        }
    }

    void drawEvents(Graphics g) {
        buildEventList();
        for (int i = 0; i < drawCount; i++) {
            switch (drawQueue[i][0]) {
                case 1:
                    if (!player.alive) {
                        // In these dialog states the followers also act() here, and the leader is
                        // painted again after each of them.
                        if (dialogResult == 10 || dialogResult == 11 || dialogResult == 15) {
                            if (drawQueue[i][1] == 1 || drawQueue[i][1] == 2 || drawQueue[i][1] == 3) {
                                players[drawQueue[i][1]].paint(g);
                                players[drawQueue[i][1]].act();
                            }
                            players[0].paint(g);
                        } else {
                            players[drawQueue[i][1]].renderFrame(g);
                        }
                    }
                    break;
                case 2:
                    cartoons[0][drawQueue[i][1]].paint(g);
                    // The NPC blinks while it is the current quest step's target. Step type 0
                    // matches column 3 of the current step, and type 1 matches column 4 and also
                    // needs conditionMet(). Type 2 matches column 3 of the next step, so a type 2
                    // step needs a row after it in stepTargets.
                    if (Quest.currentStep() < Quest.stepTypes.length && ((Quest.stepTypes[Quest.currentStep()] == 0 && cartoons[0][drawQueue[i][1]].auxValue == Quest.stepTargets[Quest.currentStep()][3]) || (Quest.stepTypes[Quest.currentStep()] == 1 && cartoons[0][drawQueue[i][1]].auxValue == Quest.stepTargets[Quest.currentStep()][4] && Quest.conditionMet()) || (Quest.stepTypes[Quest.currentStep()] == 2 && cartoons[0][drawQueue[i][1]].auxValue == Quest.stepTargets[Quest.currentStep() + 1][3]))) {
                        frame++;
                        if (frame == 5) {
                            blinkFrame = 1;
                        } else if (frame == 10) {
                            blinkFrame = 0;
                            frame = 0;
                        }
                    }
                    break;
                case 3:
                    cartoons[1][drawQueue[i][1]].paint(g);
                    break;
                case 4:
                    monsters[drawQueue[i][1]].drawTrap(g);
                    break;
            }
        }
    }

    public void renderFrame(Graphics g) {
        try {
            MapView.renderMap(g);
            if (CapitalAssets.isCapitalLevel(MapView.getSelectedCell())) {
                CapitalAssets.drawBorderTiles(g);
            }
            MapView.drawOverlayTiles(g);
            // Sorted sprites come after the map layers. The transformed player comes after them
            // and the HUD, so it stays on top of every sorted sprite.
            drawEvents(g);
            MapView.drawAnimatedOverlay(g);
            MapView.animTick++;
            frameCounter++;
            Achievements.drawBanner(g);
            Trap.drawCoinBag(g);
            drawIndicator(g);
            drawTimer(g);
            if (player.alive) {
                // Shadow under the transformed player
                g.setColor(0);
                // animSet 8 gets a 24 by 12 ellipse. The five listed sets get no shadow, and all
                // the rest get a 15 pixel wide shape from y - 2 to y + 2.
                if (player.animSet == 8) {
                    g.fillArc(MapView.toScreenX(player.x - 12), MapView.toScreenY(player.y - 6), 24, 12, 0, 360);
                } else if (player.animSet != 40 && player.animSet != 28 && player.animSet != 29 && player.animSet != 10 && player.animSet != 47) {
                    g.drawLine(MapView.toScreenX(player.x - 4), MapView.toScreenY(player.y - 2), MapView.toScreenX(player.x + 4), MapView.toScreenY(player.y - 2));
                    g.drawLine(MapView.toScreenX(player.x - 6), MapView.toScreenY(player.y - 1), MapView.toScreenX(player.x + 6), MapView.toScreenY(player.y - 1));
                    g.drawLine(MapView.toScreenX(player.x - 7), MapView.toScreenY(player.y), MapView.toScreenX(player.x + 7), MapView.toScreenY(player.y));
                    g.drawLine(MapView.toScreenX(player.x - 6), MapView.toScreenY(player.y + 1), MapView.toScreenX(player.x + 6), MapView.toScreenY(player.y + 1));
                    g.drawLine(MapView.toScreenX(player.x - 4), MapView.toScreenY(player.y + 2), MapView.toScreenX(player.x + 4), MapView.toScreenY(player.y + 2));
                }
                player.drawSprite(g);
            }
            drawPanelA(g);
            drawPanelB(g);
            Achievements.drawPopup(g);
            WeatherEffects.drawSparks(g);
            if ((MapView.getSelectedCell() >= 26 && MapView.getSelectedCell() <= 30) || (MapView.getSelectedCell() >= 43 && MapView.getSelectedCell() <= 48)) {
                WeatherEffects.drawRain(g, 16777215);
            }
            drawCounter(g);
        } catch (Exception er) {
            System.out.println(" game world draw err: " + er);
        }
    }

    static void drawIndicator(Graphics g) {
        // The assignment runs on every call, so activeEntity always holds this frame's nearby NPC;
        // command 5 in handleCommand acts on it. The prompt shows for a triggered nearby monster,
        // or for a found, colliding NPC outside sceneMode 10.
        if (((activeEntity = findNearbyNpc()) == null || !checkCollision(false) || sceneMode == 10) && !isMonsterNearby()) {
            return;
        }
        blinkCount++;
        if (blinkCount == 5) {
            blinkFrame = 1;
        } else if (blinkCount == 10) {
            blinkFrame = 0;
            blinkCount = 0;
        }
        MapView.drawImageFrame(g, (players[0].x - MapView.cameraX) - 6, (players[0].y - MapView.cameraY) - 40, 15, 14, blinkFrame, ResourceLoader.pressImage);
    }

    static boolean isMonsterNearby() {
        if (monsters != null) {
            for (int i = 0; i < monsters.length; i++) {
                // Unlike buildEventList, this dereferences every slot, so monsters may hold no
                // null entry here.
                if ((monsters[i].animSet == 0 || monsters[i].animSet == 5 || monsters[i].animSet == 13 || (monsters[i].animSet == 17 && monsters[i].state == 0)) && monsters[i].kind != 4 && monsters[i].kind != 5 && monsters[i].triggered) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    static void updateGame2() {
        try {
            if (busyState == 0) {
                if (!player.alive) {
                    if (players[0] != null) {
                        players[0].act();
                    }
                } else {
                    updateCursor();
                }
                updateMonsters();
                // NPCs stay frozen while dialogResult is 12 or 13.
                if (dialogResult != 13 && dialogResult != 12) {
                    for (int i = 0; i < cartoons[0].length; i++) {
                        if (cartoons[0][i].alive) {
                            cartoons[0][i].updateNpc();
                        }
                        if (cartoons[1][i].alive) {
                            cartoons[1][i].updateNpc();
                        }
                    }
                }
            }
            if (dialogResult == 10 || dialogResult == 11) {
                Achievements.showAlert();
            }
            if (dialogResult == 12) {
                Achievements.hideAlert();
            }
            // The pending dialogue waits until nothing is busy and is cleared after starting, so
            // it fires once.
            if (busyState == 0 && pendingAction != -1) {
                startDialogue(1, pendingAction);
                setScreen(6);
                pendingAction = -1;
            }
            if (fadeState == 2 && MapView.getSelectedCell() == 62) {
                setScreen(4);
                // Moving to state 3 keeps this switch from repeating on later ticks.
                fadeState = 3;
            }
            updateTimer();
            // Runs last, so it sees positions already moved this tick.
            checkStageUnlocks();
        } catch (Exception er) {
            System.out.println(" game word update er : " + er);
        }
    }

    private static void updateCursor() {
        player.tickFrame();
        // Triggers are checked before clamping, against the predicted position.
        checkTriggers();
        if (player.x < player.width) {
            player.x = player.width;
        }
        // Tiles are 16 pixels. Example: 40 columns clamp x to at most 640.
        if (player.x > MapView.mapTiles[0].length * 16) {
            player.x = MapView.mapTiles[0].length * 16;
        }
        if (player.y < player.height) {
            player.y = player.height;
        }
        if (player.y > MapView.mapTiles.length * 16) {
            player.y = MapView.mapTiles.length * 16;
        }
    }

    private void handleCommand(int cmd, int step) {
        switch (cmd) {
            case 1:
                player.tryTriggers();
                // When dialogResult is 6 after the trigger check, the player is pushed back by
                // step, opposite to the requested direction, and does not move forward.
                if (dialogResult != 6) {
                    player.moveBy(0, -step, 0);
                    player.frameOffset = 0;
                    return;
                } else {
                    player.y += step;
                    return;
                }
            case 2:
                player.tryTriggers();
                if (dialogResult != 6) {
                    player.moveBy(0, step, 1);
                    player.frameOffset = 1;
                    return;
                } else {
                    player.y -= step;
                    return;
                }
            case 3:
                player.tryTriggers();
                if (dialogResult != 6) {
                    player.moveBy(-step, 0, 2);
                    player.frameOffset = 2;
                    return;
                } else {
                    player.x += step;
                    return;
                }
            case 4:
                player.tryTriggers();
                if (dialogResult != 6) {
                    player.moveBy(step, 0, 3);
                    player.frameOffset = 3;
                    return;
                } else {
                    player.x -= step;
                    return;
                }
            case 5:
                updateEntity(activeEntity);
                return;
            default:
                return;
        }
    }

    // Box test of the player against an object anchored at its bottom centre.
    static boolean collides(int ox, int oy, int ow, int oh, boolean usePrediction) {
        // The player's box is bottom-centred, like the object's. Example: x 100, y 50, width 10,
        // height 10 gives x 95 to 105 and y 40 to 50.
        int ml = player.x - (player.width >> 1);
        int mt = player.y - player.height;
        int mw = player.width;
        int mh = player.height;
        int ol = ox - (ow >> 1);
        int ot = oy;
        // Edges that touch count as a hit. With usePrediction the player's box is moved by velX
        // and velY first, so the test is made against next tick's position.
        return ml + (usePrediction ? player.velX : 0) <= ol + ow && ml + mw + (usePrediction ? player.velX : 0) >= ol && mt + (usePrediction ? player.velY : 0) <= ot && mt + mh + (usePrediction ? player.velY : 0) >= ot - oh;
    }

    static void checkTriggers() {
        if (monsters == null) {
            return;
        }
        for (int i = 0; i < monsters.length; i++) {
            // Only monsters with animSet 16 end the transformation on contact.
            if (monsters[i] != null && collides(monsters[i].x, monsters[i].y, monsters[i].width, monsters[i].height, true) && monsters[i].animSet == 16) {
                moveHeroToCursor();
            }
        }
    }

    private static void checkStageUnlocks() {
        // No unlocks are checked while resources load. Each unlock is guarded by its -1 slot, so
        // it happens once. Where a cell has two checks, one reads the leader and the other the
        // transformed player.
        if (ResourceLoader.loading) {
            return;
        }
        if (MapView.getSelectedCell() == 1) {
            if (Achievements.unlocked[0] == -1) {
                Achievements.unlock(0);
            }
            if ((players[0].x != 478 || players[0].y != 278 && !player.alive) && Achievements.unlocked[1] == -1) {
                Achievements.unlock(1);
            }
        }
        if (MapView.getSelectedCell() == 5 && (players[0].x != 365 || players[0].y != 243 && !player.alive) && Achievements.unlocked[2] == -1) {
            Achievements.unlock(2);
        }
        if (MapView.getSelectedCell() == 7) {
            if ((players[0].x != 533 || players[0].y != 330 && !player.alive) && Achievements.unlocked[3] == -1) {
                Achievements.unlock(3);
            }
            if (player.x != 533 && player.y != 330 && player.alive && Achievements.unlocked[3] == -1) {
                Achievements.unlock(3);
            }
        }
        if (MapView.getSelectedCell() == 12) {
            if (players[0].x >= 212 && players[0].y >= 76 && players[0].y <= 264 && !player.alive && Achievements.unlocked[4] == -1) {
                Achievements.unlock(4);
            }
            if (player.x > 212 && player.y > 76 && player.y <= 264 && player.alive && Achievements.unlocked[4] == -1) {
                Achievements.unlock(4);
            }
        }
        if (MapView.getSelectedCell() == 7 && unitCount == 3 && Achievements.unlocked[6] == -1) {
            Achievements.unlock(6);
        }
        if (MapView.getSelectedCell() == 13 && (players[0].x != 533 || players[0].y != 330 && !player.alive) && Achievements.unlocked[7] == -1) {
            Chaser.resetPositions();
            Achievements.unlock(7);
        }
        if (MapView.getSelectedCell() == 18 && Achievements.unlocked[9] == -1) {
            Achievements.unlock(9);
        }
        if (MapView.getSelectedCell() == 19 && Achievements.unlocked[11] == -1) {
            Achievements.unlock(11);
        }
        if (MapView.getSelectedCell() == 24) {
            if (players[0].x <= 236 && players[0].y >= 170 && !player.alive && Achievements.unlocked[12] == -1) {
                Chaser.resetPositions();
                Achievements.unlock(12);
            }
            if (player.x < 236 && player.y > 170 && player.alive && Achievements.unlocked[12] == -1) {
                Achievements.unlock(12);
            }
        }
        if (MapView.getSelectedCell() == 19 && unitCount == 4 && Achievements.unlocked[14] == -1) {
            Achievements.unlock(14);
        }
        if (MapView.getSelectedCell() == 25 && Achievements.unlocked[15] == -1) {
            Achievements.unlock(15);
        }
        if (MapView.getSelectedCell() == 30 && Achievements.unlocked[16] == -1) {
            Achievements.unlock(16);
        }
        if (MapView.getSelectedCell() == 31 && Achievements.unlocked[18] == -1) {
            Achievements.unlock(18);
        }
        if (MapView.getSelectedCell() == 36) {
            if (players[0].x >= 228 && players[0].y > 87 && players[0].y < 252 && !player.alive && Achievements.unlocked[19] == -1) {
                Achievements.unlock(19);
            }
            if (player.x >= 228 && player.y >= 87 && player.y < 252 && player.alive && Achievements.unlocked[19] == -1) {
                Achievements.unlock(19);
            }
        }
        if (MapView.getSelectedCell() == 37 && Achievements.unlocked[21] == -1) {
            Achievements.unlock(21);
        }
        if (MapView.getSelectedCell() == 41 && Achievements.unlocked[22] == -1) {
            Achievements.unlock(22);
        }
        if (MapView.getSelectedCell() == 43 && Achievements.unlocked[24] == -1) {
            Achievements.unlock(24);
        }
        if (MapView.getSelectedCell() == 48 && (((player.x < 240 && player.alive) || (players[0].x < 240 && !player.alive)) && Achievements.unlocked[25] == -1)) {
            Achievements.unlock(25);
        }
        if (MapView.getSelectedCell() == 49 && Achievements.unlocked[27] == -1) {
            Achievements.unlock(27);
        }
        if (MapView.getSelectedCell() == 56 && Achievements.unlocked[28] == -1) {
            Achievements.unlock(28);
        }
    }

    static void moveHeroToCursor() {
        // Ends a transformation, and does nothing if none is active. The leader takes the player's
        // spot so the party resumes where the transformed sprite stood.
        if (player.alive) {
            players[0].x = player.x;
            players[0].y = player.y;
            player.alive = false;
            Chaser.resetPositions();
        }
    }

    // Every 50 frames, each ally regains a tenth of its maximum, capped at the maximum.
    static void regenAllies() {
        // Only runs in dialogResult 0, on frame counts divisible by 50, including 0.
        if (dialogResult != 0 || frameCount % 50 != 0) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            // Example: max 120 and value 100 give 112, then 120. A value above the max is set to
            // the max.
            heroes[i].moveTimer = heroes[i].moveTimer < heroes[i].actionCount ? heroes[i].actionCount - heroes[i].moveTimer > heroes[i].actionCount / 10 ? heroes[i].moveTimer + (heroes[i].actionCount / 10) : heroes[i].actionCount : heroes[i].actionCount;
            heroes[i].hp = heroes[i].hp < heroes[i].attackPower ? heroes[i].attackPower - heroes[i].hp > heroes[i].attackPower / 10 ? heroes[i].hp + (heroes[i].attackPower / 10) : heroes[i].attackPower : heroes[i].attackPower;
        }
    }

    public void onKey(int key, int globalQuantifier) {
        if (panelAOpen) {
            return;
        }
        // Keys are ignored while panel A is open, during a fade, or while busy.
        if (fadeState != 0 || busyState != 0) {
            return;
        }
        switch (key) {
            case 5:
                // The menu opens only when keyCode is -6.
                if (keyCode != -6) {
                    return;
                }
                ResourceLoader.menuIndex = 0;
                menuCursor = 0;
                frameCount = 0;
                timer = 1;
                WeatherEffects.effectActive = false;
                if (Quest.currentStep() < Quest.stepTargets.length) {
                    for (int i = 0; i < Chaser.shortSlots.length; i++) {
                        if (Quest.stepItems[Quest.currentStep()][0] == 1 && Chaser.shortSlots[i][0] == Quest.stepItems[Quest.currentStep()][1]) {
                            Quest.collect(Chaser.shortSlots[i][4]);
                        }
                    }
                }
                if (unitCount > 1) {
                    Effects.setMenuCursor(0);
                    for (int i = 0; i < heroes.length; i++) {
                        // The first unitCount - 1 heroes are placed at x, y pairs from
                        // enemySpawnData; e.g. hero 1 goes to (152, 115). The rest are disabled.
                        if (i < unitCount - 1) {
                            heroes[i].init(31 + i, i, enemySpawnData[i * 2], enemySpawnData[(i * 2) + 1], heroes[i].decayStep, heroes[i].turnTimer, heroes[i].moveTimer, heroes[i].actionCount, heroes[i].hp, heroes[i].attackPower, heroes[i].defense, heroes[i].speed, heroes[i].level, heroes[i].gaugeStep, heroes[i].hitCount, heroes[i].itemCount, heroes[i].skillCooldown);
                        } else {
                            heroes[i].alive = false;
                        }
                    }
                } else {
                    Effects.setMenuCursor(3);
                }
                setScreen(2);
                return;
            case 7:
                if (unitCount >= 3) {
                    if (grantBonus3) {
                        // Not available from cell 55 on. Costs 60 of hero 1's hp and sends the
                        // leader to (284, 240).
                        if (MapView.getSelectedCell() >= 55) {
                            return;
                        }
                        if (heroes[1].hp >= 60) {
                            heroes[1].takeDamage(60);
                            for (int i = 0; i < CapitalAssets.LEVEL_IDS.length; i++) {
                                // Snaps the cell back to a LEVEL_IDS entry lying 1 to 5 below it;
                                // if several match, the last one wins. Example: an id of 20 and
                                // cell 23 give cell 20.
                                if (MapView.getSelectedCell() - CapitalAssets.LEVEL_IDS[i] < 6 && MapView.getSelectedCell() > CapitalAssets.LEVEL_IDS[i]) {
                                    MapView.setSelectedCell(CapitalAssets.LEVEL_IDS[i]);
                                }
                            }
                            switchScene(4);
                            players[0].x = 284;
                            players[0].y = 240;
                            moveHeroToCursor();
                            Chaser.resetPositions();
                            return;
                        }
                        message = "\u9b54\u6cd5\u4e0d\u8db3";
                        setScreen(19);
                        return;
                    }
                    requestTransition(3, 1);
                    return;
                }
                return;
            case 9:
                // Rotate the party order by one
                int temp = partyOrder[0];
                // Rotates left. Example: {1, 2, 0} becomes {2, 0, 1}, and each member's animSet
                // follows the new order.
                for (int i = 0; i < partyOrder.length && i != partyOrder.length - 1; i++) {
                    partyOrder[i] = partyOrder[i + 1];
                }
                partyOrder[partyOrder.length - 1] = temp;
                for (int i = 0; i < players.length; i++) {
                    players[i].animSet = partyOrder[i];
                }
                return;
            case 11:
                // Needs four members and no running effect. Costs 100 of hero 2's hp and sets
                // every hero's defense to 100.
                if (unitCount == 4 && !WeatherEffects.effectActive) {
                    if (grantBonus4) {
                        if (heroes[2].hp >= 100) {
                            heroes[2].takeDamage(100);
                            WeatherEffects.startEffect();
                            for (int i = 0; i < heroes.length; i++) {
                                heroes[i].defense = 100;
                            }
                            return;
                        }
                        message = "\u9b54\u6cd5\u4e0d\u8db3";
                        setScreen(19);
                        return;
                    }
                    requestTransition(4, 1);
                    return;
                }
                return;
            case 12:
                // Toggles the transformation. It waits until the previous effect sprite has
                // finished and needs at least two members.
                if (!effectPool.alive && unitCount >= 2) {
                    if (!grantBonus2) {
                        requestTransition(2, 1);
                        return;
                    }
                    if (!player.alive) {
                        if (heroes[0].hp < 50) {
                            message = "\u9b54\u6cd5\u4e0d\u8db3";
                            setScreen(19);
                            return;
                        }
                        for (int i = 0; i < monsters.length; i++) {
                            monsters[i].triggered = false;
                        }
                        int[] skills = new int[]{4, 5, 8, 9, 10, 25, 28, 29, 36, 40};
                        // The index must stay below skills.length.
                        int skill = skills[ResourceLoader.randomInt(0, skills.length)];
                        player.alive = true;
                        player.animSet = skill;
                        heroes[0].takeDamage(50);
                        ResourceLoader.loadTransform(skill);
                        player.x = players[0].x;
                        player.y = players[0].y;
                        player.frame = 0;
                        // The leader is parked off the map at (-10, -10) while the 10 by 10
                        // transformed player stands in its place.
                        players[0].x = -10;
                        players[0].y = -10;
                        player.state = 1;
                        player.width = 10;
                        player.height = 10;
                        if (activeEntity != null) {
                            activeEntity.setBusy(false);
                        }
                        ActionSprite.restartAt(effectPool, 16, player.x, player.y - 10);
                        return;
                    }
                    // Turning back is refused unless the player's predicted bounds can be placed.
                    if (!ResourceLoader.canPlace(player.getBounds(true))) {
                        return;
                    }
                    moveHeroToCursor();
                    ActionSprite.restartAt(effectPool, 16, player.x, player.y - 10);
                    return;
                }
                return;
            default:
                // Each move key steps 8 pixels. The transformed player moves directly; otherwise
                // the leader takes the command.
                int s = 8;
                if (player.alive) {
                    handleCommand(globalQuantifier, s);
                    return;
                } else {
                    players[0].applyCommand(globalQuantifier);
                    return;
                }
        }
    }
}
