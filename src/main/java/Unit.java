/*
 * Implements one map unit. It holds level-based stats that are saved per kind through
 * RecordStorage, moves across a staggered tile grid in small pixel sub-steps that also scroll the
 * camera, and draws itself according to a state code. The draw methods are not read-only: they
 * advance frame counters, apply attack damage, and move the unit back to idle or select when an
 * animation ends. update drives walking and path following, while handleInput only picks a facing.
 * The popup fields are static, so every unit shares one reward popup, which a dying unit fills and
 * drawPopup renders. A caller sets sprite, loads or sets stats, then calls enterStage or
 * snapToTile before the per-frame update and draw calls.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Unit {

    /**
     * Values for the state field. State 5 (startFlee, drawn by drawRanged), 7 (startVanish) and 8
     * (startSummon) are used as raw numbers with no constant.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_SELECT = 1;
    public static final byte STATE_ACTION = 2;
    private static final byte STATE_DEATH = 3;

    /**
     * Values for the action field, read only while state is STATE_ACTION. Action 2 has no
     * constant; it means the unit is walking a queue set by setPath.
     */
    public static final byte ACT_ATTACK = 4;
    public static final byte ACT_BLOCK = 5;
    public static final byte ACT_HURT = 6;
    public static final byte ACT_SPELL = 7;

    /**
     * Shares the value 4 with ACT_ATTACK, but the two are read from different fields (state versus
     * action). startSlide enters this state and drawBlink leaves it.
     */
    private static final byte STATE_APPEAR = 4;

    public byte attack;
    /**
     * The attack, hp and mp tables have ten entries, so setLevel accepts levels 0 to 9. expTable
     * is read at level minus one, and the two reward tables are read at level when a defeated
     * unit's popup is built.
     */
    public static final byte[] attackTable = {3, 7, 10, 13, 17, 20, 23, 27, 30, 33};
    public static final byte[] expTable = {10, 20, 40, 80, 120, 80, 99, 120};
    public static final byte[] expRewardTable = {3, 5, 7, 10, 10, 10, 10, 10, 10, 10, 10, 10};
    public static final byte[] hpTable = {10, 20, 30, 40, 50, 60, 70, 80, 90, 99};
    /**
     * Filled in the static initializer at the end of the class.
     */
    public static final byte[] mpTable;
    public static final byte[] mpRewardTable = {2, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    public byte exp;
    public byte hp;
    public byte level;
    public byte mp;
    /**
     * Static and shared by all units: the most recent dying unit writes the popup text and
     * position, and drawPopup reads them.
     */
    static String popupMpLine;
    public byte action;
    /**
     * The constructor never assigns this. It must be set before any draw path that animates the
     * body.
     */
    public AnimatedSprite sprite;
    public boolean charging;
    /**
     * Frame counter for the attack and spell animations. setTarget resets it, and it decides when
     * damage lands.
     */
    public byte frame;
    public byte phase;
    /**
     * Counter shared by the death, vanish and appear-effect sequences. Each sequence resets it
     * before it starts.
     */
    private byte timer;
    public boolean hitRegistered;
    static String popupText;
    /**
     * Grows by 2 each frame once the death animation ends, and sets how far the reward popup has
     * risen.
     */
    private byte popupRise;
    static int popupOffset;
    private GameCanvas game;
    /**
     * Counter for the hit and trap-hurt animations. takeDamage and springTrap reset it.
     */
    private byte stepTimer;
    public byte trapType;
    /**
     * Last damage amount, shown as a floating number by drawHit.
     */
    private byte damage;
    public boolean visible;
    public boolean finished;
    public boolean removed;
    public boolean active;
    public boolean inStage;
    public boolean stunned;
    public boolean attacking;
    public boolean guarded;
    public boolean cursed;
    public boolean sleeping;
    public boolean marked;
    public boolean sick;
    /**
     * Set by initLevel. When true, path following stops on any tile whose decoration value is
     * nonzero.
     */
    private boolean triggersTraps;
    /**
     * Records the heightOffset from the latest draw call.
     */
    public byte drawOffset;
    /**
     * Pending vertical screen correction. computeMove records it and applyMoveOffset adds it once
     * when a step arrives.
     */
    private int moveDistance;
    private byte moveDirection;
    /**
     * Frame index for the magic animation of kind -8 units. It is zeroed in the static
     * initializer.
     */
    public static byte globalTick;
    private TileMap tileMap;
    public boolean pathing;
    /**
     * Toggled every third call by drawFacing and by update. During death, the body is drawn only
     * when it is true, which makes it blink.
     */
    private boolean flipped;
    /**
     * Target cell of the current step, as {x, y}.
     */
    public byte[] route;
    /**
     * Frames since the last hit. It makes the damage number rise one pixel per frame.
     */
    private int ageTicks;
    /**
     * Cells to walk, each a byte[2] of {x, y}, consumed from the front.
     */
    private Vector pathQueue;
    public byte petId;
    /**
     * The unitLayer value that was under this unit before placeOnTile overwrote it. Byte.MIN_VALUE
     * means the cell was empty.
     */
    public byte savedTile;
    /**
     * State and action saved by takeDamage, so drawHit can return to them after the hit animation.
     */
    private byte stateBeforeHit;
    private byte actionBeforeHit;
    public boolean moving;
    /**
     * State saved by startFlee and startSlide, restored by drawBlink or restoreState.
     */
    private byte prevState;
    /**
     * Used two ways: drawRanged cycles it from 0 to 4, and startSlide stores its pulse count here
     * as drawBlink's end point.
     */
    private byte attackTicks;
    private byte moveTicks;
    /**
     * Frame index (0 to 2) and delay for the type 3 trap effect.
     */
    private byte animIndex;
    private byte animDelay;
    /**
     * Pixel centre of the unit's tile. screenX and screenY below are where it is drawn, and they
     * shift during each step.
     */
    public int pixelX;
    public int pixelY;
    public byte speed;
    public int screenX;
    public int screenY;
    public int power;
    public Unit target;         // Combat target
    public byte kind;
    public int tileX;
    public int tileY;
    public boolean justHit;       // Was just hit
    static boolean showPopup = false; // Draw popup this frame
    public byte state;
    public byte stepIndex;
    public boolean idle;
    /**
     * Counts up to 2 between toggles of flipped.
     */
    private byte flickTimer;
    public boolean onTrap;
    public byte trapId;
    /**
     * Id this unit writes into its unitLayer cell to mark that it occupies the cell.
     */
    public byte spawnTile;
    public byte facing;
    public byte pose;
    static int popupX;
    static int popupY;

    /**
     * Starts at tile (5, 23) with no item under it (savedTile = Byte.MIN_VALUE). A trapId or petId
     * of -1 is the same value loadStats uses when nothing is stored.
     */
    public Unit(TileMap tileMap, byte spawnTile, byte kind) {
        this.attack = 0;
        this.level = 0;
        this.exp = 0;
        this.hp = 0;
        this.mp = 0;
        this.tileX = 5;
        this.tileY = 23;
        this.stepIndex = 0;
        this.idle = true;
        this.facing = 0;
        this.speed = 7;
        this.popupRise = 0;
        this.savedTile = Byte.MIN_VALUE;
        this.route = new byte[2];
        this.trapId = -1;
        this.petId = -1;
        this.tileMap = tileMap;
        this.game = tileMap.game;
        this.spawnTile = spawnTile;
        this.kind = kind;
        this.state = STATE_IDLE;
        this.removed = false;
    }

    /**
     * Adds a vertical correction when the target row is more than one row away. For example, from
     * tileY 4 to nextY 8: rowDistance is 4, (4-1)/2 is 1, so moveDistance is one tileHeight and
     * moveDirection is 1 (screen down). A row distance of 1 or less leaves moveDirection at 0, so
     * nothing is added.
     */
    private void computeMove(byte nextX, byte nextY) {
        int rowDistance = Math.abs(nextY - this.tileY);
        this.moveDirection = 0;
        if (rowDistance > 1) {
            this.moveDistance = ((rowDistance - 1) / 2) * this.tileMap.tileHeight;
            if (nextY > this.tileY) {
                this.moveDirection = 1;
            } else {
                this.moveDirection = 2;
            }
        }
    }

    /**
     * State 5 draws the looping ranged pose until restoreState or another state setter changes it.
     */
    public final void startFlee() {
        this.moveTicks = 0;
        this.prevState = this.state;
        this.state = 5;
        this.attackTicks = 0;
    }

    /**
     * The death branch of draw counts timer from zero, and the reward popup starts again from no
     * rise.
     */
    public final void startDeath() throws Exception {
        this.state = STATE_DEATH;
        this.timer = 0;
        this.popupRise = 0;
    }

    /**
     * Called from draw on every frame before the removed check, so a unit started by placeAt shows
     * this effect even while removed. It shows frame 2 for timer 0 to 2, frame 1 for 3 to 4, and
     * frame 2 for 5 to 6. At 8 or more it puts the unit back to idle, not removed, and ends the
     * effect.
     */
    private void drawEffect(Graphics g, int x, int y) {
        if (!this.active) {
            return;
        }
        g.drawImage(GameCanvas.shadowImage, x - 8, y - 3, 0);
        if (this.timer <= 2) {
            GameCanvas.deadSprite.drawFrame(g, x - 8, y - 32, 1, 2);
        } else if (this.timer <= 4) {
            GameCanvas.deadSprite.drawFrame(g, x - 8, y - 32, 1, 1);
        } else if (this.timer <= 6) {
            GameCanvas.deadSprite.drawFrame(g, x - 8, y - 32, 1, 2);
        } else if (this.timer >= 8) {
            this.removed = false;
            this.state = STATE_IDLE;
            this.active = false;
        }
        this.timer = (byte) (this.timer + 1);
    }

    /**
     * State 7 plays the same three-stage effect as drawEffect, then clears the map cell and marks
     * the unit removed.
     */
    public final void startVanish() {
        this.timer = 0;
        this.state = 7;
    }

    /**
     * Clears this unit's map cell first. When destroyed, setTile writes back whatever was under
     * the unit and the unit is dropped from both sprite lists.
     */
    public final void remove(boolean destroyed) {
        this.removed = true;
        this.tileMap.unitLayer[(this.tileY * this.tileMap.mapWidth) + this.tileX] = Byte.MIN_VALUE;
        if (destroyed) {
            setTile(this.savedTile);
            this.tileMap.pendingSprites.removeElement(this);
            this.tileMap.activeSprites.removeElement(this);
        }
    }

    /**
     * Moves only the tile coordinates. unitLayer and pixel positions are left unchanged, and the
     * appear effect in drawEffect starts from timer 0.
     */
    public final void placeAt(byte tx, byte ty) {
        this.tileX = tx;
        this.tileY = ty;
        this.timer = 0;

        this.active = true;
    }

    /**
     * Screen position is the unit's screen coordinates plus the camera plus the caller's offset,
     * lifted by heightOffset. Kind -9 units draw only a pose and a possible mark icon. All other
     * units get a shadow (except while dying), a body chosen by state, and at most one status
     * icon, with marked taking priority over stunned and stunned over cursed.
     */
    public final void draw(Graphics g, int offsetX, int offsetY, byte heightOffset) {
        int drawX = this.screenX + this.tileMap.cameraX + offsetX;
        int drawY = (this.screenY + this.tileMap.cameraY + offsetY) - heightOffset;
        drawEffect(g, drawX, drawY);
        if (this.removed) {
            return;
        }
        this.drawOffset = heightOffset;
        if (this.kind == -9) {
            drawPose(g, drawX, drawY);
            if (this.marked) {
                this.tileMap.game.sleepSprite.drawFrame(g, drawX - 10, drawY - 45, 1, 1);
                return;
            }
            return;
        }
        if (this.state != STATE_DEATH) {
            g.drawImage(GameCanvas.shadowImage, drawX - 8, drawY - 3, 0);
        }
        // Several of these branches change state or timers, so the order of draw calls is part of
        // the game logic.
        switch (this.state) {
            case STATE_IDLE:
                drawFacing(g, drawX, drawY, this.facing, true);
                break;
            case STATE_SELECT:
                drawIdle(g, drawX, drawY);
                break;
            case STATE_ACTION:
                switch (this.action) {
                    case 2:
                        drawIdle(g, drawX, drawY);
                        break;
                    case ACT_ATTACK:
                        drawSlash(g, drawX, drawY);
                        break;
                    case ACT_BLOCK:
                        drawHit(g, drawX, drawY, true);
                        break;
                    case ACT_HURT:
                        drawHurt(g, drawX, drawY);
                        break;
                    case ACT_SPELL:
                        drawSpell(g, drawX, drawY);
                        break;
                    default:
                        break;
                }
                break;
            // Death runs through timer values. From 0 to 5 the body blinks, from 6 to 7 the dead
            // frame shows, and from 8 on the unit is finished.
            case STATE_DEATH:
                if (this.timer <= 5) {
                    if (this.flipped) {
                        drawFacing(g, drawX, drawY, this.facing, false);
                    }
                    this.flipped = !this.flipped;
                } else if (this.timer <= 6) {
                    GameCanvas.deadSprite.drawFrame(g, drawX - 8, drawY - 32, 1, 1);
                } else if (this.timer <= 7) {
                    GameCanvas.deadSprite.drawFrame(g, drawX - 8, drawY - 32, 1, 1);
                } else if (this.timer >= 8) {
                    // During an event, or when the unit is no longer in activeSprites, the unit
                    // finishes without a popup. Otherwise popupRise goes 2, 4, ..., 16 and reaches
                    // 15 or more on the eighth frame, which ends the popup.
                    if (GameCanvas.inEvent || !this.tileMap.activeSprites.contains(this)) {
                        this.finished = true;
                    } else {
                        // Reward popup rises above the defeated unit
                        popupText = "" + Texts.expLabel + " " + expRewardTable[this.level];
                        popupMpLine = "" + Texts.mpLabel + " " + mpRewardTable[this.level];
                        showPopup = true;
                        popupX = drawX;
                        popupY = drawY;
                        this.popupRise = (byte) (this.popupRise + 2);
                        popupOffset = this.popupRise;
                        if (this.popupRise >= 15) {
                            this.finished = true;
                            showPopup = false;
                        }
                    }
                }
                this.timer = (byte) (this.timer + 1);
                break;
            case STATE_APPEAR:
                drawBlink(g, drawX, drawY);
                break;
            case 5:
                drawRanged(g, drawX, drawY);
                break;
            // Vanish uses the same timing as drawEffect. Once removed is set, later draw calls
            // return before reaching this switch.
            case 7:
                if (this.timer <= 2) {
                    GameCanvas.deadSprite.drawFrame(g, drawX - 8, drawY - 32, 1, 2);
                } else if (this.timer <= 4) {
                    GameCanvas.deadSprite.drawFrame(g, drawX - 8, drawY - 32, 1, 1);
                } else if (this.timer <= 6) {
                    GameCanvas.deadSprite.drawFrame(g, drawX - 8, drawY - 32, 1, 2);
                } else if (this.timer >= 8) {
                    this.tileMap.unitLayer[(this.tileY * this.tileMap.mapWidth) + this.tileX] = Byte.MIN_VALUE;
                    this.removed = true;
                    this.state = STATE_IDLE;
                }
                this.timer = (byte) (this.timer + 1);
                break;
            case 8:
                drawSummon(g, drawX, drawY);
                break;
            default:
                break;
        }
        if (this.marked) {
            this.tileMap.game.sleepSprite.drawFrame(g, drawX - 10, drawY - 45, 1, 1);
        } else if (this.stunned) {
            this.tileMap.game.sleepSprite.drawFrame(g, drawX - 10, drawY - 45, 1, 2);
        } else if (this.cursed) {
            this.tileMap.game.sleepSprite.drawFrame(g, drawX - 10, drawY - 45, 1, 3);
        }
    }

    /**
     * Facings 0 and 3 use animation 5 and facings 1 and 2 use animation 4, and facings 1 and 3 go
     * through drawBounded. The other direction-based draw methods follow the same pattern.
     */
    private void drawSlash(Graphics g, int x, int y) {
        this.sprite.loopCount = 1;
        switch (this.facing) {
            case 0:
                this.sprite.setAnimation(5);
                this.sprite.drawFrame(g, x, y);
                break;
            case 1:
                this.sprite.setAnimation(4);
                this.sprite.drawBounded(g, x, y);
                break;
            case 2:
                this.sprite.setAnimation(4);
                this.sprite.drawFrame(g, x, y);
                break;
            case 3:
                this.sprite.setAnimation(5);
                this.sprite.drawBounded(g, x, y);
                break;
        }
        // frame advances by one each call, so damage lands exactly once, on the second call. After
        // frame 4 (the fifth call) the unit returns to select.
        if (this.frame == 1 && this.target != null) {
            this.target.takeDamage((byte) this.power);
        }
        if (this.frame >= 4) {
            this.charging = false;
            this.state = STATE_SELECT;
            return;
        }
        this.frame = (byte) (this.frame + 1);
    }

    /**
     * Damage lands on frame 13, the screen is filled on frames 9 and 10 before the sprite is drawn
     * over it, and the spell ends after frame 20 (21 calls).
     */
    private void drawSpell(Graphics g, int x, int y) {
        this.sprite.loopCount = 1;
        if (this.frame == 13) {
            if (this.target != null) {
                this.target.takeDamage((byte) this.power);
            }
        } else if (this.frame >= 9 && this.frame <= 10) {
            // Screen flash
            g.setColor(268435455);
            g.fillRect(0, 0, 128, 128);
        }
        switch (this.facing) {
            case 0:
                this.sprite.setAnimation(9);
                this.sprite.drawFrame(g, x, y);
                break;
            case 1:
                this.sprite.setAnimation(8);
                this.sprite.drawBounded(g, x, y);
                break;
            case 2:
                this.sprite.setAnimation(8);
                this.sprite.drawFrame(g, x, y);
                break;
            case 3:
                this.sprite.setAnimation(9);
                this.sprite.drawBounded(g, x, y);
                break;
        }
        if (this.frame >= 20) {
            this.charging = false;
            this.state = STATE_SELECT;
            return;
        }
        this.frame = (byte) (this.frame + 1);
    }

    /**
     * Uses loopCount -1 rather than the 1 set by the one-shot attack and spell animations. If the
     * sprite throws, the plain facing pose is drawn instead.
     */
    private void drawRanged(Graphics g, int x, int y) {
        this.sprite.loopCount = -1;
        try {
            switch (this.facing) {
                case 0:
                    this.sprite.setAnimation(11);
                    this.sprite.drawFrame(g, x, y);
                    break;
                case 1:
                    this.sprite.setAnimation(10);
                    this.sprite.drawBounded(g, x, y);
                    break;
                case 2:
                    this.sprite.setAnimation(10);
                    this.sprite.drawFrame(g, x, y);
                    break;
                case 3:
                    this.sprite.setAnimation(11);
                    this.sprite.drawBounded(g, x, y);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            drawFacing(g, x, y, this.facing, false);
        }
        // attackTicks cycles 0, 1, 2, 3, 4, 0. This also changes the end point that drawBlink
        // compares against.
        if (this.attackTicks >= 4) {
            this.attackTicks = 0;
        } else {
            this.attackTicks = (byte) (this.attackTicks + 1);
        }
    }

    /**
     * A sleeping unit keeps animation 0. Otherwise the hit pose shows while stepTimer is 0 to 2,
     * followed by the normal facing pose. With restoreWhenDone, the state and action saved by
     * takeDamage come back on the call where stepTimer reaches 10 (the eleventh call). A sleeping
     * unit is then forced back to idle.
     */
    private void drawHit(Graphics g, int x, int y, boolean restoreWhenDone) {
        if (this.sleeping) {
            this.sprite.setAnimation(0);
            this.sprite.drawFrame(g, x, y);
        } else {
            this.sprite.loopCount = 1;
            if (this.stepTimer <= 2) {
                switch (this.facing) {
                    case 0:
                        this.sprite.setAnimation(7);
                        this.sprite.drawFrame(g, x, y);
                        break;
                    case 1:
                        this.sprite.setAnimation(6);
                        this.sprite.drawBounded(g, x, y);
                        break;
                    case 2:
                        this.sprite.setAnimation(6);
                        this.sprite.drawFrame(g, x, y);
                        break;
                    case 3:
                        this.sprite.setAnimation(7);
                        this.sprite.drawBounded(g, x, y);
                        break;
                }
            } else {
                drawFacing(g, x, y, this.facing, true);
            }
        }
        if (this.justHit && !this.hitRegistered) {
            this.hitRegistered = true;
        }
        // Damage number floats upward
        if (this.ageTicks <= 10 && !GameCanvas.inEvent) {
            GameCanvas.drawNumber(g, "" + Math.abs(this.damage), x - 5, (y - this.ageTicks) - 30, 0);
        }
        if (restoreWhenDone && this.stepTimer >= 10) {
            this.action = this.actionBeforeHit;
            this.state = this.stateBeforeHit;
            this.attacking = false;
            this.hitRegistered = false;
            if (this.sleeping) {
                this.state = STATE_IDLE;
            }
        }
        this.stepTimer = (byte) (this.stepTimer + 1);
        this.ageTicks = this.ageTicks + 1;
        this.justHit = false;
    }

    /**
     * For trap type 1, drawHit also advances stepTimer, so the counter climbs two per frame and
     * the 40-frame limit comes sooner. Reaching 40 ends the hurt state and clears sick.
     */
    private void drawHurt(Graphics g, int x, int y) {
        if (this.trapType == 1) {
            drawHit(g, x, y, false);
        } else {
            drawFacing(g, x, y, this.facing, true);
        }
        drawTrapEffect(g, x - 5, y, this.trapType);
        this.stepTimer = (byte) (this.stepTimer + 1);
        if (this.stepTimer >= 40) {
            this.state = STATE_IDLE;
            this.sick = false;
        }
    }

    /**
     * Nothing here leaves state 8, so resetState or another state setter has to end it. Kind -8
     * shows the magic animation. Other kinds show three light frames in a triangle below the unit.
     */
    private void drawSummon(Graphics g, int x, int y) {
        drawFacing(g, x, y, this.facing, false);
        if (this.kind == -8) {
            this.game.magicAnim.drawFrameAt(g, x, y + 5, globalTick);
            return;
        }
        this.game.lightAnim.drawFrameAt(g, x - 15, y + 40, this.tileMap.animFrame);
        this.game.lightAnim.drawFrameAt(g, x, y + 50, this.tileMap.animFrame);
        this.game.lightAnim.drawFrameAt(g, x + 15, y + 40, this.tileMap.animFrame);
    }

    /**
     * Alternates the ranged pose on even ticks with the plain pose on odd ticks. It stops when
     * moveTicks reaches attackTicks, which startSlide seeds with the pulse count, and restores
     * prevState.
     */
    private void drawBlink(Graphics g, int x, int y) {
        if (this.moveTicks % 2 == 0) {
            drawRanged(g, x, y);
        } else {
            drawFacing(g, x, y, this.facing, false);
        }
        if (this.moveTicks >= this.attackTicks) {
            this.state = this.prevState;
            this.moving = false;
        }
        this.moveTicks = (byte) (this.moveTicks + 1);
    }

    /**
     * A sleeping unit always shows frame 0. With animate set, flipped toggles on every third call
     * (flickTimer 0, 1, 2, then reset).
     */
    private void drawFacing(Graphics g, int x, int y, byte direction, boolean animate) {
        if (this.sleeping) {
            this.sprite.drawFrameAt(g, x, y, 0);
            return;
        }
        switch (direction) {
            case 0:
                this.sprite.setAnimation(1);
                this.sprite.drawFrame(g, x, y);
                break;
            case 1:
                this.sprite.setAnimation(0);
                this.sprite.drawBounded(g, x, y);
                break;
            case 2:
                this.sprite.setAnimation(0);
                this.sprite.drawFrame(g, x, y);
                break;
            case 3:
                this.sprite.setAnimation(1);
                this.sprite.drawBounded(g, x, y);
                break;
        }
        if (animate) {
            if (this.flickTimer >= 2) {
                this.flickTimer = 0;
                this.flipped = !this.flipped;
                return;
            }
            this.flickTimer = (byte) (this.flickTimer + 1);
        }
    }

    /**
     * Type 2 draws nothing. Type 3 cycles puzzle frames 1 to 3 and advances every third call. Type
     * 1 and any other value draw the fire animation.
     */
    private void drawTrapEffect(Graphics g, int x, int y, byte trapType) {
        switch (trapType) {
            case 1:
                this.tileMap.game.fireAnim.drawFrame(g, x, y);
                return;
            case 2:
                return;
            case 3:
                this.tileMap.game.puzzleSprite.drawFrame(g, x - 20, y - 30, 1, this.animIndex + 1);
                if (this.animDelay >= 2) {
                    if (this.animIndex >= 2) {
                        this.animIndex = 0;
                    } else {
                        this.animIndex = (byte) (this.animIndex + 1);
                    }
                    this.animDelay = 0;
                } else {
                    this.animDelay = (byte) (this.animDelay + 1);
                }
                return;
            default:
                this.tileMap.game.fireAnim.drawFrame(g, x, y);
                return;
        }
    }

    /**
     * Animations 2 and 3 are the walking and selected poses for the four facings.
     */
    private void drawIdle(Graphics g, int x, int y) {
        switch (this.facing) {
            case 0:
                this.sprite.setAnimation(3);
                this.sprite.drawFrame(g, x, y);
                return;
            case 1:
                this.sprite.setAnimation(2);
                this.sprite.drawBounded(g, x, y);
                return;
            case 2:
                this.sprite.setAnimation(2);
                this.sprite.drawFrame(g, x, y);
                return;
            case 3:
                this.sprite.setAnimation(3);
                this.sprite.drawBounded(g, x, y);
                return;
            default:
                return;
        }
    }

    /**
     * A pose outside 0 to 7 keeps whatever animation the sprite last had.
     */
    private void drawPose(Graphics g, int x, int y) {
        switch (this.pose) {
            case 0:
                this.sprite.setAnimation(0);
                break;
            case 1:
                this.sprite.setAnimation(4);
                break;
            case 2:
                this.sprite.setAnimation(7);
                break;
            case 3:
                this.sprite.setAnimation(6);
                break;
            case 4:
                this.sprite.setAnimation(3);
                break;
            case 5:
                this.sprite.setAnimation(5);
                break;
            case 6:
                this.sprite.setAnimation(1);
                break;
            case 7:
                this.sprite.setAnimation(2);
                break;
        }
        this.sprite.drawFrame(g, x, y);
    }

    /**
     * Centres the camera on the tile and then computes its pixel centre. Rows advance by half a
     * tile height, and odd rows shift right by half a tile width. For example, if tiles were 16 by
     * 16, tile (2, 3) gives pixelX 2*16+8 = 40, plus 8 for the odd row = 48, and pixelY 3*8+8 =
     * 32. Without updateMap, the map cell is not marked and the drawn position does not move.
     */
    public final void enterStage(boolean updateMap) {
        this.inStage = true;
        this.tileMap.centerCamera((byte) this.tileX, (byte) this.tileY, false);
        this.pixelX = ((this.tileX * this.tileMap.tileWidth) + (this.tileMap.tileWidth / 2));
        this.pixelY = ((this.tileY * (this.tileMap.tileHeight / 2)) + (this.tileMap.tileHeight / 2));
        // Odd rows are shifted by half a tile
        if ((this.tileY % 2) != 0) {
            this.pixelX = this.pixelX + (this.tileMap.tileWidth / 2);
        }
        if (updateMap) {
            this.tileMap.unitLayer[(this.tileY * this.tileMap.mapWidth) + this.tileX] = this.spawnTile;
            this.screenX = this.pixelX;
            this.screenY = this.pixelY;
        }
    }

    /**
     * Saves the current state and action so drawHit can return to them, then starts the hit
     * animation. During an event the animation still plays but hp is not reduced. hp is not
     * clamped and can drop below zero.
     */
    public final void takeDamage(byte amount) {
        this.attacking = true;
        this.stateBeforeHit = this.state;
        this.actionBeforeHit = this.action;
        this.damage = amount;
        this.ageTicks = 0;
        this.state = STATE_ACTION;
        this.action = ACT_BLOCK;
        this.justHit = true;
        this.stepTimer = 0;
        if (!GameCanvas.inEvent) {
            this.hp -= amount;
        }
    }

    /**
     * Uses the same pixel formula as enterStage. placeOnTile records what was under the unit
     * before marking the cell, and the drawn position jumps straight to the tile centre.
     */
    public final void snapToTile() {
        this.pixelX = ((this.tileX * this.tileMap.tileWidth) + (this.tileMap.tileWidth / 2));
        this.pixelY = ((this.tileY * (this.tileMap.tileHeight / 2)) + (this.tileMap.tileHeight / 2));
        if ((this.tileY % 2) != 0) {
            this.pixelX = this.pixelX + (this.tileMap.tileWidth / 2);
        }
        placeOnTile(this.spawnTile);
        this.screenX = this.pixelX;
        this.screenY = this.pixelY;
    }

    /**
     * Applied at most once per step, because the direction is cleared straight after.
     */
    private void applyMoveOffset() {
        switch (this.moveDirection) {
            case 1:
                this.screenY += this.moveDistance;
                break;
            case 2:
                this.screenY -= this.moveDistance;
                break;
        }
        this.moveDirection = 0;
    }

    /**
     * Only idle and selecting units react to keys, so input is ignored during actions, death and
     * effects.
     */
    public final void handleInput(int keyCode, int gameAction) {
        switch (this.state) {
            case STATE_IDLE:
            case STATE_SELECT:
                chooseDirection(gameAction);
                return;
            default:
                return;
        }
    }

    /**
     * Once idle is true, walking stops at the next step boundary and a new direction key is
     * accepted.
     */
    public final void resetIdle() {
        this.idle = true;
    }

    /**
     * Works only between steps (stepIndex 0) and only while idle. Any key there moves the unit to
     * select. A direction key also sets the facing and clears idle, which makes walkPath start
     * moving: UP gives 0, DOWN gives 1, LEFT gives 2, RIGHT gives 3.
     */
    private void chooseDirection(int gameAction) {
        if (this.idle && this.stepIndex == 0) {
            this.state = STATE_SELECT;
            switch (gameAction) {
                case Canvas.UP:
                    this.idle = false;
                    this.facing = 0;
                    return;
                case Canvas.LEFT:
                    this.idle = false;
                    this.facing = 2;
                    return;
                case Canvas.RIGHT:
                    this.idle = false;
                    this.facing = 3;
                    return;
                case Canvas.DOWN:
                    this.idle = false;
                    this.facing = 1;
                    return;
                default:
                    return;
            }
        }
    }

    public final void startSummon() {
        this.state = 8;
    }

    /**
     * Moves the drawn position one sub-step against the facing: 0 is up-left, 1 is down-right, 2
     * is down-left and 3 is up-right. When the unit is in the stage, the camera moves the opposite
     * way so the unit stays in place on screen. Facings 0 and 3 switch tile coordinates on the
     * last sub-step (step == limit), while 1 and 2 switch on the first (step == 0). Switching
     * writes the saved tile back to the old cell, moves to route and marks the new cell.
     */
    private void stepMove(boolean dispatchOnArrival, byte step, byte limit, byte stepX, byte stepY) {
        switch (this.facing) {
            case 0:
                if (this.inStage) {
                    this.tileMap.cameraY += stepY;
                    this.tileMap.cameraX += stepX;
                }
                this.screenX -= stepX;
                this.screenY -= stepY;
                if (step == limit) {
                    if (dispatchOnArrival) {
                        setTile(this.savedTile);
                        this.tileX = this.route[0];
                        this.tileY = this.route[1];
                        placeOnTile(this.spawnTile);
                    }
                    applyMoveOffset();
                }
                return;
            case 1:
                if (this.inStage) {
                    this.tileMap.cameraY -= stepY;
                    this.tileMap.cameraX -= stepX;
                }
                this.screenY += stepY;
                this.screenX += stepX;
                if (step == 0) {
                    if (dispatchOnArrival) {
                        setTile(this.savedTile);
                        this.tileX = this.route[0];
                        this.tileY = this.route[1];
                        placeOnTile(this.spawnTile);
                    }
                    applyMoveOffset();
                }
                return;
            case 2:
                if (this.inStage) {
                    this.tileMap.cameraY -= stepY;
                    this.tileMap.cameraX += stepX;
                }
                this.screenY += stepY;
                this.screenX -= stepX;
                if (step == 0) {
                    if (dispatchOnArrival) {
                        setTile(this.savedTile);
                        this.tileX = this.route[0];
                        this.tileY = this.route[1];
                        placeOnTile(this.spawnTile);
                    }
                    applyMoveOffset();
                    return;
                }
                return;
            case 3:
                if (this.inStage) {
                    this.tileMap.cameraY += stepY;
                    this.tileMap.cameraX -= stepX;
                }
                this.screenY -= stepY;
                this.screenX += stepX;
                if (step == limit) {
                    if (dispatchOnArrival) {
                        setTile(this.savedTile);
                        this.tileX = this.route[0];
                        this.tileY = this.route[1];
                        placeOnTile(this.spawnTile);
                    }
                    applyMoveOffset();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Stops in idle when no direction is pending. It also stops, resetting idle, when the next
     * cell is blocked at the start of a step. Otherwise it walks to findStepCell's target in
     * sub-steps 0 to tileHeight/4-1, each moving 4 pixels across and 2 down or up. For example, if
     * tileHeight were 16, end is 3, so one step takes four calls and moves 16 by 8 pixels.
     * stepIndex then wraps to 0 and walking repeats while idle stays false.
     */
    private void walkPath() {
        if (this.idle && this.stepIndex == 0) {
            this.state = STATE_IDLE;
        } else if (this.tileMap.isStepBlocked(this.tileX, this.tileY, this.facing, true) && this.stepIndex == 0) {
            this.state = STATE_IDLE;
            this.idle = true;
        } else {
            if (this.stepIndex == 0) {
                this.route = this.tileMap.findStepCell((byte) this.tileX, (byte) this.tileY, this.facing, true);
            }
            byte end = (byte) ((this.tileMap.tileHeight / 4) - 1);
            stepMove(true, this.stepIndex, end, (byte) 4, (byte) 2);
            if (this.stepIndex < end) {
                this.stepIndex = (byte) (this.stepIndex + 1);
            } else {
                this.stepIndex = 0;
            }
        }
    }

    /**
     * The pulse count goes into attackTicks and sets how many ticks drawBlink runs before
     * restoring the previous state.
     */
    public final void startSlide(byte pulseCount) {
        this.moving = true;
        this.moveTicks = 0;
        this.prevState = this.state;
        this.state = STATE_APPEAR;
        this.attackTicks = pulseCount;
    }

    /**
     * Opens the store named after kind. Level is read first because every other fallback indexes
     * the tables by it. Values are cast to byte. Any exception is printed and swallowed, so fields
     * read before the failure keep their new values and the rest keep their old ones.
     */
    public final void loadStats() {
        try {
            RecordStorage store = new RecordStorage();
            store.open("" + this.kind);
            this.level = (byte) RecordStorage.getInt("level", 1);
            this.hp = (byte) RecordStorage.getInt("hp", hpTable[this.level]);
            this.mp = (byte) RecordStorage.getInt("mp", mpTable[this.level]);
            this.attack = (byte) RecordStorage.getInt("at", attackTable[this.level]);
            this.exp = (byte) RecordStorage.getInt("exp", expTable[this.level - 1]);
            this.trapId = (byte) RecordStorage.getInt("trap", -1);
            this.petId = (byte) RecordStorage.getInt("pet", -1);
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Select state walks one sub-step. Action 2 follows the path queue. flickTimer advances at the
     * end of every call except when an empty queue returns early.
     */
    public final void update() {
        switch (this.state) {
            case STATE_SELECT:
                walkPath();
                break;
            case STATE_ACTION:
                switch (this.action) {
                    // Each queued cell takes four calls (stepIndex 0 to 3). On the first call the
                    // head cell becomes route, the vertical correction is computed and the unit
                    // turns toward it. After the fourth call the head is removed. With an empty
                    // queue, the unit goes back to select and pathing is cleared.
                    case 2: {
                        int pathLen = this.pathQueue.size();
                        if (pathLen <= 0) {
                            this.state = STATE_SELECT;
                            this.pathing = false;
                            return;
                        }
                        if (this.stepIndex == 0) {
                            byte[] stepTile = (byte[]) this.pathQueue.elementAt(0);
                            this.route = stepTile;
                            computeMove(stepTile[0], stepTile[1]);
                            this.facing = TileMap.getTurnDirection((byte) this.tileX, (byte) this.tileY, stepTile[0], stepTile[1]);
                        }
                        stepMove(true, this.stepIndex, (byte) 3, (byte) 4, (byte) 2);
                        // By now stepMove has moved the tile coordinates for every facing, so the
                        // trap check reads the new cell. A trap sets the unit to idle, which stops
                        // walking even though cells remain in the queue.
                        if (this.stepIndex >= 3) {
                            byte trapType;
                            if (this.triggersTraps && (trapType = this.tileMap.decorations[this.tileX][this.tileY]) != 0) {
                                this.onTrap = true;
                                this.trapType = trapType;
                                this.state = STATE_IDLE;
                            }
                            this.pathQueue.removeElementAt(0);
                            this.stepIndex = 0;
                            break;
                        }
                        this.stepIndex = (byte) (this.stepIndex + 1);
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (this.flickTimer < 2) {
            this.flickTimer = (byte) (this.flickTimer + 1);
        } else {
            this.flickTimer = 0;
            this.flipped = !this.flipped;
        }
    }

    /**
     * Writes each stat as a decimal string under the same keys that loadStats reads. Failures are
     * printed and ignored.
     */
    public final void saveStats() {
        try {
            RecordStorage store = new RecordStorage();
            store.open("" + this.kind);
            store.put("hp", "" + this.hp);
            store.put("mp", "" + this.mp);
            store.put("at", "" + this.attack);
            store.put("exp", "" + this.exp);
            store.put("level", "" + this.level);
            store.put("trap", "" + this.trapId);
            store.put("pet", "" + this.petId);
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The layer is a flat array indexed by tileY * mapWidth + tileX, the same indexing used
     * everywhere in this class.
     */
    public final void setTile(byte tile) {
        this.tileMap.unitLayer[(this.tileY * this.tileMap.mapWidth) + this.tileX] = tile;
    }

    /**
     * Refills hp, mp and attack to the table values for the level and leaves exp unchanged. level
     * must be 0 to 9 to stay inside these tables.
     */
    public final void setLevel(byte level) {
        this.hp = hpTable[level];
        this.mp = mpTable[level];
        this.attack = attackTable[level];
        this.level = level;
    }

    public final void initLevel(byte level, boolean triggersTraps) {
        this.triggersTraps = triggersTraps;
        setLevel(level);
    }

    /**
     * Remembers the cell's previous value so a later move or remove can write it back. If another
     * id was there, the map cursor is pointed at the unit registered under that id, offset 5
     * pixels right for facings 0 and 1 or left for 2 and 3. The cell then takes the given tile
     * value.
     */
    public final void placeOnTile(byte tile) {
        this.savedTile = this.tileMap.unitLayer[(this.tileY * this.tileMap.mapWidth) + this.tileX];
        if (this.savedTile != Byte.MIN_VALUE) {
            this.tileMap.cursorSprite = (Unit) TileMap.spritesById.get("" + this.savedTile);
            this.tileMap.cursorCellX = (byte) this.tileX;
            this.tileMap.cursorCellY = (byte) this.tileY;
            this.tileMap.cursorX = (byte) (this.facing == 0 || this.facing == 1 ? 5 : -5);
            this.tileMap.cursorY = -3;
        } else {
            this.tileMap.cursorSprite = null;
        }
        this.tileMap.unitLayer[(this.tileY * this.tileMap.mapWidth) + this.tileX] = tile;
    }

    /**
     * Draws the two popup lines, the first one font height above the second, both lifted by
     * popupOffset. When no popup is active, the shared fields are cleared so stale text is not
     * drawn later.
     */
    public static void drawPopup(Graphics g) {
        if (showPopup) {
            GameCanvas.drawShadowText(g, popupText, popupX - 7, (popupY - GameCanvas.fontHeight) - popupOffset, 16776960, true);
            GameCanvas.drawShadowText(g, popupMpLine, popupX - 7, popupY - popupOffset, 16776960, true);
            return;
        }
        popupX = 0;
        popupY = 0;
        popupText = "";
        popupMpLine = "";
        popupOffset = 0;
    }

    /**
     * Spells double the power, so a basePower of 6 becomes 12. frame restarts at 0 so damage lands
     * on frame 1 for an attack or frame 13 for a spell.
     */
    public final void setTarget(boolean spell, Unit target, int basePower) {
        this.target = target;
        this.power = spell ? basePower * 2 : basePower;
        this.charging = true;
        this.action = spell ? ACT_SPELL : ACT_ATTACK;
        this.state = STATE_ACTION;
        this.frame = 0;
    }

    /**
     * Keeps the caller's Vector itself, not a copy, and removes elements from it as cells are
     * reached. stepIndex 0 makes update read the first cell on its next call.
     */
    public final void setPath(Vector queue) {
        this.pathQueue = queue;
        this.state = STATE_ACTION;
        this.action = 2;
        this.pathing = true;
        this.stepIndex = 0;
    }

    /**
     * Returns to the state saved by startFlee or startSlide.
     */
    public final void restoreState() {
        this.state = this.prevState;
    }

    /**
     * Can end states that have no exit of their own, such as summon (8) and flee (5).
     */
    public final void resetState() {
        this.state = STATE_IDLE;
    }

    /**
     * Clears the decoration so the trap fires only once, then starts the 40-frame hurt state. For
     * type 1, takeDamage also runs: it saves ACT_HURT as the action to return to and switches to
     * ACT_BLOCK, so the hit animation plays before the hurt state resumes.
     */
    public final void springTrap(byte damage) {
        this.tileMap.decorations[this.tileX][this.tileY] = 0;
        this.attacking = true;
        this.damage = damage;
        this.ageTicks = 0;
        this.state = STATE_ACTION;
        this.action = ACT_HURT;
        this.stepTimer = 0;
        this.sick = true;
        this.animDelay = 0;
        this.onTrap = false;
        if (this.trapType == 1) {
            takeDamage(damage);
        }
    }

    static {
        // Ten entries, matching the other level tables, so levels 0 to 9 index it safely.
        mpTable = new byte[]{2, 4, 8, 12, 16, 20, 24, 28, 32, 40};
        globalTick = 0;
    }
}
