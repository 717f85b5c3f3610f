import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static. instance is the canvas registered as command listener and shown again after
 * input.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{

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

    private static int[] cellIndices;
    private static int frameCounter;
    private static int lastTick;
    private static boolean paused;
    private static byte[] trnsTag = "tRNS".getBytes();
    private static int scrollY;
    private static int cursorY;
    private static int bonus;
    public static int screenWidth;
    private static int clipX3;
    private static int clipY3;
    private static int clipWidth2;
    private static int clipHeight2;
    private static int posX;
    private static int posY;
    private static byte[] buffer;
    private static boolean paused2;
    private static boolean layoutInProgress;
    private static String[] labels = new String[111];
    private static Graphics graphics;
    private static boolean airborne;
    private static boolean dragEnabled2;
    private static GameScreen instance;
    private static int[] menuStack = new int[5];
    private static boolean settingFlag1;
    private static boolean settingFlag2;
    private static int scrollPosition;
    private static String currentLabel;
    private static short[] glyphCommands = new short[MAX_CMDS];
    private static short[] levelCosts = new short[MAX_LINES];
    private static short[] imageCommands = new short[MAX_IMGS];
    private static int commandCount;
    private static int imageCount;
    private static int checkpointCount;
    private static int lineCountTotal;
    private static int cloudX;
    private static int cloudY;
    private static int baseColor;
    private static int pendingLevel;
    private static int selectedLine;
    private static int charsPerLine;
    private static int pageCount;
    private static int lastPage;
    private static int currentFont;
    private static int pendingY;
    private static int pendingZ;
    private static String playerNameInput;
    private static boolean creditsShown;
    private static int bannerStartX;
    private static int bannerStartY;
    private static int bannerStartWidth;
    private static int bannerStartHeight;
    private static int bannerStartPrevX;
    private static int bannerStartPrevY;
    private static int bannerX;
    private static int bannerY;
    private static int bannerWidth;
    private static int bannerHeight;
    private static int bannerPrevX;
    private static int bannerPrevY;
    private static int maxLineWidth;
    private static int bannerFont;
    private static int currentLine;
    private static boolean layoutReady;
    private static Command exitCommand;
    private static Random random;
    private static short[] dataTable;
    private static short[] indexTable;
    private static int cameraX;
    private static String statusText;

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
            currentFont = wrapWidth;
            pendingY = maxHeight;
            pendingZ = charLimit;
            playerNameInput = text;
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
                            packedSize = (cameraX >> 11) << 16 | 0xf;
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
                    int barWidth = (cameraX >> 11) - 28 - 25;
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
        currentLine = 0;
        // Snapshot of the box as laid out.
        bannerStartX = bannerX;
        bannerStartY = bannerY;
        bannerStartWidth = bannerWidth;
        bannerStartHeight = bannerHeight;
        bannerStartPrevX = bannerPrevX;
        bannerStartPrevY = bannerPrevY;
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
        restoreScreen();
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
        setClip(x, 0, width, height); //Restrict drawing to the fill area
        int frameWidth = frameWidth(frameIndex);
        int frameHeight = frameHeight(frameIndex);
        int startX = x ;
        int startY = 0 ;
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
}
