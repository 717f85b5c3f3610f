import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 游戏关卡。
 * 这个类包含渲染和游戏主循环
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] framePosition;
    private static boolean loaded;
    private static byte[] trnsTag = "tRNS".getBytes(); // PNG transparency chunk tag
    private static byte[] imageData = new byte[64814]; //图像数据
    private static int dataIndex;
    public static int screenWidth;
    public static int screenHeight;
    private static int clipX3;
    private static int clipY3;
    private static int clipWidth2;
    private static int clipHeight2;
    private static int animTick2; // animation timer
    private static int posX;
    private static int posY;
    private static int tickCount;
    private static byte[] flagBytes;
    private static boolean soundOn;
    private static boolean pauseFlag;
    private static int pointerX;
    private static boolean airborne;
    private static int[] slotValues = new int[8];
    private static int frameIndex;
    private static int frameTimer;
    private static int stepCount;
    private static int stepTimer;
    private static boolean musicOn;
    private static boolean vibrateOn;
    private static int friction;
    private static int drag;
    private static int trackWidth;
    private static int accelCap;
    private static int spriteWidth;
    private static int spriteHeight;
    private static int goalY;
    private static int difficulty;
    private static short[] enemyY;
    private static boolean canSpawnFast;
    /**
     * Ring of 30 blocks between blockCount and blockMax.
     */
    private static Block[] blocks;
    private static int blockCount;
    private static int blockMax;
    private static int cloudY2;
    private static int ballVelocity;
    private static int ballPosY;
    private static int ballOffset;
    private static int ballY;
    private static boolean facingLeft;
    private static int launchOffsetY;
    private static int activeFlags;
    private static int effectTimer;
    private static boolean inverted;
    private static int hiScore;
    private static int hiLevel;
    private static int cooldownA;
    private static int cooldownB;
    private static int cooldownC;
    private static int effectPhaseA;
    private static int effectBaseX;
    private static int enemyHead;
    private static int enemyTail;
    private static int bodyWidth;
    private static int hiRain;
    private static boolean eventsPending;
    /**
     * Ring of 120 event rows between enemyHead and enemyTail.
     */
    private static Cell[] cells;
    private static int particleCount;
    private static int cloudDrift;
    /**
     * Up to 10 entries are used, counted by particleCount.
     */
    private static Decal[] cloudSprites;
    private static int sideMargin;
    private static int cameraOffset; //相机位置
    private static boolean awaitingResult;
    private static boolean paused;

    private static void drawHud() {
        // effectBaseX follows the ball while it moves the way it faces. Facing flips only after
        // the ball travels 11000 the other way from there, so small moves don't flip it. Turning
        // left also needs airborne.
        if (ballVelocity < 0 && facingLeft || ballVelocity >= 0 && !facingLeft) {
            effectBaseX = ballOffset;
        }

        if (ballOffset - effectBaseX >= 11000) {
            facingLeft = false;
        }

        if (ballOffset - effectBaseX < -11000 && airborne) {
            facingLeft = true;
        }

        int bodyY = toScreenY(ballY);
        // With flag 1024 a negative ballY is drawn mirrored and capped at drag. For example, ballY
        // -500 with drag 300 draws at toScreenY(300).
        if (ballY < 0 && (activeFlags & 1024) != 0) {
            if (-ballY > drag) {
                bodyY = toScreenY(drag);
            } else {
                bodyY = toScreenY(0 - ballY);
            }
        }

        int bodyFrame = 29;
        if ((activeFlags & 0x4000) != 0) {
            bodyFrame = effectTimer / 409;
            bodyFrame += 29;
            // Parsed as (46 - height) >> 1, this raises the frame by half its shortfall from 46. A
            // 30-tall frame moves up 8.
            bodyY -= 46 - frameHeight(bodyFrame) >> 1;
        }
        if ((activeFlags & 32768) != 0) {
            bodyFrame = 31;
            bodyY -= 46 - frameHeight(31) >> 1;
        }
        if ((activeFlags & 0x100) != 0) {
            bodyFrame = effectTimer / 204;
            bodyFrame += 29;
            bodyY -= 46 - frameHeight(bodyFrame) >> 1;
        }
        if ((activeFlags & 512) != 0) {
            bodyFrame = 31;
            bodyY -= 46 - frameHeight(31) >> 1;
        }

        int topY = bodyY;
        int sparkOffset;
        if (facingLeft) {
            sparkOffset = -4;
        } else {
            sparkOffset = 5;
        }
        if (canAddObject() && airborne) {
            sparkOffset = -4;
        }
        if ((activeFlags & 4096) != 0) {
            int sparkFrame = nextRandom() % 2;
            sparkFrame += 126;
            drawFrame(remapSprite(sparkFrame), toScreenX(ballOffset) + sparkOffset, bodyY - 23, 0x0003, 0);
        } else if ((activeFlags & 0x2000) != 0) {
            int sparkFrame = nextRandom() % 4;
            sparkFrame += 126;
            // Frames 126 to 129 are drawn only up to 128, so about one tick in four shows no
            // spark.
            if (sparkFrame <= 128) {
                drawFrame(remapSprite(sparkFrame), toScreenX(ballOffset) + sparkOffset, bodyY - 23, 0x0003, 0);
            }
        }

        int gaugeY = bodyY - getSpriteOffset(5);
        int bodyX;
        if (canAddObject() && airborne) {
            bodyX = toScreenX(ballOffset);
            if (ballPosY > friction) {
                bodyY -= 3;
                drawFrame(remapSprite(56), bodyX, bodyY, 0x0021, 0);
            } else {
                drawFrame(remapSprite(57), bodyX, bodyY, 0x0021, 0);
            }
            topY -= 39;
            drawFrame(remapSprite(58), bodyX, topY, 0x0021, 0);
            if ((activeFlags & 0x20000) != 0) {
                // The gauge stage depends on distance below goalY in whole units of 2048: within
                // 40, 80, 100, or else the lowest frame.
                if (ballPosY >= goalY - 81920) {
                    drawFrame(remapSprite(137), bodyX, gaugeY, 0x0011, 0);
                } else if (ballPosY >= goalY - 163840) {
                    drawFrame(remapSprite(136), bodyX, gaugeY, 0x0011, 0);
                } else if (ballPosY >= goalY - 204800) {
                    drawFrame(remapSprite(135), bodyX, gaugeY, 0x0011, 0);
                } else {
                    drawFrame(remapSprite(134), bodyX, gaugeY, 0x0011, 0);
                }
            }
        } else {
            int flip = 0;
            if ((activeFlags & 0x100000) != 0) {
                if (facingLeft) {
                    flip = 4;
                }
                int shakeX = 0;
                int shakeY = 0;
                int drillFrame;
                // The drill has three stages by effectTimer, each cycling three frames every 16
                // ticks. The middle stage always shakes up to 2 pixels; the last stage shakes only
                // when nextRandom() % 4 is 3.
                if (effectTimer > 6281) {
                    drillFrame = (effectTimer >> 4) % 3 + 552 + 3;
                    if (nextRandom() % 4 > 2) {
                        shakeX = nextRandom() % 5 - 2;
                        shakeY = nextRandom() % 5 - 2;
                    }
                } else if (effectTimer > 3241) {
                    drillFrame = (effectTimer >> 4) % 3 + 552;
                    shakeX = nextRandom() % 5 - 2;
                    shakeY = nextRandom() % 5 - 2;
                } else {
                    drillFrame = (effectTimer >> 4) % 3 + 552 - 3;
                }
                bodyX = toScreenX(ballOffset);
                drawFrame(548, bodyX + shakeX, bodyY - 104 + shakeY, 0x0011, flip);
                // The -104 and +104 cancel, so the drill sits at bodyY with frame 548 104 pixels
                // above it.
                drawFrame(drillFrame, bodyX + shakeX, bodyY - 104 + shakeY + 104, 0x0011, flip);
            } else {
                if (facingLeft) {
                    bodyX = toScreenX(ballOffset) - 8;
                } else {
                    bodyX = toScreenX(ballOffset) + 8;
                    flip = 4;
                }
                if ((activeFlags & 0x200000) != 0) {
                    int partnerFlip = 0;
                    if (!inverted) {
                        partnerFlip = 4;
                    }
                    drawFrame(547, toScreenX(hiScore), toScreenY(hiLevel - cameraOffset), 0x0003, partnerFlip);
                }
                if ((activeFlags & 0x4000) != 0) {
                    bodyY = cloudY2;
                }
                if (ballPosY > friction) {
                    bodyY -= 5;
                    drawFrame(remapSprite(32), bodyX, bodyY, 0x0021, flip);
                } else {
                    drawFrame(remapSprite(bodyFrame), bodyX, bodyY, 0x0021, flip);
                }

                if ((activeFlags & 0x20000) != 0) {
                    int anchor = 24;
                    int gaugeX = bodyX + 8 + getSpriteOffset(2);
                    if (facingLeft) {
                        anchor = 20;
                        gaugeX = bodyX - 8 - getSpriteOffset(2);
                    }
                    if (ballPosY >= goalY - 81920) {
                        drawFrame(remapSprite(132), gaugeX, gaugeY, anchor, flip);
                    } else if (ballPosY >= goalY - 163840) {
                        drawFrame(remapSprite(131), gaugeX, gaugeY, anchor, flip);
                    } else if (ballPosY >= goalY - 204800) {
                        drawFrame(remapSprite(130), gaugeX, gaugeY, anchor, flip);
                    } else {
                        drawFrame(remapSprite(129), gaugeX, gaugeY, anchor, flip);
                    }
                }

                topY -= 46;
            }
        }

        if ((activeFlags & 0x800) != 0) {
            // Alternates frames 59 and 60 every 64 animation ticks.
            int shieldFrame = (animTick2 >> 6) % 2 + 59;
            int shieldOffset = -8;
            int shieldFlip = 4;
            if (facingLeft) {
                shieldOffset = 8;
                shieldFlip = 0;
            }
            drawFrame(remapSprite(shieldFrame), bodyX + shieldOffset, topY, 0x0003, shieldFlip);
        }

        if ((activeFlags & 7) != 0) {
            int baseX = bodyX;
            int sideFlip = 4;
            int sideX;
            if (facingLeft) {
                sideX = baseX + (31 + getSpriteOffset(1));
                sideFlip = 0;
            } else {
                sideX = baseX - (31 + getSpriteOffset(1));
            }
            int sideY = toScreenY(ballY) + 5 - 46;
            int sideFrame;
            if ((activeFlags & 1) == 1 && effectTimer > 61) {
                sideFrame = animTick2 % 3 + 112;
            } else if ((activeFlags & 4) == 4 && effectTimer > 102) {
                sideFrame = animTick2 % 3 + 118;
            } else {
                sideFrame = animTick2 % 3 + 115;
            }
            drawFrame(remapSprite(sideFrame), sideX, sideY, 0x0011, sideFlip);
        }

        if ((activeFlags & 8) != 0) {
            int phase = 4;
            if (inverted) {
                phase = 0;
            }
            drawFrame(remapSprite(120), toScreenX(hiScore), toScreenY(hiLevel), 0x0011, phase);
        }

        if ((activeFlags & 0x70) != 0) {
            int headY = topY - getSpriteOffset(4);
            int baseX = bodyX;
            int headFlip = 4;
            int headX;
            if (facingLeft) {
                headX = baseX + (8 + getSpriteOffset(3));
                headFlip = 0;
            } else {
                headX = baseX - (8 + getSpriteOffset(3));
            }
            drawFrame(remapSprite(animTick2 % 3 + 122), headX, headY, 0x0021, headFlip);
        }

        if ((activeFlags & 0x80) != 0) {
            drawFrame(remapSprite(121), toScreenX(hiScore), toScreenY(hiLevel), 0x0021, 0);
        }

        if ((activeFlags & 0x40000) != 0) {
            int phase = 4;
            int anchor = 24;
            if (inverted) {
                anchor = 4;
                phase = 0;
            }
            drawFrame(remapSprite(129), toScreenX(hiScore), toScreenY(hiLevel), anchor, phase);
        }

        // cover everything outside the area around the player
        if (difficulty == 2 && !awaitingResult && airborne && !paused) {
            // 167 is the half-size of the visible window. Frame 443 is drawn once per corner with
            // matching anchors and transforms, so every 167 here must change together.
            int centerX = toScreenX(ballOffset);
            int centerY = bodyY - 11;
            drawFrame(443, centerX, centerY, 0x0028, 0);
            drawFrame(443, centerX, centerY, 0x0018, 5);
            drawFrame(443, centerX, centerY, 0x0024, 4);
            drawFrame(443, centerX, centerY, 0x0014, 2);
            // The left and right strips are tiled outward from the window edges in 90-pixel steps
            // over the full height.
            for (int tileX = centerX - 167; tileX > 0; tileX -= 90) {
                for (int tileY = 0; tileY < screenHeight; tileY += 90) {
                    drawFrame(444, tileX, tileY, 0x0018, 0);
                }
            }
            for (int tileX = centerX + 167; tileX < screenWidth; tileX += 90) {
                for (int tileY = 0; tileY < screenHeight; tileY += 90) {
                    drawFrame(444, tileX, tileY, 0x0014, 0);
                }
            }

            // The clip is saved and restored so the strips above and below the window stay within
            // its column. When the window touches the screen top or bottom, that strip's height is
            // zero or negative and its loop draws nothing.
            int savedClipX = clipX3;
            int savedClipY = clipY3;
            int savedClipWidth = clipWidth2;
            int savedClipHeight = clipHeight2;
            setClip(centerX - 167, 0, 334, centerY - 167);
            for (int tileX = centerX - 167; tileX < centerX + 167; tileX += 90) {
                for (int tileY = 0; tileY < centerY - 167; tileY += 90) {
                    drawFrame(444, tileX, tileY, 0x0014, 0);
                }
            }

            setClip(centerX - 167, centerY + 167, 334, screenHeight - centerY - 167);
            for (int tileX = centerX - 167; tileX < centerX + 167; tileX += 90) {
                for (int tileY = centerY + 167; tileY < screenHeight; tileY += 90) {
                    drawFrame(444, tileX, tileY, 0x0014, 0);
                }
            }

            setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }


    private static void scheduleSound(boolean flag) {
        // Any of these effect bits blocks a new launch.
        if ((activeFlags & 0x194d77) != 0) {
            return;
        }
        int speedX = 0;
        byte launchType = flagBytes[3];
        boolean found = false;

        if (launchType == 0) {
            // aim at the nearest block above the ball
            if (blockCount != blockMax) {
                int targetX = 0;
                int targetY = 0;
                // Iterates the block ring of 30 from blockCount to blockMax, subtracting 30 once
                // the index passes the end of a wrapped ring.
                for (int index = blockCount; index < blockMax + 30; index++) {
                    int slot;
                    if (blockCount < blockMax) {
                        slot = index;
                    } else if (index < 30) {
                        slot = index;
                    } else {
                        slot = index - 30;
                    }
                    if (slot == blockMax) {
                        break;
                    }
                    // Type 4 and type 32 blocks are never aimed at.
                    if (blocks[slot].type == 4 || blocks[slot].type == 0x20) {
                        continue;
                    }

                    // Only blocks above the ball and not past accelCap count, compared
                    // camera-relative.
                    if (blocks[slot].y - cameraOffset <= ballY || blocks[slot].y - cameraOffset >= accelCap) {
                        continue;
                    }

                    targetX = blocks[slot].x;

                    targetY = blocks[slot].y - cameraOffset;
                    if (blocks[slot].type == 5) {
                        targetY += fixedDiv(126976, spriteHeight);
                    }
                    if (targetY >= ballY) {
                        found = true;
                        break;
                    }
                    targetX = 0;
                    targetY = 0;
                }

                if (found) {
                    // Horizontal speed is dx times 2457600 / dy, so at vertical speed 2457600 the
                    // shot reaches targetX as it reaches targetY. For example, dy 204800 and dx
                    // 20480 give 12 * 20480 = 245760, a tenth of the vertical speed.
                    speedX = 2457600 / (targetY - ballY - launchOffsetY);
                    speedX = (targetX - ballOffset) * speedX;
                }
            }
            if (speedX == 0) {
                int step;
                // Redraws until step is not -1, 0 or 1. This rules out division by zero and the
                // steepest sideways speeds; step 5 gives 491520.
                for (step = nextRandom() % 20 - 10; step == 0 || step == 1 || step == -1; step = nextRandom() % 20 - 10) {
                }

                speedX = 2457600 / step;
            }
        } else if (launchType == 1) {
            speedX = 0;
        } else {
            speedX = 0;
            if (flag) {
                // Pointer distance from screen centre as a fraction with 11 bits, reaching 2048 at
                // the screen edge. For example, width 240 and pointerX 180 give 1024, half of
                // 2457600 sideways.
                int rest = pointerX - (screenWidth >> 1);
                speedX = fixedMul(2457600, (rest << 11) / (screenWidth >> 1));
            }
        }

        int startX = ballOffset;
        int startY = ballY + launchOffsetY;

        if (particleCount < 0) {
            particleCount = 0;
        }

        // At most 10 shots exist at once. When all 10 are in use, nothing launches.
        if (particleCount < 10) {
            cloudSprites[particleCount].x = startX;
            cloudSprites[particleCount].y = startY + cameraOffset;
            cloudSprites[particleCount].vx = speedX;
            // Difficulties 1 and 3 fire in an arc: 2355200 upward against gravity -6553600. vx is
            // scaled by 2355200 / 2457600 to keep the aim angle, and aimed shots are boosted by
            // 2457/2048, about 1.2.
            if (difficulty == 1 || difficulty == 3) {
                cloudSprites[particleCount].accelY = -6553600;
                cloudSprites[particleCount].vy = 2355200;
                cloudSprites[particleCount].vx = fixedMul(cloudSprites[particleCount].vx, fixedDiv(2355200, 2457600));
                if (found) {
                    cloudSprites[particleCount].vy = fixedMul(2457, cloudSprites[particleCount].vy);
                    cloudSprites[particleCount].vx = fixedMul(2457, cloudSprites[particleCount].vx);
                }
            } else {
                cloudSprites[particleCount].vy = 2457600;
                cloudSprites[particleCount].accelY = 0;
            }
            particleCount++;
            cloudDrift = 0;
        }

        // Both branches draw exactly one random number, so the random sequence advances the same
        // way on every difficulty.
        if (difficulty == 1 || difficulty == 3) {
            if (nextRandom() % 2 == 0) ;
        } else {
            nextRandom();
        }
    }

    private static boolean hasActiveEffect() {
        return ((activeFlags & 0x3000c7) != 0) || ((activeFlags & 0x20) != 0 && effectTimer > 1536);
    }

    private static void resetEventQueues() {
        enemyHead = 0;
        enemyTail = 0;

        clearFlagsArray();
        eventsPending = false;
    }

    private static void pushEvent(int x, int position, int flags, int speed, int offset) {
        // snap the position to whole rows
        position = fixedDiv(fixedMul(position, spriteHeight) >> 11 << 11, spriteHeight);

        cells[enemyTail].x = x;
        cells[enemyTail].y = position;

        cells[enemyTail].flags = flags;

        cells[enemyTail].state = 0;

        cells[enemyTail].speed = speed;

        cells[enemyTail].offset = offset;
        enemyTail++;
        // The cell ring holds 120 entries and is empty when enemyTail equals enemyHead.
        while (enemyTail >= 120) {
            enemyTail -= 120;
        }
    }


    private static void updateEvents() {
        // eventsPending limits the trim to one run per effect. resetEventQueues clears it.
        if (hasActiveEffect() && !eventsPending) {
            eventsPending = true;
            int cutY = 0;
            int index = enemyTail - 1;
            if (index < 0) {
                index += 120;
            }
            // Walks back from the newest cell toward enemyHead, adding 120 to negative indices
            // when the ring has wrapped. The first cell within accelCap of the camera becomes the
            // newest cell, and every cell after it is dropped.
            while (index >= enemyHead - 120) {
                int slot;
                if (enemyHead < enemyTail) {
                    slot = index;
                } else if (index < 0) {
                    slot = index + 120;
                } else {
                    slot = index;
                }

                if (slot == enemyHead - 1 || slot == 120) {
                    break;
                }
                if (cells[slot].y - cameraOffset <= accelCap) {
                    if (enemyTail != (slot + 1 + 120) % 120) {
                        enemyTail = (slot + 1 + 120) % 120;
                        cutY = cells[slot].y;
                    }

                    break;
                }
                index--;
            }
            if (cutY != 0) {
                // Blocks beyond accelCap get type 32, which the aiming loop in scheduleSound
                // skips, so dropped rows stop being launch targets. This runs only when the tail
                // actually moved and the kept cell's y is nonzero.
                for (int blockIndex = (blockMax - 1 + 30) % 30; blockIndex >= blockCount - 30; blockIndex--) {
                    int slot;
                    if (blockCount < blockMax) {
                        slot = blockIndex;
                    } else if (blockIndex < 0) {
                        slot = blockIndex + 30;
                    } else {
                        slot = blockIndex;
                    }
                    if (slot == blockCount - 1 || slot == 30) {
                        break;
                    }
                    if (blocks[slot].y - cameraOffset <= accelCap) continue;
                    blocks[slot].type = 32;
                }
            }
        }

        int last = enemyTail - 1;
        if (last < 0) {
            last += 120;
        }

        // An empty ring is seeded with a first row at 61440, which is row 30.
        int lastY = cells[last].y;
        if (enemyTail == enemyHead) {
            lastY = 61440;
            pushEvent(0x50000, lastY, 1, 0, 0);
        }


        // Past row 3000 (6144000), with a 1 in 20 chance and none of the blocking effects,
        // spawnChunk runs.
        if (lastY > 6144000 && lastY - cameraOffset < accelCap && nextRandom() % 20 == 10 && (activeFlags & 0x100007) == 0 && (!hasActiveEffect() || !eventsPending)) {
            spawnChunk();
        }

        generateEvents(true, accelCap - lastY + cameraOffset);
    }

    private static void generateEvents(boolean flag, int distance) {
        if (distance < 0) {
            return;
        }


        int last = enemyTail - 1;
        if (last < 0) {
            last += 120;
        }
        int rowY = cells[last].y;
        int rowFlags = cells[last].flags;
        if (enemyTail == enemyHead) {
            rowY = 0;
            rowFlags = 1;
        }
        int startY = rowY;
        int nextY;
        int nextFlags;

        // Rows keep being added until three things hold: the requested distance is covered, the
        // accelCap line below the camera is passed, and the newest row has none of the 0x3c000000
        // bits. So the ring never ends on such a row.
        for (; rowY - startY < distance || (rowFlags & 0x3c000000) != 0 || rowY - cameraOffset < accelCap; rowY = nextY, rowFlags = nextFlags) {
            int row = rowY >> 11;

            nextFlags = 1;
            int speed = 0;
            int offset = 0;

            // About one row in five gets 0x4000000. Two in a row never happen, because the
            // previous row must be free of the 0x3c000000 bits.
            if (nextRandom() % 5 == 0 && (rowFlags & 0x3c000000) == 0) {
                nextFlags = 0x4000000;
            }

            boolean moving = false;


            // Moving rows start after row 5500, with a chance in percent of row / 400, for example
            // 20% at row 8000.
            if (row > 5500 && nextRandom() % 100 < row / 400) {
                moving = true;
            }


            if (moving) {

                int span = fixedDiv(screenWidth - (sideMargin >> 11 << 1) << 11, trackWidth);
                // Speed grows with a random step and with camera height, is multiplied by 60, and
                // is capped at 0x4b000 (150 whole units) before span converts it to track units.
                int maxSpeed = 1024 + nextRandom() % 10 * 102 + fixedDiv(cameraOffset, 61440000);
                maxSpeed *= 60;
                if (maxSpeed > 0x4b000) {
                    maxSpeed = 0x4b000;
                }
                speed = fixedMul(maxSpeed, span);

                nextFlags |= 4;
            }
            int halfBody = bodyWidth >> 1;
            // Keeps the whole body on the track: x runs from halfBody up to trackWidth - bodyWidth
            // + halfBody, exclusive.
            int x = nextRandom() % (trackWidth - bodyWidth);
            x += halfBody;

            // The gap is 25 rows plus a random part that widens with height. At row 1500 the
            // modulus is 11, giving 25 to 35; at row 0 it is always 25.
            int gap = 25 + nextRandom() % ((row + 150) / 150);
            if (gap > 90) {
                gap = 90;
            }
            if ((rowFlags & 0x3c000000) != 0 && gap > 50) {
                gap = 50;
            }
            // extra room after a special row
            if ((rowFlags & 0x700038) != 0 && (rowFlags & 0x3c000000) == 0) {
                gap += 15;
                int extra = 30 + nextRandom() % ((row + 50) / 50);
                // The +10 for 0x10 comes before the cap of 70 and the +104 for 0x400000 after it,
                // so that row's gap can grow by 15 + 174.
                if ((rowFlags & 0x10) != 0) {
                    extra += 10;
                }
                if (extra > 70) {
                    extra = 70;
                }
                if ((rowFlags & 0x400000) != 0) {
                    extra += 104;
                }
                gap += extra;
            }
            boolean faster = false;
            if ((activeFlags & 0x20) != 0 && effectTimer > 2901 || (activeFlags & 4) != 0 && effectTimer > 1792 || (activeFlags & 0x100000) != 0 && effectTimer > 5652) {

                faster = true;
            }
            // Halving comes before the hiRain floor, so even during these effects gaps stay at
            // least hiRain unless the previous row is a 0x3c000000 row.
            if (faster) {
                gap >>= 1;
            }
            if (gap < hiRain && (rowFlags & 0x3c000000) == 0) {
                gap = hiRain;
            }
            int nextRow = (rowY >> 11) + gap;
            nextY = nextRow << 11;

            if ((nextFlags & 0x3c000000) == 0) {
                int margin = fixedDiv(34816, spriteWidth);

                // This happens only on difficulty 4. effectPhaseA caps the 0x400000 and 0x10 rows
                // together at three, and zeroing cooldownC blocks this branch until cooldownC is
                // set again.
                if (difficulty == 4 && effectPhaseA < 3 && cooldownC < row && cooldownC != 0 && nextRandom() % 10 == 1 && (activeFlags & 0x77) == 0 && (nextFlags & 4) == 0) {

                    nextFlags |= 0x400000;
                    cooldownC = 0;
                    effectPhaseA++;
                    int edge = 3 * bodyWidth >> 1;
                    if (x < edge) {
                        // Keeps x at least one and a half body widths from either track edge.
                        x = edge;
                    } else if (x > trackWidth - edge) {
                        x = trackWidth - edge;
                    }
                } else if (effectPhaseA < 3 && cooldownB < row && (activeFlags & 0x100077) == 0) {


                    nextFlags |= 0x10;


                    effectPhaseA++;


                    // The next 0x10 row comes 10000 to 19999 rows later.
                    cooldownB += 10000 + nextRandom() % 10000;


                    int range = (bodyWidth - fixedDiv(49152, spriteWidth)) - margin;

                    // The offset is centred on the body within half of range either way. range is
                    // the body width less the item width and margin.
                    offset = nextRandom() % range - (range >> 1);
                } else if (cooldownA < row && canSpawnFast) {
                    // While an effect runs, the 0x20 row is skipped but its schedule still moves
                    // forward.
                    if ((activeFlags & 0x100077) != 0) {

                        cooldownA += 10000 + nextRandom() % 10000;
                    } else {
                        nextFlags |= 0x20;


                        cooldownA += 10000 + nextRandom() % 10000;


                        int range = (bodyWidth - fixedDiv(65536, spriteWidth)) - margin;

                        offset = nextRandom() % range - (range >> 1);
                    }
                } else if (nextRandom() % 100 > 90 && flag) {

                    if (nextRandom() % 5 == 1) {
                        nextFlags |= 0x200000;
                        // A 0x200000 row pushes back by 556 each cooldown due within 556 rows, so
                        // those kinds don't follow it at once.
                        if (cooldownA - nextRow < 556) {
                            cooldownA += 556;
                        }
                        if (cooldownB - nextRow < 556) {
                            cooldownB += 556;
                        }
                        if (cooldownC - nextRow < 556 && cooldownC != 0) {
                            cooldownC += 556;
                        }
                    } else {
                        nextFlags |= 8;
                        int range = bodyWidth - margin - margin;
                        offset = nextRandom() % range - (range >> 1);
                    }
                }
            }
            pushEvent(x, nextY, nextFlags, speed, offset);
        }
    }
}
