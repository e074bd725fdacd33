package legend;

import app.sms.SmsListener;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏场景类，负责游戏的主逻辑、游戏渲染
 */
// 游戏实现Canvas画布类
public class World extends Canvas implements Runnable, GameListener, SmsListener {
    // 关卡场景
    static int nextScene2;
    // 子场景
    static int pendingSub;
    // 战斗状态
    static int battleState;
    // 战斗结局
    static int outcome;
    // 菜单索引
    static int menuCursor;
    // 列索引
    static int cursorRow;
    // 状态计时
    static int timer;
    static Chaser[] players = new Chaser[1];
    // 战斗英雄数组
    static BattleUnit[] heroes = new BattleUnit[3];
    // 敌人数组
    static BattleActor[] enemies = new BattleActor[3];
    // 受击效果数组
    static ActionSprite[] hitEffects = new ActionSprite[6];
    // 对话框数组
    static ActionSprite[] dialogs = new ActionSprite[6];
    // 是否可以等待战斗？
    static boolean battleOver;
    //战斗模式，1表示单敌，2表示双敌，3表示三敌
    static int battleMode;
    //阶段特征？
    static int stageId;
    //剩余奖励？
    static int rewardTimer;
    //奖励为准状态
    static boolean rewardPending;
    //队友链接
    static byte[] heroLinks = new byte[3];
    // 忙？
    static int busyState;
    // 帧计数
    static int frameCount = 0;
    /**
     * 渐影状态
     */
    static byte fadeState;
    /**
     * 特殊状态
     */
    static boolean specialFlag;
    /**
     * 商品数量
     */
    static int goodsCount;
    /**
     * 商品数组
     */
    static int[] goodsSlots = new int[20];
    /**
     * 渐影颜色数组
     */
    static int[] fadeColors;
    /**
     * 渐影层次
     */
    static int fadeLevel = 0; // 默认无隐现
    /**
     * 渐暗
     */
    static boolean fadingOut;
    /**
     * 渐现
     */
    static boolean fadingIn;
    /**
     * 渐影状态无效状态
     */
    static final byte FADE_DONE = 3; // 无效状态
    /**
     * 渐影状态水平状态
     */
    static final byte FADE_HALF = 6; // 渐影处于水平状态
    /**
     * 不渐影状态
     */
    static final byte FADE_NONE = 7; // 不需要渐影
    /**
     * 菜单数
     */
    static int menuSize = 5;
    /**
     * 数量
     */
    static int unitCount;

    /**
     * Drawing is chosen by battleState. The bug marker records the last step reached, and it is
     * printed if an exception occurs. Such an exception also skips the dialogs and fade for this
     * frame.
     */
    void drawGameFight(Graphics g) {
        int bug = 0;
        try {
            switch (battleState) {
                case 0: //战斗循环状态
                case 10:
                    drawBattle(g);
                    drawEffects(g);
                    break;
                case 1://地图显示状态
                case 7://转到关卡状态
                    // While resources are loading, states 1 and 7 draw nothing of their own.
                    if (!ResourceLoader.loading) {
                        bug = 1;
                        drawField(g);
                        bug = 2;
                        drawEffects(g);
                        drawStagePanel(g);
                    }

                    bug = 3;
                    break;
                case 3:  //战斗菜单状态
                case 11:
                    bug = 4;
                    drawMenu(g); // 菜单显示状态
                    break;
                case 4:
                    bug = 5;
                    drawSelection(g);
                    drawEffects(g);
                    break;
                case 5: //战斗物品选择
                    drawGoodsMenu(g);
                    break;
                case 6: //战斗奖励显示状态
                    drawField(g);
                    drawEffects(g);
                    paintVictory(g);
                    break;
                case 8: //脱逃返回的状态
                    drawEscapeResult(g);
                    break;
                case 9://游戏玩家选择
                    drawTargetMarker(g);
                    break;
                case 12://物品目标选择
                    drawTargetMarker(g);
                    break;
                default:
                    break;
            }
            //绘制弹出信息效果
            drawDialogs(g);
            //绘制渐淡效果
            drawTransition(g);
        } catch (Exception e) {
            System.out.println(" drawGameFight er : " + e + " bug :" + bug);
        }

    }


