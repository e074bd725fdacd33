package legend;

import app.sms.SmsListener;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class World extends Canvas implements Runnable, TrapConstants, SmsListener {
    static final Font smallFont = Font.getFont(0, 0, 8);
    static int nextScene2;
    static int dialogResult;
    static Chaser[] players = new Chaser[1];
    static ResourceLoader engine;
    static BattleUnit[] heroes = new BattleUnit[3];
    static NpcWalker[][] cartoons = new NpcWalker[2][15];
    static BattleActor[] enemies = new BattleActor[3];
    static ActionSprite[] hitEffects = new ActionSprite[6];
    static ActionSprite[] dialogs = new ActionSprite[6];
    static ActionSprite[] bubbles = new ActionSprite[3];
    static Trap[] monsters;
    static int[][] drawQueue = new int[50][3];
    static int drawCount;
    static int battleMode;
    static int stageId;
    static byte[] heroLinks = new byte[3];
    static int goodsCount;
    static int[] goodsSlots = new int[20];
    static int frame = 0;
    static int cursor;
    static int recordIndex;
    static boolean collided = false;
    static int timeLeft = 480;
    static boolean dataLoaded;
    static int frameCounte = 0;
    static final byte FADE_STEP = 3;
    static final byte FADE_HALF = 6;
    static int fightTurn;
    static int unitCount;
    static byte[] partyTypes;
    static int[] enemySpawnData = {145, 146, 152, 115, 152, 177};
    static int[] flags = new int[10];
    static boolean imageLoading;
    static boolean loadFinished;
    static long sceneStartTime;

    /**
     * drawQueue[i][0] selects the kind and [i][1] the index. Kind 1 is the player, kind 2 a
     * layer-0 NPC and kind 3 a layer-1 NPC. Other kinds are ignored.
     */
    static void markQueuedRegions() {
        for (int i = 0; i < World.drawCount; ++i) {
            switch (World.drawQueue[i][0]) {
                case 1: {
                    // The player's box spans 24 px either side and 48 px up from the feet. For
                    // example, x=100, y=120 gives 76..124 by 72..120.
                    MapView.markRegionDirty(World.players[World.drawQueue[i][1]].x - 8 - 16, World.players[World.drawQueue[i][1]].y - 48, World.players[World.drawQueue[i][1]].x + 8 + 16, World.players[World.drawQueue[i][1]].y);
                    break;
                }
                case 2: {
                    // NPC boxes are 16 px wide and 16 px tall above the feet.
                    MapView.markRegionDirty(World.cartoons[0][World.drawQueue[i][1]].x - 8, World.cartoons[0][World.drawQueue[i][1]].y - 16, World.cartoons[0][World.drawQueue[i][1]].x + 8, World.cartoons[0][World.drawQueue[i][1]].y);
                    break;
                }
                case 3: {
                    MapView.markRegionDirty(World.cartoons[1][World.drawQueue[i][1]].x - 8, World.cartoons[1][World.drawQueue[i][1]].y - 16, World.cartoons[1][World.drawQueue[i][1]].x + 8, World.cartoons[1][World.drawQueue[i][1]].y);
                    break;
                }
                default:
                    break;
            }
        }
    }
    /**
     * The shadow is drawn first, so the coloured text always stays on top.
     */
    static void drawShadowText(final Graphics g, final String text, final int x, final int y, final int color, final int anchor) {
        g.setFont(smallFont);
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
    /**
     * Draws four one-pixel offsets in outlineColor, then the text itself on top. Uses whatever
     * font g already holds.
     */
    static void drawOutlinedText(final Graphics g, final String text, final int x, final int y, final int outlineColor, final int color, final int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
    // '&' starts a new line; a line also breaks after lineLength characters
    static void drawWrappedText(final Graphics g, final String text, final int x, final int y, final int lineLength, final int anchor) {
        final int length = text.length();
        // At most 50 lines fit.
        final String[] lines = new String[50];
        int lineChars = 0;
        int lineCount = 0;
        for (int pos = 0; pos < length; ++pos) {
            // The break happens before the current character is stored, so a full line pushes that
            // character onto the next line.
            if (text.charAt(pos) == '&' || lineChars == lineLength) {
                lineChars = 0;
                ++lineCount;
            }
            if (text.charAt(pos) != '&') {
                if (lines[lineCount] == null) {
                    lines[lineCount] = text.substring(pos, pos + 1);
                }
                else {
                    lines[lineCount] = String.valueOf(lines[lineCount]) + text.charAt(pos);
                }
                ++lineChars;
            }
        }
        // Counts the trailing partial line. For example, "ab&cd" gives two lines, but a text
        // ending in '&' adds no empty last line.
        if (lineChars > 0 && lineChars <= lineLength) {
            ++lineCount;
        }
        // Resets the clip to the whole 176x208 screen so earlier clipping cannot cut the text.
        g.setClip(0, 0, 176, 208);
        for (int line = 0; line < lineCount; ++line) {
            g.setColor(0);
            // The black copy is drawn first, one pixel down and right, so the coloured text lands
            // on top of it.
            g.drawString(lines[line], x + 1, y + line * 18 + 1, anchor);
            g.setColor(16314520);
            g.drawString(lines[line], x, y + line * 18, anchor);
        }
    }
    /**
     * Splits text like drawWrappedText but draws one colour with no shadow, spacing lines by the
     * small font's height.
     */
    static void drawWrappedLines(final Graphics g, final String text, final int x, final int y, final int lineLength, final int color, final int anchor) {
        final int length = text.length();
        final String[] lines = new String[50];
        int lineChars = 0;
        int lineCount = 0;
        for (int pos = 0; pos < length; ++pos) {
            if (text.charAt(pos) == '&' || lineChars == lineLength) {
                lineChars = 0;
                ++lineCount;
            }
            if (text.charAt(pos) != '&') {
                if (lines[lineCount] == null) {
                    lines[lineCount] = text.substring(pos, pos + 1);
                }
                else {
                    lines[lineCount] = String.valueOf(lines[lineCount]) + text.charAt(pos);
                }
                ++lineChars;
            }
        }
        if (lineChars > 0 && lineChars <= lineLength) {
            ++lineCount;
        }
        g.setClip(0, 0, 176, 208);
        for (int line = 0; line < lineCount; ++line) {
            g.setColor(color);
            g.drawString(lines[line], x, y + line * smallFont.getHeight(), anchor);
        }
    }
    /**
     * Trap and door files are read before createMonsters, and NPC data before createNpcs, because
     * those methods read the loaded arrays. Any exception stops the remaining steps and is only
     * printed.
     */
    static void loadScene() {
        ResourceLoader.clearFightImages();
        try {
            for (int i = 0; i < World.unitCount; ++i) {
                ResourceLoader.loadActorImage(i);
            }
            World.engine.readSkipFile();
            MapView.locateSelectedCell();
            if (CapitalAssets.isCapitalLevel(MapView.getSelectedCell())) {
                CapitalAssets.loadCapitalImages();
            }
            else {
                MapView.loadMap();
            }
            World.engine.readRoleFile();
            World.engine.readActorFrames();
            World.engine.readEffectFile();
            ResourceLoader.readIndexArrays(0);
            ResourceLoader.readIndexArrays(2);
            NpcWalker.loadNpcData();
            World.engine.readTrapFile();
            World.engine.readDoorFile();
            createMonsters();
            createNpcs();
            World.engine.readShopFile();
            ResourceLoader.readIndexArrays(3);
            // Entering cell 5, 12, 24, 36 or 48 for the first time marks its achievement and saves
            // at once. A state of -1 means not yet achieved.
            if (Settings.achievementStates[2] == -1 && MapView.getSelectedCell() == 5) {
                Settings.markAchieved(2);
                Settings.saveAchievements();
            }
            if (Settings.achievementStates[4] == -1 && MapView.getSelectedCell() == 12) {
                Settings.markAchieved(4);
                Settings.saveAchievements();
            }
            if (Settings.achievementStates[12] == -1 && MapView.getSelectedCell() == 24) {
                Settings.markAchieved(12);
                Settings.saveAchievements();
            }
            if (Settings.achievementStates[19] == -1 && MapView.getSelectedCell() == 36) {
                Settings.markAchieved(19);
                Settings.saveAchievements();
            }
            if (Settings.achievementStates[25] == -1 && MapView.getSelectedCell() == 48) {
                Settings.markAchieved(25);
                Settings.saveAchievements();
            }
            Portrait.loadPortraits();
            ResourceLoader.loadStatusImages();
            World.frameCounte = 0;
            World.sceneStartTime = System.currentTimeMillis();
            World.loadFinished = false;
            World.imageLoading = false;
            ResourceLoader.loadTransImages();

            System.gc();
        }
        catch (Exception ex) {
            System.out.println(" load scene res : " + ex);
        }
    }
    /**
     * Copies count consecutive door records, each frameDelay shorts long, starting at record, into
     * free monster slots. When count is 0, the -1 start is never read.
     */
    static void loadRecords(int record, final int count) {
        final short[] values = new short[ResourceLoader.frameDelay];
        for (int i = 0; i < count; ++i) {
            for (int j = 0; j < ResourceLoader.frameDelay; ++j) {
                values[j] = ResourceLoader.doorData[record * ResourceLoader.frameDelay + j];
            }
            spawnFromRecord(values);
            ResourceLoader.loadTrapImage(16);
            ++record;
        }
    }
    static void createMonsters() {
        final int placed = 0;
        int recordCount = 0;
        int firstRecord = -1;
        final int trapCount = ResourceLoader.trapData.length / ResourceLoader.gameMode;
        for (int i = 0; i < ResourceLoader.doorData.length / ResourceLoader.frameDelay; ++i) {
            // Field 9 of each door record holds the cell it belongs to.
            if (MapView.getSelectedCell() == ResourceLoader.doorData[9 + i * ResourceLoader.frameDelay]) {
                ++recordCount;
                if (firstRecord == -1) {
                    firstRecord = i;
                }
            }
        }
        // Sized for every trap plus this cell's door records. It is filled with default Traps so
        // that spawnFromRecord finds non-null, not-alive slots.
        World.monsters = new Trap[trapCount + recordCount];
        for (int j = 0; j < World.monsters.length; ++j) {
            World.monsters[j] = new Trap();
        }
        if (World.monsters == null) {
            return;
        }
        loadMonsters(trapCount);
        loadRecords(firstRecord, recordCount);
        System.gc();
    }
    /**
     * Fills the first count slots from consecutive trap records of gameMode shorts each. Capital
     * levels load trap images in bulk instead of per trap.
     */
    private static void loadMonsters(final int count) {
        if (CapitalAssets.isCapitalLevel(MapView.getSelectedCell())) {
            CapitalAssets.loadCapitalTrapImages();
            World.recordIndex = 0;
            final short[] values = new short[ResourceLoader.gameMode];
            for (int i = 0; i < count; ++i) {
                for (int j = 0; j < ResourceLoader.gameMode; ++j) {
                    if (!World.monsters[i].alive) {
                        values[j] = ResourceLoader.trapData[World.recordIndex * ResourceLoader.gameMode + j];
                    }
                }
                World.monsters[i] = new Trap(values);
                ++World.recordIndex;
            }
            return;
        }
        World.recordIndex = 0;
        final short[] values = new short[ResourceLoader.gameMode];
        for (int i = 0; i < count; ++i) {
            for (int j = 0; j < ResourceLoader.gameMode; ++j) {
                if (!World.monsters[i].alive) {
                    values[j] = ResourceLoader.trapData[World.recordIndex * ResourceLoader.gameMode + j];
                }
            }
            World.monsters[i] = new Trap(values);
            ResourceLoader.loadTrapImage(values[1]);
            ++World.recordIndex;
        }
    }
    /**
     * The record goes into the first slot that is not alive. If every slot is alive, the record is
     * dropped without notice.
     */
    static void spawnFromRecord(final short[] values) {
        for (int i = 0; i < World.monsters.length; ++i) {
            if (!World.monsters[i].alive) {
                World.monsters[i].reset(values, i);
                break;
            }
        }
    }
    static int countActiveFighters() {
        int count = 0;
        for (int i = 0; i < World.heroes.length; ++i) {
            if (World.heroes[i].state == 8) {
                ++count;
            }
        }
        return count;
    }
    /**
     * Must run before any update or draw, since most pools are indexed without null checks. Heroes
     * start not alive.
     */
    public static void initGameObjects() {
        World.players[0] = new Chaser();
        World.engine = new ResourceLoader();
        for (int i = 0; i < World.heroes.length; ++i) {
            World.heroes[i] = new BattleUnit();
            World.heroes[i].alive = false;
        }
        for (int i = 0; i < World.hitEffects.length; ++i) {
            World.hitEffects[i] = new ActionSprite();
        }
        for (int i = 0; i < World.dialogs.length; ++i) {
            World.dialogs[i] = new ActionSprite();
        }
        for (int i = 0; i < World.bubbles.length; ++i) {
            World.bubbles[i] = new ActionSprite();
        }
        for (int i = 0; i < World.enemies.length; ++i) {
            World.enemies[i] = new BattleActor();
        }
        Chaser.initState();
        ResourceLoader.selectIndex = 0;
    }
    static void loadFight() {
        for (int i = 0; i < World.heroLinks.length; ++i) {
            World.heroLinks[i] = (byte)i;
        }
        WeatherEffects.lightningActive = false;
        World.frame = 0;
        World.cursor = 0;
        ResourceLoader.selectIndex = 0;
        ResourceLoader.expPool = 0;
        ResourceLoader.fightTurn = 0;
        ResourceLoader.pendingCount = Chaser.slots[0][7];
        World.partyTypes = new byte[World.battleMode];
        final byte[] fallbackTypes = { 14, 18, 20 };
        try {
            for (int j = 0; j < World.heroes.length; ++j) {
                // Only the first unitCount-1 heroes take part, at coordinate pairs from
                // enemySpawnData: (145,146), (152,115) and (152,177). The rest are marked not
                // alive.
                if (j < World.unitCount - 1) {
                    World.heroes[j].init(31 + j, j, World.enemySpawnData[j * 2], World.enemySpawnData[j * 2 + 1], World.heroes[j].power, World.heroes[j].mana, World.heroes[j].hitPoints, World.heroes[j].maxHitPoints, World.heroes[j].maxMana, World.heroes[j].magicPower, World.heroes[j].magicDefense, World.heroes[j].attackStat, World.heroes[j].defense2, World.heroes[j].speed2, World.heroes[j].frame2, World.heroes[j].animSet2, World.heroes[j].animDelay);
                }
                else {
                    World.heroes[j].alive = false;
                }
            }
            // Resets the move order to 0, 1, 2, 3.
            for (int k = 0; k < 4; ++k) {
                ResourceLoader.moveQueue[k] = (byte)k;
            }
            // Stage ids 20 to 27 are fixed fights. Stage 20 spawns its own type plus type 9, and
            // stages 21 to 27 spawn a single enemy of their own type. Every other stage rolls
            // types from the current level's list.
            if (World.stageId >= 28 || World.stageId < 20) {
                for (int l = 0; l < World.battleMode; ++l) {
                    byte enemyType = ResourceLoader.otherBytes[MapView.levelNumber - 1][ResourceLoader.randomBetween(0, ResourceLoader.otherBytes[MapView.levelNumber - 1].length)];
                    World.partyTypes[l] = enemyType;
                    if (World.battleMode == 3) {
                        // With three enemies, types 25 and 26 are swapped out of slots 1 and 2. In
                        // slot 1, 25 becomes 14 or 18 by the parity of a random roll and 26
                        // becomes 20. In slot 2, 25 copies slot 1 and 26 becomes 20. Slot 0 keeps
                        // whatever was rolled.
                        if (World.partyTypes[1] != 25 && World.partyTypes[1] != 26 && World.partyTypes[2] != 25 && World.partyTypes[2] != 26) {
                            // Slot 2 copies slot 1 whenever its roll matches slot 0 alone, or
                            // whenever slots 0 and 1 are equal. So slot 2 never repeats only slot
                            // 0.
                            if (l == 2) {
                                if (World.partyTypes[0] != World.partyTypes[1]) {
                                    if (enemyType == World.partyTypes[0] && enemyType != World.partyTypes[1]) {
                                        enemyType = World.partyTypes[1];
                                    }
                                }
                                else if (enemyType != World.partyTypes[1]) {
                                    enemyType = World.partyTypes[1];
                                }
                            }
                        }
                        else {
                            if (l == 1) {
                                if (World.partyTypes[l] == 25) {
                                    enemyType = ((ResourceLoader.randomBetween(1, 11) % 2 == 0) ? fallbackTypes[0] : fallbackTypes[1]);
                                }
                                else {
                                    enemyType = fallbackTypes[2];
                                }
                            }
                            else if (l == 2) {
                                if (World.partyTypes[l] == 25) {
                                    enemyType = World.partyTypes[1];
                                }
                                else {
                                    enemyType = fallbackTypes[2];
                                }
                            }
                            World.partyTypes[l] = enemyType;
                        }
                    }
                    // Each enemy's spawn pair starts at (battleMode-1)*battleMode plus 2*l. For
                    // example, battleMode 3 puts enemy 1 at constTable[8] and [9], while
                    // battleMode 1 uses [0] and [1].
                    World.enemies[l].init(l, enemyType, ResourceLoader.constTable[(World.battleMode - 1) * World.battleMode + l * 2], ResourceLoader.constTable[(World.battleMode - 1) * World.battleMode + (l * 2 + 1)], false);
                    ResourceLoader.loadEnemyImage(enemyType);
                }
            }
            else if (World.stageId == 20) {
                World.enemies[0].init(0, World.stageId, ResourceLoader.constTable[(World.battleMode - 1) * World.battleMode + 0], ResourceLoader.constTable[(World.battleMode - 1) * World.battleMode + 1], false);
                ResourceLoader.loadEnemyImage(World.stageId);
                World.enemies[1].init(1, 9, ResourceLoader.constTable[(World.battleMode - 1) * World.battleMode + 2], ResourceLoader.constTable[(World.battleMode - 1) * World.battleMode + 3], false);
                ResourceLoader.loadEnemyImage(9);
            }
            else {
                World.enemies[0].init(0, World.stageId, ResourceLoader.constTable[0], ResourceLoader.constTable[1], false);
                ResourceLoader.loadEnemyImage(World.stageId);
            }
            World.fightTurn = 0;
            skipHeroes();
            ResourceLoader.loadFightImages();
        }
        catch (Exception ex) {
            System.out.println(" load fight res err : " + ex);
        }
    }
    /**
     * goodsSlots maps list positions to shortSlots indices, skipping empty entries and items owned
     * by excludedOwner. goodsCount still rises when no free position is returned.
     */
    static void buildSlotMap(final int excludedOwner) {
        for (int i = 0; i < World.goodsSlots.length; ++i) {
            World.goodsSlots[i] = -1;
        }
        World.goodsCount = 0;
        for (int j = 0; j < Chaser.shortSlots.length; ++j) {
            if (Chaser.shortSlots[j][0] != -1) {
                final int emptyGoodsSlot = findEmptyGoodsSlot();
                if (Chaser.shortSlots[j][1] != excludedOwner) {
                    if (emptyGoodsSlot != -1) {
                        World.goodsSlots[emptyGoodsSlot] = j;
                    }
                    ++World.goodsCount;
                }
            }
        }
    }
    /**
     * Records whose first field is above 50 go to layer 1. With fewer than two units, the first
     * such record ends the whole loop.
     */
    static void createNpcs() {
        try {
            if (World.dialogResult == 1) {
                ResourceLoader.pendingRefresh = false;
            }
            World.recordIndex = 0;
            for (int i = 0; i < NpcWalker.npcData.length / NpcWalker.STEP_DELAY; ++i) {
                int layer = 0;
                final short[] values = new short[NpcWalker.STEP_DELAY];
                if (NpcWalker.npcData[0 + i * NpcWalker.STEP_DELAY] > 50) {
                    layer = 1;
                    if (World.unitCount < 2) {
                        break;
                    }
                }
                final int freeNpcSlot = findFreeNpcSlot(layer);
                if (freeNpcSlot > -1) {
                    // NPCs 41 to 50 only appear while their flag is still 0
                    if (NpcWalker.npcData[0 + i * NpcWalker.STEP_DELAY] <= 40 || NpcWalker.npcData[0 + i * NpcWalker.STEP_DELAY] > 50 || NpcWalker.npcData[0 + i * NpcWalker.STEP_DELAY] > 40 && NpcWalker.npcData[0 + i * NpcWalker.STEP_DELAY] <= 50 && World.flags[NpcWalker.npcData[0 + i * NpcWalker.STEP_DELAY] - 41] == 0) {
                        for (int j = 0; j < NpcWalker.STEP_DELAY; ++j) {
                            values[j] = NpcWalker.npcData[World.recordIndex * NpcWalker.STEP_DELAY + j];
                        }
                        // Saved layer-0 positions are restored from stepTable, which holds four
                        // entries per NPC: three fields and the waypoint index. The table is
                        // dropped after the last record.
                        if (ResourceLoader.pendingRefresh && World.dialogResult == 0 && layer == 0) {
                            values[2] = (short)NpcWalker.stepTable[i * 4];
                            values[3] = (short)NpcWalker.stepTable[i * 4 + 1];
                            values[4] = (short)NpcWalker.stepTable[i * 4 + 2];
                            World.cartoons[0][i].waypointIndex = NpcWalker.stepTable[i * 4 + 3];
                            if (i == NpcWalker.npcData.length / NpcWalker.STEP_DELAY - 1) {
                                ResourceLoader.pendingRefresh = false;
                                NpcWalker.stepTable = null;
                            }
                        }
                        World.cartoons[layer][freeNpcSlot].initNpc(values, freeNpcSlot);
                        ResourceLoader.readColorArrays(3);
                        // Actor 43 is recoloured per group of six cells. For example, cell 13
                        // gives (13-1)/6-1 = 1.
                        if (values[1] == 43 && MapView.getSelectedCell() > 1) {
                            ResourceLoader.actorImages[values[1]] = ResourceLoader.loadRecoloredImage("/res/actor/p" + values[1] + ".png", ResourceLoader.npcColors[(MapView.getSelectedCell() - 1) / 6 - 1], ResourceLoader.npcColorsAlt[(MapView.getSelectedCell() - 1) / 6 - 1], false);
                        }
                        else {
                            ResourceLoader.loadActorImage(values[1]);
                        }
                        ++World.recordIndex;
                    }
                    else {
                        ++World.recordIndex;
                    }
                }
            }
        }
        catch (Exception ex) {
            System.out.println("create NPC error ,ex = " + ex);
        }
    }
    static int findFreeNpcSlot(final int layer) {
        for (int i = 0; i < World.cartoons[layer].length; ++i) {
            if (!World.cartoons[layer][i].alive) {
                return i;
            }
        }
        return -1;
    }
    /**
     * The last element is never handed out.
     */
    static Sprite findFreeEntity(final Sprite[] sprites) {
        for (int i = 0; i < sprites.length - 1; ++i) {
            if (!sprites[i].alive) {
                return sprites[i];
            }
        }
        return null;
    }
    static int findFreeEffect() {
        for (int i = 0; i < World.hitEffects.length; ++i) {
            if (!World.hitEffects[i].alive) {
                return i;
            }
        }
        return -1;
    }
    /**
     * An effect's layer holds the index of the enemy it follows. Once the effect dies or that
     * enemy goes inactive, the enemy's actionMode is reset and the link set to -1, so the reset
     * happens once.
     */
    static void updateEffects() {
        if (World.hitEffects != null) {
            for (int i = 0; i < World.hitEffects.length; ++i) {
                if (World.hitEffects[i] != null) {
                    if (World.hitEffects[i].alive) {
                        World.hitEffects[i].loopFrame();
                        if (World.hitEffects[i].getLayer() != -1 && !World.enemies[World.hitEffects[i].getLayer()].active) {
                            World.hitEffects[i].alive = false;
                            World.enemies[World.hitEffects[i].getLayer()].actionMode = 0;
                            World.hitEffects[i].setLayer(-1);
                        }
                    }
                    else if (World.hitEffects[i].getLayer() != -1) {
                        World.enemies[World.hitEffects[i].getLayer()].actionMode = 0;
                        World.hitEffects[i].setLayer(-1);
                    }
                }
            }
        }
    }
    /**
     * Dialog slots 0 to 2 are regular and slots 3 to 5 are special. Only the regular ones advance
     * here.
     */
    static void updateDialogs() {
        for (int i = 0; i < World.dialogs.length - 3; ++i) {
            if (World.dialogs[i].alive) {
                World.dialogs[i].playOnce();
            }
        }
    }
    static void updateBubbles() {
        for (int i = 0; i < World.bubbles.length; ++i) {
            if (World.bubbles[i].alive) {
                World.bubbles[i].playOnce();
            }
        }
    }
    static void drawEffects(final Graphics graphics) {
        for (int i = 0; i < World.hitEffects.length; ++i) {
            if (World.hitEffects[i].alive) {
                World.hitEffects[i].render(graphics);
            }
        }
    }
    static int findFreeDialogSlot() {
        for (int i = 0; i < World.dialogs.length - 3; ++i) {
            if (!World.dialogs[i].alive) {
                return i;
            }
        }
        return -1;
    }
    static int findFreeSpecialDialog() {
        for (int i = 3; i < World.dialogs.length; ++i) {
            if (!World.dialogs[i].alive) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Each pass draws regular dialog i, bubble i and special dialog 3+i. This relies on three
     * bubbles and six dialogs.
     */
    static void drawDialogs(final Graphics graphics) {
        for (int i = 0; i < World.dialogs.length - 3; ++i) {
            if (World.dialogs[i].alive) {
                graphics.setClip(0, 0, 176, 208);
                World.dialogs[i].render(graphics);
            }
            if (World.bubbles[i].alive) {
                World.bubbles[i].render(graphics);
            }
            World.dialogs[3 + i].drawFrame(graphics);
        }
    }
    /**
     * The request is dropped when all three special slots are busy.
     */
    static void addDialog(final int x, final int y, final int type, final int duration) {
        final int freeSpecialDialog = findFreeSpecialDialog();
        if (freeSpecialDialog != -1) {
            World.dialogs[freeSpecialDialog].activate(x, y, type, duration);
        }
    }
    static boolean allDialogsClosed() {
        for (int i = 0; i < World.dialogs.length; ++i) {
            if (World.dialogs[i].alive) {
                return false;
            }
        }
        return true;
    }
    /**
     * Monsters stay frozen while dialogResult is 10, 11 or 15.
     */
    static void updateMonsters() {
        if (World.dialogResult == 10 || World.dialogResult == 11 || World.dialogResult == 15) {
            return;
        }
        if (World.monsters != null) {
            for (int i = 0; i < World.monsters.length; ++i) {
                if (World.monsters[i] != null && World.monsters[i].alive) {
                    World.monsters[i].update();
                }
            }
        }
    }
    /**
     * NPCs in state 2 are skipped. NPCs checked before the first hit have their busy flag cleared,
     * while later ones keep theirs.
     */
    static int findCollidingNpc(final int[] rect, final int layer) {
        for (int i = 0; i < World.cartoons[layer].length; ++i) {
            if (World.cartoons[layer][i].alive) {
                if (World.cartoons[layer][i].state == 2) {
                    continue;
                }
                if (World.cartoons[layer][i].overlaps(rect)) {
                    return i;
                }
                World.cartoons[layer][i].setBusy(false);
            }
        }
        return -1;
    }
    /**
     * Rectangles are [x, y, w, h]. Strict comparisons mean edges that only touch do not overlap,
     * and a null rectangle never overlaps.
     */
    static boolean rectsOverlap(final int[] first, final int[] second) {
        if (first != null && second != null) {
            final int x = 0;
            final int y = 1;
            final int w = 2;
            final int h = 3;
            return first[x] < second[x] + second[w] && first[x] + first[w] > second[x] && first[y] < second[y] + second[h] && first[y] + first[h] > second[y];
        }
        return false;
    }
    /**
     * Boxes that are consumed, switched on, or use animSet 14, 15 or 17 are tested against the
     * player's next position, with velocity added.
     */
    static void checkMonsterHits() {
        int missCount = 0;
        if (World.monsters == null) {
            return;
        }
        for (int i = 0; i < World.monsters.length; ++i) {
            if (World.monsters[i] != null) {
                if (World.monsters[i].consumed || World.monsters[i].switchOn || World.monsters[i].animSet == 14 || World.monsters[i].animSet == 15 || World.monsters[i].animSet == 17) {
                    World.monsters[i].triggered = playerCollides(World.monsters[i].x, World.monsters[i].y, World.monsters[i].width, World.monsters[i].height, true);
                }
                else {
                    World.monsters[i].triggered = playerCollides(World.monsters[i].x, World.monsters[i].y, World.monsters[i].width, World.monsters[i].height, false);
                }
                if (World.monsters[i].triggered && World.monsters[i].animSet == 16) {
                    World.players[0].setFrameOffset(World.monsters[i].dirFlag);
                    World.players[0].auxCount = World.monsters[i].dirFlag;
                    World.collided = true;
                }
                else {
                    // collided is cleared only when missCount reaches monsters.length. That means
                    // every entry was non-null and none was a triggered type 16.
                    ++missCount;
                    if (missCount != World.monsters.length) {
                        continue;
                    }
                    World.collided = false;
                }
            }
        }
    }
    // x is the horizontal centre and y the bottom edge of the tested box
    static boolean playerCollides(final int x, final int y, final int boxWidth, final int boxHeight, final boolean withVelocity) {
        final int left = World.players[0].x - (World.players[0].width >> 1);
        final int top = World.players[0].y - World.players[0].height;
        final int width = World.players[0].width;
        final int height = World.players[0].height;
        final int boxLeft = x - (boxWidth >> 1);
        // The comparisons are inclusive, so boxes that only touch still collide. withVelocity
        // tests the player's next position.
        return left + (withVelocity ? World.players[0].velX : 0) <= boxLeft + boxWidth && left + width + (withVelocity ? World.players[0].velX : 0) >= boxLeft && top + (withVelocity ? World.players[0].velY : 0) <= y && top + height + (withVelocity ? World.players[0].velY : 0) >= y - boxHeight;
    }
    /**
     * Shifts the dialog up and left of the point. For example, (100,120) becomes (90,75).
     */
    static void addDialogAt(final int x, final int y, final int type, final int duration) {
        addDialog(x - 10, y - 45, type, duration);
    }
    /**
     * timeLeft drops once every 17 calls while data is loaded, so 480 lasts 8160 frames. Once it
     * reaches 0, every call switches to screen 5 again.
     */
    static void updateTimer() {
        if (World.dataLoaded && World.frame++ >= 16) {
            World.frame = 0;
            --World.timeLeft;
        }
        if (World.timeLeft <= 0) {
            setScreen(5);
            World.nextScene2 = 4;
        }
    }
}
