package legend;

import javax.microedition.lcdui.Image;

/**
 * Party unit taking part in battles.
 */
public class BattleUnit extends Combatant
{
    /** Index of the acting party unit; also picks the skill backdrop. */
    static int skillSlot;
    static boolean idleFlag;
    static int spawnIndex;

    /** Damage from the last hit taken. */
    int damage;

    /** Level recorded at initialisation. */
    private int startLevel;

    private int stepCount;

    /** Special effect controller attached to this unit. */
    StageController effects = new StageController(this);

    static boolean enemyHitPending;

    public static void ignoreFlag(boolean val)
    {
        boolean flag = val;
    }

    // =======================================================
    //  PUBLIC ACCESSORS
    // =======================================================

    public void setStartLevel(int level)
    {
        this.startLevel = level;
    }

    public void setStepCount(int steps)
    {
        this.stepCount = steps;
    }

    public int getStartLevel()
    {
        return startLevel;
    }

    public int getStepCount()
    {
        return stepCount;
    }

    // =======================================================
    //  INITIALISATION
    // =======================================================

    /**
     * Initialises stats, places the unit relative to the camera and resets its state.
     */
    void init(int role, int newSlot, int startX, int startY, int newLevel,
              int newExp, int newLife, int newMaxLife, int newMagic, int newMaxMagic,
              int newRage, int newAttack, int newDefense, int newGaugeStep,
              int newEvasion, int newCritRate, int newAccuracy)
    {
        animSet   = role;
        slotIndex  = newSlot;
        level  = newLevel;
        turnTimer  = newExp;
        life  = newLife;
        maxLife = newMaxLife;
        magic         = newMagic;
        maxMagic = newMaxMagic;
        rage    = newRage;
        attack      = newAttack;
        this.defense   = newDefense;
        gaugeStep   = newGaugeStep;
        evasion   = newEvasion;
        critRate  = newCritRate;
        accuracy = newAccuracy;

        alive       = true;
        missed      = false;
        // homeX and homeY keep the start position in world coordinates. States 2, 6 and 10
        // return the unit there when they end.
        homeX    = x = startX + MapView.cameraX;
        homeY    = y = startY + MapView.cameraY;
        // Keeps the level just stored, to tell later whether the unit levelled up.
        startLevel   = level;
        frameOffset    = 0;
        nextFacing   = 0;
        state        = 0;
        mode     = 0;
        this.width   = 32;
        height     = 54;
        Sprite.frameDelay = 0;
        frame   = 0;
        gauge        = 0;
        // -1 means nothing is selected.
        targetSlot = -1;
        statusEffect = 0;
        stepCount    = 0;
    }

    // =======================================================
    //  STAT GROWTH ON LEVEL-UP
    // =======================================================

    /**
     * Applies stat increases for the current role on level-up.
     * Some stats also grow every 5 and every 10 levels.
     */
    void growStats()
    {
        switch (animSet)
        {
            case 31:
                // Raises both the maximum (maxLife) and the current value (life) to the
                // new maximum, so a level-up also refills it.
                maxLife = life = maxLife + 25;
                maxMagic = magic        = maxMagic + 5;
                break;

            case 32:
                maxLife = life = maxLife + 30;
                maxMagic = magic        = maxMagic + 4;
                break;

            case 33:
                maxLife = life = maxLife + 20;
                maxMagic = magic        = maxMagic + 6;
                break;
        }

        ++attack;
        ++evasion;
        ++accuracy;

        // Checked against the level after it was raised, so the bonus comes on levels 5, 10, 15
        // and so on.
        if (level % 5 == 0)
        {
            ++critRate;
        }

        if (level % 10 == 0)
        {
            ++gaugeStep;
        }
    }

    // =======================================================
    //  STATE SETTER
    // =======================================================

