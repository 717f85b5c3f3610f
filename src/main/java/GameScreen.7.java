import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] crcTable;
    private static int decodeOffset;
    private static int decodeLength;
    private static int decodeBits;
    private static boolean crcTableReady;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] decodeBuffer = new byte[4096];
    private static byte[] resourceData = new byte[64814];
    private static int resourceOffset;
    private static int resourcePosition;
    private static Image[] images = new Image[662];
    public static int screenWidth;
    public static int screenHeight;
    private static int currentState = -1;
    private static int clipX3;
    private static int clipY3;
    private static int clipWidth2;
    private static int clipHeight2;
    private static int frameCount;
    private static int animTick2;
    private static int lastFrameTime;
    private static int dragDivisor;
    private static int keyStates;
    private static int keysPressed;
    private static int keysReleased;
    private static int touchStartX;
    private static int touchStartY;
    private static byte[] optionValues;
    private static short[] menuData;
    private static int[] itemOffsets;
    private static boolean paused;
    private static int pointerX;
    private static int pointerY;
    private static String[] texts = new String[111];
    private static int[] counters = new int[20];
    private static boolean[] unlockFlags = new boolean[75];
    private static boolean[] soundFlags = new boolean[20];
    private static Graphics graphics;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream recordIn;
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
    private static int spriteCount;
    private static MenuItem[] sprites;
    private static int[] drawOrder;
    private static int activeSprite;
    private static boolean invincible;
    private static boolean canStrafe;
    private static boolean menuDrawn;
    private static int animPhase;
    private static int animPhase2;
    private static int burstCount;
    private static int drawHud;
    private static int bonusTimer3;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static boolean dragging;
    private static boolean confirmShown;
    private static int elapsed;
    private static int fadeLevel;
    private static int anchorX;
    private static int anchorY;
    private static int lastAction;
    private static int[] highScores;
    private static String[] highScoreNames;
    private static int scrollPosition;
    private static int scrollOffset;
    private static int rowCount;
    private static int colCount;
    private static int cellSize;
    private static int gridX;
    private static int dragAnchor;
    private static int focusTarget;
    private static int focusIndexSaved;
    private static String currentLabel;
    private static short[] levelCosts = new short[300];
    private static int checkpointCount;
    private static String statusText;
    private static int currentLine;
    private static short[] lineOffsets;
    private static String inputText;
    private static int levelIndex;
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
            int kind = sprites[id].kind;
            int x = getSpriteX(id);
            int y = getSpriteY(id);
            int width = sprites[id].width;
            int height = sprites[id].height;

            if (!sprites[id].visible) {
                continue;
            }

            if (!sprites[id].pressed) {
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
                    drawSprite(id);
                    break;

                case 2: {
                    int value = getSliderValue(id);
                    int knobOffset;
                    // range[2] picks the axis: 0 is horizontal (width), anything else vertical
                    // (height). range[0] and range[1] must differ. The value carries 10 fractional
                    // bits: value 51200, width 200 and span 100 give 51200 * 200 / 100 >> 10 =
                    // 100. value * width must fit in an int.
                    if (sprites[id].range[2] == 0) {
                        knobOffset = value * width / (sprites[id].range[1] - sprites[id].range[0]) >> 10;
                    } else {
                        knobOffset = value * height / (sprites[id].range[1] - sprites[id].range[0]) >> 10;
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
                    String label = sprites[id].label.toLowerCase();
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
                                int cursorX = (screenWidth >> 1) + stringWidth(0, text) / 2 + 120;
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
        clipX = 0;
        clipY = clipY2;
        clipWidth = clipWidth2;
        clipHeight = clipHeight2;
    }

    /**
     * No effect when the id is not found. Pressed items are painted with a full-screen clip and
     * skipped by adjustScroll.
     */
    private static void activateItem(int id, boolean flag) {
        int index = indexOfSprite(id);
        if (index != -1) {
            sprites[index].pressed = true;
        }
    }

    private static void adjustScroll() {
        if (!confirmShown) {
            return;
        }

        // Scrolls so the focused item sits inside the view with a margin of elapsed. Pressed items
        // are drawn unclipped and are never chased.
        if (activeSprite != -1 && !sprites[activeSprite].pressed) {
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
                animPhase2 = newAnimPhase2;
                bonusTimer3 = animTick2;
            }
        }

        // Drag moves an axis only while the content overflows the view on that axis. Start and
        // target are set equal so the move is immediate. The anchor is reset so the next frame
        // uses only the new delta.
        if (dragging) {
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
            animPhase2 = newAnimY;
            burstCount = newAnimPhase;
            drawHud = newAnimY;
            bonusTimer3 = animTick2;
            anchorX = pointerX;
            anchorY = pointerY;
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
        if (lastAction != actionId) {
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
    }
}
