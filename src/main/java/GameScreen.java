import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.sensor.SensorConnection;

/**
 * Game canvas. The part here turns packed sprite data into Images by wrapping raw pixels in
 * generated PNG files, then draws them by anchor and transform. All encoder state is static, so
 * only one image can be encoded at a time.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] crcTable;
    private static int crc;
    private static int pngLength;
    private static int pngSize;
    private static boolean hasAlpha;
    private static byte[] ihdrType = "IHDR".getBytes();
    private static byte[] plteType = "PLTE".getBytes();
    private static byte[] trnsType = "tRNS".getBytes();
    private static byte[] iendType = "IEND".getBytes();
    private static byte[] idatType = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean startupDone = false;
    /**
     * Holds the data of one chunk being built. The block size limits in encodePng keep every chunk
     * within its 4096 bytes.
     */
    private static byte[] chunkBuffer = new byte[4096];
    /**
     * Raw pixels of the current frame sit at the tail of this buffer while the PNG is written from
     * index 0.
     */
    private static byte[] imageBuffer = new byte[64814];
    private static int paletteIndex;
    private static boolean transposed;
    private static int imageWidth;
    private static int imageHeight;
    /**
     * Untouched copy of the current frame's raw pixels. Every transformed variant is rebuilt from
     * it.
     */
    private static byte[] pixelBackup = new byte[64814];
    private static int pixelOffset;
    private static Image[] loadedFrames = new Image[662];
    /**
     * For a base frame b, entry b+k holds the transform code of frame b+k+1. The entry of the last
     * variant frame holds 15.
     */
    private static int[] loadedFrameFlags = new int[662];
    private static int sourceOffset;
    /**
     * screen width
     */
    public static int screenWidth;
    /**
     * screen height
     */
    public static int screenHeight;
    private static int loadStep;
    private static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int lastKey = -1;
    private static int actionStatus = -1;
    private static Graphics graphics = null;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static boolean paused;
    private static int pauseTimer;
    private static boolean soundEnabled;
    private static int cameraX;
    private static int cameraY;
    private static int targetX;
    private static int targetY;
    private static int playerX;
    private static int playerY;
    private static int playerSpeed;
    private static int playerDirection;
    private static int playerState;
    private static int[] keyCodes = new int[4];
    private static byte[] levelData;
    private static byte[] tileData;
    private static short[] spriteOffsets;
    private static int[] tileColors;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyUp;
    private static boolean keyDown;
    private static long lastFrameTime;
    private static boolean running;
    private static int frameCount;
    private static int elapsedTime;
    private static int fps;
    private static int gameState;
    private static int nextState;
    public static int mode;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[111];
    private static boolean textsLoaded = false;
    private static boolean languageChosen;
    private static int[] records = new int[20];
    private static boolean[] unlocked = new boolean[75];
    private static boolean[] recordFlags = new boolean[20];
    private static int language = 0;
    private static boolean repaintNeeded;
    private static Graphics drawGraphics;
    private static boolean pendingUpdate = false;
    private static boolean saveAvailable;
    private static ByteArrayOutputStream byteOutput;
    private static DataOutputStream dataOutput;
    private static ByteArrayInputStream byteInput;
    private static DataInputStream dataInput;
    private static SensorConnection sensorConnection;
    private static boolean sensorAvailable;
    private static boolean sensorActive;
    private static boolean sensorCalibrated;
    public static boolean debugMode;
    private static boolean menuVisible;
    private static boolean dialogVisible;
    private static boolean interrupted = false;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean musicEnabled;
    private static boolean effectsEnabled;
    private static boolean vibrationEnabled;
    private static boolean helpShown;
    private static boolean gameStarted;
    private static int selectedItem;
    private static String message;
    private static int[] menuItems = new int[5];
    private static int[] menuValues = new int[5];
    private static int[] scores = new int[8];
    private static int menuCount;
    private static int menuTop;
    private static int menuScroll;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuLineHeight;
    private static String title;
    private static boolean titleVisible;
    private static String hint;
    private static boolean hintVisible;
    private static Button[] buttons;
    private static int buttonCount;
    private static boolean buttonsVisible;
    private static int levelIndex;
    private static int levelWidth;
    private static int levelHeight;
    private static int levelTime;
    private static boolean levelComplete;
    private static boolean levelFailed;
    private static int score;
    private static int bestScore;
    private static int lives;
    private static int bonus;
    private static int combo;
    private static Actor[] actors;
    private static int[] actorOrder;
    private static boolean actorsSorted;
    private static int actorCount;
    private static int activeActor;
    private static boolean shaking;
    private static int shakeTime;
    private static boolean fadingIn;
    private static boolean fadingOut;
    private static boolean flashing;
    private static boolean blinking;
    private static boolean waiting;
    private static boolean skipping;
    private static int fadeLevel;
    private static int flashTimer;
    private static boolean countdownActive;
    private static int countdown;
    private static int countdownX;
    private static int countdownY;
    private static boolean bonusVisible;
    private static boolean warningVisible;
    private static int bonusX;
    private static int bonusY;
    private static int bonusTimer;
    private static int warningTimer;
    private static int warningX;
    private static int warningY;
    private static int targetAngle;
    private static int currentAngle;
    private static int angleSpeed;
    private static boolean turningLeft;
    private static boolean turningRight;
    private static int speed;
    private static int maxSpeed;
    private static int acceleration;
    private static int distance;
    private static int totalDistance;
    private static int[] checkpoints;
    private static String[] labels;
    private static int checkpointIndex;
    private static int checkpointCount;
    private static int lapCount;
    private static int lap;
    private static int raceTime;
    private static int bestTime;
    private static int position;
    private static int opponents;
    private static int startDelay;
    private static int finishDelay;
    private static boolean raceFinished;
    private static int resultTime;
    private static int resultRank;
    private static int resultScore;
    private static boolean newRecord;
    private static String resultText;
    private static short[] mapTiles = new short[1800];
    private static short[] mapObjects = new short[300];
    private static short[] mapEvents = new short[80];
    private static int mapWidth;
    private static int mapHeight;
    private static int mapX;
    private static int mapY;
    private static int tileWidth;
    private static int tileHeight;
    private static int visibleColumns;
    private static int visibleRows;
    private static int firstColumn;
    private static int firstRow;
    private static int objectCount;
    private static int eventCount;
    private static int eventIndex;
    private static int eventTimer;
    private static int mapTheme;
    private static String statusText;
    private static boolean statusVisible;
    private static int statusTimer;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static int barValue;
    private static int barMax;
    private static int iconX;
    private static int iconY;
    private static int iconFrame;
    private static int iconTimer;
    private static boolean hudVisible;
    private static Command command;
    private static Random random;
    private static short[] particles;
    private static int particleCount;
    private static int particleIndex;
    private static int spawnTimer;
    private static int spawnDelay;
    private static int spawnX;
    private static int spawnY;
    private static int windX;
    private static int windY;
    private static int gravity;
    private static int friction;
    private static int bounce;
    private static int wave;
    private static int waveTimer;
    private static int enemyCount;
    private static int enemyIndex;
    private static int enemyTimer;
    private static int enemyDelay;
    private static int bossHealth;
    private static int bossState;
    private static boolean bossActive;
    private static short seed;
    private static int[] sinTable;
    private static int angleIndex;
    private static int angleStep;
    private static short[] pathX;
    private static short[] pathY;
    private static boolean[] pathVisited;
    private static Enemy[] enemies;
    private static boolean enemiesActive;
    private static boolean enemiesFrozen;
    private static Projectile[] projectiles;
    private static boolean projectilesActive;
    private static int projectileCount;
    private static int projectileDelay;
    private static boolean firing;
    private static int fireTimer;
    private static int[] ammo;
    private static boolean reloading;
    private static Block[] blocks;
    private static int blockCount;
    private static int blockIndex;
    private static int blockX;
    private static int blockY;
    private static int blockSize;
    private static byte[] collisionMap;
    private static int collisionWidth;
    private static int collisionHeight;
    private static int hitX;
    private static int hitY;
    private static int hitTimer;
    private static int damage;
    private static int health;
    private static int maxHealth;
    private static int armor;
    private static boolean invincible;
    private static int invincibleTimer;
    private static int respawnTimer;
    private static int respawnX;
    private static int respawnY;
    private static boolean respawning;
    private static int trailCount;
    private static int trailIndex;
    private static int trailTimer;
    private static int dustCount;
    private static int dustTimer;
    private static int smokeCount;
    private static int smokeTimer;
    private static int sparkCount;
    private static int sparkTimer;
    private static int itemCount;
    private static int itemIndex;
    private static int itemTimer;
    private static int itemX;
    private static int itemY;
    private static int itemType;
    private static int powerUp;
    private static int powerUpTimer;
    private static int coins;
    private static int coinTimer;
    private static short[] trailX;
    private static short[] trailY;
    private static boolean trailVisible;
    private static Effect[] effects;
    private static int effectCount;
    private static int effectIndex;
    private static int effectTimer;
    private static Decal[] decals;
    private static String playerName;
    private static boolean nameEntered;
    private static boolean editingName;
    private static int cursorPosition;
    private static int cursorTimer;
    private static String[] highScoreNames;
    private static boolean highScoresLoaded;
    private static boolean highScoresChanged;
    private static boolean highScoresVisible;
    private static int highScoreIndex;
    private static int highScoreScroll;
    private static int highScoreTimer;
    private static boolean tutorialActive;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int tutorialX;
    private static int tutorialY;
    private static int arrowX;
    private static int arrowY;
    private static boolean arrowVisible;
    private static short checksum;
    private static boolean loadingDone;
    private static boolean loadingStarted;
    private static int loadingTotal;
    private static int loadingCount;
    private static int loadingBarX;
    private static int loadingBarY;
    private static boolean softKeysVisible;
    private static int softKeyHeight;
    private static char[] textChars;
    private static boolean textWrapped;
    private static boolean textCentered;
    private static boolean textScrolling;
    private static int textScroll;
    private static boolean shownNotify;
    private static boolean hidden;
    private static boolean resumed;
    private static int resumeTimer;

    /**
     * CRC-32 with the reflected polynomial that PNG uses. The table is built on the first call
     * only. crc is a running value that carries across calls, so the caller must preset it to -1
     * and invert the result.
     */
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int value = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[n] = value;
            }
        }
        for (int index = 0; index < length; index++) {
            crc = crcTable[(crc ^ data[index]) & 0xff] ^ crc >>> 8;
        }
    }

    /**
     * Big-endian, as PNG requires for every integer field.
     */
    private static void writeChunkInt(int offset, int value) {
        chunkBuffer[offset] = (byte) (value >> 24);
        chunkBuffer[offset + 1] = (byte) (value >>> 16);
        chunkBuffer[offset + 2] = (byte) (value >>> 8);
        chunkBuffer[offset + 3] = (byte) value;
    }

    private static void writeBytes(byte[] data, int length) {
        for (int index = 0; index < length; index++) {
            imageBuffer[pngLength++] = data[index];
        }
    }

    private static void writeInt(int value) {
        imageBuffer[pngLength++] = (byte) (value >> 24);
        imageBuffer[pngLength++] = (byte) (value >>> 16);
        imageBuffer[pngLength++] = (byte) (value >>> 8);
        imageBuffer[pngLength++] = (byte) value;
    }

    /**
     * The chunk data must already be in chunkBuffer[0, length). Per PNG, the CRC covers the type
     * and data but not the length field.
     */
    private static void writeChunk(byte[] type, int length) {
        crc = -1;
        writeInt(length);
        writeBytes(type, 4);
        writeBytes(chunkBuffer, length);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, length);
        writeInt(~crc);
    }

    // Builds a PNG file at the start of imageBuffer from the raw pixels at pixelPos,
    // storing the image data in uncompressed deflate blocks.
    private static int encodePng(int pixelPos) {
        // The PNG grows from index 0 while pixels are read from pixelPos further on. This works
        // only while pngLength stays behind pixelPos.
        pngLength = 0;
        byte[] signature;
        writeBytes(signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // After rotatePixels the output is imageHeight wide and imageWidth tall.
        int width = transposed ? imageHeight : imageWidth;
        int height = transposed ? imageWidth : imageHeight;
        int palette = paletteIndex;
        writeChunkInt(0, width);
        writeChunkInt(4, height);
        // Bit depth 8. Color type 6 is RGBA and 3 is indexed.
        chunkBuffer[8] = 8;
        // palette 255 marks RGBA pixels, everything else is indexed color
        if (hasAlpha = palette == 255) {
            chunkBuffer[9] = 6;
        } else {
            chunkBuffer[9] = 3;
        }
        // Compression, filter method and interlace are all 0, so rows are plain and not
        // interlaced.
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(ihdrType, 13);
        if (palette != 255) {
            for (int entry = 1; entry < palettes[palette].length; entry++) {
                short rgb;
                // Entries are RGB565 shorts, and the masks drop the sign extension of readShort.
                // Each channel is widened by repeating its top bits: red 31 gives 248 + 7 = 255,
                // and green 63 gives 252 + 3 = 255.
                int red = (rgb = palettes[palette][entry]) >> 11 & 0x1f;
                chunkBuffer[entry * 3] = (byte) ((red << 3) + (red >> 2));
                int green = rgb >> 5 & 0x3f;
                chunkBuffer[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = rgb & 0x1f;
                chunkBuffer[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            writeChunk(plteType, palettes[palette].length * 3 + 3);
            // A one-byte tRNS sets the alpha of palette index 0 only. Every other index stays
            // opaque.
            writeChunk(trnsType, 1);
        }
        // Position of the pixels being encoded, relative to pixelOffset. It is 0 when called with
        // pixelOffset.
        sourceOffset = pixelPos - pixelOffset;
        // The zlib header goes in an IDAT of its own. Decoders join all IDAT data into one stream,
        // so the stream may span chunks.
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(idatType, 2);
        int adlerA = 1;
        int adlerB = 0;
        int total;
        // Counts scanline positions: one filter byte plus one slot per pixel in each row. Indexed
        // 3x2 gives 8 bytes. RGBA 3x2 also gives 8 positions, but 2 + 6*4 = 26 bytes.
        int remaining = total = (width + 1) * height;
        int column = 0;
        do {
            int blockSize = remaining;
            // Limits the 5-byte block header plus data to fit chunkBuffer. Indexed: 4087 + 5 =
            // 4092. RGBA: at most 1015*4 + 5 = 4065, because each pixel slot emits 4 bytes.
            if (palette == 255 && blockSize > 1015) {
                blockSize = 1015;
            } else if (blockSize > 4087) {
                blockSize = 4087;
            }
            remaining -= blockSize;
            if (palette == 255) {
                int written = 0;
                int count = 0;
                while (count < blockSize) {
                    int lastByte = 0;
                    // the first byte of every row is the filter type
                    if (column % (width + 1) != 0) {
                        // Source pixels are stored as B, G, R, A. PNG wants R, G, B, A.
                        int blue = imageBuffer[pixelPos];
                        pixelPos++;
                        int green = imageBuffer[pixelPos];
                        pixelPos++;
                        int red = imageBuffer[pixelPos];
                        pixelPos++;
                        int alpha = imageBuffer[pixelPos];
                        pixelPos++;
                        // Bytes are signed in Java. Adler-32 needs the 0..255 value.
                        if (alpha < 0) {
                            alpha += 256;
                        }
                        if (red < 0) {
                            red += 256;
                        }
                        if (green < 0) {
                            green += 256;
                        }
                        if (blue < 0) {
                            blue += 256;
                        }
                        chunkBuffer[written + 5] = (byte) red;
                        adlerA += red;
                        adlerB += adlerA;
                        // Reducing after every byte keeps both sums far below int overflow.
                        adlerA %= 65521;
                        adlerB %= 65521;
                        written++;
                        chunkBuffer[written + 5] = (byte) green;
                        adlerA += green;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        written++;
                        chunkBuffer[written + 5] = (byte) blue;
                        adlerA += blue;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        written++;
                        lastByte = alpha;
                    }
                    column++;
                    chunkBuffer[written + 5] = (byte) lastByte;
                    if (lastByte < 0) {
                        lastByte += 256;
                    }
                    adlerA += lastByte;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                    count++;
                    written++;
                }
                // LEN must count the bytes actually emitted. remaining was decremented in
                // positions, which is why the two differ for RGBA.
                blockSize = written;
            } else {
                for (int index = 0; index < blockSize; index++) {
                    int value = 0;
                    if (column % (width + 1) != 0) {
                        value = imageBuffer[pixelPos];
                        pixelPos++;
                    }
                    column++;
                    chunkBuffer[index + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerA += value;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                }
            }
            // BFINAL is set only on the last block. BTYPE 00 marks a stored (uncompressed) block.
            if (remaining == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            // LEN is little-endian, followed by NLEN, its one's complement. For 4087 (0x0FF7) the
            // bytes are F7 0F 08 F0.
            chunkBuffer[1] = (byte) blockSize;
            chunkBuffer[2] = (byte) (blockSize >>> 8);
            chunkBuffer[3] = (byte) (65535 - blockSize);
            chunkBuffer[4] = (byte) (65535 - blockSize >>> 8);
            writeChunk(idatType, blockSize + 5);
        } while (remaining > 0);
        // The zlib stream ends with the Adler-32, big-endian, in its own IDAT. An empty IEND
        // follows.
        writeChunkInt(0, (adlerB << 16) + adlerA);
        writeChunk(idatType, 4);
        writeChunk(iendType, 0);
        pngSize = pngLength;
        // Returns the read position just past the last pixel byte consumed.
        return pixelPos;
    }

    private static Image createImage(byte[] data, int offset, int length) {
        Image image = Image.createImage(data, 0, length);
        return image;
    }

    // Mirrors the saved pixels horizontally and/or vertically into imageBuffer.
    private static void flipPixels(boolean mirrorX, boolean mirrorY) {
        // Output keeps the source width and height. Offsets are in pixels and are multiplied by 4
        // for RGBA.
        transposed = false;
        int step = 1;
        int rowSkip = 0;
        int target = pixelOffset + sourceOffset;
        int source = sourceOffset;
        if (mirrorX) {
            step = -1;
            target += hasAlpha ? imageWidth - 1 << 2 : imageWidth - 1;
            if (!mirrorY) {
                // Going backward, the target ends one before the row start. Adding 2*width reaches
                // the end of the next row: width 4 goes from 3 to -1 to 7.
                rowSkip = imageWidth << 1;
            }
        }
        // With both mirrors, the walk starts at the last pixel and steps back continuously with no
        // row skip.
        if (mirrorY) {
            target += hasAlpha ? imageWidth * (imageHeight - 1) << 2 : imageWidth * (imageHeight - 1);
            if (!mirrorX) {
                rowSkip = -imageWidth << 1;
            }
        }
        // A pixel's four channel bytes are copied in order even when stepping backward, so channel
        // order is kept.
        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                imageBuffer[target] = pixelBackup[source];
                if (hasAlpha) {
                    imageBuffer[target + 1] = pixelBackup[source + 1];
                    imageBuffer[target + 2] = pixelBackup[source + 2];
                    imageBuffer[target + 3] = pixelBackup[source + 3];
                    target += step << 2;
                    source += 4;
                } else {
                    target += step;
                    source++;
                }
            }
            target += hasAlpha ? rowSkip << 2 : rowSkip;
        }
    }

    // Writes the saved pixels transposed into imageBuffer, giving the rotated variants.
    private static void rotatePixels(boolean mirrorX, boolean mirrorY) {
        // Output is imageHeight wide, so one output row step equals imageHeight pixels.
        transposed = true;
        int step = imageHeight;
        // With no mirror, source (r, c) lands at c*H + r. After a row the target sits at r + W*H,
        // and the skip brings it to r + 1.
        int rowSkip = -imageWidth * imageHeight + 1;
        int target = pixelOffset + sourceOffset;
        int source = sourceOffset;
        // mirrorX alone gives c*H + (H-1-r). mirrorY alone gives (W-1-c)*H + r. Both give W*H - 1
        // - c*H - r.
        if (mirrorX && mirrorY) {
            step = -imageHeight;
            rowSkip = imageHeight * imageWidth - 1;
            target += hasAlpha ? imageWidth * imageHeight - 1 << 2 : imageWidth * imageHeight - 1;
        } else if (mirrorX) {
            rowSkip = -imageHeight * imageWidth - 1;
            target += hasAlpha ? imageHeight - 1 << 2 : imageHeight - 1;
        } else if (mirrorY) {
            rowSkip = imageHeight * imageWidth + 1;
            step = -imageHeight;
            target += hasAlpha ? imageHeight * (imageWidth - 1) << 2 : imageHeight * (imageWidth - 1);
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int col = 0; col < imageWidth; col++) {
                imageBuffer[target] = pixelBackup[source];
                if (hasAlpha) {
                    imageBuffer[target + 1] = pixelBackup[source + 1];
                    imageBuffer[target + 2] = pixelBackup[source + 2];
                    imageBuffer[target + 3] = pixelBackup[source + 3];
                    target += step << 2;
                    source += 4;
                } else {
                    target += step;
                    source++;
                }
            }
            target += hasAlpha ? rowSkip << 2 : rowSkip;
        }
    }

    private static int frameIndex(int sprite, int transform) {
        // Base frame of the sprite. Any variants follow it in consecutive frames.
        int frame = spriteOffsets[sprite + 30];
        if (transform != 0) {
            int code;
            // With base 10 and variant codes 4 then 1, flags[10]=4, [11]=1 and [12]=15. Asking for
            // 1 returns frame 12.
            while ((code = loadedFrameFlags[frame]) != 15) {
                frame++;
                if (code == transform) {
                    return frame;
                }
            }
        }
        return frame;
    }

    private static int spriteHeight(int sprite) {
        int frame = frameIndex(sprite, 0);
        return loadedFrames[frame].getHeight();
    }

    private static int spriteWidth(int sprite) {
        int frame = frameIndex(sprite, 0);
        return loadedFrames[frame].getWidth();
    }

    private static void loadSpriteGroup(int group) {
        int frame = spriteOffsets[group + 21];
        // Palettes are read from resource "p" once, before the first group load.
        if (!startupDone) {
            try {
                openResource("p", 0L);
                int paletteCount;
                // Count and sizes are unsigned bytes. Entry 0 of each palette is never read and
                // stays 0.
                palettes = new short[paletteCount = resourceStream.readUnsignedByte()][];
                for (int index = 0; index < paletteCount; index++) {
                    int size = resourceStream.readUnsignedByte();
                    palettes[index] = new short[size];
                    for (int entry = 1; entry < size; entry++) {
                        palettes[index][entry] = resourceStream.readShort();
                    }
                }
                startupDone = true;
            } catch (Exception ex) {}
        }
        // A loaded first frame is taken to mean the whole group is loaded.
        if (loadedFrames[frame] != null) {
            return;
        }
        try {
            openResource(new StringBuffer().append("g").append(group).toString(), 0L);
            // The group spans spriteOffsets[21+group] up to spriteOffsets[22+group]. decodeFrame
            // returns the slot after the frame and its variants.
            for (; frame < spriteOffsets[21 + (group + 1)]; frame = decodeFrame(frame)) {
                reportProgress(2, frame);
            }
            closeResource();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void unloadSpriteGroup(int group) {
        for (int frame = spriteOffsets[group + 21]; frame < spriteOffsets[21 + (group + 1)]; frame++) {
            loadedFrames[frame] = null;
        }
    }

    private static int decodeFrame(int frame) {
        try {
            imageWidth = resourceStream.readUnsignedShort();
            imageHeight = resourceStream.readUnsignedShort();
            // Palette index 255 means 4 bytes per pixel. 16x8 is 128 bytes indexed and 512 bytes
            // RGBA.
            int size = ((paletteIndex = resourceStream.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
            int start;
            // Placing the pixels at the tail leaves the front of imageBuffer free for the PNG.
            readResource(start = 64814 - size - 1, size, imageBuffer);
            transposed = false;
            int length = size;
            int from = start;
            // pixelOffset must be set before encoding, since encodePng derives sourceOffset from
            // it.
            pixelOffset = start;
            for (int index = 0; index < length; index++) {
                pixelBackup[index] = imageBuffer[index + from];
            }
            encodePng(start);
            loadedFrames[frame] = createImage(imageBuffer, 0, pngSize);
            byte header;
            int variantCount;
            // the low nibble holds the number of transformed variants that follow
            if ((variantCount = (header = resourceStream.readByte()) & 0xf) > 0) {
                int[] variants = new int[variantCount];
                for (int index = 0; index < variantCount; index++) {
                    variants[index] = resourceStream.readByte();
                }
                for (int index = 0; index < variantCount; index++) {
                    int transform = variants[index];
                    for (int pos = 0; pos < sourceOffset; pos++) {
                        imageBuffer[pos + pixelOffset] = pixelBackup[pos];
                    }
                    switch (transform) {
                        case 1:
                            rotatePixels(true, false);
                            break;
                        case 2:
                            flipPixels(true, true);
                            break;
                        case 3:
                            rotatePixels(false, true);
                            break;
                        case 4:
                            flipPixels(true, false);
                            break;
                        case 5:
                            flipPixels(false, true);
                            break;
                        case 6:
                            rotatePixels(false, false);
                            break;
                        case 7:
                            rotatePixels(true, true);
                            break;
                        default:
                            break;
                    }
                    encodePng(pixelOffset);
                    // A variant's image goes in the next slot, and its code is recorded in the
                    // current slot's flag.
                    loadedFrames[frame + 1] = createImage(imageBuffer, 0, pngSize);
                    loadedFrameFlags[frame] = variants[index];
                    frame++;
                }
                loadedFrameFlags[frame] = 15;
            }
        } catch (Exception ex) {}
        // Points past the base frame and all its variants.
        return frame + 1;
    }

    private static void drawSprite(int sprite, int x, int y, int anchor, int transform) {
        int width = spriteWidth(sprite);
        int height = spriteHeight(sprite);
        // Codes 1, 3, 6 and 7 are built by rotatePixels, so the drawn image has width and height
        // swapped.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        int left = x - anchorOffsetX(anchor, width);
        int top = y - anchorOffsetY(anchor, height);
        int frame = frameIndex(sprite, transform);
        // In MIDP, anchor 0 means TOP|LEFT, so left and top are the final corner.
        drawGraphics.drawImage(loadedFrames[frame], left, top, 0);
    }

    /**
     * The bits match Graphics.HCENTER (1) and RIGHT (8). If both are set, HCENTER wins.
     */
    private static int anchorOffsetX(int anchor, int width) {
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    /**
     * The bits match Graphics.VCENTER (2) and BOTTOM (32). If both are set, VCENTER wins.
     */
    private static int anchorOffsetY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }
}