    void setState(byte newState)
    {
        state = newState;
        // frameOffset takes the value saved in nextFacing whenever the state changes.
        frameOffset = nextFacing;

        // Any state other than 0 or 3 drops guardBonus, so it can only last through idle and
        // being-hit states.
        if (state != 0 && state != 3)
        {
            guardBonus = 0;
        }

        if (state == 2 || state == 10 || state == 11)
        {
            // For states 2, 10 and 11, a 1..100 roll is made and handed to rollHit together
            // with the acting unit's and the enemy's stats.
            hitRoll = ResourceLoader.randomInclusive(1, 100);
            Combatant.rollHit(hitRoll,
                    World.heroes[skillSlot].critRate, World.enemies[enemyIndex].evasion, World.heroes[skillSlot].accuracy);
        }

        if (state == 9)
        {
            ResourceLoader.hudImage = ResourceLoader.loadCategoryImage(1, "skillback" + skillSlot);
        }

        // Only state 13 continues into the queued mode afterwards. Every other state returns to 0
        // when its animation ends, except 8, which is set just below.
        if (state == 13)
        {
            mode = Combatant.moveMode;
        }
        else
        {
            mode = 0;
        }

        // Each new state restarts its animation from frame 0.
        frame   = 0;
        statusTimer    = 0;
        stunTimer  = 0;

        switch (state)
        {
            case 6:
                frame = 0;
                // Entering state 6 shifts the unit 30 to the right. tick() moves it back to the
                // stored homeX/homeY on the last frame.
                x += 30;
                break;

            case 8:
                missed = false;
                mode = 8;
                break;
        }
    }

    // =======================================================
    //  PER-FRAME ANIMATION TICK
    // =======================================================

    public void tickFrame()
    {
        switch (state)
        {
            case 0:
                if (frame < getLastFrameIndex())
                {
                    // Idle frames advance only once every Sprite.frameDelay + 1 ticks. All other
                    // states advance once per tick.
                    if (frameCounter-- <= 0)
                    {
                        frameCounter = Sprite.frameDelay;
                        ++frame;
                    }
                }
                else
                {
                    setState(mode);
                }
                break;

            case 9:
            case 10:
            case 11:
                if (frame >= getLastFrameIndex())
                {
                    if (ActionSprite.lastKind == 4)
                    {
                        frame = 0;
                    }

                    // Finds the first active entry in World.hitEffects. If m reaches the length, none
                    // are active.
                    int m = 0;
                    while (true)
                    {
                        if (m >= World.hitEffects.length)
                        {
                            break;
                        }
                        if (World.hitEffects[m].alive)
                        {
                            break;
                        }
                        ++m;
                    }

                    // The skill only finishes once every unit in World.hitEffects is inactive. Until
                    // then it stays on its last frame.
                    if (m == World.hitEffects.length)
                    {
                        StageController.active = true;
                        gauge = 0;
                        onStart();
                        World.battleOver = false;
                        setState(mode);
                    }
                    else if (state != 9)
                    {
                        StageController.active = false;
                    }
                }
                else
                {
                    ++frame;
                }
                break;

            case 13:
                if (frame >= getLastFrameIndex())
                {
                    // Moves this unit to the enemy's right side, offset by the enemy's width plus
                    // 15. Queued mode 9 uses a fixed offset of 100 instead.
                    int dx = World.enemies[Combatant.enemyIndex].width;

                    if (Combatant.moveMode == 9)
                    {
                        dx = 100;
                    }

                    setPosition(
                           World.enemies[Combatant.enemyIndex].x + dx + 15,
                           World.enemies[Combatant.enemyIndex].y
                    );

                    setState(mode);
                }
                else
                {
                    ++frame;
                }
                break;

            // State 15 holds its current frame and never leaves on its own.
            case 15:
                // No animation tick
                break;

            default:
                if (frame >= getLastFrameIndex())
                {
                    setState(mode);
                }
                else
                {
                    ++frame;
                }
                break;
        }
    }

    // =======================================================
    //  MAIN UPDATE
    // =======================================================

