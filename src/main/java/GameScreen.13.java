import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static int[] table;
    private static boolean enabled;
    private static int state;
    public static int screenHeight;
    private static int subState;
    private static int frame;
    private static int tick;
    private static int menuIndex;
    private static int selection;
    private static int loadProgress;
    private static byte[] flagBytes;
    private static boolean paused;
    private static boolean visible;
    private static int offsetX;
    private static int offsetY;
    private static String[] labels = new String[111];
    private static ByteArrayInputStream resourceStream;
    private static boolean accelerometerEnabled;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean assetsReady = false;
    private static boolean keyPressed;
    private static boolean keyReleased;
    private static boolean repaintNeeded;
    private static int score;
    private static int highScore;
    private static int level;
    private static boolean dying;
    private static boolean gameOver;
    private static int cursorX;
    private static int cursorY;
    private static int scrollOffset;
    private static int textOffset;
    private static int textLines;
    private static int pageCount;
    private static int pageIndex;
    private static int normalGravity;
    private static int minBounce;
    private static int bounceVelocity;
    private static int holdTime;
    private static int riseTime;
    private static int launchTime;
    private static int scrollLimitY;
    private static int trackWidth;
    private static int fieldHeight;
    private static int scaleX;
    private static int scaleY;
    private static int highBounceVelocity;
    private static int[] counters;
    private static int lastResetTick;
    private static int difficulty;
    private static short[] lookupTable;
    private static boolean canSpawnFast;
    private static boolean hasEnemies;
    private static Actor[] actors;
    private static boolean actorsActive;
    private static int actorCount;
    private static int actorMax;
    private static Block[] blocks;
    private static int blockHead;
    private static int blockTail;
    private static int targetBlock;
    private static int lastHitBlock;
    private static int ballScreenY;
    private static int ballAx;
    private static int ballVy;
    private static int ballVx;
    private static int gravity;
    private static int ballX;
    /**
     * ballY is relative to the view: 0 is the bottom edge and values grow upward, so a negative
     * ballVy means falling.
     */
    private static int ballY;
    private static int snapX;
    private static int snapY;
    private static boolean facingLeft;
    private static int playerWidth;
    private static int playerHeight;
    /**
     * Bit roles as used here: 10 falling out, 16 finishing, 8 then 9 grabbed by a kind 4 block, 14
     * then 15 landing on a kind 5 block, 0 to 3 and 4 to 7 timed launch chains, 12 then 13 boost,
     * 11 bounced off a block underside, 17 super bounce, 20 captured by a cell.
     */
    private static int activeFlags;
    private static int effectTimer;
    private static boolean effectFacingLeft;
    private static int effectX;
    private static int effectY;
    private static int effectVx;
    private static int effectVy;
    private static int effectAx;
    private static int effectAy;
    private static int boostTimer;
    private static int superBounceCount;
    private static int cellHead;
    private static int cellTail;
    private static int cellWidth;
    private static int cellHeight;
    private static Cell[] cells;
    private static int particleCount;
    private static int particleTime;
    private static int skippedParticle;
    private static Particle[] particles;
    private static boolean highlighted;
    private static boolean tipsEnabled;
    private static short tipIndex;
    private static boolean levelActive;
    private static int tickAccum;
    private static int scrollY;
    private static int baseRow;
    private static boolean fallStarted;
    private static int fallOffset;
    private static boolean awaitingResult;
    private static boolean roundEnded;
    private static boolean hudVisible;
    private static boolean blockApproaching;
    private static boolean specialBlockApproaching;

    // Moves particles, the ball and the launched effect for one frame and advances the timed effect states.
    private static void updatePhysics(int fixedDt)
    {
        if (awaitingResult)
        {
            return;
        }
        int dt = 11;

        // Advance particles with Euler integration and remove particles that leave the scrolling region.
        for (int i = 0; i < particleCount; ++i)
        {
            // The skipped particle does not move this frame but is still checked for removal
            // below.
            if (i == skippedParticle)
            {
                continue;
            }
            particles[i].x += fixedMul(dt, particles[i].vx);
            particles[i].vy += fixedMul(dt, particles[i].ay);
            particles[i].y += fixedMul(dt, particles[i].vy);
        }
        particleTime += dt;

        // Walks backward so that shifting later particles down into slot j never skips one not yet
        // tested; the order of the rest is kept.
        for (int j = particleCount - 1; j >= 0; --j)
        {
            // A particle stays while it is inside the view vertically and within 0..trackWidth
            // horizontally; the edge values themselves are kept.
            if (particles[j].y - scrollY > fieldHeight || particles[j].y - scrollY < 0 ||
                particles[j].x > trackWidth || particles[j].x < 0)
            {
                for (int k = j; k < particleCount - 1; ++k)
                {
                    particles[k].x = particles[k + 1].x;
                    particles[k].y = particles[k + 1].y;
                    particles[k].vx = particles[k + 1].vx;
                    particles[k].vy = particles[k + 1].vy;
                }
                --particleCount;
            }
        }

        // While finishing or falling out, only gravity moves the ball.
        if (0 != (activeFlags & ((1 << 16) | (1 << 10))) && 0 == (activeFlags & ((1 << 15) | (1 << 14) | (1 << 9) | (1 << 8))))
        {
            ballVy += fixedMul(gravity, dt);
            // Keeps ballVy at or above minBounce, which bounds how fast the ball can fall.
            if (ballVy < minBounce)
            {
                ballVy = minBounce;
            }
            ballY += fixedMul(ballVy, dt);
            if ((activeFlags & (1 << 16)) != 0)
            {
                // No return after finishRound, so a set bit 10 is still handled below in the same
                // frame.
                if (effectTimer > 1269)
                {
                    finishRound();
                }
            }
            if ((activeFlags & (1 << 10)) != 0)
            {
                // After 1751 the fall becomes the finishing state: bit 10 gives way to bit 16, the
                // launched effects (bits 7, 21, 3, 18) are dropped and the ball is parked at
                // scrollLimitY. Returning skips this frame's scroll.
                if (effectTimer > 1751)
                {
                    clearEffectFlag(1 << 10);
                    setEffectFlag(1 << 16);
                    clearEffectFlag(1 << 7);
                    clearEffectFlag(1 << 21);
                    clearEffectFlag(1 << 3);
                    clearEffectFlag(1 << 18);
                    ballY = scrollLimitY;
                    fallOffset = 0;
                    return;
                }

                // One-time setup of a fall: fallStarted blocks repeats until resetLevel clears it,
                // and highlighted skips it. From -983040 at 13200 per frame, fallOffset passes
                // zero after 75 frames.
                if (!fallStarted && !highlighted)
                {
                    fallStarted = true;
                    drawHighScoreTable();
                    dying = false;
                    fallOffset = -983040;
                }

                // The view and fallOffset move by the same amount each frame; only fallOffset is
                // capped, at screenHeight << 11 scaled by scaleY.
                scrollY -= 13200;
                fallOffset += 13200;

                {
                    int maxOffset = fixedDiv(screenHeight << 11, scaleY);

                    if (fallOffset > maxOffset)
                    {
                        fallOffset = maxOffset;
                    }
                }
                return;
            }
        }
        else
        {
            updateParticles(dt);

            ballVy += fixedMul(gravity, dt);
            if (ballVy < minBounce)
            {
                ballVy = minBounce;
            }

            ballY += fixedMul(ballVy, dt);

            // Below the bottom with nothing to bounce on, the ball starts falling out.
            if (ballY < 0)
            {
                // && short-circuits: checkCollisions runs here only when none of bits 20, 15, 14,
                // 9, 8 is set, and a cell bounce (true) keeps the ball in play instead of starting
                // the fall.
                if ((activeFlags & ((1 << 20) | (1 << 15) | (1 << 14) | (1 << 9) | (1 << 8))) == 0 && !checkCollisions())
                {
                    incrementStat(16);
                    setEffectFlag(1 << 10);

                    // Drops cells below the view bottom from the head only; the loop stops at the
                    // first cell still on screen.
                    while (cellHead != cellTail)
                    {
                        if (cells[cellHead].y - scrollY < 0)
                        {
                            ++cellHead;
                            if (cellHead >= 120)
                            {
                                cellHead -= 120;
                            }
                        }
                        else
                        {
                            break;
                        }
                    }

                    while (blockHead != blockTail)
                    {
                        // Blocks are kept until a full fieldHeight below the view, while cells go
                        // as soon as they leave the bottom.
                        if (blocks[blockHead].y - scrollY < -fieldHeight)
                        {
                            ++blockHead;
                            if (blockHead >= 30)
                            {
                                blockHead -= 30;
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                    return;
                }
            }

            // Scroll the world when the ball passes the limit; the scrolled amount also shifts the launched effect.
            int adjustment = 0;
            // Example: ballY = scrollLimitY + 500 adds 500 to scrollY and puts the ball back at
            // the limit. The same 500 is taken off effectY below so the effect keeps its place in
            // the world.
            if (ballY > scrollLimitY)
            {
                adjustment = ballY - scrollLimitY;
                scrollY += adjustment;
                ballY = scrollLimitY;
                baseRow = scrollY >> 11;
            }

            // Bits 0, 1, 2 form a chain ending in bit 3; each stage waits for effectTimer to pass
            // 2048 and sets gravity for the next.
            if ((activeFlags & (1 << 0)) != 0 && effectTimer > 2048)
            {
                clearEffectFlag(1 << 0);
                setEffectFlag(1 << 1);
                gravity = 0;
            }

            if ((activeFlags & (1 << 1)) != 0 && effectTimer > 2048)
            {
                clearEffectFlag(1 << 1);
                setEffectFlag(1 << 2);
                gravity = -884736;
            }

            if ((activeFlags & (1 << 2)) != 0 && effectTimer > 2048)
            {
                clearEffectFlag(1 << 2);
                setEffectFlag(1 << 3);
                gravity = -normalGravity;
                effectFacingLeft = facingLeft;
                // The effect starts on the side opposite the facing direction, and its velocity
                // and acceleration have opposite signs, so its sideways drift slows down.
                int launchOffset = fixedDiv(62464, scaleX);

                if (facingLeft)
                {
                    effectX = ballX + launchOffset;
                }
                else
                {
                    effectX = ballX - launchOffset;
                }

                // With a positive scaleY the negative constant puts the effect above the ball.
                int launchHeight = fixedDiv(-83968, scaleY);
                effectY = ballY - launchHeight;
                effectVy = ballVy;
                effectAy = -3686400;
                effectFacingLeft = facingLeft;
                if (!facingLeft)
                {
                    effectVx = -46080;
                    effectAx = 46080;
                }
                else
                {
                    effectVx = 46080;
                    effectAx = -46080;
                }
            }

            if ((activeFlags & (1 << 3)) != 0)
            {
                effectVy += fixedMul(effectAy, dt);
                // The effect's fall speed is capped at -614400, and it is dropped once it goes
                // below the view bottom.
                if (effectVy < -614400)
                {
                    effectVy = -614400;
                }

                effectY += fixedMul(effectVy, dt);
                effectY -= adjustment;

                if (effectY < 0)
                {
                    clearEffectFlag(1 << 3);
                }

                effectVx += fixedMul(effectAx, dt);
                effectX += fixedMul(effectVx, dt);
            }

            // Bits 4, 5, 6 form the second chain ending in bit 7, timed by holdTime, riseTime and
            // launchTime instead of a fixed 2048.
            if ((activeFlags & (1 << 4)) != 0 && effectTimer > holdTime)
            {
                clearEffectFlag(1 << 4);
                setEffectFlag(1 << 5);
                gravity = 0;
            }

            if ((activeFlags & (1 << 5)) != 0 && effectTimer > riseTime)
            {
                clearEffectFlag(1 << 5);
                setEffectFlag(1 << 6);
                gravity = -737280;
            }

            if ((activeFlags & (1 << 6)) != 0 && effectTimer > launchTime)
            {
                clearEffectFlag(1 << 6);
                setEffectFlag(1 << 7);
                gravity = -normalGravity;
                effectFacingLeft = facingLeft;
                // Compared with bit 3, this effect starts closer to the ball, moves sideways eight
                // times faster (368640 against 46080) and gets 245760 extra upward speed.
                int launchOffset = fixedDiv(14336, scaleX);

                if (facingLeft)
                {
                    effectX = ballX + launchOffset;
                    effectVx = -368640;
                    effectAx = 368640;
                }
                else
                {
                    effectX = ballX - launchOffset;
                    effectVx = 368640;
                    effectAx = -368640;
                }
                int launchHeight = fixedDiv(-83968, scaleY);
                effectY = ballY - launchHeight;
                effectVy = ballVy + 245760;
                effectAy = -3686400;
            }

            if ((activeFlags & (1 << 7)) != 0)
            {
                effectVy += fixedMul(effectAy, dt);
                if (effectVy < -614400)
                {
                    effectVy = -614400;
                }

                effectY += fixedMul(effectVy, dt);
                effectY -= adjustment;

                if (effectY < 0)
                {
                    clearEffectFlag(1 << 7);
                }

                effectVx += fixedMul(effectAx, dt);
                effectX += fixedMul(effectVx, dt);
            }

            if ((activeFlags & (1 << 18)) != 0)
            {
                effectVy += fixedMul(effectAy, dt);
                if (effectVy < -614400)
                {
                    effectVy = -614400;
                }

                effectY += fixedMul(effectVy, dt);
                effectY -= adjustment;

                if (effectY < 0)
                {
                    clearEffectFlag(1 << 18);
                }

                effectVx += fixedMul(effectAx, dt);
                effectX += fixedMul(effectVx, dt);
            }

            // While bit 12 or 13 is set, checkCollisions skips the landing and bounce-off handling
            // of blocks hit from below.
            if ((activeFlags & (1 << 12)) != 0 && boostTimer > 8533)
            {
                clearEffectFlag(1 << 12);
                setEffectFlag(1 << 13);
            }

            if ((activeFlags & (1 << 13)) != 0 && boostTimer > 4096)
            {
                clearEffectFlag(1 << 13);
            }

            // Slide the ball from its snap position onto the target block.
            if ((activeFlags & (1 << 8)) != 0)
            {
                if (effectTimer > 409)
                {
                    clearEffectFlag(1 << 8);
                    setEffectFlag(1 << 9);
                }
                else
                {
                    int shift = 16384;
                    if (facingLeft)
                    {
                        shift = -16384;
                    }
                    int dx = snapX - blocks[targetBlock].x + shift;
                    int stepX = effectTimer * dx / 409;
                    ballX = snapX - stepX;
                    int targetY = blocks[targetBlock].y - scrollY - (playerHeight >> 1);
                    int dy = snapY - targetY;
                    int stepY = effectTimer * dy / 409;
                    ballY = snapY - stepY;
                }
            }

            // Same slide over 819 ticks, but the vertical part moves ballScreenY in screen units
            // instead of ballY.
            if ((activeFlags & (1 << 14)) != 0)
            {
                if (effectTimer > 819)
                {
                    clearEffectFlag(1 << 14);
                    setEffectFlag(1 << 15);
                }
                else
                {
                    int shift = 16384;
                    if (facingLeft)
                    {
                        shift = -16384;
                    }
                    int dx = snapX - blocks[targetBlock].x + shift;
                    int stepX = effectTimer * dx / 819;
                    ballX = snapX - stepX;
                    int targetScreenY = toScreenY(blocks[targetBlock].y - scrollY) - (45 - getSpriteOffset(6)) + 34;
                    int startScreenY = toScreenY(snapY);
                    ballScreenY = startScreenY + effectTimer * (targetScreenY - startScreenY) / 819;
                }
            }

            // Bits 9 and 15 follow the two slides: the ball is held still until effectTimer passes
            // 1000, then the round ends.
            if ((activeFlags & ((1 << 15) | (1 << 9))) != 0)
            {
                if (effectTimer > 1000)
                {
                    finishRound();
                    return;
                }
                ballAx = 0;
                ballVy = 0;
            }
        }
    }

    // Tests the ball against the blocks and cells in view; returns true when a cell made the ball bounce.
    private static boolean checkCollisions()
    {
        // No hits while waiting for the result or in the finishing, falling out, settling or
        // bounced-off states.
        if (awaitingResult || (activeFlags & ((1 << 16) | (1 << 15) | (1 << 11) | (1 << 10) | (1 << 9))) != 0)
        {
            return false;
        }

        // Blocks are kept in a ring buffer of 30 entries.
        for (int j = blockHead; j < blockTail + 30; ++j)
        {
            int p;
            if (blockHead < blockTail)
            {
                p = j;
            }
            else
            {
                if (j < 30)
                {
                    p = j;
                }
                else
                {
                    p = j - 30;
                }
            }
            if (p == blockTail)
            {
                break;
            }

            int bx = blocks[p].x;
            int by = blocks[p].y - scrollY;
            // A kind 4 block with any of these bits set falls to the else branch, where the switch
            // default skips it. On a grab ballVy is set to the vertical gap between the ball
            // centre and the block.
            if (blocks[p].kind == 4 && (activeFlags & ((1 << 20) | (1 << 8) | (1 << 6) | (1 << 5) | (1 << 4) | (1 << 2) | (1 << 1) | (1 << 0))) == 0)
            {
                int left = bx - fixedDiv(44032, scaleX) - (playerWidth >> 1);
                int right = bx + fixedDiv(44032, scaleX) + (playerWidth >> 1);
                int top = by - fixedDiv(44032, scaleY) - playerHeight;
                int bottom = by + fixedDiv(44032, scaleY);
                if (ballX >= left && ballX <= right && ballY >= top && ballY <= bottom)
                {
                    snapX = ballX;
                    snapY = ballY;
                    setEffectFlag(1 << 8);
                    incrementStat(19);
                    targetBlock = p;
                    ballVx = 0;
                    gravity = 0;
                    ballAx = 0;
                    ballVy = -(ballY + scrollY + (playerHeight >> 1) - blocks[p].y);
                    markHit();
                }
            }
            else
            {
                int w;
                int h;
                switch (blocks[p].kind)
                {
                    // Kinds 5 and 26 move the box up from the block position, by a fixed amount or
                    // by its own height.
                    case 5:
                        w = fixedDiv(79872, scaleX);
                        h = fixedDiv(34816, scaleY);
                        by += fixedDiv(126976, scaleY);
                        break;

                    case 7:
                        w = fixedDiv(55296, scaleX);
                        h = fixedDiv(50176, scaleY);
                        break;

                    case 8:
                        w = fixedDiv(47104, scaleX);
                        h = fixedDiv(35840, scaleY);
                        break;

                    case 9:
                        w = fixedDiv(37888, scaleX);
                        h = fixedDiv(50176, scaleY);
                        break;

                    case 10:
                        w = fixedDiv(82944, scaleX);
                        h = fixedDiv(47104, scaleY);
                        break;

                    case 11:
                    case 30:
                        w = fixedDiv(86016, scaleX);
                        h = fixedDiv(62464, scaleY);
                        break;

                    case 22:
                        w = fixedDiv(67584, scaleX);
                        h = fixedDiv(92160, scaleY);
                        break;

                    case 26:
                        w = fixedDiv(93184, scaleX);
                        h = fixedDiv(31744, scaleY);
                        by += h;
                        break;

                    // Every other kind, including 32 for blocks already hit, has no box.
                    default:
                        continue;
                }
                // Shrink the box by a sixteenth on each axis.
                w -= (w >> 4);
                h -= (h >> 4);

                if (findObjectAt(bx, by, w << 1, h << 1))
                {
                    boolean firstHit = false;
                    // Only the first contact with a block counts; it counts again only after
                    // another block was hit in between.
                    if (lastHitBlock != p)
                    {
                        lastHitBlock = p;
                        firstHit = true;
                    }
                    // Kind 11 never scores a hit.
                    if (blocks[p].kind != 11)
                    {
                        if (firstHit)
                        {
                            markHit();
                            if (blocks[p].kind != 5)
                            {
                                incrementStat(6);
                                if (difficulty == 1)
                                {
                                }
                            }
                            else
                            {
                                incrementStat(8);
                            }
                        }
                    }
                }
                else if ((activeFlags & ((1 << 4) | (1 << 5) | (1 << 6))) != 0)
                {
                    int reach = h + fixedDiv(77824, scaleY);
                    int left = bx - w;
                    int right = bx + w;
                    int top = by - reach - (playerHeight >> 1);
                    int bottom = by + reach - (playerHeight >> 1);

                    if (ballX >= left && ballX <= right && ballY >= top && ballY <= bottom && blocks[p].bounceOffset >= 0)
                    {
                        blocks[p].kind = 32;
                        markHit();
                    }
                }
                else if ((activeFlags & ((1 << 20) | (1 << 2) | (1 << 1) | (1 << 0))) == 0)
                {
                    // Kind 5 is tested here with a taller box at its unmoved y instead of the one
                    // from the switch.
                    if (blocks[p].kind == 5)
                    {
                        by = blocks[p].y - scrollY;
                        w = fixedDiv(82944, scaleX);
                        h = fixedDiv(126976, scaleY);
                    }

                    int reach = w + (playerWidth >> 1);
                    int left = bx - reach;
                    int right = bx + reach;
                    int top = by - h - (playerHeight >> 1);
                    int bottom = by + h - (playerHeight >> 1);

                    if (ballX >= left && ballX <= right && ballY >= top && ballY <= bottom && blocks[p].bounceOffset >= 0)
                    {
                        // Hitting a block from below: an ordinary block reverses ballVx and sets
                        // bit 11, which stops all further collision tests; kind 5 starts the bit
                        // 14 slide.
                        if (ballVy >= 0 && (activeFlags & ((1 << 12) | (1 << 13))) == 0)
                        {
                            if (blocks[p].kind != 5)
                            {
                                setEffectFlag(1 << 11);
                                ballVy = 0;
                                ballVx = -ballVx;
                                markHit();
                                incrementStat(17);
                            }
                            else
                            {
                                // Counts stat 18 only when the slide starts, not on every frame it
                                // is touched.
                                if ((activeFlags & (1 << 14)) == 0)
                                {
                                    incrementStat(18);
                                }

                                setEffectFlag(1 << 14);
                                markHit();

                                snapX = ballX;
                                snapY = ballY;

                                targetBlock = p;
                                ballAx = 0;
                                ballVy = 0;
                                ballVx = 0;
                                gravity = 0;
                            }
                        }
                        else if (ballVy < 0)
                        {
                            // The negative bounceOffset keeps this block out of hit tests until it
                            // is back at zero or above.
                            blocks[p].bounceOffset = -1105920;
                            ballVy = 1433600;
                            markHit();

                            if (blocks[p].kind == 5)
                            {
                                incrementStat(9);
                            }
                            else
                            {
                                incrementStat(7);
                            }
                        }
                    }
                    else if (blocks[p].y - scrollY < ((fieldHeight << 2) - fieldHeight) >> 1 && blocks[p].y - scrollY > 0 &&
                             blocks[p].kind != 4 && blocks[p].kind != 32)
                    {
                        if (blocks[p].kind == 5 && !specialBlockApproaching)
                        {
                            specialBlockApproaching = true;
                        }
                        if (blocks[p].kind != 5 && !blockApproaching)
                        {
                            blockApproaching = true;
                        }
                    }
                }
            }
        }

        // Cells are kept in a ring buffer of 120 entries.
        for (int k = cellHead; k < cellTail + 120; ++k)
        {
            int i;
            if (cellHead < cellTail)
            {
                i = k;
            }
            else
            {
                if (k < 120)
                {
                    i = k;
                }
                else
                {
                    i = k - 120;
                }
            }
            // Same walk as for blocks; head equal to tail means no cells.
            if (i == cellTail)
            {
                break;
            }

            int cx = cells[i].x;
            int cy = cells[i].y - scrollY;
            int flags = cells[i].flags;
            // The top edge lies at least fixedDiv(30720, scaleY) below cy, even for thin cells.
            int minHeight = fixedDiv(30720, scaleY);
            int top = cy - (minHeight > cellHeight ? minHeight : cellHeight);
            int left = cx - (cellWidth >> 1) - (playerWidth >> 1);
            int right = cx + (cellWidth >> 1) + (playerWidth >> 1);

            // Special cells are tested in this order and only the first matching bit applies. Bits
            // 3, 20, 21 need a falling ball; 22, 4, 5, 7 catch it either way.
            if ((flags & (1 << 3)) != 0)
            {
                int hitLeft = cx + cells[i].offsetX - fixedDiv(17408, scaleX) - (playerWidth >> 1);
                int hitRight = cx + cells[i].offsetX + fixedDiv(17408, scaleX) + (playerWidth >> 1);
                int hitTop = top;
                int hitBottom = cy + fixedDiv(26624, scaleY);
                if (ballVy < 0 && ballX >= hitLeft && ballX <= hitRight && ballY >= hitTop && ballY <= hitBottom)
                {
                    ballY = cy + fixedDiv(55296, scaleY);
                    ballVy = highBounceVelocity;
                    gravity = -normalGravity;
                    cells[i].flags &= ~(1 << 3);
                    cells[i].flags |= 1 << 6;
                    incrementStat(10);

                    return true;
                }
            }
            else if ((flags & (1 << 20)) != 0)
            {
                int hitLeft = cx + cells[i].offsetX - fixedDiv(27648, scaleX) - (playerWidth >> 1);
                int hitRight = cx + cells[i].offsetX + fixedDiv(27648, scaleX) + (playerWidth >> 1);
                int hitTop = cy;
                int hitBottom = cy + fixedDiv(43008, scaleY);
                if (ballVy < 0 && ballX >= hitLeft && ballX <= hitRight && ballY >= hitTop && ballY <= hitBottom)
                {
                    ballY = cy + fixedDiv(6144, scaleY);
                    ballVy = highBounceVelocity;
                    gravity = -normalGravity;
                    cells[i].flags &= ~(1 << 20);

                    // Bit 17 turns the following plain landings into high bounces, each one
                    // lowering superBounceCount.
                    activeFlags |= 1 << 17;

                    superBounceCount = 4;
                    incrementStat(10);
                    return true;
                }
            }
            else if ((flags & (1 << 21)) != 0)
            {
                int hitLeft = cx + cells[i].offsetX - fixedDiv(36864, scaleX) - (playerWidth >> 1);
                int hitRight = cx + cells[i].offsetX + fixedDiv(36864, scaleX) + (playerWidth >> 1);
                int hitTop = cy;
                int hitBottom = cy + fixedDiv(36864, scaleY);
                if (ballVy < 0 && ballX >= hitLeft && ballX <= hitRight && ballY >= hitTop && ballY <= hitBottom)
                {
                    ballY = cy + fixedDiv(18432, scaleY);
                    ballVy = 2048000;
                    gravity = -normalGravity;
                    cells[i].offsetX = 1;
                    cells[i].stateTick = 0;
                    activeFlags |= 1 << 19;
                    effectFacingLeft = facingLeft;

                    incrementStat(10);
                    return true;
                }
            }
            else if ((flags & (1 << 22)) != 0 && (activeFlags & ((1 << 6) | (1 << 5) | (1 << 4) | (1 << 2) | (1 << 1) | (1 << 0))) == 0)
            {
                int hitLeft = cx + cells[i].offsetX - fixedDiv(71680, scaleX) - (playerWidth >> 1);
                int hitRight = cx + cells[i].offsetX + fixedDiv(71680, scaleX) + (playerWidth >> 1);
                int hitTop = cy;
                int hitBottom = cy + fixedDiv(212992, scaleY);
                if (ballX >= hitLeft && ballX <= hitRight && ballY >= hitTop && ballY <= hitBottom)
                {
                    ballY = cy;
                    ballX = cx;
                    ballVy = 0;
                    // The ball is pinned to the cell centre with upward gravity, and boost,
                    // bounce-off, falling and finishing bits are cleared.
                    gravity = 1253376;

                    cells[i].stateTick = 0;

                    setEffectFlag(1 << 20);
                    activeFlags &= ~((1 << 12) | (1 << 13));
                    activeFlags &= ~((1 << 16) | (1 << 11) | (1 << 10));

                    cells[i].flags &= ~(1 << 22);
                    return true;
                }
            }
            else if ((flags & (1 << 4)) != 0 && (activeFlags & ((1 << 20) | (1 << 6) | (1 << 5) | (1 << 4) | (1 << 2) | (1 << 1) | (1 << 0))) == 0)
            {
                int hitLeft = cx + cells[i].offsetX - fixedDiv(24576, scaleX) - (playerWidth >> 1);
                int hitRight = cx + cells[i].offsetX + fixedDiv(24576, scaleX) + (playerWidth >> 1);
                int hitTop = cy - playerHeight;
                int hitBottom = cy + fixedDiv(73728, scaleY);
                if (ballX >= hitLeft && ballX <= hitRight && ballY >= hitTop && ballY <= hitBottom)
                {
                    ballVy = 1105920;
                    gravity = 1253376;
                    cells[i].flags &= ~(1 << 4);
                    setEffectFlag(1 << 0);
                    incrementStat(14);
                    return true;
                }
            }
            else if ((flags & (1 << 5)) != 0 && (activeFlags & ((1 << 20) | (1 << 6) | (1 << 5) | (1 << 4) | (1 << 2) | (1 << 1) | (1 << 0))) == 0)
            {
                int hitLeft = cx + cells[i].offsetX - fixedDiv(32768, scaleX) - (playerWidth >> 1);
                int hitRight = cx + cells[i].offsetX + fixedDiv(32768, scaleX) + (playerWidth >> 1);
                int hitTop = cy - playerHeight;
                int hitBottom = cy + fixedDiv(55296, scaleY);
                if (ballX >= hitLeft && ballX <= hitRight && ballY >= hitTop && ballY <= hitBottom)
                {
                    cells[i].flags &= ~(1 << 5);
                    setEffectFlag(1 << 4);
                    incrementStat(15);
                    if (ballVy > 0)
                    {
                        // No return here or for bit 7, so the plain landing test below can still
                        // apply to the same cell in this frame.
                        gravity = fixedDiv(1228800 - ballVy, 2730);
                    }
                    else
                    {
                        ballVy = 245760;
                        gravity = 737280;
                    }
                }
            }
            else if ((flags & (1 << 7)) != 0 && (activeFlags & (1 << 20)) == 0)
            {
                int hitLeft = cx + cells[i].offsetX - fixedDiv(36864, scaleX) - (playerWidth >> 1);
                int hitRight = cx + cells[i].offsetX + fixedDiv(36864, scaleX) + (playerWidth >> 1);
                int hitTop = cy - playerHeight;
                int hitBottom = cy + fixedDiv(71680, scaleY);
                if (ballX >= hitLeft && ballX <= hitRight && ballY >= hitTop && ballY <= hitBottom)
                {
                    cells[i].flags &= ~(1 << 7);
                    setEffectFlag(1 << 12);
                }
            }

            // During a super bounce the landing zone is raised by fixedDiv(28672, scaleY).
            if ((activeFlags & (1 << 17)) != 0)
            {
                int lift = fixedDiv(28672, scaleY);

                top += lift;
                cy += lift;
            }

            // Cells with flags up to (1 << 26) + 4 = 67108868 can be landed on. Below 1 << 26 the
            // ball bounces; from 1 << 26 up to that limit the cell breaks and the ball keeps
            // falling. A special cell whose own test above missed also reaches this check.
            if (flags <= (1 << 26) + 4 && ballVy < 0
                    && ballX >= left
                    && ballX <= right
                    && ballY >= top
                    && ballY <= cy)
            {
                if (flags < (1 << 26))
                {
                    if ((activeFlags & (1 << 17)) != 0)
                    {
                        ballY = cy - fixedDiv(20480, scaleY);
                        ballVy = highBounceVelocity;

                        superBounceCount--;
                    }
                    else
                    {
                        ballY = cy - fixedDiv(10240, scaleY);
                        ballVy = bounceVelocity;

                        if (flags == 2)
                        {
                            // 1 << 30 is above the landing limit, so a cell with flags exactly 2
                            // gives one bounce and is never landed on again.
                            cells[i].flags = (1 << 30);
                        }
                    }
                    gravity = -normalGravity;
                    incrementStat(10);

                    return true;
                }
                else
                {
                    // Only bit 2 survives, and 1 << 27 is also above the landing limit, so a
                    // broken cell is not landed on again.
                    int keep = cells[i].flags & (1 << 2);

                    cells[i].flags = (1 << 27) | keep;
                    cells[i].stateTick = tick;
                }
            }
        }

        return false;
    }

    private static void readFlags()
    {
        tipsEnabled = (flagBytes[4] == 1); // Pull the boolean field out of the stored flag array.

    }

    private static void showMessage()
    {
        String message;

        ++tipIndex;
        if (1 == tipIndex)
        {
            // tipIndex is raised before the test, so the first call shows labels 104 and 106 on
            // two lines.
            message = new StringBuffer().append(labels[104]).append("\n").append(labels[106]).toString();
        }
        else if (2 == tipIndex)
        {
            message = labels[105];
        }
        else if (3 == tipIndex)
        {
            message = labels[107];
        }
        else
        {
            // From the fourth call on, tips are turned off; tipIndex is not reset here.
            resetBanner();
            tipsEnabled = false;
            return;
        }

        showBanner(message, 1010, 108, (short) 1);
    }

    // ── Round lifecycle ────────────────────────────────────────────────────
    // Resets per-level state and spawns the actors for the current mode.
    private static void resetLevel()
    {
        resetEventQueues();
        resetParticles();

        levelActive = false;
        scrollY = 0;
        baseRow = 0;
        hudVisible = false;
        roundEnded = false;
        resetBackground();

        tickAccum = 0;
        resetParticles2();

        blockApproaching = false;
        specialBlockApproaching = false;

        // Modes 1 and 3 turn off fast spawning; modes 1, 3 and 4 have no enemies.
        difficulty = flagBytes[5];
        if (difficulty == 1 || difficulty == 3)
        {
            canSpawnFast = false;
        }
        else
        {
            canSpawnFast = true;
        }

        if (difficulty == 4 || difficulty == 3 || difficulty == 1)
        {
            hasEnemies = false;
        }
        else
        {
            hasEnemies = true;
        }

        actorsActive = true;
        actorMax = 0;
        switch (difficulty)
        {
            case 1:
                // Foes start at a random height within one screen above the view bottom; with
                // screenHeight 320 the raw value is 0..319, shifted by 11 and scaled by scaleY.
                for (int i = 0; i < 60; ++i)
                {
                    spawnFoe(i);

                    int v = fixedDiv(nextRandom() % screenHeight << 11, scaleY);

                    actors[i].y = v + scrollY;
                }
                break;

            case 3:
                actorCount = 0;
                for (int i = 0; i < actorCount; ++i)
                {
                    spawnFlyer(i);

                    int v = fixedDiv(nextRandom() % screenHeight << 11, scaleY);

                    actors[i].y = v + scrollY;
                }
                break;

            case 4:
                spawnBonus();
                break;

            default:
                actorsActive = false;
                break;
        }

        if (!highlighted)
        {
            // The counter reset needs counters to exist and is skipped while highlighted.
            if (counters != null)
            {
                counters[12] = 0;
                lastResetTick = tick;
            }
        }
        // Cleared so the next fall runs its one-time setup again.
        fallStarted = false;
    }

    private static void restartGame()
    {
        resetLevel(); // Reload the objects for the current mode.

        // Clearing this lets updatePhysics and checkCollisions run again after the level was
        // rebuilt.
        awaitingResult = false;
        fallStarted = false;
        fallOffset = 0;
        reset();
        if (accelerometerEnabled)
        {
            openAccelerometer();
        }
    }
}
