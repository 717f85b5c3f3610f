import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] intBuffer;
    private static int readOffset;
    private static int readLength;
    private static int readLimit;
    private static boolean streamOpen;
    private static byte[] paletteChunkType = "PLTE".getBytes();
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] dataChunkType = "IDAT".getBytes();
    private static boolean imageLoading = false;
    private static byte[] headerBuf = new byte[4096];
    private static byte[] imageData = new byte[64814];
    private static int imageOffset;
    private static int imageLength;
    private static int imageCount;
    private static int[] frameFlags = new int[662];
    private static int frameIndex;
    public static int screenWidth;
    public static int screenHeight;
    private static int animTick3;
    private static int currentScreen = -1;
    private static Graphics drawGraphics = null;
    private static int screenOffsetX;
    private static int screenOffsetY;
    private static int keyStates;
    private static int animTick2;
    private static int dragDivisor;
    private static boolean stateChanged;
    private static int pressedKey;
    private static int posX;
    private static int posY;
    private static int boundsZ;
    private static int lastKey;
    private static int baseX;
    private static int releasedKey;
    private static int touchX;
    private static int touchY;
    private static int[] zoneBounds = new int[4];
    private static byte[] flagBytes;
    private static byte[] buffer;
    private static short[] indexTable;
    private static int[] counterArray;
    private static boolean fadeIn2;
    private static boolean soundOn2;
    private static boolean dirty;
    private static boolean assetsReady;
    private static boolean fireHeld;
    private static int animOffset;
    private static int pointerStartY;
    private static int hudY;
    private static DataInputStream dataIn;
    private static String[] labels = new String[111];
    private static boolean enabledCommands[] = new boolean[20];
    private static boolean frameReady;
    private static boolean introPlayed = false;
    private static boolean drawing;
    private static boolean airborne;
    private static boolean dragEnabled2;
    private static boolean drawingFrame;
    public static boolean debugMode;
    private static boolean frameDone;
    private static boolean dirtyFlag2;
    private static boolean helpVisible = false;
    private static GameAssets level;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean exitRequested;
    private static boolean dropShadowOn;
    private static boolean dialogOpen2;
    private static boolean hitOverlayShow;
    private static boolean hasSelection;
    private static String playerName;
    private static int[] buttonActions = new int[5];
    private static int[] itemIndexes = new int[5];
    private static int activeSlot;
    private static int slotCount;
    private static int resultPath;
    private static int fallSpeed;
    private static boolean dirtyFlag;
    private static Button[] buttons;
    private static int bonusTimer2;
    private static boolean autoFire;
    private static int menuDepth;
    private static int spriteCount;
    private static Sprite[] sprites;
    private static int[] drawOrder;
    private static int damage;
    private static int pathLength;
    private static boolean invincible;
    private static boolean coinCollected;
    private static boolean inputEnabled;
    private static int menuScroll;
    private static int menuTop;
    private static int ammo;
    private static int menuBottom;
    private static int menuHeight;
    private static boolean cancelX;
    private static int lastAction;
    private static int scrollPosition;
    private static int cellSize;
    private static int colCount;
    private static int cellSize2;
    private static int dragAnchor;
    private static int focusTarget;
    private static int focusIndexSaved;
    private static boolean dragging2;
    private static int dragOriginX;
    private static int dragOriginY;
    private static int dragRemainder;
    private static boolean dragPending;
    private static String currentLabel;
    private static short[] levelCosts = new short[300];
    private static int checkpointCount;
    private static int pendingLevel;
    private static int moonY;
    private static int pendingY;
    private static int pendingZ;
    private static String statusLine;
    private static boolean creditsShown;
    private static int animFrame;
    private static int animSpeed;
    private static int animDelay;
    private static int animLoops;
    private static int fadeIn;
    private static int fadeOut;
    private static int bannerX;
    private static int bannerY;
    private static int bannerWidth;
    private static int bannerHeight;
    private static int bannerPrevX;
    private static int bannerPrevY;
    private static Command goBtn;
    private static short[] sinTable;
    private static int cameraTop;
    private static int accelStep;
    private static int jumpHeight;
    private static int accelCap;
    private static int minBounce;
    private static int bounceSpeed;
    private static int friction;
    private static int angleStep;
    private static int angleHalf;
    private static int angleQuarter;
    private static int drag;
    private static int trackWidth;
    private static int fallTime;
    private static int fallSpeed2;
    private static int goalY;
    private static boolean bannerVisible;
    private static short brightness;
    private static int[] columnOffsets;
    private static int difficulty;
    private static short[] enemyX;
    private static short[] enemyY;
    private static boolean[] enemyAlive2;
    private static Effect[] effects;
    private static boolean canSpawnFast;
    private static boolean hasEnemies;
    private static Actor[] actors;
    private static boolean actorsDirty;
    private static boolean collisionOn;
    private static int collisionCount;
    private static int[] collisionIndex;
    private static boolean bonusReady;
    private static Block[] blocks;
    private static int blockSize;
    private static byte[] effectCodes;
    private static int ballSpeed;
    private static int ballGravity;
    private static int ballX;
    private static int ballY;
    private static int ballSize;
    private static int ballFlags;
    private static int groundCell;
    private static int bodyWidth;
    private static int enemyMinY;
    private static int hiRain;
    private static short[] chunkData;
    private static Cell[] cells;
    private static Decal[] cloudSprites;
    private static boolean highlighted;
    private static boolean blockInput;
    private static int bonusCount;
    private static int comboMultiplier;
    private static String[] debugLines;
    private static boolean levelStarted;
    private static boolean logFlushed;
    private static int logCount;
    private static int physicsTime;
    private static boolean canHit;
    private static int netRetries;
    private static int netSent;
    private static int effectTick;
    private static int netRecv;
    private static int hitTime;
    private static short bossHealth;
    private static boolean bossActive2;
    private static int ballOffset;
    private static char[] textBuffer;
    private static boolean awaitingResult;
    private static boolean pauseRendered2;
    private static int frameTick;

    private static final int FRAME_BG = 0;

    public GameScreen() {
        super(false);
    }

    public GameScreen(final GameAssets gameAssets) {
        super(false);
        level = gameAssets;
        instance = this;
        setFullScreenMode(true);
        // The thread is created but not started here.
        gameThread = new Thread(this);
    }

    private static boolean launchUrl(String s) {
        try {
            // Under MIDP, a true result means the request runs only after the MIDlet exits, so the
            // game is destroyed. The method returns true even then, and false only when an
            // exception is thrown.
            if (level.platformRequest(s)) {
                destroyGame();
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public final void run() {
        soundOn2 = false;
        dirty = false;
        screenWidth = getWidth();
        screenHeight = getHeight();
        animTick3 = screenWidth;
        fadeIn2 = false;
        lastAction = -1;
        drawing = true;
        focusTarget = 0;
        startScroll(0, 0);
        scrollPosition = 0;
        dragAnchor = 0;
        colCount = 0;
        currentLabel = null;
        try {
            openStream("i", 0L);
            buffer = new byte[36];
            readBlock(0, 36, buffer);
            indexTable = new short[841];
            for (int i = 0; i < 841; i++) {
                indexTable[i] = dataIn.readShort();
            }
            counterArray = new int[357];
            for (int i = 0; i < 357; i++) {
                counterArray[i] = dataIn.readInt();
            }
            loadTables();
        }
        catch (Exception ex) {
        }
        airborne = false;
        dragEnabled2 = false;
        drawingFrame = false;
        frameDone = false;
        dirtyFlag2 = true;
        if (!fadeIn2) {
            boundsZ = (int)System.currentTimeMillis();
            animTick2 = 0;
            posX = 0;
            posY = 0;
            baseX = 0;
            resetState();
            flagBytes = readRecord("ropt");
            // The "ropt" record is only accepted if it is exactly 7 bytes long. Any other length,
            // or no record, gives all zeros with byte 0 set to 1.
            if (flagBytes == null || flagBytes.length != 7) {
                if (flagBytes != null) {
                    flagBytes = null;
                }
                flagBytes = new byte[7];
                for (int i = 0; i < 7; i++) {
                    flagBytes[i] = 0;
                }
                flagBytes[0] = 1;
            }
            sprites = new Sprite[10];
            drawOrder = new int[10];
            spriteCount = 0;
            pathLength = -1;
            damage = -1;
            ammo = -1;
            coinCollected = false;
            invincible = false;
            dirtyFlag = false;
            buttons = new Button[10];
            bonusTimer2 = 0;
            setFocusMode(false);
            reset();
            dropShadowOn = true;
            resultPath = -1;
            hitOverlayShow = false;
            hasSelection = false;
            fallSpeed = -1;
            dialogOpen2 = false;
            bossActive2 = false;
            canHit = false;
            textBuffer = new char[30];
            awaitingResult = false;
            logFlushed = true;
            pauseRendered2 = true;
            bodyWidth = 116736;
            enemyMinY = 30720;
            // + binds tighter than >>, so this is (30720+15360)>>11 = 22.
            hiRain = 30720 + (enemyMinY >> 1) >> 11;
            cameraTop = 1331200;
            // Options byte 0 chooses between the two accelStep values. It is 1 by default.
            if (flagBytes[0] != 0) {
                accelStep = 1740800;
            } else {
                accelStep = 2048000;
            }
            jumpHeight = 1769472;
            accelCap = 884736;
            minBounce = -1105920;
            bounceSpeed = 1146880;
            friction = 983040;
            drag = 471040;
            fallSpeed2 = 532480;
            goalY = 1843200;
            angleStep = 2730;
            angleHalf = 3072;
            angleQuarter = 1024;
            trackWidth = 655360;
            fallTime = 983040;
            jumpToRacing();
            netRetries = 0;
            netSent = 0;
            effectTick = 0;
            netRecv = bounceSpeed;
            setupFrames();
            highlighted = false;
            blockInput = false;
            comboMultiplier = 1;
            bonusCount = -1;
            debugLines = new String[8];
            for (int i = 0; i < 8; i++) {
                debugLines[i] = "";
            }
            logCount = 0;
            frameTick = -1;
            bannerVisible = false;
            brightness = 0;
            columnOffsets = null;
            difficulty = 1;
            enemyX = null;
            enemyY = null;
            enemyAlive2 = null;
            clearFlagsArray();
            canSpawnFast = true;
            hasEnemies = true;
            effects = null;
            collisionIndex = null;
            cells = new Cell[120];
            for (int i = 0; i < 120; i++) {
                cells[i] = new Cell();
            }
            clearAll();
            chunkData = null;
            blocks = new Block[30];
            for (int i = 0; i < 30; i++) {
                blocks[i] = new Block();
            }
            clearAll2();
            blockSize = 90;
            effectCodes = null;
            actors = new Actor[60];
            for (int i = 0; i < 60; i++) {
                actors[i] = new Actor();
            }
            actorsDirty = false;
            collisionOn = false;
            collisionCount = 0;
            bonusReady = false;
            if (sinTable == null) {
                // sine table, one entry per degree, scaled by 16384; built with the cosine recurrence
                final int[] table = new int[360];
                // The table holds cosines in 16.16 form, working in 2.30 for precision: previous
                // is cos 0° and current is cos 1°. Each step uses cos n = 2·cos 1°·cos(n−1) −
                // cos(n−2), so error builds up, which is why only the first quadrant is computed
                // this way.
                long previous = 1073741824L;
                long current = 1073578287L;
                table[0] = (int)(previous >> 14);
                table[1] = (int)(current >> 14);
                for (int i = 2; i < 90; i++) {
                    final long next = (current * 2147156574L >> 30) - previous;
                    table[i] = (int)(next >> 14);
                    previous = current;
                    current = next;
                }
                // Quadrant ends are set exactly rather than carried over from the recurrence.
                // Index 90 is 0 and index 180 is −65536, i.e. −1.0.
                table[90] = 0;
                for (int i = 89; i > 0; i--) {
                    // Uses cos(90+i) = −cos(90−i) to mirror the first quadrant into the second.
                    table[i + 90] = -table[90 - i];
                }
                table[180] = -65536;
                for (int i = 179; i > 0; i--) {
                    // Uses cos(180+i) = cos(180−i) to fill 181..359 from the upper half.
                    table[i + 180] = table[180 - i];
                }
                sinTable = new short[360];
                for (int i = 0; i < 360; i++) {
                    // cos(i+270) equals sin i, and the shift by 2 turns 16.16 into the 16384
                    // scale. For example, i=90 reads table[0]=65536 and stores 16384.
                    sinTable[i] = (short)(table[(i + 270) % 360] >> 2);
                }
            }
            initLevel();
            setFrameState(FRAME_BG);
            fadeIn2 = true;
            loadFrameSet(FRAME_BG);
            assetsReady = true;
        }
        airborne = false;
        dragEnabled2 = false;
        drawingFrame = false;
        frameDone = false;
        dirtyFlag2 = true;
        fireHeld = false;
        debugMode = false;
        prepareScreen();
        refreshView();
        // stopGame ends this loop by nulling gameThread. Every return below rechecks it, because
        // the calls before each check can take long enough for it to change.
        while (gameThread != null) {
            if (soundOn2) {
                soundOn2 = false;
                if (dropShadowOn && !dialogOpen2 && !helpVisible) {
                    // Feeds a key code taken from indexTable[10] into keyPressed while the
                    // drop-shadow screen is up and no dialog or help is showing.
                    instance.keyPressed(indexTable[10] - 10);
                }
                dirtyFlag2 = true;
            }
            while (debugMode) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception ex) {}
                if (gameThread == null) {
                    return;
                }
            }
            if (dirty) {
                dirty = false;
                // airborne && (dragEnabled2 || !airborne) holds exactly when both airborne and
                // dragEnabled2 are set.
                if (!helpVisible && airborne && (dragEnabled2 || !airborne) && !awaitingResult && !bannerVisible) {
                    refreshView();
                    dirtyFlag2 = true;
                    frameDone = true;
                    restartLevel();
                }
                refreshView();
                dirtyFlag2 = true;
                frameDone = true;
                if (dropShadowOn && !dialogOpen2 && !helpVisible) {
                    instance.keyPressed(indexTable[10] - 10);
                }
            }
            updateWorld();
            processInput();
            if (gameThread == null) {
                return;
            }
            // focusTarget is a bit set. Bit 0x1 enables key scrolling, 0x2 enables pointer
            // dragging, and 0x4 also lets touch zones 2 and 3 act as scroll buttons.
            if (focusTarget != 0) {
                if ((focusTarget & 0x1) != 0x0) {
                    if (isKeyDown(68) && !isOverscrolled() && scrollPosition > 0) {
                        addScrollVelocity(-dragDivisor * 48);
                    }
                    // checkpointCount is tested first so that levelCosts is never indexed at −1.
                    // Costs are shifted by 10 to compare against the fixed-point scroll position.
                    if (isKeyDown(69) && !isOverscrolled() && checkpointCount > 0 && scrollPosition < levelCosts[checkpointCount - 1] << 10) {
                        addScrollVelocity(dragDivisor * 48);
                    }
                }
                if ((focusTarget & 0x2) != 0x0) {
                    if ((focusTarget & 0x4) != 0x0 && isKeyDown(57) && (isTouchInZone(2) || isTouchInZone(3)) && !dragging2) {
                        if (isTouchInZone(2) && scrollPosition > 0) {
                            addScrollVelocity(-dragDivisor * 48);
                        }
                        if (isTouchInZone(3) && checkpointCount > 0 && scrollPosition < levelCosts[checkpointCount - 1] << 10) {
                            addScrollVelocity(dragDivisor * 48);
                        }
                        dragging2 = false;
                    }
                    else if (isKeyDown(57) && dragging2) {
                        // The shift applies to the pointer difference: (hudY−animOffset)<<10 is
                        // added to the position at the start of the drag.
                        scrollPosition = dragOriginX + (hudY - animOffset << 10);
                        clampScrollPosition();
                        cellSize = scrollPosition;
                        cellSize2 = 0;
                        // Keeps the last per-frame pointer movement so that a release can turn it
                        // into scroll velocity.
                        dragRemainder = dragOriginY - animOffset;
                        dragOriginY = animOffset;
                        dragPending = true;
                    }
                    else if (dragPending) {
                        addScrollVelocity(dragRemainder << 10);
                        dragPending = false;
                    }
                }
            }
            if (inputEnabled) {
                selectSprite(-1);
            }
            adjustScroll();
            for (int i = 0; i < spriteCount; i++) {
                switch (sprites[i].kind) {
                    case 1: {
                        final Sprite sprite = sprites[i];
                        final int indexOfSprite = indexOfSprite(sprites[i].spriteId);
                        // Adding 512 before the shift by 10 rounds the fixed-point top to the
                        // nearest whole value. For example, 2560 becomes 3.
                        final int frame = computeSpriteFrame(indexOfSprite, getSpriteTop(indexOfSprite) + 512 >> 10);
                        // The sprite state is reset only when the computed frame changes, not on
                        // every pass.
                        if (frame != sprite.attrs[8]) {
                            setSpriteState(i, 11, false);
                        }
                        sprite.attrs[8] = frame;
                        break;
                    }
                    default:
                        break;
                }
            }
            updatePointer();
            if (dragEnabled2) {
                // A false return from tick ends the running session. Scores are saved, then the
                // state is reset back to the menu screens.
                if (!tick()) {
                    // helpVisible stays set while the screens are rebuilt and is cleared only
                    // after refreshView.
                    helpVisible = true;
                    if (gameThread == null) {
                        return;
                    }
                    saveScores();
                    resetState();
                    airborne = false;
                    dragEnabled2 = false;
                    dirtyFlag2 = true;
                    frameDone = false;
                    prepareScreen();
                    refreshView();
                    helpVisible = false;
                }
            }
            else if (!updateGame()) {
                helpVisible = true;
                if (gameThread == null) {
                    return;
                }
                frameDone = false;
                dirtyFlag2 = true;
                dragEnabled2 = true;
                // When not airborne, frame set 2 is dropped and a new game starts. Otherwise a
                // pending status text is laid out and the saved banner geometry and focus are
                // restored.
                if (!airborne) {
                    unloadFrameSet(2);
                    releaseFrameSet(2);
                    playerName = null;
                    resetState();
                    airborne = true;
                    startNewGame();
                }
                else if (statusLine != null) {
                    layoutText(pendingLevel, moonY, statusLine, pendingY, pendingZ, false, creditsShown);
                    bannerX = animFrame;
                    bannerY = animSpeed;
                    bannerWidth = animDelay;
                    bannerHeight = animLoops;
                    bannerPrevX = fadeIn;
                    bannerPrevY = fadeOut;
                    focusTarget = focusIndexSaved;
                }
                refreshView();
                helpVisible = false;
            }
            if (gameThread == null) {
                return;
            }
            updateScroll();
            if (frameDone) {
                if (animTick3 != instance.getWidth()) {
                    resizeView(instance.getWidth(), instance.getHeight());
                }
                instance.requestRepaint();
                // Spins, yielding, until a yield passes with drawing set and frameReady not raised
                // again. The continue then skips the trailing yield.
                while (true) {
                    frameReady = false;
                    try {
                        Thread.yield();
                    }
                    catch (Exception ex) {}
                    if (drawing && !frameReady) {
                        frameDone = false;
                        break;
                    }
                }
                continue;
            }
            if (gameThread == null) {
                return;
            }
            try {
                Thread.yield();
            }
            catch (Exception ex) {}
        }
    }

    public static void stopGame() {
        gameThread = null;
        persistOptions();
    }

    private static void destroyGame() {
        level.destroyApp(false);
    }

    private static void restartLevel() {
        dragEnabled2 = false;
        dirtyFlag2 = true;
        prepareScreen();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == goBtn) {
            // Wakes any thread waiting on goBtn's monitor; that is the only use of this command
            // here.
            synchronized (goBtn) {
                goBtn.notifyAll();
            }
            return;
        }
    }

    private static void prepareScreen() {
        // With the drop-shadow screen active, only frame set 1 is shown and none of the other
        // state is touched.
        if (dropShadowOn) {
            loadFrameSet(1);
            setFrameState(1);
            return;
        }
        exitRequested = false;
        activeSlot = -1;
        if (airborne) {
            // A pending screen in fallSpeed is shown once and then cleared back to −1.
            if (fallSpeed != -1) {
                showScreen(fallSpeed);
                fallSpeed = -1;
                return;
            }
            showScreen(2);
            return;
        }
        loadFrameSet(2);
        setFrameState(2);
        // World setup runs once and is guarded by hasSelection. It is skipped on every later call
        // until hasSelection is cleared.
        if (!hasSelection) {
            logFlushed = false;
            levelStarted = true;
            initTrack();
            initCamera();
            if (columnOffsets == null) {
                int[] offsets = columnOffsets = new int[20];
                int length = offsets.length;
                for (int i = 0; i < length; i++) {
                    offsets[i] = 0;
                }
            }
            initEnemies();
            cloudSprites = new Decal[10];
            for (int i = 0; i < 10; i++) {
                cloudSprites[i] = new Decal();
            }
            initDecals();
            initHud();
            bossHealth = 0;
            // A missing "player" record means first use, so a player is created and the game is
            // reset before initLevel.
            if (readRecord("player") == null) {
                createPlayer();
                resetGame();
            }
            initLevel();
            hasSelection = true;
        }
        showScreen(0);
        if (resultPath != -1) {
            showScreen(resultPath);
            resultPath = -1;
        }
    }

    private static boolean updateGame() {
        if (dropShadowOn) {
            if (!hitOverlayShow && !dialogOpen2) {
                hitTime = animTick2;
                hitOverlayShow = true;
            }
            frameDone = true;
            return true;
        }
        // This is the only path that returns false. It sends the current screen to onMenuSelect in
        // mode 1.
        if (exitRequested) {
            onMenuSelect(hasSelection && activeSlot >= 0 ? buttonActions[activeSlot] : 0, 1, 1);
            return false;
        }
        int screen = hasSelection && activeSlot >= 0 ? buttonActions[activeSlot] : 0;
        if (!dragEnabled2 && airborne) {
            bossActive2 = true;
        }
        if (ballX == cells[groundCell].x && screen == 0 && !dialogOpen2 && !airborne) {
            int step;
            // Converts dragDivisor to time units with the cap at 204. For example, 50 gives
            // 102400/1000 = 102, and any value from 100 up is capped.
            if ((step = (dragDivisor << 11) / 1000) > 204) {
                step = 204;
            }
            // The simulation only starts once at least 34 units have built up, so a single small
            // step never moves the ball.
            if ((physicsTime += step) >= 34) {
                boolean landed = false;
                consumeTime(physicsTime);
                // advance the ball in fixed steps of 11 time units
                while (physicsTime > 11 && !landed) {
                    // Speed never falls below minBounce, which bounds how far the ball can travel
                    // in one step.
                    if ((ballSpeed += fixedMul(ballGravity, 11)) < minBounce) {
                        ballSpeed = minBounce;
                    }
                    ballY += fixedMul(ballSpeed, 11);
                    if (ballFlags == 0 || (ballFlags & 0x3088) != 0) {
                        int cellX = cells[groundCell].x;
                        int bottom = cells[groundCell].y - ballOffset;
                        int top = bottom - enemyMinY;
                        // The catch box is as wide as the body plus the ball, centred on the
                        // ground cell, and it spans enemyMinY above the cell's top minus
                        // ballOffset.
                        int left = cellX - (bodyWidth >> 1) - (ballSize >> 1);
                        int right = cellX + (bodyWidth >> 1) + (ballSize >> 1);
                        // A landing is only taken while the speed is negative. A positive speed
                        // inside the box only resets gravity and does not snap the ball.
                        if (ballSpeed < 0 && ballX >= left && ballX <= right && ballY >= top && ballY <= bottom) {
                            ballY = bottom;
                            // Rebounds at three quarters of bounceSpeed. With the value set in run
                            // this is 1146880·3>>2 = 860160.
                            ballSpeed = 3 * bounceSpeed >> 2;
                            ballGravity = -jumpHeight;
                            landed = true;
                        } else {
                            if (ballSpeed > 0 && ballY >= top && ballY <= bottom) {
                                ballGravity = -jumpHeight;
                            }
                            landed = false;
                        }
                    }
                    physicsTime -= 11;
                }
            }
        }
        frameDone = true;
        return true;
    }

    /**
     * mode 0 redraws the menu and then shows any pending log screen, mode 1 leaves the current
     * menu, mode 2 builds the two-button confirmation, and mode 3 closes a dialog.
     */
    private static void onMenuSelect(final int screen, final int mode, final int item) {
        switch (mode) {
            case 0: {
                setFocusIndex(0, true);
                refreshView();
                reset();
                drawMenu(screen);
                if (screen == 0 && logCount != 0) {
                    showScreen(logCount);
                    logCount = 0;
                    return;
                }
                break;
            }
            case 1: {
                refreshView();
                setSelected(getActiveSpriteId());
                reset();
                if (screen == 14) {
                    leaveMultiplayer(true);
                }
                return;
            }
            case 2: {
                setSelected(getActiveSpriteId());
                reset();
                final int measureLabel = measureLabel(0);
                final int n7 = measureLabel + 5;
                int n8;
                // Button height is the label size plus 5, with a floor of 40. For example, a size
                // of 20 gives 40, the first button at y=107 and the second at 107+48=155.
                if (n7 > 40) {
                    n8 = n7;
                }
                else {
                    n8 = 40;
                }
                final int n9 = 59 + (measureLabel << 1) + 8;
                addSpriteWithLabel(1000, labels[0], 17, 17, 0, n9, screenWidth >> 1, n8);
                addSpriteWithLabel(1001, labels[1], 17, 17, 0, n9 + (n8 + 8), screenWidth >> 1, n8);
                buttons[bonusTimer2] = new Button();
                final Button button = buttons[bonusTimer2];
                ++bonusTimer2;
                // The button is bound to the second labelled sprite, 1001.
                button.id = 1001;
                button.flags = 131080;
                button.focusIndex = 0;
                cancelX = true;
                dirtyFlag = true;
                autoFire = true;
                return;
            }
            case 3: {
                reset();
                if (!logFlushed) {
                    drawMenu(screen);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    private static boolean tryOpenDialog(final int menuTitleId) {
        // Menu records start at 729 and are 4 shorts each, so 841 shorts hold 28 records, indices
        // 0..27. Field 1 equal to 1 marks an entry that needs confirmation first.
        final short id = indexTable[729 + (menuTitleId << 2) + 1];
        // On first use the dialog opens, the entry and focus are remembered, and false tells the
        // caller to wait. While the dialog is open it returns true, so the remembered entry can
        // run.
        if (!dialogOpen2 && id == 1) {
            dialogOpen2 = true;
            maxLevel = menuTitleId;
            dialogFocusTarget = focusTarget;
            playerName = buildLabel(labels[2], labels[indexTable[729 + (menuTitleId << 2) + 3]], 1);
            onMenuSelect(hasSelection && activeSlot >= 0 ? buttonActions[activeSlot] : 0, 2, menuTitleId);
            return false;
        }
        return true;
    }

    private static void executeCommand(final int menuIndex, final int n) {
        final short id = indexTable[729 + (menuIndex << 2)];
        final short n2 = indexTable[729 + (menuIndex << 2) + 1];
        if (id == 1) {
            showScreen(n2);
        }
        if (id == 4) {
            // 1 − value flips the option between 0 and 1, and it is saved right away.
            flagBytes[n2] = (byte)(1 - flagBytes[n2]);
            persistOptions();
            onKeyAction(n2);
        }
        if (id == 5) {
            persistOptions();
            onKeyAction(n2);
        }
        if (id == 2) {
            if (tryOpenDialog(menuIndex)) {
                if (menuIndex == 8) {
                    exitRequested = true;
                }
                if (menuIndex == 3) {
                    destroyGame();
                }
                if (menuIndex == 10) {
                    returnToMenu();
                }
                if (menuIndex == 11) {
                    // The remembered entry is executed while dialogOpen2 is still true, so its
                    // tryOpenDialog check passes. The flag is cleared only afterwards.
                    if (maxLevel != -1) {
                        executeCommand(maxLevel, 1);
                        dialogOpen2 = false;
                        setFocusIndex(dialogFocusTarget, false);
                    }
                    else {
                        dialogOpen2 = false;
                    }
                    onMenuSelect(hasSelection && activeSlot >= 0 ? buttonActions[activeSlot] : 0, 3, maxLevel);
                }
                if (menuIndex == 12) {
                    dialogOpen2 = false;
                    if (maxLevel != -1) {
                        setFocusIndex(dialogFocusTarget, false);
                    }
                    onMenuSelect(hasSelection && activeSlot >= 0 ? buttonActions[activeSlot] : 0, 3, maxLevel);
                }
                if (menuIndex == 7) {
                    openOptions();
                }
                if (menuIndex == 5) {
                    resetAllRecords();
                }
            }
        }
        if (id == 3) {
            if (tryOpenDialog(menuIndex)) {
                if (menuIndex == 25) {
                    exitRequested = true;
                }
                if (menuIndex == 9) {
                    exitRequested = true;
                    spawnWave();
                }
                if (menuIndex == 7) {
                    resetGame();
                }
                if (menuIndex == 5) {
                    resetRecordSet(0);
                }
            }
        }
    }

    private static int getItemFlags(final int item) {
        // Index 714+item gives the node offset into the tree that starts at 627. The mask keeps
        // the low 15 bits of the node's first short.
        final short offset = indexTable[item + 714];
        return (short)(indexTable[offset + 627] & 0x7FFF);
    }

    private static String getDisplayName() {
        return menuTitle;
    }

    private static int countValidChildren(final int item) {
        final short offset = indexTable[item + 714];
        final short type = indexTable[offset + 627];
        // Only node types 0 and 5 have children. Short 2 is the child count, and the child ids
        // start at short 3.
        if (type != 5 && type != 0) {
            return 0;
        }
        int count = 0;
        int i = 3;
        while (i < indexTable[offset + 2 + 627] + 3) {
            // Empty slots (−1) and children whose menu record has field 2 equal to 2 are not
            // counted.
            if (indexTable[offset + i + 627] != -1 && indexTable[729 + (indexTable[offset + i + 627] << 2) + 2] != 2) {
                ++count;
            }
            ++i;
        }
        return count;
    }

    private static int getChildAt(final int item, final int position) {
        final short offset = indexTable[item + 714];
        int count = 0;
        int i = 3;
        while (i < indexTable[offset + 2 + 627] + 3) {
            // Uses the same filter as countValidChildren, so a position counts only visible
            // children. It returns −1 when the position is past the last one.
            if (indexTable[offset + i + 627] != -1 && indexTable[729 + (indexTable[offset + i + 627] << 2) + 2] != 2) {
                if (count == position) {
                    return indexTable[offset + i + 627];
                }
                ++count;
            }
            ++i;
        }
        return -1;
    }
}
