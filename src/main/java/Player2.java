/**
 * Runs an actor steered by key codes as a state machine over integer states: key presses set held
 * flags and choose new states, and update() runs once per tick to move the actor, pick its
 * animation strip and advance it. Movement goes through moveBy, which probes the tile view and
 * world objects on the shared GameCanvas, lands or drops the actor, and shifts the shared TileMap
 * camera. Before each tick's state step, updateRegions tests the static tables of stage starts,
 * zone doors, hit boxes and camera bands, and may teleport the actor, raise GameCanvas.subLevel,
 * save the game or spawn pickups. Several fields are static, so every instance shares them. Dialog
 * cues are posted by writing GameScreen's story, line and screen state.
 */
public class Player2 extends Actor {
    /**
     * Set by checkZoneEnter after a teleport and read in the same updateRegions call, which runs
     * checkExit once and clears it again.
     */
    public boolean stageEntered = false;
    /**
     * Static counter of -2/56 presses in handleFireKey: 0 lets -5/53 pick a hit-box action, 1
     * turns -5/53 into the energy action, and 2 or more makes both keys do nothing. loadStage,
     * resetToStage, checkZoneEnter, handleActionKey and state 10 set it back to 0.
     */
    public static int actionStep;
    /**
     * Static, so each constructor call replaces the canvas that every instance uses for collision
     * probes, bonus and platform flags.
     */
    public static GameCanvas world;
    public boolean wasHit = false;
    /**
     * Lets the one-shot state switch in advanceAnimation for states 38 and 40 fire. handleFireKey
     * sets it before entering 37 or 41, and it is cleared once the switch fires.
     */
    public boolean canAct = true;

    public short[] frameCounts = new short[11];
    public short[] cooldowns = new short[11];

    public boolean demoMode;
    /**
     * Index of the current strip in MapData.frameSequences[spriteSet]. setState picks it by
     * facing, and most update cases overwrite it every tick.
     */
    public int anim = 0;
    public byte direction2 = 0;

    public boolean onGround;
    /**
     * Static energy meter. A second -2/56 press adds 5, capped at 60. Each energy action takes 5,
     * floored at 0. Reaching 0 leads to state 49, and landing exactly on 20 leads to state 21 with
     * a cue.
     */
    public static byte energy2;


    /**
     * resetToStage sets this to 1200 for every stage.
     */
    public short timeLimit;

    /** Current strip entry, its index in the strip, and the ticks spent in the state. */
    public byte frame;
    public int frameStep;
    /**
     * Only state 7 increments this. setState zeroes it, so each new entry into state 7 counts its
     * 100 ticks afresh.
     */
    public int stateTime;
    /**
     * First index into the MapData strip and frame tables. The constructor sets 0, and no code
     * here changes it.
     */
    public int spriteSet;
    public int coinCount;
    /** The current frame's box, used by GameCanvas as the attack box. */
    public short hitWidth, hitHeight;

    /**
     * Rows are {cameraX, cameraY, posX, posY, facing flag}, and a flag of 0 means face left. Row 0
     * of each stage repeats the start values in resetToStage; for stage 3 that is {426, 8, 542,
     * 168, 0}, facing left. checkExit matches columns 2 and 3 exactly. Level 0's row 1 (posX 0,
     * posY 504) is where zoneBounds level 0 row 0 drops the actor.
     */
    public static int[][][] stageBounds = {
        // stage 1
        {
            { 0, 32, 50, 192, 1 },
            { 0, 344, 0, 504, 1 },
            { 0, 704, 0, 864, 1 },
            { 1013, 992, 1129, 1152, 0 }
        },
        // stage 2
        {
            { 0, 8, 54, 168, 1 },
            { 0, 368, 0, 528, 1 },
            { 0, 656, 0, 816, 1 },
            { 0, 992, 0, 1152, 1 }
        },
        // stage 3
        {
            { 426, 8, 542, 168, 0 },
            { 1343, 920, 1459, 1080, 0 }
        },
        // stage 4
        {
            { 0, 56, 40, 216, 1 },
            { 0, 416, 0, 576, 1 },
            { 0, 704, 0, 864, 1 },
            { 0, 992, 0, 1152, 1 }
        }
    };

    /*  zone for stage  */
    public static short[][][] zoneBounds = {
        // level 1
        {
            { 1161, 200, 0, 344, 0, 504, 23, 1 },
            { 1161, 510, 0, 704, 0, 864, 440, 1 },
            { 1161, 874, 1013, 992, 1129, 1152, 792, 0 }
        },
        // level 2
        {
            { 1161, 178, 0, 368, 0, 528, 23, 1 },
            { 1161, 538, 0, 656, 0, 816, 276, 1 },
            { 1161, 850, 0, 992, 0, 1152, 750, 1 }
        },
        // level 3
        {
            { 0, 0, 0, 0, 0, 0, 0, 1 }
        },
        // level 4
        {
            { 1122, 226, 0, 416, 0, 576, 23, 1 },
            { 1122, 586, 0, 704, 0, 864, 476, 1 },
            { 1122, 874, 0, 992, 0, 1152, 764, 1 }
        }
    };

    /**
     * One row per GameCanvas.level 0 to 3. Entry 0 is the story used by state 7's opening cue, and
     * entry 1 is used by state 39's cue after the bonus.
     */
    public static byte[][] dialogStories = {
        { 2, 3 }, { 4, 5 }, { 6, 7 }, { 8, 9 }
    };

    /**
     * Draw position for drawSprite. update zeroes both, and each state case copies posX/posY after
     * moving, so the sprite is drawn where moveBy left the actor. A state with no case keeps them
     * at zero for that tick.
     */
    public short prevX, prevY;

    public short fallSpeed = -10;
    public short[] scrollOffsets = new short[2];
    /**
     * Static flag that checkHits sets true for any rect that does not contain the position. No
     * code here sets it false.
     */
    public static boolean outOfBounds = false;

    public int frameCount = 0;
    /**
     * Set true by state 30 when the canvas reports onPlatform, on any level.
     */
    public static boolean levelComplete = false;
    /**
     * Set only on level 3, alongside levelComplete.
     */
    public static boolean finalStage = false;

    /**
     * One-shot dialog flag. loadStage (row 0 only), resetToStage, moveBy's bonus switch and the
     * energy thresholds in handleFireKey set it. States 7, 21, 39 and 49 post their cue and clear
     * it, so whichever of those states sees it first consumes it.
     */
    public boolean shouldPlayCue = false;
    /**
     * Keeps the level 2 bonus region in updateRegions from raising subLevel more than once per
     * instance.
     */
    public boolean bonusTriggered = false;

    public static byte startHealth = 31;

