import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] pixelData;
    private static int scrollY;
    private static boolean initialized;
    private static byte[] trnsTag = "tRNS".getBytes();
    private static int frameCounter;

    public static int screenWidth;
    public static int screenHeight;

    private static Font largeBoldFont = Font.getFont(64, 1, 16);

    private static int gameState;
    private static int animTick2;

    private static int posX;
    private static int posY;

    private static int bombsLeft;

    private static int menuIndex;
    private static int menuCount;

    private static int pointerX;
    private static int pointerY;
    private static boolean pointerPressed;

    private static int scrollTop;
    private static int scrollMax;
    private static int textLeft;
    private static int textTop;
    private static int textLineCount;

    private static String[] labels = new String[111];
    private static int pendingCount = 0;

    private static Graphics graphics;

    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream recordIn;

    private static boolean airborne;

    private static boolean dirtyFlag2;

    private static boolean exitRequested;

    private static boolean autoFire;

    private static boolean hiding = false;
    private static boolean needsRepaint;
    private static boolean keysLocked;
    private static boolean levelLoaded;

    private static int maxLevel;

    private static boolean bonusActive;
    private static boolean bossActive;

    private static int roundScore;
    private static int lives;
    private static int level;

    private static int bannerX;
    private static int bannerY;
    private static int bannerWidth;
    private static int bannerHeight;
    private static int bannerPrevX;
    private static int bannerPrevY;

    private static short[] sinTable;

    private static int jumpHeight;
    private static int bounceSpeed;
    private static int trackWidth;
    private static int bonusTimer;
    private static int spriteWidth;
    private static int spriteHeight;

    private static boolean bannerVisible;
    private static short brightness;

    private static int[] columnOffsets;

    private static int difficulty;

    private static short[] enemyX;
    private static short[] enemyY;
    private static boolean[] enemyAlive2;

    private static Effect[] effects;

    private static Actor[] actors;
    private static int actorCount;
    private static int actorMax;

    private static Block[] blocks;
    private static int blockCount;
    private static int blockMax;
    private static int blockScore;
    private static int activeSprite2;
    private static int blockSize;

    private static byte[] effectCodes;

    private static int cloudY2;

    private static int ballVelocity;
    private static int ballPosY;
    private static int ballAccel;
    private static int ballTargetVel;
    private static int ballOffset;
    private static int ballY;
    private static int anchorX2;
    private static int anchorY2;
    private static boolean facingLeft;

    private static int activeFlags;
    private static int effectTimer;
    private static int effectCounter;
    private static int cooldownA;
    private static int cooldownB;
    private static int cooldownC;
    private static int effectPhaseA;
    private static int effectPhaseB;
    private static int effectBaseX;

    private static boolean highlighted;

    private static int cameraOffsetX;

    private static void showBanner(String text, int lineStyle, int labelIndex, short type) {
        bannerVisible = true;
        reset();
        brightness = type;
        int textHeight = screenHeight - 20;
        int textWidth = screenWidth - 10;
        // Type 1 gives the text 20 more pixels of room at the bottom than other types.
        if (type == 1) {
            textHeight -= 20;
        }

        setupTextArea(0, text, 5, 5, textWidth, textHeight, 23, 21, 15, true);
        setFocusIndex(-1, true);

        int height = bannerHeight;
        // 23 and 21 match the margins passed to setupTextArea; half of the leftover after whole
        // 9-pixel tiles centres the tiling. Width 104 leaves 58 % 9 = 4, giving 28 - 2 = 26.
        int newPrevX = 28 - ((bannerWidth - 23 - 23) % 9 >> 1);
        int newPrevY = bannerY + 21 - ((height - 21 - 21) % 9 >> 1);
        int dx = newPrevX - bannerPrevX;
        int dy = newPrevY - bannerPrevY;
        bannerPrevX = newPrevX;
        bannerPrevY = newPrevY;
        // The banner moves by the change in the tile origin, not to it, so offsets set earlier are
        // kept.
        bannerX += dx;
        bannerY += dy;
        // round the banner height up to the next multiple of the 9-pixel tile
        int paddedHeight = height + (9 - (height - 42) % 9);
        int lineY = bannerY + paddedHeight - 20;
        drawTextLine(lineStyle, labels[labelIndex], 17, 17, 0, lineY);
    }

    private static void resetBanner() {
        setFocusIndex(0, true);
        bannerVisible = false;
        brightness = 0;
        bannerVisible = false;
        reset();
    }

    private static void handleBannerKey(int key) {
        switch (brightness) {
            case 1:
                if (matchesKey(key, 72)) {
                    showMessage();
                }
                return;
            case 2:
                if (matchesKey(key, 72) || matchesKey(key, 10)) {
                    // The banner is cleared before finishRound runs, so round handling starts with
                    // no banner state left.
                    resetBanner();
                    finishRound();
                }
                break;
            default:
                break;
        }

    }

    private static void loadStats() {
        byte[] data;
        if ((data = readRecord("stats")) != null) {
            // The array is made only when a stats record exists; with no record it is left as it
            // was, and saveStats and incrementStat need it non-null.
            columnOffsets = new int[20];

            for (int i = 0; i < columnOffsets.length; ++i) {
                columnOffsets[i] = 0;
            }

            try {
                byteIn = new ByteArrayInputStream(data);
                recordIn = new DataInputStream(byteIn);
                int version = recordIn.readInt();
                // Record layout is the int 1 followed by 20 ints, 84 bytes; any other version
                // leaves all 20 at zero, and a short record keeps the values read before the
                // exception.
                if (version == 1) {
                    for (int i = 0; i < 20; ++i) {
                        columnOffsets[i] = recordIn.readInt();
                    }
                }

                byteIn = null;
                recordIn = null;
            } catch (Exception ignored) {
            }

        }
    }

    private static void saveStats() {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(1);

            for (int i = 0; i < 20; ++i) {
                dataOut.writeInt(columnOffsets[i]);
            }

            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            // Any exception skips the write, so a failed save leaves the stored record unchanged.
            writeRecord("stats", data);
        } catch (Exception ignored) {
        }

    }

    /**
     * stat must be 0..19; nothing is counted while highlighted, and stat 10 also counts toward
     * entry 12.
     */
    private static void incrementStat(int stat) {
        if (!highlighted) {
            ++columnOffsets[stat];
            if (stat == 10) {
                ++columnOffsets[12];
            }

        }
    }

    private static String formatDuration(int totalSeconds) {
        int hours = totalSeconds / 3600;
        totalSeconds -= hours * 3600;
        int minutes = totalSeconds / 60;
        totalSeconds -= minutes * 60;
        String result = "";
        if (hours != 0) {
            result = result + formatText(labels[68], "" + hours, 1) + labels[71];
        }

        // Minutes appear when hours do, even as 0: 3605 seconds gives 1 hour, 0 minutes, 5
        // seconds, and 45 gives only seconds.
        if (minutes != 0 || hours != 0) {
            result = result + formatText(labels[69], "" + minutes, 1) + labels[71];
        }

        result = result + formatText(labels[70], "" + totalSeconds, 1);
        return result;
    }

    private static void clearFlagsArray() {
        if (enemyAlive2 != null) {
            for (int i = 0; i < enemyAlive2.length; ++i) {
                enemyAlive2[i] = false;
            }

        }
    }

    private static int remapSprite(int id) {
        // Only when airborne with a nonzero difficulty; the first effect whose from matches wins,
        // and every entry must be non-null.
        if (airborne && difficulty != 0) {
            if (effects != null) {
                for (int i = 0; i < effects.length; ++i) {
                    if (effects[i].from == id) {
                        return effects[i].to;
                    }
                }
            }

            return id;
        } else {
            return id;
        }
    }

    private static int getSpriteOffset(int id) {
        // Id 6 on the ground is 4 for every difficulty; ids not listed get 0, and difficulty 0 or
        // above 4 uses the last table.
        if (id == 6 && !airborne) {
            return 4;
        } else {
            int offset = 0;
            if (difficulty == 1) {
                switch (id) {
                    case 1:
                        offset = -9;
                        break;
                    case 2:
                        offset = 7;
                        break;
                    case 3:
                    case 4:
                    default:
                        break;
                    case 5:
                        offset = 7;
                        break;
                    case 6:
                        offset = 2;
                }
            } else if (difficulty == 4) {
                switch (id) {
                    case 1:
                        offset = -9;
                        break;
                    case 2:
                        offset = 5;
                        break;
                    case 3:
                        offset = -4;
                        break;
                    case 4:
                        offset = -3;
                        break;
                    case 5:
                        offset = 7;
                        break;
                    case 6:
                        offset = 4;
                }
            } else if (difficulty == 3) {
                switch (id) {
                    case 1:
                        offset = -4;
                        break;
                    case 2:
                        offset = 3;
                        break;
                    case 4:
                        offset = -11;
                        break;
                    case 3:
                    default:
                        break;
                    case 5:
                        offset = 7;
                        break;
                    case 6:
                        offset = 1;
                }
            } else if (difficulty == 2) {
                switch (id) {
                    case 1:
                        offset = -6;
                        break;
                    case 2:
                    case 5:
                        offset = 0;
                        break;
                    case 3:
                        offset = -6;
                        break;
                    case 4:
                        offset = -11;
                        break;
                    case 6:
                        offset = 4;
                }
            } else {
                switch (id) {
                    case 1:
                        offset = -1;
                        break;
                    case 2:
                    case 3:
                        offset = 0;
                        break;
                    case 4:
                        offset = -11;
                        break;
                    case 5:
                        offset = 7;
                        break;
                    case 6:
                        offset = 4;
                }
            }

            return offset;
        }
    }

    private static int getPaletteColor(int index) {
        int theme = difficulty;
        // On the ground the theme is always 0; only indices 14 and 15 have colours, all others
        // give 0.
        if (!airborne) {
            theme = 0;
        }

        switch (theme) {
            case 0:
                switch (index) {
                    case 14:
                        return 16052202;
                    case 15:
                        return 13228253;
                    default:
                        return 0;
                }
            case 1:
                switch (index) {
                    case 14:
                        return 5075621;
                    case 15:
                        return 15462644;
                    default:
                        return 0;
                }
            case 2:
                switch (index) {
                    case 14:
                        return 4604736;
                    case 15:
                        return 16094540;
                    default:
                        return 0;
                }
            case 3:
                switch (index) {
                    case 14:
                        return 5737519;
                    case 15:
                        return 7571010;
                    default:
                        return 0;
                }
            case 4:
                switch (index) {
                    case 14:
                        return 4344664;
                    case 15:
                        return 6319739;
                    default:
                        return 0;
                }
            default:
                return 0;
        }
    }

    // Picks a tile not used since the last full cycle; once all are used, the range is cleared.
    private static short pickRandomTile(boolean usePresetKey) {
        int offset = 0;
        if (usePresetKey) {
            ++offset;
        }

        offset += 2;
        short rangeStart = enemyY[(difficulty << 2) + offset];
        short rangeEnd = enemyY[(difficulty << 2) + offset + 1];

        int pick;
        do {
            // The loop always ends, because a range that fills up is cleared right after the pick
            // below, so at least one slot is always free on entry.
            pick = nextRandom() % (rangeEnd - rangeStart) + rangeStart;
        } while (enemyAlive2[pick]);

        enemyAlive2[pick] = true;
        boolean allUsed = true;

        for (int i = rangeStart; i < rangeEnd; ++i) {
            if (!enemyAlive2[i]) {
                allUsed = false;
            }
        }

        if (allUsed) {
            for (int i = rangeStart; i < rangeEnd; ++i) {
                enemyAlive2[i] = false;
            }
        }

        return enemyX[pick];
    }

    private static void drawFoes() {
        // Always draws 60 entries, independent of actorCount, so actors needs at least 60 slots.
        for (int i = 0; i < 60; ++i) {
            // Positions are stored with cameraOffsetX added, as spawnFoe sets them; subtracting it
            // gives the on-screen place.
            drawFrame(actors[i].kind + 254, toScreenX(actors[i].posX), toScreenY(actors[i].posY - cameraOffsetX), 3, 0);
        }

    }

    private static void spawnFoe(int index) {
        short kind = (short) (nextRandom() % 3);
        // + binds tighter than <<, so this is (50..99) << 11; likewise driftX takes screenWidth /
        // 64 up to screenWidth / 32 - 1 (3..6 at width 240) before shifting. Width must be at
        // least 32 and height at least 2, or a modulo is by zero.
        int speed = nextRandom() % 50 + 50 << 11;
        int driftX = nextRandom() % ((screenWidth >> 5) - (screenWidth >> 6)) + (screenWidth >> 6) << 11;
        driftX = fixedDiv(driftX, spriteWidth);
        int driftY = nextRandom() % ((screenHeight >> 1) - (screenHeight >> 2)) + (screenHeight >> 2) << 11;
        driftY = fixedDiv(driftY, spriteHeight);
        int x = fixedDiv(nextRandom() % screenWidth << 11, spriteWidth);
        int y = fixedDiv(screenHeight << 11, spriteHeight);
        actors[index].posX = x;
        actors[index].posY = y + cameraOffsetX;
        actors[index].kind = kind;
        actors[index].speed = speed;
        actors[index].driftX = driftX;
        actors[index].driftY = driftY;
    }

    private static void drawFlyers() {
        for (int i = 0; i < actorCount; ++i) {
            drawFrame(361, toScreenX(actors[i].posX), toScreenY(actors[i].posY - cameraOffsetX), 3, 0);
        }

    }

    private static void spawnFlyer(int index) {
        // Speed is 300..599 in 11-bit fixed; x may start up to a third of a screen width past the
        // right edge.
        int speed = nextRandom() % 300 + 300 << 11;
        int x = nextRandom() % (screenWidth + screenWidth / 3) << 11;
        x = fixedDiv(x, spriteWidth);
        int y = fixedDiv(screenHeight << 11, spriteHeight);
        actors[index].posX = x;
        actors[index].posY = y + cameraOffsetX;
        actors[index].speed = speed;
    }

    private static void spawnBonus() {
        // This kind is overwritten by both branches below, which choose 5 or 6 to match the angle.
        short kind = (short) (nextRandom() % 2 + 5);
        actors[0].driftY = actorMax + (2048 + nextRandom() % 6144);
        // 122880..204800 over 100 gives 1228..2048, a speed factor up to 1.0 in 11-bit fixed.
        actors[0].driftX = (122880 + 16384 * (nextRandom() % 6)) / 100;

        actors[0].kind = kind;
        int x;
        int y;
        if (nextRandom() % 2 == 1) {
            actors[0].speed = 160;
            actors[0].kind = 5;
            x = nextRandom() % 320 + 160 << 11;
            y = nextRandom() % 40 + 500 << 11;
        } else {
            actors[0].speed = 230;
            actors[0].kind = 6;
            x = nextRandom() % 320 - 160 << 11;
            y = nextRandom() % 40 + 500 << 11;
        }

        actors[0].posX = x;
        actors[0].posY = y;

        // speed holds the flight angle in degrees here
        actors[0].stepX = -sinTable[actors[0].speed] * 6 >> 3;
        actors[0].stepX *= 60;

        // Adding 90 degrees reads the cosine from the sine table; % 360 keeps the index in range,
        // for 230 + 90 = 320.
        actors[0].stepY = sinTable[(actors[0].speed + 90) % 360] * 6 >> 3;
        actors[0].stepY *= 60;
    }

    private static void resetParticles() {
        blockCount = 0;
        blockMax = 0;
        blockScore = 0;
        activeSprite2 = -1;
    }

    private static void addBlock(int x, int y, int kind) {
        blocks[blockMax].x = x;
        blocks[blockMax].y = y;
        blocks[blockMax].kind = kind;
        blocks[blockMax].speed = 0;
        blocks[blockMax].phaseX = 0;
        blocks[blockMax].phaseY = 0;
        blocks[blockMax].lastOffsetX = 0;
        blocks[blockMax].lastOffsetY = 0;
        blocks[blockMax].timer = 0;
        blockMax++;
        // Only the tail advances here; the head is not moved, so adding more entries than the ring
        // holds reuses the oldest slots.
        while (blockMax >= 30) {
            blockMax -= 30;
        }
    }

    private static void updateParticles(int delta) {
        // Half the block size in world units; a block is removed only once it is fully past the
        // top edge.
        int margin = fixedDiv(blockSize << 11, spriteHeight) >> 1;

        // walk the 30-slot ring buffer from head (blockCount) to tail (blockMax)
        for (int slot = blockCount; slot < blockMax + 30; ++slot) {
            int index;
            if (blockCount < blockMax) {
                index = slot;
            } else if (slot < 30) {
                index = slot;
            } else {
                index = slot - 30;
            }

            if (index == blockMax) {
                break;
            }

            // Setting kind 32 both marks the slot removed and keeps onBlockLost from firing a
            // second time for the same block.
            if (blocks[index].y - cameraOffsetX < -margin && blocks[index].kind != 32) {
                blocks[index].kind = 32;
                onBlockLost();
            } else if (blocks[index].kind != 32 && index != activeSprite2) {
                // A negative speed gives straight vertical motion and skips all per-kind movement.
                if (blocks[index].speed < 0) {
                    blocks[index].y += fixedMul(blocks[index].speed, delta);
                } else if (blocks[index].kind != 10 && blocks[index].kind != 11 && blocks[index].kind != 31 && blocks[index].kind != 30 && blocks[index].kind != 8 && blocks[index].kind != 7) {
                    int value;
                    if (blocks[index].kind == 9) {
                        if (blocks[index].phaseX == 0) {
                            // 245760 is 120 << 11; the sign of phaseX gives the direction and is
                            // flipped at either track edge, and drawParticles mirrors the sprite
                            // by that sign.
                            blocks[index].phaseX = 245760;
                        }

                        value = fixedMul(delta, blocks[index].phaseX);
                        blocks[index].x += value;
                        value = fixedMul(75776, spriteWidth) >> 1;
                        if (blocks[index].x + value > trackWidth) {
                            blocks[index].x = trackWidth - value;
                            blocks[index].phaseX = -245760;
                        } else if (blocks[index].x - value < 0) {
                            blocks[index].x = value;
                            blocks[index].phaseX = 245760;
                        }

                        value = sinTable[blocks[index].phaseY >> 11] * 10 >> 3;
                        // Motion adds only the change from the previous offset, so the block's
                        // base path is kept; lastOffsetX and lastOffsetY must start at 0 along
                        // with the phases, which addBlock ensures.
                        blocks[index].y += value - blocks[index].lastOffsetY;
                        blocks[index].lastOffsetY = value;
                        blocks[index].phaseY += fixedMul(1044480, delta);
                        // phaseY >> 11 indexes sinTable, so it is wrapped at 737280, which is 360
                        // << 11, to keep the index in 0..359.
                        while (blocks[index].phaseY >= 737280) {
                            blocks[index].phaseY -= 737280;
                        }
                    } else if (blocks[index].kind == 5) {
                        value = fixedMul(blocks[index].phaseX, 40);
                        value = fixedDiv(value, 12868) * 360;
                        value = 20 * (sinTable[value >> 11] >> 3);
                        blocks[index].x += value - blocks[index].lastOffsetX;
                        blocks[index].lastOffsetX = value;
                        blocks[index].phaseX += fixedMul(122880, delta);
                        // 645120 is 315 << 11 and 323584 below is 158 << 11; these phases restart
                        // at 0 instead of wrapping.
                        if (blocks[index].phaseX >= 645120) {
                            blocks[index].phaseX = 0;
                        }

                        value = fixedMul(blocks[index].phaseY, 81);
                        value = fixedDiv(value, 12868) * 360;
                        value = 10 * (sinTable[value >> 11] >> 3);
                        blocks[index].y += value - blocks[index].lastOffsetY;
                        blocks[index].lastOffsetY = value;
                        blocks[index].phaseY += fixedMul(122880, delta);
                        if (blocks[index].phaseY >= 323584) {
                            blocks[index].phaseY = 0;
                        }
                    } else if (blocks[index].kind == 22) {
                        // timer stays 0 until the block first rises above bonusTimer on screen,
                        // then starts at 204800 (100 << 11). drawParticles adds frame 161 only
                        // while timer is below 204, so that overlay shows only before this
                        // trigger.
                        if (blocks[index].timer == 0 && blocks[index].y - cameraOffsetX < bonusTimer) {
                            blocks[index].phaseX = nextRandom() % 360;
                            blocks[index].phaseY = 245760;
                            blocks[index].timer += 204800;
                            blocks[index].speed = 221184;
                            blocks[index].lastOffsetY = 4;
                        } else if (blocks[index].y - cameraOffsetX < bonusTimer || blocks[index].timer != 0) {
                            blocks[index].timer += delta;
                            blocks[index].y += fixedMul(blocks[index].speed, delta);
                            value = sinTable[blocks[index].phaseX] >> 3;
                            value *= 5;
                            blocks[index].x += fixedMul((value - blocks[index].lastOffsetX) * 60 + blocks[index].phaseY, delta);
                            // Unlike the other kinds, phaseX here is a whole angle in degrees
                            // stepped by 8 per update, not an 11-bit fixed value.
                            blocks[index].phaseX = (blocks[index].phaseX + 8) % 360;
                            blocks[index].lastOffsetX = value;
                            value = fixedMul(135168, spriteWidth) >> 1;
                            if (blocks[index].x + value > trackWidth) {
                                blocks[index].x -= blocks[index].x + value - trackWidth;
                                // Negating phaseY reverses the sideways drift after the block is
                                // pushed back inside the track.
                                blocks[index].phaseY = 0 - blocks[index].phaseY;
                            } else if (blocks[index].x < value) {
                                blocks[index].x += value - blocks[index].x;
                                blocks[index].phaseY = 0 - blocks[index].phaseY;
                            }
                        }
                    } else if (blocks[index].kind == 26) {
                        if (blocks[index].timer == 0) {
                            blocks[index].timer += delta;
                            blocks[index].lastOffsetY = 245760;
                            // phaseY keeps the starting y as a floor; lastOffsetY is the vertical
                            // speed, starting at 245760 (120 << 11) and falling by delta * 360 per
                            // update.
                            blocks[index].phaseY = blocks[index].y;
                            blocks[index].lastOffsetX = 4;
                            blocks[index].phaseX = 204800;
                        }

                        blocks[index].phaseX += delta;
                        blocks[index].y += fixedMul(delta, blocks[index].lastOffsetY);
                        blocks[index].lastOffsetY -= delta * 360;
                        // Speed is held at -368640, which is -180 << 11; on dropping below the
                        // floor the block is put back on it and relaunched, so it bounces with no
                        // end.
                        if (blocks[index].lastOffsetY < -368640) {
                            blocks[index].lastOffsetY = -368640;
                        }

                        if (blocks[index].y < blocks[index].phaseY) {
                            blocks[index].y = blocks[index].phaseY;
                            blocks[index].lastOffsetY = 245760;
                        }
                    }
                } else {
                    int wobble = sinTable[blocks[index].phaseX >> 11] * 10 >> 3;
                    blocks[index].x += wobble - blocks[index].lastOffsetX;
                    blocks[index].lastOffsetX = wobble;
                    blocks[index].phaseX += fixedMul(1720320, delta);
                    while (blocks[index].phaseX >= 737280) {
                        blocks[index].phaseX -= 737280;
                    }

                    wobble = sinTable[blocks[index].phaseY >> 11] * 5 >> 3;
                    blocks[index].y += wobble - blocks[index].lastOffsetY;
                    blocks[index].lastOffsetY = wobble;
                    blocks[index].phaseY += fixedMul(344064, delta);
                    while (blocks[index].phaseY >= 737280) {
                        blocks[index].phaseY -= 737280;
                    }

                    if (blocks[index].kind == 31) {
                        blocks[index].timer += delta;
                        // Kind 31 becomes kind 30 after more than 192 units of delta, which
                        // changes its drawing from the timer-driven frames to the shared 6-frame
                        // loop.
                        if (blocks[index].timer > 192) {
                            blocks[index].kind = 30;
                        }
                    }
                }
            }
        }

    }

    private static void drawShotEffects() {
        for (int slot = blockCount; slot < blockMax + 30; ++slot) {
            int index;
            if (blockCount < blockMax) {
                index = slot;
            } else if (slot < 30) {
                index = slot;
            } else {
                index = slot - 30;
            }

            if (index == blockMax) {
                break;
            }

            switch (blocks[index].kind) {
                case 4:
                    drawFrame(remapSprite(27), toScreenX(blocks[index].x), toScreenY(blocks[index].y - cameraOffsetX), 3, 0);
                default:
            }
        }

    }

    private static void drawParticles() {
        for (int slot = blockCount; slot < blockMax + 30; ++slot) {
            int index;
            if (blockCount < blockMax) {
                index = slot;
            } else if (slot < 30) {
                index = slot;
            } else {
                index = slot - 30;
            }

            if (index == blockMax) {
                break;
            }

            int frame;
            switch (blocks[index].kind) {
                case 5:
                    // Frame 33 is added on two of every three draws, which makes it flicker.
                    if (nextRandom() % 3 == 1) {
                        frame = 45 - getSpriteOffset(6);
                        drawFrame(remapSprite(34), toScreenX(blocks[index].x), toScreenY(blocks[index].y - cameraOffsetX) - frame, 3, 0);
                    } else {
                        frame = 45 - getSpriteOffset(6);
                        drawFrame(remapSprite(34), toScreenX(blocks[index].x), toScreenY(blocks[index].y - cameraOffsetX) - frame, 3, 0);
                        drawFrame(remapSprite(33), toScreenX(blocks[index].x), toScreenY(blocks[index].y - cameraOffsetX) + 17, 3, 0);
                    }
                    break;
                case 7:
                    drawFrame(remapSprite(155), toScreenX(blocks[index].x), toScreenY(blocks[index].y - cameraOffsetX), 3, 0);
                    break;
                case 8:
                    drawFrame(remapSprite(154), toScreenX(blocks[index].x), toScreenY(blocks[index].y - cameraOffsetX), 3, 0);
                    break;
                case 9:
                    if (blocks[index].phaseX > 0) {
                        drawFrame(remapSprite(28), toScreenX(blocks[index].x), toScreenY(blocks[index].y - cameraOffsetX), 3, 0);
                    } else {
                        drawFrame(remapSprite(28), toScreenX(blocks[index].x), toScreenY(blocks[index].y - cameraOffsetX), 3, 4);
                    }
                    break;
                case 10:
                    frame = animTick2 >> 5;
                    // Steps through effectCodes once every 32 ticks; effectCodes must not be
                    // empty.
                    int codeIndex = frame % effectCodes.length;
                    int code = effectCodes[codeIndex];

                    frame = code + 139;
                    drawFrame(remapSprite(frame), toScreenX(blocks[index].x), toScreenY(blocks[index].y - cameraOffsetX), 3, 0);
                    break;
                case 11:
                    drawFrame(remapSprite(remapSprite(144)), toScreenX(blocks[index].x), toScreenY(blocks[index].y - cameraOffsetX), 3, 0);
                    break;
                case 22:
                    frame = animTick2 >> 5;
                    frame %= 4;
                    frame += 156;
                    drawFrame(remapSprite(frame), toScreenX(blocks[index].x), toScreenY(blocks[index].y - cameraOffsetX), 3, 0);
                    if (blocks[index].timer < 204) {
                        drawFrame(remapSprite(161), toScreenX(blocks[index].x), toScreenY(blocks[index].y - cameraOffsetX), 3, 0);
                    }
                    break;
                case 26:
                    // phaseX is 0 only before the first update, since that update sets it to
                    // 204800, so frame 163 is drawn only then.
                    if (blocks[index].phaseX < 204) {
                        drawFrame(remapSprite(163), toScreenX(blocks[index].x), toScreenY(blocks[index].y - cameraOffsetX), 33, 0);
                    } else {
                        drawFrame(remapSprite(162), toScreenX(blocks[index].x), toScreenY(blocks[index].y - cameraOffsetX), 33, 0);
                    }
                    break;
                case 30:
                    // Six frames from 147, each held for 64 ticks.
                    frame = animTick2 >> 6;
                    frame %= 6;
                    frame += 147;
                    drawFrame(remapSprite(frame), toScreenX(blocks[index].x), toScreenY(blocks[index].y - cameraOffsetX), 3, 0);
                    break;
                case 31:
                    frame = blocks[index].timer >> 6;
                    frame %= -2;
                    frame += 144;
                    drawFrame(remapSprite(frame), toScreenX(blocks[index].x), toScreenY(blocks[index].y - cameraOffsetX), 3, 0);
            }
        }

    }

    private static void resetBackground() {
        ballVelocity = 0;
        ballPosY = bounceSpeed;
        ballAccel = 0;
        ballTargetVel = -jumpHeight;
        ballOffset = trackWidth >> 1;
        ballY = 0;
        anchorX2 = ballOffset;
        anchorY2 = ballY;
        facingLeft = true;
        cloudY2 = -46;
        activeFlags = 0;
        effectTimer = 0;
        effectBaseX = ballOffset;
        // Cooldowns start at random in 1000..9999, 2500..11999 and 3000..11999.
        cooldownA = 1000 + nextRandom() % 9000;
        cooldownB = 2500 + nextRandom() % 9500;
        cooldownC = 3000 + nextRandom() % 9000;
        effectPhaseA = 0;
        effectPhaseB = 0;
    }

    private static void setEffectFlag(int flags) {
        activeFlags |= flags;
        effectTimer = 0;
        // 12288 is 0x3000, bits 12 and 13; setting either one also restarts effectCounter, while
        // any flag restarts effectTimer.
        if ((flags & 12288) != 0) {
            effectCounter = 0;
        }

    }

    private static void clearEffectFlag(int flags) {
        // Clearing leaves effectTimer and effectCounter unchanged.
        activeFlags &= ~flags;
    }

}