    public void tick()
    {
        if (!alive)
        {
            return;
        }

        switch (state)
        {
            case 2:
            case 9:
            case 10:
            case 11:
                updateSkill();
                break;

            case 3:
                takeHit();
                break;

            case 6:
                if (frame == getLastFrameIndex())
                {
                    setPosition(homeX, homeY);
                }
                break;

            case 8:
                releaseTarget();
                break;

            case 15:
                spawnEffect();
                break;
        }

        tickFrame();
    }

    // =======================================================
    //  SPECIAL ACTION HELPERS
    // =======================================================

    /** Spawns a visual effect on the party unit at the cursor index. */
    void spawnEffect()
    {
        if (frame == 1)
        {
            ActionSprite.spawn(
                    World.heroes[ResourceLoader.cursorIndex].x,
                    World.heroes[ResourceLoader.cursorIndex].y,
                    2, 0, 16, 0, 0, -1, 9);
        }
    }

    /** Places a free action sprite, applies damage on the last frame and switches to state 8 when depleted. */
    void takeHit()
    {
        // On the first frame, the first free action sprite is placed 15 above the unit. If all are
        // in use, none is placed.
        if (frame == 0)
        {
            for (int n = 0; n < World.bubbles.length; n++)
            {
                if (!World.bubbles[n].alive)
                {
                    World.bubbles[n].placeAt(x, y - 15);
                    break;
                }
            }
        }

        if (frame == getLastFrameIndex())
        {
            applyDamage();
        }

        // Once life reaches 0, the unit switches to state 8, which frees its target slot.
        if (life <= 0)
        {
            setState((byte) 8);
        }
    }

    /** Clears this unit's target slot on the last frame and may advance the world state. */
    void releaseTarget()
    {
        // The slot check makes the release, and the possible world-state request, happen only
        // once.
        if (frame == getLastFrameIndex() && World.heroLinks[slotIndex] != -1)
        {
            World.heroLinks[slotIndex] = -1;

            // The request is made only when the current turn is the last one.
            if (World.countDownedHeroes() == World.unitCount - 1)
            {
                World.requestSms(7, 1);
            }
        }
    }

    /** Advances attack and skill states. */
    void updateSkill()
    {
        switch (state)
        {
            case 2:
            case 10:
                // The enemy reacts 2 frames before the attack animation ends. If it dodged it goes
                // to state 6, otherwise to state 3 and this unit gains rage.
                // A hit also gives the weapon's status effect its chance (inflictStatus).
                if (frame == getLastFrameIndex() - 2)
                {
                    if (Combatant.missed)
                    {
                        World.enemies[Combatant.enemyIndex]
                              .setState((byte) 6);
                    }
                    else
                    {
                        World.enemies[Combatant.enemyIndex]
                              .setState((byte) 3);
                        gainRage();
                        inflictStatus();
                    }
                }

                // At the end of the attack, the unit returns to its start position, clears gauge
                // and goes back to idle, and World.battleOver is cleared.
                if (frame == getLastFrameIndex())
                {
                    setPosition(homeX, homeY);
                    gauge = 0;
                    onStart();
                    setState((byte) 0);
                    World.battleOver = false;
                }
                break;

            case 9:
                Combatant.critical = true;
                effects.spawnRageEffect();
                break;

            case 11:
                switch (skillSlot)
                {
                    case 0:
                    case 1:
                    case 2:
                        // For skill slots 0 to 2, critical is cleared when tickCount is 2.
                        if (ResourceLoader.tickCount == 2)
                        {
                            Combatant.critical = false;
                        }
                        break;

                }
                effects.updateScene();
                break;
        }
    }

    /** Sends the targeted actor into its reaction state and clears enemyHitPending. */
    static void hitEnemy()
    {
        if (Combatant.missed)
        {
            World.enemies[Combatant.enemyIndex]
                  .setState((byte) 6);
        }
        else
        {
            World.enemies[Combatant.enemyIndex]
                  .setState((byte) 3);
        }

        enemyHitPending = false;
    }

    // =======================================================
    //  CALLBACKS
    // =======================================================

    /** Called when an action finishes; does nothing here. */
    void onStart()
    {
    }