    /**
     * Held flags by slot: 0 for -3/52, 1 for -4/54, 2 for -1/50 and 3 for -2/56. onKeyAction sets
     * them and onKeyRelease clears them. Only slots 0 and 1 are read, by states 4, 5, 7 and 18 in
     * update.
     */
    public byte[] keyHeld = {
        0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Static flag toggled whenever state 37 or 41 shows strip entry 3. It is reset to false when
     * advanceAnimation leaves state 38 or 40 through a hit box.
     */
    public static boolean flipped = false;
    /**
     * Set true by state 30 when the canvas reports onPlatform on a level other than 3.
     */
    public static boolean cleared = false;

    /*
     * hit boxes:
     * [level][side][group][part][rect]
     * each rect: { maxX, minX, minY, maxY }
     */
    public int[][][][][][] hitBoxes = {
        // level 0
        {
            // side 0
            {
                // group 0
                {
                    {
                        {144, 120, 468, 526},
                        {264, 240, 830, 888}
                    },
                    {
                        {720, 696, 1128, 1176}
                    }
                },
                // group 1
                {
                    {
                        {246, 236, 504, 514},
                        {386, 363, 864, 874}
                    },
                    {
                        {816, 792, 1032, 1080}
                    }
                }
            },
            // side 1
            {
                {
                    new int[0][],
                    {
                        {672, 648, 168, 216}
                    }
                },
                {
                    new int[0][],
                    {
                        {600, 576, 73, 121}
                    }
                }
            }
        },

        // level 1
        {
            // side 0
            {
                {
                    {
                        {216, 180, 132, 192}
                    },
                    {
                        {936, 912, 143, 191},
                        {165, 145, 402, 442},
                        {921, 911, 810, 850},
                        {906, 896, 1074, 1114}
                    }
                },
                {
                    {
                        {324, 314, 168, 178}
                    },
                    {
                        {1033, 1009, 48, 96},
                        {247, 237, 340, 350},
                        {993, 983, 764, 774},
                        {991, 981, 1020, 1030}
                    }
                }
            },
            // side 1
            {
                {
                    new int[0][],
                    {
                        {552, 542, 810, 850}
                    }
                },
                {
                    new int[0][],
                    {
                        {466, 456, 746, 756}
                    }
                }
            }
        },

        // level 2
        {
            // side 0
            {
                {
                    new int[0][],
                    {
                        {851, 841, 690, 730},
                        {658, 644, 1026, 1066}
                    }
                },
                {
                    new int[0][],
                    {
                        {931, 921, 640, 650},
                        {733, 723, 976, 986}
                    }
                }
            },
            // side 1
            {
                { new int[0][], new int[0][] },
                { new int[0][], new int[0][] }
            }
        },

        // level 3
        {
            // side 0
            {
                {
                    {
                        {380, 350, 1122, 1162}
                    },
                    {
                        {93, 83, 196, 226},
                        {716, 706, 196, 226},
                        {70, 60, 556, 586},
                        {251, 241, 460, 490}
                    }
                },
                {
                    {
                        {484, 474, 1152, 1162}
                    },
                    {
                        {172, 162, 136, 146},
                        {796, 786, 136, 146},
                        {148, 138, 496, 506},
                        {343, 333, 388, 398}
                    }
                }
            },
            // side 1
            {
                { new int[0][], new int[0][] },
                { new int[0][], new int[0][] }
            }
        }
    };

    /**
     * world is static, so constructing a second instance rebinds the canvas for every instance.
     * The variant is narrowed to a byte.
     */
    public Player2(GameCanvas canvas, boolean demo, int variant) {
        world = canvas;
        demoMode = demo;
        this.variant = (byte) variant;
        spriteSet = 0;
    }

    /**
     * Scans every row of the stage from last to first and needs an exact posX/posY match with
     * columns 2 and 3. Each matching row raises subLevel and saves, so two equal rows would raise
     * it twice. Example: after zone row 0 of level 0 puts the actor at (0, 504), row 1 matches and
     * subLevel goes up by one.
     */
    public void checkExit(int stage) {
        for (int idx = stageBounds[stage].length - 1; idx >= 0; idx--) {
            if (posX == (short) stageBounds[stage][idx][2] &&
                posY == (short) stageBounds[stage][idx][3]) {

                GameCanvas.subLevel++;

                GameRenderer.saveGame();

                System.out.println("SRL--------");
                System.out.println("GameEngine.gameRank+" + GameCanvas.level);
                System.out.println("GameEngine.gameLevel+" + GameCanvas.subLevel);
            }
        }
    }

    /**
     * Saves first, then places the actor and camera from row i. Both side keys are cleared so no
     * held flag survives the move. Only row 0 arms the opening cue. State 12 starts the entry
     * drop, and update carries it from there.
     */
    public void loadStage(int stage, int i) {
        GameRenderer.saveGame();

        clearKeyHeld(0);
        clearKeyHeld(1);

        TileMap.cameraX = stageBounds[stage][i][0];
        TileMap.cameraY = stageBounds[stage][i][1];
        posX = (short) stageBounds[stage][i][2];
        posY = (short) stageBounds[stage][i][3];

        // A flag of 0 faces left, and any other value faces right.
        if (stageBounds[stage][i][4] == 0) {
            facingLeft = true;
        } else {
            facingLeft = false;
        }

        if (i == 0) {
            shouldPlayCue = true;
        }

        state = 12;
        actionStep = 0;
        onGround = false;
    }

    /**
     * Coordinates match row 0 of stageBounds for each stage. A stage outside 0 to 3 matches no
     * case, so the position, camera, timer and facing stay as they were, but the state, cue and
     * step below are still reset.
     */
    public void resetToStage(int stage) {
        System.out.println("init---------------");
        System.out.println("GameEngine.gameRank+" + GameCanvas.level);
        System.out.println("GameEngine.gameLevel+" + GameCanvas.subLevel);

        clearKeyHeld(0);
        clearKeyHeld(1);

        switch (stage) {
            case 0: /* stage 1 */
                TileMap.cameraX = 0;
                TileMap.cameraY = 32;
                posX = 50;
                posY = 192;
                timeLimit = 1200;
                facingLeft = false;
                break;
            case 1: /* stage 2 */
                TileMap.cameraX = 0;
                TileMap.cameraY = 8;
                posX = 54;
                posY = 168;
                timeLimit = 1200;
                facingLeft = false;
                break;
            case 2: /* stage 3 */
                TileMap.cameraX = 426;
                TileMap.cameraY = 8;
                posX = 542;
                posY = 168;
                timeLimit = 1200;
                facingLeft = true;
                break;
            case 3: /* stage 4 */
                TileMap.cameraX = 0;
                TileMap.cameraY = 56;
                posX = 40;
                posY = 216;
                timeLimit = 1200;
                facingLeft = false;
                break;
        }

        // State 12 is the entry drop: it moves 5 sideways and 6 down per tick, and land() turns it
        // into idle state 7 when it touches down.
        state = 12;
        shouldPlayCue = true;
        actionStep = 0;
        onGround = false;
    }

    /**
     * Order matters. updateRegions runs on the position left by the previous tick, so teleports
     * and hits apply before this tick's movement. The state case then moves, copies the draw
     * position and advances the strip. A moveBy that lands or falls changes state before
     * advanceAnimation runs, and setState's zeroed frameStep means that call shows the new strip's
     * first entry instead of applying the old case's nextState.
     */
    public void update() {
        updateRegions();
        updateSize();
        // Cleared before the switch so that a state without a case draws at zero. Every listed
        // case refills these after moving.
        prevX = 0;
        prevY = 0;

        switch (state) {
            case 4:
                if (facingLeft) anim = 8;
                else anim = 9;
                // Rises 9 per tick. The nextState passed below only takes effect on the tick the
                // strip ends, so it is the side key held at that moment that chooses drop state 12
                // over state 5.
                moveBy(0, -9);
                prevX = posX;
                prevY = posY;
                if (isKeyHeld(0) == 1) {
                    facingLeft = true;
                    advanceAnimation(12, 18, 19);
                } else if (isKeyHeld(1) == 1) {
                    facingLeft = false;
                    advanceAnimation(12, 18, 19);
                } else {
                    advanceAnimation(5, 10, 11);
                }
                break;

            case 5:
                if (facingLeft) anim = 10;
                else anim = 11;
                // Descends 10 per tick. A landing inside moveBy switches to state 7 through
                // land(). Otherwise the strip end picks state 12 if a side key is held, or state
                // 9.
                moveBy(0, 10);
                prevX = posX;
                prevY = posY;
                if (isKeyHeld(0) == 1) {
                    facingLeft = true;
                    advanceAnimation(12, 18, 19);
                } else if (isKeyHeld(1) == 1) {
                    facingLeft = false;
                    advanceAnimation(12, 18, 19);
                } else {
                    advanceAnimation(9, 63, 62);
                }
                break;

            case 6:
                if (facingLeft) anim = 73;
                else anim = 73;
                // Reached from a hazard, from landing on an enemy, or from the end of state 50. It
                // drifts up 1 per tick and ends in state 31.
                moveBy(0, -1);
                prevX = posX;
                prevY = posY;
                advanceAnimation(31, 73, 73);
                break;

            case 7:
                if (facingLeft) anim = 0;
                else anim = 1;
                // The downward probe runs every idle tick. With no ground found, moveBy switches
                // idle to falling state 9, and with the bonus awarded it switches to state 39.
                moveBy(0, 6);
                prevX = posX;
                prevY = posY;

                // On tick 100, advanceAnimation is called an extra time with 39 as the next state. The
                // switch to 39 only happens if that call ends the strip.
                stateTime++;
                if (stateTime == 100) {
                    advanceAnimation(39, 50, 51);
                }

                // Either side key gives the same result: walking state 13 at strip end. With no
                // key held, the strip loops and the actor stays idle.
                if (isKeyHeld(0) == 1) {
                    advanceAnimation(13, 2, 3);
                } else if (isKeyHeld(1) == 1) {
                    advanceAnimation(13, 2, 3);
                } else {
                    advanceAnimation(-1, -1, -1);
                }

                // The level's opening cue, shown once on frame 0 of idle while no bonus has been
                // given. dialogStories rows are indexed by level 0 to 3.
                if (frame == 0 && shouldPlayCue && !world.bonusAwarded) {
                    GameScreen.dialogStory = dialogStories[GameCanvas.level][0];
                    GameScreen.dialogLine = 0;
                    GameScreen.screenState = 10;
                    // Clearing the flag keeps the cue from posting again on later loops of the
                    // idle strip.
                    shouldPlayCue = false;
                }
                break;

            case 9:
                if (facingLeft) {
                    anim = 67;
                    // Falling: 4 down per tick with a looping strip. The only way out in this case
                    // is land(), which turns state 9 into idle state 7.
                    moveBy(0, 4);
                } else {
                    anim = 67;
                    moveBy(0, 4);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                advanceAnimation(-1, -1, -1);
                break;

            case 10:
                if (facingLeft) {
                    anim = 74;
                    moveBy(0, 5);
                } else {
                    anim = 75;
                    moveBy(0, 5);
                }

                prevX = posX;
                prevY = posY;

                // A count of 2 left from two -2/56 presses is dropped back to 0 here. Any other
                // count is kept.
                if (actionStep == 2) {
                    actionStep = 0;
                }

                advanceAnimation(7, 0, 1);
                break;

            case 11:
                if (facingLeft) {
                    anim = 16;
                    // Diagonal rise, 6 up and 6 to the facing side, entered from the 49 or 51 key
                    // in handleFireKey. It ends in drop state 12.
                    moveBy(-6, -6);
                } else {
                    anim = 17;
                    moveBy(6, -6);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                advanceAnimation(12, 18, 19);
                break;

            case 12:
                if (facingLeft) {
                    anim = 18;
                    moveBy(-5, 6);
                } else {
                    anim = 19;
                    moveBy(5, 6);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                // If the strip ends before landing, the drop continues as state 55, which moves
                // the same way and then becomes falling state 9.
                advanceAnimation(55, 68, 69);
                break;

            case 13:
                if (facingLeft) {
                    anim = 2;
                    // Walk, 4 per tick toward the facing side. It ends in state 33, which keeps
                    // walking. Releasing any key in either state gives state 14.
                    moveBy(-4, 6);
                } else {
                    anim = 3;
                    moveBy(4, 6);
                }
                prevX = posX;
                prevY = posY;
                advanceAnimation(33, 4, 5);
                break;

            case 14:
                if (facingLeft) {
                    anim = 6;
                    // Stop after a walk or a turn. The strip plays out and then returns to idle.
                    moveBy(0, 6);
                } else {
                    anim = 7;
                    moveBy(0, 6);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                advanceAnimation(7, 0, 1);
                break;

            case 15:
                if (facingLeft) {
                    // No key handler or landing here sets state 15, but land() and landOnEnemy()
                    // both handle it.
                    anim = 68;
                    moveBy(-4, 4);
                } else {
                    anim = 69;
                    moveBy(4, 4);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                advanceAnimation(9, 63, 62);
                break;

            case 16:
                if (facingLeft) {
                    // Turn-and-step entered when the opposite side key is pressed in states 14 or
                    // 33. setState already picked anim 53 or 52 by the new facing. It ends in stop
                    // state 14.
                    anim = 53;
                    moveBy(-3, 0);
                } else {
                    anim = 52;
                    moveBy(3, 0);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                advanceAnimation(14, 6, 7);
                break;

            case 17:
                if (facingLeft) {
                    anim = 55;
                } else {
                    anim = 54;
                }
                // moveBy(0, 0) skips both movement branches but still runs the bonus switch and
                // the camera clamps.
                moveBy(0, 0);
                prevX = posX;
                prevY = posY;
                advanceAnimation(7, 0, 1);
                break;

            case 18:
                if (facingLeft) {
                    anim = 32;
                } else {
                    anim = 33;
                }
                // The strip end moves to state 25 if a side key is held, otherwise it loops. Key
                // presses here are routed to handleActionKey.
                moveBy(0, 6);
                prevX = posX;
                prevY = posY;
                if (isKeyHeld(0) == 1) {
                    facingLeft = true;
                    advanceAnimation(25, 34, 35);
                } else if (isKeyHeld(1) == 1) {
                    facingLeft = false;
                    advanceAnimation(25, 34, 35);
                } else {
                    advanceAnimation(-1, -1, -1);
                }
                break;

            case 19:
                if (facingLeft) {
                    anim = 20;
                    moveBy(0, 0);
                } else {
                    anim = 21;
                    moveBy(0, 0);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                // Entered by -5/53 when no hit box applies. It plays 19 then 20 and returns to
                // idle.
                advanceAnimation(20, 22, 23);
                break;

            case 20:
                if (facingLeft) {
                    anim = 22;
                    moveBy(0, 0);
                } else {
                    anim = 23;
                    moveBy(0, 0);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                advanceAnimation(7, 0, 1);
                break;

            case 21:
                if (facingLeft) {
                    anim = 26;
                    moveBy(0, 0);
                } else {
                    anim = 27;
                    moveBy(0, 0);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                // Energy action strip, followed by 22 and then idle. The cue below posts story 1
                // whenever shouldPlayCue is set on entry. handleFireKey sets that flag when
                // energy2 lands on exactly 20.
                advanceAnimation(22, 28, 29);

                if (shouldPlayCue) {
                    GameScreen.dialogStory = 1;
                    GameScreen.dialogLine = 0;
                    GameScreen.screenState = 10;
                    shouldPlayCue = false;
                }
                break;

            case 22:
                if (facingLeft) {
                    anim = 28;
                    moveBy(0, 0);
                } else {
                    anim = 29;
                    moveBy(0, 0);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                advanceAnimation(7, 0, 1);
                break;

            case 23:
                if (facingLeft) {
                    anim = 30;
                    moveBy(0, 0);
                } else {
                    anim = 31;
                    moveBy(0, 0);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                // Entered on the second -2/56 press after the energy gain. It ends in state 18.
                advanceAnimation(18, 32, 33);
                break;

            case 24:
                if (facingLeft) {
                    anim = 72;
                    moveBy(0, 0);
                } else {
                    anim = 72;
                    moveBy(0, 0);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;

                // Entered from state 18 by -2/56, which also zeroed actionStep. It returns to
                // idle.
                advanceAnimation(7, 0, 1);
                break;

            case 25:
                if (facingLeft) {
                    anim = 34;
                    // Moves 4 sideways and 6 down with a looping strip. If no ground is found,
                    // moveBy changes it to state 27, and releasing a key changes it to state 29.
                    moveBy(-4, 6);
                } else {
                    anim = 35;
                    moveBy(4, 6);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                advanceAnimation(-1, -1, -1);
                break;

            case 27:
                if (facingLeft) {
                    anim = 66;
                    moveBy(0, 4);
                } else {
                    anim = 66;
                    moveBy(0, 4);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                // Falls 4 per tick. nextState -1 keeps it looping until land() turns it into state
                // 18.
                advanceAnimation(-1, 32, 33);
                break;

            case 28:
                if (facingLeft) {
                    anim = 36;
                    // Rises 3 per tick, then state 30 descends 3 per tick until its strip ends in
                    // state 27 or land() gives state 18.
                    moveBy(0, -3);
                } else {
                    anim = 37;
                    moveBy(0, -3);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                advanceAnimation(30, 46, 47);
                break;

            case 29:
                if (facingLeft) {
                    anim = 34;
                    moveBy(0, 6);
                } else {
                    anim = 35;
                    moveBy(0, 6);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                advanceAnimation(18, 32, 33);
                break;

            case 30:
                if (facingLeft) {
                    anim = 46;
                    moveBy(0, 3);
                } else {
                    anim = 47;
                    moveBy(0, 3);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                advanceAnimation(27, 66, 66);

                // This test is made on every state 30 tick while the canvas reports onPlatform, so
                // the Effect fields are written again each such tick. Level 3 sets finalStage, and
                // other levels set cleared and the extra Effect fields.
                if (world.onPlatform) {
                    if (GameCanvas.level == 3) {
                        Effect.phase = 1;
                        Effect.mode = 1;
                        Effect.frameIndex = 0;
                        levelComplete = true;
                        finalStage = true;
                    } else {
                        Effect.phase = 1;
                        Effect.mode = 2;
                        Effect.frameIndex = 0;
                        levelComplete = true;
                        Effect.subState = 1;
                        Effect.tick = 0;
                        cleared = true;
                    }
                }
                break;

            case 31:
                if (facingLeft) {
                    anim = 73;
                } else {
                    anim = 73;
                }
                moveBy(0, 8);
                prevX = posX;
                prevY = posY;
                // Every tick spent in this state raises resetPending and sets screen state 8. The
                // state loops and has no exit of its own here.
                advanceAnimation(-1, -1, -1);
                GameCanvas.resetPending = true;
                GameScreen.screenState = 8;
                break;

            case 32:
                if (facingLeft) {
                    anim = 65;
                } else {
                    anim = 64;
                }
                moveBy(0, 6);
                prevX = posX;
                prevY = posY;
                // Entered from state 38 through a hit box. It ends in stop state 14.
                advanceAnimation(14, 6, 7);
                break;

            case 33:
                if (facingLeft) {
                    anim = 4;
                    moveBy(-4, 6);
                } else {
                    anim = 5;
                    moveBy(4, 6);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                // Walking continues here in a loop. The ways out are a key release (state 14),
                // falling (state 9), the bonus switch in moveBy, or the opposite side key (state
                // 16).
                advanceAnimation(-1, -1, -1);
                break;

            case 37:
                if (facingLeft) {
                    anim = 20;
                } else {
                    anim = 21;
                }

                // No moveBy here, so the actor holds still while the strip plays.
                prevX = posX;
                prevY = posY;

                // frame holds the strip entry, not the step, so the toggle happens on every tick
                // whose entry is 3.
                if (frame == 3) {
                    flipped = !flipped;
                }

                advanceAnimation(38, 56, 57);
                break;

            case 38:
                if (facingLeft) {
                    anim = 56;
                    // Moves 4 per tick horizontally with a looping strip. advanceAnimation
                    // switches it to state 32 once the position enters part 0 of group 1, side 0,
                    // while canAct is set.
                    moveBy(-4, 0);
                } else {
                    anim = 57;
                    moveBy(4, 0);
                }

                prevX = posX;
                prevY = posY;
                advanceAnimation(-1, -1, -1);
                break;

            case 39:
                if (facingLeft) {
                    anim = 50;
                } else {
                    anim = 51;
                }

                prevX = posX;
                prevY = posY;
                // Loops until a key in handleFireKey moves it on. Entered from moveBy when the
                // bonus is awarded in state 7 or 18, or from idle after 100 ticks.
                advanceAnimation(-1, -1, -1);

                // The cue after the bonus, from entry 1 of dialogStories, shown once on frame 0.
                if (frame == 0 && world.bonusAwarded && shouldPlayCue) {
                    GameScreen.dialogStory = dialogStories[GameCanvas.level][1];
                    GameScreen.dialogLine = 0;
                    GameScreen.screenState = 10;
                    shouldPlayCue = false;
                }
                break;

            case 40:
                if (facingLeft) {
                    anim = 56;
                    // Diagonal rise of 4 and 4. advanceAnimation switches it to state 42 once part
                    // 1 of group 1 on either side contains the position while canAct is set.
                    moveBy(-4, -4);
                } else {
                    anim = 57;
                    moveBy(4, -4);
                }

                prevX = posX;
                prevY = posY;
                advanceAnimation(-1, -1, -1);
                break;

            case 41:
                if (facingLeft) {
                    anim = 20;
                } else {
                    anim = 21;
                }

                prevX = posX;
                prevY = posY;

                if (frame == 3) {
                    flipped = !flipped;
                }

                // Same pattern as state 37, but the strip ends in the rising state 40 instead of
                // 38.
                advanceAnimation(40, 56, 57);
                break;

            case 42:
                if (facingLeft) {
                    anim = 59;
                } else {
                    anim = 58;
                }
                moveBy(0, 6);
                prevX = posX;
                prevY = posY;
                // Descends 6 per tick after the state 40 switch, then returns to idle when the
                // strip ends.
                advanceAnimation(7, 0, 1);
                break;

            case 44:
                if (facingLeft) {
                    anim = 60;
                    // No handler here enters this state, but releasing a key in it gives state 29.
                    moveBy(-2, 3);
                } else {
                    anim = 61;
                    moveBy(2, 3);
                }

                prevX = posX;
                prevY = posY;
                advanceAnimation(-1, -1, -1);
                break;

            case 47:
                if (facingLeft) {
                    anim = 30;
                    moveBy(0, 0);
                } else {
                    anim = 31;
                    moveBy(0, 0);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                // Entered on the first -2/56 press. It plays once and returns to idle.
                advanceAnimation(7, 0, 1);
                break;

            case 49:
                if (facingLeft) {
                    anim = 76;
                    moveBy(0, 0);
                } else {
                    anim = 76;
                    moveBy(0, 0);
                }
                prevX = posX;
                prevY = posY;
                advanceAnimation(50, 77, 77);

                // Energy ran out. This posts story 0 once, and the strip chain 49, 50, 6, 31 ends
                // in the state that raises resetPending.
                if (shouldPlayCue) {
                    GameScreen.dialogStory = 0;
                    GameScreen.dialogLine = 0;
                    GameScreen.screenState = 10;
                    shouldPlayCue = false;
                }
                break;

            case 50:
                if (facingLeft) {
                    anim = 77;
                    moveBy(0, 0);
                } else {
                    anim = 77;
                    moveBy(0, 0);
                }
                prevX = posX;
                prevY = posY;
                advanceAnimation(6, 73, 73);
                break;

            case 52:
                if (facingLeft) {
                    anim = 63;
                    // Slide of 5 sideways and 4 down that loops until land() gives idle state 7.
                    // Pressing either side key in handleSlideKey restarts it.
                    moveBy(-5, 4);
                } else {
                    anim = 62;
                    moveBy(5, 4);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                // The -1 means the strip loops. The strip arguments given with it are not used.
                advanceAnimation(-1, 63, 62);
                break;

            case 54:
                if (facingLeft) {
                    anim = 66;
                    // Moves 3 sideways and 3 down in a loop. land() turns it into state 18, and
                    // handleJumpKey restarts it on either side key.
                    moveBy(-3, 3);
                } else {
                    anim = 66;
                    moveBy(3, 3);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                advanceAnimation(-1, -1, -1);
                break;

            case 55:
                if (facingLeft) {
                    anim = 68;
                    moveBy(-5, 6);
                } else {
                    anim = 69;
                    moveBy(5, 6);
                }
                resetPosition(spriteSet, anim, frame);
                prevX = posX;
                prevY = posY;
                advanceAnimation(9, 63, 62);
                break;
        }
    }

    /**
     * Skips all region checks unless the actor is inside the camera window widened by 24 on each
     * side, with every bound strict. With cameraX 0 that means posX from -23 to 199. Zone doors
     * are tested before hit boxes, and the exit check sees the position a zone door just set.
     */
    public void updateRegions() {
        if (
            posX <= TileMap.cameraX - 24 ||
            posX >= TileMap.cameraX + 176 + 24 ||
            posY <= TileMap.cameraY - 24 ||
            posY >= TileMap.cameraY + 208 + 24
        ) return;

        checkZoneEnter(GameCanvas.level);

        if (facingLeft) {
            // Facing picks the side of the hit-box table: left uses side 1 and right uses side 0.
            // Group 0 is always the one checked here.
            checkHits(GameCanvas.level, 1, 0);
        } else {
            checkHits(GameCanvas.level, 0, 0);
        }

        // Level 2 has no zone doors, so crossing this corner is what raises its subLevel, once per
        // instance thanks to bonusTriggered.
        if (GameCanvas.level == 2 && posX > 1319 && posY < 827 && !bonusTriggered) {
            bonusTriggered = true;
            GameCanvas.subLevel++;
            GameRenderer.saveGame();
        }

        if (stageEntered) {
            checkExit(GameCanvas.level);
            stageEntered = false;
        }

        // subLevel indexes a row of the camera bands, so it must stay below 4 (below 2 on level 2)
        // or an index exception is thrown.
        updateSafeZone(GameCanvas.level, GameCanvas.subLevel);
    }

    /**
     * Row layout is {minX, maxY, cameraX, cameraY, posX, posY, minY, facing flag}, with strict
     * bounds. Example: on level 0, posX over 1161 with posY between 23 and 200 moves the camera to
     * (0, 344) and the actor to (0, 504), facing right. Level 2's all-zero row needs posY both
     * below and above 0, so it never matches.
     */
    public void checkZoneEnter(int zone) {
        for (int idx = zoneBounds[zone].length - 1; idx >= 0; idx--) {
            if (
                posX > zoneBounds[zone][idx][0] &&
                posY < zoneBounds[zone][idx][1] &&
                posY > zoneBounds[zone][idx][6]
            ) {
                // Screen state 11 is posted, and the actor is forced idle with its side keys
                // cleared, so that no walk carries on after the door.
                GameScreen.screenState = 11;
                actionStep = 0;
                state = 7;

                clearKeyHeld(0);
                clearKeyHeld(1);

                TileMap.cameraX = zoneBounds[zone][idx][2];
                TileMap.cameraY = zoneBounds[zone][idx][3];
                posX = zoneBounds[zone][idx][4];
                posY = zoneBounds[zone][idx][5];

                stageEntered = true;

                // Rows are scanned from last to first, and later rows are tested against the new
                // position. Every destination posX in the table is at or below 1161, so a teleport
                // cannot trigger a second row.
                if (zoneBounds[zone][idx][7] == 0) {
                    facingLeft = true;
                } else {
                    facingLeft = false;
                }
            }
        }
    }

    /*  vertical camera follow is off while posY lies in the range  */
    public void updateSafeZone(int zone, int idx) {
        // Each pair is an inclusive {minY, maxY} band indexed by [level][subLevel]. Example: level
        // 0, subLevel 0 with posY 100 turns vertical follow off, and posY 250 turns it on. On
        // level 2 the bands are {0, 0}, so only posY 0 turns it off.
        int[][][] bounds = {
            {
                {  94, 240 },
                { 407, 553 },
                { 765, 911 },
                {1054, 1200 }
            },
            {
                {  70, 216 },
                { 431, 577 },
                { 739, 863 },
                {1054, 1200 }
            },
            {
                {  0,  0 },
                {  0,  0 },
            },
            {
                { 118, 264 },
                { 480, 626 },
                { 766, 912 },
                {1054, 1200 }
            }
        };

        // The test inside does not depend on k, so verticalFollow ends up set only by whether posY
        // lies in bounds[zone][idx].
        for (int k = bounds[zone][idx].length - 1; k >= 0; k--) {
            if (posY >= bounds[zone][idx][0] && posY <= bounds[zone][idx][1]) {
                TileMap.verticalFollow = false;
            } else {
                TileMap.verticalFollow = true;
            }
        }
    }

    /**
     * Inclusive test against each {maxX, minX, minY, maxY} rect of every part in the group. Empty
     * parts skip the inner loop. A containing rect spawns a pickup at the rect's (minX, minY),
     * with kind 2 for side 1 and kind 3 for side 0, on each tick the actor stays inside. Example:
     * rect {144, 120, 468, 526} holds posX 120 to 144 and posY 468 to 526.
     */
    public void checkHits(int stage, int side, int group) {
        for (int part = hitBoxes[stage][side][group].length - 1; part >= 0; part--) {
            for (int rect = hitBoxes[stage][side][group][part].length - 1; rect >= 0; rect--) {
                if (
                    posX <= hitBoxes[stage][side][group][part][rect][0] &&
                    posX >= hitBoxes[stage][side][group][part][rect][1] &&
                    posY >= hitBoxes[stage][side][group][part][rect][2] &&
                    posY <= hitBoxes[stage][side][group][part][rect][3]
                ) {
                    if (side == 1) {
                        GameCanvas.addPickup(
                            hitBoxes[stage][side][group][part][rect][1],
                            hitBoxes[stage][side][group][part][rect][2],
                            (byte) 2, 1);
                    } else {
                        GameCanvas.addPickup(
                            hitBoxes[stage][side][group][part][rect][1],
                            hitBoxes[stage][side][group][part][rect][2],
                            (byte) 3, 1);
                    }
                } else {
                    outOfBounds = true;
                }
            }
        }
    }

    /**
     * Same inclusive rect test as checkHits, but for a single part and without side effects.
     * Returns true on the first containing rect, and false for an empty part, such as side 1 on
     * levels 2 and 3.
     */
    public boolean isInHitBox(int stage, int side, int group, int index) {
        for (int rect = hitBoxes[stage][side][group][index].length - 1; rect >= 0; rect--) {
            if (
                posX <= hitBoxes[stage][side][group][index][rect][0] &&
                posX >= hitBoxes[stage][side][group][index][rect][1] &&
                posY >= hitBoxes[stage][side][group][index][rect][2] &&
                posY <= hitBoxes[stage][side][group][index][rect][3]
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order: bonus switch, fixed size and frame box, vertical move with landing and falling,
     * horizontal move with tile snapping and camera scroll, then clamps. posY is the lower edge,
     * since upward probes subtract height. A state change made here happens before the caller's
     * advanceAnimation.
     */
    public void moveBy(int dx, int dy) {
        // Only idle and state 18 are diverted. Once in state 39 the test fails, so the cue is
        // armed only once per entry.
        if (world.bonusAwarded && (state == 18 || state == 7)) {
            setState(39, 50, 51);
            shouldPlayCue = true;
        }

        updateSize();
        // Refreshes hitWidth/hitHeight from the frame drawn last tick, before this tick's advance.
        updateFrameBox();

        // Leading-edge offset: 0 facing left, and width (22) facing right. Example: posX 100
        // facing right with dx 4 probes x = 126.
        int effectiveDx = dx + (facingLeft ? 0 : width);

        // Downward handling runs only for dy > 0 while GameCanvas.dirty is false. The probe column
        // is posX + 15 facing left, or posX + 11 (width / 2) facing right, plus dx.
        if (dy > 0 && !GameCanvas.dirty) {
            if (!world.view.isWallAt(posX + (facingLeft ? 15 : width / 2) + dx, posY + dy + 1)) {
                // Integer division rounds down to a tile multiple. If tileHeight were 16, posY 190
                // with dy 6 gives 197 / 16 * 16 = 192.
                posY = (short) ((posY + dy + 1) / world.view.tileHeight * world.view.tileHeight);
                land();
            } else if (world.checkNpcOverhead(posX, posY + dy, width, height)) {
                landOnEnemy();
            } else if (world.checkItemHit(posX, posY + dy, width, height)) {
                posY = world.landingY;
                land();
            } else if (world.checkNpcBlock(posX, posY + dy, width, height)) {
                posY = world.landingY;
                land();
            } else if (world.view.isHazardAt(posX + (facingLeft ? 15 : width / 2) + dx, posY + dy - 10)) {
                setState(6, 74, 74);
                GameCanvas.health = 0;
            } else {
                // Nothing below caught the actor, so it keeps falling. Idle and walk become
                // falling state 9, and states 18 and 25 become state 27. Other states keep falling
                // unchanged.
                posY += dy;
                if (state == 7 || state == 33) {
                    if (facingLeft) {
                        // Both branches give the same result, and facing is left as it was.
                        facingLeft = true;
                        setState(9, 67, 68);
                    } else {
                        facingLeft = false;
                        setState(9, 67, 68);
                    }
                } else if (state == 18 || state == 25) {
                    setState(27, 66, 66);
                }
            }
        } else if (dy < 0 && world.view.canMoveTo(posX + width / 2, posY + dy - height)) {
            posY += dy;
        }

        if (dx != 0) {
            // The open-space probe 5 above the lower edge snaps posX to the tile grid. Facing
            // right subtracts width, and facing left adds a tile. If tileWidth were 16, posX 100
            // facing right with dx 4 gives (100 + 26 + 4) / 16 * 16 - 22 = 106.
            if (!world.view.isBlockingAt(posX + effectiveDx, posY - 5)) {
                if (!facingLeft) {
                    posX = (short) ((posX + effectiveDx + dx) / world.view.tileWidth * world.view.tileWidth - width);
                } else {
                    posX = (short) ((posX + effectiveDx + dx) / world.view.tileWidth * world.view.tileWidth + world.view.tileWidth);
                }
            } else if (!world.view.isBlockingAt(posX + effectiveDx, posY - height)) {
                if (!facingLeft) {
                    posX = (short) ((posX + effectiveDx + dx) / world.view.tileWidth * world.view.tileWidth - width);
                } else {
                    posX = (short) ((posX + effectiveDx + dx) / world.view.tileWidth * world.view.tileWidth + world.view.tileWidth);
                }
            } else {
                // With the camera unlocked, posX and cameraX move together, so the actor keeps its
                // offset on screen. With it locked, a left-facing actor behind cameraX is pulled
                // up to it.
                if (!world.view.cameraLocked) {
                    posX += dx;
                } else if (facingLeft) {
                    if (posX < TileMap.cameraX) {
                        posX = (short) TileMap.cameraX;
                    } else {
                        posX += dx;
                    }
                } else {
                    posX += dx;
                }

                if (!world.view.cameraLocked) {
                    TileMap.cameraX += dx;
                }
            }
        }

        // In screen state 7, posX is held at 0 or more.
        if (GameScreen.screenState == 7) {
            posX = (short) Math.max(0, posX);
        }

        // Right clamp at cameraX + 176 - width. With cameraX 0 the largest posX is 154.
        if (posX >= TileMap.cameraX + 176 - width) {
            posX = (short) (TileMap.cameraX + 176 - width);
        }

        // State 10 snaps with the facing offsets swapped compared with the horizontal move above.
        if (state == 10 && !world.view.isBlockingAt(posX + effectiveDx, posY - 5)) {
            if (!facingLeft) {
                posX = (short) ((posX + effectiveDx + dx) / world.view.tileWidth * world.view.tileWidth + world.view.tileWidth);
            } else {
                posX = (short) ((posX + effectiveDx + dx) / world.view.tileWidth * world.view.tileWidth - width);
            }
        }

        // States 19 to 22 get the same swapped snap as state 10.
        if ((state == 19 || state == 20 || state == 21 || state == 22) &&
                !world.view.isBlockingAt(posX + effectiveDx, posY - 5)) {
            if (!facingLeft) {
                posX = (short) ((posX + effectiveDx + dx) / world.view.tileWidth * world.view.tileWidth + world.view.tileWidth);
            } else {
                posX = (short) ((posX + effectiveDx + dx) / world.view.tileWidth * world.view.tileWidth - width);
            }
        }
    }

    /**
     * Both branches enter state 6, so each listed state (9, 12, 5, 15, 18, 33, 52, 27, 7) reacts
     * the same way. Any other state, such as 13 or 25, keeps its state, and posY is not moved on
     * this path.
     */
    public void landOnEnemy() {
        if (
                state == 9 ||
                state == 12 ||
                state == 5 ||
                state == 15 ||
                state == 18 ||
                state == 33 ||
                state == 52
        ) {
            setState(6, 73, 73);
        } else if (state == 27 || state == 7) {
            setState(6, 73, 73);
        }
    }

    /**
     * Called after posY has been snapped or set to the landing height. States 9, 12, 5, 15, 52 and
     * 55 become idle, and 27, 54 and 30 become state 18. Other states keep their state.
     */
    public void land() {
        if(
                state == 9 ||
                state == 12 ||
                state == 5 ||
                state == 15 ||
                state == 52 ||
				state == 55) {
            setState(7, 0, 1);
        } else if (state == 27 ||
				state == 54 ||
				state == 30 ) {
            setState(18, 32, 33);
        }
    }

    /**
     * The state change below happens on release of any key code, including ones that clear no
     * slot. Walking (13, 33) stops as state 14, and states 25 and 44 become state 29.
     */
    public void onKeyRelease(int key) {
        switch (key) {
            case -4:
            case 54:
                clearKeyHeld(1);
                break;
            case -3:
            case 52:
                clearKeyHeld(0);
                break;
            case -2:
            case 56:
                clearKeyHeld(3);
                break;
            case -1:
            case 50:
                clearKeyHeld(2);
                break;
        }

        switch (state) {
            case 13:
                setState(14, 6, 7);
                break;
            case 25:
                setState(29, 32, 33);
                break;
            case 33:
                setState(14, 6, 7);
                break;
            case 44:
                setState(29, 32, 33);
                break;
        }
    }

    /**
     * Handles presses in states 7 and 39. -1/50 starts rising state 4, -2/56 steps through
     * actionStep, side keys walk or turn, -5/53 picks a hit-box action or the energy action, and
     * 49/51 rise diagonally only when the facing matches.
     */
    public void handleFireKey(int key) {
        switch (key) {
            case -1:
            case 50:
                setState(4, 8, 9);
                break;
            case -2:
            case 56:
                actionStep++;
                if (actionStep == 1) {
                    if (facingLeft) {
                        facingLeft = true;
                        setState(47, 72, 72);
                    } else if (!facingLeft) {
                        facingLeft = false;
                        setState(47, 72, 72);
                    }
                } else if (actionStep == 2) {
                    // Capped at 60, which keeps the byte in range. Example: 58 + 5 = 63, which is
                    // stored as 60.
                    energy2 += 5;

                    if (energy2 >= 60) {
                        energy2 = 60;
                    }

                    if (facingLeft) {
                        facingLeft = true;
                        setState(23, 30, 31);
                    } else if (!facingLeft) {
                        facingLeft = false;
                        setState(23, 30, 31);
                    }
                }
                break;
            case -3:
            case 52:
                // A key toward the current facing walks (state 13). The opposite key sets the new
                // facing and turns in place (state 17).
                if (facingLeft) {
                    facingLeft = true;
                    setState(13, 2, 3);
                } else if (!facingLeft) {
                    facingLeft = true;
                    setState(17, 55, 54);
                }
                break;
            case -4:
            case 54:
                if (facingLeft) {
                    facingLeft = false;
                    setState(17, 55, 54);
                } else if (!facingLeft) {
                    facingLeft = false;
                    setState(13, 2, 3);
                }
                break;
            case -5:
            case 53:
                if (facingLeft) {
                    if (actionStep == 0) {
                        // Facing left only tests part 1 of side 1, group 0. Facing right tests
                        // side 0 part 0 (state 37), then part 1 (state 41). canAct is armed for
                        // the later one-shot switch.
                        if (isInHitBox(GameCanvas.level, 1, 0, 1)) {
                            canAct = true;
                            setState(41, 20, 21);
                        } else {
                            setState(19, 20, 21);
                        }
                    } else if (actionStep == 1) {
                        setState(21, 26, 27);
                        // Example: energy2 at 25 drops to 20 and the action is replaced by state
                        // 21 with anim 28/29 and an armed cue. At 5 it drops to 0 and state 49
                        // takes over instead.
                        energy2 -= 5;

                        if (energy2 <= 0) {
                            energy2 = 0;
                            facingLeft = false;
                            setState(49, 76, 76);
                            shouldPlayCue = true;
                        }

                        if (energy2 == 20) {
                            facingLeft = false;
                            setState(21, 28, 29);
                            shouldPlayCue = true;
                        }
                    }
                } else if (!facingLeft) {
                    if (actionStep == 0) {
                        if (isInHitBox(GameCanvas.level, 0, 0, 0)) {
                            canAct = true;
                            setState(37, 20, 21);
                        } else if (isInHitBox(GameCanvas.level, 0, 0, 1)) {
                            canAct = true;
                            setState(41, 20, 21);
                        } else {
                            setState(19, 20, 21);
                        }
                    } else if (actionStep == 1) {
                        setState(21, 26, 27);
                        energy2 -= 5;

                        if (energy2 <= 0) {
                            energy2 = 0;
                            setState(49, 76, 76);
                            shouldPlayCue = true;
                        }

                        if (energy2 == 20) {
                            facingLeft = false;
                            setState(21, 28, 29);
                            shouldPlayCue = true;
                        }
                    }
                }
                break;
            // These two codes act only when the facing already matches. Otherwise the press is
            // ignored.
            case 49:
                if (facingLeft) {
                    setState(11, 16, 17);
                }
                break;
            case 51:
                if (!facingLeft) {
                    setState(11, 16, 17);
                }
                break;
        }
    }

    /**
     * Handles presses in stop state 14. facingLeft is set before setState, so the turn strip
     * follows the new facing: from facing right, -3/52 gives anim 53.
     */
    public void handleMoveKey(int key) {
        if (key == -3 || key == 52) {
            if (facingLeft) {
                facingLeft = true;
                setState(13, 2, 3);
            } else if (!facingLeft) {
                facingLeft = true;
                setState(16, 53, 52);
            }
        } else if (key == -4 || key == 54) {
            if (facingLeft) {
                facingLeft = false;
                setState(16, 53, 52);
            } else if (!facingLeft) {
                facingLeft = false;
                setState(13, 2, 3);
            }
        }
    }

    /**
     * Handles states 27 and 54. Either side key sets the facing and restarts state 54, and the
     * restart zeroes the strip counters on each press.
     */
    public void handleJumpKey(int key) {
        if (key == -3 || key == 52) {
            if (facingLeft) {
                facingLeft = true;
                setState(54, 66, 66);
            } else if (!facingLeft) {
                facingLeft = true;
                setState(54, 66, 66);
            }
        } else if (key == -4 || key == 54) {
            if (!facingLeft) {
                facingLeft = false;
                setState(54, 66, 66);
            } else if (facingLeft) {
                facingLeft = false;
                setState(54, 66, 66);
            }
        }
    }

    /**
     * Handles presses in state 18: -2/56 goes to state 24 with the press count cleared, side keys
     * go to state 25 facing that way, and -5/53 rises into state 28.
     */
    public void handleActionKey(int key) {
        switch (key) {
            case -2:
            case 56:
                actionStep = 0;
                if (facingLeft) {
                    setState(24, 72, 72);
                } else if (!facingLeft) {
                    setState(24, 72, 72);
                }
                break;
            case -3:
            case 52:
                facingLeft = true;
                setState(25, 34, 35);
                break;
            case -4:
            case 54:
                facingLeft = false;
                setState(25, 34, 35);
                break;
            case -5:
            case 53:
                if (facingLeft) {
                    facingLeft = true;
                    setState(28, 36, 37);
                } else if (!facingLeft) {
                    facingLeft = false;
                    setState(28, 36, 37);
                }
                break;
        }
    }

    /**
     * During the state 33 walk only the opposite side key acts, turning through state 16. A key
     * toward the current facing is ignored.
     */
    public void handleClimbKey(int key) {
        if ((key == -4 || key == 54) && facingLeft) {
            facingLeft = false;
            setState(16, 53, 52);
        }

        if ((key == -3 || key == 52) && !facingLeft) {
            facingLeft = true;
            setState(16, 53, 52);
        }
    }

    /**
     * Handles states 9 and 52. A side key faces that way and restarts slide state 52, even in
     * mid-fall.
     */
    public void handleSlideKey(int key) {
        switch (key) {
            case -3:
            case 52:
                facingLeft = true;
                setState(52, 63, 62);
                break;
            case -4:
            case 54:
                facingLeft = false;
                setState(52, 63, 62);
                break;
        }
    }

    private void setKeyHeld(int key) {
        keyHeld[key] = 1;
    }

    private void clearKeyHeld(int key) {
        keyHeld[key] = 0;
    }

    /**
     * 1 means held and 0 means released. The slot must be below 7.
     */
    private short isKeyHeld(int key) {
        return keyHeld[key];
    }

    /**
     * The held flag is recorded before dispatch, so update sees it on the next tick. States
     * without a case ignore the press apart from that flag.
     */
    public void onKeyAction(int key) {
        switch (key) {
            case -4:
            case 54:
                setKeyHeld(1);
                break;
            case -3:
            case 52:
                setKeyHeld(0);
                break;
            case -2:
            case 56:
                setKeyHeld(3);
                break;
            case -1:
            case 50:
                setKeyHeld(2);
                break;
        }

        switch (state) {
            case 7:
            case 39:
                handleFireKey(key);
                break;
            case 9:
            case 52:
                handleSlideKey(key);
                break;
            case 14:
                handleMoveKey(key);
                break;
            case 18:
                handleActionKey(key);
                break;
            case 27:
            case 54:
                handleJumpKey(key);
                break;
            case 33:
                handleClimbKey(key);
                break;
        }
    }

    /**
     * Resets all animation counters. The strip is chosen by facing: leftAnim when facing left,
     * rightAnim otherwise. update() then overwrites anim according to the state on every tick.
     */
    public void setState(int state, int leftAnim, int rightAnim) {
        // Narrowed to a byte, so state numbers must fit in a byte.
        this.state = (byte) state;
        stateTime = 0;
        frameStep = 0;
        frame = 0;

        if (facingLeft) {
            anim = leftAnim;
        } else {
            anim = rightAnim;
        }
    }

    /**
     * A fixed 22 by 22 size, which moveBy uses for its edge probes and the right clamp.
     */
    public void updateSize() {
        width = 22;
        height = 22;
    }

    public void updateFrameBox() {
        // Entries 2 and 3 of the frame data become the box size for the current strip and frame.
        final short[] box = MapData.getFrameData(spriteSet, anim, frame);
        hitWidth = box[2];
        hitHeight = box[3];
    }

    public void drawSprite() {
        // Uses the draw position, not posX/posY, so it shows where the last update placed the
        // actor.
        MapData.drawMapSprite(spriteSet, anim, prevX, prevY, frame, 21);
    }

    /**
     * A strip of n entries shows steps 0 to n-1, and on the next call frameStep equals n: frame
     * drops to 0 and nextState is entered, or the strip loops when nextState is -1. A cycle
     * therefore lasts n + 1 ticks. After a switch, frameStep ends at 1, so the new strip's entry 0
     * is replaced by frame value 0 on that tick.
     */
    public void advanceAnimation(int nextState, int leftAnim, int rightAnim) {
        // Only a frameStep past the strip length is reset here. Exactly equal to the length is the
        // wrap case handled below. This catches a frameStep left over from a longer strip after
        // anim changed.
        if (frameStep > MapData.frameSequences[spriteSet][anim].length) {
            frameStep = 0;
            frame = 0;
        }

        // frame holds an entry value, so this resets it whenever that value exceeds the strip
        // length.
        if (frame > MapData.frameSequences[spriteSet][anim].length) {
            frame = 0;
        }

        // One-shot switches checked before the step. setState zeroes frameStep, so the code below
        // shows the new strip's entry 0 on this same call. Clearing canAct stops a second switch
        // until another -5/53 press sets it.
        if (state == 38 && canAct && isInHitBox(GameCanvas.level, 0, 1, 0)) {
            if (facingLeft) {
                facingLeft = true;
                setState(32, 65, 64);
            } else if (!facingLeft) {
                facingLeft = false;
                setState(32, 65, 64);
            }

            canAct = false;
            flipped = false;
        } else if (state == 40 && canAct &&
                (isInHitBox(GameCanvas.level, 1, 1, 1) ||
                 isInHitBox(GameCanvas.level, 0, 1, 1))) {
            if (facingLeft) {
                facingLeft = true;
                setState(42, 59, 58);
            } else if (!facingLeft) {
                facingLeft = false;
                setState(42, 59, 58);
            }

            canAct = false;
            flipped = false;
        }

        if (frameStep == MapData.frameSequences[spriteSet][anim].length) {
            frameStep = 0;
            frame = 0;

            if (nextState != -1) {
                setState(nextState, leftAnim, rightAnim);
            }
        } else {
            frame = MapData.frameSequences[spriteSet][anim][frameStep];
        }

        frameStep++;
    }

    /**
     * Only zeroes the draw position and does not use its arguments. Each caller then copies
     * posX/posY into it.
     */
    public void resetPosition(int set, int anim, int frame) {
        prevX = 0;
        prevY = 0;
    }
}
