/**
 * Places and animates a single scenery effect on the map. setParams copies a nine-value row into
 * the fields and, depending on effectType, resets the static animation counters that every effect
 * shares, so it has to run before the first animate. Each later call to animate advances the
 * counter for its type and queues one sprite through MapData.drawMapSprite at the effect's
 * position. Types 13 and 14 count up to a last frame and hold it, types 18 to 20 loop a
 * per-instance step while Player2.flipped is set, and types 15, 17 and 24 to 26 draw a fixed frame
 * 0.
 */
public class Effect {

    public short x;
    public short y;
    public byte effectType;
    public byte frameCount;
    public byte offsetX;
    public byte offsetY;
    public byte speed;
    public byte flipFlag;
    public static short[][][] frames = new short[12][][];
    public byte loop = 0;
    public byte ticks = 0;
    /**
     * phase, mode, subState, frameIndex, tick and delay are static, so configuring a second effect
     * of the same type restarts the animation of every effect of that type.
     */
    public static byte phase;
    public static byte mode;
    public static byte subState;
    public byte step;
    public static byte frameIndex;
    public static byte tick;
    public static byte delay;

    /**
     * Expects at least nine values: x, y, type, loop, frame count, x offset, y offset, speed and
     * flip flag; all but x and y are narrowed to byte, keeping the low 8 bits.
     */
    public void setParams(short[] values) {
        this.x = values[0];
        this.y = values[1];
        this.effectType = (byte) values[2];
        this.loop = (byte) values[3];
        this.frameCount = (byte) values[4];
        this.offsetX = (byte) values[5];
        this.offsetY = (byte) values[6];
        this.speed = (byte) values[7];
        this.flipFlag = (byte) values[8];
        switch (this.effectType) {
            // Level 3 uses sprite row 2 and every other level row 1; both restart at frame 0.
            case 13:
                if (GameCanvas.level == 3) {
                    mode = 2;
                    frameIndex = 0;
                } else {
                    mode = 1;
                    frameIndex = 0;
                }
                break;
            case 14:
                // Clears both completion flags and sets subState 1, so animate draws nothing for
                // this type until Fighter.isFinalDead or Player2.cleared becomes true.
                Fighter.isFinalDead = false;
                Player2.cleared = false;
                subState = 1;
                tick = 0;
                break;
            case 15:
                phase = 0;
                break;
            case 16:
                delay = 0;
                break;
            case 17:
            default:
                break;
            case 18:
            case 19:
            case 20:
                // Types 18 to 20 stay hidden until Player2.flipped is set again.
                Player2.flipped = false;
        }

    }

    public void animate() {
        switch (this.effectType) {
            case 13:
                if (mode == 1) {
                    // Counts 1, 2, 3, 4 and then stays at 4, because reaching 5 is pulled back, so
                    // the strip plays once and holds its last frame.
                    ++frameIndex;
                    if (frameIndex == 5) {
                        frameIndex = 4;
                    }

                    MapData.drawMapSprite(13, mode, this.x, this.y + 10, frameIndex, 10);
                } else if (mode == 2) {
                    ++frameIndex;
                    if (frameIndex == 5) {
                        frameIndex = 4;
                    }

                    MapData.drawMapSprite(13, mode, this.x, this.y + 10, frameIndex, 10);
                }
                break;
            case 14:
                if (Fighter.isFinalDead) {
                    if (subState == 1) {
                        // Counts 1 to 7 and holds at 7; the sprite row drawn is subState itself.
                        ++tick;
                        if (tick == 8) {
                            tick = 7;
                        }

                        MapData.drawMapSprite(14, subState, this.x, this.y, tick, 10);
                    }
                } else if (Player2.cleared) {
                    if (subState == 1) {
                        ++tick;
                        if (tick == 8) {
                            tick = 7;
                        }

                        MapData.drawMapSprite(14, subState, this.x, this.y, tick, 10);
                    }
                } else if (subState == 2) {
                    ++tick;
                    if (tick == 8) {
                        tick = 7;
                    }

                    MapData.drawMapSprite(14, subState, this.x, this.y, tick, 10);
                }
                break;
            case 15:
                MapData.drawMapSprite(15, phase, this.x, this.y, (byte) 0, 20);
                break;
            case 16:
            default:
                break;
            case 17:
                MapData.drawMapSprite(17, 0, this.x, this.y, (byte) 0, 20);
                break;
            case 18:
                if (Player2.flipped) {
                    // Cycles 1, 2, 3, 4, 0 and round again, five frames; types 19 and 20 wrap at 4
                    // and cycle four.
                    ++this.step;
                    if (this.step == 5) {
                        this.step = 0;
                    }

                    MapData.drawMapSprite(18, 0, this.x, this.y, this.step, 20);
                }
                break;
            case 19:
                if (Player2.flipped) {
                    ++this.step;
                    if (this.step == 4) {
                        this.step = 0;
                    }

                    MapData.drawMapSprite(19, 0, this.x, this.y, this.step, 20);
                }
                break;
            case 20:
                if (Player2.flipped) {
                    ++this.step;
                    if (this.step == 4) {
                        this.step = 0;
                    }

                    // Same four-frame loop as type 19, drawn 15 pixels right of x.
                    MapData.drawMapSprite(20, 0, this.x + 15, this.y, this.step, 20);
                }
                break;
            case 24:
                // Types 24 to 26 draw frame 0 shifted 24 pixels right and 23 pixels up, or 25 up
                // for type 26.
                MapData.drawMapSprite(24, 0, this.x + 24, this.y - 23, (byte) 0, 5);
                break;
            case 25:
                MapData.drawMapSprite(25, 0, this.x + 24, this.y - 23, (byte) 0, 5);
                break;
            case 26:
                MapData.drawMapSprite(26, 0, this.x + 24, this.y - 25, (byte) 0, 5);
        }

    }
}
