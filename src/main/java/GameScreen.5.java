import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] cellIndices;
    private static int animTick;
    private static int cameraRow;
    private static int dragDivisor;
    private static boolean canJump;
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] headerBuf = new byte[4096];
    private static byte[] imageData = new byte[64814];
    private static int dataOffset;
    private static int dataLen;
    private static int imageDataOffset;
    private static byte[] frameBuf = new byte[64814];
    private static int frameCounter;
    private static Image[] frameImages = new Image[662];
    private static int scrollOffset;
    public static int screenWidth;
    public static int screenHeight;
    private static int scrollY;
    private static Font font = Font.getFont(64, 1, 16);
    private static int lastKey = -1;
    private static int currentScreen = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int cursorY;
    // current time used by the slider animations
    private static int animTick2;
    private static int frameIndex;
    private static boolean frameChanged;
    private static int[] touchZones = new int[4];
    private static byte[] flagBytes;
    private static byte[] buffer;
    private static short[] indexTable;
    private static boolean assetsReady;
    private static boolean dragEnabled;
    private static int pointerX;
    private static int pointerY;
    public static int accelState;
    private static DataInputStream dataIn;
    private static String[] labels = new String[111];
    private static boolean pendingRedraw = false;
    private static boolean[] unlockFlags = new boolean[75];
    private static Graphics graphics;
    private static boolean drawing;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream recordIn;
    private static boolean airborne;
    private static boolean exitRequested;
    private static boolean dropShadowOn;
    private static boolean dialogOpen2;
    private static boolean hasSelection;
    private static int[] buttonActions = new int[5];
    private static int[] itemIndexes = new int[5];
    private static int[] menuChoiceBuffer = new int[8];
    private static int activeSlot;
    private static int selectedItem;
    private static int itemCount;
    private static int choiceType;
    private static int scrollTop;
    private static int choiceHeight;
    private static String menuTitle;
    private static String statusText;
    private static boolean dirtyFlag;
    private static boolean autoFire;
    private static int shiftLeft;
    private static int shiftRight;
    private static int shiftDown;
    private static int shiftUp;
    private static int spriteCount;
    private static Sprite[] sprites;
    private static boolean enemyAlive;
    private static int activeSprite;
    private static boolean wasSelected;
    private static boolean dragged;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int difficulty;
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
        setSelected(0, false);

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
            dx = pointerX - getSpriteX(sprite);
            w = sprites[sprite].width;
        } else {
            dx = pointerY - getSpriteY(sprite);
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
        result.spriteId = id;
        result.x = x;
        result.y = y;
        result.width = width;
        result.height = height;
        result.label = "";
        result.flag = 1;
        result.kind = 5;
        result.visible = true;
        result.selectable = false;
        // This layout uses six slots: [0] min, [1] max, [2] axis, [3] target value, [4]
        // fixed-point value at the last change, and [5] its time.
        result.values = new int[6];
        result.values[0] = 0;
        result.values[1] = maxValue;
        result.values[2] = 0;
        result.values[3] = value;
        result.values[4] = value << 10;
        addSprite(result, 20, false);
        result.values = null;
    }

    private static void settleSlider(int sprite) {
        Sprite result = sprites[sprite];
        result.dragging = true;
        int span;
        if (result.values[6] != 0) {
            span = result.dragSpanY;
        } else {
            span = result.dragSpanX;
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
        int spriteId = sprites[sprite].spriteId;
        int x = getSpriteX(sprite);
        int y = getSpriteY(sprite);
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
            int savedX = clipX;
            int savedY = clipY;
            int savedWidth = clipWidth;
            int savedHeight = clipHeight;
            setClipRect(0, top + labelHeight, screenWidth, height);
            // Items use frames 15 to 19. Adding 5 before % 5 keeps count-1 non-negative when count
            // is 0. Neighbours sit 319 pixels to either side.
            drawFrame(15 + (count - 1 + 5) % 5, x + margin - 319, top + labelHeight, 20, 0);
            drawFrame(15 + (count + 1) % 5, x + margin + 319, top + labelHeight, 20, 0);
            setClipRect(savedX, savedY, savedWidth, savedHeight);
        } else {
            int savedX = clipX;
            int savedY = clipY;
            int savedWidth = clipWidth;
            int savedHeight = clipHeight;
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
                len = result.editY - pointerY;
            } else {
                len = result.editX - pointerX;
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
        result.spriteId = id;
        result.x = x;
        result.y = y;
        result.width = width;
        result.height = height;
        result.label = "";
        result.flag = 1;
        result.kind = 5;
        result.visible = true;
        result.selectable = false;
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
        addSprite(result, 20, false);
        result.values = null;
    }

    private static void setAutoFire(boolean value) {
        autoFire = value;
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
                    decrementSlider(sprites[sprite].spriteId);
                }
                break;
            case 2:
                if (state == 0) {
                    incrementSlider(sprites[sprite].spriteId);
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
        if (sprites[sprite].needsUpdate) {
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
            cancelDrag();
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
        if (x < viewX + (viewWidth >> 1)) {
            return x - shiftLeft;
        }
        return x + shiftRight;
    }

    private static int getSpriteScreenY(int sprite) {
        int y = computeSpriteY(sprite);
        if (!sprites[sprite & LAYER_MASK].inverted) {
            return y;
        }
        if (y < viewY + (viewHeight >> 1)) {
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
                || !sprites[oi & LAYER_MASK].needsUpdate) {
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
}
