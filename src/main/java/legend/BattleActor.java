package legend;

// 战斗角色类，管理技能释放、动作模式、攻击特效和伤害计算
public class BattleActor
extends Combatant
implements TrapConstants {
    /**
     * Each inner array lists skill indices, and its position becomes groupIndex in init. A skill
     * index that appears in no group leaves groupIndex unchanged from whatever it held before.
     */
    private static int[][] actionGroups = new int[][]{{0, 1, 2, 6, 7, 16, 17, 18, 19, 20, 21, 34}, {3, 4, 9, 10, 12, 15, 22, 23, 24, 25, 26}, {8, 5, 11, 13, 14, 27, 28, 29, 30, 31, 33}, {32}};
    static int currentTick;
    static boolean holdDone;
    static int nextMode;
    static boolean effectsEnabled;

    static {
        effectsEnabled = true;
    }

    void init(int facing, int skillIdx, int aimX, int aimY, boolean enemy) {
        short[] data = ResourceLoader.otherShorts[skillIdx];
        this.actionId = data[0];
        this.power = data[1];
        this.hitPoints = data[2];
        this.attackStat = data[3];
        this.defense2 = data[4];
        this.speed2 = data[5];
        this.frame2 = data[6];
        this.animSet2 = data[7];
        this.animDelay = data[8];
        this.range = data[9];
        this.manaCost = data[10];
        this.expReward = data[11];
        this.skillIndex = skillIdx;
        this.facing = facing;
        this.startX = this.posX = aimX + MapView.cameraX;
        this.startY = this.posY = aimY + MapView.cameraY;
        this.nextState = 0;
        this.pendingState = 0;
        // When the selected map cell is 0, this overrides the defense and HP that were loaded from
        // the skill table.
        if (MapView.getSelectedCell() == 0) {
            this.defense2 = 40;
            this.hitPoints = 3000;
        }
        this.enemy = enemy;
        this.active = true;
        this.hidden = false;
        this.noRandom = false;
        this.flinching = false;
        this.attackCounter = 0;
        this.state = 0;
        this.returnState = 0;
        this.stateTimer = 0;
        Sprite.frameDelay = 2;
        Combatant.targetIndex = 0;
        this.actionMode = 0;
        // The break only leaves the inner loop. If an index appeared in several groups, the last
        // matching group would win.
        for (int g = 0; g < BattleActor.actionGroups.length; ++g) {
            for (int i = 0; i < BattleActor.actionGroups[g].length; ++i) {
                if (this.skillIndex != BattleActor.actionGroups[g][i]) continue;
                this.groupIndex = g;
                break;
            }
        }
    }

    void performAttack(int tick) {
        BattleActor.currentTick = tick;
        // A fresh 1..100 roll is drawn every tick and given to updateFacing, so the facing
        // decision is re-rolled each frame.
        Combatant.roundCount = ResourceLoader.randomInclusive(1, 100);
        Combatant.updateFacing(Combatant.roundCount, this.animSet2, World.units[Combatant.playerIndex].frame2, this.animDelay);
        // On the last animation frame, the target unit is put into state 6 if flipped and state 3
        // otherwise. The actor then returns to its start position so the next attack begins from
        // there.
        if (this.stateTimer == this.getLastFrameIndex()) {
            if (Combatant.flipped) {
                World.units[Combatant.playerIndex].setState((byte)6);
            } else {
                World.units[Combatant.playerIndex].setState((byte)3);
            }
        }
        if (this.stateTimer == this.getLastFrameIndex()) {
            this.setPosition2(this.startX, this.startY);
            this.attackCounter = 0;
        }
    }

    void performSkill(int tick) {
        BattleActor.currentTick = tick;
        Combatant.roundCount = ResourceLoader.randomInclusive(1, 100);
        Combatant.updateFacing(Combatant.roundCount, this.animSet2, World.units[Combatant.playerIndex].frame2, this.animDelay);
        // Action 39 clears inRange and returns early, so it never drives the target's state or
        // snaps back to its start here. Actions 27 and 13 also return early.
        if (this.actionId == 39) {
            Combatant.inRange = false;
            // Effects spawn one frame before the last, so they are already placed when the state
            // ends. Clearing effectsEnabled suppresses them while other pending actors are still
            // active.
            if (this.stateTimer == this.getLastFrameIndex() - 1 && effectsEnabled) {
                ActionSprite.spawn(World.units[1].posX - 20, World.units[1].posY + 10, 12, 0, -1, 0, 0, -1, 12);
            }
            return;
        }
        if (this.actionId == 27) {
            if (this.stateTimer == this.getLastFrameIndex() - 1 && effectsEnabled) {
                ActionSprite.spawn(World.units[Combatant.playerIndex].posX, World.units[Combatant.playerIndex].posY + 30, 18, 0, -1, 0, 0, -1, 18);
            }
            return;
        }
        if (this.actionId == 13) {
            return;
        }
        if (this.stateTimer == this.getLastFrameIndex()) {
            if (Combatant.flipped) {
                World.units[Combatant.playerIndex].setState((byte)6);
            } else {
                World.units[Combatant.playerIndex].setState((byte)3);
            }
        }
        if (this.stateTimer == this.getLastFrameIndex()) {
            this.setPosition2(this.startX, this.startY);
            this.attackCounter = 0;
        }
    }

    void showSkillEffect(int tick) {
        BattleActor.currentTick = tick;
        Combatant.roundCount = ResourceLoader.randomInclusive(1, 100);
        Combatant.updateFacing(Combatant.roundCount, this.animSet2, World.units[Combatant.playerIndex].frame2, this.animDelay);
        switch (this.actionId) {
            case 20: {
                if (this.stateTimer != this.getLastFrameIndex() - 1 || !effectsEnabled) break;
                ActionSprite.spawn(this.posX + 28, this.posY - 60, 15, 0, -1, 0, 0, -1, 15);
                break;
            }
            case 21: {
                if (this.stateTimer != this.getLastFrameIndex() - 1 || !effectsEnabled) break;
                ActionSprite.spawn(this.posX + 40, this.posY - 23, 14, 0, -1, 0, 0, -1, 14);
                break;
            }
            case 30: {
                if (this.stateTimer != this.getLastFrameIndex() - 1 || !effectsEnabled) break;
                ActionSprite.spawn(this.posX + 35, this.posY - 20, 9, 0, -1, 0, 0, -1, 9);
                break;
            }
            case 39: {
                if (this.stateTimer != this.getLastFrameIndex() - 1 || !effectsEnabled) break;
                ActionSprite.spawn(this.posX, this.posY - 52, 11, 0, -1, 0, 0, -1, 11);
            }
        }
    }

    void showItemEffect(int tick) {
        BattleActor.currentTick = tick;
        switch (this.actionId) {
            case 30: {
                if (this.stateTimer != this.getLastFrameIndex() - 1 || !effectsEnabled) break;
                ActionSprite.spawn(this.posX + 40, this.posY - 20, 10, 0, -1, 0, 0, -1, 10);
                break;
            }
            case 13: {
                if (this.stateTimer != this.getLastFrameIndex() - 1 || !effectsEnabled) break;
                ActionSprite.spawn(this.posX + 5, this.posY - 10, 13, 0, -1, 0, 0, -1, 13);
                break;
            }
            case 24: {
                // On the last frame every unit except the final slot is put into state 3, skipping
                // units already in state 8.
                if (this.stateTimer != this.getLastFrameIndex()) break;
                for (int i = 0; i < World.unitCount - 1; ++i) {
                    if (World.units[i].state == 8) continue;
                    World.units[i].setState((byte)3);
                }
                break;
            }
            case 39: {
                // holdDone is set once. From then on, tickFrame leaves an action 39 actor stuck on
                // its last frame rather than ending the state.
                if (this.stateTimer != this.getLastFrameIndex() - 1 || holdDone) break;
                holdDone = true;
                break;
            }
            case 32: {
                if (this.stateTimer != this.getLastFrameIndex() - 1 || !effectsEnabled) break;
                ActionSprite.spawn(World.markerPositions[2] + MapView.cameraX, 208 + MapView.cameraY, 3, 0, -1, 0, 0, -1, 66);
                break;
            }
            case 33: {
                if (this.stateTimer != this.getLastFrameIndex() - 1 || !effectsEnabled) break;
                ActionSprite.spawn(World.markerPositions[0] + MapView.cameraX, World.markerPositions[1] - 100 + MapView.cameraY, 8, 0, -1, 0, 0, -1, 88);
                ActionSprite.spawn(World.markerPositions[2] + MapView.cameraX, World.markerPositions[3] - 100 + MapView.cameraY, 8, 0, -1, 0, 0, -1, 88);
                ActionSprite.spawn(World.markerPositions[4] + MapView.cameraX, World.markerPositions[5] - 100 + MapView.cameraY, 8, 0, -1, 0, 0, -1, 88);
            }
        }
    }

    static void advanceEvent(int eventId) {
        // Progress only counts when the current quest is in state 1, its condition type is 2, and
        // its target id equals the defeated skill index.
        if (QuestManager.questStates[QuestManager.getCurrentQuest()] != 1 || QuestManager.conditionTable[QuestManager.getCurrentQuest()][0] != 2 || eventId != QuestManager.conditionTable[QuestManager.getCurrentQuest()][1]) {
            return;
        }
        QuestManager.setProgress(QuestManager.getProgress() + 1);
        if (QuestManager.getProgress() < QuestManager.conditionTable[QuestManager.getCurrentQuest()][2]) {
            return;
        }
        // Progress is clamped to the required count, so extra kills never push it past the target.
        QuestManager.setProgress(QuestManager.conditionTable[QuestManager.getCurrentQuest()][2]);
        QuestManager.setArmed(true);
        // battleOver makes the quest-completion message fire only once per battle.
        if (Combatant.battleOver) return;
        Combatant.battleOver = true;
        switch (QuestManager.getCurrentQuest()) {
            case 2: {
                World.eventMessage = 244;
                break;
            }
            case 5: {
                World.eventMessage = 247;
                break;
            }
            case 10: {
                World.eventMessage = 249;
                break;
            }
            case 14: {
                QuestManager.questStates[14] = 2;
            }
        }
    }

    void selectTarget() {
        // Action ids of 4 or less never pick targets.
        if (this.actionId <= 4) return;
        switch (this.actionMode) {
            case 0: 
            case 1: 
            case 5: 
            case 6: 
            case 7: {
                if (World.eventBlocked) return;
                // An attack is only chosen once the gauge has advanced by 132. Until then the
                // actor keeps idling.
                if (!this.advanceGauge(132)) return;
                Combatant.playerIndex = BattleActor.pickRandomIndex();
                // If the randomly picked unit is inactive, the attack is abandoned this tick and
                // retried on the next one.
                if (!World.units[Combatant.playerIndex].active) return;
                this.aimAt(World.units[Combatant.playerIndex].posX, World.units[Combatant.playerIndex].posY + World.getActionOffset(this.actionId, this.facing));
                this.chooseOutcome();
                if (nextMode == 2) {
                    if (this.actionId != 21 && this.actionId != 20 && this.actionId != 30 && this.actionId != 39) {
                        // This is the melee path for actions outside the ranged set. The actor
                        // moves to the target's row and the aim value before switching to state 2.
                        this.posX = this.getAimY();
                        this.posY = World.units[Combatant.playerIndex].posY;
                        this.setState((byte)2);
                        return;
                    }
                    if (this.actionId == 21) {
                        this.setPosition2(World.units[Combatant.playerIndex].posX - 70, World.units[Combatant.playerIndex].posY);
                    }
                    if (this.actionId == 30) {
                        this.setPosition2(this.posX, World.units[Combatant.playerIndex].posY);
                    }
                    this.setState((byte)10);
                    return;
                }
                if (nextMode == 11) {
                    switch (this.actionId) {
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
                            this.setPosition2(this.posX, World.units[Combatant.playerIndex].posY);
                            this.setState((byte)7);
                            break;
                        }
                        case 33: 
                        case 32: {
                            this.posX = this.getAimY() - 30;
                            this.posY = World.units[Combatant.playerIndex].posY;
                            this.setState((byte)11);
                            break;
                        }
                        default: {
                            this.posX = this.getAimY();
                            this.posY = World.units[Combatant.playerIndex].posY;
                            this.setState((byte)11);
                            break;
                        }
                    }
                    return;
                }
                if (nextMode != 9) return;
                if (this.actionId == 39) {
                    this.setPosition2(this.posX + 70, this.posY);
                }
                if (this.actionId == 13) {
                    this.setPosition2(this.posX, World.markerPositions[3] - 10 + MapView.cameraY);
                }
                this.setState((byte)9);
            }
        }
    }

    void tickActionMode() {
        switch (this.actionMode) {
            case 1: {
                --this.hitPoints;
                break;
            }
            case 9: {
                if (this.stateTimer != this.getLastFrameIndex()) return;
                this.setState((byte)8);
                break;
            }
            case 6: {
                if (this.stateTimer != this.getLastFrameIndex()) return;
                this.attackCounter = 0;
            }
        }
    }

    void applyDamage() {
        int differenceDamage;
        int damage;
        if (this.stateTimer == 0) {
            for (int i = 0; i < World.actionSprites.length; ++i) {
                if (World.actionSprites[i].alive) continue;
                World.actionSprites[i].placeAt(this.posX, this.posY - 15);
                break;
            }
        }
        if (this.stateTimer == this.getLastFrameIndex()) {
            int standardDamage = 0;
            if (Combatant.attackerState == 11) {
                switch (ResourceLoader.tickCount) {
                    case 0: {
                        // Defense acts as a percentage cut on attackStat, plus 1 so the hit is
                        // never zero: defense 40 against attackStat 50 gives 60*50/100+1 = 31,
                        // which is then doubled to 62. The init override that sets defense to 40
                        // lands here.
                        standardDamage = (100 - this.defense2) * World.units[BattleUnit.skillSlot].attackStat / 100 + 1;
                        if (Combatant.inRange) {
                            // When inRange is set, the defense formula is replaced, not added to:
                            // attackStat 50 gives 75 before the multiplier, whatever the defense.
                            standardDamage = World.units[BattleUnit.skillSlot].attackStat * 3 / 2;
                        }
                        standardDamage *= 2;
                        break;
                    }
                    case 1: {
                        standardDamage = (100 - this.defense2) * World.units[BattleUnit.skillSlot].attackStat / 100 + 1;
                        if (Combatant.inRange) {
                            standardDamage = World.units[BattleUnit.skillSlot].attackStat * 3 / 2;
                        }
                        standardDamage *= 3;
                        break;
                    }
                    case 2: {
                        // This tick case keeps the defense formula even when inRange is set, then
                        // scales it by 5/2, so 31 becomes 77.
                        standardDamage = ((100 - this.defense2) * World.units[BattleUnit.skillSlot].attackStat / 100 + 1) * 5 / 2;
                    }
                }
            } else if (Combatant.attackerState == 9) {
                if (BattleUnit.skillSlot == 0) {
                    // A state-9 hit ignores defense completely. Slot 0 deals six times attackStat
                    // and every other slot deals five times.
                    standardDamage = World.units[BattleUnit.skillSlot].attackStat * 6;
                } else {
                    standardDamage = World.units[BattleUnit.skillSlot].attackStat * 5;
                }
            } else if (Combatant.attackerState == 2 || Combatant.attackerState == 10) {
                standardDamage = (100 - this.defense2) * World.units[BattleUnit.skillSlot].attackStat / 100 + 1;
                if (Combatant.inRange) {
                    standardDamage = World.units[BattleUnit.skillSlot].attackStat * 3 / 2 + 5;
                }
            }
            // Damage spread is plus or minus 10% of the base, integer-truncated: a base of 45
            // gives a roll in -4..4, and any base under 10 gets no spread at all.
            standardDamage += (differenceDamage = ResourceLoader.randomInclusive(-standardDamage * 10 / 100, standardDamage * 10 / 100));
            // A confused skill-slot unit doubles the hit, and the next line halves it, so the HP
            // loss is the full standard damage when confused and half of it otherwise. For
            // example, a base of 40 takes 20 HP normally and 40 when confused.
            damage = World.units[BattleUnit.skillSlot].confused ? standardDamage << 1 : standardDamage;
            int halfDamage = damage >> 1;
            this.hitPoints -= halfDamage;
            if (Combatant.inRange) {
                World.showDamage(this.posX - 4, this.posY - 45, halfDamage, 1);
            } else {
                World.showDamage(this.posX - 4, this.posY - 45, halfDamage, 0);
            }
        }
        // The defeat check runs after the damage step on the same last frame, so a killing blow
        // enters state 8 on that frame.
        if (this.stateTimer == this.getLastFrameIndex() && this.hitPoints <= 0) {
            if (ResourceLoader.dirty) {
                ResourceLoader.shiftMoveQueue(this.hitFlash);
            } else {
                ResourceLoader.shiftMoveQueue(Combatant.enemyIndex);
            }
            this.setState((byte)8);
        }
    }

    int getAttackRange() {
        switch (this.skillIndex) {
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

    void spawnEffect() {
        // A randomBetween(0, 10) result must equal 5, so the status effect triggers on only a
        // small fraction of calls.
        if (ResourceLoader.randomBetween(0, 10) != 5) return;
        BattleUnit unit = World.units[Combatant.playerIndex];
        switch (this.skillIndex) {
            case 2: {
                unit.actionMode = 3;
                ActionSprite.spawn(unit.posX + 3, unit.posY - 30, 3, 0, 40, 0, 0, unit.facing, 15);
                break;
            }
            case 16: 
            case 22: {
                unit.actionMode = 1;
                ActionSprite.spawn(unit.posX + 3, unit.posY - 30, 3, 2, 40, 0, 0, unit.facing, 16);
                break;
            }
            case 24: {
                unit.actionMode = 2;
                ActionSprite.spawn(unit.posX + 3, unit.posY - 30, 3, 1, 40, 0, 0, unit.facing, 14);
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
            // Skills not listed here clear the target's status mode, while the listed ones leave
            // it unchanged.
            default: {
                unit.actionMode = 0;
            }
        }
    }

    static int pickRandomIndex() {
        int picked = 0;
        Combatant.effectList.removeAllElements();
        for (int i = 0; i < World.units.length; ++i) {
            if (World.units[i].state == 8) continue;
            Combatant.effectList.addElement(new Integer(i));
        }
        // randomBetween is given the list size as its bound, and its result is used directly as an
        // index. This is only in range if randomBetween excludes its upper bound. The list also
        // holds only units whose state is not 8.
        int choice = ResourceLoader.randomBetween(0, Combatant.effectList.size());
        // Unboxing the Integer element yields the unit index that was chosen.
        picked = (Integer)Combatant.effectList.elementAt(choice);
        return picked;
    }

    void setState(byte newState) {
        this.state = newState;
        this.nextState = this.pendingState;
        // Only state 7 chains into state 11 when it finishes. Every other state returns to state
        // 0, which picks a new target.
        if (this.state == 7) {
            this.returnState = 11;
        } else {
            this.returnState = 0;
        }
        this.stateTimer = 0;
        this.caseFlag = 0;
        this.byteFlag = 0;
        switch (this.state) {
            case 0: {
                this.selectTarget();
                break;
            }
            case 6: {
                this.stateTimer = 0;
                // Entering state 6 pushes the actor 40 pixels left, and runState moves it back to
                // the start on the last frame.
                this.posX-=40;
            }
        }
    }

    void chooseOutcome() {
        // Skills with range 0, and actors flagged noRandom, always use mode 2 and never roll.
        if (this.getAttackRange() == 0 || this.noRandom) {
            nextMode = 2;
            return;
        }
        // The roll has five outcomes, 0 to 4. Outcomes 0 to 2 give mode 2 (60%), 3 gives mode 11
        // (20%), and 4 falls out of the switch to the range test below (20%).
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
            case 4: 
        }
        // Range 1 skills turn the fifth outcome into mode 11 as well, giving 40% for mode 11. Only
        // range 2 skills ever reach mode 9.
        if (this.getAttackRange() == 1) {
            nextMode = 11;
            return;
        }
        nextMode = 9;
    }

    public void tickFrame() {
        switch (this.state) {
            case 0: {
                if (this.stateTimer < this.getLastFrameIndex()) {
                    // The idle state advances one frame every frameDelay+1 ticks. All other states
                    // advance one frame per tick.
                    if (this.tickDivider-- <= 0) {
                        this.tickDivider = Sprite.frameDelay;
                        ++this.stateTimer;
                    }
                    return;
                }
                this.setState((byte)this.returnState);
                return;
            }
            case 9: 
            case 10: 
            case 11: {
                if (this.stateTimer < this.getLastFrameIndex()) {
                    ++this.stateTimer;
                    return;
                }
                if (this.actionId == 39 && holdDone) {
                    return;
                }
                // While any pending actor is active, the state repeats from frame 0 instead of
                // ending, and effects stay off. Actions 20, 39 and 27 instead hold on their last
                // frame.
                for (int i = 0; i < World.pendingActors.length; ++i) {
                    if (!World.pendingActors[i].active) continue;
                    effectsEnabled = false;
                    if (this.actionId == 20 || this.actionId == 39 || this.actionId == 27) return;
                    this.stateTimer = 0;
                    return;
                }
                this.setPosition2(this.startX, this.startY);
                this.attackCounter = 0;
                World.eventBlocked = false;
                this.setState((byte)this.returnState);
                effectsEnabled = true;
                return;
            }
            case 7: {
                if (this.stateTimer < this.getLastFrameIndex()) {
                    ++this.stateTimer;
                    return;
                }
                this.setState((byte)this.returnState);
                return;
            }
        }
        if (this.stateTimer < this.getLastFrameIndex()) {
            ++this.stateTimer;
            return;
        }
        this.setState((byte)this.returnState);
    }

    int isAirborne() {
        int result = 0;
        if (this.actionId == 32 || this.actionId == 33) {
            result = 1;
        }
        return result;
    }

    void runState(int tick) {
        switch (this.state) {
            case 0: {
                this.selectTarget();
                break;
            }
            case 10: {
                this.showSkillEffect(tick);
                break;
            }
            case 9: {
                Combatant.inRange = true;
                this.showItemEffect(tick);
                break;
            }
            case 11: {
                this.performSkill(tick);
                this.summonHelper();
                break;
            }
            case 2: {
                this.performAttack(tick);
                break;
            }
            case 6: {
                if (this.stateTimer != this.getLastFrameIndex()) break;
                this.setPosition2(this.startX, this.startY);
                break;
            }
            case 3: {
                this.applyDamage();
                if (this.actionMode != 3) break;
                this.actionMode = 0;
                break;
            }
            case 8: {
                // Rewards are given on frame 1 only, so they are granted once per defeat. Enemy
                // actors double the whole running exp pool, not just the amount added here.
                if (this.stateTimer == 1) {
                    if (this.skillIndex != 33) {
                        ResourceLoader.expPool += this.power * 6;
                        if (this.enemy) {
                            ResourceLoader.expPool+=ResourceLoader.expPool;
                        }
                    }
                    ResourceLoader.fightTurn+=this.expReward;
                    int slot = World.findFreeEffectSlot();
                    if (slot != -1) {
                        World.effectSprites[slot].resetAt(this.posX, this.posY - 10, 16);
                    }
                }
                // On the last death frame the actor is deactivated and its skill index set to -1.
                // advanceEvent is called before that reset so it still receives the real index.
                if (this.stateTimer != this.getLastFrameIndex()) break;
                ++Combatant.targetIndex;
                BattleActor.advanceEvent(this.skillIndex);
                this.active = false;
                this.skillIndex = -1;
            }
        }
        this.tickActionMode();
        this.tickFrame();
    }

    private void summonHelper() {
        if (this.actionId != 13) return;
        if (World.actors[1].active) {
            // The helper is launched only on frame 7 of the summoning action. If the helper slot
            // is inactive, actor 0 is sent into state 9 instead.
            if (this.stateTimer != 7 || !World.actors[1].active) return;
            World.actors[1].posX = this.getAimY();
            World.actors[1].posY = World.units[Combatant.playerIndex].posY + World.getActionOffset(this.actionId, this.facing);
            World.actors[1].setState((byte)2);
            return;
        }
        World.actors[0].setState((byte)9);
    }

    int getFrameIndex(int stateId) {
        switch (stateId) {
            case 14: {
                return this.actionMode;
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
                if (this.actionId == 32 || this.actionId == 33) {
                    return 5;
                }
                return 3;
            }
            case 9: {
                return 4;
            }
        }
        // States not listed here have no animation row and return -1.
        return -1;
    }
}