    /**
     * Outcome 0 is the value updateFight state 8 hands to busyState 66; any other value returns
     * the hero to waiting. Anchor 3 centres the image and 17 centres text horizontally from its
     * top edge.
     */
    public void drawEscapeResult(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.drawImage(ResourceLoader.menuImages[14], 88, 104, 3);
        g.setColor(0xff0000);
        if (outcome == 0) {
            g.drawString("\u8131\u8eab\u6210\u529f", 88, 95, 17);
        } else {
            g.drawString("\u9003\u8dd1\u5931\u8d25", 88, 95, 17);
        }
    }

    /**
     * start_y centres the panel image vertically, e.g. a height of 120 gives (208 - 120) >> 1 =
     * 44. Rows are 37 apart, so text lands at 56, 93 and 130. Outcome 0 lists rewards; outcome 1
     * lists each active hero whose level is above its start level.
     */
    void paintVictory(Graphics g) {
        int start_y = (208 - ResourceLoader.fightMenuImages[8].getHeight()) >> 1;
        int dy = 37;

        drawEntities(g);
        g.setClip(0, 0, 176, 208);
        g.drawImage(ResourceLoader.fightMenuImages[8], 88, start_y, 17);
        g.setColor(0xFED975);
        g.drawString("\u6218\u6597\u80dc\u5229", 88, 4, 17);
        g.setColor(0x71AE);
        if (outcome == 0) {
            if (rewardTimer > 6) {
                g.drawString("\u7ecf\u9a8c+" + ResourceLoader.expPool, 88, start_y + 12, 17);
            }
            if (rewardTimer > 12) {
                g.drawString("\u91d1\u5e01+" + ResourceLoader.fightTurn, 88, start_y + 12 + dy, 17);
            }
            if (rewardTimer > 18) {
                // -1 marks no item; any other value indexes equipNames.
                if (ResourceLoader.currentMonster != -1) {
                    g.drawString(ResourceLoader.equipNames[ResourceLoader.currentMonster], 88, start_y + 12 + (2 * dy), 17);
                } else {
                    g.drawString("\u7269\u54c1\u65e0", 88, start_y + 12 + (2 * dy), 17);
                }
            }
        } else if (outcome == 1) {
            if (heroes[0].getStartLevel() < heroes[0].level && heroes[0].active) {
                g.drawString("\u5b59\u609f\u7a7a\u5347\u81f3" + (heroes[0].level) + "\u7ea7", 88, start_y + 12, 17);
            }
            if (heroes[1].getStartLevel() < heroes[1].level && heroes[1].active) {
                g.drawString("\u732a\u516b\u6212\u5347\u81f3" + (heroes[1].level) + "\u7ea7", 88, start_y + 12 + dy, 17);
            }
            if (heroes[2].getStartLevel() < heroes[2].level && heroes[2].active) {
                g.drawString("\u6c99\u548c\u5c1a\u5347\u81f3" + (heroes[2].level) + "\u7ea7", 88, start_y + 12 + 2 * dy, 17);
            }
        }
    }

    /**
     * Clears the full 176x208 screen to black before centring failImage at 81, 88.
     */
    void paintBlank(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(ResourceLoader.failImage, 81, 88, 3);
    }

    /**
     * fadeLevel moves by 15 per call between 0 and 255, so each direction takes 17 calls. Reaching
     * 255 sets fadeState to 2 unless it is FADE_DONE, and only FADE_DONE turns the fade around
     * into fading out. updateFight state 7 waits for that 2.
     */
    void updateFade() {
        if (fadeState > 0) {
            if (fadingIn) {
                fadeLevel += 15;
                if (fadeLevel >= 255) {
                    fadeLevel = 255;
                    // The FADE_DONE test must come before the assignment, or the state would be
                    // overwritten with 2 and the fade-out branch could never run.
                    if (fadeState != FADE_DONE) {
                        fadeState = 2;
                    }
                    if (fadeState == FADE_DONE) {
                        fadingIn = false;
                        fadingOut = true;
                        if (nextScene2 == 3 &&
                                pendingSub == 2) {
                            // Garbage is collected before scene 11 is entered, so the objects of
                            // the outgoing scene can be reclaimed first.
                            System.gc();
                            switchScene(11);
                        }
                        if (stageId == 27 && MapView.getSelectedCell() == 0) {
                            System.gc();
                            switchScene(11);
                        }
                    }
                }
            }
            if (fadingOut) {
                fadeLevel -= 15;
                // On reaching 0 the whole fade is reset and timer restarts. The quest check runs
                // only while the current quest index is inside questStates, so an index past the
                // end is never looked up.
                if (fadeLevel <= 0) {
                    fadeLevel = 0;
                    fadingOut = false;
                    timer = 0;
                    fadeState = 0;
                    if (QuestManager.getCurrentQuest() < QuestManager.questStates.length) {
                        QuestManager.checkCondition(QuestManager.getCurrentQuest(), -1);
                    }
                }
            }

            // Rebuilt on every call while fadeState was positive on entry, including the last call
            // that just set it to 0, so the final buffer is drawn at level 0.
            fadeColors = createPixelBuffer(176, 208, fadeLevel); // 填充池
        }
    }

