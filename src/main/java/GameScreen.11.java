import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every instance shares the same game.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] cellIndices;
    private static int frameCounter;
    private static boolean paused2;
    private static byte[] trnsTag = "tRNS".getBytes();
    private static int scrollY;

    public static int
            screenWidth,
            screenHeight;

    private static int clipX3;
    private static int clipY3;
    private static int clipWidth2;
    private static int clipHeight2;
    private static int animTick2;
    private static int posX;
    private static int statusTimer;
    private static boolean soundOn2;
    private static Graphics graphics;
    private static DataOutputStream dataOut;
    private static boolean gameOver;
    private static int choiceType;
    private static int scrollStep;
    private static int fallSpeed;
    private static int choiceHeight;
    private static boolean autoFire;
    private static boolean actionDone;
    private static int trackWidth;
    private static int accelCap;
    private static int spriteWidth;
    private static int spriteHeight;
    private static int hSpeed2;
    private static int difficulty;
    private static short[] enemyY;
    private static boolean hasEnemies;
    /**
     * blocks is a 30-slot ring from blockCount up to, but not including, blockMax.
     */
    private static Block[] blocks;
    private static int blockCount;
    private static int blockMax;
    private static int activeSprite2;

    /**
     * cells is a 120-slot ring from enemyHead up to, but not including, enemyTail. The ring is
     * empty when the two are equal.
     */
    private static int enemyHead;
    private static int enemyTail;

    private static int cameraX;
    private static int bodyWidth;
    private static int hiRain;

    private static short[] chunkData;
    private static short[] chunkOffsets;

    private static boolean eventsPending;
    private static Cell[] cells;

    private static int particleCount;
    private static int cloudDrift;
    private static int cloudSkip;

    private static Decal[] cloudSprites;

    private static int cameraOffset;
    private static int bossPhase2;

    private static void spawnChunk() {
        retry:
        while (chunkOffsets != null && chunkData != null) {
            eventsPending = false;
            int prevIdx = (enemyTail - 1 + 120) % 120;
            int savedBlockMax = blockMax;
            int savedTail = enemyTail;
            int prevPos = cells[prevIdx].y;
            int lastMark = 0;
            int scanIdx;
            for (int scan = (enemyTail - 1 + 120) % 120; scan >= enemyHead - 120; scan--) {
                scanIdx = enemyHead >= enemyTail && scan < 0 ? scan + 120 : scan;
                if (scanIdx == enemyHead - 1 || scanIdx == 120) {
                    break;
                }
                if ((cells[scanIdx].flags & 0x200008) != 0) {
                    lastMark = cells[scanIdx].y;
                    break;
                }
            }
            // A lastMark of 0 means no marked cell was found, so a marked cell at y 0 is treated
            // the same as none.
            if (lastMark != 0 && prevPos - lastMark < 1138688) {
                generateEvents(false, prevPos - lastMark + 1138688);
            }
            int tailIdx = enemyTail - 1;
            if (tailIdx < 0) {
                tailIdx += 120;
            }
            int nextPos = cells[tailIdx].y;
            int nextFlags = cells[tailIdx].flags;
            // An empty ring (head equals tail) starts the chunk at y 0 with flags 1, so the hiRain
            // push can apply.
            if (enemyTail == enemyHead) {
                nextPos = 0;
                nextFlags = 1;
            }
            int lastIdx = (enemyTail - 1 + 120) % 120;
            boolean placedAny = false;
            short chunkIndex2;
            if (nextPos < 30720000) {
                chunkIndex2 = pickRandomTile(false);
            } else {
                chunkIndex2 = pickRandomTile(true);
            }
            short chunkStart = chunkOffsets[chunkIndex2];
            short chunkEnd = chunkOffsets[chunkIndex2 + 1];
            // This records where this chunk's blocks begin in the 30-slot block ring, for the
            // shift further down.
            int chunkIndex = blockMax % 30;
            // chunkData holds triples of (type, x, y) from chunkOffsets[i] up to chunkOffsets[i +
            // 1]. So chunkOffsets needs one more entry than there are chunks. x and y are shifted
            // left by 11.
            for (int entry = chunkStart; entry < chunkEnd; entry += 3) {
                int xPos = chunkData[entry + 1] << 11;
                short posY = chunkData[entry + 2];
                // Only the first entry of a chunk can push the whole chunk down, and only when the
                // tail cell has none of the 0x3c000000 bits. For example, hiRain 40 and posY 10
                // add 30 << 11 = 61440 to nextPos.
                if (entry == chunkStart && posY < hiRain && (nextFlags & 0x3c000000) == 0) {
                    nextPos += (hiRain - posY) << 11;
                }
                int yPos = nextPos + (posY << 11);
                short type2 = chunkData[entry];
                int obsDisp = bodyWidth - 34816;
                // Modulo by obsDisp throws when bodyWidth equals 34816.
                int jitter = nextRandom() % obsDisp - (obsDisp >> 1);
                int speedX = fixedDiv((screenWidth - ((cameraOffset >> 11) << 1)) << 11, trackWidth);
                int maxSpeed = 60 * (1024 + nextRandom() % 10 * 102 + fixedDiv(bossPhase2, 61440000));
                // The random speed is capped at 307200 however large bossPhase2 grows.
                if (maxSpeed > 307200) {
                    maxSpeed = 307200;
                }
                int velocity = fixedMul(maxSpeed, speedX);
                switch (type2) {
                    case 0:
                        pushEvent(xPos, yPos, 1, 0, 0);
                        break;
                    case 1:
                        pushEvent(xPos, yPos, 5, velocity, 0);
                        break;
                    case 2:
                        pushEvent(xPos, yPos, 67108864, 0, 0);
                        break;
                    case 3:
                        pushEvent(xPos, yPos, 2, 0, 0);
                        break;
                    case 4:
                        addParticle(xPos, yPos, 4);
                        break;
                    case 6:
                        pushEvent(xPos, yPos, 9, 0, jitter);
                        break;
                    case 12:
                        pushEvent(xPos, yPos, 65536, 0, 0);
                        break;
                    case 13:
                        pushEvent(xPos, yPos, 131072, 0, 409600);
                        break;
                    case 14:
                        pushEvent(xPos, yPos, 262144, 0, 0);
                        break;
                    case 15:
                        pushEvent(xPos, yPos, 524288, 0, 266240);
                        break;
                    case 16:
                        pushEvent(xPos, yPos, 256, 0, 0);
                        break;
                    case 17:
                        pushEvent(xPos, yPos, 256, 0, nextRandom() % 2000 + 1000);
                        break;
                    case 23:
                        pushEvent(xPos, yPos, 1048577, 0, 0);
                        break;
                    default:
                        // Type 25 is placed exactly like type 26.
                        if (type2 == 25) {
                            type2 = 26;
                        }
                        // On an unknown type, only blockMax and enemyTail are rolled back before
                        // another chunk is picked.
                        if (type2 != 5 && (type2 < 7 || type2 > 11) && type2 != 22 && type2 != 26) {
                            // unknown entry: undo and try another chunk
                            blockMax = savedBlockMax;
                            enemyTail = savedTail;
                            continue retry;
                        }
                        // A type 26 entry takes the y of the current tail cell instead of its own
                        // offset.
                        if (type2 == 26) {
                            addParticle(xPos, cells[(enemyTail - 1 + 120) % 120].y, type2);
                        } else {
                            addParticle(xPos, yPos, type2);
                        }
                        placedAny = true;
                        break;
                }
            }
            // prevIdx and lastIdx both come from enemyTail, read before and after generateEvents.
            // The pick happens only when that call moved the tail, and only when nextRandom() % 8
            // is above 2.
            if (hasEnemies && placedAny && nextRandom() % 8 > 2 && prevIdx != lastIdx) {
                trimOffscreen();
                // pick a random plain cell among the newly added ones
                int pick;
                do {
                    pick = (nextRandom() % ((lastIdx - prevIdx) % 120) + prevIdx) % 120;
                } while ((cells[pick].flags & 1) == 0 || (cells[pick].flags & 0x700038) != 0);
                // Bit 0x80 makes renderSegments draw sprite 125 over this cell.
                cells[pick].flags |= 0x80;
                int nextIdx = (pick + 1) % 120;
                int shift = fixedDiv(71680, spriteHeight);
                // When the next cell lies within shift of the marked one, every later cell and
                // every block added by this chunk moves down by shift. The gap to the marked cell
                // grows, and the spacing among the moved entries stays the same.
                if (nextIdx != enemyTail && cells[nextIdx].y - cells[pick].y <= shift) {
                    // This is the ring walk: the index runs to tail + 120, folds past 119 back to
                    // 0 only when the ring wraps, and stops at the tail.
                    for (int k = nextIdx; k < enemyTail + 120; k++) {
                        int sc = nextIdx < enemyTail ? k : k < 120 ? k : k - 120;
                        if (sc == enemyTail) {
                            break;
                        }
                        cells[sc].y += shift;
                    }
                    for (int k2 = chunkIndex; k2 < blockMax + 30; k2++) {
                        int bs = chunkIndex < blockMax ? k2 : k2 < 30 ? k2 : k2 - 30;
                        if (bs == blockMax) {
                            break;
                        }
                        blocks[bs].y += shift;
                    }
                }
                return;
            }
            return;
        }
    }

    private static void trimOffscreen() {
        // Trimming stops at the first entry still in range, so both rings must be ordered by y
        // from head to tail.
        while (enemyHead != enemyTail && cells[enemyHead].y - bossPhase2 < -accelCap) {
            if (++enemyHead >= 120) {
                enemyHead -= 120;
            }
        }
        while (blockCount != blockMax && blocks[blockCount].y - bossPhase2 < -accelCap) {
            if (++blockCount >= 30) {
                blockCount -= 30;
            }
        }
    }

    private static void updateSegments(int dt) {
        for (int s1 = enemyHead; s1 < enemyTail + 120; s1++) {
            int tb = enemyHead < enemyTail ? s1 : s1 < 120 ? s1 : s1 - 120;
            if (tb == enemyTail) {
                break;
            }
            // Flags from bit 27 up to bit 28 climb one bit for every 34 ticks that have passed.
            // The inner loop catches up on several steps at once when the update falls behind, and
            // it stops at bit 29, which is handled by the next branch.
            if (cells[tb].flags >= 134217728 && cells[tb].flags < 536870912 && animTick2 - cells[tb].timer > 34) {
                while (animTick2 - cells[tb].timer > 34 && cells[tb].flags < 536870912) {
                    int keep = cells[tb].flags & 4;
                    // Bit value 4 is held in place while all other set bits move up one. Without
                    // the mask, the horizontal-motion flag would turn into bit 8.
                    cells[tb].flags = (cells[tb].flags & ~4) << 1 | keep;
                    cells[tb].timer += 34;
                }
            } else if ((cells[tb].flags & 0x20000000) == 536870912) {
                int step = fixedMul(hSpeed2, 11);
                cells[tb].y -= step;
                cells[tb].param += step;
                // This reads as (screenHeight * 3) << 11. For example, a height of 320 gives
                // 1966080.
                if (cells[tb].param > screenHeight * 3 << 11) {
                    // Flags of exactly 1 << 30 match no draw branch in renderSegments, so the cell
                    // stops being drawn.
                    cells[tb].flags = 1073741824;
                }
            }
            if ((cells[tb].flags & 4) == 4) {
                cells[tb].x += fixedDiv(fixedMul(cells[tb].speedX, 11), spriteWidth);
                // Taking the absolute value, instead of negating, keeps a cell that is still past
                // the edge from flipping back and forth every tick.
                if (cells[tb].x - (bodyWidth >> 1) < 0) {
                    cells[tb].speedX = -cells[tb].speedX > cells[tb].speedX ? -cells[tb].speedX : cells[tb].speedX;
                } else if (cells[tb].x + (bodyWidth >> 1) > trackWidth) {
                    cells[tb].speedX = -cells[tb].speedX < cells[tb].speedX ? -cells[tb].speedX : cells[tb].speedX;
                }
            }
            // These branches form a timed chain 0x100 → 0x200 → … → 0x8000 → 1 << 30. Each step
            // replaces all flags and restarts timer. The step lengths are 120, 120, 120, 380, 55,
            // 55 and 56 ticks.
            if ((cells[tb].flags & 0x100) == 256) {
                // With param 0 the chain starts once the cell is within 307200 of bossPhase2.
                // Otherwise timer starts when the cell comes within accelCap, and the chain starts
                // param ticks later. A timer of 0 means not started.
                if (cells[tb].param == 0 && cells[tb].y < bossPhase2 + 307200) {
                    cells[tb].flags = 512;
                    cells[tb].timer = animTick2;
                } else if (cells[tb].timer == 0 && cells[tb].param > 0 && cells[tb].y - bossPhase2 < accelCap) {
                    cells[tb].timer = animTick2;
                } else if (cells[tb].timer > 0 && cells[tb].param > 0 && animTick2 - cells[tb].timer > cells[tb].param) {
                    cells[tb].flags = 512;
                    cells[tb].timer = animTick2;
                }
            } else if ((cells[tb].flags & 0x200) == 512) {
                if (animTick2 - cells[tb].timer > 120) {
                    cells[tb].flags = 1024;
                    cells[tb].timer = animTick2;
                }
            } else if ((cells[tb].flags & 0x400) == 1024) {
                if (animTick2 - cells[tb].timer > 120) {
                    cells[tb].flags = 2048;
                    cells[tb].timer = animTick2;
                }
            } else if ((cells[tb].flags & 0x800) == 2048) {
                if (animTick2 - cells[tb].timer > 120) {
                    cells[tb].flags = 4096;
                    cells[tb].timer = animTick2;
                }
            } else if ((cells[tb].flags & 0x1000) == 4096) {
                if (animTick2 - cells[tb].timer > 380) {
                    cells[tb].flags = 8192;
                    cells[tb].timer = animTick2;
                    if (nextRandom() % 2 == 1) {
                    }
                }
            } else if ((cells[tb].flags & 0x2000) == 8192) {
                if (animTick2 - cells[tb].timer > 55) {
                    cells[tb].flags = 16384;
                    cells[tb].timer = animTick2;
                }
            } else if ((cells[tb].flags & 0x4000) == 16384) {
                if (animTick2 - cells[tb].timer > 55) {
                    cells[tb].flags = 32768;
                    cells[tb].timer = animTick2;
                }
            } else if ((cells[tb].flags & 0x8000) == 32768) {
                if (animTick2 - cells[tb].timer > 56) {
                    cells[tb].flags = 1073741824;
                }
            } else if ((cells[tb].flags & 0x10000) == 65536 || (cells[tb].flags & 0x20000) == 131072
                    || (cells[tb].flags & 0x40000) == 262144 || (cells[tb].flags & 0x80000) == 524288) {
                int maxy;
                // 0x10000 and 0x20000 swing over 409600, the other two over 266240.
                if ((cells[tb].flags & 0x30000) != 0) {
                    maxy = 409600;
                } else {
                    maxy = 266240;
                }
                // 0x10000 and 0x40000 start moving forward when near. 0x20000 and 0x80000 start
                // backward when farther than accelCap plus their range.
                if ((cells[tb].flags & 0x50000) != 0 && cells[tb].speedX == 0 && cells[tb].y - bossPhase2 < accelCap) {
                    cells[tb].speedX = 1;
                }
                if ((cells[tb].flags & 0xa0000) != 0 && cells[tb].speedX == 0 && cells[tb].y - bossPhase2 - maxy > accelCap) {
                    cells[tb].speedX = -1;
                }
                int next = cells[tb].param + 660 * cells[tb].speedX;
                if (next > maxy && cells[tb].speedX > 0) {
                    cells[tb].speedX = 0 - cells[tb].speedX;
                    // Overshoot is mirrored back from maxy. For example, param 409000 moving +660
                    // gives 409660, which becomes 409540 with the direction reversed.
                    next = (maxy << 1) - next;
                }
                if (cells[tb].param < 0 && cells[tb].speedX < 0) {
                    cells[tb].speedX = 0 - cells[tb].speedX;
                    next = 0 - next;
                }
                // y moves by the same amount as param, so y minus param stays fixed while the cell
                // swings.
                cells[tb].y += next - cells[tb].param;
                cells[tb].param = next;
                if (cells[tb].y - bossPhase2 < 0) {
                    cells[tb].flags = 1073741824;
                }
            }
            // param goes 1 → 2 → 3 → 4, one step per 81 of timer at 11 per update. It stops at 4,
            // and renderSegments draws 1 and 3 with their own sprites.
            if ((cells[tb].flags & 0x200000) != 0 && cells[tb].param > 0 && cells[tb].param < 4) {
                cells[tb].timer += 11;
                while (cells[tb].timer > 81) {
                    cells[tb].timer -= 81;
                    cells[tb].param++;
                }
            }
        }
    }

    private static void renderSegments() {
        // The width left for the two repeated stretches is the camera width minus the fixed
        // pieces. If it would be negative, curX keeps the shortfall and pulls the right-hand piece
        // left.
        int monsterWidth = (cameraX >> 11) - 11 - 15 - 12;
        int curX = 0;
        if (monsterWidth < 0) {
            curX = monsterWidth;
            monsterWidth = 0;
        }
        // This is the rounded-up half. For example, monsterWidth 62 gives 31, and 63 gives 32.
        int halfWidth = monsterWidth - (monsterWidth >> 1);
        for (int s1 = enemyHead; s1 < enemyTail + 120; s1++) {
            int tb = enemyHead < enemyTail ? s1 : s1 < 120 ? s1 : s1 - 120;
            if (tb == enemyTail) {
                break;
            }
            // The loop uses continue, not break, so cells further on are still checked.
            if (toScreenY(cells[tb].y - bossPhase2) < -33) {
                continue;
            }
            // Cells with any of the 0xfff01 bits, or bit 2 outside difficulty 3, are drawn by
            // renderVehicle instead.
            if ((cells[tb].flags & 0xfff01) == 0 && ((cells[tb].flags & 2) != 2 || difficulty == 3)) {
                if ((cells[tb].flags & 0x8000000) == 134217728) {
                    int ix = toScreenX(cells[tb].x) - (cameraX >> 11 >> 1);
                    int iy = toScreenY(cells[tb].y - bossPhase2);
                    drawFrame(remapSprite(67), ix, iy, 20, 0);
                    int ix2 = toScreenX(cells[tb].x) + (cameraX >> 11 >> 1);
                    drawFrame(remapSprite(68), ix2 + curX, iy, 24, 0);
                } else if ((cells[tb].flags & 0x10000000) == 268435456) {
                    int ix = toScreenX(cells[tb].x) - (cameraX >> 11 >> 1);
                    int iy = toScreenY(cells[tb].y - bossPhase2);
                    drawFrame(remapSprite(69), ix, iy, 20, 0);
                    int ix2 = toScreenX(cells[tb].x) + (cameraX >> 11 >> 1);
                    drawFrame(remapSprite(70), ix2 + curX, iy, 24, 0);
                } else if ((cells[tb].flags & 0x20000000) == 536870912) {
                    int ix = toScreenX(cells[tb].x) - (cameraX >> 11 >> 1);
                    int iy = toScreenY(cells[tb].y - bossPhase2);
                    drawFrame(remapSprite(71), ix, iy, 20, 0);
                    int ix2 = toScreenX(cells[tb].x) + (cameraX >> 11 >> 1);
                    drawFrame(remapSprite(72), ix2 + curX, iy, 24, 0);
                } else if ((cells[tb].flags & 0x4000000) == 67108864) {
                    int ix = toScreenX(cells[tb].x) - (cameraX >> 11 >> 1);
                    int iy = toScreenY(cells[tb].y - bossPhase2);
                    drawFrame(remapSprite(62), ix, iy, 20, 0);
                    int ix2 = ix + 11;
                    drawRepeatedTile(remapSprite(63), ix2, iy, halfWidth);
                    int ix3 = ix2 + halfWidth;
                    drawFrame(remapSprite(64), ix3, iy, 20, 0);
                    int ix4 = ix3 + 12;
                    drawRepeatedTile(remapSprite(65), ix4, iy, halfWidth);
                    drawFrame(remapSprite(66), ix4 + halfWidth + curX, iy, 20, 0);
                } else if ((cells[tb].flags & 2) == 2 && difficulty == 3) {
                    int ix = toScreenX(cells[tb].x) - (cameraX >> 11 >> 1);
                    int iy = toScreenY(cells[tb].y - bossPhase2);
                    drawFrame(301, ix, iy, 20, 0);
                    int ix2 = ix + 7;
                    drawRepeatedTile(302, ix2, iy, halfWidth);
                    int ix3 = ix2 + halfWidth;
                    drawFrame(303, ix3, iy, 20, 0);
                    int ix4 = ix3 + 12;
                    drawRepeatedTile(304, ix4, iy, halfWidth);
                    drawFrame(305, ix4 + halfWidth + curX, iy, 20, 0);
                }
            } else {
                renderVehicle(tb);
            }
        }
        // The overlay pass walks from the tail back to the head, so cells nearer the head are
        // drawn last, on top.
        for (int s2 = (enemyTail - 1 + 120) % 120; s2 >= enemyHead - 120; s2--) {
            int tb = enemyHead >= enemyTail && s2 < 0 ? s2 + 120 : s2;
            if (tb == enemyHead - 1 || tb == 120) {
                break;
            }
            if ((cells[tb].flags & 0x10) != 0) {
                int ix5 = toScreenX(cells[tb].x + cells[tb].param);
                int iy2 = toScreenY(cells[tb].y - bossPhase2);
                if (difficulty == 1) {
                    drawFrame(270, ix5, iy2, 33, 0);
                } else {
                    drawFrame(remapSprite(111), ix5, iy2, 33, 0);
                }
            }
            if ((cells[tb].flags & 0x20) != 0) {
                int ix5 = toScreenX(cells[tb].x + cells[tb].param);
                int iy2 = toScreenY(cells[tb].y - bossPhase2);
                drawFrame(remapSprite(121), ix5, iy2, 33, 0);
            }
            if ((cells[tb].flags & 8) != 0) {
                int ix5 = toScreenX(cells[tb].x + cells[tb].param);
                int iy2 = toScreenY(cells[tb].y - bossPhase2) + 3;
                drawFrame(remapSprite(106), ix5, iy2, 33, 0);
            } else if ((cells[tb].flags & 0x40) != 0) {
                int ix5 = toScreenX(cells[tb].x + cells[tb].param);
                int iy2 = toScreenY(cells[tb].y - bossPhase2) + 3;
                drawFrame(remapSprite(107), ix5, iy2, 33, 0);
            }
            if ((cells[tb].flags & 0x80) != 0) {
                int ix5 = toScreenX(cells[tb].x + cells[tb].param);
                int iy2 = toScreenY(cells[tb].y - bossPhase2);
                drawFrame(remapSprite(125), ix5, iy2, 33, 0);
            }
            if ((cells[tb].flags & 0x100000) != 0) {
                int ix5 = toScreenX(cells[tb].x + cells[tb].param);
                int iy2 = toScreenY(cells[tb].y - bossPhase2);
                if (difficulty == 1) {
                    drawFrame(271, ix5, iy2, 33, 0);
                } else {
                    drawFrame(remapSprite(129), ix5, iy2, 33, 0);
                }
            }
            if ((cells[tb].flags & 0x200000) != 0) {
                int ix5 = toScreenX(cells[tb].x);
                int iy2 = toScreenY(cells[tb].y - bossPhase2) + 1;
                if (cells[tb].param == 1) {
                    drawFrame(remapSprite(108), ix5, iy2, 33, 0);
                } else if (cells[tb].param == 3) {
                    drawFrame(remapSprite(110), ix5, iy2, 33, 0);
                } else {
                    drawFrame(remapSprite(109), ix5, iy2, 33, 0);
                }
            }
            if ((cells[tb].flags & 0x400000) != 0) {
                drawFrame(547, toScreenX(cells[tb].x), toScreenY(cells[tb].y - bossPhase2), 33, 0);
            }
        }
    }

    private static void renderVehicle(int tb) {
        int monsterWidth = cameraX >> 11;
        int seg1 = 24;
        int seg2 = 25;
        int seg3 = 26;
        // Checks run in order, so 5, which needs bit 4 and bit 1 together, wins over every other
        // state.
        if ((cells[tb].flags & 5) == 5) {
            seg1 = 73;
            seg2 = 74;
            seg3 = 75;
        } else if ((cells[tb].flags & 2) == 2) {
            seg1 = 76;
            seg2 = 77;
            seg3 = 78;
        } else if ((cells[tb].flags & 0x100) == 256) {
            seg1 = 82;
            seg2 = 83;
            seg3 = 84;
        } else if ((cells[tb].flags & 0x200) == 512) {
            seg1 = 85;
            seg2 = 86;
            seg3 = 87;
        } else if ((cells[tb].flags & 0x400) == 1024) {
            seg1 = 88;
            seg2 = 89;
            seg3 = 90;
        } else if ((cells[tb].flags & 0x800) == 2048) {
            seg1 = 91;
            seg2 = 92;
            seg3 = 93;
        } else if ((cells[tb].flags & 0x1000) == 4096) {
            seg1 = 94;
            seg2 = 95;
            seg3 = 96;
        } else if ((cells[tb].flags & 0x2000) == 8192) {
            seg1 = 97;
            seg2 = 98;
            seg3 = 99;
        } else if ((cells[tb].flags & 0x4000) == 16384) {
            seg1 = 100;
            seg2 = 101;
            seg3 = 102;
        } else if ((cells[tb].flags & 0x8000) == 32768) {
            seg1 = 103;
            seg2 = 104;
            seg3 = 105;
        } else if ((cells[tb].flags & 0x10000) == 65536 || (cells[tb].flags & 0x20000) == 131072
                || (cells[tb].flags & 0x40000) == 262144 || (cells[tb].flags & 0x80000) == 524288) {
            seg1 = 79;
            seg2 = 80;
            seg3 = 81;
        }
        // If the end caps are wider than the camera, overflow is negative and pulls the right cap
        // left so it overlaps.
        int middleWidth = monsterWidth - frameWidth(remapSprite(seg1)) - frameWidth(remapSprite(seg3));
        int overflow = 0;
        if (middleWidth < 0) {
            overflow = middleWidth;
            middleWidth = 0;
        }
        int ix3 = toScreenX(cells[tb].x) - (cameraX >> 11 >> 1);
        int iy = toScreenY(cells[tb].y - bossPhase2);
        drawFrame(remapSprite(seg1), ix3, iy, 20, 0);
        int ix4 = ix3 + frameWidth(remapSprite(seg1));
        drawRepeatedTile(remapSprite(seg2), ix4, iy, middleWidth);
        drawFrame(remapSprite(seg3), ix4 + (middleWidth + overflow), iy, 20, 0);
    }

    /**
     * Draws frame repeatedly from left to right
     */
    private static void drawRepeatedTile(int tile, int x, int y, int tileWidth) {
        // frameWidth(tile) must be above zero. Otherwise the division below throws, even for a
        // tileWidth of 0.
        int frameW = frameWidth(tile);
        int tileHeight = frameHeight(tile);

        if (tileWidth >= frameW) {
            // For example, frame width 16 and tileWidth 40 draw two full copies and leave 8 for
            // the clipped part.
            int repeatFullCount = tileWidth / frameW;
            for (int i = 0; i < repeatFullCount; i++) {
                drawFrame(remapSprite(tile), x, y, 20, 0);
                x += frameW;
                tileWidth -= frameW;
            }
        }

        // draw the remaining part clipped to the leftover width
        if (tileWidth > 0) {
            // 20 equals Graphics.TOP | Graphics.LEFT. The anchor is turned into a top-left point
            // so the clip can be set from it.
            int left = x - anchorX(20, tileWidth);
            int top = y - anchorY(20, tileHeight);
            // The leftover piece is drawn only if it overlaps the screen. The clip is the
            // intersection of the leftover rectangle with the clipX3/clipY3 region.
            if (left < screenWidth && top < screenHeight && left + tileWidth >= 0 && top + tileHeight >= 0) {
                int clipLeft = left;
                int clipTop = top;
                int clipRight = left + tileWidth;
                int clipBottom = top + tileHeight;
                if (clipLeft < clipX3) {
                    clipLeft = clipX3;
                }
                if (clipTop < clipY3) {
                    clipTop = clipY3;
                }
                if (clipRight > clipWidth2 + clipX3) {
                    clipRight = clipWidth2 + clipX3;
                }
                if (clipBottom > clipHeight2 + clipY3) {
                    clipBottom = clipHeight2 + clipY3;
                }
                graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                drawFrame(tile, left, top, 0, 0);
                resetClip();
            }
        }
    }

    private static void resetParticles2() {
        particleCount = 0;
        cloudDrift = 0;
        // cloudSkip -1 means no entry is waiting to be removed.
        cloudSkip = -1;
    }

    private static void updateParticles() {
        for (int i2 = 0; i2 < particleCount; i2++) {
            int ix = toScreenX(cloudSprites[i2].x);
            int iy = toScreenY(cloudSprites[i2].y - bossPhase2);
            if (difficulty == 4 && cloudSprites[i2].speedX > 819200) {
                drawFrame(546, ix, iy, 3, 0);
            } else if (difficulty == 4 && cloudSprites[i2].speedX < -819200) {
                drawFrame(545, ix, iy, 3, 0);
            } else {
                drawFrame(remapSprite(164), ix, iy, 3, 0);
            }
        }
        if (cloudSkip != -1) {
            // Fields are copied down rather than swapping objects, so each slot keeps its own
            // Decal.
            for (int i22 = cloudSkip; i22 < particleCount - 1; i22++) {
                cloudSprites[i22].x = cloudSprites[i22 + 1].x;
                cloudSprites[i22].y = cloudSprites[i22 + 1].y;
                cloudSprites[i22].speedX = cloudSprites[i22 + 1].speedX;
                cloudSprites[i22].tag = cloudSprites[i22 + 1].tag;
            }
            particleCount--;
            cloudSkip = -1;
            // activeSprite2 must be a valid block index whenever cloudSkip is set. It is cleared
            // to -1 afterwards.
            if (blocks[activeSprite2].state == 11) {
                blocks[activeSprite2].state = 31;
            } else if (blocks[activeSprite2].state == 22 && blocks[activeSprite2].charges > 0) {
                blocks[activeSprite2].charges--;
                blocks[activeSprite2].mode = 1;
            } else if (blocks[activeSprite2].state == 26 && blocks[activeSprite2].hits > 0) {
                blocks[activeSprite2].hits--;
                blocks[activeSprite2].step = 0;
            } else {
                blocks[activeSprite2].state = 32;
            }
            activeSprite2 = -1;
        }
    }
}
