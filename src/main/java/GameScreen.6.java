import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so there is a single screen. Sprites live in sprites[0..spriteCount), and
 * spriteOrder holds their draw order, last entry topmost.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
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
    private static int imageCount;
    public static int screenWidth;
    public static int screenHeight;
    private static int displayState;
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int pendingScreen = -1;
    private static int pendingArgument = -1;
    private static int gameMode;
    private static int gameState;
    private static int nextState;
    private static int stateTimer;
    private static int startTime;
    private static int currentTime;
    private static int lastTime;
    private static int frameTime;
    private static int frameCount;
    private static boolean paused;
    private static int levelIndex;
    private static int pointerX;
    private static int pointerY;
    private static String[] texts = new String[111];
    private static boolean optionEnabled;
    private static int[] slotValues = new int[20];
    private static boolean[] slotFlags = new boolean[20];
    private static boolean loading;
    private static boolean initialized = false;
    private static boolean exitRequested;
    private static int[] settings = new int[5];
    private static String statusText;
    private static boolean keyNavigation;
    private static KeyBinding[] keyBindings;
    private static int keyBindingCount;
    private static boolean popupActive;
    private static boolean needsRepaint;
    private static boolean clicked;
    private static int contentMinX;
    private static int contentMaxX;
    private static int contentMinY;
    private static int contentMaxY;
    private static int spriteCount;
    private static Sprite[] sprites;
    private static int[] spriteOrder;
    private static int hoverSprite;
    private static int focusedSprite;
    private static boolean eventsSuspended;
    private static int pressedSprite;
    private static boolean touchMode;
    private static boolean keyMode;
    private static boolean selectionActive;
    private static boolean inputBlocked;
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
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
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
                if (keyMatches(keys, keyBindings[binding].keyMask)) {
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
            if (!keyNavigation) {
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
        if (template.data == null) {
            copy.data = null;
        } else {
            copy.data = new int[template.data.length];
            for (int item = 0; item < template.data.length; item++) {
                copy.data[item] = template.data[item];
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
            }
            if (top < contentMinY) {
                contentMinY = top;
            }
            if (right > contentMaxX) {
                contentMaxX = right;
            }
            if (bottom > contentMaxY) {
                contentMaxY = bottom;
            }
        }
        int added = ++spriteCount - 1;
        setSpriteState(added, 6, false);
        bringToFront(0);
    }

    private static void clearSprites() {
        for (int index = 0; index < spriteCount; index++) {
            Sprite sprite;
            if ((sprite = sprites[index]).data != null) {
                sprite.data = null;
            }
            sprite.text = null;
            sprite.stateTimes = null;
            sprites[index] = null;
        }
        spriteCount = 0;
        focusedSprite = -1;
        hoverSprite = -1;
        selectionActive = false;
        allowNoFocus = true;
        if (eventsSuspended) {
            for (int index = 0; index < spriteCount; index++) {
                setSpriteState(index, 6, false);
            }
        }
        eventsSuspended = false;
        keyNavigation = false;
        for (int binding = 0; binding < keyBindingCount; binding++) {
            keyBindings[binding] = null;
        }
        keyBindingCount = 0;
        setKeyMode(false);
        transitionStart = 0;
        // Every new screen starts with a 400-unit transition and the full screen as viewport.
        transitionLength = 400;
        popupActive = false;
        pointerDown = false;
        scrollEnabled = false;
        setViewport(0, 0, screenWidth, screenHeight);
        scrollStart = 0;
        scrollSpeedY = 0;
        scrollSpeedX = 0;
        offsetY = 0;
        offsetX = 0;
        scrolling = false;
        inputBlocked = false;
        touchMode = true;
        pointerMoved = false;
        // Empty bounds start inverted so the first non-fixed sprite sets them outright.
        contentMinX = Integer.MAX_VALUE;
        contentMinY = Integer.MAX_VALUE;
        contentMaxX = Integer.MIN_VALUE;
        contentMaxY = Integer.MIN_VALUE;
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
        sprite.data = null;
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
                    && (x >= viewX && x < viewX + viewWidth && y >= viewY && y < viewY + viewHeight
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
        setCursorActive(false);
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
                            }
                            if (sprites[target].type == 1) {
                                refreshList(target);
                            }
                            if (!silent && sprites[target].type == 2) {
                                int range = sprites[target].data[1] - sprites[target].data[0];
                                int minimum = sprites[target].data[0];
                                int offset;
                                int size;
                                if (sprites[target].data[2] == 0) {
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
                                    listChoice = ((found = findSprite(id)) != -1 ? getListSelection(found) : 0) + 1;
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
                        list.data[12] = 1;
                    }
                    // dragging is cleared around computeListScroll so the list is not marked as
                    // dragging while its scroll position is taken as the drag start.
                    list.dragging = false;
                    list.data[5] = computeListScroll(index);
                    list.dragging = true;
                } else {
                    list.data[12] = 0;
                    refreshList(index);
                }
            }
            if (sprites[index].type == 2) {
                if (!dragging) {
                    int range = sprites[index].data[1] - sprites[index].data[0];
                    int minimum = sprites[index].data[0];
                    int offset;
                    int size;
                    if (sprites[index].data[2] == 0) {
                        offset = pointerX - getScreenX(index);
                        size = sprites[index].width;
                    } else {
                        offset = pointerY - getScreenY(index);
                        size = sprites[index].height;
                    }
                    int value = minimum + (offset * range + (size >> 1)) / size;
                    // Precedence makes this (minimum + range*offset) << 10, divided by size.
                    // data[5] stamps the release time.
                    sprites[index].data[4] = (minimum + range * offset << 10) / size;
                    sprites[index].data[5] = currentTime;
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
                        && !(contentMinY + offsetY >= viewY && contentMaxY + offsetY < viewY + viewHeight
                                && contentMinX + offsetX >= viewX && contentMaxX + offsetX < viewX + viewWidth)
                        && !scrolling) {
                    // content does not fit the view, so the drag scrolls it
                    scrolling = true;
                    scrollStartX = pointerX;
                    scrollStartY = pointerY;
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
                setFocus(hit);
                if (focusedSprite != -1 && sprites[focusedSprite].state != 3) {
                    setSpriteState(focusedSprite, 3, false);
                }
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
}