    /** Raises rage by 10, capped at maxRage. */
    void gainRage()
    {
        if (rage < maxRage)
        {
            rage += 10;
            if (rage > maxRage)
            {
                rage = maxRage;
            }
        }
    }

    /**
     * Adds experience points and triggers level-ups when the threshold is met.
     *
     * @param amount experience points to add
     */
    public void addExp(int amount)
    {
        turnTimer += amount;

        // Level-up threshold is (level + 2)^2 of accumulated points, but the amount subtracted is
        // (new level + 1)^2, which is the same square because level was already incremented.
        // From level 1 with 9 points: 9 >= 9, level becomes 2, 9 - 9 = 0 remains. The loop repeats
        // so one large award can grant several levels.
        while (turnTimer >= (level + 2) * (level + 2))
        {
            ++level;
            turnTimer -= (level + 1) * (level + 1);
            // growStats reads level for its every-5 and every-10 bonuses, so it must run after
            // the increment.
            growStats();
        }
    }

    // =======================================================
    //  DAMAGE CALCULATION & APPLICATION
    // =======================================================

    void applyDamage()
    {
        int rawDmg = World.enemies[BattleActor.actorIndex].attack;

        if (World.enemies[BattleActor.actorIndex].weakened)
        {
            // A weakened attacker deals half damage, rounded down.
            rawDmg >>= 1;
        }

        int hit = defense + guardBonus;
        if (hit > 100)
        {
            hit = 100;
        }

        switch (BattleActor.nextMode)
        {
            case 2:
                // hit is the percentage of raw damage blocked, capped at 100 above so the factor
                // never goes negative. With hit 30 and rawDmg 40: 70 * 40 / 100 + 1 = 29. The +1
                // keeps a fully blocked hit at 1.
                damage = (100 - hit) * rawDmg / 100 + 1;
                // A hit with critical set ignores hit entirely and uses 1.5x raw damage plus 5,
                // e.g. 40 gives 65.
                if (Combatant.critical)
                {
                    damage = rawDmg * 3 / 2 + 5;
                }
                break;

            case 9:
                damage = rawDmg * 3 + 5;
                break;

            case 11:
                damage = (100 - hit) * rawDmg / 100 + 1;
                if (Combatant.critical)
                {
                    damage = rawDmg * 3 / 2 + 5;
                }
                // Mode 11 triples whichever of the two results above applied.
                damage *= 3;
                break;
        }

        // Adds a random spread of plus or minus 10% of the damage, truncated toward zero. For
        // damage 57 the range is -5..5, and below 10 the spread is 0.
        damage += ResourceLoader.randomInclusive(-damage * 10 / 100, damage * 10 / 100);

        // When guardBonus is non-zero, 5 is taken off only if at least 1 damage would be left, so
        // damage never drops below 1 here.
        if (guardBonus != 0 && damage >= 6)
        {
            damage -= 5;
        }

        life -= damage;
        guardBonus = 0;

        if (Combatant.critical)
        {
            World.addDialog(x - 4, y - 45, damage, 1);
        }
        else
        {
            World.addDialog(x - 4, y - 45, damage, 0);
        }

        // life is clamped after the damage number is shown, so the popup shows the full
        // damage even when it exceeds what was left.
        if (life < 0)
        {
            life = 0;
        }

        // Taking a hit also raises rage, capped at maxRage.
        gainRage();
    }

    // =======================================================
    //  APPLY A STATUS EFFECT TO THE TARGET
    // =======================================================

