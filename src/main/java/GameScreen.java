import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    /**
     * Game canvas. The part here turns packed sprite data into Images by wrapping raw pixels in
     * generated PNG files, then draws them by anchor and transform. All encoder state is static, so
     * only one image can be encoded at a time.
     */
    private static int pngLength;
    private static int pngSize;
    private static boolean hasAlpha;
    private static byte[] ihdrType = "IHDR".getBytes();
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
    /**
     * screen height
     */
    private static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static int actionStatus = -1;
    private static int pauseTimer;
    private static boolean soundEnabled;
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
    private static boolean keyRight;
    private static boolean keyUp;
    private static int elapsedTime;
    private static int fps;
    public static int mode;
    private static DataInputStream resourceStream;
    private static boolean textsLoaded = false;
    private static boolean languageChosen;
    private static int[] records = new int[20];
    private static boolean[] unlocked = new boolean[75];
    private static boolean[] recordFlags = new boolean[20];
    private static int language = 0;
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
    private static boolean menuVisible;
    private static boolean dialogVisible;
    private static boolean interrupted = false;
    private static GameAssets midlet;
    private static boolean musicEnabled;
    private static boolean effectsEnabled;
    private static boolean helpShown;
    private static boolean gameStarted;
    private static String message;
    private static int[] menuValues = new int[5];
    private static int[] scores = new int[8];
    private static int menuX;
    private static int menuY;
    private static int menuLineHeight;
    private static String title;
    private static boolean titleVisible;
    private static String hint;
    private static boolean hintVisible;
    private static boolean buttonsVisible;
    private static int levelWidth;
    private static int levelHeight;
    private static int levelTime;
    private static boolean levelComplete;
    private static boolean levelFailed;
    private static int bestScore;
    private static int[] actorOrder;
    private static boolean actorsSorted;
    private static int activeActor;
    private static boolean shaking;
    private static int shakeTime;
    private static boolean fadingIn;
    private static boolean fadingOut;
    private static boolean flashing;
    private static boolean blinking;
    private static boolean waiting;
    private static boolean skipping;
    private static int flashTimer;
    private static boolean countdownActive;
    private static int countdown;
    private static int countdownX;
    private static int countdownY;
    private static boolean bonusVisible;
    private static boolean warningVisible;
    private static int bonusX;
    private static int bonusY;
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
    private static int checkpointIndex;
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
    private static int eventTimer;
    private static int mapTheme;
    private static boolean statusVisible;
    private static int hudX;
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
    private static Command command;
    private static int particleIndex;
    private static int spawnTimer;
    private static int spawnDelay;
    private static int spawnX;
    private static int spawnY;
    private static int windX;
    private static int windY;
    private static int bounce;
    private static int wave;
    private static int waveTimer;
    private static int enemyCount;
    private static int enemyIndex;
    private static int enemyTimer;
    private static int enemyDelay;
    private static int bossState;
    private static short seed;
    private static int angleIndex;
    private static short[] pathX;
    private static short[] pathY;
    private static boolean[] pathVisited;
    private static Block[] enemies;
    private static boolean enemiesActive;
    private static boolean enemiesFrozen;
    private static Decal[] projectiles;
    private static boolean projectilesActive;
    private static int projectileCount;
    private static int projectileDelay;
    private static boolean firing;
    private static int fireTimer;
    private static boolean reloading;
    private static int blockIndex;
    private static int blockX;
    private static int blockY;
    private static byte[] collisionMap;
    private static int collisionWidth;
    private static int collisionHeight;
    private static int hitX;
    private static int hitY;
    private static int hitTimer;
    private static int health;
    private static int maxHealth;
    private static int armor;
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
    private static int effectCount;
    private static int effectIndex;
    private static Decal[] decals;
    private static boolean nameEntered;
    private static boolean editingName;
    private static int cursorPosition;
    private static int cursorTimer;
    private static boolean highScoresLoaded;
    private static boolean highScoresChanged;
    private static boolean highScoresVisible;
    private static int highScoreIndex;
    private static int highScoreScroll;
    private static int highScoreTimer;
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
                tickFrame(2, frame);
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
        graphics.drawImage(loadedFrames[frame], left, top, 0);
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

    private static byte[] buffer; // bitmap font tables
    private static String[] labels = new String[0x6f]; // UTF label cache
    private static int[] counterArray; // resource offsets of label groups
    private static int[] counters = new int[0x14]; // queued key codes

    private static byte[] flagBytes; // options record data

    // PNG image decoder areas
    private static int dataLen;

    private static Image[] frameImages = new Image[0x296];
    private static int[] cellIndices;
    private static int posX;
    private static int posY;
    private static int boundsZ;
    private static int scrollOffset;
    private static int baseJump;

    private static int pendingCount = 0; // number of queued key events

    private static boolean soundOn2; // set when the canvas is hidden
    private static boolean dirty; // set when the canvas is shown again
    public static boolean debugMode; // true while the canvas is hidden
    private static int animTick3;

    private static Font font = Font.getFont(0x40, 1, 16);
    private static Font labelFont = Font.getFont(0x40, 1, 16);

    private static int clipX3; // clip X
    private static int clipY3; // clip Y
    private static int clipWidth2; // clip width
    private static int clipHeight2; // clip height

    // ----- TIMING / GAME STATE FIELDS -----
    private static boolean fadeIn2;
    private static boolean dialogOpen; // pointer held down
    private static int dragDivisor;
    private static int cameraRow;
    private static int baseX;
    private static int lastRawTick;
    private static int lastTick;
    private static int previousTime;
    private static int startTime;
    private static long lastTime;
    private static int jumpHeight;
    private static int netRecv;
    private static int combo;
    private static int pathLength;
    private static int netSent;
    private static int minBounce;
    private static int bounceSpeed;
    private static int maxLevel;
    private static int animTick2;
    private static int errorCode;
    private static int bombsLeft;
    private static int[] tickCounters = new int[0x4];
    private static int bonus;
    private static boolean timingFlag;
    private static boolean running;
    private static int rawDelta;
    private static int cameraOffsetY;
    private static boolean frameReady; // set on key input
    private static int focusTarget;
    private static int animTick;

    // ----- POINTER STATE -----
    private static int comboCount;
    private static int hitFlashTimer;

    // ----- OPTION HELPERS -----
    private static void saveOptions() {
        writeRecord("ropt", flagBytes);
    }

    private static void resizeView(int i, int i1) {
        animTick3 = i;
        screenWidth = i;
        screenHeight = i1;
        dirtyFlag2 = true;

        // Before assets are loaded only the size is stored; layout and redraw wait until they are
        // ready.
        if (!assetsReady) {
            return;
        }

        if (assetsReady) {
            refreshLayout();
        }

        dirtyFlag2 = true;
        // buildMenu may change focusTarget and pathLength, so both are saved here and restored
        // after the redraw.
        int all10 = focusTarget;
        int all11 = pathLength;

        if (!dragEnabled2 && assetsReady) {
            buildMenu(true);
        }

        focusTarget = all10;
        touchFlags = focusTarget;

        // A dialog that was pending is reopened at the new size.
        if (dialogOpen2) {
            dialogOpen2 = false;
            tryOpenDialog(maxLevel);
        }

        pathLength = all11;
        activeSprite = focusedSprite = pathLength;
    }

    // ----- TEXT DRAWING -----
    private static void drawText(int i, String string, int i1, int i2, int i3) {
        if (string == null) {
            string = "";
        }

        // Ids 3 and up are bitmap fonts drawn frame by frame with top-left anchoring (20), so the
        // requested anchor is applied here by shifting the origin.
        if ((i & 0x7f) >= 3) {
            i1 -= anchorX(i3, measureText(i, string));
            i2 -= anchorY(i3, getFontHeight(i));
        }

        Graphics graphics1 = graphics;
        int id = i & 0x7f;
        Graphics graphics2 = graphics1;
        int id2 = id & 0x7f;

        // only switch fonts when the target, frame or font id changed
        if ((drawGraphics == graphics2 && currentScreen == cameraRow && lastKey == id2 ? 1 : 0) == 0) {
            drawGraphics = graphics2;
            currentScreen = cameraRow;
            lastKey = id2;
            graphics2.setFont(getFont(id2));
        }

        if ((i & 0x7f) >= 3) {
            int ix = i2;
            int ix3 = i1;
            String string3 = string;
            i2 = i & 0x7f;

            for (int ix5 = 0; ix5 < string3.length(); ix5++) {
                int ix8 = indexOfChar(i2, string3.charAt(ix5));
                byte b;
                // Glyph frame numbers are stored plus one; 0 means the glyph has no image but its
                // advance still applies.
                if ((b = buffer[36 + (buffer[35 + (i2 - 3)] + ix8)]) > 0) {
                    drawFrame(b - 1, ix3 + buffer[2 + (buffer[1 + (i2 - 3)] + ix8)], ix + buffer[3 + (buffer[2 + (i2 - 3)] + ix8)], 20, 0);
                }

                ix3 += buffer[1 + (buffer[0 + (i2 - 3)] + ix8)];
            }

            return;
        }

        graphics.drawString(string, i1, i2, i3);
    }

    private static int measureText(int i, String string) {
        if ((i & 0x7f) >= 3) {
            String string1 = string;
            i = i & 0x7f;
            int i6 = 0;

            for (int i7 = 0; i7 < string1.length(); i7++) {
                int i8 = indexOfChar(i, string1.charAt(i7));
                i6 += buffer[1 + (buffer[0 + (i - 3)] + i8)];
            }

            return i6;
        }

        Font font1;
        Font font3 = font1 = getFont(i);
        return font3.stringWidth(string);
    }

    private static Font getFont(int i) {
        switch (i &= 0x7f) {
            case 0: {
                return largeFont;
            }
            case 1: {
                return font;
            }
            case 2: {
                return labelFont;
            }
            case 16: {
                return smallFont;
            }
            default: {
                return null;
            }
        }
    }

    private static int getFontHeight(int i) {
        int id;
        if ((id = i & 0x7f) >= 3) {
            return buffer[4 + (id - 3)];
        }

        switch (id) {
            case 0: {
                return largeFont.getHeight();
            }
            case 1: {
                return font.getHeight();
            }
            case 2: {
                return labelFont.getHeight();
            }
            case 16: {
                return smallFont.getHeight();
            }
            default: {
                return -1;
            }
        }
    }

    private static void setClip(int i, int i1, int i2, int i3) {
        clipX3 = i;
        clipY3 = i1;
        clipWidth2 = i2;
        clipHeight2 = i3;
        // The clip is kept in fields so applyClip can restore it after other drawing changes the
        // clip.
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX3, clipY3, clipWidth2, clipHeight2);
    }

    // ----- TIMING -----
    private static void resetTiming() {
        cameraRow = 0;
        dragDivisor = 0;
        frameDelta = frameTime = dragDivisor;
        combo = 0;
        timingFlag = false;
        animTick2 = (int) System.currentTimeMillis() - startTime;
        currentTime = tick = animTick2;
        for (int i = 0; i < 4; i++) tickCounters[i] = 0;
        animTick2 = baseX;
        currentTime = tick = animTick2;
        rawDelta = 0;
        cameraOffsetY = 0;
        errorCode = 0;
        bombsLeft = 0;
        cursorVisible = true;
        bonus = 0;
    }

    // Advances the clock by a smoothed, clamped frame delta.
    private static void updateTiming() {
        cameraRow++;
        previousTime = animTick2;
        rawDelta = (lastTick = (int) System.currentTimeMillis() - startTime) - lastRawTick;

        lastRawTick = lastTick;
        // A backward clock step gives a negative delta; it is treated as 1 ms so time never runs
        // backwards.
        if (rawDelta < 0) rawDelta = 1;
        // Deltas over one second are compressed rather than cut, so long stalls still count for
        // more: a 2000 ms gap becomes 1000 + 1000*1000/2000 = 1500 ms.
        if (rawDelta > 1000) rawDelta = 1000 + (rawDelta - 1000) * 1000 / rawDelta;

        baseX += rawDelta;
        // Frames with no measured time are counted, and the next nonzero delta is spread over all
        // of them.
        if (rawDelta == 0) {
            bombsLeft++;
        } else {
            // b is the per-frame delta in 1/16 ms units. It is accepted into the running average
            // only within (3/8, 3/2) of the current average; the average moves 1/16 of the way
            // toward it.
            int b = (rawDelta << 4) / (bombsLeft + 1);
            bombsLeft = 0;
            if (b << 3 > cameraOffsetY * 3 && b << 3 < cameraOffsetY * 12) {
                cameraOffsetY += b + 8 - cameraOffsetY >> 4;
                errorCode = 0;
            } else {
                errorCode++;
            }
            // After more than three outliers in a row, the average jumps straight to the new rate
            // so a lasting change in frame rate is adopted.
            if (errorCode > 3) cameraOffsetY = b;
        }
        // The step is the rounded average (in ms) plus 1/8 of the lag between real time and game
        // time. It is kept within 60 ms of that lag and is never negative, so game time only
        // advances.
        dragDivisor = cameraOffsetY + 8 >> 4;
        dragDivisor += baseX - animTick2 - dragDivisor + 4 >> 3;
        if (dragDivisor < baseX - animTick2 - 60) dragDivisor = baseX - animTick2 - 60;
        if (dragDivisor > baseX - animTick2 + 60) dragDivisor = baseX - animTick2 + 60;
        if (dragDivisor < 0) dragDivisor = 0;
        frameDelta = frameTime = dragDivisor;
        animTick2 += dragDivisor;
        currentTime = tick = animTick2;
        if (dragEnabled2) combo += dragDivisor;
        // Toggles the blink phase every 300 ms of game time.
        if (animTick2 - bonus > 300) {
            cursorVisible = !cursorVisible;
            bonus = animTick2;
        }
    }

    private static void tickFrame(int i, int nothing) {
        long now;
        // Runs at most once per 50 ms. A negative difference, from the clock moving back, is let
        // through.
        if ((now = System.currentTimeMillis() - lastTime) >= 0L && now < 50L) return;
        if (!fadeIn2) return;
        updateTiming();
        running = true;
        // Converts the step from ms to units of 1/2048 s, e.g. a 50 ms step gives 102.
        int step = (dragDivisor << 11) / 1000;
        netRecv += fixedMul(-jumpHeight, step);
        // Vertical speed falls by jumpHeight per step but never below minBounce. On landing below
        // zero, height resets to 0 and speed to bounceSpeed.
        if (netRecv < minBounce) netRecv = minBounce;
        netSent += fixedMul(netRecv, step);
        loadingBallY = netSent;
        if (netSent < 0) {
            netRecv = bounceSpeed;
            netSent = 0;
            loadingBallY = netSent;
        }
        // If the stamp is ahead of game time, as after a timing reset, it is moved 1000 ms back so
        // the 100 ms check below fires at once.
        if (netRetries > animTick2) netRetries = animTick2 - 1000;
        if (animTick2 - netRetries > 100) {
            waitForPaint();
            netRetries = animTick2;
            animTick += 100;
            effectTick = animTick;
        }
        dirtyFlag2 = true;
        lastTime = System.currentTimeMillis();
    }

    public final void hideNotify() {
        soundOn2 = true;
        debugMode = true;
    }

    public final void showNotify() {
        dirty = true;
        debugMode = false;
    }

    private static byte[] readRecord(String s) {
        byte[] b = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(s, false);
            // Options live in record 1. Returns null if the store does not exist or cannot be
            // read.
            b = store.getRecord(1);
        } catch (Exception ignored) {
        }
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception ignored) {
        }
        return b;
    }

    private static boolean writeRecord(String s, byte[] data) {
        boolean ok = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(s, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(data, 0, data.length);
            byte[] bytes = out.toByteArray();
            // A fresh store has no records, so the first write adds record 1 and later writes
            // replace it.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception ignored) {
            // Any failure while opening or writing returns false; the store is still closed below.
            ok = false;
        }
        try {
            if (store != null) store.closeRecordStore();
        } catch (Exception ignored) {
        }
        return ok;
    }

    private static void clearRecords() {
        // Deletes every record store of the suite, ignoring individual failures, and then shuts
        // the game down.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception ignored) {
            }
        }
        destroyGame();
    }

    private static void closeDataStream() {
        if (dataIn != null) {
            try {
                dataIn.close();
            } catch (Exception ignored) {
            }
            dataIn = null;
            resourceStream = dataIn;
        }
    }

    private static void openStream(String path, long skip) {
        try {
            // Advances timing first so the clock and animation keep running during asset loading.
            tickFrame(4, (int) skip);
            closeDataStream();
            // Resources are looked up at the jar root. Any failure leaves dataIn null, since the
            // old stream was already closed.
            DataInputStream s = new DataInputStream(instance.getClass().getResourceAsStream("/" + path));
            while (skip > 0L) {
                skip -= (long) s.skip(skip);
            }
            dataIn = s;
            resourceStream = dataIn;
        } catch (Exception ignored) {
        }
    }

    private static void readFully(int srcOffset, int len, byte[] data) throws IOException {
        while (len > 0) {
            int got = dataIn.read(data, srcOffset, len);
            srcOffset += got;
            len -= got;
        }
    }

    private static byte[] readBlock(int id, int skip, int len, byte[] preload) {
        byte[] data = new byte[len];
        try {
            openStream("b" + id, skip);
            readFully(0, len, data);
            closeDataStream();
        } catch (Exception ignored) {
        }
        // On any read error the array is returned as is, zero-filled past what was read.
        return data;
    }

    private static int[] readIntArray(int i, int i1, int i2, int[] ints) {
        int[] result = new int[i2 >> 2];
        byte[] bytes = readBlock(i, i1, i2, null);
        for (int r = 0; r < i2; r += 4) {
            // Big-endian: bytes 00 00 01 02 give 258. len is expected to be a multiple of 4.
            result[r >> 2] = ((bytes[r] & 0xFF) << 24) + ((bytes[r + 1] & 0xFF) << 16) + ((bytes[r + 2] & 0xFF) << 8) + (bytes[r + 3] & 0xFF);
        }
        return result;
    }

    private static short[] readShortArray(int i, int i1, int i2, short[] shorts) {
        short[] result = new short[i2 >> 1];
        byte[] bytes = readBlock(i, i1, i2, null);
        for (int r = 0; r < i2; r += 2) {
            // Big-endian 16-bit values; len is expected to be even.
            result[r >> 1] = (short) (((bytes[r] & 0xFF) << 8) + (bytes[r + 1] & 0xFF));
        }
        return result;
    }

    private static void clearLabels(int id) {
        // Group id owns label slots from indexTable[id+16] up to, not including,
        // indexTable[id+17].
        for (int i = indexTable[id + 16]; i < indexTable[16 + (id + 1)]; i++) labels[i] = null;
    }

    private static void loadLabels(int id) {
        // Only the group's first slot is checked, so a group counts as loaded once its first label
        // is set. clearLabels makes the next call read it again.
        if (labels[indexTable[id + 16]] != null) return;
        try {
            // The group's labels are read in order as UTF strings from resource "l", starting at
            // counterArray[id].
            openStream("l", counterArray[id + 0]);
            for (int i = indexTable[id + 16]; i < indexTable[16 + (id + 1)]; i++) labels[i] = dataIn.readUTF();
            closeDataStream();
        } catch (Exception ignored) {
        }
    }

    private static String replaceToken(String title, String indexStr, int hasPercent) {
        String token = "%" + hasPercent;
        int p;
        // Replaces only the first "%n"; e.g. title "Level %0", "3", 0 gives "Level 3". Without the
        // token the title is returned unchanged.
        return (p = title.indexOf(token)) == -1 ? title : title.substring(0, p) + indexStr + title.substring(p + token.length(), title.length());
    }

    public final void pointerDragged(int x, int y) {
        dialogOpen = true;
        pointerX = x;
        pointerY = y;
        animOffset = pointerY;
        scrollScreen = true;
    }

    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        animOffset = pointerY;
        // Remembers where the press started; resetKeys sets it to -1 when nothing is held.
        comboCount = x;
        hitFlashTimer = y;
        hudY = hitFlashTimer;
        scrollScreen = true;
        // Presses inside the screen are queued as key code 47, so touch goes through the same path
        // as keys.
        if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight) {
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        animOffset = pointerY;
        scrollScreen = true;
        dialogOpen = false;
        if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight) {
            keyReleased(47);
        }
    }

    private static void resetKeys() {
        synchronized (counters) {
            handledKeys = 0;
            pendingCount = 0;
            keyValue = pendingCount;
        }
        for (int i = 0; i < 75; i++) flags[i] = false;
        pointerX = -1;
        pointerY = -1;
        animOffset = pointerY;
        comboCount = -1;
        hitFlashTimer = -1;
        hudY = hitFlashTimer;
    }

    public final void keyPressed(int keyCode) {
        // Accepts key codes -10..64 only; the +10 shift maps them onto the 75 key flags.
        if (keyCode + 10 >= 75 | keyCode < -10) return;
        frameReady = true;
        synchronized (counters) {
            // At 19 queued events the queue and all key flags are cleared, which drops pending input
            // rather than overflowing the 20 slots.
            if (pendingCount >= 19) resetKeys();
            keyCode += 10;
            counters[pendingCount] = keyCode;
            enabledCommands[pendingCount] = true;
            pendingCount++;
            keyValue = pendingCount;
        }
        queueGameKeys(keyCode, true);
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 10 >= 75 | keyCode < -10) return; // range guard
        frameReady = true;
        synchronized (counters) {
            if (pendingCount >= 19) resetKeys(); // capacity guard
            keyCode += 10;
            counters[pendingCount] = keyCode;
            enabledCommands[pendingCount] = false;
            pendingCount++;
            keyValue = pendingCount;
        }
        queueGameKeys(keyCode, false);
    }

    /**
     * Game canvas whose state is kept in statics. Key events are queued and handled by processInput;
     * paint chooses what to draw from the mode flags.
     */

    private static int[]
    intBuffer;

    private static int
    readOffset;

    private static boolean
    readFlag;

    /**
     * PNG chunk type tags, as ASCII bytes.
     */
    private static byte[]
    trnsTag = "tRNS".getBytes(),
    iendTag = "IEND".getBytes(),
    dataChunkType = "IDAT".getBytes();

    private static short[][]
    frameTables;

    private static boolean
    settingFlag = false;

    private static byte[]
    imageData = new byte[64814];

    private static int
    imageDataSize;

    private static boolean
    imageDecoded;

    private static int
    tickCount, tickDelay, loopStart, loopTime;

    public static int
    screenWidth, screenHeight;

    private static int
    gameState;

    /**
     * Proportional bold large, and system plain small.
     */
    private static Font
    largeFont = Font.getFont(64, 1, 16),
    smallFont = Font.getFont(0, 0, 8);

    private static int
    lastKey = -1,
    currentScreen = -1;

    private static int
    menuIndex, menuTop, menuCount, menuScroll,
    currentTime, frameTime, gameSpeed;

    private static int[]
    touchIds = new int[4];


    private static short[]
    indexTable;

    private static boolean
    
    waitMessagePending;

    private static int
    bonusTimer,
    pointerX, pointerY,
    pointerState;

    public static int
    tiltReading;

    private static DataInputStream
    dataIn;

    private static String[]
    strings = new String[111];

    private static boolean
    scrollScreen = false,
    keysLocked;

    /**
     * Capacity of the key queue; keyValue counts the entries in use.
     */
    private static int[]
    values = new int[20];

    /**
     * Down state per key code, indexed by the code itself.
     */
    private static boolean[]
    flags = new boolean[75];

    private static boolean[]
    enabledCommands = new boolean[20];

    private static int
    keyValue = 0;

    private static Graphics
    graphics;

    private static boolean
    dirty2 = false,
    drawing;

    private static SensorConnection
    accelConnection;

    private static boolean
    airborne,
    dragEnabled2,
    drawingFrame,
    frameDone,
    dirtyFlag2;

    /**
     * Lets static code reach the canvas for repaints and synthetic key presses.
     */
    private static GameScreen
    instance;

    private static boolean
    exitRequested,
    dropShadowOn,
    dialogOpen2,
    gameOver,
    canJump;

    private static int[]
    buttonActions = new int[5];

    private static int
    activeItem2i,
    selectedItem;

    private static boolean
    paused;

    private static String
    drawString;

    private static boolean
    dirtyFlag;

    private static Button[]
    buttons;

    private static int
    buttonCount;

    private static boolean
    wrapTargets;

    // widest free distance to each side of the focused item
    private static int
    gapLeft, gapRight, gapBelow, gapAbove;

    private static boolean
    
    focusActionDone;

    private static int
    viewLeft, viewRight, viewTop, viewBottom,
    spriteCount;

    private static Sprite[]
    sprites;

    private static int[]
    spriteOrder;

    private static boolean
    enemyAlive;

    private static int
    activeSprite;

    private static boolean
    invincible,
    canStrafe,
    verticalFocusOnly,
    inputBlocked,
    overlaySuppressed;

    private static int
    scrollX, scrollY, scrollSpeed,
    focusX, focusY, focusWidth, focusHeight,
    scrollPosition,
    touchFlags;

    private static boolean
    dragging2;

    private static int
    dragStartScroll, dragStartY,
    bannerX, bannerY, bannerWidth, bannerHeight,
    bannerPrevX, bannerPrevY,
    currentFont;

    private static short[]
    textOffsets;

    private static boolean
    bannerVisible;

    private static int
    difficulty;

    private static Actor[]
    actors;

    private static boolean
    actorsActive;

    private static int
    actorMax,
    accelX,
    activeFlags;

    private static boolean
    highlighted,
    resultShowing;

    private static int
    netRetries,
    loadingBallY,
    introStartTime,
    baseRow,
    resultValue;

    private static boolean
    overlayActive,
    awaitingResult,
    repaintPending,
    hudVisible2;

    /**
     * Drains the queued key events in order: values holds the codes and enabledCommands marks a
     * press (true) or a release. A release is acted on only if flags shows the same code as down.
     * At the end the keys handled leave the queue; keys queued meanwhile stay for the next pass.
     */
    private static void processInput()
    {
        if (scrollScreen)
            scrollScreen = false;

        for (int i = 0; i < keyValue; i++)
        {
            int j = values[i];
            handledKeys = i + 1;

            if (enabledCommands[i])
            {
                // The code indexes flags directly, so every queued code must be below 75.
                flags[j] = true;

                if ( touchFlags != 0 )
                {
                    if ( touchFlags == 0 )
                        continue;

                    boolean handled = false;

                    if ( (touchFlags & 1) == 1 )
                    {
                        if ( match( j, 68 ) )
                        {
                            scrollPage( 4 );
                            handled = true;
                        }
                        else
                        if ( match( j, 69 ) )
                        {
                            scrollPage( 2 );
                            handled = true;
                        }
                    }

                    if ( !handled && (touchFlags & 2) == 2 && match( j, 57 ) )
                    {
                        dragging2 = false;

                        // a press inside the banner starts a drag
                        if ( pointerX > bannerX && pointerY > bannerY && pointerX < bannerX + bannerWidth && pointerY < bannerY + bannerHeight )
                        {
                            // The drag origin is recorded on any press inside the banner; only the
                            // dragging flag depends on modes 2 and 3.
                            if ( !isModeActive( 3 ) && !isModeActive( 2 ) )
                                dragging2 = true;

                            dragStartScroll = scrollPosition;
                            dragOriginX = dragStartScroll;
                            dragStartY = pointerY;
                            dragOriginY = dragStartY;
                        }
                    }

                    // A handled touch skips normal dispatch, but flags[j] was already set, so the
                    // matching release is still processed.
                    if ( handled )
                        continue;
                }

                actionDone = false;
                focusActionDone = false;

                if ( match( j, 57 ) )
                {
                    pointerPressed();
                }
                else
                if ( !inputBlocked )
                {
                    if ( !invincible && spriteCount > 0 )
                    {
                        boolean c = false ;

                        // Every binding for this key runs, not only the first match.
                        for ( int k = 0; k < buttonCount; k++ )
                        {
                            if ( match( j, buttons[k].keyCode ) )
                            {
                                handleSpriteAction( indexOfSprite( buttons[k].spriteId ), buttons[k].action, 0 );
                                c = true ;
                            }
                        }

                        if ( c )
                        {
                            actionDone = true ;
                            refreshLayout();
                        }
                        else
                        if ( dirtyFlag )
                        {
                            // fA is read before the lines below can pick a sprite, so a press that
                            // first establishes focus only selects and does not also move or act
                            // on it.
                            boolean fA = (activeSprite != -1);

                            if ( enemyAlive && activeSprite == -1 )
                                setActiveSprite( 0 ) ;

                            if ( !enemyAlive )
                            {
                                setFocusMode( true );
                                if ( activeSprite == -1 )
                                    selectTarget( 0 ) ;
                            }

                            boolean flag = false ;

                            if (fA)
                            {
                                if (match(j, 72))
                                {
                                    handleSpriteAction(activeSprite, 0, 0);
                                    flag = true;
                                }
                                else
                                if ( activeSprite != -1 && sprites[ activeSprite ].type == 1 )
                                {
                                    if ( match( j, 131076 ) )
                                    {
                                        handleSpriteAction( activeSprite, 1, 0 );
                                        flag = true;
                                    }
                                    else
                                    if (match(j, 131078))
                                    {
                                        handleSpriteAction(activeSprite, 2, 0);
                                        flag = true;
                                    }
                                }
                                else
                                if ( activeSprite != -1 && sprites[ activeSprite ].type == 2 )
                                {
                                    if ( match( j, 131076 ) )
                                    {
                                        handleSpriteAction( activeSprite, 4, 0 );
                                        flag = true;
                                    }
                                    else
                                    if ( match( j, 131078 ) )
                                    {
                                        handleSpriteAction( activeSprite, 3, 0 );
                                        flag = true;
                                    }
                                }

                                if (!flag)
                                {
                                    int lX = 0, lY = 0;

                                    if (match(j, 131076) && canStrafe)
                                        lX--;
                                    if (match(j, 131078) && canStrafe)
                                        lX++;
                                    if (match(j, 131072))
                                        lY--;
                                    if (match(j, 131074))
                                        lY++;

                                    if ( lX != 0 || lY != 0 )
                                    {
                                        int index = -1;
                                        int currentDir = (activeSprite == -1 ) ? -1 : sprites[ activeSprite ].id ;
                                        int list6 = (canJump && activeItem2i >= 0) ? buttonActions[ activeItem2i ] : 0 ;
                                        int childCount = countValidChildren( list6 );

                                        int
                                        targetDir = currentDir, r, nextDir = -1;

                                        boolean found = false;

                                        // Moving forward steps through the child list; from the
                                        // last child it goes to 1003 when an item has focus and
                                        // the list is not 2, otherwise back to the first. From
                                        // 1003 it continues at the first child.
                                        if ( lX + lY > 0 )
                                        {
                                            for ( r = 0; r < childCount - 1; r++ )
                                                if ( targetDir == getChildAt( list6, r ) )
                                                {
                                                    nextDir = getChildAt( list6, r + 1 );
                                                    found = true;
                                                    break;
                                                }

                                            if ( !found )
                                            {
                                                if ( targetDir == getChildAt( list6, childCount - 1 ) )
                                                {
                                                    if ( getFocusedItem() != -1 && list6 != 2 )
                                                        nextDir = 1003 ;
                                                    else
                                                        nextDir = getChildAt( list6, 0 );
                                                }
                                                else
                                                if (targetDir == 1003)
                                                    nextDir = getChildAt( list6, 0 );
                                                else
                                                    nextDir = -1;
                                            }
                                        }
                                        else
                                        if ( lX + lY < 0 )
                                        {
                                            for ( r = 1; r < childCount; r++ )
                                                if ( targetDir == getChildAt( list6, r ) )
                                                {
                                                    nextDir = getChildAt( list6, r - 1) ;
                                                    found = true;
                                                    break;
                                                }

                                            if ( !found )
                                            {
                                                if ( targetDir == getChildAt( list6, 0 ) )
                                                {
                                                    if ( getFocusedItem() != -1 && list6 != 2 )
                                                        nextDir = 1003 ;
                                                    else
                                                        nextDir = getChildAt(list6, childCount - 1);
                                                }
                                                else
                                                if ( targetDir == 1003 )
                                                    nextDir = getChildAt( list6, childCount - 1 );
                                                else
                                                    nextDir = -1;
                                            }
                                        }
                                        else
                                            nextDir = -1;

                                        targetDir = nextDir ;

                                        if ( targetDir != -1 )
                                            selectSprite( targetDir );
                                        else
                                        {
                                            int curItemX, curItemY, curItemW, curItemH, otherItemX, otherItemY, otherItemW, otherItemH ;

                                            if ( activeSprite != -1 )
                                            {
                                                curItemX = computeSpriteScreenX( activeSprite );
                                                curItemY = computeSpriteScreenY( activeSprite );
                                                curItemW = sprites[activeSprite].width;
                                                curItemH = sprites[activeSprite].height;
                                            }
                                            else
                                            {
                                                // With no active sprite the search starts from the
                                                // pointer as a 1 by 1 box.
                                                curItemX = getPointerX();
                                                curItemY = getPointerY();
                                                curItemH = 1;
                                                curItemW = 1;
                                            }

                                            // Gaps are recomputed for every spatial search. Only
                                            // visible occluding sprites count, and a sprite counts
                                            // horizontally only if it overlaps the view
                                            // vertically, and the reverse.
                                            gapLeft = 0 ;
                                            shiftLeft = gapLeft;
                                            gapRight = 0 ;
                                            shiftRight = gapRight;
                                            gapBelow = 0 ;
                                            shiftDown = gapBelow;
                                            gapAbove = 0 ;
                                            shiftUp = gapAbove;

                                            for (int k = 0; k < spriteCount; k++)
                                            {
                                                if ( sprites[k].visible && sprites[k].fixed )
                                                {
                                                    otherItemX = getSpriteX( k );
                                                    otherItemY = getSpriteY( k );
                                                    otherItemW = sprites[k].width;

                                                    if ( otherItemY + sprites[k].height > viewTop && otherItemY < viewBottom )
                                                    {
                                                        if (otherItemX < focusX && otherItemX > viewLeft)
                                                        {
                                                            if ((otherItemX - viewLeft) > gapLeft)
                                                                gapLeft = (otherItemX - viewLeft);
                                                        }
                                                        else
                                                        if (otherItemX > focusX + focusWidth && otherItemX < viewRight)
                                                            if ((viewRight - otherItemX) > gapRight)
                                                                gapRight = (viewRight - otherItemX);
                                                    }

                                                    if ( otherItemX + otherItemW > viewLeft && otherItemX < viewRight )
                                                    {
                                                        if ( otherItemY < focusY && otherItemY > viewTop )
                                                        {
                                                            if ((otherItemY - viewTop) > gapAbove)
                                                                gapAbove = (otherItemY - viewTop);
                                                        }
                                                        else
                                                        if ((otherItemY > focusY + focusHeight) && otherItemY < viewBottom)
                                                            if ((viewBottom - otherItemY) > gapBelow)
                                                                gapBelow = (viewBottom - otherItemY);
                                                    }
                                                }
                                            }
                                            shiftLeft = gapLeft;
                                            shiftRight = gapRight;
                                            shiftDown = gapBelow;
                                            shiftUp = gapAbove;

                                            for (int k = 0; k < spriteCount; k++)
                                            {
                                                if ( k != activeSprite && sprites[ k ].interactive )
                                                {
                                                    otherItemX = computeSpriteScreenX( k );
                                                    otherItemY = computeSpriteScreenY( k );
                                                    otherItemW = sprites[k].width;
                                                    otherItemH = sprites[k].height;

                                                    // With verticalFocusOnly every x is 0 and every
                                                    // width 1, so only vertical position decides the
                                                    // target.
                                                    if (!verticalFocusOnly)
                                                        index = chooseFocusSprite(lX, lY, curItemX, curItemY, curItemW, curItemH, otherItemX, otherItemY, otherItemW, otherItemH, k, index);
                                                    else
                                                        index = chooseFocusSprite(0, lY, 0, curItemY, 1, curItemH, 0, otherItemY, 1, otherItemH, k, index);

                                                    // the flag bits in the upper byte mark wrapped positions of the same sprite
                                                    if ( wrapTargets )
                                                    {
                                                        // Each wrapped copy competes with the plain position
                                                        // under its own flagged index, so chooseFocusSprite
                                                        // can prefer it and the winner still names the same
                                                        // sprite.
                                                        if (lY > 0) {
                                                            otherItemY = computeSpriteScreenY(k | 0x2000000);
                                                            index = chooseFocusSprite(lX, lY, curItemX, curItemY, curItemW, curItemH, otherItemX, otherItemY, otherItemW, otherItemH, k | 0x2000000, index);
                                                        }

                                                        if (lY < 0) {
                                                            otherItemY = computeSpriteScreenY(k | 0x1000000);
                                                            index = chooseFocusSprite(lX, lY, curItemX, curItemY, curItemW, curItemH, otherItemX, otherItemY, otherItemW, otherItemH, k | 0x1000000, index);
                                                        }

                                                        if (canStrafe) {
                                                            if (lX < 0) {
                                                                int o = computeSpriteScreenX(k | 0x4000000);
                                                                index = chooseFocusSprite(lX, lY, curItemX, curItemY, curItemW, curItemH, o, otherItemY, otherItemW, otherItemH, k | 0x4000000, index);
                                                            }

                                                            if (lX > 0) {
                                                                int o = computeSpriteScreenX(k | 0x8000000);
                                                                index = chooseFocusSprite(lX, lY, curItemX, curItemY, curItemW, curItemH, o, otherItemY, otherItemW, otherItemH, k | 0x8000000, index);
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            if (index != -1) {
                                                // 0xffffffff ^ (0xf << 24) is 0xF0FFFFFF, which
                                                // clears bits 24 to 27 so only the sprite index
                                                // reaches setActiveSprite, whichever wrapped copy
                                                // won.
                                                setActiveSprite(index & (0xffffffff ^ (0xf << 24)));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // && binds tighter than ||: this runs when no button action fired, or when nothing
                // is active and no focus action fired either.
                if (!actionDone || activeSprite == -1 && !focusActionDone)
                {
                    if (!dragEnabled2)
                    {
                        if (!exitRequested) {
                            int list7;
                            list7 = (canJump && activeItem2i >= 0) ? buttonActions[activeItem2i] : 0;

                            // In lists 2 and 14 this key does not go back; it sets exitRequested when
                            // airborne, and from then on this whole block is skipped.
                            if (match(j, 131084) && dropShadowOn == false) {
                                if (list7 != 2 && list7 != 14)
                                    handleBack();
                                else
                                if (!dragEnabled2 && airborne)
                                    exitRequested = true;
                            }

                            if ( list7 == 0 && match( j, 131076 ) )
                                decrementSlider( 14 );

                            if ( list7 == 0 && match( j, 131078 ) )
                                incrementSlider( 14 );

                            handleButtonPress( j, list7 );

                            // Leaving the intro frees frame set 1 and slot 1 before the screen is
                            // rebuilt.
                            if (!dialogOpen2 && dropShadowOn && gameOver && match(j, 131086)) {
                                dropShadowOn = false;
                                unloadFrameSet( 1 );
                                clearLabels( 1 );
                                prepareScreen();
                                refreshLayout();
                            }
                        }
                    }
                    else
                        handleKey(j);
                }
            }
            else
            if (flags[j])
            {
                flags[j] = false;
                actionDone = false;

                if ( match( j, 57 ) )
                    pointerRelease();
                else
                    handleKeyBindings( j );

                if ( !actionDone || activeSprite == -1 )
                {
                    if ( !dragEnabled2 )
                    {
                        int list6 = (canJump && activeItem2i >= 0) ? buttonActions[activeItem2i] : 0;

                        if ( match( j, 72 ) || match( j, 57 ) )
                        {
                            if (list6 == 10)
                                openScoreRequest();

                            if (list6 == 11)
                                openWebsite();
                        }
                    }
                    else
                    {
                        if (!awaitingResult && !resultShowing)
                        {
                            if (bannerVisible)
                                handleBannerKey(j);
                            else
                            if (match(j, 57))
                            {
                                accelX = 0;
                                hudVisible2 = false;
                                hudVisible = hudVisible2;
                            }
                        }
                    }
                }
            }
        }

        // Keys queued by the event thread while these were handled stay for the next pass; values
        // is the queue that keyPressed and keyReleased fill as counters, and the same lock.
        synchronized (counters) {
            int left = keyValue > handledKeys ? keyValue - handledKeys : 0;
            System.arraycopy(values, handledKeys, values, 0, left);
            System.arraycopy(enabledCommands, handledKeys, enabledCommands, 0, left);
            keyValue = left;
            pendingCount = keyValue;
            handledKeys = 0;
        }
    }

    // codes of 65536 and above pack a count (high half) and an offset into indexTable (low half)
    private static boolean isKeyDown( int i )
    {
        if ( i < 65536 )
        {
            if ( i < 75 )
                return flags[ i ] ;
        }
        else
        {
            for ( int j = 0; j < i >> 16; j++ )
            {
                short k ;
                if ( (k = indexTable[ ((i & 0xffff) + j ) ]) < 75 )
                    if ( flags[ k ] )
                        return true ;
            }
        }

        return false ;
    }

    /**
     * True when i equals j, or when j is a packed group (count in the high half, offset in the low
     * half) and one of its indexTable entries equals i. 131078 tests indexTable[6] and [7]; 131072
     * tests [0] and [1].
     */
    private static boolean match( int i, int j )
    {
        if ( j < 65536 )
        {
            if ( i == j)
                return true ;
            else 
                return false ;
        }
        
        for ( int k = 0; k < (j >> 16); k++ )
        {
            if ( indexTable [( (j & 0xffff) + k)] == i )
                return true ;
        }
        
        return false ;
    }

    /**
     * drawing is cleared before the repaint so it turns true only when this paint ends.
     * serviceRepaints blocks until pending paints are serviced.
     */
    private void requestRepaint()
    {
        drawing = false;
        dirty2 = true;

        repaint();
        serviceRepaints();
    }

    /**
     * Repaints the platform asks for on its own are dropped; only a paint that follows
     * requestRepaint (dirty2 set) draws.
     */
    public final void paint(Graphics g)
    {
        lastKey = -1;

        if (!dirty2)
            return;

        dirty2 = false;
        graphics = g;

        // Set after each wait screen, so the next full paint starts on a cleared screen.
        if ( dirtyFlag2 )
            clearArea( 0, 0, screenWidth, screenHeight );
        dirtyFlag2 = false;

        overlaySuppressed = false;

        if ( drawingFrame )
        {
            if ( waitMessagePending )
            {
                String stringA = strings[17];

                int j;
                for (int s = 0; s < 1 + bonusTimer % 3; s++)
                {
                    stringA = stringA + ".";
                }

                bonusTimer++;
                
                // The box is sized from the three-dot text plus a quarter, e.g. 80 px text gives a
                // 100 px box. The text's left edge also uses the three-dot width, so it stays put
                // as one to three dots cycle.
                int j2 = (j = measureText( 0, strings[ 17 ] + "..." )) + (j >> 2);
                int strHeight = largeFont.getHeight();
                // The box is two lines tall with its top a line and a half above the centre; the
                // black copy drawn first is a shadow 1 px left and 2 px down.
                int top = (screenHeight >> 1) - (strHeight >> 1) - strHeight;

                graphics.setColor(0);
                graphics.fillRect((screenWidth >> 1) - (j2 >> 1) - 1, top + 2, j2, strHeight << 1);
                
                graphics.setColor(0x777777);
                graphics.fillRect((screenWidth >> 1) - (j2 >> 1) , top, j2, strHeight << 1);

                graphics.setColor(0xffffff);
                graphics.drawRect((screenWidth >> 1) - (j2 >> 1) , top, j2, strHeight << 1);

                drawText(0, stringA, (screenWidth >> 1) - (measureText(0, strings[17] + "...") >> 1), screenHeight >> 1, Graphics.LEFT | Graphics.BOTTOM);

                waitMessagePending = false;
            }
            else {
                // Suppressing the overlay keeps paintItems from drawing over the loading screen.
                overlaySuppressed = true;

                if (!assetsReady)
                {
                    graphics.setColor(0xf4efea);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);

                    int BALL_SIZE = 31;

                    int ballY = toScreenY(loadingBallY) - (screenHeight >> 1);
                    graphics.setColor(0x000000);
                    // The 31 px square gets a 1 px black border by drawing a box 2 px larger
                    // first.
                    graphics.fillRect((screenWidth >> 1) - (BALL_SIZE >> 1) - 1, ballY - 1, BALL_SIZE + 2, BALL_SIZE + 2);
                    graphics.setColor(0xcac815);
                    graphics.fillRect((screenWidth >> 1) - (BALL_SIZE >> 1), ballY, BALL_SIZE, BALL_SIZE);
                }
                else
                {
                    prepareFrame();

                    graphics.setColor(0x000000);

                    drawText(0, strings[26].toLowerCase(), screenWidth >> 1, (screenHeight >> 1) + (screenHeight >> 1 >> 1), Graphics.HCENTER | Graphics.TOP);

                    if (netRetries > 2000)
                    {
                        int ballY = toScreenY(loadingBallY) - (screenHeight >> 1);
                        drawFrame(29, (screenWidth >> 1) - 8, ballY, 33, 0);
                    }

                    int iconX = (screenWidth >> 1) - 28;

                    drawFrame(24, iconX, screenHeight >> 1, 20, 0);

                    iconX += 28;

                    drawFrame(26, iconX, screenHeight >> 1, 20, 0);
                }
            }
        }
        else
        {
            if (!dragEnabled2)
            {
                paused = false;

                clearArea(0, 0, screenWidth, screenHeight);

                if (dialogOpen2)
                {
                    int list7 = 0;

                    list7 = (canJump && activeItem2i >= 0) ? buttonActions[activeItem2i] : 0;

                    paintMenu(list7);
                }
                else
                if ( dropShadowOn )
                {
                    int elapsed = currentTime - introStartTime ;

                    // Shift binds looser than minus, so this is (screenHeight - 337) >> 2; 640
                    // gives 75. Likewise side is (screenWidth - 274) >> 2; 360 gives 21.
                    int top = screenHeight - 158 - 21 - 158 >> 2 ;
                    int side = screenWidth - 136 - 138 >> 2 ;
                    
                    prepareFrame();
                    
                    if ( elapsed > 100 )
                    {
                        int y ;
                        
                        // With top 75 and screenHeight 640: (150 + 158 + 158 + 640) / 2 = 553.
                        y = (top << 1) + 158 ;
                        y += 158 ;
                        y += screenHeight;
                        y /= 2 ;
                        
                        drawFrame( 38, side, y, 6, 0 );
                        drawFrame( 39, screenWidth - side, y, 10, 0 );
                    }
                    
                    if ( elapsed > 500 && elapsed < 800 )
                    {
                        // Slides in over 300 ms from x = -136 at 500 ms to x = side at 800 ms;
                        // from then on line 845 holds it there.
                        drawFrame( 36, (((side + 136) * (elapsed - 500) ) / 300) - 136, (top << 1) + 158, 20, 0 );
                    }
                    
                    if ( elapsed >= 800 )
                        drawFrame( 36, side, (top << 1) + 158, 20, 0 );
                    
                    if ( elapsed > 900 && elapsed < 1200 )
                    {
                        // Slides from screenWidth + 138 at 900 ms to screenWidth - side at 1200
                        // ms.
                        drawFrame( 35, (screenWidth + 138) - ( (side + 138) * (elapsed - 900) / 300 ), (top << 1) + 158, 24, 0 );
                    }
                    
                    if ( elapsed >= 1200 )
                    {
                        drawFrame( 35, screenWidth - side, (top << 1) + 158, 24, 0 );
                    }
                    
                    if ( elapsed > 1300 && elapsed < 1600 )
                    {
                        // Drops from y = -158 at 1300 ms to y = top at 1600 ms.
                        drawFrame( 37, screenWidth >> 1, ( ((top + 158) * (elapsed - 1300) ) / 300 ) - 158, 17, 0 );
                    }
                    
                    if ( elapsed >= 1600 )
                    {
                        drawFrame( 37, screenWidth >> 1, top, 17, 0 );
                    }
                    
                    // After 3.5 s a key press is fed through keyPressed, again on each paint while
                    // this screen stays up.
                    if ( elapsed > 3500 )
                        instance.keyPressed( indexTable[10] - 10 );
                }
                else
                {
                    int list7 = 0;

                    list7 = (canJump && activeItem2i >= 0) ? buttonActions[activeItem2i] : 0;

                    paintMenu(list7);
                }
            }
            else {
                if (repaintPending)
                    repaintPending = false;
                roundEnded = pauseRendered2 = repaintPending;

                if (assetsReady) {
                    prepareFrame();

                    if (!awaitingResult)
                    {
                        if ( highlighted ) {
                            
                            drawScores(1, remapSprite( 165 ));

                        } else {
                            
                            drawScores(0, remapSprite( 165 ));
                        }

                        drawShotEffects();
                        
                        if ( actorsActive )
                            switch ( difficulty )
                            {
                                case 4 :
                                {
                                    if ( actors [ 0 ].period == -1 )
                                    {
                                        int tile = 0 ;

                                        // The frame cycles through three tiles as actorMax
                                        // advances by 256; kind 5 uses tiles from 558, others from
                                        // 561.
                                        if ( (actorMax >> 8) % 3 == 1 )
                                            tile = 1 ;
                                        else
                                        if ( (actorMax >> 8) % 3 == 2 )
                                            tile = 2 ;

                                        if ( actors[ 0 ].kind == 5 )
                                            tile += 558 ;
                                        else
                                            tile += 561 ;

                                        int rowY = actors [ 0 ].y ;
                                        rowY -= cameraY ;

                                        drawFrame( tile, toScreenX ( actors [ 0 ].x ), toScreenY( rowY ), 17, 0 );
                                    }
                                }
                                break;
                            }

                        renderSegments() ;
                        
                        drawParticles();

                        // The HUD is skipped when either bit 0x8000 or 0x200 is set, or an overlay
                        // is shown.
                        if ( (activeFlags & 0x8200) == 0 && overlayActive == false )
                            drawHud() ;

                        updateParticles() ;
                        
                        if ( actorsActive )
                        {
                            switch ( difficulty )
                            {
                                case 1 :

                                    drawFoes() ;

                                break ;

                                case 3 :

                                    drawFlyers() ;

                                break ;
                            }
                        }

                        if ( overlayActive )
                        {
                            paintItems();
                            drawScoreList()  ;
                        }
                        
                        drawHudBar();
                        
                        drawTimers();

                        if (bannerVisible)
                        {
                            int x = bannerX;
                            int y = bannerY;
                            int w = bannerWidth;
                            int h = bannerHeight;

                            // round the panel size up to whole 9-pixel tiles
                            w += (9 - ((w - 46) % 9));
                            // Size becomes the next value above it whose distance from the base is
                            // a multiple of 9: h 50 gives 51, while h 51 grows to 60.
                            h += (9 - ((h - 42) % 9));

                            drawPanel(x, y, w, h, 47, 55);

                            // scrollPosition carries 10 fraction bits; 5120 passes 5.
                            paintPage( currentFont, bannerPrevX, bannerPrevY, scrollPosition >> 10 );

                            drawBonusIcons();
                        }
                    }
                    else
                    {
                        if ( highlighted )
                        {
                            drawHudBar();
                            drawTimers();
                            
                            int j = getBarHeight( 1004 );
                            int k = getSpriteYById( 1004 ) + j + 8 ;

                            if ( resultValue >= 0 )
                                drawLabelWithValue( strings[96], resultValue, k );

                            paintPage( currentFont, bannerPrevX, bannerPrevY, scrollPosition >> 10 );

                            drawBonusIcons();
                        }
                        else {
                            int list6 = (canJump && activeItem2i >= 0) ? buttonActions[ activeItem2i ] : 0 ;

                            if ( list6 != 10 && list6 != 11 )
                            {

                                drawScoreList();
                                
                                paintItems();
                                drawHudBar();
                                drawTimers();

                            }
                        }
                    }
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
            }
        }

        if (overlaySuppressed == false) {
            paintItems();
        }

        drawing = true;
    }

    /**
     * Does nothing while a paint is already pending. Otherwise it shows the wait screen and spins
     * with yield until that paint has finished.
     */
    private static void handleKeyWait()
    {
        if (drawing == false)
            return;

        frameDone = false;
        // drawingFrame makes paint draw the wait or loading screen instead of the game.
        drawingFrame = true;

        instance.requestRepaint();

        do {
            try {
                Thread.yield();
            } catch (Exception _ex) {
            }
        } while (!drawing);

        drawingFrame = false;
        dirtyFlag2 = true;
    }

    private static void openAccelerometerInternal()
    {
        SensorInfo[] sensorInfo = SensorManager.findSensors("acceleration", SensorInfo.CONTEXT_TYPE_USER);
        String connString = sensorInfo[0].getUrl();

        try
        {
            accelConnection = (SensorConnection) Connector.open(connString);
            // Buffer size 1, so each callback carries a single sample.
            accelConnection.setDataListener(new AxisDataListener(), 1);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private static void closeAccelerometerInternal()
    {
        // Cleared first so the state is reset even if close throws.
        tiltReading = 0;
        
        try
        {
            if (accelConnection != null) accelConnection.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    private static int readLength;
    private static int readLimit;
    private static boolean streamOpen;
    private static byte[] paletteChunkType = "PLTE".getBytes();
    private static boolean imageLoading = false;
    private static byte[] headerBuf = new byte[4096];
    private static int imageOffset;
    private static int imageLength;
    private static int imageCount;
    private static int frameIndex;
    private static Graphics drawGraphics = null;
    private static int screenOffsetX;
    private static int screenOffsetY;
    private static int keyStates;
    private static boolean stateChanged;
    private static int pressedKey;
    private static int releasedKey;
    private static int touchX;
    private static int touchY;
    private static int[] zoneBounds = new int[4];
    private static int animOffset;
    private static int pointerStartY;
    private static int hudY;
    private static boolean introPlayed = false;
    private static boolean helpVisible = false;
    private static GameAssets level;
    public static Thread gameThread;
    private static boolean hitOverlayShow;
    private static boolean hasSelection;
    private static String statusText2;
    private static int[] itemIndexes = new int[5];
    private static int activeSlot;
    private static int slotCount;
    private static int resultPath;
    private static int fallSpeed;
    private static int bonusTimer2;
    private static boolean autoFire;
    private static int menuDepth;
    private static int[] drawOrder;
    private static int hoverSprite;
    private static boolean coinCollected;
    private static boolean inputEnabled;
    private static int ammo;
    private static int menuBottom;
    private static int menuHeight;
    private static boolean cancelX;
    private static int lastAction;
    private static int cellSize;
    private static int colCount;
    private static int cellSize2;
    private static int dragAnchor;
    private static int focusIndexSaved;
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
    private static Command goBtn;
    private static short[] sinTable;
    private static int cameraTop;
    private static int accelStep;
    private static int maxSpeedX;
    private static int friction;
    private static int angleStep;
    private static int angleHalf;
    private static int angleQuarter;
    private static int drag;
    private static int trackWidth;
    private static int fallTime;
    private static int fallSpeed2;
    private static int goalY;
    private static short brightness;
    private static int[] columnOffsets;
    private static short[] enemyX;
    private static short[] enemyY;
    private static boolean[] enemyAlive2;
    private static Effect[] effects;
    private static boolean canSpawnFast;
    private static boolean hasEnemies;
    private static boolean actorsDirty;
    private static boolean collisionOn;
    private static int collisionCount;
    private static int[] collisionIndex;
    private static boolean bonusReady;
    private static Block[] blocks;
    private static int blockSize;
    private static byte[] effectCodes;
    private static int ballSpeed;
    private static int gravity;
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
    private static boolean blockInput;
    private static int bonusCount;
    private static int comboMultiplier;
    private static String[] debugLines;
    private static boolean levelStarted;
    private static boolean logFlushed;
    private static int logCount;
    private static int physicsTime;
    private static boolean tipsEnabled;
    private static int effectTick;
    private static int hitTime;
    private static short bossHealth;
    private static boolean bossActive2;
    private static int bossPhase2;
    private static char[] textBuffer;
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
        touchFlags = focusTarget;
        startScroll(0, 0);
        scrollPosition = 0;
        dragAnchor = 0;
        colCount = 0;
        currentLabel = null;
        try {
            openStream("i", 0L);
            buffer = new byte[36];
            readFully(0, 36, buffer);
            indexTable = new short[841];
            spriteOffsets = frameFlags = menuData = indexTable;
            for (int i = 0; i < 841; i++) {
                indexTable[i] = dataIn.readShort();
            }
            counterArray = new int[357];
            resourceIndex = counterArray;
            for (int i = 0; i < 357; i++) {
                counterArray[i] = dataIn.readInt();
            }
            loadTables();
        }
        catch (Exception ex) {
        }
        airborne = false;
        transitionActive = inGame = airborne;
        dragEnabled2 = false;
        gameVisible = animateButtons = dragEnabled2;
        drawingFrame = false;
        frameDone = false;
        dirtyFlag2 = true;
        if (!fadeIn2) {
            startTime = (int)System.currentTimeMillis();
            animTick2 = 0;
            currentTime = tick = animTick2;
            posX = 0;
            posY = 0;
            baseX = 0;
            resetState();
            flagBytes = readRecord("ropt");
            optionValues = settings = flagBytes;
            // The "ropt" record is only accepted if it is exactly 7 bytes long. Any other length,
            // or no record, gives all zeros with byte 0 set to 1.
            if (flagBytes == null || flagBytes.length != 7) {
                if (flagBytes != null) {
                    flagBytes = null;
                    optionValues = settings = flagBytes;
                }
                flagBytes = new byte[7];
                optionValues = settings = flagBytes;
                for (int i = 0; i < 7; i++) {
                    flagBytes[i] = 0;
                }
                flagBytes[0] = 1;
            }
            sprites = new Sprite[10];
            drawOrder = new int[10];
            spriteOrder = drawOrder;
            spriteCount = 0;
            pathLength = -1;
            activeSprite = focusedSprite = pathLength;
            hoverSprite = -1;
            ammo = -1;
            coinCollected = false;
            invincible = false;
            wasSelected = eventsSuspended = invincible;
            dirtyFlag = false;
            buttons = new Button[10];
            keyBindings = buttons;
            bonusTimer2 = 0;
            buttonCount = keyBindingCount = bonusTimer2;
            setFocusMode(false);
            reset();
            dropShadowOn = true;
            resultPath = -1;
            hitOverlayShow = false;
            gameOver = hitOverlayShow;
            hasSelection = false;
            canJump = keyDown = menuHasSelection = hasSelection;
            fallSpeed = -1;
            dialogOpen2 = false;
            bossActive2 = false;
            tipsEnabled = false;
            tutorialActive = tipsEnabled;
            textBuffer = new char[30];
            digitBuffer = textBuffer;
            awaitingResult = false;
            gameStopped = awaitingResult;
            logFlushed = true;
            pauseRendered2 = true;
            repaintPending = roundEnded = pauseRendered2;
            bodyWidth = 116736;
            cellWidth = unitSize = bodyWidth;
            enemyMinY = 30720;
            cellHeight = enemyMinY;
            // + binds tighter than >>, so this is (30720+15360)>>11 = 22.
            hiRain = 30720 + (enemyMinY >> 1) >> 11;
            cameraTop = 1331200;
            steerAccel = cameraTop;
            // Options byte 0 chooses between the two accelStep values. It is 1 by default.
            if (flagBytes[0] != 0) {
                accelStep = 1740800;
                brakeAccel = accelStep;
            } else {
                accelStep = 2048000;
                brakeAccel = accelStep;
            }
            jumpHeight = 1769472;
            normalGravity = jumpHeight;
            maxSpeedX = 884736;
            minBounce = -1105920;
            landingSpeed = minBounce;
            bounceSpeed = 1146880;
            bounceVelocity = bounceSpeed;
            friction = 983040;
            drag = 471040;
            scrollLimitY = drag;
            fallSpeed2 = 532480;
            hSpeed2 = fallSpeed2;
            goalY = 1843200;
            highBounceVelocity = goalY;
            angleStep = 2730;
            holdTime = angleStep;
            angleHalf = 3072;
            riseTime = angleHalf;
            angleQuarter = 1024;
            launchTime = angleQuarter;
            trackWidth = 655360;
            worldWidth = trackWidth;
            fallTime = 983040;
            accelCap = worldHeight = fieldHeight = fallTime;
            layoutView();
            netRetries = 0;
            netSent = 0;
            loadingBallY = netSent;
            effectTick = 0;
            animTick = effectTick;
            netRecv = bounceSpeed;
            resetKeys();
            highlighted = false;
            isMultiplayer = showPlayerLabel = highlighted;
            blockInput = false;
            roundOver = resultShowing = blockInput;
            comboMultiplier = 1;
            bonusCount = -1;
            playerIndex = bonusCount;
            debugLines = new String[8];
            for (int i = 0; i < 8; i++) {
                debugLines[i] = "";
            }
            logCount = 0;
            frameTick = -1;
            bannerVisible = false;
            messageShown = bannerVisible;
            brightness = 0;
            messageKind = brightness;
            columnOffsets = null;
            difficulty = 1;
            sceneType = difficulty;
            enemyX = null;
            stripeData = enemyX;
            enemyY = null;
            stripeOffsets = enemyY;
            enemyAlive2 = null;
            stripeFlags = enemyAlive2;
            clearFlagsArray();
            canSpawnFast = true;
            showSceneBack = canSpawnFast;
            hasEnemies = true;
            showSceneFront = hasEnemies;
            effects = null;
            collisionIndex = null;
            cells = new Cell[120];
            for (int i = 0; i < 120; i++) {
                cells[i] = new Cell();
            }
            clearAll();
            chunkData = null;
            animData = chunkData;
            blocks = new Block[30];
            for (int i = 0; i < 30; i++) {
                blocks[i] = new Block();
            }
            clearAll2();
            blockSize = 90;
            effectCodes = null;
            shapeData = effectCodes;
            actors = new Actor[60];
            ambientObjects = actors;
            for (int i = 0; i < 60; i++) {
                actors[i] = new Actor();
            }
            actorsDirty = false;
            actorsActive = ambientActive = actorsDirty;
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
                sineTable = sinTable;
                for (int i = 0; i < 360; i++) {
                    // cos(i+270) equals sin i, and the shift by 2 turns 16.16 into the 16384
                    // scale. For example, i=90 reads table[0]=65536 and stores 16384.
                    sinTable[i] = (short)(table[(i + 270) % 360] >> 2);
                }
            }
            initLevel();
            loadLabels(FRAME_BG);
            fadeIn2 = true;
            loadFrameSet(FRAME_BG);
            assetsReady = true;
            menuActive = assetsReady;
        }
        airborne = false;
        transitionActive = inGame = airborne;
        dragEnabled2 = false;
        gameVisible = animateButtons = dragEnabled2;
        drawingFrame = false;
        frameDone = false;
        dirtyFlag2 = true;
        waitMessagePending = false;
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
            updateTiming();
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
                        scrollOffset = scrollPosition;
                        gridX = 0;
                        // Keeps the last per-frame pointer movement so that a release can turn it
                        // into scroll velocity.
                        dragRemainder = dragOriginY - animOffset;
                        dragOriginY = animOffset;
                        dragStartY = dragOriginY;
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
                switch (sprites[i].type) {
                    case 1: {
                        final Sprite sprite = sprites[i];
                        final int indexOfSprite = indexOfSprite(sprites[i].id);
                        // Adding 512 before the shift by 10 rounds the fixed-point top to the
                        // nearest whole value. For example, 2560 becomes 3.
                        final int frame = clampSpriteFrame(indexOfSprite, computeSliderPos(indexOfSprite) + 512 >> 10);
                        // The sprite state is reset only when the computed frame changes, not on
                        // every pass.
                        if (frame != sprite.values[8]) {
                            setSpriteState(i, 11, false);
                        }
                        sprite.values[8] = frame;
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
                    unloadGameData();
                    resetState();
                    airborne = false;
                    transitionActive = inGame = airborne;
                    dragEnabled2 = false;
                    gameVisible = animateButtons = dragEnabled2;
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
                gameVisible = animateButtons = dragEnabled2;
                // When not airborne, frame set 2 is dropped and a new game starts. Otherwise a
                // pending status text is laid out and the saved banner geometry and focus are
                // restored.
                if (!airborne) {
                    unloadFrameSet(2);
                    clearLabels(2);
                    statusText2 = null;
                    resetState();
                    airborne = true;
                    transitionActive = inGame = airborne;
                    loadGameData();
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
                    touchFlags = focusTarget;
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
        gameVisible = animateButtons = dragEnabled2;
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
            loadLabels(1);
            return;
        }
        exitRequested = false;
        activeSlot = -1;
        activeItem2i = menuIndex = lastKeyIndex = activeSlot;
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
        loadLabels(2);
        // World setup runs once and is guarded by hasSelection. It is skipped on every later call
        // until hasSelection is cleared.
        if (!hasSelection) {
            logFlushed = false;
            levelStarted = true;
            loadPlayer();
            loadStats();
            if (columnOffsets == null) {
                int[] offsets = columnOffsets = new int[20];
                int length = offsets.length;
                for (int i = 0; i < length; i++) {
                    offsets[i] = 0;
                }
            }
            loadPlayerId();
            cloudSprites = new Decal[10];
            particles = cloudSprites;
            for (int i = 0; i < 10; i++) {
                cloudSprites[i] = new Decal();
            }
            initDecals();
            applyOptions();
            bossHealth = 0;
            tipIndex = tutorialStep = bossHealth;
            // A missing "player" record means first use, so a player is created and the game is
            // reset before initLevel.
            if (readRecord("player") == null) {
                createPlayer();
                resetGame();
            }
            initLevel();
            hasSelection = true;
            canJump = keyDown = menuHasSelection = hasSelection;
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
                introStartTime = hitTime;
                hitOverlayShow = true;
                gameOver = hitOverlayShow;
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
                    if ((ballSpeed += fixedMul(gravity, 11)) < minBounce) {
                        ballSpeed = minBounce;
                    }
                    ballVy = ballPosY = velocityY = ballSpeed;
                    ballY += fixedMul(ballSpeed, 11);
                    if (ballFlags == 0 || (ballFlags & 0x3088) != 0) {
                        int cellX = cells[groundCell].x;
                        int bottom = cells[groundCell].y - bossPhase2;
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
                            ballVy = ballPosY = velocityY = ballSpeed;
                            gravity = -jumpHeight;
                            landed = true;
                        } else {
                            if (ballSpeed > 0 && ballY >= top && ballY <= bottom) {
                                gravity = -jumpHeight;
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
                setItemIndex(getFocusedId());
                reset();
                if (screen == 14) {
                    leaveMultiplayer(true);
                }
                return;
            }
            case 2: {
                setItemIndex(getFocusedId());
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
                buttonCount = keyBindingCount = bonusTimer2;
                // The button is bound to the second labelled sprite, 1001.
                button.spriteId = 1001;
                button.keyCode = 131080;
                button.action = 0;
                cancelX = true;
                dirtyFlag = true;
                autoFire = true;
                wrapTargets = popupActive = autoFire;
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
            statusText2 = replaceToken(labels[2], labels[indexTable[729 + (menuTitleId << 2) + 3]], 1);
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
                    clearRecords();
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
                    restartGame();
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

    private static int dataOffset;
    private static int imageDataOffset;
    private static byte[] frameBuf = new byte[64814];
    private static int frameCounter;
    private static int cursorY;
    // current time used by the slider animations
    private static boolean frameChanged;
    private static int[] touchZones = new int[4];
    private static boolean dragEnabled;
    private static boolean pendingRedraw = false;
    private static boolean[] unlockFlags = new boolean[75];
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream recordIn;
    private static int[] menuChoiceBuffer = new int[8];
    private static int itemCount;
    private static int choiceType;
    private static int scrollTop;
    private static int choiceHeight;
    private static String menuTitle;
    private static String statusText;
    private static int shiftLeft;
    private static int shiftRight;
    private static int shiftDown;
    private static int shiftUp;
    private static boolean wasSelected;
    private static boolean dragged;
    private static int viewX;
    private static int viewY;
    private static int clipWidth;
    private static int clipHeight;
    private static boolean hudVisible;
    private static boolean canHit;

    private static final int BTN_SOFT_LEFT = 2;
    private static final int BTN_SOFT_RIGHT = 3;

    private static final int LAYER_MASK = 0xf0ffffff;

    private static void buildMenu(boolean stateChange) {
        int btnCount = buttonActions[activeSlot];
        short curStartRing = indexTable[btnCount + 714];
        choiceType = (short) (indexTable[627 + curStartRing] & ~0x8000);
        itemCount = 0;
        scrollTop = 0;
        setFocusIndex(0, false);

        int cellPadH = getLayoutMetric(0);
        if (cellPadH != 0) {
            // This counts the rows that fit between header and footer, and is skipped when the row
            // height is 0. For example, height 320, metric0 20 and metric1 10 gives (319-20-34)/20
            // = 13.
            choiceHeight = (screenHeight - 1 -
                    getLayoutMetric(0) -
                    ((screenHeight >> 4) + 4 +
                            getLayoutMetric(1)
                    )) / cellPadH;
        }
        // This keeps selectedItem inside scrollTop..scrollTop+choiceHeight-1.
        if (scrollTop > selectedItem) {
            scrollTop = selectedItem;
        }
        if (scrollTop <= selectedItem - choiceHeight) {
            scrollTop = selectedItem - choiceHeight + 1;
        }
        if (choiceType == 0) {
            // Entries start at offset 3, with their count at offset 2. Entries of -1 and entries
            // whose flag is 2 are skipped. At most 8 may remain, the size of menuChoiceBuffer.
            for (int i = 3; i < indexTable[627 + (curStartRing + 2)] + 3; i++) {
                short temp;
                if ((temp = indexTable[627 + (curStartRing + i)]) == -1) {
                    continue;
                }
                if (indexTable[729 + ((temp << 2) + 2)] == 2) {
                    continue;
                }
                menuChoiceBuffer[itemCount] = temp;
                itemCount++;
            }
        } else if (choiceType == 1) {
            String tmp = "";
            short curStart = indexTable[627 + (curStartRing + 2)];
            short str = indexTable[627 + (curStartRing + 3)];

            switch (curStart) {
                case 1:
                    tmp = labels[str];
                    if (btnCount == 8) {
                        tmp = tmp + "\n\n" + labels[19];
                    }
                    break;
                case 2:
                    // Scores are only shown for values below 256.
                    if (str < 256) {
                        tmp = serializeScores(str);
                    }
                    break;
                default:
                    break;
            }

            menuTitle = tmp;

            // A text page always has exactly one item.
            itemCount++;
        }

        indexTable[755] = 2;
        indexTable[811] = 2;
        if (!dropShadowOn && !dialogOpen2) {
            if (stateChange) {
                onMenuSelect(btnCount, 4, 0);
            } else {
                onMenuSelect(btnCount, 0, 0);
            }
        }

        if (choiceType == 0) {
            getLayoutMetric(0);
            getLayoutMetric(1);
        }
    }

    private static void setItemIndex(int idx) {
        if (activeSlot >= 0) {
            itemIndexes[activeSlot] = idx;
        }
    }

    private static void pushMenu(int type) {
        if (activeSlot >= 0) {
            onMenuSelect(hasSelection && activeSlot >= 0 ?
                    buttonActions[activeSlot] : 0, 1, 0);
        }
        // buttonActions has five slots, so the stack must not go past slot 4. The old top is
        // notified first.
        activeSlot++;
        activeItem2i = menuIndex = lastKeyIndex = activeSlot;
        buttonActions[activeSlot] = type;
        if (getItemFlags(type) == 0 || getItemFlags(type) == 5) {
            itemIndexes[activeSlot] = -1;
        }
        buildMenu(false);
    }

    private static void handleBack() {
        if (activeSlot > 0) {
            popMenu();
            return;
        }
        if (!airborne) {
            executeCommand(3, 1);
            return;
        }
        exitRequested = true;
    }

    private static void popMenu() {
        onMenuSelect(hasSelection && activeSlot >= 0 ?
                buttonActions[activeSlot] : 0, 1, 0);
        activeSlot--;
        activeItem2i = menuIndex = lastKeyIndex = activeSlot;
        // This restores the selection remembered for the level below.
        selectedItem = itemIndexes[activeSlot];
        buildMenu(false);
    }

    private static boolean isTouchInZone(int btn) {
        boolean isMinMax = false;
        boolean isMax = false;
        // This is a square of side metric0 at the bottom centre. Its upper half means left soft
        // key and its lower half means right soft key. The exact midpoint and the edges match
        // neither.
        if (pointerY > screenHeight - 1 - getLayoutMetric(0) && pointerX >
                (screenWidth >> 1) -
                    (getLayoutMetric(0) >> 1) && pointerX
                < (screenWidth >> 1) +
                        (getLayoutMetric(0) >> 1)
        ) {
            if (pointerY < screenHeight - 1 - getLayoutMetric(0) +
                    (getLayoutMetric(0) >> 1)
            ) {
                isMinMax = true;
            }
            if (pointerY > screenHeight - 1 - getLayoutMetric(0) +
                    (getLayoutMetric(0) >> 1)
            ) {
                isMax = true;
            }
        }
        if (btn == BTN_SOFT_LEFT && isMinMax) {
            return true;
        }
        return (btn == BTN_SOFT_RIGHT && isMax);
    }

    /**
     * The checks run in priority order: not loaded, dialog, submenu, then airborne.
     */
    private static int currentStateCode() {
        if (!assetsReady) {
            return -1;
        }
        if (dialogOpen2) {
            return 1;
        }
        if (activeSlot > 0) {
            return 4;
        }
        return airborne ? 7 : 6;
    }

    private static boolean savePlayerId() {
        if (statusText == null) {
            return false;
        }
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);

            // writeUTF throws for strings longer than 65535 encoded bytes, and this method then
            // returns false.
            dataOut.writeUTF(statusText);

            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;

            saveRecord("p_uid_uid", data);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static boolean loadPlayerId() {
        byte[] data;
        if ((data = loadRecord("p_uid_uid")) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                recordIn = new DataInputStream(byteIn);

                // If reading fails, statusText keeps its old value.
                statusText = recordIn.readUTF();

                byteIn = null;
                recordIn = null;
            } catch (Exception e) {
                return false;
            }
            return true;
        }
        return false;
    }

    // slider value in 10-bit fixed point, following the pointer while dragged
    private static int computeSliderValue(int sprite) {
        if (!sprites[sprite].dragging) {
            return interpolate(
                    sprites[sprite].values[4],
                    sprites[sprite].values[3] << 10,
                    animTick2 - sprites[sprite].values[5],
                    250
            );
        }
        int start = sprites[sprite].values[0];
        int range = sprites[sprite].values[1] - start;
        int dx;
        int w;
        // values[2] 0 tracks the pointer horizontally; any other value tracks it vertically.
        if ((sprites[sprite].values[2]) == 0) {
            dx = pointerX - getScreenX(sprite);
            w = sprites[sprite].width;
        } else {
            dx = pointerY - getScreenY(sprite);
            w = sprites[sprite].height;
        }
        if (dx < 0) {
            dx = 0;
        }
        if (dx > w) {
            dx = w;
        }
        // The shift applies to the sum. dx is clamped to 0..w, and w must be nonzero. For example,
        // start 0, max 100 and dx 30 of w 60 gives 51200, which is 50 in 10-bit fixed point.
        return (start + range * dx << 10) / w;
    }

    private static int getSliderValue(int sprite) {
        return sprites[sprite].values[3];
    }

    private static void setSliderValue(int sprite, int pos) {
        Sprite slider = sprites[sprite];
        int start = slider.values[0];
        int end = slider.values[1];
        if (pos < start) {
            pos = start;
        }
        if (pos > end) {
            pos = end;
        }
        if (pos != slider.values[3]) {
            // The current displayed value must be captured before values[3] and values[5] are
            // overwritten, because computeSliderValue reads both. The new animation then starts
            // from what is on screen.
            slider.values[4] = computeSliderValue(sprite);
            slider.values[5] = animTick2;
            slider.values[3] = pos;
            setSpriteState(sprite, 12, false);
        }
    }

    private static void createTypedSprite(int id, int mode, int maxValue,
            int value, boolean enabled, int speed, int delay, int x,
            int y, int width, int height) {
        Sprite result = new Sprite();
        result.type = 2;
        result.id = id;
        result.x = x;
        result.y = y;
        result.width = width;
        result.height = height;
        result.text = "";
        result.flags = 1;
        result.align = 5;
        result.draggableX = true;
        result.draggableY = false;
        // This layout uses six slots: [0] min, [1] max, [2] axis, [3] target value, [4]
        // fixed-point value at the last change, and [5] its time.
        result.values = new int[6];
        result.values[0] = 0;
        result.values[1] = maxValue;
        result.values[2] = 0;
        result.values[3] = value;
        result.values[4] = value << 10;
        registerSprite(result, 20, false);
        result.values = null;
    }

    private static void settleSlider(int sprite) {
        Sprite result = sprites[sprite];
        result.dragging = true;
        int span;
        if (result.values[6] != 0) {
            span = result.velocityY;
        } else {
            span = result.velocityX;
        }
        // Adding 512 to a 10-bit fixed-point position rounds it to the nearest item when shifted
        // right by 10. moved is measured from the position where the drag started, and its sign
        // gives the drag direction.
        int startPos = result.values[5] + 512;
        int nearest = computeSliderPos(sprite) + 512 >> 10;
        int moved = computeSliderPos(sprite) + 512 - startPos;
        int direction = moved >= 0 ? 1 : -1;
        int offset = direction * (512 - result.values[13]);
        // The shift applies to the whole sum. values[7]*span/1024 is taken off the rounded
        // position, and offset biases the result toward the drag direction. With values[13] at its
        // default of 512, offset is 0 and this is plain rounding.
        int found = computeSliderPos(sprite) + 512
                - (result.values[7] * span >> 10) + offset >> 10;
        int maxStep = result.values[11];
        // The snap target may be at most values[11] items from the nearest item; 0 or less
        // disables the limit. For example, nearest 3, found 5 and maxStep 1 gives 4.
        if (maxStep > 0 && ((nearest - found) < 0 ? -(nearest - found)
                : nearest - found) > maxStep) {
            if ((found - nearest) < 0) {
                found = nearest - maxStep;
            } else {
                found = nearest + maxStep;
            }
        }
        // This runs while dragging is still true, so with dragged set it records the live drag
        // position. It must come before setSpritePosition, which reads the position again once
        // dragging is cleared.
        result.values[5] = computeSliderPos(sprite);
        result.dragging = false;
        setSpritePosition(sprite, found);
    }

    private static void drawSliderFrame(int sprite) {
        int spriteId = sprites[sprite].id;
        int x = getScreenX(sprite);
        int y = getScreenY(sprite);
        int width = sprites[sprite].width;
        int height = sprites[sprite].height;

        int fraction = computeSliderPos(sprite) & 0x3ff;
        int count = clampSpriteFrame(sprite, computeSliderPos(sprite) >> 10);
        boolean sliderCyclic = sprites[sprite].values[1] != 0;
        if (!sliderCyclic && computeSliderPos(sprite) < 0) {
            count = -1;
        }

        int rowSprite = indexOfSprite(spriteId);
        // This uses the target position (values[2]) rounded to the nearest item, not the animated
        // one.
        byte sliderRow = (byte) clampSpriteFrame(rowSprite,
                sprites[rowSprite].values[2] + 512 >> 10);
        flagBytes[5] = sliderRow;
        difficulty = sliderRow;
        sceneType = difficulty;

        int labelHeight = getLayoutMetric(0) * 3 >> 1;
        // This centres a 319-wide frame in width. It is negative when width is below 319.
        int margin = width - 319 >> 1;
        int top = screenHeight - labelHeight - 64;
        if ((hasSelection && activeSlot >= 0 ? buttonActions[activeSlot] : 0) == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, top + labelHeight, screenWidth,
                    screenHeight - (top + labelHeight));
        }
        if (fraction == 0) {
            drawFrame(count + 15, x + margin, top + labelHeight, 20, 0);
            int savedX = clipX3;
            int savedY = clipY3;
            int savedWidth = clipWidth2;
            int savedHeight = clipHeight2;
            setClipRect(0, top + labelHeight, screenWidth, height);
            // Items use frames 15 to 19. Adding 5 before % 5 keeps count-1 non-negative when count
            // is 0. Neighbours sit 319 pixels to either side.
            drawFrame(15 + (count - 1 + 5) % 5, x + margin - 319, top + labelHeight, 20, 0);
            drawFrame(15 + (count + 1) % 5, x + margin + 319, top + labelHeight, 20, 0);
            setClipRect(savedX, savedY, savedWidth, savedHeight);
        } else {
            int savedX = clipX3;
            int savedY = clipY3;
            int savedWidth = clipWidth2;
            int savedHeight = clipHeight2;
            setClipRect(0, top + labelHeight, screenWidth, height);
            // The slide shrinks as fraction grows. For width 359, margin is 20 and the usable
            // width is 319; fraction 256 gives 319 - 79 = 240.
            int slide = width - (margin << 1) - (width - (margin << 1)) * fraction / 1024;
            drawFrame(count + 15, x + slide + margin, top + labelHeight, 24, 0);
            drawFrame(15 + (count + 1) % 5, x + slide + margin, top + labelHeight, 20, 0);
            drawFrame(15 + (count - 1 + 5) % 5, x + slide + margin - 319, top + labelHeight, 24, 0);
            drawFrame(15 + (count + 2) % 5, x + slide + margin + 319, top + labelHeight, 20, 0);
            setClipRect(savedX, savedY, savedWidth, savedHeight);
        }

        // Once difficulty leaves 0, hudVisible is cleared and nothing here sets it again.
        if (difficulty == 0 && hudVisible) {
            drawFrame(21, screenWidth, screenHeight, 40, 0);
        } else {
            hudVisible = false;
            hudVisible2 = hudVisible;
        }

        int arrowY = top + labelHeight + (frameHeight(15) >> 1);
        int leftX = x;
        // The arrows stay at least 5 pixels inside the screen edges.
        if (x < 5) {
            leftX = 5;
        }
        int rightX;
        if ((rightX = x + width) > screenWidth - 5) {
            rightX = screenWidth - 5;
        }

        if (canHit) {
            drawFrame(11, leftX, arrowY, 6, 1);
            drawFrame(12, rightX, arrowY, 10, 1);
        }
    }

    private static int clampSpriteFrame(int sprite, int pos) {
        boolean sliderCyclic = sprites[sprite].values[1] != 0;
        int sliderCount = sprites[sprite].values[0];
        if (!sliderCyclic) {
            if (pos < 0) {
                return 0;
            }
            if (pos > (sliderCount - 1)) {
                return sliderCount - 1;
            }
            return pos;
        }
        if (pos >= 0) {
            return pos % sliderCount;
        }
        // Java division truncates toward zero, so this wraps negatives correctly. With count 5, -1
        // gives 4 and -6 gives 4. A cyclic sprite must have a nonzero count.
        int times = (pos + 1) / sliderCount - 1;
        return pos - sliderCount * times;
    }

    private static int getSliderPosition(int sprite) {
        return sprites[sprite].values[2] >> 10;
    }

    private static int computeSliderPos(int sprite) {
        Sprite result = sprites[sprite];
        if (result.dragging && dragged) {
            int len;
            if (result.values[6] != 0) {
                len = result.dragStartY - pointerY;
            } else {
                len = result.dragStartX - pointerX;
            }
            // The drag distance is scaled so that moving the pointer across the whole screen width
            // moves the position by values[10]. At the default of 1024 that is one item.
            int dragPos = result.values[5] + result.values[10] * len / screenWidth;
            if (sprites[sprite].values[1] == 0) {
                // past either end the slider only stretches by the overshoot amount
                int last = (sprites[sprite].values[0] << 10) - 1024 + 1;
                int overshoot = sprites[sprite].values[9];
                dragPos = dragPos >= 0 && dragPos <= last ? dragPos
                        : dragPos < 0 ? interpolate(0, -overshoot, -dragPos, 1024)
                        : interpolate(last, last + overshoot, dragPos - last, 1024);
            }
            // The start time is set back by the full duration (values[3]), so once dragging stops
            // the elapsed time already equals the duration.
            result.values[4] = animTick2 - result.values[3];
            result.values[2] = dragPos;
            return dragPos;
        }
        return interpolate(result.values[5], result.values[2],
                animTick2 - result.values[4],
                result.values[3]
        );
    }

    private static void setSpritePosition(int sprite, int pos) {
        if (sprites[sprite].values[1] == 0) {
            pos = pos < 0 ? 0 : pos > sprites[sprite].values[0] - 1
                    ? sprites[sprite].values[0] - 1 : pos;
        }
        // Same ordering rule: the current animated position becomes the new start before values[2]
        // and values[4] change.
        sprites[sprite].values[5] = computeSliderPos(sprite);
        sprites[sprite].values[2] = pos << 10;
        sprites[sprite].values[4] = animTick2;
    }

    private static void decrementSlider(int sprite) {
        int pos;
        if ((pos = indexOfSprite(sprite)) != -1) {
            setSpritePosition(pos, getSliderPosition(pos) - 1);
        }
    }

    private static void incrementSlider(int sprite) {
        int pos;
        if ((pos = indexOfSprite(sprite)) != -1) {
            setSpritePosition(pos, getSliderPosition(pos) + 1);
        }
    }

    private static void snapSliderTo(int sprite, int pos) {
        int index;
        setSpritePosition(index = indexOfSprite(sprite), pos);
        // The start time is set back by the duration, so the elapsed time already equals it and
        // the jump is not animated.
        sprites[index].values[4] -= sprites[index].values[3];
        setSpriteState(index, 11, false);
    }

    private static void createSprite(int id, int cnt, boolean reUni,
            boolean compress, int blockWidth, int selImgW, int x,
            int y, int width, int height) {
        Sprite result = new Sprite();
        result.type = 1;
        result.id = id;
        result.x = x;
        result.y = y;
        result.width = width;
        result.height = height;
        result.text = "";
        result.flags = 1;
        result.align = 5;
        result.draggableX = true;
        result.draggableY = false;
        // values holds: [0] item count, [1] cyclic flag, [2] target position, [3] animation
        // duration, [4] start time, [5] start position, [6] axis, [9] overshoot and [10] drag
        // scale, with [7], [11] and [13] read when settling.
        result.values = new int[14];
        result.values[0] = cnt;
        result.values[1] = 1;
        result.values[2] = 0;
        result.values[5] = 0;
        result.values[8] = 0;
        result.values[3] = 500;
        result.values[4] = 0;
        result.values[6] = 0;
        result.values[7] = 1024;
        result.values[10] = 1024;
        result.values[9] = 512;
        result.values[12] = 0;
        result.values[11] = 1;
        result.values[13] = 512;
        registerSprite(result, 20, false);
        result.values = null;
    }

    private static void setAutoFire(boolean value) {
        autoFire = value;
        wrapTargets = popupActive = autoFire;
    }

    private static void handleSpriteAction(int sprite, int action, int state) {
        if (sprite == -1) {
            return;
        }

        // State 2 is handled as a press (0) followed by state 1. Every action acts only on state
        // 0.
        if (state == 2) {
            handleSpriteAction(sprite, action, 0);
            state = 1;
        }
        switch (action) {
            case 0:
                if (state == 0) {
                    setSpriteState(sprite, 1, true);
                }
                break;
            case 1:
                if (state == 0) {
                    decrementSlider(sprites[sprite].id);
                }
                break;
            case 2:
                if (state == 0) {
                    incrementSlider(sprites[sprite].id);
                }
                break;
            case 3:
                if (state == 0) {
                    setSliderValue(sprite, getSliderValue(sprite) + 1);
                }
                break;
            case 4:
                if (state == 0) {
                    setSliderValue(sprite, getSliderValue(sprite) - 1);
                }
                break;
            default:
                break;
        }
    }

    private static void processSprite(int sprite) {
        if (sprites[sprite].interactive) {
            setActiveSprite(sprite);
        }
    }

    private static void setDirtyFlag(boolean value) {
        dirtyFlag = value;
    }

    private static void setFocusMode(boolean value) {
        if (enemyAlive == value) {
            return;
        }

        enemyAlive = value;
        if (value && spriteCount > 0) {
            endDrag();
            if (activeSprite == -1) {
                int i;
                if ((i = indexOfSprite(0)) != -1) {
                    processSprite(i);
                }
            }
        }
    }

    private static int getSpriteScreenX(int sprite) {
        int x = computeSpriteX(sprite);
        // LAYER_MASK clears bits 24 to 27, which may be carried in a sprite reference, before
        // indexing. Inverted sprites are pushed away from the view centre.
        if (!sprites[sprite & LAYER_MASK].inverted) {
            return x;
        }
        if (x < viewX + (clipWidth >> 1)) {
            return x - shiftLeft;
        }
        return x + shiftRight;
    }

    private static int getSpriteScreenY(int sprite) {
        int y = computeSpriteY(sprite);
        if (!sprites[sprite & LAYER_MASK].inverted) {
            return y;
        }
        if (y < viewY + (clipHeight >> 1)) {
            return y - shiftUp;
        }
        return y + shiftDown;
    }

    // compares how closely two candidates line up with the reference along the main axis
    private static int compareDistanceToCenter(
            int sx, int sw, int cx, int cw, int ox, int ow,
            int oi, int sy, int sh, int cy, int ch, int oy,
            int oh) {
        int dxCandidate = Math.abs(sx + (sw >> 1) - (cx + (cw >> 1)));
        int dxOther = Math.abs(sx + (sw >> 1) - (ox + (ow >> 1)));
        int dyCandidate = Math.abs(sy + (sh >> 1) - (cy + (ch >> 1)));
        int dyOther = Math.abs(sy + (sh >> 1) - (oy + (oh >> 1)));
        // The score is dx*65536/(dx²+dy²), so smaller and better aligned offsets score higher: dx
        // 10, dy 0 gives 6553, and dx 10, dy 10 gives 3276. Coordinates must differ from the
        // reference centre, or the divisor is 0. They must stay below 32768, or the shift
        // overflows.
        int dist = (dxCandidate << 16)
                / (dxCandidate * dxCandidate + dyCandidate * dyCandidate);
        int arg = (dxOther << 16)
                / (dxOther * dxOther + dyOther * dyOther);
        if (dist == arg) {
            return 0;
        } else if (dist > arg) {
            return -1;
        }
        return 1;
    }

    private static int chooseFocusSprite(
            int up, int down, int cx, int cy, int cw, int ch,
            int ox, int oy, int ow, int oh, int oi, int result) {
        // A candidate only counts if its far edge lies beyond the current focus in the requested
        // direction and it needs updating. Otherwise the previous best is kept.
        if (up > 0 && ox + ow <= cx + cw
                || up < 0 && ox >= cx
                || down > 0 && oy + oh <= cy + ch
                || down < 0 && oy >= cy
                || !sprites[oi & LAYER_MASK].interactive) {
            return result;
        }
        if (result == -1) {
            return oi;
        }
        int focusId = activeSprite;
        int x0 = getSpriteScreenX(focusId);
        int y0 = getSpriteScreenY(focusId);
        int w0 = sprites[focusId & LAYER_MASK].width;
        int h0 = sprites[focusId & LAYER_MASK].height;
        int x6 = getSpriteScreenX(oi);
        int y6 = getSpriteScreenY(oi);
        int w6 = sprites[oi & LAYER_MASK].width;
        int h6 = sprites[oi & LAYER_MASK].height;
        int xR = getSpriteScreenX(result);
        int yR = getSpriteScreenY(result);
        int wR = sprites[result & LAYER_MASK].width;
        int hR = sprites[result & LAYER_MASK].height;
        // With this set, every x is 0 and every width is 1, so only vertical offsets decide.
        if (wasSelected) {
            x0 = 0;
            x6 = 0;
            xR = 0;
            w0 = 1;
            w6 = 1;
            wR = 1;
        }
        boolean closer;
        // A move along one axis uses that axis as the main one. When both up and down are nonzero,
        // or the scores tie, the earlier result stays.
        if (down == 0) {
            closer = compareDistanceToCenter(x0, w0, x6, w6, xR, wR,
                    0, y0, h0, y6, h6, yR, hR) == -1;
        } else if (up == 0) {
            closer = compareDistanceToCenter(y0, h0, y6, h6, yR, hR,
                    0, x0, w0, x6, w6, xR, wR) == -1;
        } else {
            closer = false;
        }
        if (closer) {
            return oi;
        }
        return result;
    }

    /**
     * All state is static, so there is a single screen. Sprites live in sprites[0..spriteCount), and
     * spriteOrder holds their draw order, last entry topmost.
     */
    private static int[] workInts;
    private static int workIndex;
    private static int workLength;
    private static boolean workFlag;
    private static byte[] ihdrChunk = "IHDR".getBytes();
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static short[][] shortTables;
    /**
     * resourceData and resourceCopy share the same fixed capacity.
     */
    private static byte[] resourceData = new byte[64814];
    private static int resourceOffset;
    private static int resourceLength;
    private static byte[] resourceCopy = new byte[64814];
    /**
     * images and imageInfo are parallel arrays indexed by the same image number.
     */
    private static Image[] images = new Image[662];
    private static int[] imageInfo = new int[662];
    private static int displayState;
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static int pendingScreen = -1;
    private static int pendingArgument = -1;
    private static int gameMode;
    private static int nextState;
    private static int stateTimer;
    private static int frameCount;
    private static int levelIndex;
    private static String[] texts = new String[111];
    private static boolean optionEnabled;
    private static int[] slotValues = new int[20];
    private static boolean[] slotFlags = new boolean[20];
    private static boolean loading;
    private static boolean initialized = false;
    private static Button[] keyBindings;
    private static int keyBindingCount;
    private static boolean popupActive;
    private static boolean needsRepaint;
    private static boolean clicked;
    private static int contentMinX;
    private static int contentMaxX;
    private static int contentMinY;
    private static int contentMaxY;
    private static int focusedSprite;
    private static boolean eventsSuspended;
    private static int pressedSprite;
    private static boolean touchMode;
    private static boolean keyMode;
    private static boolean selectionActive;
    private static boolean allowNoFocus;
    private static int pressX;
    private static int pressY;
    private static boolean pointerDown;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int draggedSprite;
    private static boolean pointerMoved;
    private static int offsetX;
    private static int offsetY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static int scrollStart;
    private static boolean scrolling;
    private static boolean scrollEnabled;
    private static int transitionStart;
    private static int transitionLength;
    private static int scrollStartX;
    private static int scrollStartY;
    private static int listChoice;

    private static void handleKeyBindings(int keys) {
        if (inputBlocked) {
            return;
        }
        if (!eventsSuspended && spriteCount > 0) {
            boolean handled = false;
            for (int binding = 0; binding < keyBindingCount; binding++) {
                if (keyMatches(keys, keyBindings[binding].keyCode)) {
                    // Every matching binding fires, not just the first. Any binding that fires
                    // suppresses focus navigation for this call.
                    fireAction(findSprite(keyBindings[binding].spriteId), keyBindings[binding].action, 1);
                    handled = true;
                }
            }
            if (handled) {
                needsRepaint = true;
                return;
            }
            if (!dirtyFlag) {
                return;
            }
            if (focusedSprite != -1) {
                if (keyMatches(keys, 72)) {
                    fireAction(focusedSprite, 0, 1);
                    return;
                }
                // Only type-1 (list) sprites take actions 1 and 2 from keys.
                if (focusedSprite != -1 && sprites[focusedSprite].type == 1) {
                    if (keyMatches(keys, 131076)) {
                        fireAction(focusedSprite, 1, 1);
                        return;
                    }
                    if (keyMatches(keys, 131078)) {
                        fireAction(focusedSprite, 2, 1);
                    }
                }
            }
            return;
        }
    }

    // Ease-out blend between two values; progress is scaled to the duration and clamped to the range.
    private static int interpolate(int from, int to, int time, int duration) {
        if (time < 0) {
            return from;
        }
        if (time > duration) {
            return to;
        }
        int value;
        // Ease-out curve: the weight of "to" is t*(2 - t) in 8-bit fixed point. For from=0,
        // to=100, time=50, duration=100: 50*(-128+512)>>8 = 75, so the result is 75, not 50. At
        // time == duration the weight is exactly duration, giving "to". The clamps below only
        // absorb rounding.
        if ((value = (from * (duration - (time * (-(time << 8) / duration + 512) >> 8))
                + to * (time * (-(time << 8) / duration + 512) >> 8)) / duration)
                < (from < to ? from : to)) {
            value = from < to ? from : to;
        }
        if (value > (from > to ? from : to)) {
            value = from > to ? from : to;
        }
        return value;
    }

    private static int getFocusedId() {
        if (focusedSprite == -1) {
            return -1;
        }
        return sprites[focusedSprite].id;
    }

    private static int findSprite(int id) {
        for (int index = 0; index < spriteCount; index++) {
            if (sprites[index].id == id) {
                return index;
            }
        }
        return -1;
    }

    private static void setKeyMode(boolean enabled) {
        touchMode = !enabled;
        dragged = touchMode;
        keyMode = enabled;
    }

    private static int getScreenYById(int id) {
        int index;
        if ((index = findSprite(id)) != -1) {
            return getScreenY(index);
        }
        return -1;
    }

    private static int getPanelHeight(int id) {
        int index;
        if ((index = findSprite(1004)) != -1) {
            return sprites[index].height;
        }
        return -1;
    }

    private static void hideSprite(int id, boolean option) {
        int index;
        if ((index = findSprite(id)) != -1) {
            sprites[index].visible = false;
        }
    }

    // Moves the entry at the given draw-order position to the end of the order.
    private static void bringToFront(int orderIndex) {
        int spriteIndex = spriteOrder[orderIndex];
        int end;
        // This loop only leaves end at spriteCount for any position inside the order. The shift
        // below then moves everything after orderIndex down one place, e.g. order [3,1,2] with
        // orderIndex 0 becomes [1,2,3].
        for (end = orderIndex + 1; end < spriteCount; end++) {}
        for (int order = orderIndex; order < end - 1; order++) {
            spriteOrder[order] = spriteOrder[order + 1];
        }
        spriteOrder[end - 1] = spriteIndex;
    }

    private static void registerSprite(Sprite template, int anchor, boolean fixed) {
        template.baseX = template.x;
        template.baseY = template.y;
        template.anchor = anchor;
        int anchorFlags = template.anchor;
        int align = template.align;
        int shiftX = 0;
        int shiftY = 0;
        if ((align & 0x10) == 0) {
            if ((anchorFlags & 8) != 0) {
                shiftX = 2;
            }
            // Anchor bit 1 is tested after bit 8, so when both are set the half-width shift wins.
            if ((anchorFlags & 1) != 0) {
                shiftX = 1;
            }
            if ((align & 8) != 0) {
                shiftX = -shiftX;
            }
        } else {
            if ((anchorFlags & 4) != 0) {
                shiftX = 1;
            }
            if ((anchorFlags & 8) != 0) {
                shiftX = -1;
            }
        }
        if ((align & 0x20) == 0) {
            if ((anchorFlags & 0x20) != 0) {
                shiftY = 2;
            }
            if ((anchorFlags & 2) != 0) {
                shiftY = 1;
            }
            if ((align & 2) != 0) {
                shiftY = -shiftY;
            }
        } else {
            if ((anchorFlags & 0x10) != 0) {
                shiftY = 1;
            }
            if ((anchorFlags & 0x20) != 0) {
                shiftY = -1;
            }
        }
        // shiftX/shiftY count half-sizes to move from the anchor point to the top-left corner.
        // With width 40: shift 2 gives x = baseX - 40, shift 1 gives baseX - 20, and shift -1
        // gives baseX + 20.
        template.x = template.baseX - (shiftX * template.width >> 1);
        template.y = template.baseY - (shiftY * template.height >> 1);
        sprites[spriteCount] = new Sprite();
        // stateTimes has one slot per state 1..12. MIN_VALUE marks a state that has never been
        // entered.
        sprites[spriteCount].stateTimes = new int[12];
        for (int state = 0; state < 12; state++) {
            sprites[spriteCount].stateTimes[state] = Integer.MIN_VALUE;
        }
        Sprite copy = sprites[spriteCount];
        copy.type = template.type;
        copy.id = template.id;
        copy.index = template.index;
        copy.align = template.align;
        copy.anchor = template.anchor;
        copy.x = template.x;
        copy.y = template.y;
        copy.width = template.width;
        copy.height = template.height;
        copy.text = template.text;
        copy.flags = template.flags;
        copy.draggableX = template.draggableX;
        copy.draggableY = template.draggableY;
        if (template.values == null) {
            copy.values = null;
        } else {
            copy.values = new int[template.values.length];
            for (int item = 0; item < template.values.length; item++) {
                copy.values[item] = template.values[item];
            }
        }
        sprites[spriteCount].index = spriteCount;
        sprites[spriteCount].state = -1;
        sprites[spriteCount].interactive = true;
        sprites[spriteCount].visible = true;
        sprites[spriteCount].active = true;
        sprites[spriteCount].frame = 0;
        sprites[spriteCount].dragging = false;
        // The new sprite is first put at order position 0 and then moved to the end by
        // bringToFront(0). The newest sprite therefore ends up last in the order, drawn on top and
        // hit first by spriteAt. spriteOrder needs room for spriteCount + 1 entries.
        for (int order = spriteCount - 1; order >= 0; order--) {
            spriteOrder[order + 1] = spriteOrder[order];
        }
        spriteOrder[0] = spriteCount;
        sprites[spriteCount].fixed = fixed;
        if (!fixed) {
            // The sprite is already stored at sprites[spriteCount], so its position can be read
            // before the count is raised. Fixed sprites never widen the scrollable content bounds.
            int left = getSpriteX(spriteCount);
            int top = getSpriteY(spriteCount);
            int right = left + template.width;
            int bottom = top + template.height;
            if (left < contentMinX) {
                contentMinX = left;
                boundLeft = viewLeft = contentMinX;
            }
            if (top < contentMinY) {
                contentMinY = top;
                boundTop = viewTop = contentMinY;
            }
            if (right > contentMaxX) {
                contentMaxX = right;
                boundRight = viewRight = contentMaxX;
            }
            if (bottom > contentMaxY) {
                contentMaxY = bottom;
                boundBottom = viewBottom = contentEnd = contentMaxY;
            }
        }
        int added = ++spriteCount - 1;
        setSpriteState(added, 6, false);
        bringToFront(0);
    }

    private static void clearSprites() {
        for (int index = 0; index < spriteCount; index++) {
            Sprite sprite;
            if ((sprite = sprites[index]).values != null) {
                sprite.values = null;
            }
            sprite.text = null;
            sprite.stateTimes = null;
            sprites[index] = null;
        }
        spriteCount = 0;
        focusedSprite = -1;
        activeSprite = pathLength = focusedSprite;
        hoverSprite = -1;
        selectionActive = false;
        allowNoFocus = true;
        if (eventsSuspended) {
            for (int index = 0; index < spriteCount; index++) {
                setSpriteState(index, 6, false);
            }
        }
        eventsSuspended = false;
        invincible = wasSelected = eventsSuspended;
        dirtyFlag = false;
        for (int binding = 0; binding < keyBindingCount; binding++) {
            keyBindings[binding] = null;
        }
        keyBindingCount = 0;
        bonusTimer2 = buttonCount = keyBindingCount;
        setKeyMode(false);
        transitionStart = 0;
        // Every new screen starts with a 400-unit transition and the full screen as viewport.
        transitionLength = 400;
        popupActive = false;
        autoFire = wrapTargets = popupActive;
        pointerDown = false;
        scrollEnabled = false;
        confirmShown = scrollEnabled;
        setViewport(0, 0, screenWidth, screenHeight);
        scrollStart = 0;
        bonusTimer3 = scrollStart;
        scrollSpeedY = 0;
        scrollSpeedX = 0;
        offsetY = 0;
        animPhase2 = offsetY;
        offsetX = 0;
        animPhase = offsetX;
        scrolling = false;
        inputBlocked = false;
        touchMode = true;
        dragged = touchMode;
        pointerMoved = false;
        // Empty bounds start inverted so the first non-fixed sprite sets them outright.
        contentMinX = Integer.MAX_VALUE;
        boundLeft = viewLeft = contentMinX;
        contentMinY = Integer.MAX_VALUE;
        boundTop = viewTop = contentMinY;
        contentMaxX = Integer.MIN_VALUE;
        boundRight = viewRight = contentMaxX;
        contentMaxY = Integer.MIN_VALUE;
        boundBottom = viewBottom = contentEnd = contentMaxY;
    }

    private static void addSprite(int id, String text, int align, int anchor, int x, int y, int width, int height) {
        addSprite(id, text, align, anchor, x, y, width, height, false);
    }

    private static void addSprite(int id, String text, int align, int anchor, int x, int y, int width, int height, boolean fixed) {
        Sprite sprite;
        (sprite = new Sprite()).type = 0;
        sprite.id = id;
        sprite.x = x;
        sprite.y = y;
        sprite.width = width;
        sprite.height = height;
        sprite.text = text;
        sprite.flags = 1;
        sprite.align = align;
        sprite.values = null;
        sprite.draggableX = false;
        sprite.draggableY = false;
        registerSprite(sprite, anchor, fixed);
    }

    private static int getPointerX() {
        return pointerX;
    }

    private static int getPointerY() {
        return pointerY;
    }

    // The high flag bits of the reference shift the position by a multiple of the content size.
    private static int getSpriteX(int reference) {
        int contentWidth = contentMaxX - contentMinX;
        int wrapShift = 0;
        if ((reference & 0x4000000) != 0) {
            wrapShift = -contentWidth << 2;
        }
        if ((reference & 0x8000000) != 0) {
            wrapShift = contentWidth << 2;
        }
        // Clearing bits 24..27 strips the wrap flags and leaves the sprite index. wrapShift is
        // four content widths, e.g. contentWidth 100 gives ±400.
        int index = reference & 0xf0ffffff;
        int width = sprites[index].width;
        if ((sprites[index].align & 4) != 0) {
            return sprites[index].x + wrapShift;
        }
        if ((sprites[index].align & 0x10) != 0) {
            return (screenWidth >> 1) + sprites[index].x - (width >> 1) + wrapShift;
        }
        // With neither left (4) nor centre (0x10) alignment, x is measured from the right screen
        // edge. With screenWidth 240 and x 10 the sprite's left edge is at 230.
        return screenWidth - sprites[index].x + wrapShift;
    }

    private static int getSpriteY(int reference) {
        int contentHeight = contentMaxY - contentMinY;
        int wrapShift = 0;
        if ((reference & 0x1000000) != 0) {
            wrapShift = -contentHeight << 2;
        }
        if ((reference & 0x2000000) != 0) {
            wrapShift = contentHeight << 2;
        }
        int index = reference & 0xf0ffffff;
        int height = sprites[index].height;
        if ((sprites[index].align & 1) != 0) {
            return sprites[index].y + wrapShift;
        }
        if ((sprites[index].align & 0x20) != 0) {
            return (screenHeight >> 1) + sprites[index].y - (height >> 1) + wrapShift;
        }
        // Same rule vertically. Without top (1) or centre (0x20) alignment, y is measured from the
        // bottom edge.
        return screenHeight - sprites[index].y + wrapShift;
    }

    private static int getScreenX(int reference) {
        int index = reference & 0xf0ffffff;
        // Fixed sprites ignore the scroll offset and stay put on screen.
        if (!sprites[index].fixed) {
            return getSpriteX(index) + getScrollOffsetX();
        }
        return getSpriteX(index);
    }

    private static int getScreenY(int reference) {
        int index = reference & 0xf0ffffff;
        if (!sprites[index].fixed) {
            return getSpriteY(index) + getScrollOffsetY();
        }
        return getSpriteY(index);
    }

    // Topmost interactive sprite under the point; scrolled sprites only count inside the view.
    private static int spriteAt(int x, int y) {
        for (int order = spriteCount - 1; order >= 0; order--) {
            int index = spriteOrder[order];
            int width = sprites[index].width;
            int height = sprites[index].height;
            if (sprites[index].interactive && x >= getScreenX(index) && y >= getScreenY(index)
                    && x < getScreenX(index) + width && y < getScreenY(index) + height
                    && (x >= viewX && x < viewX + clipWidth && y >= viewY && y < viewY + clipHeight
                            && !sprites[index].fixed || sprites[index].fixed)) {
                return index;
            }
        }
        return -1;
    }

    private static void focusById(int id) {
        if (id == -1) {
            setFocus(-1);
        }
        int index;
        if ((index = findSprite(id)) != -1) {
            setFocus(index);
        }
    }

    private static void setFocus(int index) {
        if (index == -1 && !allowNoFocus) {
            return;
        }
        if (index != -1 && !sprites[index].interactive) {
            return;
        }
        // previous may be -1; setSpriteState ignores it. The old focus gets state 5 and the new
        // focus gets state 4.
        if (focusedSprite != index) {
            int previous = focusedSprite;
            focusedSprite = index;
            activeSprite = pathLength = focusedSprite;
            setSpriteState(previous, 5, false);
            setSpriteState(focusedSprite, 4, false);
        }
        // A focused sprite is also raised to the top of the draw order.
        if (index != -1) {
            for (int order = 0; order < spriteCount; order++) {
                if (spriteOrder[order] == index) {
                    bringToFront(order);
                    return;
                }
            }
        }
    }

    private static void pointerPressed() {
        // pointerDown is latched even while input is blocked, so press and release stay paired.
        if (pointerDown) {
            return;
        }
        pointerDown = true;
        if (inputBlocked) {
            return;
        }
        setFocusMode(false);
        int x = pointerX;
        int y = pointerY;
        pressX = x;
        lastPointerX = x;
        pressY = y;
        lastPointerY = y;
        int hit;
        if ((hit = spriteAt(x, y)) != -1 && !sprites[hit].interactive) {
            return;
        }
        // If no sprite is hit and allowNoFocus is false, focus stays where it was, and
        // pressedSprite takes that old focus.
        setFocus(hit);
        pressedSprite = focusedSprite;
        draggedSprite = -1;
        setSpriteState(hit, 2, false);
    }

    private static void setSpriteState(int index, int state, boolean silent) {
        // Negative indices are ignored, so callers may pass -1 for "no sprite". state must be
        // 1..12, because it indexes stateTimes[state - 1]. Non-interactive sprites accept only
        // state 7.
        if (!eventsSuspended && index >= 0) {
            if (!sprites[index].interactive && state != 7) {
                return;
            }
            needsRepaint = true;
            if (state == 1) {
                clicked = true;
            }
            sprites[index].state = state;
            sprites[index].stateTime = currentTime;
            sprites[index].stateTimes[state - 1] = currentTime;
            switch (state) {
                case 1:
                    if ((sprites[index].flags & 1) != 0) {
                        int id = sprites[index].id;
                        int target = findSprite(id);
                        if (target < -1 || sprites[target].interactive) {
                            if (id == 268435456) {
                                // These ids replace the whole screen. clearSprites drops every
                                // sprite, so the break leaves before target is used again.
                                clearSprites();
                                openScreen(11, 1);
                                startScreen();
                                break;
                            }
                            if (id == 268435457) {
                                clearSprites();
                                openScreen(12, 1);
                                startScreen();
                                break;
                            }
                            if (id == 268435458) {
                                clearSprites();
                                openScreen(10, 1);
                                startScreen();
                                break;
                            }
                            if (sprites[target].type == 1) {
                                settleSlider(target);
                            }
                            if (!silent && sprites[target].type == 2) {
                                int range = sprites[target].values[1] - sprites[target].values[0];
                                int minimum = sprites[target].values[0];
                                int offset;
                                int size;
                                if (sprites[target].values[2] == 0) {
                                    offset = pointerX - getScreenX(target);
                                    size = sprites[target].width;
                                } else {
                                    offset = pointerY - getScreenY(target);
                                    size = sprites[target].height;
                                }
                                // Maps the press position to a slider value, rounded to the
                                // nearest step. With min 0, max 10 and width 100, offset 34 gives
                                // (340+50)/100 = 3, and offset 35 gives 4.
                                setSliderValue(target, minimum + (offset * range + (size >> 1)) / size);
                            }
                            onSpriteClicked(id);
                        }
                        return;
                    }
                    break;
                case 6:
                    return;
                case 9:
                    setDragging(sprites[index].id, false);
                    return;
                case 10:
                    setDragging(sprites[index].id, true);
                    return;
                case 12:
                    {
                        int id;
                        switch (id = sprites[index].id) {
                            case 1009:
                                {
                                    int found;
                                    // listChoice is one-based: selection 0 is stored as 1.
                                    listChoice = ((found = findSprite(id)) != -1 ? getSliderValue(found) : 0) + 1;
                                    levelIndex = listChoice;
                                    return;
                                }
                            default:
                                return;
                        }
                    }
                default:
                    return;
            }
            return;
        }
    }

    private static void setDragging(int id, boolean dragging) {
        int index;
        if ((index = findSprite(id)) != -1) {
            sprites[index].dragging = dragging;
            if (dragging) {
                sprites[index].dragStartX = pointerX;
                sprites[index].dragStartY = pointerY;
            }
            if (sprites[index].type == 1) {
                Sprite list = sprites[index];
                if (dragging) {
                    if (!pointerMoved) {
                        // Set only when the drag begins before the pointer has passed the 10-pixel
                        // horizontal threshold.
                        list.values[12] = 1;
                    }
                    // dragging is cleared around computeSliderPos so the list is not marked as
                    // dragging while its scroll position is taken as the drag start.
                    list.dragging = false;
                    list.values[5] = computeSliderPos(index);
                    list.dragging = true;
                } else {
                    list.values[12] = 0;
                    settleSlider(index);
                }
            }
            if (sprites[index].type == 2) {
                if (!dragging) {
                    int range = sprites[index].values[1] - sprites[index].values[0];
                    int minimum = sprites[index].values[0];
                    int offset;
                    int size;
                    if (sprites[index].values[2] == 0) {
                        offset = pointerX - getScreenX(index);
                        size = sprites[index].width;
                    } else {
                        offset = pointerY - getScreenY(index);
                        size = sprites[index].height;
                    }
                    int value = minimum + (offset * range + (size >> 1)) / size;
                    // Precedence makes this (minimum + range*offset) << 10, divided by size.
                    // data[5] stamps the release time.
                    sprites[index].values[4] = (minimum + range * offset << 10) / size;
                    sprites[index].values[5] = currentTime;
                    setSliderValue(index, value);
                }
            }
        }
    }

    private static void pointerRelease() {
        if (!pointerDown) {
            return;
        }
        pointerDown = false;
        if (inputBlocked) {
            return;
        }
        if (scrolling) {
            scrolling = false;
        }
        int hit = spriteAt(pointerX, pointerY);
        // With no drag, releasing over the focused sprite is a click (state 1). Releasing anywhere
        // else cancels every pressed sprite and tries to drop focus.
        if (draggedSprite == -1) {
            if (focusedSprite == hit) {
                setSpriteState(hit, 1, false);
            } else {
                if (focusedSprite != -1 && sprites[focusedSprite].state == 2) {
                    setSpriteState(focusedSprite, 3, false);
                }
                for (int index = 0; index < spriteCount; index++) {
                    if (sprites[index].state == 2) {
                        setSpriteState(index, 3, false);
                    }
                }
                setFocus(-1);
            }
        } else {
            endDrag();
        }
        hoverSprite = -1;
        pointerMoved = false;
    }

    private static void endDrag() {
        if (draggedSprite != -1) {
            setSpriteState(draggedSprite, 9, false);
            draggedSprite = -1;
        }
        pointerMoved = false;
    }

    private static void updatePointer() {
        // Release is handled before press. A frame can therefore trigger at most one of them,
        // because pointerRelease clears pointerDown only when the key is up.
        if (pointerDown && !isKeyDown(57)) {
            pointerRelease();
        }
        if (!pointerDown && isKeyDown(57)) {
            pointerPressed();
        }
        if (inputBlocked) {
            return;
        }
        int x = pointerX;
        int y = pointerY;
        int previousX = lastPointerX;
        int previousY = lastPointerY;
        int hit = spriteAt(x, y);
        int previousHover = hoverSprite;
        int deltaX = x - pressX;
        int deltaY = y - pressY;
        // pointerMoved looks only at horizontal travel beyond 10 pixels. Dragging and scrolling
        // below use both axes.
        if (pointerDown && (deltaX < -10 || deltaX > 10)) {
            pointerMoved = true;
        }
        if (pointerDown && draggedSprite == -1) {
            boolean movedX = !(deltaX >= -10 && deltaX <= 10);
            boolean movedY = !(deltaY >= -10 && deltaY <= 10);
            if (movedX || movedY) {
                // A drag starts only on the sprite that took focus at press, and only along an
                // axis it allows. Otherwise an unfitting content area starts a scroll.
                if (hit != -1 && (movedX && sprites[hit].draggableX || movedY && sprites[hit].draggableY) && !scrolling) {
                    if (hit == focusedSprite) {
                        draggedSprite = hit;
                        setSpriteState(hit, 10, false);
                    }
                } else if (scrollEnabled
                        && !(contentMinY + offsetY >= viewY && contentMaxY + offsetY < viewY + clipHeight
                                && contentMinX + offsetX >= viewX && contentMaxX + offsetX < viewX + clipWidth)
                        && !scrolling) {
                    // content does not fit the view, so the drag scrolls it
                    scrolling = true;
                    scrollStartX = pointerX;
                    anchorX = scrollStartX;
                    scrollStartY = pointerY;
                    anchorY = scrollStartY;
                    focusById(-1);
                }
            }
        }
        if (focusedSprite != -1) {
            // Speed is pixels per 1000 frame-time units. A move of 6 in a frame of 40 gives 150. A
            // zero frameTime yields 0 rather than a division error.
            sprites[focusedSprite].velocityX = frameTime != 0 ? 1000 * (x - previousX) / frameTime : 0;
            sprites[focusedSprite].velocityY = frameTime != 0 ? 1000 * (y - previousY) / frameTime : 0;
        }
        // While the pointer stays down, focus follows it onto whatever sprite it moves over. The
        // old focus is released (3) and the new one shown pressed (2).
        if (!scrolling && draggedSprite == -1 && hit != previousHover && pressedSprite != -1) {
            if (pointerDown) {
                if (focusedSprite != -1 && sprites[focusedSprite].state != 3) {
                    setSpriteState(focusedSprite, 3, false);
                }
                setFocus(hit);
                if (spriteAt(pointerX, pointerY) == hit) {
                    setSpriteState(hit, 2, false);
                }
            } else if (previousHover == focusedSprite && pointerDown) {
                setSpriteState(previousHover, 3, false);
            }
        }
        lastPointerX = x;
        lastPointerY = y;
        hoverSprite = hit;
    }

    private static int[] crcTable;
    private static int decodeOffset;
    private static int decodeLength;
    private static int decodeBits;
    private static boolean crcTableReady;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] decodeBuffer = new byte[4096];
    private static int resourcePosition;
    private static int currentState = -1;
    private static int lastFrameTime;
    private static int keysPressed;
    private static int keysReleased;
    private static int touchStartX;
    private static int touchStartY;
    private static byte[] optionValues;
    private static short[] menuData;
    private static int[] itemOffsets;
    private static boolean[] soundFlags = new boolean[20];
    private static boolean transitionActive;
    private static boolean animateButtons;
    private static boolean keyDown;
    private static int[] keyBuffer = new int[5];
    private static int[] keyTimeBuffer = new int[5];
    private static int lastKeyIndex;
    private static boolean vibrationEnabled;
    private static int boundLeft;
    private static int boundRight;
    private static int boundTop;
    private static int boundBottom;
    private static boolean menuDrawn;
    private static int animPhase;
    private static int animPhase2;
    private static int burstCount;
    private static int drawHud;
    private static int bonusTimer3;
    private static int clipX;
    private static int clipY;
    private static boolean confirmShown;
    private static int elapsed;
    private static int fadeLevel;
    private static int anchorX;
    private static int anchorY;
    private static int[] highScores;
    private static String[] highScoreNames;
    private static int rowCount;
    private static int gridX;
    private static int currentLine;
    private static short[] lineOffsets;
    private static String inputText;
    private static boolean cursorVisible;
    private static int caretWidth;
    private static int slideTimer;

    private static void paintItems() {
        menuDrawn = true;
        if (invincible) {
            return;
        }

        int savedClipX = clipX3;
        int savedClipY = clipY3;
        int savedClipWidth = clipWidth2;
        int savedClipHeight = clipHeight2;
        // setClip is called only when the needed state changes. The caller's clip is restored at
        // the end only if it was touched.
        int lastClipState = 0; // 0 untouched, 1 view clip, 2 full-screen clip

        for (int order = 0; order < spriteCount; order++) {
            int id = drawOrder[order];
            int kind = sprites[id].id;
            int x = getScreenX(id);
            int y = getScreenY(id);
            int width = sprites[id].width;
            int height = sprites[id].height;

            if (!sprites[id].visible) {
                continue;
            }

            if (!sprites[id].fixed) {
                if (lastClipState != 1) {
                    lastClipState = 1;
                    setClip(clipX, clipY, clipWidth, clipHeight);
                }
            } else if (lastClipState != 2) {
                lastClipState = 2;
                setClip(0, 0, screenWidth, screenHeight);
            }

            switch (sprites[id].type) {
                case 1:
                    drawSliderFrame(id);
                    break;

                case 2: {
                    int value = computeSliderValue(id);
                    int knobOffset;
                    // range[2] picks the axis: 0 is horizontal (width), anything else vertical
                    // (height). range[0] and range[1] must differ. The value carries 10 fractional
                    // bits: value 51200, width 200 and span 100 give 51200 * 200 / 100 >> 10 =
                    // 100. value * width must fit in an int.
                    if (sprites[id].values[2] == 0) {
                        knobOffset = value * width / (sprites[id].values[1] - sprites[id].values[0]) >> 10;
                    } else {
                        knobOffset = value * height / (sprites[id].values[1] - sprites[id].values[0]) >> 10;
                    }
                    int pressedKey = keyDown && lastKeyIndex >= 0 ? keyBuffer[lastKeyIndex] : 0;
                    boolean highlighted = pressedKey == 13 && getSelectedItemId() == 1009;
                    String text = "";
                    if (kind == 1009) {
                        text = formatText(texts[80], "" + (levelIndex + 1), 1).toLowerCase();
                    }
                    getFontHeight(0);
                    getFontHeight(0);
                    int lineHeight = getFontHeight(0);
                    // Colors are 0xRRGGBB. 52224 is 0x00CC00, the focus or highlight color, and
                    // 13421772 is 0xCCCCCC for value text.
                    graphics.setColor(highlighted ? 52224 : 0);
                    drawString(0, text, screenWidth >> 1, y + (lineHeight >> 2), 17);
                    // bar: left cap, repeated middle, right cap, then the knob
                    int barOffset = -21 - lineHeight;
                    drawImage(7, x - 30, y - barOffset, 4, 0);
                    for (int bx = 30; bx < width + 30; bx += 4) {
                        drawImage(8, x + bx - 30, y - barOffset, 4, 0);
                    }
                    drawImage(9, x + width + 30, y - barOffset, 8, 0);
                    drawImage(10, x + knobOffset, y - barOffset, 3, 0);
                    break;
                }

                case 0: {
                    String label = sprites[id].text.toLowerCase();
                    boolean focused = activeSprite == id;
                    switch (kind) {
                        case 13: {
                            int lineHeight = getFontHeight(0);
                            graphics.setColor(focused ? 52224 : 0);
                            drawString(0, label, screenWidth >> 1, y, 17);
                            graphics.setColor(13421772);
                            // Any value other than 0 or 1 shows texts[24].
                            if (optionValues[3] == 0) {
                                drawString(0, texts[25], screenWidth >> 1, y + lineHeight + 2, 17);
                            } else if (optionValues[3] == 1) {
                                drawString(0, texts[23], screenWidth >> 1, y + lineHeight + 2, 17);
                            } else {
                                drawString(0, texts[24], screenWidth >> 1, y + lineHeight + 2, 17);
                            }
                            continue;
                        }
                        case 20: {
                            int lineHeight = getFontHeight(0);
                            graphics.setColor(focused ? 52224 : 0);
                            drawString(0, label, screenWidth >> 1, y, 17);
                            graphics.setColor(13421772);
                            drawString(0, optionValues[6] == 0 ? texts[31] : texts[32], screenWidth >> 1,
                                    y + lineHeight + 2, 17);
                            continue;
                        }
                        case 1007: {
                            if (slideTimer != 0) {
                                y += getSlideOffset(slideTimer);
                            }
                            String text = texts[21] + inputText;
                            // fall back to the bare input when the prefixed text is too wide
                            if (stringWidth(0, text) > screenWidth * 9 / 10) {
                                text = inputText;
                                stringWidth(0, text);
                            }
                            graphics.setColor(focused ? 52224 : 0);
                            drawString(0, text, screenWidth >> 1, y, 17);
                            if (cursorVisible) {
                                int cursorX = (screenWidth >> 1) + stringWidth(0, text) / 2;
                                int caret = caretWidth >> 11;
                                // Keeps the caret image on screen, one pixel inside the right
                                // edge.
                                if (cursorX >= screenWidth - caret) {
                                    cursorX = screenWidth - caret - 1;
                                }
                                drawImage(20, cursorX, y + getFontHeight(0), 24, 0);
                            }
                            continue;
                        }
                        case 1009: {
                            String text = formatText(texts[80], "" + (levelIndex + 1), 1).toLowerCase();
                            graphics.setColor(focused ? 52224 : 0);
                            drawString(0, text, x, y, 20);
                            getFontHeight(0);
                            getFontHeight(0);
                            int lineHeight = getFontHeight(0);
                            drawIndicator(levelIndex - 1, 6, x, y + height + (lineHeight >> 2), width, 16);
                            continue;
                        }
                        case 1019:
                            drawImage(0, x, y, 20, 0);
                            continue;
                        default: {
                            // on/off option rows
                            if (kind < 1000 && menuData[729 + (kind << 2)] == 4) {
                                getFontHeight(0);
                                getFontHeight(0);
                                int lineHeight = getFontHeight(0);
                                int margin = lineHeight >> 2;
                                graphics.setColor(focused ? 52224 : 0);
                                drawString(0, texts[menuData[729 + ((kind << 2) + 3)]].toLowerCase(),
                                        screenWidth >> 1, y + margin, 17);
                                graphics.setColor(13421772);
                                // Only the value 1 shows texts[8]; every other value shows
                                // texts[9].
                                drawString(0, optionValues[menuData[729 + ((kind << 2) + 1)]] == 1 ? texts[8] : texts[9],
                                        screenWidth >> 1, y + height - margin - lineHeight, 17);
                                continue;
                            }

                            // plain button
                            if (transitionActive && slideTimer != 0 && (animateButtons || !transitionActive)) {
                                y += getSlideOffset(slideTimer);
                            }
                            getFontHeight(0);
                            int buttonHeight = height - 2;
                            // Button fill is 0xD98E7C when focused and 0xF4E4C9 otherwise, with a
                            // 0x111111 border. The box is 2 px shorter than the item.
                            graphics.setColor(focused ? 14257788 : 16049353);
                            graphics.fillRect(x, y, width, buttonHeight);
                            graphics.setColor(1118481);
                            graphics.drawRect(x, y, width, buttonHeight);
                            graphics.setColor(0);
                            graphics.setColor(0);
                            // Anchor 33 is HCENTER | BOTTOM, so the label's bottom sits half the
                            // spare height above the box bottom. Box height 30 and font 14 put it
                            // at y + 22.
                            drawString(0, label, x + (width >> 1),
                                    y + buttonHeight - ((buttonHeight - getFontHeight(0)) >> 1), 33);
                            continue;
                        }
                    }
                }
            }
        }

        if (lastClipState != 0) {
            setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
    }

    private static void setScrolling(boolean confirmShown2) {
        confirmShown = confirmShown2;
        scrollEnabled = confirmShown;
    }

    private static int computeTargetX() {
        return interpolate(burstCount, animPhase, animTick2 - bonusTimer3, fadeLevel);
    }

    private static int computeTargetY() {
        return interpolate(drawHud, animPhase2, animTick2 - bonusTimer3, fadeLevel);
    }

    /**
     * Horizontal offset is frozen unless canStrafe is set. The bounds plus the elapsed margin are
     * kept against the view.
     */
    private static int clampX(int x) {
        if (!canStrafe) {
            return animPhase;
        }

        int totalWidth = boundRight - boundLeft + 2 * elapsed;
        boolean leftOut = boundLeft - elapsed + x > clipX;
        boolean rightOut = boundRight + elapsed + x < clipX + clipWidth;

        // Content that fits is pinned to one view edge with a 1-pixel inset. Larger content is
        // moved only to close a gap at one edge.
        if (totalWidth < clipWidth) {
            if (leftOut && !rightOut) {
                x = clipX + clipWidth - elapsed - boundRight - 1;
            }
            if (!leftOut && rightOut || !leftOut) {
                x = clipX + elapsed - boundLeft + 1;
            }
        } else {
            if (leftOut && !rightOut) {
                x = clipX + elapsed - boundLeft;
            }
            if (!leftOut && rightOut) {
                x = clipX + clipWidth - elapsed - boundRight;
            }
        }
        return x;
    }

    /**
     * Same rule as clampX on the vertical axis, without the strafe lock.
     */
    private static int clampY(int y) {
        int totalHeight = boundBottom - boundTop + 2 * elapsed;
        boolean topOut = boundTop - elapsed + y > clipY;
        boolean bottomOut = boundBottom + elapsed + y < clipY + clipHeight;

        if (totalHeight < clipHeight) {
            if (topOut && !bottomOut) {
                y = clipY + clipHeight - elapsed - boundBottom - 1;
            }
            if (!topOut && bottomOut || !topOut) {
                y = clipY + elapsed - boundTop + 1;
            }
        } else {
            if (topOut && !bottomOut) {
                y = clipY + elapsed - boundTop;
            }
            if (!topOut && bottomOut) {
                y = clipY + clipHeight - elapsed - boundBottom;
            }
        }
        return y;
    }

    private static boolean isAboveView() {
        return boundTop + animPhase2 < clipY;
    }

    private static boolean isBelowView() {
        return boundBottom + animPhase2 > clipY + clipHeight;
    }

    private static void setViewBounds(int clipX2, int clipY2, int clipWidth2, int clipHeight2) {
        clipX = clipX2;
        viewX = focusX = clipX;
        clipY = clipY2;
        viewY = focusY = clipY;
        clipWidth = clipWidth2;
        focusWidth = clipWidth;
        clipHeight = clipHeight2;
        focusHeight = clipHeight;
    }

    /**
     * No effect when the id is not found. Pressed items are painted with a full-screen clip and
     * skipped by adjustScroll.
     */
    private static void activateItem(int id, boolean flag) {
        int index = indexOfSprite(id);
        if (index != -1) {
            sprites[index].fixed = true;
        }
    }

    private static void adjustScroll() {
        if (!confirmShown) {
            return;
        }

        // Scrolls so the focused item sits inside the view with a margin of elapsed. Pressed items
        // are drawn unclipped and are never chased.
        if (activeSprite != -1 && !sprites[activeSprite].fixed) {
            int id = activeSprite;
            int x = computeSpriteX(id) + animPhase;
            int y = computeSpriteY(id) + animPhase2;
            int width = sprites[id].width;
            int height = sprites[id].height;

            int dx = 0;
            int dy = 0;
            if (x + width + elapsed > clipX + clipWidth) {
                dx = clipX + clipWidth - x - width - elapsed;
            }
            if (y + height + elapsed > clipY + clipHeight) {
                dy = clipY + clipHeight - y - height - elapsed;
            }
            // The left and top checks run after the right and bottom ones, so an item larger than
            // the view lines up with its top-left.
            if (x - elapsed < clipX) {
                dx = clipX - x + elapsed;
            }
            if (y - elapsed < clipY) {
                dy = clipY - y + elapsed;
            }

            int newAnimPhase = animPhase + dx;
            int newAnimPhase2 = animPhase2 + dy;
            int ty = newAnimPhase2;
            newAnimPhase = clampX(newAnimPhase);
            newAnimPhase2 = clampY(ty);

            if (newAnimPhase != animPhase || newAnimPhase2 != animPhase2) {
                // The retarget order matters. The new start values are computed from the old
                // animation before animPhase changes, and bonusTimer3 becomes the new start tick
                // of a 400-unit move.
                fadeLevel = 400;
                burstCount = computeTargetX();
                drawHud = computeTargetY();
                animPhase = newAnimPhase;
                offsetX = animPhase;
                animPhase2 = newAnimPhase2;
                offsetY = animPhase2;
                bonusTimer3 = animTick2;
                scrollStart = bonusTimer3;
            }
        }

        // Drag moves an axis only while the content overflows the view on that axis. Start and
        // target are set equal so the move is immediate. The anchor is reset so the next frame
        // uses only the new delta.
        if (scrolling) {
            int dx = 0;
            int dy = 0;
            if (boundLeft + animPhase < clipX || boundRight + animPhase >= clipX + clipWidth) {
                dx = pointerX - anchorX;
            }
            if (boundTop + animPhase2 < clipY || boundBottom + animPhase2 >= clipY + clipHeight) {
                dy = pointerY - anchorY;
            }

            int newAnimPhase = animPhase + dx;
            int newAnimY = animPhase2 + dy;
            newAnimPhase = clampX(newAnimPhase);
            newAnimY = clampY(newAnimY);

            animPhase = newAnimPhase;
            offsetX = animPhase;
            animPhase2 = newAnimY;
            offsetY = animPhase2;
            burstCount = newAnimPhase;
            drawHud = newAnimY;
            bonusTimer3 = animTick2;
            scrollStart = bonusTimer3;
            anchorX = pointerX;
            scrollStartX = anchorX;
            anchorY = pointerY;
            scrollStartY = anchorY;
        }
    }

    /**
     * Uses the same strict "greater than" test as addScore, so both agree on the row a score would
     * take. Reloads first if another set is cached.
     */
    private static int findRankIndex(int actionId, int score) {
        if (lastAction != actionId || highScores == null) {
            loadRecords(actionId);
        }

        for (int i = 0; i < 10; i++) {
            if (score > highScores[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Record layout: highScores is five columns of ten rows (score, rank, a zero column, save time
     * in seconds, a flag), and highScoreNames is two columns (name, extra). A new score goes above
     * the first row with a strictly lower score, so ties stay below older entries. Returns the row
     * used, or -1 when all ten rows are at least as high.
     */
    private static int addScore(int actionId, String name, int score, int level, int reserved, String extra) {
        if (lastAction != actionId || highScores == null) {
            loadRecords(actionId);
        }
        int newIndex = -1;

        for (int i = 0; i < 10; i++) {
            if (score <= highScores[i]) {
                continue;
            }

            // Shifts rows i..8 down one in every column; row 9 falls off the table.
            for (int j = 8; j >= i; j--) {
                for (int k = 0; k < 5; k++) {
                    highScores[j + 1 + k * 10] = highScores[j + k * 10];
                }
                for (int k = 0; k < 2; k++) {
                    highScoreNames[j + 1 + k * 10] = highScoreNames[j + k * 10];
                }
            }

            highScores[i] = score;
            highScores[i + 10] = i;
            highScores[i + 20] = 0;
            highScores[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            highScores[i + 40] = 0;
            highScoreNames[i] = name;
            // writeUTF throws on null, so a null extra is stored as "" to keep the record
            // writable.
            highScoreNames[i + 10] = (extra == null) ? "" : extra;
            newIndex = i;
            break;
        }

        if (newIndex < 0) {
            return -1;
        }

        // A row shares the rank above only if its score equals the previous one and its flag
        // column is nonzero. With scores 500, 500, 300 and flags 0, 1, 0 the ranks are 1, 1, 3.
        int rank = 1;
        int lastScore = -1;
        for (int i = 0; i < 10; i++) {
            if (highScores[i] != lastScore || highScores[i + 40] == 0) {
                rank = i + 1;
                lastScore = highScores[i];
            }
            highScores[i + 10] = rank;
        }

        saveRecords();
        return newIndex;
    }

    /**
     * The record name is "420" followed by the set number. Returns false when no record exists,
     * after writing a fresh default set. A read that fails partway still returns true, with later
     * rows left as they were.
     */
    private static boolean loadRecords(int actionId) {
        if (highScores == null) {
            highScores = new int[50];
            highScoreNames = new String[20];
        }

        lastAction = actionId;
        byte[] data = readRecord("420" + lastAction);
        if (data != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                recordIn = new DataInputStream(byteIn);
                for (int i = 0; i < highScores.length; i++) {
                    highScores[i] = recordIn.readInt();
                }
                for (int i = 0; i < highScoreNames.length; i++) {
                    highScoreNames[i] = recordIn.readUTF();
                }
                byteIn = null;
                recordIn = null;
            } catch (Exception e) {
            }
            return true;
        }

        resetRecordSet(actionId);
        return false;
    }

    /**
     * A negative lastAction means no set is selected, so nothing is written. Any stream or store
     * error gives false.
     */
    private static boolean saveRecords() {
        if (lastAction < 0) {
            return false;
        }

        boolean result = false;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < highScores.length; i++) {
                dataOut.writeInt(highScores[i]);
            }
            for (int i = 0; i < highScoreNames.length; i++) {
                dataOut.writeUTF(highScoreNames[i]);
            }
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            result = writeRecord("420" + lastAction, data);
        } catch (Exception e) {
        }
        return result;
    }

    private static void resetAllRecords() {
        int saved = lastAction;
        for (int i = 0; i < 2; i++) {
            resetRecordSet(i);
        }
        // resetRecordSet overwrites lastAction, so the caller's selection is put back.
        lastAction = saved;
    }

    private static void resetRecordSet(int actionId) {
        if (highScores == null) {
            highScores = new int[50];
            highScoreNames = new String[20];
        }

        // An empty row scores -1, so any score of 0 or more beats it. Ranks start as 1..10.
        lastAction = actionId;
        for (int i = 0; i < 10; i++) {
            highScores[i + 10] = i + 1;
            highScores[i] = -1;
            highScores[i + 20] = 0;
            highScoreNames[i] = new StringBuffer().append("").append("").toString();
            highScores[i + 40] = 0;
            highScores[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            highScoreNames[i + 10] = "";
        }
        saveRecords();
    }

    private static String serializeScores(int actionId) {
        if (lastAction != actionId || highScores == null) {
            loadRecords(actionId);
        }

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            buffer.append('\u0014');
            buffer.append(highScores[i + 10]);
            buffer.append(' ');
            buffer.append(highScoreNames[i]);
            buffer.append('\u0015');
            buffer.append(highScores[i]);
        }
        return buffer.toString();
    }

    /**
     * hash is reduced mod 32768 before each multiply and prime stays below 32768, so the product
     * fits in an int. The value after the last step is not reduced. '0' adds 1 and '1' adds 2. "1"
     * gives 2. For "12" the prime becomes 21401, giving 2 * 21401 + 3 = 42805.
     */
    private static int hashString(String input) {
        int prime = 29917;
        int hash = 0;
        for (int i = 0; i < input.length(); i++) {
            hash = hash % 32768;
            hash = hash * prime + input.charAt(i) - 48 + 1;
            prime = prime * 32749 % 32768;
        }
        return hash;
    }

    // Rotates every character found in the table by a fixed shift; the offset argument is not used.
    private static String encodeString(String input, int offset) {
        StringBuffer buffer = new StringBuffer();
        String table = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.!~*'()";
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            int idx = table.indexOf(c);
            if (idx == -1) {
                buffer.append(c);
            } else {
                int len = table.length();
                // The table holds 71 characters, so the shift is 27 % 70 + 1 = 28. For example '0'
                // becomes 'S', and 'o' (index 50) wraps to 78 - 71 = 7, giving '7'.
                int newIdx = idx + (27 % (len - 1) + 1);
                if (newIdx >= len) {
                    newIdx -= len;
                }
                buffer.append(table.charAt(newIdx));
            }
        }
        return buffer.toString();
    }

    /**
     * The same test updateScroll uses to decide a timed scroll is still running.
     */
    private static boolean isOverscrolled() {
        return colCount + rowCount > animTick2;
    }

    /**
     * Resets gridX, so a new timed scroll cancels any momentum.
     */
    private static void startScroll(int cost, int distance) {
        scrollOffset = scrollPosition;
        colCount = animTick2;
        cellSize = distance;
        rowCount = cost;
        gridX = 0;
    }

    /**
     * Clearing cellSize keeps a finished timed distance from being added again.
     */
    private static void addScrollVelocity(int velocity) {
        gridX += velocity;
        cellSize = 0;
    }

    private static void clampScrollPosition() {
        if (scrollPosition < 0) {
            scrollPosition = 0;
            return;
        }
        // The upper limit is the last checkpoint's cost scaled by 1024.
        if (checkpointCount > 0 && scrollPosition > levelCosts[checkpointCount - 1] << 10) {
            scrollPosition = levelCosts[checkpointCount - 1] << 10;
        }
    }

    private static void updateScroll() {
        if (currentLabel == null) {
            return;
        }

        // timed scroll with ease in and out
        if (colCount + rowCount > animTick2 && rowCount != 0) {
            int elapsed2 = animTick2 - colCount;
            int dist = elapsed2 - (rowCount >> 1);
            if (dist < 0) {
                dist = -dist;
            }
            // Eased progress from 0 to rowCount. With rowCount 100, tick 25 gives 50 - 625 / 50 =
            // 38, which is negated and shifted to 12. Tick 75 gives 88. So a quarter of the time
            // covers 12% of the distance.
            int v = (rowCount >> 1) - dist;
            v = v * v / (rowCount >> 1);
            v = (rowCount >> 1) - v;
            if (elapsed2 < (rowCount >> 1)) {
                v = -v;
            }
            v += rowCount >> 1;
            scrollPosition = scrollOffset + (v * cellSize) / rowCount;
            return;
        }

        if (gridX != 0) {
            // momentum, decaying in steps of 10 time units
            dragAnchor += dragDivisor;
            while (dragAnchor > 10) {
                scrollPosition += gridX;
                scrollOffset = scrollPosition;
                // Keeps 920/1024 of the velocity per step: 100 becomes 89. The arithmetic shift
                // rounds negatives down, so -100 becomes -90.
                gridX = gridX * 920 >> 10;
                if (gridX > -10 && gridX < 10) {
                    gridX = 0;
                }
                clampScrollPosition();
                dragAnchor -= 10;
            }
        } else {
            // addScrollVelocity zeroes cellSize, so once momentum ends the position rests at
            // scrollOffset.
            scrollPosition = scrollOffset + cellSize;
        }
        clampScrollPosition();

        // Positions carry 10 fractional bits, hence the >> 10. levelCosts must ascend, and
        // checkpointCount must stay at most 299 because entry i + 1 is read. Past the last entry,
        // currentLine keeps its old value.
        for (int i = 0; i < checkpointCount; i++) {
            if (levelCosts[i] <= scrollPosition >> 10 && levelCosts[i + 1] > scrollPosition >> 10) {
                currentLine = i;
                return;
            }
        }
    }

    /**
     * With save set, the index is also kept in focusIndexSaved.
     */
    private static void setFocusIndex(int index, boolean save) {
        if (save) {
            focusIndexSaved = index;
        }
        focusTarget = index;
        touchFlags = focusTarget;
    }

    /**
     * All state is static. instance is the canvas registered as command listener and shown again after
     * input.
     */

    public static final int ALIGN_LEFT = 20; // Graphics.LEFT|Graphics.TOP
    public static final int ALIGN_RIGHT = 24; // Graphics.RIGHT|Graphics.TOP
    public static final int ALIGN_BOTTOM_RIGHT = 40;    // Graphics.RIGHT|Graphics.BOTTOM
    public static final int ALIGN_BOTTOM_LEFT = 36;    // Graphics.LEFT|Graphics.BOTTOM
    private static final int UI_SPEED_BASE = 250;
    private static final int MAX_LINES = 300;
    /**
     * Six shorts per word run.
     */
    private static final int MAX_CMDS = MAX_LINES * 6;
    private static final int MAX_IMGS = 80;
    private static final int LAYOUT_SLICE_MS = 250;

    private static boolean paused2;
    private static boolean layoutInProgress;
    private static int[] menuStack = new int[5];
    private static boolean settingFlag1;
    private static boolean settingFlag2;
    private static short[] glyphCommands = new short[MAX_CMDS];
    private static short[] imageCommands = new short[MAX_IMGS];
    private static int commandCount;
    private static int lineCountTotal;
    private static int cloudX;
    private static int cloudY;
    private static int baseColor;
    private static int selectedLine;
    private static int charsPerLine;
    private static int pageCount;
    private static int lastPage;
    private static String playerNameInput;
    private static int bannerStartX;
    private static int bannerStartY;
    private static int bannerStartWidth;
    private static int bannerStartHeight;
    private static int bannerStartPrevX;
    private static int bannerStartPrevY;
    private static int maxLineWidth;
    private static int bannerFont;
    private static boolean layoutReady;
    private static Command exitCommand;
    private static Random random;
    private static short[] dataTable;
    private static int viewWidth;

    /*
     * Breaks the text into word, image and control commands.
     * Control characters, each followed by a decimal number and ':':
     *   '\u0013' font change, '\u001b' colour change,
     *   '\u0019' inline image, '\u001c' floating image.
     * '\u0014', '\u0015', '\u0016' switch alignment to left, right and centre.
     */
    private static void layoutText(int fontId, int wrapWidth, String text, int maxHeight, int charLimit, boolean isCentered, boolean incremental) {
        // Output: glyphCommands holds six shorts per word run (text start, length, x, y, width,
        // height) and one negative short per font or colour change. imageCommands holds four
        // shorts per image (tag, x, y, height). levelCosts holds the y where each line starts,
        // beginning with 0. maxHeight serves as the full line width in pixels and charLimit as the
        // visible height.
        currentLine = 0;
        lineCountTotal = 0;
        scrollPosition = 0;
        startScroll(0, 0);
        int sliceStartMs = (int) System.currentTimeMillis();
        layoutReady = false;
        if (isCentered) {
            pendingLevel = fontId;
            moonY = wrapWidth;
            pendingY = maxHeight;
            pendingZ = charLimit;
            playerNameInput = text;
            statusLine = playerNameInput;
            creditsShown = incremental;
        }
        baseColor = fontId;
        currentLabel = null;
        currentLabel = text;
        cloudX = charLimit;
        commandCount = 0;
        checkpointCount = 0;
        maxLineWidth = 0;
        selectedLine = -1;
        int cmdIdx = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int lineH = lineHeight(wrapWidth);
        int spaceW = measureWidth(wrapWidth, " ");
        int maxLineFontH = 0;
        // Incremental layouts start centred; others start left-aligned.
        int currentMode = incremental ? 2 : 0;
        levelCosts[0] = 0;
        int terminatorIdx = 1;
        int curX = 0;
        int rightLimit = maxHeight;
        int imgIdx = 0;
        int floatLeft = 0;
        int floatRight = maxHeight;
        int floatBottom = -1;
        int lineImgStart = 0;
        int alignImgStart = 0;
        int wordW = 0;
        int lineCmdStart = 0;
        int alignChanged = 0;
        int alignCmdStart = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextMode = currentMode;
        int len = text.length();

        while (pos < len) {
            // Let the screen repaint now and then during long layouts
            if ((!airborne || !dragEnabled2 && airborne) && (int) (System.currentTimeMillis() - sliceStartMs) > LAYOUT_SLICE_MS) {
                layoutInProgress = true;
                waitMessagePending = layoutInProgress;
                waitForPaint();
                sliceStartMs = (int) System.currentTimeMillis();
            }

            char curChar = text.charAt(pos);
            pos++;
            int found_nl = 0;
            int lineClosed = 0;
            switch (curChar) {
                case '\n':
                    // A newline also clears any floating image, so the next line starts no higher
                    // than the image's bottom.
                    if (lineY < floatBottom - maxLineFontH) {
                        lineY = floatBottom - maxLineFontH;
                    }
                    floatBottom = -1;
                    found_nl = 1;
                    lineClosed = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        int tagStart = pos - 1;
                        int tagValue = 0;
                        // Digits are read up to ':'. A tag without ':' runs past the end of text
                        // and throws StringIndexOutOfBoundsException.
                        for (; text.charAt(pos) != ':'; pos++) {
                            tagValue = tagValue * 10 + (text.charAt(pos) - 48);
                        }
                        pos++;
                        if (curChar != '\u0019' && curChar != '\u001c') {
                            if (curChar == '\u001b') {
                                // Colour changes are stored as -(n + 1 + 16383) and font changes
                                // as -(n + 1), so paintPage treats any decoded value of 16383 or
                                // more as a colour.
                                glyphCommands[cmdIdx++] = (short) -(tagValue + 1 + 16383);
                                break;
                            }
                            glyphCommands[cmdIdx++] = (short) -(tagValue + 1);
                            // The new font is used for all later measuring, so spaceW and lineH
                            // follow it.
                            spaceW = measureWidth(wrapWidth = getLevelFlag(tagValue), " ");
                            lineH = lineHeight(wrapWidth);
                            // A font change at line start sets the line height rather than only
                            // raising it.
                            if (curX == lineStartX) {
                                maxLineFontH = lineH;
                            }
                            break;
                        }
                        // width in the upper 16 bits, height in the lower 16 bits
                        int packedSize;
                        if (tagValue == 1) {
                            // Tag 1 is a bar whose width is cameraX in 11-bit fixed point and
                            // whose height is 15. A cameraX of 100 << 11 gives a 100-pixel bar.
                            packedSize = (viewWidth >> 11) << 16 | 0xf;
                        } else {
                            int frameId = getRewardId(tagValue);
                            packedSize = frameWidth(frameId) << 16 | frameHeight(frameId);
                        }
                        int imgW = packedSize >> 16 & 0xffff;
                        int imgH = packedSize & 0xffff;
                        if (curChar == '\u0019') {
                            itemX = curX;
                            // An inline image that overflows moves to the next line by rewinding
                            // to its tag. An image wider than the whole line stays put, because
                            // rewinding it would repeat forever.
                            if ((curX += imgW) > rightLimit && maxHeight >= imgW) {
                                pos = tagStart;
                                found_nl = 1;
                                curX -= imgW;
                                break;
                            }
                            imageCommands[imgIdx++] = (short) tagValue;
                            imageCommands[imgIdx++] = (short) itemX;
                            imageCommands[imgIdx++] = (short) lineY;
                            imageCommands[imgIdx++] = (short) imgH;
                            if (maxLineFontH < imgH) {
                                maxLineFontH = imgH;
                            }
                            lineEndX = curX;
                            if (pos == len) {
                                found_nl = 1;
                            }
                            break;
                        }
                        // a floating image may only start a line
                        if (curX == 0) {
                            switch (currentMode) {
                                case 0:
                                    itemX = 0;
                                    // With a left float, later lines start right of the image
                                    // until floatBottom is passed.
                                    floatLeft = imgW;
                                    curX = imgW;
                                    break;
                                case 1:
                                    {
                                        // With a right float, the right limit moves in to the
                                        // image's left edge.
                                        int floatX = maxHeight - imgW;
                                        itemX = floatX;
                                        floatRight = floatX;
                                        rightLimit = floatX;
                                        break;
                                    }
                                case 2:
                                    itemX = (maxHeight - imgW) / 2;
                                    maxLineFontH = imgH;
                                    found_nl = 1;
                                    lineClosed = 1;
                                    // A centred float takes a block of its own. It adds one extra
                                    // line start per lineH of image height, so paging can stop
                                    // inside it: lineH 12 and imgH 30 add lineY+12 and lineY+24.
                                    for (int lineOffset = lineH; lineOffset < imgH; lineOffset += lineH) {
                                        levelCosts[terminatorIdx] = (short) (lineY + lineOffset);
                                        terminatorIdx++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            lineStartX = curX;
                            // Two pixels of gap are left below a floating image before full width
                            // returns.
                            floatBottom = lineY + imgH + 2;
                            imageCommands[imgIdx++] = (short) tagValue;
                            imageCommands[imgIdx++] = (short) itemX;
                            imageCommands[imgIdx++] = (short) lineY;
                            imageCommands[imgIdx++] = (short) imgH;
                            lineImgStart = imgIdx;
                            alignImgStart = imgIdx;
                            break;
                        }
                        // A floating image in the middle of a line closes that line, and its tag
                        // is read again at the start of the next one.
                        found_nl = 1;
                        lineClosed = 1;
                        pos = tagStart;
                        break;
                    }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = 1;
                    nextMode = curChar - 20;
                    // Leaving right alignment for left (incremental only), or leaving centre
                    // mid-line, forces a break so the aligned run is not mixed with the next one.
                    if (incremental && currentMode == 1 && nextMode == 0 && curX > lineStartX) {
                        found_nl = 1;
                    }
                    if (currentMode == 2 && nextMode != 2 && curX > lineStartX) {
                        found_nl = 1;
                    }
                    break;
                case ' ':
                    // A space counts only after some content on the line, and runs of spaces
                    // collapse to one.
                    if (curX > lineStartX) {
                        curX += spaceW;
                    }
                    while (pos < len && text.charAt(pos) == ' ') {
                        pos++;
                    }
                    break;
                default:
                    {
                        pos--;
                        int start = pos;
                        int nextWordStart = -1;
                        int available = rightLimit - curX;
                        int wordbreak = 0;
                        int fullWidth = floatRight - floatLeft;
                        // Scans from delimiter to delimiter and gathers as many space-separated
                        // words into one run as fit. nextWordStart marks the last end that still
                        // fitted.
                        for (; pos <= len; pos++) {
                            int t = pos == len ? -1 : (int) text.charAt(pos);
                            if (t == ' ' || t == '\n' || t == '\t' || t >= '\u0013' && t <= '\u001c' || t == -1) {
                                int textW = measureWidth(wrapWidth, text.substring(start, pos));
                                if (textW > available) {
                                    if (nextWordStart >= 0) {
                                        pos = nextWordStart;
                                        // The rest would fit on an empty line, so what fits is
                                        // emitted and the line is closed after it.
                                        if (t == ' ' && textW - wordW < fullWidth) {
                                            wordbreak = 1;
                                        }
                                        break;
                                    }
                                    // The run fits an empty line, so the line breaks before it
                                    // instead of cutting it.
                                    if (available < fullWidth && textW < fullWidth) {
                                        pos = start;
                                        found_nl = 1;
                                        break;
                                    }
                                    // the word alone is too long: cut it where it still fits
                                    pos = start + 1;
                                    int partW = measureWidth(wrapWidth, text.substring(start, pos));
                                    int fitW = partW;
                                    // Grows the piece one character at a time while it is narrower
                                    // than the space left. fitW keeps the last width under that
                                    // limit.
                                    for (; partW < available; partW = measureWidth(wrapWidth, text.substring(start, pos))) {
                                        pos++;
                                        fitW = partW;
                                    }
                                    wordW = fitW;
                                    // If not even one character fits, the line breaks when that
                                    // character fits an empty line. Otherwise the character is
                                    // placed anyway so the scan keeps moving forward.
                                    if (start == --pos) {
                                        if (partW < fullWidth) {
                                            found_nl = 1;
                                            break;
                                        }
                                        pos++;
                                        wordW = measureWidth(wrapWidth, text.substring(start, pos));
                                    }
                                    break;
                                }
                                nextWordStart = pos;
                                wordW = textW;
                                // A non-space delimiter ends the run. Trailing spaces are dropped
                                // and the width is measured again.
                                if (t != ' ') {
                                    while (text.charAt(pos - 1) == ' ') {
                                        pos--;
                                    }
                                    wordW = pos > start ? measureWidth(wrapWidth, text.substring(start, pos)) : 0;
                                    break;
                                }
                            }
                        }
                        if (found_nl == 0) {
                            itemX = curX;
                            lineEndX = curX += wordW;
                            glyphCommands[cmdIdx++] = (short) start;
                            glyphCommands[cmdIdx++] = (short) (pos - start);
                            glyphCommands[cmdIdx++] = (short) itemX;
                            glyphCommands[cmdIdx++] = (short) lineY;
                            glyphCommands[cmdIdx++] = (short) wordW;
                            glyphCommands[cmdIdx++] = (short) lineH;
                            if (wordbreak != 0) {
                                found_nl = 1;
                            }
                            if (maxLineFontH < lineH) {
                                maxLineFontH = lineH;
                            }
                        }
                        break;
                    }
            }
            if (pos == len) {
                found_nl = 1;
            }

            // shift the finished run horizontally for right or centre alignment
            if (alignChanged != 0 || found_nl != 0) {
                if (maxLineWidth < curX) {
                    maxLineWidth = curX;
                }
                if (currentMode != 0) {
                    int xOffset = rightLimit - lineEndX;
                    if (currentMode == 2) {
                        // The centre offset rounds up: 7 spare pixels shift the run by 4.
                        xOffset = (xOffset + 1) / 2;
                    }
                    while (alignCmdStart < cmdIdx) {
                        // Negative entries are one-short font or colour changes; word runs take
                        // six shorts.
                        if (glyphCommands[alignCmdStart] >= 0) {
                            glyphCommands[alignCmdStart + 2] += xOffset;
                            alignCmdStart += 6;
                            continue;
                        }
                        alignCmdStart++;
                    }
                    for (; alignImgStart < imgIdx; alignImgStart += 4) {
                        imageCommands[alignImgStart + 1] += xOffset;
                    }
                    // After a right-aligned run, later text on the line must fit to its left, so
                    // the right limit becomes the start of that run.
                    if (currentMode == 1) {
                        maxLineWidth = rightLimit;
                        curX = lineStartX;
                        rightLimit = lineStartX + xOffset;
                    } else if (nextMode == 1) {
                        curX = lineEndX;
                    } else {
                        curX = lineStartX;
                        rightLimit -= lineEndX;
                    }
                } else {
                    alignCmdStart = cmdIdx;
                    alignImgStart = imgIdx;
                }
                lineStartX = curX;
                alignChanged = 0;
                currentMode = nextMode;
            }

            // centre the line's items vertically and start a new line
            if (found_nl != 0) {
                while (lineCmdStart < cmdIdx) {
                    if (glyphCommands[lineCmdStart] >= 0) {
                        // Centres each item in the line height: a 14-pixel word on a 20-pixel line
                        // moves down 3.
                        glyphCommands[lineCmdStart + 3] += (maxLineFontH - glyphCommands[lineCmdStart + 5]) / 2;
                        lineCmdStart += 6;
                        continue;
                    }
                    lineCmdStart++;
                }
                for (; lineImgStart < imgIdx; lineImgStart += 4) {
                    imageCommands[lineImgStart + 2] += (maxLineFontH - imageCommands[lineImgStart + 3]) / 2;
                }
                lineY += maxLineFontH;
                maxLineFontH = lineH;
                // Once a line passes the floating image's bottom, margins return to full width.
                if (lineY > floatBottom) {
                    curX = 0;
                    rightLimit = maxHeight;
                    floatLeft = 0;
                    floatRight = maxHeight;
                } else {
                    curX = floatLeft;
                    rightLimit = floatRight;
                }
                lineStartX = curX;
                lineEndX = curX;
                levelCosts[terminatorIdx] = (short) lineY;
                terminatorIdx++;
            }
        }
        // Adds blank lines until the text also clears the bottom of any floating image.
        while (lineY <= floatBottom) {
            lineY += lineH;
            levelCosts[terminatorIdx] = (short) lineY;
            terminatorIdx++;
        }
        cloudY = lineY;
        commandCount = cmdIdx;
        imageCount = imgIdx;
        lineCountTotal = terminatorIdx;
        // Walks back from the end to the first line from which the rest of the text fits in
        // charLimit. With line starts 0, 20, 40, 60, 80 and charLimit 50, the result is 3, so
        // lastPage is 2 and the last view shows 40..80.
        while (terminatorIdx > 1) {
            terminatorIdx--;
            if (levelCosts[lineCountTotal - 1] - levelCosts[terminatorIdx - 1] > charLimit) {
                terminatorIdx++;
                break;
            }
        }
        checkpointCount = terminatorIdx;
        layoutReady = true;
        layoutInProgress = false;
    }

    private static void paintPage(int fontId, int x, int y, int scrollOffset) {
        if (!layoutReady) {
            return;
        }
        int restoreColor = graphics.getColor();
        int baseFont = fontId;
        int i = 0;
        int oldClipX = clipX3;
        int oldClipY = clipY3;
        int oldClipW = clipWidth2;
        int oldClipH = clipHeight2;
        int clipRight = oldClipX + oldClipW;
        int clipBottom = oldClipY + oldClipH;
        int top = y - 1;
        int right = 0 + screenWidth;
        int bottom = top + bannerHeight - ((bannerPrevY - bannerY) << 1) + 2;
        int minLeft = oldClipX < 0 ? 0 : oldClipX;
        int minTop = top > oldClipY ? top : oldClipY;
        setClip(minLeft, minTop, (right < clipRight ? right : clipRight) - minLeft, (bottom < clipBottom ? bottom : clipBottom) - minTop);
        int offset = scrollOffset;
        // With selectedLine set, drawing stops at that line's y; otherwise it stops just below the
        // visible height.
        int scrollLimit = selectedLine >= 0 ? (int) levelCosts[selectedLine] : cloudX + 1;
        int maxOffset = cloudY - cloudX;
        // Keeps the end of the text at the bottom of the view when scrolled past it.
        if (maxOffset > 0 && scrollOffset > maxOffset) {
            offset = maxOffset;
        }
        while (i < commandCount) {
            if (glyphCommands[i] < 0) {
                int command = -glyphCommands[i] - 1;
                if (command < 16383) {
                    // Font 0 returns to the fontId passed in.
                    fontId = command == 0 ? baseFont : getLevelFlag(command);
                } else {
                    command -= 16383;
                    int color;
                    if (command == 0) {
                        // Colour 0 returns to the colour in use on entry.
                        color = restoreColor;
                    } else {
                        switch (command) {
                            case 1:  color = 0x000000; break;
                            case 2:  color = 0x00cc00; break;
                            case 3:  color = 0xcccccc; break;
                            case 4:  color = 0; break;
                            case 5:  color = 0; break;
                            // Unknown colour numbers give -1, whose low 24 bits setColor uses as
                            // white.
                            default: color = -1; break;
                        }
                    }
                    graphics.setColor(color);
                }
                i++;
                continue;
            }
            int dy = glyphCommands[i + 3] - offset;
            // Commands are stored line by line, so the first one past the limit ends drawing.
            if (dy >= scrollLimit) {
                break;//out of screen, stop drawing
            }
            // Draws runs that are at least partly visible; those above are skipped.
            if (dy > -glyphCommands[i + 5] && dy <= cloudX) {
                int start = glyphCommands[i];
                drawText(fontId, currentLabel.substring(start, start + glyphCommands[i + 1]), x + glyphCommands[i + 2], dy + y, ALIGN_LEFT);
            } else if (dy >= 0) {
                break;
            }
            i += 6;
        }

        int imgY;
        for (int k = 0; k < imageCount && (imgY = imageCommands[k + 2] - offset) < scrollLimit; k += 4) {
            if (imgY >= -imageCommands[k + 3] && imgY < cloudX) {
                int dx = x + imageCommands[k + 1];
                int stype = imageCommands[k];
                int dy = imgY + y;
                if (stype == 1) {
                    // a bar made of a left cap, a stretched middle and a right cap
                    drawFrame(remapSprite(24), dx, dy, ALIGN_LEFT, 0);
                    int barX = dx + 28;
                    // The caps are 28 and 25 pixels wide. A 40-pixel bar gives a middle of -13,
                    // clamped to 0, and the right cap is drawn 13 pixels left so the caps overlap.
                    int barWidth = (viewWidth >> 11) - 28 - 25;
                    int overflow = 0;
                    if (barWidth < 0) {
                        overflow = barWidth;
                        barWidth = 0;
                    }
                    drawRepeatedTile(remapSprite(25), barX, dy, barWidth);
                    drawFrame(remapSprite(26), barX + (barWidth + overflow), dy, ALIGN_LEFT, 0);
                } else {
                    drawFrame(remapSprite(getRewardId(stype)), dx, dy, ALIGN_LEFT, 0);
                }
            } else if (imgY >= 0) {
                break;
            }
        }
        // Clip and colour are restored for the caller.
        setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        graphics.setColor(restoreColor);
    }

    private static void createSprite(int fontId, String text, int x, int y, int width, int height, int paddingX, int paddingY, int alignFlags, boolean extraFlag)
    {
        boolean storeParams = true;
        int innerHeight = height - (paddingY << 1);
        int innerWidth = width - (paddingX << 1);
        // Wraps 2 pixels inside the inner width and uses the inner height as the visible height.
        layoutText(-1, fontId, text, innerWidth - 2, innerHeight, storeParams, true);
        // Lines per page, never below 1.
        charsPerLine = innerHeight / lineHeight(fontId);
        if (charsPerLine < 1)
        {
            charsPerLine = 1;
        }
        pageCount = 1;
        // currentLine holds the current page start while counting and is reset to 0 below.
        for (int i = 1; i < lineCountTotal; ++i)
        {
            if (((levelCosts[i] - levelCosts[currentLine]) >= cloudX))
            {
                currentLine = i - 1;
                ++pageCount;
            }
        }
        lastPage = checkpointCount - 1;
        bannerX = x + paddingX;
        bannerY = y + paddingY;
        bannerWidth = width - (paddingX << 1);
        bannerHeight = height - (paddingY << 1);
        bannerPrevX = bannerX;
        bannerPrevY = bannerY;
        int textHeight = cloudY;
        // Text shorter than the box is centred vertically.
        if (textHeight < bannerHeight) {
            bannerPrevY += ((bannerHeight - textHeight) >> 1);
        }
        // flags: 1 and 2 horizontal, 4 and 8 vertical fitting of the box to the text
        if (alignFlags != 0) {
            // Vertical fitting applies only when all the text fits on one page.
            if (pageCount == 1) {
                int ydiff = height - (paddingY << 1) - textHeight;
                if ((alignFlags & 4) != 0 && (alignFlags & 8) != 0) {
                    bannerY += (ydiff >> 1);
                    bannerHeight -= ydiff;
                }
                else if ((alignFlags & 4) != 0) {
                    bannerY = bannerPrevY = (bannerY + bannerHeight) - textHeight;
                    bannerHeight = textHeight;
                }
                else if ((alignFlags & 8) != 0) {
                    bannerPrevY = bannerY;
                    bannerHeight = textHeight;
                }
            }

            // With inner width 100 and maxLineWidth 60, xdiff is 40. Flags 1 and 2 together give
            // x+20 and width 60; flag 1 alone gives x+20 and width 80; flag 2 alone gives width
            // 80.
            int xdiff = width - (paddingX << 1) - maxLineWidth;
            if ((alignFlags & 1) != 0 && (alignFlags & 2) != 0) {
                bannerX += (xdiff >> 1);
                bannerWidth -= xdiff;
            }
            else if ((alignFlags & 1) != 0) {
                bannerX += (xdiff >> 1);
                bannerWidth -= (xdiff >> 1);
            }
            else if ((alignFlags & 2) != 0) {
                bannerWidth -= (xdiff >> 1);
            }
        }

        // Apply final padding adjustments
        bannerX -= paddingX;
        bannerY -= paddingY;
        bannerWidth += (paddingX << 1);
        bannerHeight += (paddingY << 1);

        bannerFont = fontId;
        currentFont = bannerFont;
        currentLine = 0;
        // Snapshot of the box as laid out.
        bannerStartX = bannerX;
        animFrame = bannerStartX;
        bannerStartY = bannerY;
        animSpeed = bannerStartY;
        bannerStartWidth = bannerWidth;
        animDelay = bannerStartWidth;
        bannerStartHeight = bannerHeight;
        animLoops = bannerStartHeight;
        bannerStartPrevX = bannerPrevX;
        fadeIn = bannerStartPrevX;
        bannerStartPrevY = bannerPrevY;
        fadeOut = bannerStartPrevY;
    }

    /**
     * Scrolls one line; direction 4 goes back, 2 goes forward.
     */
    private static boolean navigate(int direction) {
        // scrollPosition counts 1024 units per pixel. When stopped between whole pixels and not
        // overscrolled, going back snaps to the current line instead of moving a line.
        if (direction == 4 && (scrollPosition & 1023) != 0 && !isOverscrolled()) {
            startScroll(UI_SPEED_BASE, -(scrollPosition - (levelCosts[currentLine] * 1024)));
            return true;
        }

        // Forward movement stops at lastPage, the last line that can start the view, and returns
        // false there.
        if (direction == 2 && ++currentLine > lastPage) {
            currentLine = lastPage;
            return false;
        }

        if (direction == 4 && --currentLine < 0) {
            currentLine = 0;
            return false;
        }

        startScroll(UI_SPEED_BASE, (levelCosts[currentLine] * 1024) - scrollPosition);
        return true;
    }

    /**
     * Scrolls one page; direction 1 goes forward, 3 goes back.
     */
    private static boolean moveSelection(int direction)
    {
        // Forward page stops at the last line within one visible height (cloudX) or at lastPage,
        // and always moves at least one line. If no line qualifies, nothing moves and false is
        // returned.
        if (direction == 1) {
            for (int i = currentLine + 1; i < lineCountTotal; ++i) {
                if (((levelCosts[i] - levelCosts[currentLine]) > cloudX) || (i > lastPage)) {
                    i--;
                    if (currentLine != i) {
                        currentLine = i;
                    }
                    else{
                        ++currentLine;
                    }
                    int offset = (levelCosts[currentLine] * 1024) - scrollPosition;
                    // Page moves take twice UI_SPEED_BASE, where line moves take it once.
                    startScroll(2 * UI_SPEED_BASE, offset);
                    return true;
                }
            }
        }
        if (direction == 3) {
            if (currentLine == 0) {
                return false;
            }
            // Backward page finds the earliest line within one visible height above the current
            // one and moves at least one line. If none qualifies, it falls back to line 0.
            for (int i = currentLine, j = currentLine; j > 0; ) {
                j--;
                if ((levelCosts[i] - levelCosts[j]) > cloudX) {
                    ++j;
                    if (i == j) {
                        --j;
                    }
                    currentLine = j;
                    int offset = (levelCosts[currentLine] * 1024) - scrollPosition;
                    startScroll(2 * UI_SPEED_BASE, offset);
                    return true;
                }
            }
            currentLine = 0;
            int offset = (levelCosts[currentLine] * 1024) - scrollPosition;
            startScroll(2 * UI_SPEED_BASE, offset);
            return true;
        }
        return false;
    }

    private static String promptInput(String title, String oldValue, int maxLength, int constraints, int printIndex)
    {
        // The TextBox holds at most 8 characters with no input constraints. TextBox rejects a
        // longer oldValue with IllegalArgumentException.
        TextBox inputBox = new TextBox(title, oldValue, 8, 0);
        exitCommand = new Command(labels[95], Command.OK, 0);
        goBtn = exitCommand;
        inputBox.addCommand(exitCommand);
        inputBox.setCommandListener(instance);
        GameAssets.display.setCurrent(inputBox);
        try {
            // Blocks until something notifies exitCommand's monitor. It must not run on the thread
            // that delivers commands, or it never returns.
            synchronized (exitCommand) {
                exitCommand.wait();
            }
        } catch (InterruptedException e) {
            // On interrupt the input screen stays current and "" is returned.
            return "";
        }
        GameAssets.display.setCurrent(instance);
        exitCommand = null;
        goBtn = exitCommand;
        resetKeys();
        return inputBox.getString();
    }

    private static int indexOfChar(int firstAddr, char ch) {
        int lastAddr = firstAddr + 1;
        // buffer[firstAddr] and buffer[firstAddr + 1] give the start and end of an entry, whose
        // bytes start at index 4 + start.
        int len = buffer[3 + (lastAddr - 3)] - buffer[3 + (firstAddr - 3)];
        for (int i = 0; i < len; i++) {
            if (buffer[4 + (buffer[3 + (firstAddr - 3)] + i)] == ch) {
                return i;
            }
        }
        // Not found gives 0, the same as a match at the first position.
        return 0;
    }

    /** Returns absolute value. */
    private static int abs(int x) { return (x < 0) ? -x : x; }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        // Clearing the sign bit gives 0..Integer.MAX_VALUE.
        return random.nextInt() & Integer.MAX_VALUE;
    }

    private static void fillTiled(int frameIndex, int x, int y, int width, int height) //Fill block with tiled pattern
    {
        int oldClipX = clipX3;
        int oldClipY = clipY3;
        int oldClipW = clipWidth2;
        int oldClipH = clipHeight2;
        setClip(x, y, width, height); //Restrict drawing to the fill area
        int frameWidth = frameWidth(frameIndex);
        int frameHeight = frameHeight(frameIndex);
        int startX = x ;
        int startY = y ;
        //Calculate tile grid start + end positions
        int endX = startX + width;
        int endY = startY + height;
        for (int drawY = startY; drawY < endY; drawY += frameHeight) { //Loop rows
            for (int drawX = startX; drawX < endX; drawX += frameWidth) { //Loop columns
                drawFrame(frameIndex, drawX, drawY, ALIGN_LEFT,0);  //Draw tile frame at this cell
            }
        }
        setClip(oldClipX, oldClipY, oldClipW, oldClipH);                                         //Reset the clipping
    }

    private static String insertSeparators(String text, String separator) {
        StringBuffer formattedBuffer = new StringBuffer();
        int textLen = text.length();
        // Groups digits from the right: "1234567" with "," gives "1,234,567"; "123456" gives
        // "123,456"; "" gives "".
        int i = textLen % 3;
        formattedBuffer.append(text.substring(0, i));
        for (; i < textLen; i += 3) {
            if (i > 0) {
                formattedBuffer.append(separator);
            }
            formattedBuffer.append(text.substring(i, i + 3));
        }
        String formattedText = formattedBuffer.toString();
        return formattedText;
    }

    private static int fixedMul(int op1, int op2)
    {
        // Fixed point with 11 fractional bits, so 2048 is 1.0. fixedMul(3072, 4096) is 6144 (1.5 ×
        // 2 = 3). The long product keeps the multiply from overflowing before the shift.
        int midpVal = (int) (((long) op1 * (long) op2) >> 11);
        return (midpVal);
    }

    private static int fixedDiv(int op1, int op2)
    {
        // fixedDiv(6144, 4096) is 3072. An op2 of zero throws ArithmeticException.
        int midpVal = (int) ((((long) op1) << 11) / op2);
        return (midpVal);
    }

    private static void drawPanel(int x, int y, int w, int h, int thickness, int color)
    {
        int oldClipX = clipX3;
        int oldClipY = clipY3;
        int oldClipW = clipWidth2;
        int oldClipH = clipHeight2;
        // Nine-piece panel: frames 47, 49, 52 and 54 are corners, 48 and 53 the top and bottom
        // edges, 50 and 51 the sides, and 55 the fill. Frame 47's size sets every corner inset.
        int hsWidth = frameWidth(47);
        int vsHeight = frameHeight(47);
        drawFrame(47,  x, y, ALIGN_LEFT, 0);
        drawFrame(49,  x + w, y, ALIGN_RIGHT, 0);
        drawFrame(52,  x, y + h, ALIGN_BOTTOM_LEFT, 0);
        drawFrame(54, x + w, y + h, ALIGN_BOTTOM_RIGHT, 0);
        // The clip keeps repeated edge tiles off the corners and cuts the last tile at the edge.
        setClip(x + hsWidth, y, w - (hsWidth << 1), h);
        for (int drawX = x + hsWidth, endX = (x + w) - hsWidth; drawX < endX; drawX += frameWidth(48)) {
            drawFrame(48, drawX, y, ALIGN_LEFT, 0);
            drawFrame(53, drawX, y + h, ALIGN_BOTTOM_LEFT, 0);
        }
        setClip(x, y + vsHeight, w, h - (vsHeight << 1));
        for (int drawY = y + vsHeight, endY = (y + h) - vsHeight; drawY < endY; drawY += frameHeight(50))
        {
            drawFrame(50, x, drawY, ALIGN_LEFT, 0);
            drawFrame(51, x + w, drawY, ALIGN_RIGHT, 0);
        }
        setClip(x + hsWidth, y + vsHeight, w - (hsWidth << 1), h - (vsHeight << 1));

        // The fill loops run a full w and h past their start, and the clip cuts the overshoot.
        for (int drawY = y + vsHeight, endY = drawY + h; drawY < endY; drawY += frameHeight(55)) {
            for (int drawX = x + hsWidth, endX = drawX + w; drawX < endX; drawX += frameWidth(55))
            {
                drawFrame(55, drawX, drawY, ALIGN_LEFT, 0);
            }
        }
        setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    private static int[] pixelData;







    private static boolean pointerPressed;

    private static int scrollMax;
    private static int textLeft;
    private static int textTop;
    private static int textLineCount;








    private static boolean hiding = false;
    private static boolean levelLoaded;


    private static boolean bonusActive;
    private static boolean bossActive;

    private static int roundScore;
    private static int lives;



    private static int accelCap;
    private static int scaleX;
    private static int scaleY;






    private static int actorCount;

    private static int blockCount;
    private static int blockMax;
    private static int blockScore;
    private static int activeSprite2;


    private static int cloudY2;

    private static int ballVelocity;
    private static int ballPosY;
    private static int anchorX2;
    private static int anchorY2;
    private static boolean facingLeft;

    private static int effectTimer;
    private static int effectCounter;
    private static int cooldownA;
    private static int cooldownB;
    private static int cooldownC;
    private static int effectPhaseA;
    private static int effectPhaseB;
    private static int effectBaseX;


    private static int cameraOffsetX;

    private static void showBanner(String text, int lineStyle, int labelIndex, short type) {
        bannerVisible = true;
        messageShown = bannerVisible;
        reset();
        brightness = type;
        messageKind = brightness;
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
        messageShown = bannerVisible;
        brightness = 0;
        messageKind = brightness;
        bannerVisible = false;
        messageShown = bannerVisible;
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
            drawFrame(actors[i].kind + 254, toScreenX(actors[i].x), toScreenY(actors[i].y - cameraOffsetX), 3, 0);
        }

    }

    private static void spawnFoe(int index) {
        short kind = (short) (nextRandom() % 3);
        // + binds tighter than <<, so this is (50..99) << 11; likewise driftX takes screenWidth /
        // 64 up to screenWidth / 32 - 1 (3..6 at width 240) before shifting. Width must be at
        // least 32 and height at least 2, or a modulo is by zero.
        int speed = nextRandom() % 50 + 50 << 11;
        int driftX = nextRandom() % ((screenWidth >> 5) - (screenWidth >> 6)) + (screenWidth >> 6) << 11;
        driftX = fixedDiv(driftX, scaleX);
        int driftY = nextRandom() % ((screenHeight >> 1) - (screenHeight >> 2)) + (screenHeight >> 2) << 11;
        driftY = fixedDiv(driftY, scaleY);
        int x = fixedDiv(nextRandom() % screenWidth << 11, scaleX);
        int y = fixedDiv(screenHeight << 11, scaleY);
        actors[index].x = x;
        actors[index].y = y + cameraOffsetX;
        actors[index].kind = kind;
        actors[index].speed = speed;
        actors[index].driftX = driftX;
        actors[index].period = driftY;
    }

    private static void drawFlyers() {
        for (int i = 0; i < actorCount; ++i) {
            drawFrame(361, toScreenX(actors[i].x), toScreenY(actors[i].y - cameraOffsetX), 3, 0);
        }

    }

    private static void spawnFlyer(int index) {
        // Speed is 300..599 in 11-bit fixed; x may start up to a third of a screen width past the
        // right edge.
        int speed = nextRandom() % 300 + 300 << 11;
        int x = nextRandom() % (screenWidth + screenWidth / 3) << 11;
        x = fixedDiv(x, scaleX);
        int y = fixedDiv(screenHeight << 11, scaleY);
        actors[index].x = x;
        actors[index].y = y + cameraOffsetX;
        actors[index].speed = speed;
    }

    private static void spawnBonus() {
        // This kind is overwritten by both branches below, which choose 5 or 6 to match the angle.
        short kind = (short) (nextRandom() % 2 + 5);
        actors[0].period = actorMax + (2048 + nextRandom() % 6144);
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

        actors[0].x = x;
        actors[0].y = y;

        // speed holds the flight angle in degrees here
        actors[0].lastSway = -sinTable[actors[0].speed] * 6 >> 3;
        actors[0].lastSway *= 60;

        // Adding 90 degrees reads the cosine from the sine table; % 360 keeps the index in range,
        // for 230 + 90 = 320.
        actors[0].travelled = sinTable[(actors[0].speed + 90) % 360] * 6 >> 3;
        actors[0].travelled *= 60;
    }

    private static void resetParticles() {
        blockCount = 0;
        hudFrame = blockHead = blockCount;
        blockMax = 0;
        blockTail = hudLastFrame = blockMax;
        blockScore = 0;
        activeSprite2 = -1;
        lastHitBlock = activeSprite2;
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
        blockTail = hudLastFrame = blockMax;
        // Only the tail advances here; the head is not moved, so adding more entries than the ring
        // holds reuses the oldest slots.
        while (blockMax >= 30) {
            blockMax -= 30;
            blockTail = hudLastFrame = blockMax;
        }
    }

    private static void updateParticles(int delta) {
        // Half the block size in world units; a block is removed only once it is fully past the
        // top edge.
        int margin = fixedDiv(blockSize << 11, scaleY) >> 1;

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
                        value = fixedMul(75776, scaleX) >> 1;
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
                        if (blocks[index].timer == 0 && blocks[index].y - cameraOffsetX < accelCap) {
                            blocks[index].phaseX = nextRandom() % 360;
                            blocks[index].phaseY = 245760;
                            blocks[index].timer += 204800;
                            blocks[index].speed = 221184;
                            blocks[index].lastOffsetY = 4;
                        } else if (blocks[index].y - cameraOffsetX < accelCap || blocks[index].timer != 0) {
                            blocks[index].timer += delta;
                            blocks[index].y += fixedMul(blocks[index].speed, delta);
                            value = sinTable[blocks[index].phaseX] >> 3;
                            value *= 5;
                            blocks[index].x += fixedMul((value - blocks[index].lastOffsetX) * 60 + blocks[index].phaseY, delta);
                            // Unlike the other kinds, phaseX here is a whole angle in degrees
                            // stepped by 8 per update, not an 11-bit fixed value.
                            blocks[index].phaseX = (blocks[index].phaseX + 8) % 360;
                            blocks[index].lastOffsetX = value;
                            value = fixedMul(135168, scaleX) >> 1;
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
        velocityX = ballAx = ballVelocity;
        ballPosY = bounceSpeed;
        ballVy = ballSpeed = velocityY = ballPosY;
        accelX = 0;
        gravity = -jumpHeight;
        ballX = trackWidth >> 1;
        ballY = 0;
        anchorX2 = ballX;
        snapX = anchorX2;
        anchorY2 = ballY;
        snapY = anchorY2;
        facingLeft = true;
        cloudY2 = -46;
        activeFlags = 0;
        stateFlags = ballFlags = activeFlags;
        effectTimer = 0;
        stateTimer = effectTimer;
        effectBaseX = ballX;
        // Cooldowns start at random in 1000..9999, 2500..11999 and 3000..11999.
        cooldownA = 1000 + nextRandom() % 9000;
        cooldownB = 2500 + nextRandom() % 9500;
        cooldownC = 3000 + nextRandom() % 9000;
        effectPhaseA = 0;
        effectPhaseB = 0;
    }

    private static void setEffectFlag(int flags) {
        activeFlags |= flags;
        stateFlags = ballFlags = activeFlags;
        effectTimer = 0;
        stateTimer = effectTimer;
        // 12288 is 0x3000, bits 12 and 13; setting either one also restarts effectCounter, while
        // any flag restarts effectTimer.
        if ((flags & 12288) != 0) {
            effectCounter = 0;
            boostTimer = flagTime = effectCounter;
        }

    }

    private static void clearEffectFlag(int flags) {
        // Clearing leaves effectTimer and effectCounter unchanged.
        activeFlags &= ~flags;
        stateFlags = ballFlags = activeFlags;
    }


    /**
     * 游戏关卡。
     * 这个类包含渲染和游戏主循环
     */
    private static int[] framePosition;
    private static boolean loaded;
    private static int dataIndex;
    private static boolean soundOn;
    private static boolean pauseFlag;
    private static int frameTimer;
    private static int stepCount;
    private static int stepTimer;
    private static boolean musicOn;
    private static boolean vibrateOn;
    /**
     * Ring of 30 blocks between blockCount and blockMax.
     */
    private static int launchOffsetY;
    private static boolean inverted;
    private static int effectX;
    private static int effectY;
    private static int enemyHead;
    private static int enemyTail;
    private static boolean eventsPending;
    /**
     * Ring of 120 event rows between enemyHead and enemyTail.
     */
    private static int particleCount;
    private static int cloudDrift;
    /**
     * Up to 10 entries are used, counted by particleCount.
     */
    private static int sideMargin;

    private static void drawHud() {
        // effectBaseX follows the ball while it moves the way it faces. Facing flips only after
        // the ball travels 11000 the other way from there, so small moves don't flip it. Turning
        // left also needs airborne.
        if (ballVelocity < 0 && facingLeft || ballVelocity >= 0 && !facingLeft) {
            effectBaseX = ballX;
        }

        if (ballX - effectBaseX >= 11000) {
            facingLeft = false;
        }

        if (ballX - effectBaseX < -11000 && airborne) {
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
        if (isShooting() && airborne) {
            sparkOffset = -4;
        }
        if ((activeFlags & 4096) != 0) {
            int sparkFrame = nextRandom() % 2;
            sparkFrame += 126;
            drawFrame(remapSprite(sparkFrame), toScreenX(ballX) + sparkOffset, bodyY - 23, 0x0003, 0);
        } else if ((activeFlags & 0x2000) != 0) {
            int sparkFrame = nextRandom() % 4;
            sparkFrame += 126;
            // Frames 126 to 129 are drawn only up to 128, so about one tick in four shows no
            // spark.
            if (sparkFrame <= 128) {
                drawFrame(remapSprite(sparkFrame), toScreenX(ballX) + sparkOffset, bodyY - 23, 0x0003, 0);
            }
        }

        int gaugeY = bodyY - getSpriteOffset(5);
        int bodyX;
        if (isShooting() && airborne) {
            bodyX = toScreenX(ballX);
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
                bodyX = toScreenX(ballX);
                drawFrame(548, bodyX + shakeX, bodyY - 104 + shakeY, 0x0011, flip);
                // The -104 and +104 cancel, so the drill sits at bodyY with frame 548 104 pixels
                // above it.
                drawFrame(drillFrame, bodyX + shakeX, bodyY - 104 + shakeY + 104, 0x0011, flip);
            } else {
                if (facingLeft) {
                    bodyX = toScreenX(ballX) - 8;
                } else {
                    bodyX = toScreenX(ballX) + 8;
                    flip = 4;
                }
                if ((activeFlags & 0x200000) != 0) {
                    int partnerFlip = 0;
                    if (!inverted) {
                        partnerFlip = 4;
                    }
                    drawFrame(547, toScreenX(effectX), toScreenY(effectY - bossPhase2), 0x0003, partnerFlip);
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
            drawFrame(remapSprite(120), toScreenX(effectX), toScreenY(effectY), 0x0011, phase);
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
            drawFrame(remapSprite(121), toScreenX(effectX), toScreenY(effectY), 0x0021, 0);
        }

        if ((activeFlags & 0x40000) != 0) {
            int phase = 4;
            int anchor = 24;
            if (inverted) {
                anchor = 4;
                phase = 0;
            }
            drawFrame(remapSprite(129), toScreenX(effectX), toScreenY(effectY), anchor, phase);
        }

        // cover everything outside the area around the player
        if (difficulty == 2 && !awaitingResult && airborne && !repaintPending) {
            // 167 is the half-size of the visible window. Frame 443 is drawn once per corner with
            // matching anchors and transforms, so every 167 here must change together.
            int centerX = toScreenX(ballX);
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
                    if (blocks[slot].kind == 4 || blocks[slot].kind == 0x20) {
                        continue;
                    }

                    // Only blocks above the ball and not past accelCap count, compared
                    // camera-relative.
                    if (blocks[slot].y - bossPhase2 <= ballY || blocks[slot].y - bossPhase2 >= accelCap) {
                        continue;
                    }

                    targetX = blocks[slot].x;

                    targetY = blocks[slot].y - bossPhase2;
                    if (blocks[slot].kind == 5) {
                        targetY += fixedDiv(126976, scaleY);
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
                    speedX = (targetX - ballX) * speedX;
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

        int startX = ballX;
        int startY = ballY + launchOffsetY;

        if (particleCount < 0) {
            particleCount = 0;
        }

        // At most 10 shots exist at once. When all 10 are in use, nothing launches.
        if (particleCount < 10) {
            cloudSprites[particleCount].x = startX;
            cloudSprites[particleCount].y = startY + bossPhase2;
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
            particleTime = cloudDrift;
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
        cellHead = groundCell = enemyHead;
        enemyTail = 0;
        cellTail = enemyTail;

        clearFlagsArray();
        eventsPending = false;
    }

    private static void pushEvent(int x, int position, int flags, int speed, int offset) {
        // snap the position to whole rows
        position = fixedDiv(fixedMul(position, scaleY) >> 11 << 11, scaleY);

        cells[enemyTail].x = x;
        cells[enemyTail].y = position;

        cells[enemyTail].flags = flags;

        cells[enemyTail].timer = 0;

        cells[enemyTail].speedX = speed;

        cells[enemyTail].param = offset;
        enemyTail++;
        cellTail = enemyTail;
        // The cell ring holds 120 entries and is empty when enemyTail equals enemyHead.
        while (enemyTail >= 120) {
            enemyTail -= 120;
            cellTail = enemyTail;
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
                if (cells[slot].y - bossPhase2 <= accelCap) {
                    if (enemyTail != (slot + 1 + 120) % 120) {
                        enemyTail = (slot + 1 + 120) % 120;
                        cellTail = enemyTail;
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
                    if (blocks[slot].y - bossPhase2 <= accelCap) continue;
                    blocks[slot].kind = 32;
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
        if (lastY > 6144000 && lastY - bossPhase2 < accelCap && nextRandom() % 20 == 10 && (activeFlags & 0x100007) == 0 && (!hasActiveEffect() || !eventsPending)) {
            spawnChunk();
        }

        generateEvents(true, accelCap - lastY + bossPhase2);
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
        for (; rowY - startY < distance || (rowFlags & 0x3c000000) != 0 || rowY - bossPhase2 < accelCap; rowY = nextY, rowFlags = nextFlags) {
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
                int maxSpeed = 1024 + nextRandom() % 10 * 102 + fixedDiv(bossPhase2, 61440000);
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
                int margin = fixedDiv(34816, scaleX);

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


                    int range = (bodyWidth - fixedDiv(49152, scaleX)) - margin;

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


                        int range = (bodyWidth - fixedDiv(65536, scaleX)) - margin;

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

    /**
     * All state is static, so every instance shares the same game.
     */


    private static int statusTimer;
    private static int scrollStep;
    private static int hSpeed2;
    /**
     * blocks is a 30-slot ring from blockCount up to, but not including, blockMax.
     */

    /**
     * cells is a 120-slot ring from enemyHead up to, but not including, enemyTail. The ring is
     * empty when the two are equal.
     */

    private static int cameraX;

    private static short[] chunkOffsets;


    private static int cloudSkip;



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
                int speedX = fixedDiv((screenWidth - ((sideMargin >> 11) << 1)) << 11, trackWidth);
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
                            blockTail = hudLastFrame = blockMax;
                            enemyTail = savedTail;
                            cellTail = enemyTail;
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
                    pick = (nextRandom() % ((lastIdx - prevIdx + 120) % 120) + prevIdx) % 120;
                } while ((cells[pick].flags & 1) == 0 || (cells[pick].flags & 0x700038) != 0);
                // Bit 0x80 makes renderSegments draw sprite 125 over this cell.
                cells[pick].flags |= 0x80;
                int nextIdx = (pick + 1) % 120;
                int shift = fixedDiv(71680, scaleY);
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
            cellHead = groundCell = enemyHead;
        }
        while (blockCount != blockMax && blocks[blockCount].y - bossPhase2 < -accelCap) {
            if (++blockCount >= 30) {
                blockCount -= 30;
            }
            hudFrame = blockHead = blockCount;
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
                cells[tb].x += fixedDiv(fixedMul(cells[tb].speedX, 11), scaleX);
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
                if (next < 0 && cells[tb].speedX < 0) {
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
                drawFrame(tile, x, y, 20, 0);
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
        particleTime = cloudDrift;
        // cloudSkip -1 means no entry is waiting to be removed.
        cloudSkip = -1;
        skippedParticle = cloudSkip;
    }

    private static void updateParticles() {
        for (int i2 = 0; i2 < particleCount; i2++) {
            int ix = toScreenX(cloudSprites[i2].x);
            int iy = toScreenY(cloudSprites[i2].y - bossPhase2);
            if (difficulty == 4 && cloudSprites[i2].vx > 819200) {
                drawFrame(546, ix, iy, 3, 0);
            } else if (difficulty == 4 && cloudSprites[i2].vx < -819200) {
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
                cloudSprites[i22].vx = cloudSprites[i22 + 1].vx;
                cloudSprites[i22].vy = cloudSprites[i22 + 1].vy;
            }
            particleCount--;
            cloudSkip = -1;
            skippedParticle = cloudSkip;
            // activeSprite2 must be a valid block index whenever cloudSkip is set. It is cleared
            // to -1 afterwards.
            if (blocks[activeSprite2].kind == 11) {
                blocks[activeSprite2].kind = 31;
            } else if (blocks[activeSprite2].kind == 22 && blocks[activeSprite2].lastOffsetY > 0) {
                blocks[activeSprite2].lastOffsetY--;
                blocks[activeSprite2].timer = 1;
            } else if (blocks[activeSprite2].kind == 26 && blocks[activeSprite2].lastOffsetX > 0) {
                blocks[activeSprite2].lastOffsetX--;
                blocks[activeSprite2].phaseX = 0;
            } else {
                blocks[activeSprite2].kind = 32;
            }
            activeSprite2 = -1;
            lastHitBlock = activeSprite2;
        }
    }

    /**
     * Game canvas whose state is all static, so every method here shares one set of fields. This part
     * paints menu and result screens, lays out their buttons and records round statistics.
     */
    private static int blockTimer;
    private static int lastCollisionZ;
    private static int deathZ;
    private static int blockedDir3;
    private static int coinTicks;
    private static int activeSprite3;
    private static int difficulty2;
    private static int blockTimer2;
    private static int blockedDir;
    private static int cameraOffset;
    private static int[] tileIndices;
    public static boolean actionDone;
    private static int logMax;
    private static int deathDir;
    private static int bestDepth;
    private static int currentY;
    private static int damage;
    private static int maxLevel2;
    private static boolean inputAccepted;
    private static int ballCount;
    private static int trackLength;
    private static int keyLeft;
    private static int pushVy;
    private static int pushTriggerZ;
    private static int moveDx;
    private static int speedStep;
    private static String playerName;
    private static boolean isMultiplayer;
    private static boolean menuFits;
    private static int batchCount;
    private static int contentEnd;
    private static boolean footerReady;
    private static int footerY;
    private static boolean fallStarted;
    private static int fallOffset;

    /**
     * Fills the background first and then draws in layers: decorations, title, page text, dialog
     * text, overlay, and the scroll arrows last so they sit on top. Decorative frames are skipped
     * while a dialog is open or while airborne.
     */
    private static void paintMenu(int panel) {
        graphics.setColor(0xF4EFEA);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if ((panel == 0) || (panel == 1) || (panel == 13)
                || (panel == 4) || (panel == 5)
                || (panel == 12))
        {
            if (!dialogOpen2 && !airborne)
            {
                if (panel == 0) {
                    drawFrame(40, screenWidth / 16, 18, 20, 0);
                    drawFrame(41, screenWidth - (screenWidth / 2), (screenHeight / 4) + 23, 24, 0);
                    drawFrame(42, 16, (screenHeight / 2) - (screenHeight / 8) + 16, 20, 0);
                    drawFrame(43, (screenWidth / 8) + (screenWidth / 8) + 28, (screenHeight / 2) - (screenHeight / 8) + (screenHeight / 8), 20, 0);
                    drawFrame(44, screenWidth - (screenWidth / 2), (screenHeight / 2) - (screenHeight / 8) + (screenHeight / 8) + (screenHeight / 8), 24, 0);
                } else {
                    drawFrame(40, screenWidth / 16, 9, 20, 0);
                    drawFrame(40, screenWidth - ((screenWidth / 16) + (screenWidth / 32)), 0, 24, 0);
                    drawFrame(41, screenWidth - (screenWidth / 32), 59, 24, 0);
                    drawFrame(44, screenWidth - (screenWidth / 8), 29, 24, 0);
                }
            }
        }
        // Panels whose item flag is 1 or 4, plus panels 14, 9, 10, 11 and 6, get the same three
        // frames as the non-zero branch above.
        if (getItemFlags(panel) == 1 || getItemFlags(panel) == 4 || panel == 14 || panel == 9 || panel == 10 || panel == 11 || panel == 6) {
            if (!dialogOpen2 && !airborne) {
                drawFrame(40, screenWidth - ((screenWidth / 16) + (screenWidth / 32)), 0, 24, 0);
                drawFrame(41, screenWidth - (screenWidth / 32), 59, 24, 0);
                drawFrame(44, screenWidth - (screenWidth / 8), 29, 24, 0);
            }
        }
        if (panel == 0 || panel == 1 || panel == 3 || panel == 13 || panel == 14
                || panel == 8 || panel == 7 || panel == 2 || panel == 6
                || panel == 4 || panel == 5 || panel == 12
                || panel == 9 || panel == 10 || panel == 11) {
            int topY = 0;
            if (panel == 0) {
                topY = 20 + 16;
            }
            drawFrame(22, 0, topY, 20, 0);
            if (panel != 0 && panel != 14) {
                graphics.setColor(0x000000);
                // The title label is found in two steps: indexTable[714 + panel] gives an offset
                // into the table that starts at 627, and the entry after that offset indexes
                // labels.
                drawTextAt(0, labels[indexTable[627 + indexTable[714 + panel] + 1]].toLowerCase(), screenWidth - 54, 52, Graphics.RIGHT | Graphics.TOP);
            }
        }

        if (getItemFlags(panel) == 1 || getItemFlags(panel) == 4 || panel == 10 || panel == 11 || panel == 6 || panel == 14) {
            graphics.setColor(0x000000);
            // scrollPosition keeps 10 fraction bits, so shifting by 10 gives the whole page index,
            // e.g. 3072 >> 10 = 3.
            paintPage(currentFont, bannerPrevX, bannerPrevY, scrollPosition >> 10);
            drawBonusIcons();
        }

        if (dialogOpen2) {
            graphics.setColor(0x000000);
            int lineHeight = lineSpacing(0);
            drawTextAt(0, statusText2.toLowerCase(), screenWidth >> 1, lineHeight + 59 + 8, Graphics.TOP | Graphics.HCENTER);
        }
        if (panel == 14) {
            String title = formatLabel(labels[85], highScoreNames[0], 1).toLowerCase();
            graphics.setColor(0x000000);
            drawTextAt(0, title, screenWidth >> 1, 163, Graphics.TOP | Graphics.HCENTER);
        }
        drawOverlay();
        // Taken only for panel 0 with no dialog open and not airborne.
        if (((panel == 0) || (panel == 1) || (panel == 13) || (panel == 4) || (panel == 5) || (panel == 12))
                && !dialogOpen2 && !airborne && panel == 0) {
            renderSegments();
            drawHud();
            drawParticles();
        }

        if (!dialogOpen2) {
            if (isAboveView()) {
                drawFrame(12, screenWidth >> 1, getButtonCoord(false, panel), getButtonCoord(true, panel), 0);
            }
            if (canShowBonus(panel)) {
                drawFrame(11, screenWidth >> 1, getButtonCoordOther(false, panel), getButtonCoordOther(true, panel), 0);
            }
        }
    }

    // Whether the "scroll down" arrow is shown for the given screen
    private static boolean canShowBonus(int screen) {
        boolean visible;
        // Screen 0 needs both overflowing content and isBelowView. Screen 14 needs only overflow.
        // Every other screen uses isBelowView alone.
        if (screen == 0) {
            if (contentEnd > clipY + clipHeight) {
                visible = isBelowView();
            } else {
                visible = false;
            }
        } else if (screen == 14) {
            if (contentEnd > clipY + clipHeight) {
                visible = true;
            } else {
                visible = false;
            }
        } else {
            visible = isBelowView();
        }
        return visible;
    }

    /**
     * Returns the arrow's y when fire is false and its anchor when fire is true. Anchor 33 is
     * BOTTOM|HCENTER and 17 is TOP|HCENTER.
     */
    private static int getButtonCoord(boolean fire, int panel) {
        if (panel == 1) {
            lineSpacing(0);
        }
        int var;
        int var_offy;
        if (panel == 1) {
            var = clipY - lineSpacing(0);
        } else {
            var = screenHeight >> 5;
        }
        if (panel == 13 || panel == 14 || panel == 10 || panel == 11) {
            var = bannerY - 1;
            if (panel == 14) {
                // Raises the arrow by two thirds of two lines, e.g. a 18 px line gives 36 / 3 = 12
                // px.
                var -= (lineSpacing(0) << 1) / 3;
            }
        }
        if (panel == 1) {
            var_offy = 33;
        } else {
            var_offy = 17;
        }
        if (!fire) {
            return var;
        } else {
            return var_offy;
        }
    }

    /**
     * Same contract as getButtonCoord. The anchor is always TOP|HCENTER, so the arrow hangs just
     * below the banner or clip area.
     */
    private static int getButtonCoordOther(boolean fire, int panel) {
        int var;
        if (getItemFlags(panel) == 1 || getItemFlags(panel) == 4 || panel == 13 || panel == 14 || panel == 6 || panel == 3 || panel == 10 || panel == 11) {
            var = bannerY + bannerHeight + 1;
        } else {
            var = clipY + clipHeight + 2;
        }
        if (!fire) {
            return var;
        } else {
            return 17;
        }
    }

    private static void drawBonusIcons() {
        // Places the arrows at the banner's right edge but keeps them at least 22 px inside the
        // screen. With width 240 and banner 220, x = 230, which is clamped to 218.
        int x = (screenWidth >> 1) + (bannerWidth >> 1);
        if (x >= screenWidth - 21) {
            x = screenWidth - 21 - 1;
        }
        int y = bannerY - 1;
        int y2 = bannerY + bannerHeight + 1;

        int selectedCommand;
        // activeSlot can be negative when nothing is selected, so buttonActions is only indexed
        // when it is 0 or more.
        if (hasSelection && activeSlot >= 0) {
            selectedCommand = buttonActions[activeSlot];
        } else {
            selectedCommand = 0;
        }
        if (selectedCommand == 14) {
            y -= (lineSpacing(0) << 1) / 3;
        }

        graphics.setColor(0xFFCC33);
        if (scrollPosition > 0) {
            drawFrame(12, x, y, 33, 0);
        }
        // checkpointCount > 0 guards the index checkpointCount - 1. levelCosts is shifted by 10 so
        // it is compared in the same fixed-point units as scrollPosition.
        if (checkpointCount > 0 && scrollPosition < levelCosts[checkpointCount - 1] << 10) {
            drawFrame(11, x, y2, 17, 0);
        }
    }

    private static void drawScoreList() {
        int var = getBarHeight(1004);

        int dy = 0;
        if (fallOffset != 0) {
            dy += toScreenY(fallOffset);
        }
        int y = dy + (lineSpacing(0) + (lineSpacing(0) >> 2));

        drawFrame(23, screenWidth >> 1, y, 17, 0);

        y += 74;

        if (baseRow >= 0) {
            // A true result means the label and value were stacked on two lines, so one extra line
            // is skipped.
            if (drawLabelWithValue(labels[96], baseRow, y)) {
                y += lineSpacing(0);
            }
        }

        y += (var >> 1) + 8;

        // best score so far, or the current one if it is higher
        int best = highScores[0];
        if (best <= 0 || best < baseRow) {
            best = baseRow;
        }
        // If both the stored best and the current score are negative, no best line is drawn.
        if (best >= 0) {
            drawLabelWithValue(labels[97], best, y);
        }

        if (!awaitingResult) {
            renderSegments();
            drawHud();
            drawParticles();
        }
    }

    /**
     * Centres the label and value as one row. With screen 240, label 100 and value 30, startX =
     * 120 - 65 = 55. If they are wider than the screen, they are stacked and each is centred on
     * its own; it returns true so the caller can advance by a line.
     */
    private static boolean drawLabelWithValue(String label, int value, int y) {
        label = label.toLowerCase();
        String vstr = " " + value;
        int labelWidth = measureText(0, label);
        int valueWidth = measureText(0, vstr);
        int startX = (screenWidth >> 1) - ((labelWidth + valueWidth) / 2);

        if (labelWidth + valueWidth > screenWidth) {
            // Too wide — stack vertically
            graphics.setColor(0x000000);
            drawTextAt(0, label, (screenWidth >> 1) - (labelWidth / 2), y, Graphics.TOP | Graphics.LEFT);
            drawTextAt(0, vstr, (screenWidth >> 1) - (valueWidth / 2), y + lineSpacing(0), Graphics.TOP | Graphics.LEFT);
            return true;
        } else {
            graphics.setColor(0x000000);
            drawTextAt(0, label, startX, y, Graphics.TOP | Graphics.LEFT);
            drawTextAt(0, vstr, startX + labelWidth, y, Graphics.TOP | Graphics.LEFT);
            return false;
        }
    }

    /**
     * A second call returns early while a result is pending, unless blockInput is set. The round
     * is prepared, the accelerometer closed and the state reset before any statistics are read.
     */
    private static void finishRound() {
        fallStarted = false;
        overlayActive = fallStarted;
        if (awaitingResult && !blockInput) {
            return;
        }
        awaitingResult = true;
        gameStopped = awaitingResult;
        prepareRound();

        closeAccelerometer();
        refresh();
        reset();

        if (!isMultiplayer) {
            // record statistics
            if (columnOffsets[12] > columnOffsets[11]) {
                columnOffsets[11] = columnOffsets[12];
            }
            columnOffsets[0]++;
            // Round length in whole seconds from millisecond ticks, e.g. 95400 ms gives 95. Index
            // 2 accumulates total time and index 4 keeps the longest round.
            columnOffsets[3] = (animTick2 - keyLeft) / 1000;
            columnOffsets[2] += columnOffsets[3];
            if (columnOffsets[3] > columnOffsets[4]) {
                columnOffsets[4] = columnOffsets[3];
            }

            columnOffsets[1] = baseRow;
            columnOffsets[5] += baseRow;

            saveStats();
        }

        if (isMultiplayer) {
            dirtyFlag = false;
            if (!blockInput) {
                // screenHeight >> 10 is 0 on any screen under 1024 px. The two steps of 48 skip
                // the two button rows.
                int y = (screenHeight >> 10) + 8;
                y += 48;
                y += 48;

                refresh();
                inputAccepted = true;
                String titleLS = (labels[79]).toLowerCase();
                String name = promptInput(titleLS, currentSlotName(), 95, 8, 0);
                // The entered name is stored only for slots 0 to 7, matching the eight strings
                // written below.
                if (bonusCount >= 0 && bonusCount < 8) {
                    debugLines[bonusCount] = name;
                }
                inputAccepted = false;

                addScore(1, currentSlotName(), baseRow, 0, 0, "");
                try {
                    byteOut = new ByteArrayOutputStream();
                    dataOut = new DataOutputStream(byteOut);

                    // Record layout is int comboMultiplier, int bonusCount, then exactly eight UTF
                    // strings; a reader must use the same order. writeUTF needs every debugLines
                    // entry to be non-null. Any exception skips persistData without notice.
                    dataOut.writeInt(comboMultiplier);
                    dataOut.writeInt(bonusCount);
                    for (int i = 0; i < 8; i++) {
                        dataOut.writeUTF(debugLines[i]);
                    }

                    byte[] multiData = byteOut.toByteArray();
                    byteOut = null;
                    dataOut = null;
                    persistData("multi", multiData);
                } catch (Exception e) {}

                // When bonusCount has reached comboMultiplier, action 27 runs instead of the save
                // options and score list.
                if (bonusCount == comboMultiplier) {
                    handleAction(27);
                } else {
                    drawSaveOptions();
                    refresh();
                    y += 56;
                    drawHighScoreList(21, y);
                }
            } else {
                drawSaveOptions();
            }

            refresh();
            return;
        }

        boolean isHS = false;
        // A score is a new high score if it beats any of the first ten entries, so highScores must
        // hold at least ten values.
        for (int i = 0; i < 10; i++) {
            if (baseRow > highScores[i]) {
                isHS = true;
                break;
            }
        }
        if (isHS) { // show score inputbox
            dirtyFlag = false;
            refresh();
            inputAccepted = true;
            // The name is asked for only once; a stored non-empty name is reused.
            if (playerName.equals("")) {
                String titleLS = (labels[79]).toLowerCase();
                playerName = promptInput(titleLS, playerName, 95, 8, 0);
                inputText = playerName;
            }
            inputAccepted = false;
            refresh();
        }
        layoutResultMenu();
        dirtyFlag = true;
        setInputEnabled(true);
        autoFire = true;
        wrapTargets = popupActive = autoFire;
    }

    private static void showRoundResult() {
        reset();
        if (isMultiplayer) {
            drawSaveOptions();
            return;
        }
        layoutResultMenu();
        dirtyFlag = true;
    }

    private static void layoutResultMenu() {
        lineSpacing(0);
        clearArea(0, 0, screenWidth, screenHeight);
        int top = 74 + (lineSpacing(0) + (lineSpacing(0) >> 2));
        int barHeight = lineSpacing(0) + (screenWidth >> 5);
        // The shift binds looser than +, so this is ((max(barHeight, 40) >> 1) + 8) << 1. With a
        // 16 px line and width 240, barHeight 23 becomes 40, then 28, then 56.
        int y = top + (((barHeight > 40 ? barHeight : 40) >> 1) + 8 << 1);
        drawTextLine(1007, (labels[79]).toLowerCase(), 17, 17, 0, y);
        y += 48;
        // 96 px are kept for two 48 px rows and a quarter of what remains is used as the gap. On
        // short screens the gap can be negative.
        int gap = (screenHeight - y - 96) >> 2;
        int firstBottom = getItemY(1007) + getTextPadding();
        int secondY = y + 8 + gap;
        int thirdY = y + (gap + 48) + 8 + (gap >> 1);
        int blockHeight = thirdY + getTextPadding() - secondY;
        // push the lower buttons down when there is room below the first one
        if (screenHeight - firstBottom - blockHeight >= 21) {
            menuFits = true;
            if (firstBottom + 21 > secondY) {
                int shift = firstBottom + 21 - secondY;
                secondY += shift;
                thirdY += shift;
            }
        } else {
            menuFits = false;
        }
        drawTextLine(1005, labels[78], 17, 17, 0, secondY);
        // sideMargin carries 11 fraction bits.
        int margin = sideMargin >> 11;
        drawTextLine(1004, labels[77], 5, 17, screenWidth - (screenWidth >> 2) - (margin >> 1) - (screenWidth >> 4), thirdY);
    }

    /**
     * Returns 27 when the continue entry is shown because all players have finished, and -1
     * otherwise.
     */
    private static int drawSaveOptions() {
        lineSpacing(0);
        int top = 8 + (screenHeight >> 10);
        int selected = -1;
        clearArea(0, 0, screenWidth, screenHeight);
        setInputEnabled(true);
        int y = top + (lineSpacing(0) + (lineSpacing(0) >> 2));
        if (bonusCount < comboMultiplier) {
            drawTextLine(1006, labels[82], 17, 17, 0, y);
        } else {
            drawTextLine(27, labels[93], 17, 17, 0, y);
            selected = 27;
        }
        y += 48;
        drawTextLine(1004, labels[77], 17, 17, 0, y);
        y += 48;
        drawHighScoreList(21, y);
        return selected;
    }

    private static void drawStatistics(int id, int x, int y, int width, int height, int marginX, int marginY, int lineGap) {
        String text = "";
        // alternative layout, only taken for a negative screen width
        if (screenWidth < -1) {
            for (int i = 0; i < 20; i++) {
                String line = text + formatLabel(labels[66], labels[i + 44], 1) + "\n";
                // Averages divide by the game count clamped to 1, so a fresh profile shows 0
                // instead of dividing by zero. Rows 2 to 4 are times, row 5 is the average score
                // and row 13 averages column 10.
                int games = columnOffsets[0];
                if (games == 0) {
                    games = 1;
                }
                String value;
                if (i == 13) {
                    value = "" + columnOffsets[10] / games;
                } else if (i == 5) {
                    value = "" + columnOffsets[i] / games;
                } else if (i != 3 && i != 4 && i != 2) {
                    value = "" + columnOffsets[i];
                } else {
                    value = formatTime(columnOffsets[i]);
                }
                text = line + formatLabel(labels[67], value, 1) + "\n";
            }
        } else {
            for (int i = 0; i < 20; i++) {
                String name = formatLabel(labels[65], labels[i + 44], 1);
                int games = columnOffsets[0];
                if (games == 0) {
                    games = 1;
                }
                String value;
                if (i == 13) {
                    value = "" + columnOffsets[10] / games;
                } else if (i == 5) {
                    value = "" + columnOffsets[i] / games;
                } else if (i != 3 && i != 4 && i != 2) {
                    value = "" + columnOffsets[i];
                } else {
                    value = formatTime(columnOffsets[i]);
                }
                text = text + formatLabel(name, value, 2) + "\n";
            }
        }
        drawTextBox(0, text, x, y, width, height, 0, 0, 8, true);
        commitText(-1, true);
    }

    private static void drawHighScoreList(int id, int y) {
        int margin = 21 + (sideMargin >> 11);
        prepareScoreTable(1, 0);
        String text = "";
        // The bound is inclusive, so comboMultiplier + 1 rows are drawn and highScores needs that
        // many entries.
        for (int i = 0; i <= comboMultiplier; i++) {
            text = text + formatScoreLine(i + 1, highScores[i], highScoreNames[i]);
        }
        int titleHeight = lineSpacing(0) + (lineSpacing(0) >> 2) + (screenHeight >> 6);
        // The box height leaves 42 px plus three 21 px margins and the title height below y.
        drawTextBox(0, text, margin, y + 21 + titleHeight, screenWidth - (margin << 1), screenHeight - y - 42 - 21 - 21 - titleHeight, 0, 0, 8, true);
        commitText(-1, true);
    }

    private static void drawTopScores(int id, int x, int y, int width, int height, int marginX, int marginY, int lineGap) {
        prepareScoreTable(0, 0);
        String text = "";
        for (int i = 0; i < 10; i++) {
            text = text + formatScoreLine(i + 1, highScores[i], highScoreNames[i]);
        }
        drawTextBox(0, text, x, y, width, height, 0, 0, 8, true);
        commitText(-1, true);
    }

    private static String formatScoreLine(int rank, int score, String name) {
        String rankText = "" + rank;
        String line = formatLabel(formatLabel(labels[84], rankText, 1), name, 2);
        String scoreText;
        // A score of -1 marks an empty slot and is drawn as a bare line break.
        if (score != -1) {
            String suffix = labels[34];
            scoreText = joinLabel("" + score, suffix);
        } else {
            scoreText = "\n";
        }
        return formatLabel(line, scoreText, 3);
    }

    private static void resetGame() {
        // Each flag byte is set before the call that follows it: flag 4 before readFlags and flag
        // 6 before resetAllRecords.
        flagBytes[4] = 1;
        readFlags();
        flagBytes[6] = 1;
        resetAllRecords();
        bonusCount = comboMultiplier;
        playerIndex = bonusCount;
        leaveMultiplayer(true);
        if (columnOffsets != null) {
            // Statistics are zeroed and then saved, and the player name is cleared and then saved,
            // so the cleared values persist.
            for (int i = 0; i < columnOffsets.length; i++) {
                columnOffsets[i] = 0;
            }
        }
        saveStats();
        playerName = "";
        inputText = playerName;
        savePlayer();
    }

    private static void initLevel() {
        resetEventQueues();
        pushEvent(122880, 64 << 11, 1, 0, 0);
        resetBackground();
        moveDx = 0;
        pushVy = 0;
        speedStep = cells[enemyHead].param;
        posX = 0;
        pushTriggerZ = 1105920;
        boundsZ = -163840;
        boundsZ = -81920;
        // Three quarters of the track length, e.g. 4000 gives 3000.
        pushTriggerZ = 3 * trackLength >> 2;
        canHit = false;
        batchCount = 0;
        resetParticles();
        addParticle(532480, 778240, 5);
        bossPhase2 = 0;
        scrollY = cameraOffsetX = cameraY = bossPhase2;
    }

    private static void handleButtonPress(int key, int panel) {
        if (matchesKey(key, 57)) {
            int py = pointerY;

            // The row step is max(line + 10, 40) + 8, e.g. a 16 px line gives 48.
            int menuW = lineSpacing(0) + 10;
            menuW = menuW > 40 ? menuW : 40;
            menuW += 8;

            int lineHeight = menuW;

            int var3 = getButtonCoord(false, panel);
            int var_offy = getButtonCoordOther(false, panel);
            if (getItemFlags(panel) == 1 || getItemFlags(panel) == 4 || panel == 6) {
                var3 = bannerY - 1;
            }
            // A press within 21 px of an arrow's y counts as a hit on that arrow.
            boolean var5 = abs(py - var3) <= 21;
            boolean var6 = abs(py - var_offy) <= 21;

            if (getItemFlags(panel) == 1 || getItemFlags(panel) == 4 || panel == 6
                    || panel == 13 || panel == 14 || panel == 10 || panel == 11) {
                // List panels move the selection. Other panels scroll by one row, and only while
                // the arrow is visible.
                if (var5) moveSelection(3);
                if (var6) moveSelection(1);
            } else {
                if (var5 && isAboveView()) ballCount += lineHeight;
                if (var6 && canShowBonus(panel)) ballCount -= lineHeight;
            }
        }
    }

    private static void onKeyAction(int keyCode) {
        accelerometerEnabled = flagBytes[0] != 0;
        if (keyCode == 4) {
            readFlags();
        }
    }

    private static void drawTextLine(int id, String text, int anchorH, int anchorV, int x, int y) {
        int padding = screenWidth >> 4;

        // Buttons are at least 82 px wide, or the text width plus a sixteenth of the screen if
        // that is wider.
        int myWidth = 82;
        int measured = measureText(0, text) + padding;
        if (measured > myWidth) myWidth = measured;
        int myHeight = getTextPadding();
        addSpriteWithLabel(id, text, anchorH, 17, x, y, myWidth, myHeight);
    }

    /**
     * Button height is never under 40. A 16 px line on a 240 px screen gives 16 + 7 = 23, which
     * becomes 40.
     */
    private static int getTextPadding() {
        int padding = screenWidth >> 4;
        int v = lineSpacing(0) + (padding >> 1);
        int result = 40;
        if (v > result) result = v;
        return result;
    }

    private static void layoutFooter() {
        // footerReady stays false until the footer sprite is fully created and shown.
        footerReady = false;
        if (lineSpacing(0) > lineSpacing(0)) {
            lineSpacing(0);
        } else {
            lineSpacing(0);
        }

        int tableWidth = screenWidth;
        int tableLeft = (screenWidth >> 1) - (tableWidth >> 1);
        footerY = screenHeight - 85;

        createSprite(14, 5, true, false, 5, 20, tableLeft, footerY, tableWidth, 85);
        snapSliderTo(14, difficulty);
        activateItem(14, true);
        hideSprite(14, false);

        footerReady = true;
    }

    /**
     * Indexes 1 to 5 return 0; any other index returns -1.
     */
    private static int getLevelFlag(int index) {
        switch (index) {
        case 1: return 0;
        case 2: return 0;
        case 3: return 0;
        case 4: return 0;
        case 5: return 0;
        default:
            return -1;
        }
    }

    /**
     * Only thresholds 2 and 3 map to rewards, 27 and 28; any other value returns -1.
     */
    private static int getRewardId(int threshold) {
        switch (threshold) {
        case 2:
            return 27;
        case 3:
            return 28;
        default:
            return -1;
        }
    }

    private static int[] table;
    private static boolean enabled;
    private static int state;
    private static int subState;
    private static int frame;
    private static int tick;
    private static int selection;
    private static int loadProgress;
    private static boolean visible;
    private static boolean accelerometerEnabled;
    private static boolean assetsReady = false;
    private static boolean keyPressed;
    private static boolean keyReleased;
    private static boolean repaintNeeded;
    private static int score;
    private static int highScore;
    private static boolean dying;
    private static int cursorX;
    private static int textOffset;
    private static int textLines;
    private static int pageIndex;
    private static int normalGravity;
    private static int bounceVelocity;
    private static int holdTime;
    private static int riseTime;
    private static int launchTime;
    private static int scrollLimitY;
    private static int fieldHeight;
    private static int highBounceVelocity;
    private static int lastResetTick;
    private static short[] lookupTable;
    private static int blockHead;
    private static int blockTail;
    private static int targetBlock;
    private static int lastHitBlock;
    private static int ballScreenY;
    private static int ballAx;
    private static int ballVy;
    /**
     * ballY is relative to the view: 0 is the bottom edge and values grow upward, so a negative
     * ballVy means falling.
     */
    private static int snapX;
    private static int snapY;
    private static int playerWidth;
    private static int playerHeight;
    /**
     * Bit roles as used here: 10 falling out, 16 finishing, 8 then 9 grabbed by a kind 4 block, 14
     * then 15 landing on a kind 5 block, 0 to 3 and 4 to 7 timed launch chains, 12 then 13 boost,
     * 11 bounced off a block underside, 17 super bounce, 20 captured by a cell.
     */
    private static boolean effectFacingLeft;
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
    private static int particleTime;
    private static int skippedParticle;
    private static Decal[] particles;
    private static short tipIndex;
    private static boolean levelActive;
    private static int tickAccum;
    private static boolean roundEnded;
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
            particles[i].vy += fixedMul(dt, particles[i].accelY);
            particles[i].y += fixedMul(dt, particles[i].vy);
        }
        particleTime += dt;
        cloudDrift = particleTime;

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
            ballSpeed = ballPosY = velocityY = ballVy;
            // Keeps ballVy at or above minBounce, which bounds how fast the ball can fall.
            if (ballVy < minBounce)
            {
                ballVy = minBounce;
                ballSpeed = ballPosY = velocityY = ballVy;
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
                    overlayActive = fallStarted;
                    drawHighScoreTable();
                    dying = false;
                    fallOffset = -983040;
                }

                // The view and fallOffset move by the same amount each frame; only fallOffset is
                // capped, at screenHeight << 11 scaled by scaleY.
                scrollY -= 13200;
                bossPhase2 = cameraOffsetX = cameraY = scrollY;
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
            ballSpeed = ballPosY = velocityY = ballVy;
            if (ballVy < minBounce)
            {
                ballVy = minBounce;
                ballSpeed = ballPosY = velocityY = ballVy;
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
                            enemyHead = groundCell = cellHead;
                            if (cellHead >= 120)
                            {
                                cellHead -= 120;
                                enemyHead = groundCell = cellHead;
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
                            blockCount = hudFrame = blockHead;
                            if (blockHead >= 30)
                            {
                                blockHead -= 30;
                                blockCount = hudFrame = blockHead;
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
                bossPhase2 = cameraOffsetX = cameraY = scrollY;
                ballY = scrollLimitY;
                baseRow = scrollY >> 11;
                score = resultValue = baseRow;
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
                inverted = effectFacingLeft;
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
                effectAccelY = effectAy;
                effectFacingLeft = facingLeft;
                inverted = effectFacingLeft;
                if (!facingLeft)
                {
                    effectVx = -46080;
                    effectAx = 46080;
                    effectAccelX = effectAx;
                }
                else
                {
                    effectVx = 46080;
                    effectAx = -46080;
                    effectAccelX = effectAx;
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
                inverted = effectFacingLeft;
                // Compared with bit 3, this effect starts closer to the ball, moves sideways eight
                // times faster (368640 against 46080) and gets 245760 extra upward speed.
                int launchOffset = fixedDiv(14336, scaleX);

                if (facingLeft)
                {
                    effectX = ballX + launchOffset;
                    effectVx = -368640;
                    effectAx = 368640;
                    effectAccelX = effectAx;
                }
                else
                {
                    effectX = ballX - launchOffset;
                    effectVx = 368640;
                    effectAx = -368640;
                    effectAccelX = effectAx;
                }
                int launchHeight = fixedDiv(-83968, scaleY);
                effectY = ballY - launchHeight;
                effectVy = ballVy + 245760;
                effectAy = -3686400;
                effectAccelY = effectAy;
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
                velocityX = ballVelocity = ballAx;
                ballVy = 0;
                ballSpeed = ballPosY = velocityY = ballVy;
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
                    anchorX2 = snapX;
                    snapY = ballY;
                    anchorY2 = snapY;
                    setEffectFlag(1 << 8);
                    incrementStat(19);
                    targetBlock = p;
                    accelX = 0;
                    gravity = 0;
                    ballAx = 0;
                    velocityX = ballVelocity = ballAx;
                    ballVy = -(ballY + scrollY + (playerHeight >> 1) - blocks[p].y);
                    ballSpeed = ballPosY = velocityY = ballVy;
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
                        activeSprite2 = lastHitBlock;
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

                    if (ballX >= left && ballX <= right && ballY >= top && ballY <= bottom && blocks[p].speed >= 0)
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

                    if (ballX >= left && ballX <= right && ballY >= top && ballY <= bottom && blocks[p].speed >= 0)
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
                                ballSpeed = ballPosY = velocityY = ballVy;
                                accelX = -accelX;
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
                                anchorX2 = snapX;
                                snapY = ballY;
                                anchorY2 = snapY;

                                targetBlock = p;
                                ballAx = 0;
                                velocityX = ballVelocity = ballAx;
                                ballVy = 0;
                                ballSpeed = ballPosY = velocityY = ballVy;
                                accelX = 0;
                                gravity = 0;
                            }
                        }
                        else if (ballVy < 0)
                        {
                            // The negative bounceOffset keeps this block out of hit tests until it
                            // is back at zero or above.
                            blocks[p].speed = -1105920;
                            ballVy = 1433600;
                            ballSpeed = ballPosY = velocityY = ballVy;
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
                int hitLeft = cx + cells[i].param - fixedDiv(17408, scaleX) - (playerWidth >> 1);
                int hitRight = cx + cells[i].param + fixedDiv(17408, scaleX) + (playerWidth >> 1);
                int hitTop = top;
                int hitBottom = cy + fixedDiv(26624, scaleY);
                if (ballVy < 0 && ballX >= hitLeft && ballX <= hitRight && ballY >= hitTop && ballY <= hitBottom)
                {
                    ballY = cy + fixedDiv(55296, scaleY);
                    ballVy = highBounceVelocity;
                    ballSpeed = ballPosY = velocityY = ballVy;
                    gravity = -normalGravity;
                    cells[i].flags &= ~(1 << 3);
                    cells[i].flags |= 1 << 6;
                    incrementStat(10);

                    return true;
                }
            }
            else if ((flags & (1 << 20)) != 0)
            {
                int hitLeft = cx + cells[i].param - fixedDiv(27648, scaleX) - (playerWidth >> 1);
                int hitRight = cx + cells[i].param + fixedDiv(27648, scaleX) + (playerWidth >> 1);
                int hitTop = cy;
                int hitBottom = cy + fixedDiv(43008, scaleY);
                if (ballVy < 0 && ballX >= hitLeft && ballX <= hitRight && ballY >= hitTop && ballY <= hitBottom)
                {
                    ballY = cy + fixedDiv(6144, scaleY);
                    ballVy = highBounceVelocity;
                    ballSpeed = ballPosY = velocityY = ballVy;
                    gravity = -normalGravity;
                    cells[i].flags &= ~(1 << 20);

                    // Bit 17 turns the following plain landings into high bounces, each one
                    // lowering superBounceCount.
                    activeFlags |= 1 << 17;
                    stateFlags = ballFlags = activeFlags;

                    superBounceCount = 4;
                    effectCooldown = superBounceCount;
                    incrementStat(10);
                    return true;
                }
            }
            else if ((flags & (1 << 21)) != 0)
            {
                int hitLeft = cx + cells[i].param - fixedDiv(36864, scaleX) - (playerWidth >> 1);
                int hitRight = cx + cells[i].param + fixedDiv(36864, scaleX) + (playerWidth >> 1);
                int hitTop = cy;
                int hitBottom = cy + fixedDiv(36864, scaleY);
                if (ballVy < 0 && ballX >= hitLeft && ballX <= hitRight && ballY >= hitTop && ballY <= hitBottom)
                {
                    ballY = cy + fixedDiv(18432, scaleY);
                    ballVy = 2048000;
                    ballSpeed = ballPosY = velocityY = ballVy;
                    gravity = -normalGravity;
                    cells[i].param = 1;
                    cells[i].timer = 0;
                    activeFlags |= 1 << 19;
                    stateFlags = ballFlags = activeFlags;
                    effectFacingLeft = facingLeft;
                    inverted = effectFacingLeft;

                    incrementStat(10);
                    return true;
                }
            }
            else if ((flags & (1 << 22)) != 0 && (activeFlags & ((1 << 6) | (1 << 5) | (1 << 4) | (1 << 2) | (1 << 1) | (1 << 0))) == 0)
            {
                int hitLeft = cx + cells[i].param - fixedDiv(71680, scaleX) - (playerWidth >> 1);
                int hitRight = cx + cells[i].param + fixedDiv(71680, scaleX) + (playerWidth >> 1);
                int hitTop = cy;
                int hitBottom = cy + fixedDiv(212992, scaleY);
                if (ballX >= hitLeft && ballX <= hitRight && ballY >= hitTop && ballY <= hitBottom)
                {
                    ballY = cy;
                    ballX = cx;
                    ballVy = 0;
                    ballSpeed = ballPosY = velocityY = ballVy;
                    // The ball is pinned to the cell centre with upward gravity, and boost,
                    // bounce-off, falling and finishing bits are cleared.
                    gravity = 1253376;

                    cells[i].timer = 0;

                    setEffectFlag(1 << 20);
                    activeFlags &= ~((1 << 12) | (1 << 13));
                    stateFlags = ballFlags = activeFlags;
                    activeFlags &= ~((1 << 16) | (1 << 11) | (1 << 10));
                    stateFlags = ballFlags = activeFlags;

                    cells[i].flags &= ~(1 << 22);
                    return true;
                }
            }
            else if ((flags & (1 << 4)) != 0 && (activeFlags & ((1 << 20) | (1 << 6) | (1 << 5) | (1 << 4) | (1 << 2) | (1 << 1) | (1 << 0))) == 0)
            {
                int hitLeft = cx + cells[i].param - fixedDiv(24576, scaleX) - (playerWidth >> 1);
                int hitRight = cx + cells[i].param + fixedDiv(24576, scaleX) + (playerWidth >> 1);
                int hitTop = cy - playerHeight;
                int hitBottom = cy + fixedDiv(73728, scaleY);
                if (ballX >= hitLeft && ballX <= hitRight && ballY >= hitTop && ballY <= hitBottom)
                {
                    ballVy = 1105920;
                    ballSpeed = ballPosY = velocityY = ballVy;
                    gravity = 1253376;
                    cells[i].flags &= ~(1 << 4);
                    setEffectFlag(1 << 0);
                    incrementStat(14);
                    return true;
                }
            }
            else if ((flags & (1 << 5)) != 0 && (activeFlags & ((1 << 20) | (1 << 6) | (1 << 5) | (1 << 4) | (1 << 2) | (1 << 1) | (1 << 0))) == 0)
            {
                int hitLeft = cx + cells[i].param - fixedDiv(32768, scaleX) - (playerWidth >> 1);
                int hitRight = cx + cells[i].param + fixedDiv(32768, scaleX) + (playerWidth >> 1);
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
                        ballSpeed = ballPosY = velocityY = ballVy;
                        gravity = 737280;
                    }
                }
            }
            else if ((flags & (1 << 7)) != 0 && (activeFlags & (1 << 20)) == 0)
            {
                int hitLeft = cx + cells[i].param - fixedDiv(36864, scaleX) - (playerWidth >> 1);
                int hitRight = cx + cells[i].param + fixedDiv(36864, scaleX) + (playerWidth >> 1);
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
                        ballSpeed = ballPosY = velocityY = ballVy;

                        superBounceCount--;
                        effectCooldown = superBounceCount;
                    }
                    else
                    {
                        ballY = cy - fixedDiv(10240, scaleY);
                        ballVy = bounceVelocity;
                        ballSpeed = ballPosY = velocityY = ballVy;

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
                    cells[i].timer = tick;
                }
            }
        }

        return false;
    }

    private static void readFlags()
    {
        tipsEnabled = (flagBytes[4] == 1); // Pull the boolean field out of the stored flag array.
        tutorialActive = tipsEnabled;

    }

    private static void showMessage()
    {
        String message;

        ++tipIndex;
        tutorialStep = bossHealth = tipIndex;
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
            tutorialActive = tipsEnabled;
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
        levelStarting = levelActive;
        scrollY = 0;
        bossPhase2 = cameraOffsetX = cameraY = scrollY;
        baseRow = 0;
        score = resultValue = baseRow;
        hudVisible = false;
        hudVisible2 = hudVisible;
        roundEnded = false;
        repaintPending = pauseRendered2 = roundEnded;
        resetBackground();

        tickAccum = 0;
        timeAccumulator = tickAccum;
        resetParticles2();

        blockApproaching = false;
        specialBlockApproaching = false;

        // Modes 1 and 3 turn off fast spawning; modes 1, 3 and 4 have no enemies.
        difficulty = flagBytes[5];
        sceneType = difficulty;
        if (difficulty == 1 || difficulty == 3)
        {
            canSpawnFast = false;
            showSceneBack = canSpawnFast;
        }
        else
        {
            canSpawnFast = true;
            showSceneBack = canSpawnFast;
        }

        if (difficulty == 4 || difficulty == 3 || difficulty == 1)
        {
            hasEnemies = false;
            showSceneFront = hasEnemies;
        }
        else
        {
            hasEnemies = true;
            showSceneFront = hasEnemies;
        }

        actorsActive = true;
        actorsDirty = ambientActive = actorsActive;
        actorMax = 0;
        ambientTime = actorMax;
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
                visibleFlyers = actorCount;
                for (int i = 0; i < 60; ++i)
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
                actorsDirty = ambientActive = actorsActive;
                break;
        }

        if (!highlighted)
        {
            // The counter reset needs counters to exist and is skipped while highlighted.
            if (columnOffsets != null)
            {
                columnOffsets[12] = 0;
                lastResetTick = tick;
                keyLeft = lastResetTick;
            }
        }
        // Cleared so the next fall runs its one-time setup again.
        fallStarted = false;
        overlayActive = fallStarted;
    }

    private static void restartGame()
    {
        resetLevel(); // Reload the objects for the current mode.

        // Clearing this lets updatePhysics and checkCollisions run again after the level was
        // rebuilt.
        awaitingResult = false;
        gameStopped = awaitingResult;
        fallStarted = false;
        overlayActive = fallStarted;
        fallOffset = 0;
        reset();
        if (accelerometerEnabled)
        {
            openAccelerometer();
        }
    }

    private static int crc;
    private static byte[] plteType = "PLTE".getBytes();
    private static byte[] trnsType = "tRNS".getBytes();
    private static byte[] iendType = "IEND".getBytes();
    private static byte[] idatType = "IDAT".getBytes();
    private static boolean paletteReady = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[64814];
    private static int imagePosition;
    private static int paletteLength;
    private static int loadStep;
    private static int screenTime;
    private static int frameDelta;
    private static int frameRate;
    private static int lastKeyCode;
    private static int keyRepeat;
    private static byte[] settings;
    private static short[] frameFlags;
    private static int[] resourceIndex;
    private static boolean menuActive;
    private static int pointerAction;
    private static boolean inGame;
    private static boolean gameVisible;
    private static boolean vibrationOn = false;
    private static boolean menuLocked;
    private static boolean menuHasSelection;
    private static int[] menuItems = new int[5];
    private static int menuFirst;
    private static boolean menuWraps;
    private static int menuWidth;
    private static boolean menuDirty;
    private static int levelNumber;
    private static int lastScore;
    private static int runCount;
    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;
    private static short[] sineTable;
    private static int viewHeight;
    private static int steerAccel;
    private static int brakeAccel;
    private static int landingSpeed;
    private static int worldWidth;
    private static int worldHeight;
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
    private static Actor[] ambientObjects;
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
    private static int stateFlags;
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
    private static int cameraY;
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
            resultValue = baseRow = score;
            finishRound();
            roundOver = false;
            blockInput = resultShowing = roundOver;
        } else {
            gameStopped = false;
            awaitingResult = gameStopped;
        }

        dirtyFlag2 = true;
        loadFrameSet(3);

        // sceneType comes from settings[5] and chooses the frame set and scene-point resource to
        // load. Points are stored as x,y pairs; an odd trailing value is ignored.
        difficulty = settings[5];
        if ((sceneType = settings[5]) == 0) {
            showSceneBack = true;
            canSpawnFast = showSceneBack;
            showSceneFront = true;
            hasEnemies = showSceneFront;
        } else if (sceneType == 1) {
            showSceneBack = false;
            canSpawnFast = showSceneBack;
            showSceneFront = false;
            hasEnemies = showSceneFront;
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
            canSpawnFast = showSceneBack;
            showSceneFront = false;
            hasEnemies = showSceneFront;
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
            canSpawnFast = showSceneBack;
            showSceneFront = true;
            hasEnemies = showSceneFront;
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
            canSpawnFast = showSceneBack;
            showSceneFront = false;
            hasEnemies = showSceneFront;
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

        loadLabels(3);
        shapeData = readByteArray(resourceIndex[66], resourceIndex[67], resourceIndex[68], (byte[])null);
        effectCodes = shapeData;

        // 72 animation chunks packed into one array, with their start offsets
        animOffsets = new short[73];
        chunkOffsets = animOffsets;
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
        chunkData = animData;

        for (si = 0; si < 72; si++) {
            short[] frame = readShortArray(resourceIndex[66 + (si + 1) * 3], resourceIndex[66 + ((si + 1) * 3 + 1)], resourceIndex[66 + ((si + 1) * 3 + 2)], (short[])null);
            System.arraycopy(frame, 0, animData, animOffsets[si], frame.length);
        }

        clearFlagsArray();
        // 20 stripe chunks packed into one array, with their start offsets
        stripeOffsets = new short[21];
        enemyY = stripeOffsets;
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
        enemyX = stripeData;
        stripeFlags = new boolean[idx];
        enemyAlive2 = stripeFlags;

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
        clearLabels(3);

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
            } else if (sceneType == 4) {
                unloadFrameSet(7);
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
        effectCodes = shapeData;
        shapeData = null;
        effectCodes = shapeData;
        animData = null;
        chunkData = animData;
        animData = null;
        chunkData = animData;
        animOffsets = null;
        chunkOffsets = animOffsets;
        animOffsets = null;
        chunkOffsets = animOffsets;
        stripeData = null;
        enemyX = stripeData;
        stripeData = null;
        enemyX = stripeData;
        stripeOffsets = null;
        enemyY = stripeOffsets;
        stripeOffsets = null;
        enemyY = stripeOffsets;
        stripeFlags = null;
        enemyAlive2 = stripeFlags;
        stripeFlags = null;
        enemyAlive2 = stripeFlags;
        gameStopped = true;
        awaitingResult = gameStopped;
        savePlayer();
        closeAccelerometer();
        initLevel();
        cameraY = 0;
        bossPhase2 = scrollY = cameraOffsetX = cameraY;
    }

    private static void beginLevel() {
        levelStarting = true;
        levelActive = levelStarting;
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
                    // the tap is done with, so its release acts on nothing in the pause menu
                    resetKeys();
                    return;
                }

                int touchY = pointerY;

                // With settings[0] == 0, a touch below the player on screen steers, in proportion
                // to its distance from the screen center.
                if (settings[0] == 0 && touchY > toScreenY(ballY)) {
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
                showRoundResult();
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
                frameDone = true;
                return true;
            }

            if (elapsed > 204) {
                elapsed = 204;
            }

            // Whatever is below one step stays in timeAccumulator and is used on the next call. A
            // crash also leaves the unused time there.
            timeAccumulator += elapsed;
            tickAccum = timeAccumulator;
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
                        ballVelocity = ballAx = velocityX;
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
                ballVelocity = ballAx = velocityX;

                // braking stops at zero instead of reversing direction
                if (autoSteer && ((previousVelocityX > 0 && velocityX < 0) || (previousVelocityX < 0 && velocityX > 0))) {
                    velocityX = 0;
                    ballVelocity = ballAx = velocityX;
                }

                if (velocityX > maxSpeedX) {
                    velocityX = maxSpeedX;
                    ballVelocity = ballAx = velocityX;
                } else if (velocityX < -maxSpeedX) {
                    velocityX = -maxSpeedX;
                    ballVelocity = ballAx = velocityX;
                }

                // the world wraps around horizontally
                if ((ballX += fixedMul(velocityX, steps)) < 0) {
                    ballX += worldWidth;
                    trackOffset += worldWidth;
                }

                if (ballX > worldWidth) {
                    ballX -= worldWidth;
                    trackOffset -= worldWidth;
                }
            }

            // Recomputed every tick while the pointer is held. The new acceleration takes effect
            // on the next tick's velocity update.
            if (dialogOpen && touchSteering) {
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
                                    int sway = fixedMul(sineTable[angle] >> 3, ambientObjects[index].driftX);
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
                                    actorCount = visibleFlyers;
                                } else if (ambientTime < 122880) {
                                    visibleFlyers = (122880 - ambientTime) / 15 * 60 >> 11;
                                    actorCount = visibleFlyers;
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
                                actorCount = visibleFlyers;
                            }
                            actorMax = ambientTime;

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
                            actorMax = ambientTime + timeStep;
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
                effectTimer = stateTimer;

                if ((stateFlags & 0x3000) != 0) {
                    flagTime += 11;
                    boostTimer = effectCounter = flagTime;
                }

                // Fires only once effectCooldown has run out and the vertical speed has dropped to
                // landingSpeed or below.
                if (effectCooldown <= 0 && (stateFlags & 0x20000) != 0 && velocityY <= landingSpeed) {
                    stateTimer = 0;
                    effectTimer = stateTimer;
                    clearEffectFlag(131072);
                    stateFlags |= 0x40000;
                    activeFlags = ballFlags = stateFlags;
                    effectFacingLeft = facingLeft;
                    inverted = effectFacingLeft;
                    effectAccelY = -jumpHeight;
                    effectAy = effectAccelY;
                    effectVy = velocityY;
                    // The sprite offset is in screen pixels; dividing by scaleY converts it to
                    // world units.
                    effectY = ballY + fixedDiv(getSpriteOffset(5) << 11, scaleY);
                    effectAccelY = -3686400;
                    effectAy = effectAccelY;
                    effectX = ballX;

                    if (effectFacingLeft) {
                        // 32768 is 16 pixels in the 11-bit format, converted to world units. The
                        // effect starts 16 pixels ahead of the facing side and is thrown forward,
                        // and its acceleration opposes that throw.
                        effectX -= fixedDiv(32768, scaleX);
                        effectVx = velocityX - 368640;
                        effectAccelX = 368640;
                        effectAx = effectAccelX;
                    } else {
                        effectX += fixedDiv(32768, scaleX);
                        effectVx = velocityX + 368640;
                        effectAccelX = -368640;
                        effectAx = effectAccelX;
                    }
                }

                if ((stateFlags & 0x80000) != 0 && velocityY < landingSpeed) {
                    clearEffectFlag(524288);
                }

                effects: {
                    if ((stateFlags & 0x100000) != 0) {
                        if (stateTimer > 10070) {
                            stateTimer = 0;
                            effectTimer = stateTimer;
                            clearEffectFlag(1048576);
                            stateFlags |= 0x200000;
                            activeFlags = ballFlags = stateFlags;
                            effectFacingLeft = facingLeft;
                            inverted = effectFacingLeft;
                            effectVx = velocityX;
                            // Horizontal acceleration equals minus the launch velocity, so the
                            // effect's sideways speed decays over time.
                            effectAccelX = -velocityX;
                            effectAx = effectAccelX;
                            effectX = ballX;
                            effectY = ballY + cameraY + 40000;
                            effectVy = velocityY + 200000;
                            effectAccelY = -jumpHeight;
                            effectAy = effectAccelY;
                            gravity = -jumpHeight;
                            // the new effect starts moving on the next step
                            break effects;
                        }

                        // Timed phases of the 0x100000 state, in stateTimer units. Up to 681
                        // accelY is left unchanged. Then comes upward thrust, a coast from 3241,
                        // and a pull of -1032192 from 6281. Past 10070 the state hands over to
                        // 0x200000.
                        if (stateTimer > 8022) {
                            gravity = -1032192;
                        } else if (stateTimer > 6281) {
                            gravity = -1032192;
                        } else if (stateTimer > 3241) {
                            gravity = 0;
                        } else if (stateTimer > 681) {
                            gravity = 2506752;
                        }
                    }

                    if ((stateFlags & 0x200000) != 0) {
                        effectVy += fixedMul(effectAccelY, 11);
                        effectY += fixedMul(effectVy, 11);
                        effectVx += fixedMul(effectAccelX, 11);
                        effectX += fixedMul(effectVx, 11);

                        // The effect is cleared once it is more than 104 pixels below the camera
                        // (212992 is 104 in the 11-bit format).
                        if (effectY - cameraY < -fixedDiv(212992, scaleY)) {
                            clearEffectFlag(2097152);
                        }
                    }
                }

                timeAccumulator -= 11;
                tickAccum = timeAccumulator;

                // HUD flash and highlight are cleared only when the HUD animation has reached its
                // last frame.
                if (hudFrame == hudLastFrame) {
                    clearHudFlags();
                }
            }

            updateEvents();
            finishFrame();
            frameDone = true;
            return true;
        }

        frameDone = true;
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
        cameraX = unitScaled;
        // 63488 and 94208 are 31 and 46 pixels in the 11-bit format, converted to world units.
        playerWidth = fixedDiv(63488, scaleX);
        ballSize = playerWidth;
        playerHeight = fixedDiv(94208, scaleY);
        launchOffsetY = playerHeight;
        // A touch three eighths of the width from the center gives about full steerAccel. On a
        // 240-pixel screen the divisor is 90, so a touch at x = 210 gives steerAccel.
        touchSteerFactor = steerAccel / ((screenWidth >> 1) - (screenWidth >> 3));

        if (inGame && (gameVisible || !inGame || gameStopped)) {
            if (!gameStopped && !messageShown) {
                restartLevel();
            }

            if (gameStopped) {
                reset();
                showRoundResult();
            }
        } else if (menuActive && !dialogOpen2) {
            // The selected menu item is kept, so the rebuilt menu reopens on the same entry.
            int selectedItem = menuHasSelection && menuIndex >= 0 ? menuItems[menuIndex] : 0;
            setItemIndex(getFocusedId());
            reset();
            drawMenu(selectedItem);
        }

        if (messageShown) {
            switch (messageKind) {
                case 1:
                    if (tutorialStep < 4 && tutorialActive) {
                        tutorialStep--;
                        tipIndex = bossHealth = tutorialStep;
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
    private static void drawFrame(int sprite, int x, int y, int anchor, int transform) {
        drawSprite(sprite, x, y, anchor, transform);
    }

    private static void drawImage(int sprite, int x, int y, int anchor, int transform) {
        drawSprite(sprite, x, y, anchor, transform);
    }

    private static int lineSpacing(int font) {
        return getFontHeight(font);
    }

    private static int getLayoutMetric(int font) {
        return getFontHeight(font);
    }

    private static int lineHeight(int font) {
        return getFontHeight(font);
    }

    private static int measureRow(int font) {
        return getFontHeight(font);
    }

    private static int measureLabel(int font) {
        return getFontHeight(font);
    }

    private static int frameHeight(int sprite) {
        return spriteHeight(sprite);
    }

    private static int frameWidth(int sprite) {
        return spriteWidth(sprite);
    }

    private static boolean matchesKey(int code, int group) {
        return match(code, group);
    }

    private static boolean keyMatches(int code, int group) {
        return match(code, group);
    }

    private static void loadFrameSet(int group) {
        loadSpriteGroup(group);
    }

    private static void unloadFrameSet(int group) {
        unloadSpriteGroup(group);
    }

    private static String formatLabel(String title, String indexStr, int hasPercent) {
        return replaceToken(title, indexStr, hasPercent);
    }

    private static String formatText(String title, String indexStr, int hasPercent) {
        return replaceToken(title, indexStr, hasPercent);
    }

    private static int measureWidth(int font, String text) {
        return measureText(font, text);
    }

    private static int stringWidth(int font, String text) {
        return measureText(font, text);
    }

    private static void drawString(int font, String text, int x, int y, int anchor) {
        drawText(font, text, x, y, anchor);
    }

    private static void drawTextAt(int font, String text, int x, int y, int anchor) {
        drawText(font, text, x, y, anchor);
    }

    private static void reset() {
        clearSprites();
    }

    private static int indexOfSprite(int id) {
        return findSprite(id);
    }

    private static void showScreen(int type) {
        pushMenu(type);
    }

    private static void setClipRect(int x, int y, int width, int height) {
        setClip(x, y, width, height);
    }

    private static void clearArea(int x, int y, int width, int height) {
        setClip(x, y, width, height);
    }

    private static int computeSpriteScreenX(int sprite) {
        return getSpriteScreenX(sprite);
    }

    private static int computeSpriteScreenY(int sprite) {
        return getSpriteScreenY(sprite);
    }

    private static void setActiveSprite(int index) {
        setFocus(index);
    }

    private static void resetState() {
        resetTiming();
    }

    private static void refreshLayout() {
        layoutView();
    }

    private static void prepareFrame() {
        drawBackground();
    }

    private static void openResource(String path, long skip) {
        openStream(path, skip);
    }

    private static void readResource(int srcOffset, int len, byte[] data) throws IOException {
        readFully(srcOffset, len, data);
    }

    private static void closeResource() {
        closeDataStream();
    }

    private static void loadTables() {
        closeDataStream();
    }

    private static byte[] readByteArray(int id, int skip, int len, byte[] preload) {
        return readBlock(id, skip, len, preload);
    }

    private static void waitForPaint() {
        handleKeyWait();
    }

    private static int anchorX(int anchor, int width) {
        return anchorOffsetX(anchor, width);
    }

    private static int anchorY(int anchor, int height) {
        return anchorOffsetY(anchor, height);
    }

    private static void persistOptions() {
        saveOptions();
    }

    private static byte[] loadRecord(String s) {
        return readRecord(s);
    }

    private static boolean saveRecord(String s, byte[] data) {
        return writeRecord(s, data);
    }

    private static boolean persistData(String s, byte[] data) {
        return writeRecord(s, data);
    }

    private static void fireAction(int sprite, int action, int state) {
        handleSpriteAction(sprite, action, state);
    }

    private static void addSpriteWithLabel(int id, String text, int align, int anchor, int x, int y, int width, int height) {
        addSprite(id, text, align, anchor, x, y, width, height);
    }

    private static int getFocusedItem() {
        return getFocusedId();
    }

    private static int getSelectedItemId() {
        return getFocusedId();
    }

    private static int getBarHeight(int id) {
        return getPanelHeight(id);
    }

    private static int getItemY(int id) {
        return getScreenYById(id);
    }

    private static int getSpriteYById(int id) {
        return getScreenYById(id);
    }

    private static void selectSprite(int id) {
        focusById(id);
    }

    private static int getScrollOffsetX() {
        return computeTargetX();
    }

    private static int getScrollOffsetY() {
        return computeTargetY();
    }

    private static void commitText(int index, boolean save) {
        setFocusIndex(index, save);
    }

    private static void openScreen(int menuIndex, int n) {
        executeCommand(menuIndex, n);
    }

    private static boolean scrollPage(int direction) {
        return navigate(direction);
    }

    private static void addParticle(int x, int y, int kind) {
        addBlock(x, y, kind);
    }

    private static void clearAll() {
        resetEventQueues();
    }

    private static void clearAll2() {
        resetParticles();
    }

    private static void initDecals() {
        resetParticles2();
    }

    private static void resetBall() {
        spawnBonus();
    }

    private static void openAccelerometer() {
        openAccelerometerInternal();
    }

    private static void closeAccelerometer() {
        closeAccelerometerInternal();
    }

    private static void drawHudBar() {
        drawTopBar();
    }

    private static void drawTimers() {
        drawEdges();
    }

    private static String formatTime(int totalSeconds) {
        return formatDuration(totalSeconds);
    }

    private static String joinLabel(String text, String separator) {
        return insertSeparators(text, separator);
    }

    private static void resetClip() {
        applyClip();
    }

    private static void setViewport(int x, int y, int width, int height) {
        setViewBounds(x, y, width, height);
    }

    private static int computeSpriteX(int reference) {
        return getSpriteX(reference);
    }

    private static int computeSpriteY(int reference) {
        return getSpriteY(reference);
    }

    private static void selectTarget(int sprite) {
        processSprite(sprite);
    }

    private static int prepareScoreTable(int actionId, int score) {
        return findRankIndex(actionId, score);
    }

    private static void refreshView() {
        resetKeys();
    }

    private static void refresh() {
        resetKeys();
    }

    // focus index saved by tryOpenDialog while a confirmation dialog is open
    private static int dialogFocusTarget;

    // keys of the queue that processInput has handled in this pass
    private static int handledKeys;

    /**
     * Builds the widgets of menu screen {@code screen}: one button per visible entry of a list
     * node (its sprite id is the menu record number), scrolled inside the space left under the
     * title, and the text box of a page node; then the screen's own widgets: the theme carousel
     * of the main menu, the players selector of a list node of type 5, the statistics (page type
     * 4) and the winner's list (screen 14).
     */
    private static void drawMenu(int screen) {
        int type = getItemFlags(screen);
        int step = (getFontHeight(0) + 10 > 40 ? getFontHeight(0) + 10 : 40) + 8;
        int top = 59 + getFontHeight(0) + 8 + (screen == 0 ? 36 : 0);
        int bottom = screen == 0 ? screenHeight - 85 : screenHeight - 8;
        if (type == 0 || type == 5) {
            setViewBounds(0, top - 4, screenWidth, bottom - top + 4);
            int y = top;
            if (type == 5) {
                listChoice = levelIndex = listChoice > 0 ? listChoice : comboMultiplier;
                createTypedSprite(1009, 0, 5, listChoice - 1, true, 0, 0, screenWidth >> 2, y + getFontHeight(0), screenWidth >> 1, step);
                y += step + getFontHeight(0) + 24;
            }
            for (int i = 0; i < countValidChildren(screen); i++) {
                int record = getChildAt(screen, i);
                drawTextLine(record, labels[indexTable[729 + (record << 2) + 3]], 17, 17, 0, y);
                y += step;
            }
            if (screen == 0) {
                layoutFooter();
            }
            setDirtyFlag(true);
            setAutoFire(true);
            setScrolling(true);
            // the entry that had the focus when this screen was left gets it back
            if (activeSlot >= 0 && itemIndexes[activeSlot] >= 0) {
                focusById(itemIndexes[activeSlot]);
            }
            return;
        }
        int margin = 21 + (sideMargin >> 11);
        if (type == 4) {
            drawStatistics(screen, margin, top, screenWidth - (margin << 1), bottom - top, 0, 0, 8);
        } else if (screen == 14) {
            // the match's list under the winner's name, and a way back to single play
            drawHighScoreList(screen, 163 - 21 + 8);
            drawTextLine(1004, labels[77], 17, 17, 0, screenHeight - 48);
            setDirtyFlag(true);
        } else {
            createSprite(0, getDisplayName(), margin, top, screenWidth - (margin << 1), bottom - top, 0, 0, 8, true);
            setFocusIndex(-1, true);
        }
    }

    /**
     * Keys are queued as the handset gives them; the select keys are also the activate (72) and
     * fire (10) codes, and up and down also page a text (68, 69).
     */
    private void queueGameKeys(int code, boolean pressed) {
        if (match(code, 131082)) {
            queueKey(62, pressed);
            queueKey(0, pressed);
        }
        if (match(code, 131072)) {
            queueKey(58, pressed);
        }
        if (match(code, 131074)) {
            queueKey(59, pressed);
        }
    }

    private void queueKey(int code, boolean pressed) {
        if (pressed) {
            keyPressed(code);
        } else {
            keyReleased(code);
        }
    }

    /** A click on a widget: a menu entry runs its record's command, the other ids are the screens' own buttons. */
    private static void onSpriteClicked(int id) {
        if (id < 27 && sprites[findSprite(id)].type == 0) {
            int record = 729 + (id << 2);
            if (indexTable[record] == 5) {
                // a row of type 5 steps its option through its values: three shooting modes,
                // otherwise on and off
                int option = indexTable[record + 1];
                flagBytes[option] = (byte) ((flagBytes[option] + 1) % (option == 3 ? 3 : 2));
            }
            if (id == 25) {
                // "start" on the players screen begins a match of listChoice + 1 players, with an
                // empty score table (set 1) of its own
                resetRecordSet(1);
                highlighted = true;
                isMultiplayer = showPlayerLabel = highlighted;
                comboMultiplier = listChoice;
                bonusCount = 0;
                playerIndex = bonusCount;
            }
            executeCommand(id, 0);
            return;
        }
        handleAction(id);
    }

    /** Buttons of the dialog, result and multiplayer screens and of the tip banners. */
    private static void handleAction(int id) {
        switch (id) {
            case 27:
                // every player has played: the round ends and the menus show the winner
                resultPath = 14;
                returnToMenu();
                break;
            case 1000:
                executeCommand(11, 0);
                break;
            case 1001:
                executeCommand(12, 0);
                break;
            case 1004:
                storeScore();
                leaveMultiplayer(true);
                clearSprites();
                if (airborne) {
                    returnToMenu();
                } else {
                    prepareScreen();
                }
                break;
            case 1005:
                storeScore();
                clearSprites();
                restartGame();
                break;
            case 1006:
                bonusCount++;
                playerIndex = bonusCount;
                clearSprites();
                restartGame();
                break;
            case 1007:
                playerName = promptInput(labels[79].toLowerCase(), playerName, 95, 8, 0);
                inputText = playerName;
                savePlayer();
                break;
            case 1010:
            case 1016:
                handleBannerKey(72);
                break;
            default:
                break;
        }
    }

    /** A single player's score goes into the high-score table under the name on the result screen. */
    private static void storeScore() {
        if (!isMultiplayer) {
            addScore(0, playerName, baseRow, 0, 0, "");
        }
    }

    /** After a click replaced the screen, the rebuilt screen starts with the focus on its first entry. */
    private static void startScreen() {
        setFocusIndex(0, false);
    }

    /** The round ends and run() goes back to the menus. */
    private static void returnToMenu() {
        exitRequested = true;
        beginLevel();
    }

    /** Ends a match; the game is single play again. A new match starts with its names cleared. */
    private static void leaveMultiplayer(boolean clearNames) {
        highlighted = false;
        isMultiplayer = showPlayerLabel = highlighted;
        bonusCount = -1;
        playerIndex = bonusCount;
        for (int i = 0; clearNames && i < 8; i++) {
            debugLines[i] = "";
        }
    }

    /** Name of the player whose turn it is. */
    private static String currentSlotName() {
        return bonusCount >= 0 && bonusCount < 8 ? debugLines[bonusCount] : "";
    }

    /** The player's profile, record "player": the name entered for high scores. */
    private static void loadPlayer() {
        byte[] data = readRecord("player");
        playerName = "";
        if (data != null) {
            try {
                recordIn = new DataInputStream(byteIn = new ByteArrayInputStream(data));
                playerName = recordIn.readUTF();
            } catch (Exception e) {
            }
            recordIn = null;
            byteIn = null;
        }
        inputText = playerName;
    }

    private static void createPlayer() {
        playerName = "";
        savePlayer();
    }

    private static void savePlayer() {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeUTF(playerName);
            writeRecord("player", byteOut.toByteArray());
        } catch (Exception e) {
        }
        byteOut = null;
        dataOut = null;
    }

    /** The game's web page, label 98, in the phone's browser. */
    private static void openWebsite() {
        launchUrl(labels[98]);
    }

    /**
     * Sends the best single-player score through the browser to the address of label 99, with
     * the player's id (made on first use and kept in record "p_uid_uid"), the encoded name and
     * score, and the score's check value.
     */
    private static void openScoreRequest() {
        if (!loadPlayerId()) {
            statusText = "" + System.currentTimeMillis();
            savePlayerId();
        }
        findRankIndex(0, 0);
        String score = "" + highScores[0];
        launchUrl(labels[99] + "?id=" + encodeString(statusText, 0) + "&name=" + encodeString(highScoreNames[0], 0)
                + "&score=" + encodeString(score, 0) + "&check=" + hashString(score));
    }

    /**
     * Looks for a shot inside the w by h box centred on (x, y), in camera-relative world units;
     * the shot found is the one the hit removes.
     */
    private static boolean findObjectAt(int x, int y, int w, int h) {
        for (int i = 0; i < particleCount; i++) {
            int dx = particles[i].x - x;
            int dy = particles[i].y - scrollY - y;
            if (dx > -(w >> 1) && dx < w >> 1 && dy > -(h >> 1) && dy < h >> 1) {
                cloudSkip = skippedParticle = i;
                return true;
            }
        }
        return false;
    }

    /** The bounce preview on the main menu also moves the shots and monsters. */
    private static void consumeTime(int time) {
        updateParticles(time);
    }

    /** A monster or hazard was hit; like a lost one, it is forgotten once no monster is left. */
    private static void markHit() {
        hudFlash = true;
    }

    /** A monster left the screen unhurt. */
    private static void onBlockLost() {
        hudHighlight = true;
    }

    /** The character shows its shooting pose for half a second after a shot. */
    private static boolean isShooting() {
        return particleCount > 0 && particleTime < 1024;
    }

    /**
     * Touch steering lasts while the screen is touched; platforms and monsters more than accelCap
     * below the camera leave their rings.
     */
    private static void finishFrame() {
        trimOffscreen();
        if (!isKeyDown(57)) {
            touchSteering = false;
        }
    }

    /** The high-score set of the round's mode is loaded before the round's result is looked at. */
    private static void prepareRound() {
        findRankIndex(isMultiplayer ? 1 : 0, baseRow);
    }

    /** A single player's fall: the result panel that slides in shows the best score of set 0. */
    private static void drawHighScoreTable() {
        findRankIndex(0, baseRow);
    }

    private static boolean isModeActive(int mode) {
        return currentStateCode() == mode;
    }

    private static int getSlideOffset(int time) {
        return interpolate(screenHeight, 0, animTick2 - time, 400) - screenHeight;
    }

    private static void drawIndicator(int position, int steps, int x, int y, int width, int height) {
        int w = width / steps;
        for (int i = 0; i < steps; i++) {
            graphics.setColor(i == position ? 0x00CC00 : 0xCCCCCC);
            graphics.fillRect(x + i * w + 1, y, w - 2, height);
        }
    }

    /** The theme carousel of the main menu, kept out of the item layer, is drawn over the menu. */
    private static void drawOverlay() {
        int carousel = findSprite(14);
        if (carousel != -1 && sprites[carousel].type == 1) {
            drawSliderFrame(carousel);
        }
    }

    /** Marks the heights of the high scores of set {@code set} (1 in a match) at the left edge. */
    private static void drawScores(int set, int sprite) {
        findRankIndex(set, 0);
        for (int i = 0; i < 10; i++) {
            int y = toScreenY((highScores[i] << 11) - cameraY);
            if (highScores[i] > 0 && y > 0 && y < screenHeight) {
                drawSprite(sprite, sideMargin >> 11, y, 36, 0);
            }
        }
    }

    /** The options read at start-up: the tips, the tilt control, and the theme the carousel starts on. */
    private static void applyOptions() {
        onKeyAction(4);
        difficulty = flagBytes[5];
    }

    private static void setInputEnabled(boolean enabled) {
        setScrolling(enabled);
    }

    private static void setupTextArea(int fontId, String text, int x, int y, int width, int height, int paddingX, int paddingY, int alignFlags, boolean extraFlag) {
        createSprite(fontId, text, x, y, width, height, paddingX, paddingY, alignFlags, extraFlag);
    }

    private static void drawTextBox(int fontId, String text, int x, int y, int width, int height, int paddingX, int paddingY, int alignFlags, boolean extraFlag) {
        createSprite(fontId, text, x, y, width, height, paddingX, paddingY, alignFlags, extraFlag);
    }

    static {
        // the label table, the key queue and the menu stack are read under these names too
        texts = strings = labels;
        values = counters;
        menuItems = keyBuffer = buttonActions;
    }
}
