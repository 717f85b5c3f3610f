import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas whose state is all static, so every method here shares one set of fields. This part
 * paints menu and result screens, lays out their buttons and records round statistics.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] cellIndices;
    private static int frameCounter;
    private static int scrollOffset;
    private static int errorCode;
    private static boolean debugMode;
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] imageData = new byte[64814];
    private static int dataLen;
    private static int blockTimer;
    private static int lastCollisionZ;
    public static int screenWidth;
    public static int screenHeight;
    private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static int lastKey = -1;
    private static int deathZ;
    private static int blockedDir3;
    private static int coinTicks;
    private static int animTick2;
    private static int activeSprite3;
    private static int difficulty2;
    private static int blockTimer2;
    private static int blockedDir;
    private static int cameraRow;
    private static int cameraOffset;
    private static byte[] flagBytes;
    private static short[] indexTable;
    private static int[] tileIndices;
    private static boolean inputEnabled;
    private static int pointerY;
    private static int lastTick;
    private static String[] labels = new String[111];
    private static int pendingCount = 0;
    private static Graphics graphics;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static DataInputStream recordIn;
    private static boolean airborne;
    public static boolean actionDone;
    private static boolean dialogOpen2;
    private static boolean hasSelection;
    private static int logMax;
    private static String statusText2; // hint/dialog text
    private static int[] buttonActions = new int[5];
    private static int activeSlot;
    private static int deathDir;
    private static boolean facingLeft;
    private static boolean dirtyFlag;
    private static boolean autoFire;
    private static int bestDepth;
    private static boolean paused2;
    private static int baseX;
    private static int boundLeft;
    private static int boundRight;
    private static int currentY;
    private static int spriteCount;
    private static int activeSprite;
    private static int damage;
    private static int maxLevel2;
    private static boolean inputAccepted;
    private static int animPhase2;
    private static int ballCount;
    private static int clipY;
    private static int clipHeight;
    private static int[] highScores;
    private static String[] highScoreNames;
    private static int scrollPosition;
    private static short[] levelCosts = new short[300];
    private static int checkpointCount;
    private static String inputText;
    private static int bannerY;
    private static int bannerWidth;
    private static int bannerHeight;
    private static int bannerPrevX;
    private static int bannerPrevY;
    private static int currentFont;
    private static int trackLength;
    private static int[] columnOffsets;
    private static int keyLeft;
    private static int difficulty;
    private static int pushVy;
    private static int pushTriggerZ;
    private static int moveDx;
    private static int posX;
    private static int speedStep;
    private static int boundsZ;
    private static boolean canHit;
    private static int enemyHead;
    private static short[] chunkData;
    private static short[] chunkOffsets;
    private static Cell[] cells;
    private static String playerName;
    private static boolean isMultiplayer;
    private static boolean blockInput;
    private static int bonusCount;
    private static int comboMultiplier;
    private static String[] debugLines;
    private static boolean menuFits;
    private static int batchCount;
    private static int contentEnd;
    private static boolean footerReady;
    private static int footerY;
    private static int sideMargin;
    private static int bossPhase2;
    private static int baseRow;
    private static boolean needsRedraw2;
    private static int bonusTimer4;
    private static boolean awaitingResult;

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
        if (bonusTimer4 != 0) {
            dy += toScreenY(bonusTimer4);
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
        needsRedraw2 = false;
        if (awaitingResult && !blockInput) {
            return;
        }
        awaitingResult = true;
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
            }
            inputAccepted = false;
            refresh();
        }
        layoutResultMenu();
        dirtyFlag = true;
        setInputEnabled(true);
        autoFire = true;
    }

    private static void abortRound() {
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
        savePlayer();
    }

    private static void initLevel() {
        resetEventQueues();
        pushEvent(122880, 64 << 11, 1, 0, 0);
        resetBackground();
        moveDx = 0;
        pushVy = 0;
        speedStep = cells[enemyHead].offset;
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
        setDifficultyFor(14, difficulty);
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
}