    void inflictStatus()
    {
        // Fires on a 1-in-6 roll, randomInclusive(0, 5) == 3, and only when pendingCount is not
        // -1. The effect number stored does not match the case number.
        if (ResourceLoader.pendingCount != -1 && ResourceLoader.randomInclusive(0, 5) == 3)
        {
            BattleActor enemy = World.enemies[Combatant.enemyIndex];

            switch (ResourceLoader.pendingCount)
            {
                case 0:
                    enemy.statusEffect = 7;
                    ActionSprite.spawn(
                            enemy.x + 10, enemy.y - 10, 22,
                            0, 3, 0, 0, enemy.slotIndex, 36);
                    break;

                case 1:
                    enemy.statusEffect = 1;
                    ActionSprite.spawn(
                            enemy.x + 3, enemy.y - 20, 3,
                            2, 80, 0, 0, enemy.slotIndex, 16);
                    break;

                case 2:
                    enemy.statusEffect = 2;
                    ActionSprite.spawn(
                            enemy.x + 3, enemy.y - 20, 3,
                            1, 60, 0, 0, enemy.slotIndex, 14);
                    break;

                case 3:
                    enemy.statusEffect = 4;
                    ActionSprite.spawn(
                            enemy.x + (enemy.width >> 1), enemy.y - enemy.height, 19,
                            0, 100, 0, 0, enemy.slotIndex, 33);
                    break;

                case 4:
                    enemy.statusEffect = 5;
                    ActionSprite.spawn(
                            enemy.x + enemy.width, enemy.y - (enemy.height >> 1), 20,
                            0, 13, 0, 0, enemy.slotIndex, 34);
                    // Heals by attack minus the enemy's defense, capped at maxLife. If that
                    // difference is negative, life drops instead.
                    life += (attack - enemy.defense);
                    if (life > maxLife)
                    {
                        life = maxLife;
                    }
                    break;

                case 5:
                    enemy.statusEffect = 6;
                    ActionSprite.spawn(
                            enemy.x + 10, enemy.y - 10, 21,
                            0, 6, 0, 0, enemy.slotIndex, 35);
                    break;

                case 6:
                    enemy.statusEffect = 3;
                    ActionSprite.spawn(
                            enemy.x + 3, enemy.y - 20, 3,
                            0, 40, 0, 0, enemy.slotIndex, 15);
                    break;

                case 7:
                    enemy.statusEffect = 8;
                    ActionSprite.spawn(
                            enemy.x + 5, enemy.y + 2, 23,
                            0, 60, 0, 0, enemy.slotIndex, 37);
                    break;

                case 8:
                    enemy.statusEffect = 9;
                    ActionSprite.spawn(
                            enemy.x + (enemy.width >> 1), enemy.y - (enemy.height >> 1), 24,
                            0, 12, 0, 0, enemy.slotIndex, 38);
                    break;

                default:
                    enemy.statusEffect = 0;
                    break;
            }
        }
    }

    // =======================================================
    //  FRAME DATA ACCESSORS
    // =======================================================

    short getFrameValue(int col)
    {
        return ResourceLoader.roleFrames[animSet][col][frame];
    }

    short[] getFrameRow(int actionRow)
    {
        // actionRow counts from 1.
        return ResourceLoader.actorFrames[animSet][actionRow - 1];
    }

    short[] getPartData(int partIndex, int unused)
    {
        // partIndex is taken by magnitude and counts from 1. Each part has 4 shorts, so part k
        // starts at (k - 1) * 4.
        int absIdx = Math.abs(partIndex) - 1;
        short[] parts = new short[4];

        for (int j = 0; j < parts.length; j++)
        {
            parts[j] = ResourceLoader.roleData[animSet][(absIdx << 2) + j];
        }

        return parts;
    }

    Image getPartImage(int imageId)
    {
        return ResourceLoader.actorImages[imageId];
    }

    int getFrameIndex(int stateId)
    {
        switch (stateId)
        {
            case 0:  return 0;
            case 2:  return 1;
            case 3:  return 2;
            case 5:  return 0;
            case 6:  return 0;
            case 7:  return 0;
            case 8:  return 3;
            case 9:  return 4;
            case 10: return 1;
            // Frame set 5 onward, picked by tickCount.
            case 11: return 5 + ResourceLoader.tickCount;
            case 13: return 0;
            case 15: return 0;
            case 16: return 0;
            // -1 marks states that have no frame set.
            default: return -1;
        }
    }
}
