import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static GameScreen instance; // singleton-ish
    private static byte[] buffer; // bitmap font tables
    private static String[] labels = new String[0x6f]; // UTF label cache
    private static int[] counterArray; // resource offsets of label groups
    private static short[] indexTable; // index table
    private static boolean[] flags = new boolean[0x4b]; // key flags
    private static int[] counters = new int[0x14]; // queued key codes
    private static boolean[] enabledCommands = new boolean[0x14]; // pressed/released state of queued keys

    private static Graphics graphics; // cached graphics context
    private static DataInputStream dataIn; // stream for assets
    private static byte[] flagBytes; // options record data

    // PNG image decoder areas
    private static byte[] trnsTag = "tRNS".getBytes(); // ancillary chunk type
    private static byte[] iendTag = "IEND".getBytes(); // end chunk type
    private static byte[] dataChunkType = "IDAT".getBytes(); // image data chunk type
    private static int dataLen;
    private static byte[] imageData = new byte[0xfd2e]; // 64814 bytes

    private static Image[] frameImages = new Image[0x296];
    private static int[] frameFlags = new int[0x296];
    private static int[] cellIndices;
    private static int posX;
    private static int posY;
    private static int boundsZ;
    private static boolean paused;
    private static int scrollOffset;
    private static int baseJump;

    private static int pendingCount = 0; // number of queued key events

    private static boolean soundOn2; // set when the canvas is hidden
    private static boolean dirty; // set when the canvas is shown again
    public static boolean debugMode; // true while the canvas is hidden
    public static int screenWidth; // canvas width
    public static int screenHeight; // canvas height
    private static int viewWidth;
    private static boolean assetsReady;

    private static Font largeFont = Font.getFont(0x40, 1, 16); // 64,1,16
    private static Font font = Font.getFont(0x40, 1, 16);
    private static Font labelFont = Font.getFont(0x40, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8); // 0,0,8

    private static int lastKey = -1; // font id last set on drawGraphics
    private static int currentScreen = -1; // frame count when the font was last set
    private static Graphics drawGraphics; // graphics the font was last set on
    private static int clipX3; // clip X
    private static int clipY3; // clip Y
    private static int clipWidth2; // clip width
    private static int clipHeight2; // clip height

    // ----- TIMING / GAME STATE FIELDS -----
    private static boolean fadeIn2;
    private static boolean dirtyFlag2;
    private static boolean dialogOpen; // pointer held down
    private static boolean dialogOpen2;
    private static boolean dragEnabled2;
    private static int dragDivisor;
    private static int cameraRow;
    private static int baseX;
    private static int animPhase;
    private static int lastTick;
    private static int previousTime;
    private static int startTime;
    private static long lastTime;
    private static int jumpHeight;
    private static int netRecv;
    private static int combo;
    private static int pathLength;
    private static int netSent;
    private static int netRetries;
    private static int minBounce;
    private static int bounceSpeed;
    private static int maxLevel;
    private static int elapsed2;
    private static int errorCode;
    private static int bombsLeft;
    private static int[] tickCounters = new int[0x4];
    private static int bonus;
    private static boolean clampSpriteFrame;
    private static boolean timingFlag;
    private static boolean running;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    private static boolean frameReady; // set on key input
    private static int focusTarget;
    private static int animTick;

    // ----- POINTER STATE -----
    private static int pointerX;
    private static int pointerY;
    private static int comboCount;
    private static int hitFlashTimer;
    private static boolean getSpriteScreenX = false;

    // ----- OPTION HELPERS -----
    private static void saveOptions() {
        writeRecord("ropt", flagBytes);
    }

    private static void resizeView(int i, int i1) {
        viewWidth = i;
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
        // processFrame may change focusTarget and pathLength, so both are saved here and restored
        // after the redraw.
        int all10 = focusTarget;
        int all11 = pathLength;

        if (!dragEnabled2 && assetsReady) {
            processFrame(true);
        }

        focusTarget = all10;

        // A dialog that was pending is reopened at the new size.
        if (dialogOpen2) {
            dialogOpen2 = false;
            tryOpenDialog(maxLevel);
        }

        pathLength = all11;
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
            case 0 -> {
                return largeFont;
            }
            case 1 -> {
                return font;
            }
            case 2 -> {
                return labelFont;
            }
            case 16 -> {
                return smallFont;
            }
            default -> {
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
            case 0 -> {
                return largeFont.getHeight();
            }
            case 1 -> {
                return font.getHeight();
            }
            case 2 -> {
                return labelFont.getHeight();
            }
            case 16 -> {
                return smallFont.getHeight();
            }
            default -> {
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
        combo = 0;
        timingFlag = false;
        elapsed2 = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) tickCounters[i] = 0;
        elapsed2 = baseX;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        errorCode = 0;
        bombsLeft = 0;
        clampSpriteFrame = true;
        bonus = 0;
    }

    // Advances the clock by a smoothed, clamped frame delta.
    private static void updateTiming() {
        cameraRow++;
        previousTime = elapsed2;
        int int1 = (lastTick = (int) System.currentTimeMillis() - startTime) - animPhase;

        animPhase = lastTick;
        cameraOffsetX = int1;
        // A backward clock step gives a negative delta; it is treated as 1 ms so time never runs
        // backwards.
        if (int1 < 0) cameraOffsetX = 1;
        // Deltas over one second are compressed rather than cut, so long stalls still count for
        // more: a 2000 ms gap becomes 1000 + 1000*1000/2000 = 1500 ms.
        if (cameraOffsetX > 1000) cameraOffsetX = 1000 + (cameraOffsetX - 1000) * 1000 / cameraOffsetX;

        baseX += cameraOffsetX;
        // Frames with no measured time are counted, and the next nonzero delta is spread over all
        // of them.
        if (cameraOffsetX == 0) {
            bombsLeft++;
        } else {
            // b is the per-frame delta in 1/16 ms units. It is accepted into the running average
            // only within (3/8, 3/2) of the current average; the average moves 1/16 of the way
            // toward it.
            int b = (cameraOffsetX << 4) / (bombsLeft + 1);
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
        dragDivisor += baseX - elapsed2 - dragDivisor + 4 >> 3;
        if (dragDivisor < baseX - elapsed2 - 60) dragDivisor = baseX - elapsed2 - 60;
        if (dragDivisor > baseX - elapsed2 + 60) dragDivisor = baseX - elapsed2 + 60;
        if (dragDivisor < 0) dragDivisor = 0;
        elapsed2 += dragDivisor;
        if (dragEnabled2) combo += dragDivisor;
        // Toggles the blink phase every 300 ms of game time.
        if (elapsed2 - bonus > 300) {
            clampSpriteFrame = !clampSpriteFrame;
            bonus = elapsed2;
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
        if (netSent < 0) {
            netRecv = bounceSpeed;
            netSent = 0;
        }
        // If the stamp is ahead of game time, as after a timing reset, it is moved 1000 ms back so
        // the 100 ms check below fires at once.
        if (netRetries > elapsed2) netRetries = elapsed2 - 1000;
        if (elapsed2 - netRetries > 100) {
            waitForPaint();
            netRetries = elapsed2;
            animTick += 100;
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
        for (int i = 0; i < names.length; i++) {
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
        getSpriteScreenX = true;
    }

    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        // Remembers where the press started; resetKeys sets it to -1 when nothing is held.
        comboCount = x;
        hitFlashTimer = y;
        getSpriteScreenX = true;
        // Presses inside the screen are queued as key code 47, so touch goes through the same path
        // as keys.
        if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight) {
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        getSpriteScreenX = true;
        dialogOpen = false;
        if (pointerX >= 0 && pointerX < screenWidth && pointerY >= 0 && pointerY < screenHeight) {
            keyReleased(47);
        }
    }

    private static void resetKeys() {
        pendingCount = 0;
        for (int i = 0; i < 75; i++) flags[i] = false;
        pointerX = -1;
        pointerY = -1;
        comboCount = -1;
        hitFlashTimer = -1;
    }

    public final void keyPressed(int keyCode) {
        // Accepts key codes -10..64 only; the +10 shift maps them onto the 75 key flags.
        if (keyCode + 10 >= 75 | keyCode < -10) return;
        frameReady = true;
        // At 19 queued events the queue and all key flags are cleared, which drops pending input
        // rather than overflowing the 20 slots.
        if (pendingCount >= 19) resetKeys();
        keyCode += 10;
        counters[pendingCount] = keyCode;
        enabledCommands[pendingCount] = true;
        pendingCount++;
    }

    public final void keyReleased(int keyCode) {
        if (keyCode + 10 >= 75 | keyCode < -10) return; // range guard
        frameReady = true;
        if (pendingCount >= 19) resetKeys(); // capacity guard
        keyCode += 10;
        counters[pendingCount] = keyCode;
        enabledCommands[pendingCount] = false;
        pendingCount++;
    }
}