    /**
     * Per-frame battle logic. After the state step, frameCount advances by 4 in state 0, by 2 in
     * state 6 and by 1 otherwise, and heroes and dialogs are refreshed in every state.
     */
    static void updateFight() {
        switch (battleState) {
            case 0: // 战斗循环菜单状态
                updateAll();
                break;
            case 1: // 关卡探索状态
                try {
                    updateEffects();
                    for (int i = 0; i < heroes.length; i++) {
                        if (heroes[i].active) {
                            if (heroes[i].state == 0) {
                                if (Combat.targetIndex != battleMode) {
                                    for (int k = 0; k < hitEffects.length; k++) {
                                        if (hitEffects[k].active) {
                                            refreshHeroes();
                                            for (int j = 0; j < battleMode; j++) {
                                                if (enemies[j].active) {
                                                    enemies[j].runState(j);
                                                }
                                            }
                                            for (int j2 = 0; j2 < heroes.length; j2++) {
                                                if (heroes[j2].active) {
                                                    heroes[j2].tick();
                                                }
                                            }
                                            // This return leaves updateFight entirely while any
                                            // hit effect is active, so gauges do not fill, the
                                            // end-of-round check is skipped, and neither
                                            // frameCount nor updateDialogs advance this frame;
                                            // only enemies and active heroes are stepped once.
                                            return;
                                        }
                                    }
                                    // The hero for whom advanceGauge(132) first returns true
                                    // becomes the acting hero and opens menu 0; heroes later in
                                    // the loop are still ticked.
                                    if (heroes[i].advanceGauge(132)) {
                                        battleOver = true;
                                        BattleUnit.skillSlot = i;
                                        busyState = 0;
                                        setMenu(0);
                                    }
                                }
                            }
                            heroes[i].tick();
                        }
                    }
                    // targetIndex equal to battleMode means no targets remain (isValidTarget then
                    // searches zero entries). The menu waits until the acting hero is back in
                    // state 0 and every dialog is closed; stage 27 with cell 0 switches straight
                    // to scene 11 instead of the reward state 6.
                    if (Combat.targetIndex == battleMode && heroes[BattleUnit.skillSlot].state == 0 && allDialogsClosed()) {
                        if (stageId != 27 || MapView.getSelectedCell() != 0) {
                            setMenu(6);
                        } else {
                            switchScene(11);
                        }
                    }
                    for (int i2 = 0; i2 < battleMode; i2++) {
                        if (enemies[i2].active) {
                            enemies[i2].runState(i2); // 各敌状态进行运转
                        }
                    }
                } catch (Exception e) {
                    System.out.println(" updateGameFight er : " + e);
                }
                break;
            case 4: // 进攻菜单选择状态
            case 9:
            case 12:
                updateAll();
                updateEffects();
                break;
            case 6: // 胜利奖励状态
                for (int i4 = 0; i4 < heroes.length; i4++) {
                    if (heroes[i4].active) {
                        heroes[i4].tick();
                    }
                }
                showRewards();
                break;
            case 7: // 进入关卡状态
                // Waits for updateFade to set fadeState to 2 at full cover before changing screen.
                if (fadeState == 2) {
                    setScreen(5);
                    nextScene2 = 4;
                }
                break;
            case 8: // 逃跑判断状态
                // Resolves the escape on the 21st frame after onMenuSelect reset timer to 0. The
                // other branch zeroes the gauge, so the hero must refill before acting again.
                if (timer == 20) {
                    if (outcome == 0) {
                        frameCount = 0;
                        busyState = 66;
                    } else {
                        heroes[BattleUnit.skillSlot].gauge = 0;
                        heroes[BattleUnit.skillSlot].onStart(); // 调用英雄的出手动作
                        heroes[BattleUnit.skillSlot].setState((byte) 0); //设置等待状态
                        battleOver = false; // 不等待战斗
                        setMenu(1);
                    }
                }
                timer++;
                break;
            default:
                break;
        }
        if (battleState == 0) { //如果是步进状态，那增量大一点
            frameCount += 4;
        } else if (battleState == 6) {
            frameCount += 2;//帧数累加
        } else {
            frameCount++;//帧数累加
        }
        refreshHeroes();
        updateDialogs();
    }

