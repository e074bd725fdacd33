/*
 * Sets up and runs short-lived battle effect sprites. spawn, aimAt, resetAt, placeAt, restartAt
 * and activate each give an instance its position, animation set, kind and timer. render or
 * drawFrame then draws it and counts timer down, clearing alive when it runs out, unless timer is
 * -1. loopFrame advances the animation and calls updateByKind, which moves the sprite according to
 * its kind and, on arrival or on the last frame, applies the outcome to World.heroes or
 * World.enemies. The static active flag mirrors alive for whichever sprite was spawned or updated
 * last, and lastKind holds the kind given to the last spawn.
 */
package legend;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActionSprite extends Sprite implements TrapConstants
{
	/**
	 * Ticks left before render or drawFrame clears alive; -1 means no time limit, so the sprite
	 * lives until its kind's update ends it.
	 */
	private int timer = 0;
	/**
	 * Stays -1 until spawn or setOwnerSlot stores a slot; aimAt sets it back to -1.
	 */
	private int ownerSlot = 0;
	int kind;
	private int shownNumber;
	private static int palette;
	
	/**
	 * Copied from alive at the end of spawn and of updateByKind, so it reflects only the sprite
	 * touched last, not every sprite.
	 */
	static boolean active = false;
	static byte[][] cache = null;
    static int lastKind;

    public int getKind()
    {
        return kind;
    }

    public void setOwnerSlot(int ownerSlot)
    {
        this.ownerSlot = ownerSlot;
    }

    public void setKind(int kind)
    {
        this.kind = kind;
    }

    public int getOwnerSlot()
    {
        return ownerSlot;
    }

    public void setTimer(int timer)
    {
        this.timer = timer;
    }

    /**
     * bindWorld is given the static world field itself, so this call leaves world unchanged and
     * only refreshes gameData from World.engine; the instance starts not alive with owner slot -1.
     */
    public ActionSprite()
    {
        bindWorld(world);
        alive = false;
        ownerSlot = -1;
    }

    /**
     * Takes an instance from World.hitEffects and does nothing if findFreeEntity returns null.
     * Otherwise it fills every field from the arguments, and the switch then replaces one or both
     * velocity parts for the listed kinds, so the passed vx or vy is lost for those kinds.
     */
    static void spawn(int px, int py, int set, int newState, int life, int vx, int vy, int newOwnerSlot, int newKind)
    {
        ActionSprite sprite;
        if((sprite = (ActionSprite) World.findFreeEntity(World.hitEffects)) == null)
            return;
        else
        {
            sprite.x = px;
            sprite.y = py;
            sprite.animSet = set;
            sprite.kind = newKind;
            lastKind = newKind;
            sprite.state = (byte) newState;
            sprite.frame = 0;
            sprite.alive = true;
            sprite.frameOffset = 0;
            sprite.velX = vx;
            sprite.velY = vy;
            // Fixed 20 by 20 box, used by overlaps, isOnScreen and the kind 4 aim below.
            sprite.width = 20;
            sprite.height = 20;
            sprite.timer = life;
            sprite.ownerSlot = newOwnerSlot;
            active = sprite.alive;
            int dir;
            switch(sprite.kind)
            {
            case 0: // '\0'
                sprite.velX = -16;
                break;

            case 1: // '\001'
                sprite.velX = -4;
                break;

            case 2: // '\002'
                sprite.velX = -6;
                break;

            case 4: // '\004'
                // Aims at the enemy's vertical middle: the enemy's y is its foot and the sprite's
                // height, 20, stands for the enemy's, so the aim point is y - 10.
                dir = ResourceLoader.directionIndex(World.enemies[Combatant.enemyIndex].x - sprite.x, World.enemies[Combatant.enemyIndex].y - (sprite.height >> 1) - sprite.y);
                // directionIndex gives an index into the 40-entry sine table; (dir + 10) % 40
                // reads the entry a quarter turn on, the cosine of the same angle, and each
                // product is shifted right by 6.
                sprite.velX = 8 * ResourceLoader.sineTable[dir] >> 6;
                sprite.velY = 8 * ResourceLoader.sineTable[(dir + 10) % 40] >> 6;
                break;

            case 15: // '\017'
                // Same aim as kind 4, but toward the active hero's foot point rather than its
                // middle, and at speed 24, three times as fast.
                dir = ResourceLoader.directionIndex(World.heroes[Combatant.playerIndex].x - sprite.x, World.heroes[Combatant.playerIndex].y - sprite.y);
                sprite.velX = 24 * ResourceLoader.sineTable[dir] >> 6;
                sprite.velY = 24 * ResourceLoader.sineTable[(dir + 10) % 40] >> 6;
                break;

            case 11: // '\013'
                // Speed 8 like kind 4, but aimed at the active hero's foot point.
                dir = ResourceLoader.directionIndex(World.heroes[Combatant.playerIndex].x - sprite.x, World.heroes[Combatant.playerIndex].y - sprite.y);
                sprite.velX = 8 * ResourceLoader.sineTable[dir] >> 6;
                sprite.velY = 8 * ResourceLoader.sineTable[(dir + 10) % 40] >> 6;
                break;

            case 28: // '\034'
                sprite.velX = -4;
                break;

            case 10: // '\n'
            case 9: // '\t'
                sprite.velX = 8;
                break;

            case 13: // '\r'
                sprite.velY = 4;
                break;

            default:
                break;
            }
            return;
        }
    }

    /**
     * Sets this instance up to fly at speed 12 from (px, py) toward (targetX, targetY), with no
     * time limit and no owner. The direction is fixed here, so a target that moves later is not
     * followed.
     */
    void aimAt(int px, int py, int set, int newKind, int targetX, int targetY)
    {
        x = px;
        y = py;
        animSet = set;
        kind = newKind;
        state = 0;
        frame = 0;
        timer = -1;
        alive = true;
        frameOffset = 0;
        width = 20;
        height = 20;
        ownerSlot = -1;
        int dir = ResourceLoader.directionIndex(targetX - x, targetY - y);
        velX = 12 * ResourceLoader.sineTable[dir] >> 6;
        velY = 12 * ResourceLoader.sineTable[(dir + 10) % 40] >> 6;
    }

    /**
     * Floating damage number: shownNumber holds the number to show, and it lasts 15
     * ticks. palette is static, so the last call sets the colour for every number on screen.
     */
    void activate(int px, int py, int number, int numberPalette)
    {
        x = px;
        y = py;
        alive = true;
        // drawFrame adds timer to the drawn y, so the number starts 15 below py and rises one unit
        // per draw as timer counts down.
        timer = 15;
        shownNumber = number;
        palette = numberPalette;
    }

    /**
     * Restarts in state 0 with no time limit; frame and kind keep whatever values the instance
     * last had.
     */
    void resetAt(int px, int py, int set)
    {
        x = px;
        y = py;
        animSet = set;
        state = 0;
        alive = true;
        timer = -1;
    }

    /**
     * Reads Combatant.critical at call time to choose animation set 20 or 19; the set is not
     * revisited later.
     */
    void placeAt(int px, int py)
    {
        x = px;
        y = py;
        if(Combatant.critical)
            animSet = 20;
        else
            animSet = 19;
        state = 0;
        alive = true;
        timer = -1;
    }

    /**
     * Keeps the current state and uses the length of that state's frame list minus 2 as the timer.
     * A 6-entry list gives timer 4, so the fifth render clears alive. Kind -1 matches no case in
     * updateByKind.
     */
    static void restartAt(ActionSprite sprite, int set, int px, int py)
    {
        sprite.animSet = set;
        sprite.x = px;
        sprite.y = py;
        sprite.frame = 0;
        sprite.setKind(-1);
        sprite.setTimer(ResourceLoader.effectSprites[sprite.animSet][sprite.getFrameIndex(sprite.state)].length - 2);
        sprite.alive = true;
    }

    /**
     * Draws before counting down, so the sprite is still shown on the call that kills it; a timer
     * of -1 skips the count.
     */
    public void render(Graphics g)
    {
        paint(g);
        if(timer != -1 && timer-- <= 0)
        {
            alive = false;
            return;
        }
        else
            return;
    }

    /**
     * Number counterpart of render: it draws only while alive and passes a tenth of
     * colorNumImage's width and a fifth of its height to drawNumberCentered along with the static
     * palette.
     */
    void drawFrame(Graphics g)
    {
        if(alive)
        {
            ResourceLoader.drawNumberCentered(g, shownNumber, MapView.toScreenX(x), MapView.toScreenY(y + timer), ResourceLoader.colorNumImage.getWidth() / 10, ResourceLoader.colorNumImage.getHeight() / 5, palette, ResourceLoader.colorNumImage);
            if(timer != -1 && timer-- <= 0)
            {
                alive = false;
                return;
            }
        }
    }

    /**
     * Wraps to frame 0 after the last entry, then runs the kind's update. Kinds that finish on the
     * last frame see it right after this increment, so they fire as soon as that frame is reached.
     */
    void loopFrame()
    {
        if(frame < ResourceLoader.effectSprites[animSet][getFrameIndex(state)].length - 1)
            frame++;
        else
            frame = 0;
        updateByKind();
    }

    /**
     * Like loopFrame, but clears alive instead of wrapping and never calls updateByKind, so no
     * kind effect is applied.
     */
    void playOnce()
    {
        if(frame < ResourceLoader.effectSprites[animSet][getFrameIndex(state)].length - 1)
        {
            frame++;
            return;
        } else
        {
            frame = 0;
            alive = false;
            return;
        }
    }

    /**
     * Travelling kinds move and test an arrival point, while animation-only kinds wait for the
     * last entry of the current state's frame list. When a kind finishes, it clears alive, resets
     * frame and applies its outcome.
     */
    private void updateByKind()
    {
        switch(kind)
        {
        case 13: // '\r'
            // Moves the enemy chosen by BattleActor.actorIndex down together with the sprite. It
            // ends once that enemy is more than 10 below heroPositions[5] relative to cameraY.
            World.enemies[BattleActor.actorIndex].y += velY;
            move();
            if(World.enemies[BattleActor.actorIndex].y > World.heroPositions[5] + 10 + MapView.cameraY)
            {
                alive = false;
                frame = 0;
                // unitCount - 1 excludes the last slot; players in state 8 are left unchanged.
                for(int i = 0; i < World.unitCount - 1; i++)
                    if(World.heroes[i].state != 8)
                        World.heroes[i].setState((byte) 3);

            }

            break;

        case 3: // '\003'
        case 66: // 'B'
            // State 0 falls under gravity: with velY starting at 0, the sprite drops 4, 8, 12 and
            // so on per update until it passes 20 above heroPositions[1] relative to the camera.
            // It is then clamped there, stopped and switched to state 1. From then on the case
            // falls through to the last-frame test shared with kinds 5, 6 and 8.
            if(state == 0)
            {
                velY += 4;
                x += velX;
                y += velY;
                if(y > MapView.cameraY + World.heroPositions[1] - 20)
                {
                    y = MapView.cameraY + World.heroPositions[1] - 20;
                    // The new state's frame list starts at 0.
                    frame = 0;
                    velX = 0;
                    velY = 0;
                    state = 1;
                    break;
                }
                break;
            }
            // fall through

        case 5: // '\005'
        case 6: // '\006'
        case 8: // '\b'
            // On the last frame, finishAll sends every alive enemy to state 3.
            if(frame == ResourceLoader.effectSprites[animSet][getFrameIndex(state)].length - 1)
            {
                alive = false;
                frame = 0;
                finishAll();
            }
            break;

        case 0: // '\0'
            // Sweeps rows 1, 3 and 5 in turn, bouncing off the left edge and dropping a row at the
            // right screen edge. The final pass uses row 1 minus 1 so it cannot match the first-row
            // test again, then flies left at speed 64 until 200 left of the camera.
            if(y == ResourceLoader.fightPositions[1] + MapView.cameraY + 20)
            {
                x += velX;
                if(x - MapView.cameraX < 0)
                    velX = -velX;
                if(x - MapView.cameraX > SCREEN_WIDTH)
                {
                    velX = -velX;
                    y = ResourceLoader.fightPositions[3] + MapView.cameraY + 20;
                }
            }
            // These tests are separate ifs, not else-ifs, so on the update that drops the sprite a
            // row, the next block matches too and moves it a second time in the new direction.
            if(y == ResourceLoader.fightPositions[3] + MapView.cameraY + 20)
            {
                x += velX;
                if(x - MapView.cameraX < 0)
                    velX = -velX;
                if(x - MapView.cameraX > SCREEN_WIDTH)
                {
                    velX = -velX;
                    y = ResourceLoader.fightPositions[5] + MapView.cameraY + 20;
                }
            }
            if(y == ResourceLoader.fightPositions[5] + MapView.cameraY + 20)
            {
                x += velX;
                if(x - MapView.cameraX < 0)
                    velX = -velX;
                if(x - MapView.cameraX > SCREEN_WIDTH)
                {
                    // The final pass starts from x 376 without adding cameraX, unlike the row
                    // tests, which are camera-relative.
                    x = 376;
                    y = (ResourceLoader.fightPositions[1] - 1) + MapView.cameraY + 20;
                    velX = -64;
                }
            }
            if(y == (ResourceLoader.fightPositions[1] - 1) + MapView.cameraY + 20)
            {
                x += velX;
                if(x - MapView.cameraX < -200)
                {
                    alive = false;
                    frame = 0;
                    finishAll();
                }
            }
            break;

        case 1: // '\001'
            // While the sprite is right of hero 0, it slides left at frame 0. Once past, it pins
            // hero 0 at 352 right of the camera, starts the animation and speeds up to -8. It
            // strikes the enemy when it passes the enemy's x while BattleUnit.enemyHitPending is
            // set, and dies below the absolute x of -30.
            if(x > World.heroes[0].x)
            {
                frame = 0;
                x += velX;
            } else
            {
                World.heroes[0].x = 352 + MapView.cameraX;
                if(frame == 0)
                    frame = 1;
                velX = -8;
                x += velX;
                if(x < World.enemies[Combatant.enemyIndex].x && BattleUnit.enemyHitPending)
                    BattleUnit.hitEnemy();
                if(x < -30)
                {
                    alive = false;
                    frame = 0;
                }
            }
            break;

        case 2: // '\002'
            // Kind 2 travels at -6 from spawn and ends, with finishAll, as soon as isOnScreen
            // rejects its box.
            x += velX;
            if(!MapView.isOnScreen(x, y, width, height))
            {
                alive = false;
                frame = 0;
                finishAll();
            }
            break;

        case 4: // '\004'
            // The hero at ResourceLoader.cursorIndex is carried along by the same step each
            // update. Leaving the screen stops the sprite and resets the target enemy's frame.
            x += velX;
            y += velY;
            World.heroes[ResourceLoader.cursorIndex].x += velX;
            World.heroes[ResourceLoader.cursorIndex].y += velY;
            if(x < World.enemies[Combatant.enemyIndex].x && BattleUnit.enemyHitPending)
                BattleUnit.hitEnemy();
            if(!MapView.isOnScreen(x, y, width, height))
            {
                alive = false;
                frame = 0;
                velX = 0;
                velY = 0;
                World.enemies[Combatant.enemyIndex].frame = 0;
            }
            break;

        case 9: // '\t'
            // Flies right at 8, set in spawn, until it reaches the active hero's x; the outcome
            // then comes from hitPlayer.
            x += velX;
            if(x >= World.heroes[Combatant.playerIndex].x)
            {
                alive = false;
                frame = 0;
                hitPlayer();
            }
            break;

        case 10: // '\n'
            // Ends 50 right of hero 0 and sends every hero below the last slot that is not in
            // state 8 to state 3.
            x += velX;
            if(x >= World.heroes[0].x + 50)
            {
                alive = false;
                frame = 0;
                for(int i = 0; i < World.unitCount - 1; i++)
                    if(World.heroes[i].state != 8)
                        World.heroes[i].setState((byte) 3);

            }
            break;

        case 11: // '\013'
        case 15: // '\017'
            // Only x is compared, so a sprite that starts at or right of the hero resolves on its
            // first update; zeroing velocity first keeps the following move() from shifting it.
            if(x >= World.heroes[Combatant.playerIndex].x)
            {
                alive = false;
                frame = 0;
                velX = 0;
                velY = 0;
                hitPlayer();
            }
            move();
            break;

        case 7: // '\007'
            // Kind 7 strikes the enemy through BattleUnit.hitEnemy once the last frame is shown.
            if(frame == ResourceLoader.effectSprites[animSet][getFrameIndex(state)].length - 1)
            {
                alive = false;
                frame = 0;
                BattleUnit.hitEnemy();
            }
            break;

        case 18: // '\022'
            // Sends the active hero to state 3 when the animation ends.
            if(frame == ResourceLoader.effectSprites[animSet][getFrameIndex(state)].length - 1)
            {
                alive = false;
                World.heroes[Combatant.playerIndex].setState((byte) 3);
                frame = 0;
            }
            break;

        case 21: // '\025'
            if(frame == ResourceLoader.effectSprites[animSet][getFrameIndex(state)].length - 1)
            {
                alive = false;
                frame = 0;
                // Restores player 0 by five times player 2's level, capped at maxLife;
                // kinds 22 and 23 do the same for players 1 and 2.
                World.heroes[0].life += World.heroes[2].level * 5;
                if(World.heroes[0].life > World.heroes[0].maxLife)
                    World.heroes[0].life = World.heroes[0].maxLife;
                // The popup shows the full 5 times level, even when the cap at maxLife let less be
                // gained; for example, a level 12 hero 2 shows 60.
                World.addDialog(World.heroes[0].x - 5, World.heroes[0].y - 45, World.heroes[2].level * 5, 2);
            }
            break;

        case 22: // '\026'
            if(frame == ResourceLoader.effectSprites[animSet][getFrameIndex(state)].length - 1)
            {
                alive = false;
                frame = 0;
                World.heroes[1].life += World.heroes[2].level * 5;
                if(World.heroes[1].life > World.heroes[1].maxLife)
                    World.heroes[1].life = World.heroes[1].maxLife;
                World.addDialog(World.heroes[1].x - 5, World.heroes[1].y - 45, World.heroes[2].level * 5, 2);
            }
            break;

        case 23: // '\027'
            if(frame == ResourceLoader.effectSprites[animSet][getFrameIndex(state)].length - 1)
            {
                alive = false;
                frame = 0;
                World.heroes[2].life += World.heroes[2].level * 5;
                if(World.heroes[2].life > World.heroes[2].maxLife)
                    World.heroes[2].life = World.heroes[2].maxLife;
                World.addDialog(World.heroes[2].x - 5, World.heroes[2].y - 45, World.heroes[2].level * 5, 2);
            }
            break;

        case 24: // '\030'
            if(frame == ResourceLoader.effectSprites[animSet][getFrameIndex(state)].length - 1)
            {
                alive = false;
                frame = 0;
                // Revives a downed (state 8) target before healing 300, capped at maxLife.
                if(World.heroes[ResourceLoader.cursorIndex].state == 8)
                {
                    World.heroes[ResourceLoader.cursorIndex].setState((byte) 0);
                    // The revived hero's heroLinks entry is set to its own index.
                    World.heroLinks[ResourceLoader.cursorIndex] = (byte) ResourceLoader.cursorIndex;
                }
                World.heroes[ResourceLoader.cursorIndex].life += 300;
                if(World.heroes[ResourceLoader.cursorIndex].life > World.heroes[ResourceLoader.cursorIndex].maxLife)
                    World.heroes[ResourceLoader.cursorIndex].life = World.heroes[ResourceLoader.cursorIndex].maxLife;
                World.addDialog(World.heroes[ResourceLoader.cursorIndex].x - 5, World.heroes[ResourceLoader.cursorIndex].y - 45, 300, 2);
            }
            break;

        case 25: // '\031'
            if(frame == ResourceLoader.effectSprites[animSet][getFrameIndex(state)].length - 1)
            {
                alive = false;
                frame = 0;
                // Seals the current target enemy with a sealTimer of 6000.
                World.enemies[Combatant.enemyIndex].sealed = true;
                World.enemies[Combatant.enemyIndex].sealTimer = 6000;
            }
            break;

        case 26: // '\032'
            if(frame == ResourceLoader.effectSprites[animSet][getFrameIndex(state)].length - 1)
            {
                alive = false;
                frame = 0;
                // Every alive enemy is weakened with a weakenTimer of 6000; dead ones are skipped.
                for(int i = 0; i < World.enemies.length; i++)
                    if(World.enemies[i].alive)
                    {
                        World.enemies[i].weakened = true;
                        World.enemies[i].weakenTimer = 6000;
                    }

            }
            break;

        case 27: // '\033'
            // Triggers on timer, not frame: it fires only on an update that sees timer equal to 1
            // after render has counted it down from the spawn life.
            if(timer == 1)
            {
                alive = false;
                frame = 0;
                World.heroes[ResourceLoader.cursorIndex].empowerTimer = 132;
                World.heroes[ResourceLoader.cursorIndex].empowered = true;
            }
            break;

        case 28: // '\034'
            // Moves left at 4, set in spawn, until it is 120 left of hero 0. It then waits for
            // timer to drop below 1 and freezes every alive enemy for 396. alive is not cleared in
            // this case, so the sprite ends only through render's timer.
            if(x < World.heroes[0].x - 120)
            {
                // still counting down: leave without updating the active flag
                if(timer >= 1)
                    return;
                for(int i = 0; i < World.enemies.length; i++)
                    if(World.enemies[i].alive)
                    {
                        World.enemies[i].frozen = true;
                        World.enemies[i].freezeTimer = 396;
                    }

            } else
            {
                move();
            }
            break;

        case 29: // '\035'
            if(frame == ResourceLoader.effectSprites[animSet][getFrameIndex(state)].length - 1)
            {
                alive = false;
                frame = 0;
                // Empties the gauge of the hero at BattleUnit.skillSlot, gives it a guardBonus of
                // 30 and clears World.battleOver.
                World.heroes[BattleUnit.skillSlot].gauge = 0;
                World.heroes[BattleUnit.skillSlot].guardBonus = 30;
                World.battleOver = false;
            }
            break;

        case 30: // '\036'
            if(frame == ResourceLoader.effectSprites[animSet][getFrameIndex(state)].length - 1)
            {
                alive = false;
                frame = 0;
            }
            break;

        case 88: // 'X'
            if(frame == ResourceLoader.effectSprites[animSet][getFrameIndex(state)].length - 1)
            {
                alive = false;
                frame = 0;
                // Same ending as kinds 10 and 12: every hero below the last slot that is not in
                // state 8 goes to state 3.
                for(int i = 0; i < World.unitCount - 1; i++)
                    if(World.heroes[i].state != 8)
                        World.heroes[i].setState((byte) 3);

            }
            break;

        case 12: // '\f'
            if(frame == ResourceLoader.effectSprites[animSet][getFrameIndex(state)].length - 1)
            {
                alive = false;
                frame = 0;
                for(int i = 0; i < World.unitCount - 1; i++)
                    if(World.heroes[i].state != 8)
                        World.heroes[i].setState((byte) 3);

            }
            break;

        case 14: // '\016'
            if(frame == ResourceLoader.effectSprites[animSet][getFrameIndex(state)].length - 1)
            {
                // Resolves the hit on the active hero through hitPlayer once the animation ends.
                alive = false;
                frame = 0;
                hitPlayer();
            }
            break;

        default:
            break;
        }
        // All other paths reach this line, including unmatched kinds such as the -1 set by
        // restartAt.
        active = alive;
   }

    /**
     * Called when kinds 0, 2, 3, 66, 5, 6 and 8 finish: every alive enemy is switched to state 3,
     * and dead enemies are left untouched.
     */
    private void finishAll()
    {
        for(int i = 0; i < World.enemies.length; i++)
        {
            if(World.enemies[i].alive)
            {
                // targetSlot receives the enemy's own array index.
                World.enemies[i].targetSlot = i;
                World.enemies[i].setState((byte) 3);
            }
        }

    }

    /**
     * Returns the index of the first enemy whose current box, not the forward-projected one,
     * overlaps this sprite, or -1; enemies are tested whether alive or not.
     */
    int findCollision()
    {
        for(int i = 0; i < World.enemies.length; i++)
            if(overlaps(World.enemies[i].getBounds(false)))
                return i;

        return -1;
    }

    /**
     * Static so that several kinds can share it: the active hero goes to state 6 when
     * Combatant.missed is set and to state 3 otherwise.
     */
    static void hitPlayer()
    {
        if(Combatant.missed)
            World.heroes[Combatant.playerIndex].setState((byte) 6);
        else
            World.heroes[Combatant.playerIndex].setState((byte) 3);
    }

    /**
     * Kind 34 selects paint's mode 1, which mirrors each part horizontally; every other kind draws
     * unmirrored.
     */
    int getFlipMode()
    {
        if(kind == 34)
            return 1;
        else
            return 0;
    }

    short getFrameValue(int index)
    {
        return ResourceLoader.effectSprites[animSet][index][frame];
    }

    short[] getFrameRow(int row)
    {
        // Frame ids start at 1, so row 1 reads element 0.
        return ResourceLoader.effectFrames[animSet][row - 1];
    }

    /**
     * Copies the four shorts of part |partId| from the flat effectData array of this animation
     * set; part -3 or 3 reads entries 8 to 11. The sign is dropped here because paint uses it for
     * quadrantOf.
     */
    short[] getPartData(int partId, int imageId)
    {
        int start = Math.abs(partId) - 1;
        short[] part = new short[4];
        for(int i = 0; i < part.length; i++)
            part[i] = ResourceLoader.effectData[animSet][(start << 2) + i];

        return part;
    }

    Image getPartImage(int imageId)
    {
        // Negative and positive ids pick the same image; only paint's quadrantOf uses the sign.
        return ResourceLoader.magicImages[Math.abs(imageId)];
    }

    public int getFrameIndex(int index)
    {
        return index;
    }

    /**
     * box is left, top, width and height as built by getBounds, and this sprite's own box is
     * centred on x with its bottom at y. On each axis it measures the span covering both boxes and
     * reports overlap when that span is shorter than the two sizes added. With x 100, width 20 and
     * a box from 80 to 100, the span 80 to 110 is 30, under 40, so they overlap. A box from 70 to
     * 90 only touches: the span of 40 is not under 40.
     */
    boolean overlaps(int box[])
    {
        int left = 0;
        int right = 0;
        if(box[0] < x - (width >> 1))
        {
            left = box[0];
            right = x + (width >> 1);
        } else
        {
            left = x - (width >> 1);
            right = box[0] + box[2];
        }
        int top = 0;
        int bottom = 0;
        if(box[1] < y - height)
        {
            top = box[1];
            bottom = y;
        } else
        {
            top = y - height;
            bottom = box[1] + box[3];
        }
        if(right - left < box[2] + width && bottom - top < box[3] + height)
            return true;
        else
            return false;
    }
}
