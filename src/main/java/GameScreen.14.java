import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] crcTable;
    private static int crc;
    private static boolean crcTableReady;
    private static byte[] plteType = "PLTE".getBytes();
    private static byte[] trnsType = "tRNS".getBytes();
    private static byte[] iendType = "IEND".getBytes();
    private static byte[] idatType = "IDAT".getBytes();
    private static boolean paletteReady = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[64814];
    private static int imageLength;
    private static int imagePosition;
    private static int paletteLength;
    public static int screenWidth;
    public static int screenHeight;
    private static int loadStep;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static int currentState = -1;
    private static int nextState;
    private static int screenTime;
    private static int frameDelta;
    private static int lastFrameTime;
    private static int frameCount;
    private static int frameRate;
    private static int lastKeyCode;
    private static int keyRepeat;
    private static byte[] settings;
    private static short[] frameFlags;
    private static int[] resourceIndex;
    private static boolean soundOn;
    private static boolean menuActive;
    private static int pointerAction;
    private static int pointerX;
    private static int pointerY;
    public static int tiltReading;
    private static String[] texts = new String[111];
    private static boolean pointerDown;
    private static boolean[] keyStates = new boolean[20];
    private static Graphics graphics;
    private static boolean inGame;
    private static boolean gameVisible;
    private static boolean repaintNeeded;
    private static boolean gameLoaded;
    private static boolean vibrationOn = false;
    private static boolean dialogShown;
    private static boolean menuLocked;
    private static boolean menuHasSelection;
    private static int[] menuItems = new int[5];
    private static int menuIndex;
    private static int menuScroll;
    private static int menuFirst;
    private static int menuCount;
    private static boolean menuWraps;
    private static int menuWidth;
    private static boolean menuDirty;
    private static int levelNumber;
    private static int highScore;
    private static int lastScore;
    private static int runCount;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static int bannerX;
    private static int bannerY;
    private static int bannerWidth;
    private static int bannerHeight;
    private static short[] sineTable;
    private static int viewWidth;
    private static int viewHeight;
    private static int steerAccel;
    private static int brakeAccel;
    private static int gravity;
    private static int maxSpeedX;
    private static int landingSpeed;
    private static int worldWidth;
    private static int worldHeight;
    private static int scaleX;
    private static int scaleY;
    private static boolean messageShown;
    private static short messageKind;
    private static int[] scoreTable;
    private static int sceneType;
    private static short[] stripeData;
    private static short[] stripeOffsets;
    private static boolean[] stripeFlags;
    private static ScenePoint[] scenePoints;
    private static boolean showSceneBack;
    private static boolean showSceneFront;
    private static AmbientObject[] ambientObjects;
    private static boolean ambientActive;
    private static int visibleFlyers;
    private static int ambientTime;
    private static boolean flockVisible;
    private static int flockPeakTime;
    private static int[] flockPath;
    private static boolean flockAtPeak;
    private static int hudFrame;
    private static int hudLastFrame;
    private static byte[] shapeData;
    private static int velocityX;
    private static int velocityY;
    private static int accelX;
    private static int accelY;
    private static int posX;
    private static int posY;
    private static boolean facingLeft;
    private static int spriteWidth;
    private static int spriteHeight;
    private static int stateFlags;
    private static int stateTimer;
    private static boolean effectFacingLeft;
    private static int effectX;
    private static int effectY;
    private static int effectVelX;
    private static int effectVelY;
    private static int effectAccelX;
    private static int effectAccelY;
    private static int flagTime;
    private static int effectCooldown;
    private static int trackOffset;
    private static int unitScaled;
    private static int unitSize;
    private static short[] animData;
    private static short[] animOffsets;
    private static boolean showPlayerLabel;
    private static boolean roundOver;
    private static int playerIndex;
    private static int startTimer;
    private static int eventIndex;
    private static boolean tutorialActive;
    private static short tutorialStep;
    private static boolean levelStarting;
    private static boolean resumePending;
    private static int timeAccumulator;
    private static int sideMargin;
    private static int cameraY;
    private static int score;
    private static char[] digitBuffer;
    private static boolean gameStopped;
    private static int touchSteerFactor;
    private static boolean touchSteering;
    private static boolean hudHighlight;
    private static boolean hudFlash;
    private static int tilt;

    private static void loadGameData() {
        // These three frameFlags entries are set to 2 while game data is loaded, and
        // unloadGameData sets them back to 0.
        frameFlags[751] = 2;
        frameFlags[759] = 2;
        frameFlags[811] = 2;

        openAccelerometer();
        resetLevel();

        // score -1 hides the score in the top bar, because drawTopBar only draws it when score >=
        // 0.
        if (roundOver) {
            score = -1;
            finishRound();
            roundOver = false;
        } else {
            gameStopped = false;
        }

        gameLoaded = true;
        loadFrameSet(3);

        // sceneType comes from settings[5] and chooses the frame set and scene-point resource to
        // load. Points are stored as x,y pairs; an odd trailing value is ignored.
        if ((sceneType = settings[5]) == 0) {
            showSceneBack = true;
            showSceneFront = true;
        } else if (sceneType == 1) {
            showSceneBack = false;
            showSceneFront = false;
            loadFrameSet(4);
            int[] point = readIntArray(resourceIndex[345], resourceIndex[346], resourceIndex[347], (int[])null);
            int length = point.length / 2;
            scenePoints = new ScenePoint[length];

            for (int index = 0; index < length; index++) {
                scenePoints[index] = new ScenePoint();
                scenePoints[index].x = point[index << 1];
                scenePoints[index].y = point[(index << 1) + 1];
            }
        } else if (sceneType == 3) {
            showSceneBack = false;
            showSceneFront = false;
            loadFrameSet(5);
            int[] point = readIntArray(resourceIndex[348], resourceIndex[349], resourceIndex[350], (int[])null);
            int length = (point.length - 8) / 2;
            scenePoints = new ScenePoint[length];

            for (int index = 0; index < length; index++) {
                scenePoints[index] = new ScenePoint();
                scenePoints[index].x = point[index << 1];
                scenePoints[index].y = point[(index << 1) + 1];
            }

            // the last eight values describe the flock path
            flockPath = new int[8];
            int pathStart = point.length - 8;

            for (int index = 0; index < 8; index++) {
                flockPath[index] = point[pathStart++];
            }
        } else if (sceneType == 2) {
            showSceneBack = true;
            showSceneFront = true;
            loadFrameSet(6);
            int[] point = readIntArray(resourceIndex[351], resourceIndex[352], resourceIndex[353], (int[])null);
            int length = point.length / 2;
            scenePoints = new ScenePoint[length];

            for (int index = 0; index < length; index++) {
                scenePoints[index] = new ScenePoint();
                scenePoints[index].x = point[index << 1];
                scenePoints[index].y = point[(index << 1) + 1];
            }
        } else if (sceneType == 4) {
            showSceneBack = true;
            showSceneFront = false;
            loadFrameSet(7);
            int[] point = readIntArray(resourceIndex[354], resourceIndex[355], resourceIndex[356], (int[])null);
            int length = point.length / 2;
            scenePoints = new ScenePoint[length];

            for (int index = 0; index < length; index++) {
                scenePoints[index] = new ScenePoint();
                scenePoints[index].x = point[index << 1];
                scenePoints[index].y = point[(index << 1) + 1];
            }
        }

        acquireFrames(3);
        shapeData = readByteArray(resourceIndex[66], resourceIndex[67], resourceIndex[68], (byte[])null);

        // 72 animation chunks packed into one array, with their start offsets
        animOffsets = new short[73];
        // First pass only sums the chunk lengths to size the packed array; the second pass copies.
        // Each chunk is therefore read twice. Offsets are shorts, so the total length must stay
        // within 32767.
        short idx = 0;
        int si = 0;

        while (si < 72) {
            // Chunk k uses resourceIndex[66 + 3k] through [66 + 3k + 2]. Animation chunks use k =
            // 1..72 and stripe chunks use k = 73..92.
            short[] frame = readShortArray(resourceIndex[66 + (si + 1) * 3], resourceIndex[66 + ((si + 1) * 3 + 1)], resourceIndex[66 + ((si + 1) * 3 + 2)], (short[])null);
            animOffsets[si] = idx;
            idx = (short)(idx + frame.length);
            si++;
        }

        // End sentinel, so chunk i spans animOffsets[i] up to animOffsets[i + 1].
        animOffsets[72] = idx;
        animData = new short[idx];

        for (si = 0; si < 72; si++) {
            short[] frame = readShortArray(resourceIndex[66 + (si + 1) * 3], resourceIndex[66 + ((si + 1) * 3 + 1)], resourceIndex[66 + ((si + 1) * 3 + 2)], (short[])null);
            System.arraycopy(frame, 0, animData, animOffsets[si], frame.length);
        }

        clearFlagsArray();
        // 20 stripe chunks packed into one array, with their start offsets
        stripeOffsets = new short[21];
        idx = 0;
        si = 0;

        while (si < 20) {
            short[] frame = readShortArray(resourceIndex[66 + (si + 73) * 3], resourceIndex[66 + ((si + 73) * 3 + 1)], resourceIndex[66 + ((si + 73) * 3 + 2)], (short[])null);
            stripeOffsets[si] = idx;
            idx = (short)(idx + frame.length);
            si++;
        }

        stripeOffsets[20] = idx;
        stripeData = new short[idx];
        stripeFlags = new boolean[idx];

        for (si = 0; si < 20; si++) {
            short[] frame = readShortArray(resourceIndex[66 + (si + 73) * 3], resourceIndex[66 + ((si + 73) * 3 + 1)], resourceIndex[66 + ((si + 73) * 3 + 2)], (short[])null);
            System.arraycopy(frame, 0, stripeData, stripeOffsets[si], frame.length);
            stripeFlags[si] = false;
        }

        resetEventQueues();
        eventIndex = 0;
    }

    private static void unloadGameData() {
        frameFlags[751] = 0;
        frameFlags[759] = 0;
        frameFlags[811] = 0;

        unloadFrameSet(3);
        releaseFrames(3);

        // Scene type 0 loads no scene points, so there is nothing to release for it.
        if (sceneType != 0) {
            if (sceneType == 1) {
                unloadFrameSet(4);
            } else if (sceneType == 3) {
                unloadFrameSet(5);
                flockPath = null;
                flockPath = null;
            } else if (sceneType == 2) {
                unloadFrameSet(6);
            }

            int length = scenePoints.length;
            int index = 0;

            while (index < length) {
                scenePoints[index] = null;
                index++;
            }

            scenePoints = null;
            scenePoints = null;
        }

        shapeData = null;
        shapeData = null;
        animData = null;
        animData = null;
        animOffsets = null;
        animOffsets = null;
        stripeData = null;
        stripeData = null;
        stripeOffsets = null;
        stripeOffsets = null;
        stripeFlags = null;
        stripeFlags = null;
        gameStopped = true;
        savePlayer();
        closeAccelerometer();
        initLevel();
        cameraY = 0;
    }

    private static void beginLevel() {
        levelStarting = true;
        startTimer = 0;
    }

    private static void handleKey(int keyCode) {
        // While the game is stopped, key 57 goes to handleButtonPress; all other input is ignored
        // until play resumes.
        if (gameStopped && matchesKey(keyCode, 57)) {
            handleButtonPress(keyCode, 13);
        }

        if (!gameStopped && !roundOver) {
            // An open message swallows all game input.
            if (messageShown) {
                return;
            }

            if (matchesKey(keyCode, 131080) && !gameStopped) {
                restartLevel();
            }

            if (matchesKey(keyCode, 10) && !gameStopped) {
                scheduleSound(false);
            }

            if (matchesKey(keyCode, 57)) {
                // Hit area in the top-right corner: less than 52 pixels from the top, and within
                // 44 pixels plus one sixteenth of the width from the right view edge.
                if (pointerY < 52 && pointerX > screenWidth - 44 - (screenWidth >> 4) - (sideMargin >> 11) && pointerX < screenWidth - (sideMargin >> 11)) {
                    restartLevel();
                    pauseGame();
                    return;
                }

                int touchY = pointerY;

                // With settings[0] == 0, a touch below the player on screen steers, in proportion
                // to its distance from the screen center.
                if (settings[0] == 0 && touchY > toScreenY(posY)) {
                    int touchX = pointerX;
                    int offsetFromCenter = touchX - (screenWidth >> 1);
                    accelX = offsetFromCenter * touchSteerFactor;
                    touchSteering = true;
                    return;
                }

                scheduleSound(true);
            }
        }
    }

    private static boolean tick() {
        if (levelStarting) {
            // No simulation runs while a level is starting; a false return tells the caller
            // nothing was updated.
            return false;
        }

        if (resumePending) {
            resumePending = false;

            if (gameStopped) {
                resumeRound();
            }
        }

        tilt = tiltReading;

        if (!gameStopped && !roundOver) {
            updateEvents();

            // Converts milliseconds to seconds in the 11-bit fixed-point format: 50 ms gives 102.
            // The clamp below caps one frame at 204, about 0.1 s, so a long stall cannot run an
            // unbounded number of steps.
            int elapsed = (frameDelta << 11) / 1000;

            if (tutorialActive && tutorialStep == 0) {
                showMessage();
            }

            // An open message freezes the simulation but keeps repainting.
            if (messageShown) {
                repaintNeeded = true;
                return true;
            }

            if (elapsed > 204) {
                elapsed = 204;
            }

            // Whatever is below one step stays in timeAccumulator and is used on the next call. A
            // crash also leaves the unused time there.
            timeAccumulator += elapsed;
            int steps = elapsed;

            if (!gameStopped && steps != 0) {
                boolean autoSteer = false;

                // None of the 0x4900 flag bits may be set for player input to steer. The 0x10c00
                // check below overrides any input with braking.
                if ((stateFlags & 0x4900) == 0) {
                    if (settings[0] != 0) {
                        accelX = 0;
                        // In tilt mode velocity is set directly from the tilt reading, with its
                        // low 9 bits cleared, instead of through acceleration.
                        velocityX = fixedMul(8192, tilt >> 9 << 11);
                    } else if (isKeyDown(131076)) {
                        if (velocityX > 0) {
                            accelX = -brakeAccel;
                        } else {
                            accelX = -steerAccel;
                        }
                    } else if (isKeyDown(131078)) {
                        if (velocityX < 0) {
                            accelX = brakeAccel;
                        } else {
                            accelX = steerAccel;
                        }
                    } else if (!touchSteering) {
                        if (velocityX > 0) {
                            accelX = -brakeAccel;
                        } else if (velocityX < 0) {
                            accelX = brakeAccel;
                        } else {
                            accelX = 0;
                        }

                        autoSteer = true;
                    }
                }

                if ((stateFlags & 0x10c00) != 0) {
                    if (velocityX > 0) {
                        accelX = -brakeAccel;
                    } else if (velocityX < 0) {
                        accelX = brakeAccel;
                    } else {
                        accelX = 0;
                    }

                    autoSteer = true;
                }

                int previousVelocityX = velocityX;
                velocityX += fixedMul(accelX, steps);

                // braking stops at zero instead of reversing direction
                if (autoSteer && ((previousVelocityX > 0 && velocityX < 0) || (previousVelocityX < 0 && velocityX > 0))) {
                    velocityX = 0;
                }

                if (velocityX > maxSpeedX) {
                    velocityX = maxSpeedX;
                } else if (velocityX < -maxSpeedX) {
                    velocityX = -maxSpeedX;
                }

                // the world wraps around horizontally
                if ((posX += fixedMul(velocityX, steps)) < 0) {
                    posX += worldWidth;
                    trackOffset += worldWidth;
                }

                if (posX > worldWidth) {
                    posX -= worldWidth;
                    trackOffset -= worldWidth;
                }
            }

            // Recomputed every tick while the pointer is held. The new acceleration takes effect
            // on the next tick's velocity update.
            if (pointerDown && touchSteering) {
                int offsetFromCenter = pointerX - (screenWidth >> 1);
                accelX = touchSteerFactor * offsetFromCenter;
            }

            boolean crashed = false;

            // the simulation advances in fixed 11 ms steps
            while (timeAccumulator > 11 && !crashed) {
                updateSegments(11);
                int timeStep = 11;

                if (ambientActive) {
                    switch (sceneType) {
                        case 1: {
                            for (int index = 0; index < 60; index++) {
                                int previousY = ambientObjects[index].y;
                                ambientObjects[index].y -= fixedMul(ambientObjects[index].speed, timeStep);

                                if (ambientObjects[index].y - cameraY < 0) {
                                    spawnFoe(index);
                                } else {
                                    int travelled = previousY - ambientObjects[index].y + ambientObjects[index].travelled;
                                    ambientObjects[index].travelled = travelled;
                                    // phase is the distance travelled, reduced modulo period.
                                    // 737280 is 360 in the 11-bit format, so the angle is phase *
                                    // 360 / period. Adding 360 before the % keeps it in 0..359 for
                                    // sineTable. Example: period 100, travelled 150 gives phase 50
                                    // and angle 180.
                                    int phase = travelled - fixedMul(ambientObjects[index].period, fixedDiv(travelled, ambientObjects[index].period) >> 11 << 11);
                                    int angle = ((fixedDiv(fixedMul(phase, 737280), ambientObjects[index].period) >> 11) + 360) % 360;
                                    int sway = fixedMul(sineTable[angle] >> 3, ambientObjects[index].amplitude);
                                    // Only the change in sway since the last step is added. The
                                    // sideways offset swings around the path instead of
                                    // accumulating.
                                    ambientObjects[index].x += sway - ambientObjects[index].lastSway;
                                    ambientObjects[index].lastSway = sway;
                                }
                            }

                            break;
                        }

                        case 3: {
                            // Cycle of 122880 (60 in the 11-bit format). No flyers in the first
                            // half; from 61440 to 92160 the count rises from 0 to 60, then falls
                            // back to 0 by 122880. At 92160: (30720 / 15) * 60 >> 11 = 60, which
                            // is all 60 objects.
                            if ((ambientTime = (ambientTime += timeStep) % 122880) > 61440) {
                                if (ambientTime < 92160) {
                                    visibleFlyers = (ambientTime - 61440) / 15 * 60 >> 11;
                                } else if (ambientTime < 122880) {
                                    visibleFlyers = (122880 - ambientTime) / 15 * 60 >> 11;
                                }

                                // The peak window is 512 either side of 92160. flockPeakTime
                                // measures how long the cycle has stayed inside it.
                                if (ambientTime < 92672 && ambientTime > 91648) {
                                    flockPeakTime += timeStep;

                                    if (!flockAtPeak) {
                                        flockAtPeak = true;
                                    }
                                } else {
                                    flockPeakTime = 0;
                                    flockAtPeak = false;
                                }

                                if (!flockVisible) {
                                    flockVisible = true;
                                }
                            } else {
                                if (flockVisible) {
                                    flockVisible = false;
                                }

                                visibleFlyers = 0;
                            }

                            for (int index = 0; index < 60; index++) {
                                ambientObjects[index].y -= fixedMul(ambientObjects[index].speed, timeStep);
                                ambientObjects[index].x -= fixedMul(ambientObjects[index].speed, timeStep) / 3;

                                // Only objects with index below visibleFlyers are respawned. The
                                // rest move off and stay off until the count rises again.
                                if (ambientObjects[index].y - cameraY < 0 && index < visibleFlyers) {
                                    spawnFlyer(index);
                                }
                            }

                            break;
                        }

                        case 4: {
                            // ambientObjects[0].period holds a start delay; -1 marks that the
                            // object is already moving. Until the delay runs out, the object is
                            // not moved.
                            if ((ambientTime += timeStep) <= ambientObjects[0].period && ambientObjects[0].period != -1) {
                                break;
                            }

                            if (ambientObjects[0].period != -1) {
                                ambientObjects[0].period = -1;
                                // Added once, when the object is launched. This turns its
                                // camera-relative y into a world y.
                                ambientObjects[0].y += cameraY;
                            }

                            // For this scene, lastSway and travelled hold the x and y velocities
                            // of the object.
                            ambientObjects[0].x += fixedMul(ambientObjects[0].lastSway, timeStep);
                            ambientObjects[0].y += fixedMul(ambientObjects[0].travelled, timeStep);

                            // The object is reset once it is more than 61440 below the camera. The
                            // left bound of -61440 applies only when speed is in 145..170. The
                            // right bound of 716800 applies only when speed is outside that range.
                            if (ambientObjects[0].y - cameraY >= -61440
                                    && (ambientObjects[0].x >= -61440 || ambientObjects[0].speed > 170 || ambientObjects[0].speed < 145)
                                    && (ambientObjects[0].x <= 716800 || ambientObjects[0].speed <= 170 && ambientObjects[0].speed >= 145)) {
                                break;
                            }

                            resetBall();
                            break;
                        }

                        default:
                            break;
                    }
                }

                updatePhysics(11);

                // Collisions are skipped while any of the 0x14d00 bits are set. A detected crash
                // ends this frame's step loop.
                if ((stateFlags & 0x14d00) == 0) {
                    crashed = checkCollisions();
                }

                stateTimer += 11;

                if ((stateFlags & 0x3000) != 0) {
                    flagTime += 11;
                }

                // Fires only once effectCooldown has run out and the vertical speed has dropped to
                // landingSpeed or below.
                if (effectCooldown <= 0 && (stateFlags & 0x20000) != 0 && velocityY <= landingSpeed) {
                    stateTimer = 0;
                    clearEffectFlag(131072);
                    stateFlags |= 0x40000;
                    effectFacingLeft = facingLeft;
                    effectAccelY = -gravity;
                    effectVelY = velocityY;
                    // The sprite offset is in screen pixels; dividing by scaleY converts it to
                    // world units.
                    effectY = posY + fixedDiv(getSpriteOffset(5) << 11, scaleY);
                    effectAccelY = -3686400;
                    effectX = posX;

                    if (effectFacingLeft) {
                        // 32768 is 16 pixels in the 11-bit format, converted to world units. The
                        // effect starts 16 pixels ahead of the facing side and is thrown forward,
                        // and its acceleration opposes that throw.
                        effectX -= fixedDiv(32768, scaleX);
                        effectVelX = velocityX - 368640;
                        effectAccelX = 368640;
                    } else {
                        effectX += fixedDiv(32768, scaleX);
                        effectVelX = velocityX + 368640;
                        effectAccelX = -368640;
                    }
                }

                if ((stateFlags & 0x80000) != 0 && velocityY < landingSpeed) {
                    clearEffectFlag(524288);
                }

                effects: {
                    if ((stateFlags & 0x100000) != 0) {
                        if (stateTimer > 10070) {
                            stateTimer = 0;
                            clearEffectFlag(1048576);
                            stateFlags |= 0x200000;
                            effectFacingLeft = facingLeft;
                            effectVelX = velocityX;
                            // Horizontal acceleration equals minus the launch velocity, so the
                            // effect's sideways speed decays over time.
                            effectAccelX = -velocityX;
                            effectX = posX;
                            effectY = posY + cameraY + 40000;
                            effectVelY = velocityY + 200000;
                            effectAccelY = -gravity;
                            accelY = -gravity;
                            // the new effect starts moving on the next step
                            break effects;
                        }

                        // Timed phases of the 0x100000 state, in stateTimer units. Up to 681
                        // accelY is left unchanged. Then comes upward thrust, a coast from 3241,
                        // and a pull of -1032192 from 6281. Past 10070 the state hands over to
                        // 0x200000.
                        if (stateTimer > 8022) {
                            accelY = -1032192;
                        } else if (stateTimer > 6281) {
                            accelY = -1032192;
                        } else if (stateTimer > 3241) {
                            accelY = 0;
                        } else if (stateTimer > 681) {
                            accelY = 2506752;
                        }
                    }

                    if ((stateFlags & 0x200000) != 0) {
                        effectVelY += fixedMul(effectAccelY, 11);
                        effectY += fixedMul(effectVelY, 11);
                        effectVelX += fixedMul(effectAccelX, 11);
                        effectX += fixedMul(effectVelX, 11);

                        // The effect is cleared once it is more than 104 pixels below the camera
                        // (212992 is 104 in the 11-bit format).
                        if (effectY - cameraY < -fixedDiv(212992, scaleY)) {
                            clearEffectFlag(2097152);
                        }
                    }
                }

                timeAccumulator -= 11;

                // HUD flash and highlight are cleared only when the HUD animation has reached its
                // last frame.
                if (hudFrame == hudLastFrame) {
                    clearHudFlags();
                }
            }

            updateEvents();
            finishFrame();
            repaintNeeded = true;
            return true;
        }

        repaintNeeded = true;
        return true;
    }

    private static void drawBackground() {
        // Palette color 14 is used only while in game and visible; otherwise a fixed RGB color.
        if (inGame && (gameVisible || !inGame)) {
            graphics.setColor(getPaletteColor(14));
        } else {
            graphics.setColor(16052202);
        }

        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void drawTopBar() {
        // Bar height is one text row plus a quarter.
        int barHeight = measureRow(0) + (measureRow(0) >> 2);
        graphics.setColor(getPaletteColor(15));
        graphics.fillRect(0, 0, screenWidth, barHeight);
        int textY = screenHeight >> 6;
        int marginLeft = sideMargin >> 11;
        int marginRight = sideMargin >> 11;

        if (score >= 0) {
            String separator = texts[34];
            // Digits are written from the end of the buffer, so the buffer must hold every digit
            // plus the separators. Example: 1234567 with separator "," gives "1,234,567".
            int start = digitBuffer.length;
            int value = score > 0 ? score : -score;

            // digits are written from the end of the buffer, with a separator every three digits
            digitBuffer[--start] = (char)(48 + value % 10);
            int digitCount = 0;

            while ((value /= 10) > 0) {
                digitCount++;

                if (digitCount % 3 == 0) {
                    for (int index = separator.length() - 1; index >= 0; index--) {
                        digitBuffer[--start] = separator.charAt(index);
                    }
                }

                digitBuffer[--start] = (char)(48 + value % 10);
            }

            if (score < 0) {
                digitBuffer[--start] = '-';
            }

            graphics.setColor(0);
            drawText(0, new String(digitBuffer, start, digitBuffer.length - start), (screenWidth >> 4) + marginRight, textY, 20);
        }

        if (!gameStopped) {
            drawFrame(remapSprite(166), screenWidth - (screenWidth >> 4) - marginRight, 0, 24, 0);
        }

        if (showPlayerLabel) {
            String label = formatLabel(texts[81], new StringBuffer().append("").append(playerIndex + 1).toString(), 1).toLowerCase();
            // "9,999,999" is measured as the widest score the bar reserves room for.
            int scoreWidth = measureText(0, "9,999,999");
            int labelWidth = measureText(0, label);

            // fall back to a short label when the full one would overlap the score
            if (labelWidth + ((screenWidth >> 4) + marginLeft + marginRight) + scoreWidth > screenWidth) {
                label = new StringBuffer().append("P").append(playerIndex + 1).toString();
            }

            graphics.setColor(0);
            drawText(0, label, screenWidth - 22 - (screenWidth >> 4) - marginLeft, 0, 24);
        }
    }

    private static void drawEdges() {
        if (sideMargin != 0) {
            int edgeWidth = sideMargin >> 11;
            int sprite = 45;

            if (sceneType == 3) {
                sprite = 366;
            }

            if (sceneType == 4) {
                sprite = 565;
            }

            if (sceneType == 2) {
                sprite = 446;
            }

            if (sceneType == 1) {
                sprite = 269;
            }

            fillTiled(remapSprite(sprite), 0, 0, edgeWidth, screenHeight);
            fillTiled(remapSprite(sprite), screenWidth - edgeWidth, 0, edgeWidth, screenHeight);
            // A 3-pixel strip is drawn along each view border, over the tiled margin fill.
            fillTiled(remapSprite(46), edgeWidth, 0, 3, screenHeight);
            fillTiled(remapSprite(46), screenWidth - edgeWidth, 0, 3, screenHeight);
        }
    }

    private static void layoutView() {
        // aspect is width/height in the 11-bit format; 1638 is about 0.8. Example: 240x320 gives
        // 1536 with no margin. 320x240 gives 2730, so the view becomes 192 pixels wide with
        // 64-pixel margins on each side.
        int aspect = (screenWidth << 11) / screenHeight;
        viewWidth = screenWidth << 11;
        viewHeight = screenHeight << 11;

        // on wide screens the view is narrowed and centered between side margins
        if (aspect > 1638) {
            viewWidth = viewHeight * 80 / 100;
            sideMargin = (screenWidth << 11) - viewWidth >> 1;
        } else {
            sideMargin = 0;
        }

        scaleX = fixedDiv(viewWidth, worldWidth);
        scaleY = fixedDiv(viewHeight, worldHeight);
        unitScaled = fixedMul(scaleX, unitSize);
        // 63488 and 94208 are 31 and 46 pixels in the 11-bit format, converted to world units.
        spriteWidth = fixedDiv(63488, scaleX);
        spriteHeight = fixedDiv(94208, scaleY);
        // A touch three eighths of the width from the center gives about full steerAccel. On a
        // 240-pixel screen the divisor is 90, so a touch at x = 210 gives steerAccel.
        touchSteerFactor = steerAccel / ((screenWidth >> 1) - (screenWidth >> 3));

        if (inGame && (gameVisible || !inGame || gameStopped)) {
            if (!gameStopped && !messageShown) {
                restartLevel();
            }

            if (gameStopped) {
                reset();
                resumeRound();
            }
        } else if (menuActive && !dialogShown) {
            // The selected menu item is kept, so the rebuilt menu reopens on the same entry.
            int selectedItem = menuHasSelection && menuIndex >= 0 ? menuItems[menuIndex] : 0;
            applyTheme(themeIndex());
            reset();
            drawMenu(selectedItem);
        }

        if (messageShown) {
            switch (messageKind) {
                case 1:
                    if (tutorialStep < 4 && tutorialActive) {
                        tutorialStep--;
                        showMessage();
                    }

                    return;

                case 2:
                    resetBanner();
                    showBanner(texts[109], 1016, 110, (short) 2);
                    break;

                default:
                    break;
            }
        }
    }

    private static int toScreenX(int value) {
        // World x to screen pixels: scale, shift right past the left margin, then drop the 11
        // fraction bits.
        return fixedMul(value, scaleX) + sideMargin >> 11;
    }

    private static int toScreenY(int value) {
        // World y grows upward while screen y grows downward, so the value is measured up from the
        // bottom edge.
        return 0 - (fixedMul(value, scaleY) >> 11) + screenHeight;
    }

    private static void clearHudFlags() {
        if (hudFlash) {
            hudFlash = false;
        }

        if (hudHighlight) {
            hudHighlight = false;
        }
    }
}