    /**
     * Heroes 0..unitCount-2 are stepped, matching the cursor range 0..unitCount-2 in states 9 and
     * 12; enemies are stepped only up to battleMode.
     */
    static void updateAll() {

        for (
                int i = 0; i < unitCount - 1; i++)
        {
            if (heroes[i].active) {
                heroes[i].tick();
            }
        }
        for (int i2 = 0; i2 < battleMode; i2++) {
            if (enemies[i2].active) {
                enemies[i2].runState(i2); // 每个敌人运转状态
            }
        }
    }

    /**
     * State 8 is the downed state also handled by the revive item; HP is set to 1 so the revived
     * hero does not stay at 0.
     */
    static void reviveDeadHeroes() {
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].state == 8) {
                heroes[i].setState((byte) 0); //角色状态设置成等待状态
                heroes[i].hp = 1;
            }
        }
    }

    static void skipHeroes() {
        // 只遍历英雄，不做任何处理
        int i = 0;
        while (i < heroes.length) {
            i++;
        }
    }

    /**
     * Runs once per frame in state 6. Effects are spawned at frames 1, 7 and 13, one per reward
     * row, each 2 pixels below the text paintVictory reveals after frames 6, 12 and 18. Camera
     * offsets are added because the effects are placed in map coordinates. With no free dialog
     * slot that effect is skipped.
     */
    static void showRewards() {
        int start_y = (208 - ResourceLoader.fightMenuImages[8].getHeight()) >> 1;
        int dy = 37;
        rewardTimer++;
        if (rewardTimer == 1) {
            int slot = findFreeDialogSlot();
            if (slot != -1) {
                dialogs[slot]
                        .resetAt(88 + MapView.cameraX, (start_y + 14) + MapView.cameraY, 16);
            }
        } else if (rewardTimer == 7) {
            int slot = findFreeDialogSlot();
            if (slot != -1) {
                dialogs[slot]
                        .resetAt(88 + MapView.cameraX, (start_y + 14 + dy) + MapView.cameraY, 16);
            }
        } else if (rewardTimer == 13) {
            int slot = findFreeDialogSlot();
            if (slot != -1) {
                dialogs[slot]
                        .resetAt(88 + MapView.cameraX, (start_y + 14 + (2 * dy)) + MapView.cameraY, 16);

            }
        }

        // At frame 80, if no hero gained a level the rewards end, but only when busyState is 0. If
        // any hero gained a level, a reward page (outcome 0) turns into the level-up page (outcome
        // 1).
        if (rewardTimer == 80) {
            if (heroes[0].level <= heroes[0].getStartLevel() && heroes[1].level <= heroes[1].getStartLevel() && heroes[2].level <= heroes[2].getStartLevel()) {
                if (busyState == 0) {
                    rewardPending = false;
                    busyState = 88;
                    frameCount = 0;
                    timer = 0;
                }
            } else if (outcome == 0) {
                outcome = 1;
            }
        }

        // Ends the level-up page at frame 130 if no key press in state 6 has already cleared
        // rewardPending.
        if (rewardPending && rewardTimer == 130) {
            rewardPending = false;
            busyState = 88; // 回到主流程等待状态
            frameCount = 0;
            timer = 0;
        }
    }

    /**
     * True while any active enemy is not in state 0, any dialog is active, or any active hero is
     * in a state other than 0 or 8. Only the first battleMode enemies are checked.
     */
    static boolean anyUnitActive() {
        for (int i = 0; i < battleMode; i++) {
            if (enemies[i].active) {
                if (enemies[i].state != 0) {
                    return true;
                }
            }
        }
        for (int i2 = 0; i2 < dialogs.length; i2++) {
            if (dialogs[i2].active) {
                return true;
            }
        }
        for (int i3 = 0; i3 < heroes.length; i3++) {
            if (heroes[i3].active) {
                if (!(heroes[i3].state == 0 || heroes[i3].state ==
                        8)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Remaining targets are the first battleMode - targetIndex entries of moveQueue, e.g.
     * battleMode 3 and targetIndex 1 searches moveQueue[0..1].
     */
    static boolean isValidTarget(int target) {
        int length = battleMode - Combat.targetIndex;
        for (int i = 0; i < length; i++) { // 在剩余目标队列中查找
            if (target == ResourceLoader.moveQueue[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * activeSlot is copied to enemyIndex before setHeroAction also stores it as the hero's
     * targetSlot, which the next menu reads back.
     */
    static void confirmTarget() {
        Combat.enemyIndex = ResourceLoader.activeSlot;
        setHeroAction(BattleUnit.skillSlot); // 设置英雄动作
        setMenu(1);
    }

    /**
     * dirty is cleared first and set again only for moveMode 9, which also records the hero in
     * cursorIndex. moveMode 11 gives state 11, 9 gives state 9, and any other mode gives 13.
     */
    private static void setHeroAction(int heroIndex) {
        ResourceLoader.dirty = false;
        heroes[heroIndex].targetSlot = ResourceLoader.activeSlot;
        if (Combat.moveMode == 11) {
            heroes[heroIndex].setState((byte) 11); // 技能状态
        } else if (Combat.moveMode == 9) {
            ResourceLoader.cursorIndex = heroIndex;
            ResourceLoader.dirty = true;
            heroes[heroIndex].setState((byte) 9);// 治疗状态
        } else {
            heroes[heroIndex].setState((byte) 13); // 普通攻击状态
        }
    }

    static void onMenuSelect(int key) {
        switch (battleState) {
            case 0: // 游戏主流程状态
                switch (key) {
                    case 3: // 选项向下
                        ResourceLoader.stepSelectDownBounded(0, 5);
                        return;
                    case 4: // 选项向上
                        ResourceLoader.stepSelectUpBounded(5, 0);
                        return;
                    case 5:
                        // Each action reuses the hero's last target while it is still among the
                        // remaining targets; a target of -1 or one no longer queued falls back to
                        // moveQueue[0].
                        int heroIndex = BattleUnit.skillSlot;
                        int targetSlot = heroes[heroIndex].targetSlot;
                        switch (ResourceLoader.selectIndex) {
                            case 0: //正常攻击
                                Combat.moveMode = 2;
                                setMenu(4);
                                if (targetSlot == -1) {
                                    ResourceLoader.activeSlot = ResourceLoader.moveQueue[0];
                                } else if (!isValidTarget(targetSlot)) {
                                    ResourceLoader.activeSlot = ResourceLoader.moveQueue[0];
                                } else {
                                    ResourceLoader.activeSlot = targetSlot;
                                }
                                return;
                            case 1: // 技能
                                Combat.moveMode = 11;
                                setMenu(3);
                                if (targetSlot == -1) {
                                    ResourceLoader.activeSlot = ResourceLoader.moveQueue[0];
                                } else if (!isValidTarget(targetSlot)) {
                                    ResourceLoader.activeSlot = ResourceLoader.moveQueue[0];
                                } else {
                                    ResourceLoader.activeSlot = targetSlot;
                                }
                                return;
                            case 2: // 辅助菜单
                                Combat.moveMode = 9;
                                if (targetSlot == -1) {
                                    ResourceLoader.activeSlot = ResourceLoader.moveQueue[0];
                                } else if (!isValidTarget(targetSlot)) {
                                    ResourceLoader.activeSlot = ResourceLoader.moveQueue[0];
                                } else {
                                    ResourceLoader.activeSlot = targetSlot;
                                }
                                ResourceLoader.dirty = true;
                                // With defense already at its maximum, the hero enters state 9 at
                                // once and the menu closes; otherwise state 10 is entered.
                                if (heroes[heroIndex].defense == heroes[heroIndex].maxDefense) {
                                    heroes[heroIndex].setState((byte) 9);
                                    setMenu(1);
                                    return;
                                }
                                battleState = 10;
                                return;
                            case 3:
                                setMenu(5);
                                return;
                            case 4: //防御
                                ActionSprite.spawn(heroes[heroIndex].posX, heroes[heroIndex].posY - 12, 27, 0, -1, 0, 0, -1, 29);
                                setMenu(1);
                                return;
                            case 5: //逃跑
                                // The roll must come out 3, and only stages outside 20..27 allow
                                // it. Any other result sets outcome 1.
                                if (ResourceLoader.randomInclusive(0, 3) == 3 && (stageId >= 28 || stageId < 20)) {
                                    outcome = 0;
                                } else {
                                    outcome = 1;
                                }
                                // timer is reset here because updateFight state 8 acts only when
                                // it reaches 20.
                                timer = 0;
                                setMenu(8);
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 3: // 战斗主菜单选择状态
                switch (key) {
                    case 1:
                    case 3: //向下方向
                        // menuCursor wraps over all menuSize entries while cursorRow wraps over
                        // the three visible rows 0..2; both always move together.
                        menuCursor = ResourceLoader.cycleDown(0, menuSize - 1, menuCursor);
                        cursorRow = ResourceLoader.cycleDown(0, 2, cursorRow);
                        return;
                    case 2: // 向上
                    case 4:
                        menuCursor = ResourceLoader.cycleUp(0, menuSize - 1, menuCursor);
                        cursorRow = ResourceLoader.cycleUp(0, 2, cursorRow);
                        return;
                    case 5: //选中
                        // The chosen index is handed over in tickCount before both cursors are
                        // reset, since updateBattleState runs with them already at 0.
                        ResourceLoader.tickCount = menuCursor;
                        menuCursor = 0;
                        cursorRow = 0;
                        updateBattleState(); //战斗流程控制
                        return;
                    case 6: //返回键
                        battleState = 0;// 回到主流程
                        menuCursor = 0;
                        cursorRow = 0;
                    default:
                        return;
                }
            case 4: // 攻击目标选择状态
                // Highest selectable index among the remaining targets, e.g. battleMode 3 with one
                // target cleared gives 1.
                int maxIndex = (battleMode - Combat.targetIndex) - 1;//最大索引
                switch (key) {
                    case 1: // 向下
                        ResourceLoader.advanceSlot(maxIndex, 0);
                        return;
                    case 2: // 向上
                        ResourceLoader.retreatSlot(maxIndex, 0);
                        return;
                    case 5: //确定
                        confirmTarget();
                        return;
                    case 6: //返回键
                        setMenu(0);
                        return;
                    default:
                        return;
                }
            case 5: //选择物品状态
                switch (key) {
                    case 1:
                        // With no goods the cursors stay put. The row bound is min(2, goodsCount -
                        // 1), e.g. 2 goods allow rows 0..1.
                        if (goodsCount > 0) {
                            menuCursor = ResourceLoader.cycleDown(0, goodsCount - 1, menuCursor);
                            cursorRow = ResourceLoader.cycleDown(0, goodsCount > 2 ? 2 : goodsCount - 1, cursorRow);
                        }
                        return;
                    case 2:
                        if (goodsCount > 0) {
                            menuCursor = ResourceLoader.cycleUp(0, goodsCount - 1, menuCursor);
                            cursorRow = ResourceLoader.cycleUp(0, goodsCount > 2 ? 2 : goodsCount - 1, cursorRow);
                        }
                        return;
                    case 5: //选中
                        // A slot of -1 is empty and cannot be chosen. A first column of 10 sets
                        // specialFlag before target selection in state 12.
                        if (goodsCount > 0 && goodsSlots[menuCursor] != -1) {
                            ResourceLoader.cursorIndex = BattleUnit.skillSlot;
                            if (Chaser.shortSlots[goodsSlots[menuCursor]][0] == 10) {
                                specialFlag = true;
                            } else {
                                specialFlag = false;
                            }
                            setMenu(12);
                            return;
                        }
                        return;
                    case 6: //返回键
                        setMenu(0);
                        return;
                    default:
                        return;
                }
            case 6: // 行动结束状态
                // Only key 5 is handled in this state.
                if (key != 5) {
                    return;
                }
                // Key 5 is ignored until frame 31 of the rewards. If a hero levelled up, the first
                // press only turns the page to outcome 1; a later press ends the rewards once all
                // dialogs are closed.
                if (rewardPending && rewardTimer > 30) {
                    if (outcome == 0 && (heroes[0].level > heroes[0].getStartLevel() || heroes[1].level > heroes[1].getStartLevel() || heroes[2].level > heroes[2].getStartLevel())) {
                        outcome = 1;
                        return;
                    } else if (!allDialogsClosed()) {
                        return;
                    } else {
                        rewardPending = false;
                        frameCount = 0;
                        timer = 0;
                        busyState = 88;
                        return;
                    }
                }
                return;
            case 9: //治疗选择状态
                switch (key) {
                    case 1: //向右
                        ResourceLoader.moveCursorRight(0, unitCount - 2);
                        return;
                    case 2: //向左
                        ResourceLoader.moveCursorLeft(0, unitCount - 2);
                        return;
                    case 5: //选中
                        heroes[BattleUnit.skillSlot].setState((byte) 11);
                        setMenu(1);
                        return;
                    case 6: //返回键
                        setMenu(3);
                        return;
                    default:
                        return;
                }
            case 10: //帮助状态
                // Any key other than 0 leaves this state.
                if (key != 0) {
                    battleState = 0;// 回到主流程
                    return;
                }
                return;
            case 11: //等待状态
                if (key != 0) { //按键事件
                    battleState = 3;// 回到战斗菜单状态
                    return;
                }
                return;
            case 12: // 物品使用状态
                switch (key) {
                    case 1: // 向右
                        ResourceLoader.moveCursorRight(0, unitCount - 2);
                        return;
                    case 2: //向左
                        ResourceLoader.moveCursorLeft(0, unitCount - 2);
                        return;
                    case 5: //确认
                        // slot[1] picks the effect. HP, defense and the revive use column 4 of the
                        // shopItems row slot[0]; attack uses column 5. Each stat is clamped to its
                        // maximum after the addition.
                        int[] slot = Chaser.shortSlots[goodsSlots[menuCursor]];
                        switch (slot[1]) {
                            case 1: //加血
                                heroes[ResourceLoader.cursorIndex].hp +=
                                        ResourceLoader.shopItems[slot[0]][4];
                                ActionSprite.spawn(heroes[ResourceLoader.cursorIndex].posX, heroes[ResourceLoader.cursorIndex].posY - 5, 28, 0, -1, 0, 0, -1, 30);
                                if (heroes[ResourceLoader.cursorIndex].hp > heroes[ResourceLoader.cursorIndex].maxHp) {
                                    heroes[ResourceLoader.cursorIndex].hp = heroes[ResourceLoader.cursorIndex].maxHp;
                                }
                                addDialog(heroes[ResourceLoader.cursorIndex].posX - 5,
                                        heroes[ResourceLoader.cursorIndex].posY - 45,
                                        ResourceLoader.shopItems[slot[0]][4], 2);
                                break;
                            case 2: //增长攻击力
                                heroes[ResourceLoader.cursorIndex].attack +=
                                        ResourceLoader.shopItems[slot[0]][5];
                                ActionSprite.spawn(heroes[ResourceLoader.cursorIndex].posX, heroes[ResourceLoader.cursorIndex].posY - 5, 28, 0, -1, 0, 0, -1, 30);
                                if (heroes[ResourceLoader.cursorIndex].attack > heroes[ResourceLoader.cursorIndex].maxAttack) {
                                    heroes[ResourceLoader.cursorIndex].attack = heroes[ResourceLoader.cursorIndex].maxAttack;
                                }
                                addDialog(heroes[ResourceLoader.cursorIndex].posX - 5,
                                        heroes[ResourceLoader.cursorIndex].posY - 45,
                                        ResourceLoader.shopItems[slot[0]][5], 3);
                                break;
                            case 3: //增长防御力
                                heroes[ResourceLoader.cursorIndex].defense +=
                                        ResourceLoader.shopItems[slot[0]][4];
                                ActionSprite.spawn(heroes[ResourceLoader.cursorIndex].posX, heroes[ResourceLoader.cursorIndex].posY - 5, 28, 0, -1, 0, 0, -1, 30);
                                if (heroes[ResourceLoader.cursorIndex].defense > heroes[ResourceLoader.cursorIndex].maxDefense) {
                                    heroes[ResourceLoader.cursorIndex].defense = heroes[ResourceLoader.cursorIndex].maxDefense;
                                }
                                addDialog(heroes[ResourceLoader.cursorIndex].posX - 5,
                                        heroes[ResourceLoader.cursorIndex].posY - 45,
                                        ResourceLoader.shopItems[slot[0]][4], 4);
                                break;
                            case 10: //复活并加血
                                // Only a hero in state 8 is brought back to state 0 and relinked
                                // in heroLinks; a hero not in state 8 just gains HP.
                                if (heroes[ResourceLoader.cursorIndex].state == 8) {
                                    heroes[ResourceLoader.cursorIndex].setState((byte) 0); // 恢复为等待状态
                                    heroLinks[ResourceLoader.cursorIndex] =
                                            (byte) ResourceLoader.cursorIndex;
                                }
                                heroes[ResourceLoader.cursorIndex].hp +=
                                        ResourceLoader.shopItems[slot[0]][4];
                                ActionSprite.spawn(heroes[ResourceLoader.cursorIndex].posX, heroes[ResourceLoader.cursorIndex].posY - 5, 28, 0, -1, 0, 0, -1, 30);
                                if (heroes[ResourceLoader.cursorIndex].hp > heroes[ResourceLoader.cursorIndex].maxHp) {
                                    heroes[ResourceLoader.cursorIndex].hp = heroes[ResourceLoader.cursorIndex].maxHp;
                                }
                                addDialog(heroes[ResourceLoader.cursorIndex].posX - 5,
                                        heroes[ResourceLoader.cursorIndex].posY - 45,
                                        ResourceLoader.shopItems[slot[0]][4], 2);
                                break;
                            default:
                                break;
                        }
                        // The slot is released for every effect type, but cleared to -1 only when
                        // slot[4] is -1. Zeroing the gauge makes the item use the hero's turn.
                        Chaser.releaseSlot(
                                goodsSlots[menuCursor], slot[1]);
                        if (slot[4] == -1) {
                            goodsSlots[menuCursor] = -1;
                        }
                        heroes[BattleUnit.skillSlot].gauge = 0;
                        battleOver = false;// 不等待战斗
                        setMenu(1);
                        return;
                    case 6: //返回键
                        setMenu(5);
                        return;
                    default:
                        return;
                }
            default:
        }
    }

    /**
     * Starts from half the target's width (integer division, so 41 gives 20). In single mode only
     * actionId 19 moves by -half, otherwise 0. In double mode only slot 0 changes: 14 and 15 give
     * -half, 28 gives -2 * half + 10 (width 40 gives -30). In triple mode slots 0 and 1 give -half
     * and slot 2 gives 3 * half (width 40 gives 60). Any other mode keeps +half.
     */
    static int getMoveOffset() {
        int move = enemies[ResourceLoader.activeSlot].width / 2; // 半个宽度
        switch (battleMode) {
            case 1: // 单敌
                if (enemies[ResourceLoader.activeSlot].actionId == 19) {
                    move = -move;
                } else {
                    move = 0;
                }
                break;
            case 2: //双敌模式
                if (ResourceLoader.activeSlot == 0) {
                    switch (enemies[ResourceLoader.activeSlot].actionId) {
                        case 14:
                        case 15:
                            move = -move;
                            break;
                        case 28:
                            move = (-2 * move) + (2 * 5);
                            break;
                    }
                }
                break;
            case 3:
                if (ResourceLoader.activeSlot == 0) {
                    move = -move;
                } else if (ResourceLoader.activeSlot == 1) {
                    move = -move;
                } else {
                    move = (2 * move) + move;
                }

                break;
        }
        return move;
    }

    /**
     * actionId 11 and 18 double the range, e.g. 30 becomes 60.
     */
    static int getHitRange() {
        int att_range = enemies[ResourceLoader.activeSlot].range;
        switch (enemies[ResourceLoader.activeSlot].actionId) {
            case 11:
            case 18:
                att_range <<= 1;
                break;
        }
        return att_range;
    }

    static int getHeroAttack(int heroIndex) {
        int rang = heroes[Combat.playerIndex].range;
        switch (Combat.playerIndex) {//修正范围
            case 0:
                return rang;
            default:
                return rang;
        }
    }
}
