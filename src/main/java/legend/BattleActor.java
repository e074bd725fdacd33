/*
 * Drives one enemy combatant in battle. init loads its stats from a table row. Then runState is
 * called each tick: it runs the routine for the current state, then tickStatus, then tickFrame,
 * which moves to the next state when the animation ends. In idle state 0, selectTarget fills the
 * gauge, picks a living hero and lets chooseOutcome set the next mode, which picks the positioning
 * and the action state. The static fields actorIndex, nextMode, holdDone and effectsEnabled are
 * shared by every actor. Hits are resolved in state 3 (applyDamage), and state 8 hands out rewards
 * and quest progress.
 */
package legend;

// 战斗角色类，管理技能释放、动作模式、攻击特效和伤害计算
public class BattleActor
extends Combatant
implements TrapConstants {
    /**
     * Each inner array lists enemy types, and its position becomes actionGroup in init. An enemy
     * index that appears in no group leaves actionGroup unchanged from whatever it held before.
     */
    private static int[][] actionGroups = new int[][]{{0, 1, 2, 6, 7, 16, 17, 18, 19, 20, 21, 34}, {3, 4, 9, 10, 12, 15, 22, 23, 24, 25, 26}, {8, 5, 11, 13, 14, 27, 28, 29, 30, 31, 33}, {32}};
    /**
     * Written with the index passed to each action routine; nothing in this class reads it.
     */
    static int actorIndex;
    /**
     * Set by showItemEffect for animSet 39 on the frame before the last. While it is true,
     * tickFrame holds a 39 actor on its last frame in states 9 to 11. Nothing in this class clears
     * it.
     */
    static boolean holdDone;
    /**
     * Written by chooseOutcome and read right after it in selectTarget. Because it is static and
     * shared, it only holds a valid value between those two calls.
     */
    static int nextMode;
    /**
     * Gates every effect spawn. tickFrame clears it while any hit effect is still alive and sets
     * it again when the action ends.
     */
    static boolean effectsEnabled;
    /** Row of ResourceLoader.otherShorts this enemy was built from; -1 once it is defeated. */
    int enemyType;

    static {
        // Starts true so the first action of a battle can spawn its effects.
        effectsEnabled = true;
    }

    /**
     * Copies the first twelve columns of the table row, in column order, into the stat fields, and
     * the row index becomes enemyType. Start positions are screen coordinates shifted by the
     * camera, so homeX and homeY are world coordinates. It also resets the shared
     * Sprite.frameDelay and Combatant.defeatedCount, so setting up each enemy of a battle restarts
     * the defeated count.
     */
    void init(int slot, int type, int startX, int startY, boolean enemy) {
        short[] data = ResourceLoader.otherShorts[type];
        this.animSet = data[0];
        this.level = data[1];
        this.life = data[2];
        this.attack = data[3];
        this.defense = data[4];
        this.gaugeStep = data[5];
        this.evasion = data[6];
        this.critRate = data[7];
        this.accuracy = data[8];
        this.width = data[9];
        this.height = data[10];
        this.turnTimer = data[11];
        this.enemyType = type;
        this.slotIndex = slot;
        this.homeX = this.x = startX + MapView.cameraX;
        this.homeY = this.y = startY + MapView.cameraY;
        this.frameOffset = 0;
        this.nextFacing = 0;
        // This override runs after the table load, so when the selected map cell is 0 the row's
        // defense and life are replaced.
        if (MapView.getSelectedCell() == 0) {
            this.defense = 40;
            this.life = 3000;
        }
        // canAct is not read by this class's turn logic; in death state 8 it decides whether the
        // experience pool is doubled.
        this.canAct = enemy;
        this.alive = true;
        this.weakened = false;
        this.sealed = false;
        this.frozen = false;
        this.gauge = 0;
        this.state = 0;
        this.mode = 0;
        this.frame = 0;
        Sprite.frameDelay = 2;
        Combatant.defeatedCount = 0;
        this.statusEffect = 0;
        // The break leaves only the inner loop, so if a type were listed in several groups, the
        // last group found would win.
        for (int g = 0; g < BattleActor.actionGroups.length; ++g) {
            for (int i = 0; i < BattleActor.actionGroups[g].length; ++i) {
                if (this.enemyType != BattleActor.actionGroups[g][i]) continue;
                this.actionGroup = g;
                break;
            }
        }
    }

    void performAttack(int index) {
        BattleActor.actorIndex = index;
        // A fresh 1..100 roll is drawn every tick and given to rollHit, so the hit
        // decision is re-rolled each frame.
        Combatant.hitRoll = ResourceLoader.randomInclusive(1, 100);
        // rollHit gets the roll, this actor's crit rate, the target hero's evasion and this
        // actor's accuracy, and sets Combatant.missed and Combatant.critical. The block below and
        // applyDamage read those flags.
        Combatant.rollHit(Combatant.hitRoll, this.critRate, World.heroes[Combatant.playerIndex].evasion, this.accuracy);
        // On the last animation frame, the target unit is put into state 6 if missed and state 3
        // otherwise. The actor then returns to its start position so the next attack begins from
        // there.
        if (this.frame == this.getLastFrameIndex()) {
            if (Combatant.missed) {
                World.heroes[Combatant.playerIndex].setState((byte)6);
            } else {
                World.heroes[Combatant.playerIndex].setState((byte)3);
            }
        }
        if (this.frame == this.getLastFrameIndex()) {
            // Zeroing the gauge means advanceGauge must fill it again before selectTarget lets
            // this actor act.
            this.setPosition(this.homeX, this.homeY);
            this.gauge = 0;
        }
    }

    /**
     * Runs each tick in state 11, the skill state entered when nextMode is 11.
     */
    void performSkill(int index) {
        BattleActor.actorIndex = index;
        Combatant.hitRoll = ResourceLoader.randomInclusive(1, 100);
        Combatant.rollHit(Combatant.hitRoll, this.critRate, World.heroes[Combatant.playerIndex].evasion, this.accuracy);
        // Action 39 clears critical and returns early, so it never drives the target's state or
        // snaps back to its start here. Actions 27 and 13 also return early.
        if (this.animSet == 39) {
            Combatant.critical = false;
            if (this.frame == this.getLastFrameIndex() - 1 && effectsEnabled) {
                ActionSprite.spawn(World.heroes[1].x - 20, World.heroes[1].y + 10, 12, 0, -1, 0, 0, -1, 12);
            }
            return;
        }
        if (this.animSet == 27) {
            if (this.frame == this.getLastFrameIndex() - 1 && effectsEnabled) {
                ActionSprite.spawn(World.heroes[Combatant.playerIndex].x, World.heroes[Combatant.playerIndex].y + 30, 18, 0, -1, 0, 0, -1, 18);
            }
            return;
        }
        if (this.animSet == 13) {
            return;
        }
        // Only anim sets other than 39, 27 and 13 reach this point: on the last frame they resolve
        // the hit on the target and return home, like performAttack.
        if (this.frame == this.getLastFrameIndex()) {
            if (Combatant.missed) {
                World.heroes[Combatant.playerIndex].setState((byte)6);
            } else {
                World.heroes[Combatant.playerIndex].setState((byte)3);
            }
        }
        if (this.frame == this.getLastFrameIndex()) {
            this.setPosition(this.homeX, this.homeY);
            this.gauge = 0;
        }
    }

    /**
     * Runs each tick in state 10. For anim sets 20, 21, 30 and 39 it spawns one effect on the
     * frame before the last, offset from the actor's own position; any other anim set spawns
     * nothing. The hit roll is refreshed here but not applied to the target.
     */
    void showSkillEffect(int index) {
        BattleActor.actorIndex = index;
        Combatant.hitRoll = ResourceLoader.randomInclusive(1, 100);
        Combatant.rollHit(Combatant.hitRoll, this.critRate, World.heroes[Combatant.playerIndex].evasion, this.accuracy);
        switch (this.animSet) {
            case 20: {
                if (this.frame != this.getLastFrameIndex() - 1 || !effectsEnabled) break;
                ActionSprite.spawn(this.x + 28, this.y - 60, 15, 0, -1, 0, 0, -1, 15);
                break;
            }
            case 21: {
                if (this.frame != this.getLastFrameIndex() - 1 || !effectsEnabled) break;
                ActionSprite.spawn(this.x + 40, this.y - 23, 14, 0, -1, 0, 0, -1, 14);
                break;
            }
            case 30: {
                if (this.frame != this.getLastFrameIndex() - 1 || !effectsEnabled) break;
                ActionSprite.spawn(this.x + 35, this.y - 20, 9, 0, -1, 0, 0, -1, 9);
                break;
            }
            case 39: {
                if (this.frame != this.getLastFrameIndex() - 1 || !effectsEnabled) break;
                ActionSprite.spawn(this.x, this.y - 52, 11, 0, -1, 0, 0, -1, 11);
            }
        }
    }

    /**
     * Runs each tick in state 9, after runState has forced critical to true. Most cases spawn
     * effects on the frame before the last. Anim set 24 hits the whole party at once, and 39 only
     * arms holdDone.
     */
    void showItemEffect(int index) {
        BattleActor.actorIndex = index;
        switch (this.animSet) {
            case 30: {
                if (this.frame != this.getLastFrameIndex() - 1 || !effectsEnabled) break;
                ActionSprite.spawn(this.x + 40, this.y - 20, 10, 0, -1, 0, 0, -1, 10);
                break;
            }
            case 13: {
                if (this.frame != this.getLastFrameIndex() - 1 || !effectsEnabled) break;
                ActionSprite.spawn(this.x + 5, this.y - 10, 13, 0, -1, 0, 0, -1, 13);
                break;
            }
            case 24: {
                if (this.frame != this.getLastFrameIndex()) break;
                // Walks hero indices from 0 to unitCount minus 2 and puts each one not in state 8
                // into hit state 3. For example, unitCount 4 hits heroes 0, 1 and 2.
                for (int i = 0; i < World.unitCount - 1; ++i) {
                    if (World.heroes[i].state == 8) continue;
                    World.heroes[i].setState((byte)3);
                }
                break;
            }
            case 39: {
                if (this.frame != this.getLastFrameIndex() - 1 || holdDone) break;
                holdDone = true;
                break;
            }
            case 32: {
                if (this.frame != this.getLastFrameIndex() - 1 || !effectsEnabled) break;
                // x comes from heroPositions[2], and y is a fixed 208, both shifted by the camera.
                ActionSprite.spawn(World.heroPositions[2] + MapView.cameraX, 208 + MapView.cameraY, 3, 0, -1, 0, 0, -1, 66);
                break;
            }
            case 33: {
                if (this.frame != this.getLastFrameIndex() - 1 || !effectsEnabled) break;
                // One effect for each of three heroes, read from the pairs (0,1), (2,3) and (4,5)
                // of heroPositions, each placed 100 pixels above that hero.
                ActionSprite.spawn(World.heroPositions[0] + MapView.cameraX, World.heroPositions[1] - 100 + MapView.cameraY, 8, 0, -1, 0, 0, -1, 88);
                ActionSprite.spawn(World.heroPositions[2] + MapView.cameraX, World.heroPositions[3] - 100 + MapView.cameraY, 8, 0, -1, 0, 0, -1, 88);
                ActionSprite.spawn(World.heroPositions[4] + MapView.cameraX, World.heroPositions[5] - 100 + MapView.cameraY, 8, 0, -1, 0, 0, -1, 88);
            }
        }
    }

    /**
     * Called from the death state with the defeated enemy's type. It counts one toward a kill-type
     * quest and, once the target count is reached, arms the quest and queues its message.
     */
    static void advanceEvent(int eventId) {
        // Progress only counts when the current quest is in state 1, its condition type is 2, and
        // its target id equals the defeated enemy type.
        if (QuestManager.questStates[QuestManager.getCurrentQuest()] != 1 || QuestManager.conditionTable[QuestManager.getCurrentQuest()][0] != 2 || eventId != QuestManager.conditionTable[QuestManager.getCurrentQuest()][1]) {
            return;
        }
        QuestManager.setProgress(QuestManager.getProgress() + 1);
        if (QuestManager.getProgress() < QuestManager.conditionTable[QuestManager.getCurrentQuest()][2]) {
            return;
        }
        // After the increment, progress is at or above the target count; storing the target caps
        // any overshoot. For example, with a target of 3, progress goes from 2 to 3 and stays 3.
        QuestManager.setProgress(QuestManager.conditionTable[QuestManager.getCurrentQuest()][2]);
        QuestManager.setArmed(true);
        // questGoalMet makes the quest-completion message fire only once.
        if (Combatant.questGoalMet) return;
        Combatant.questGoalMet = true;
        switch (QuestManager.getCurrentQuest()) {
            case 2: {
                World.pendingAction = 244;
                break;
            }
            case 5: {
                World.pendingAction = 247;
                break;
            }
            case 10: {
                World.pendingAction = 249;
                break;
            }
            case 14: {
                QuestManager.questStates[14] = 2;
            }
        }
    }

    /**
     * Runs in idle state 0. Anim sets 0 to 4 never act. The actor acts only under status effects
     * 0, 1, 5, 6 and 7; under any other status it skips its turn.
     */
    void selectTarget() {
        if (this.animSet <= 4) return;
        switch (this.statusEffect) {
            case 0: 
            case 1: 
            case 5: 
            case 6: 
            case 7: {
                // While World.battleOver is set, no actor starts an action. tickFrame clears the
                // flag when an action finishes.
                if (World.battleOver) return;
                if (!this.advanceGauge(132)) return;
                Combatant.playerIndex = BattleActor.pickRandomIndex();
                // If the chosen hero is not alive, the turn ends here; the gauge is left as
                // advanceGauge left it.
                if (!World.heroes[Combatant.playerIndex].alive) return;
                // The aim point is the hero's position shifted down by a per-anim-set, per-slot
                // offset from World.getTargetOffset.
                this.aimAt(World.heroes[Combatant.playerIndex].x, World.heroes[Combatant.playerIndex].y + World.getTargetOffset(this.animSet, this.slotIndex));
                this.chooseOutcome();
                // Mode 2 is a basic attack. Melee anim sets move onto the aim point and enter
                // state 2. Sets 20, 21, 30 and 39 enter skill-effect state 10 instead: 21 stands
                // 70 pixels left of the hero, 30 lines up with the hero's y, and 20 and 39 stay
                // where they are.
                if (nextMode == 2) {
                    if (this.animSet != 21 && this.animSet != 20 && this.animSet != 30 && this.animSet != 39) {
                        this.x = this.getAimX();
                        this.y = World.heroes[Combatant.playerIndex].y;
                        this.setState((byte)2);
                        return;
                    }
                    if (this.animSet == 21) {
                        this.setPosition(World.heroes[Combatant.playerIndex].x - 70, World.heroes[Combatant.playerIndex].y);
                    }
                    if (this.animSet == 30) {
                        this.setPosition(this.x, World.heroes[Combatant.playerIndex].y);
                    }
                    this.setState((byte)10);
                    return;
                }
                // Mode 11: 13, 27 and 39 cast from their current spot. 24 and 30 line up
                // vertically and go through state 7, which setState chains into 11. 32 and 33 stop
                // 30 pixels short of the aim point, and the rest step onto it.
                if (nextMode == 11) {
                    switch (this.animSet) {
                        case 13: {
                            this.setState((byte)11);
                            break;
                        }
                        case 27: 
                        case 39: {
                            this.setState((byte)11);
                            break;
                        }
                        case 24: 
                        case 30: {
                            this.setPosition(this.x, World.heroes[Combatant.playerIndex].y);
                            this.setState((byte)7);
                            break;
                        }
                        case 33: 
                        case 32: {
                            this.x = this.getAimX() - 30;
                            this.y = World.heroes[Combatant.playerIndex].y;
                            this.setState((byte)11);
                            break;
                        }
                        default: {
                            this.x = this.getAimX();
                            this.y = World.heroes[Combatant.playerIndex].y;
                            this.setState((byte)11);
                            break;
                        }
                    }
                    return;
                }
                // Mode 9 enters the item-effect state. 39 first shifts 70 pixels right, and 13
                // moves to 10 pixels above heroPositions[3].
                if (nextMode != 9) return;
                if (this.animSet == 39) {
                    this.setPosition(this.x + 70, this.y);
                }
                if (this.animSet == 13) {
                    this.setPosition(this.x, World.heroPositions[3] - 10 + MapView.cameraY);
                }
                this.setState((byte)9);
            }
        }
    }

    /**
     * Applies this actor's status effect once per runState call. Status 1 drains one life per
     * tick, status 9 sends the actor to death state 8 on its last frame, and status 6 empties the
     * gauge on its last frame.
     */
    void tickStatus() {
        switch (this.statusEffect) {
            case 1: {
                --this.life;
                break;
            }
            case 9: {
                if (this.frame != this.getLastFrameIndex()) return;
                this.setState((byte)8);
                break;
            }
            case 6: {
                if (this.frame != this.getLastFrameIndex()) return;
                this.gauge = 0;
            }
        }
    }

    /**
     * Runs in hit state 3. On frame 0 it shows a bubble above the actor. On the last frame it
     * computes damage from the attacking hero, named by BattleUnit.skillSlot, and from that hero's
     * Combatant.moveMode. For example, defense 20 and attack 50 give 80*50/100+1 = 41 for a mode 2
     * or mode 10 hit, and 50*3/2+5 = 80 when critical.
     */
    void applyDamage() {
        int damage;
        if (this.frame == 0) {
            // Only the first bubble that is not alive is used; if all bubbles are alive, none is
            // shown.
            for (int i = 0; i < World.bubbles.length; ++i) {
                if (World.bubbles[i].alive) continue;
                World.bubbles[i].placeAt(this.x, this.y - 15);
                break;
            }
        }
        if (this.frame == this.getLastFrameIndex()) {
            int standardDamage = 0;
            // For mode 11 the shared ResourceLoader.tickCount picks the multiplier: 0 doubles and
            // 1 triples. Any value other than 0, 1 or 2 leaves the damage at 0.
            if (Combatant.moveMode == 11) {
                switch (ResourceLoader.tickCount) {
                    case 0: {
                        standardDamage = (100 - this.defense) * World.heroes[BattleUnit.skillSlot].attack / 100 + 1;
                        if (Combatant.critical) {
                            // When critical is set, the defense formula is replaced, not added to:
                            // attackStat 50 gives 75 before the multiplier, whatever the defense.
                            standardDamage = World.heroes[BattleUnit.skillSlot].attack * 3 / 2;
                        }
                        standardDamage *= 2;
                        break;
                    }
                    case 1: {
                        standardDamage = (100 - this.defense) * World.heroes[BattleUnit.skillSlot].attack / 100 + 1;
                        if (Combatant.critical) {
                            standardDamage = World.heroes[BattleUnit.skillSlot].attack * 3 / 2;
                        }
                        standardDamage *= 3;
                        break;
                    }
                    case 2: {
                        // This tick case keeps the defense formula even when critical is set, then
                        // scales it by 5/2, so 31 becomes 77.
                        standardDamage = ((100 - this.defense) * World.heroes[BattleUnit.skillSlot].attack / 100 + 1) * 5 / 2;
                    }
                }
            } else if (Combatant.moveMode == 9) {
                // Mode 9 ignores defense: the hero in slot 0 deals attack times 6, and any other
                // slot deals attack times 5.
                if (BattleUnit.skillSlot == 0) {
                    standardDamage = World.heroes[BattleUnit.skillSlot].attack * 6;
                } else {
                    standardDamage = World.heroes[BattleUnit.skillSlot].attack * 5;
                }
            } else if (Combatant.moveMode == 2 || Combatant.moveMode == 10) {
                standardDamage = (100 - this.defense) * World.heroes[BattleUnit.skillSlot].attack / 100 + 1;
                if (Combatant.critical) {
                    standardDamage = World.heroes[BattleUnit.skillSlot].attack * 3 / 2 + 5;
                }
            }
            // Adds jitter bounded by 10 percent of the base, truncated. A base of 41 gets bounds
            // of -4 and 4. Any base under 10 gets bounds of 0, so it has no jitter.
            standardDamage += ResourceLoader.randomInclusive(-standardDamage * 10 / 100, standardDamage * 10 / 100);
            // An empowered skill-slot unit doubles the hit, and the next line halves it, so the HP
            // loss is the full standard damage when empowered and half of it otherwise. For
            // example, a base of 40 takes 20 HP normally and 40 when empowered.
            damage = World.heroes[BattleUnit.skillSlot].empowered ? standardDamage << 1 : standardDamage;
            int halfDamage = damage >> 1;
            this.life -= halfDamage;
            if (Combatant.critical) {
                // The last argument marks the shown number as critical (1) or normal (0). The
                // number shown is the life actually removed.
                World.addDialog(this.x - 4, this.y - 45, halfDamage, 1);
            } else {
                World.addDialog(this.x - 4, this.y - 45, halfDamage, 0);
            }
        }
        // A defeated actor removes a slot from the move queue, using targetSlot when
        // ResourceLoader.dirty is set and Combatant.enemyIndex otherwise, and then enters death
        // state 8.
        if (this.frame == this.getLastFrameIndex() && this.life <= 0) {
            if (ResourceLoader.dirty) {
                ResourceLoader.shiftMoveQueue(this.targetSlot);
            } else {
                ResourceLoader.shiftMoveQueue(Combatant.enemyIndex);
            }
            this.setState((byte)8);
        }
    }

    /**
     * Range per enemy type, read by chooseOutcome: 0 allows only basic attacks, 1 adds skills, and
     * 2 also adds item effects.
     */
    int getAttackRange() {
        switch (this.enemyType) {
            case 27: 
            case 26: 
            case 25: 
            case 24: 
            case 22: 
            case 20: {
                return 2;
            }
            case 23: 
            case 21: {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Only when randomBetween(0, 10) returns 5 does this act, setting a status on the current
     * target hero and showing an icon for it. The listed types leave the hero's status as it is,
     * and any unlisted type clears it to 0.
     */
    void spawnEffect() {
        if (ResourceLoader.randomBetween(0, 10) != 5) return;
        BattleUnit unit = World.heroes[Combatant.playerIndex];
        switch (this.enemyType) {
            case 2: {
                unit.statusEffect = 3;
                ActionSprite.spawn(unit.x + 3, unit.y - 30, 3, 0, 40, 0, 0, unit.slotIndex, 15);
                break;
            }
            case 16: 
            case 22: {
                unit.statusEffect = 1;
                ActionSprite.spawn(unit.x + 3, unit.y - 30, 3, 2, 40, 0, 0, unit.slotIndex, 16);
                break;
            }
            case 24: {
                unit.statusEffect = 2;
                ActionSprite.spawn(unit.x + 3, unit.y - 30, 3, 1, 40, 0, 0, unit.slotIndex, 14);
                break;
            }
            case 4: 
            case 17: 
            case 18: 
            case 21: 
            case 23: 
            case 25: 
            case 26: 
            case 27: 
            case 28: 
            case 29: {
                break;
            }
            default: {
                unit.statusEffect = 0;
            }
        }
    }

    /**
     * Rebuilds the shared Combatant.targetChoices vector from every hero index not in death state
     * 8, then returns the entry at a random position.
     */
    static int pickRandomIndex() {
        Combatant.targetChoices.removeAllElements();
        for (int i = 0; i < World.heroes.length; ++i) {
            if (World.heroes[i].state == 8) continue;
            Combatant.targetChoices.addElement(new Integer(i));
        }
        int choice = ResourceLoader.randomBetween(0, Combatant.targetChoices.size());
        return (Integer)Combatant.targetChoices.elementAt(choice);
    }

    /**
     * Resets frame and timers on every change. The follow-up mode is 11 after state 7 and 0 (idle)
     * after any other state.
     */
    void setState(byte newState) {
        this.state = newState;
        this.frameOffset = this.nextFacing;
        if (this.state == 7) {
            this.mode = 11;
        } else {
            this.mode = 0;
        }
        this.frame = 0;
        this.statusTimer = 0;
        this.stunTimer = 0;
        switch (this.state) {
            case 0: {
                // Entering idle calls selectTarget at once, so the next action can be chosen in
                // the same call that ended the last one.
                this.selectTarget();
                break;
            }
            case 6: {
                this.frame = 0;
                // State 6 steps the actor 40 pixels left; runState moves it back home on that
                // state's last frame.
                this.x-=40;
            }
        }
    }

    /**
     * Picks the next mode from a roll of 0 to 4. Rolls 0 to 2 give mode 2 and roll 3 gives mode
     * 11. Roll 4 gives mode 11 for range 1 and mode 9 for range 2. So range 2 gets modes 2, 11 and
     * 9 in the ratio 3:1:1, and range 1 gets modes 2 and 11 in the ratio 3:2.
     */
    void chooseOutcome() {
        // Skills with range 0, and sealed actors, always use mode 2 and never roll.
        if (this.getAttackRange() == 0 || this.sealed) {
            nextMode = 2;
            return;
        }
        switch (ResourceLoader.randomInclusive(0, 4)) {
            case 0: 
            case 1: 
            case 2: 
            default: {
                nextMode = 2;
                return;
            }
            case 3: {
                nextMode = 11;
                return;
            }
            // Case 4 has no statement, so it leaves the switch and runs the range check below.
            case 4: 
        }
        if (this.getAttackRange() == 1) {
            nextMode = 11;
            return;
        }
        nextMode = 9;
    }

    /**
     * Advances the animation, then on the last frame switches to the follow-up mode set by
     * setState.
     */
    public void tickFrame() {
        switch (this.state) {
            case 0: {
                // Idle frames advance only when frameCounter drops past zero. With frameDelay 2
                // the counter runs 0, 2, 1, 0, so the frame steps once every three ticks.
                if (this.frame < this.getLastFrameIndex()) {
                    if (this.frameCounter-- <= 0) {
                        this.frameCounter = Sprite.frameDelay;
                        ++this.frame;
                    }
                    return;
                }
                this.setState(this.mode);
                return;
            }
            // After the last frame of an action state, the actor waits while any hit effect is
            // alive and keeps further effects off meanwhile. Sets 20, 39 and 27 hold their last
            // frame during the wait, and the others replay from frame 0. When no hit effect is
            // alive, the actor returns home, empties its gauge, clears battleOver, goes idle and
            // turns effects back on.
            case 9: 
            case 10: 
            case 11: {
                if (this.frame < this.getLastFrameIndex()) {
                    ++this.frame;
                    return;
                }
                if (this.animSet == 39 && holdDone) {
                    return;
                }
                for (int i = 0; i < World.hitEffects.length; ++i) {
                    if (!World.hitEffects[i].alive) continue;
                    effectsEnabled = false;
                    if (this.animSet == 20 || this.animSet == 39 || this.animSet == 27) return;
                    this.frame = 0;
                    return;
                }
                this.setPosition(this.homeX, this.homeY);
                this.gauge = 0;
                World.battleOver = false;
                this.setState(this.mode);
                effectsEnabled = true;
                return;
            }
            // State 7 plays once and then enters state 11, because setState gave it mode 11.
            case 7: {
                if (this.frame < this.getLastFrameIndex()) {
                    ++this.frame;
                    return;
                }
                this.setState(this.mode);
                return;
            }
        }
        if (this.frame < this.getLastFrameIndex()) {
            ++this.frame;
            return;
        }
        this.setState(this.mode);
    }

    int getFlipMode() {
        int result = 0;
        if (this.animSet == 32 || this.animSet == 33) {
            result = 1;
        }
        return result;
    }

    /**
     * Per-tick dispatcher. The action routine runs before tickFrame, so checks for the last frame
     * see it before tickFrame resets the frame through setState.
     */
    void runState(int index) {
        switch (this.state) {
            case 0: {
                this.selectTarget();
                break;
            }
            case 10: {
                this.showSkillEffect(index);
                break;
            }
            case 9: {
                Combatant.critical = true;
                this.showItemEffect(index);
                break;
            }
            case 11: {
                this.performSkill(index);
                this.summonHelper();
                break;
            }
            case 2: {
                this.performAttack(index);
                break;
            }
            case 6: {
                if (this.frame != this.getLastFrameIndex()) break;
                this.setPosition(this.homeX, this.homeY);
                break;
            }
            case 3: {
                // After the damage tick, status 3 is cleared. This is the status that spawnEffect
                // gives for enemy type 2.
                this.applyDamage();
                if (this.statusEffect != 3) break;
                this.statusEffect = 0;
                break;
            }
            case 8: {
                // Rewards are paid once, on frame 1. Type 33 gives no experience. When canAct is
                // set, the whole shared pool is doubled, not only this award. For example, a pool
                // of 100 and level 5 become 130 and then 260. Gold grows by the turnTimer column.
                if (this.frame == 1) {
                    if (this.enemyType != 33) {
                        ResourceLoader.expPool += this.level * 6;
                        if (this.canAct) {
                            ResourceLoader.expPool+=ResourceLoader.expPool;
                        }
                    }
                    ResourceLoader.goldPool+=this.turnTimer;
                    int slot = World.findFreeDialogSlot();
                    if (slot != -1) {
                        World.dialogs[slot].resetAt(this.x, this.y - 10, 16);
                    }
                }
                // On the last death frame the actor is deactivated and its enemy type set to -1.
                // advanceEvent is called before that reset so it still receives the real type.
                if (this.frame != this.getLastFrameIndex()) break;
                ++Combatant.defeatedCount;
                BattleActor.advanceEvent(this.enemyType);
                this.alive = false;
                this.enemyType = -1;
            }
        }
        this.tickStatus();
        this.tickFrame();
    }

    /**
     * Only for anim set 13. While enemies[1] is alive, on frame 7 it is moved to the aim point and
     * starts a basic attack. Otherwise enemies[0] is put into item state 9 on every call.
     */
    private void summonHelper() {
        if (this.animSet != 13) return;
        if (World.enemies[1].alive) {
            if (this.frame != 7 || !World.enemies[1].alive) return;
            World.enemies[1].x = this.getAimX();
            World.enemies[1].y = World.heroes[Combatant.playerIndex].y + World.getTargetOffset(this.animSet, this.slotIndex);
            World.enemies[1].setState((byte)2);
            return;
        }
        World.enemies[0].setState((byte)9);
    }

    /**
     * Maps a state to an animation row. State 14 uses the status effect as the row, state 11 uses
     * row 5 for anim sets 32 and 33, and any unlisted state gives -1.
     */
    int getFrameIndex(int stateId) {
        switch (stateId) {
            case 14: {
                return this.statusEffect;
            }
            case 0: 
            case 6: 
            case 7: 
            case 16: {
                return 0;
            }
            case 10: 
            case 2: {
                return 1;
            }
            case 3: 
            case 8: {
                return 2;
            }
            case 11: {
                if (this.animSet == 32 || this.animSet == 33) {
                    return 5;
                }
                return 3;
            }
            case 9: {
                return 4;
            }
        }
        return -1;
    }
}
