import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

/**
 * Game canvas whose state is kept in statics. Key events are queued and handled by processInput;
 * paint chooses what to draw from the mode flags.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{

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
    currentTime, lastTime, frameTime, gameSpeed;

    private static int[]
    touchIds = new int[4];

    private static byte[]
    resourceData;

    private static short[]
    indexTable;

    private static boolean
    assetsReady,
    waitMessagePending;

    private static int
    bonusTimer,
    pointerX, pointerY,
    pointerState;

    public static int
    accelState;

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
    paused2,
    dirtyFlag2;

    /**
     * Lets static code reach the canvas for repaints and synthetic key presses.
     */
    private static GameScreen
    instance;

    private static boolean
    inputEnabled,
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

    private static ButtonBinding[]
    buttons;

    private static int
    buttonCount;

    private static boolean
    wrapTargets;

    // widest free distance to each side of the focused item
    private static int
    gapLeft, gapRight, gapBelow, gapAbove;

    private static boolean
    actionDone,
    focusActionDone;

    private static int
    viewLeft, viewRight, viewTop, viewBottom,
    spriteCount;

    private static Sprite[]
    sprites;

    private static int[]
    spriteOrder;

    private static boolean
    fireHeld;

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
    dragging;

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
    needsRedraw2;

    private static int
    actorMax,
    ballAccel,
    activeFlags;

    private static boolean
    highlighted,
    resultShowing;

    private static int
    elapsed2,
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
     * The queue always empties at the end.
     */
    private static void processInput()
    {
        if (scrollScreen)
            scrollScreen = false;

        for (int i = 0; i < keyValue; i++)
        {
            int j = values[i];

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
                        dragging = false;

                        // a press inside the banner starts a drag
                        if ( pointerX > bannerX && pointerY > bannerY && pointerX < bannerX + bannerWidth && pointerY < bannerY + bannerHeight )
                        {
                            // The drag origin is recorded on any press inside the banner; only the
                            // dragging flag depends on modes 2 and 3.
                            if ( !isModeActive( 3 ) && !isModeActive( 2 ) )
                                dragging = true;

                            dragStartScroll = scrollPosition;
                            dragStartY = pointerY;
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

                            if ( fireHeld && activeSprite == -1 )
                                setActiveSprite( 0 ) ;

                            if ( !fireHeld )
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
                                            gapRight = 0 ;
                                            gapBelow = 0 ;
                                            gapAbove = 0 ;

                                            for (int k = 0; k < spriteCount; k++)
                                            {
                                                if ( sprites[k].visible && sprites[k].occludes )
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

                                            for (int k = 0; k < spriteCount; k++)
                                            {
                                                if ( k != activeSprite && sprites[ k ].focusable )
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
                        if (!inputEnabled) {
                            int list7;
                            list7 = (canJump && activeItem2i >= 0) ? buttonActions[activeItem2i] : 0;

                            // In lists 2 and 14 this key does not fire; it sets inputEnabled when
                            // airborne, and from then on this whole block is skipped.
                            if (match(j, 131084) && dropShadowOn == false) {
                                if (list7 != 2 && list7 != 14)
                                    fireWeapon();
                                else
                                if (!dragEnabled2 && airborne)
                                    inputEnabled = true;
                            }

                            if ( list7 == 0 && match( j, 131076 ) )
                                shiftFocusLeft( 14 );

                            if ( list7 == 0 && match( j, 131078 ) )
                                shiftFocusRight( 14 );

                            handleButtonPress( j, list7 );

                            // Leaving the intro frees frame set 1 and slot 1 before the screen is
                            // rebuilt.
                            if (!dialogOpen2 && dropShadowOn && gameOver && match(j, 131086)) {
                                dropShadowOn = false;
                                unloadFrameSet( 1 );
                                unloadSlot( 1 );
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
                    pointerReleased();
                else
                    dispatchKey( j );

                if ( !actionDone || activeSprite == -1 )
                {
                    if ( !dragEnabled2 )
                    {
                        int list6 = (canJump && activeItem2i >= 0) ? buttonActions[activeItem2i] : 0;

                        if ( match( j, 72 ) )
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
                                ballAccel = 0;
                                hudVisible2 = false;
                            }
                        }
                    }
                }
            }
        }

        keyValue = 0;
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

                    if (elapsed2 > 2000)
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

                if (assetsReady) {
                    prepareFrame();

                    if (!awaitingResult)
                    {
                        if ( highlighted ) {
                            
                            drawScores(1, selectRow( 165 ));

                        } else {
                            
                            drawScores(0, selectRow( 165 ));
                        }

                        drawShotEffects();
                        
                        if ( needsRedraw2 )
                            switch ( difficulty )
                            {
                                case 4 :
                                {
                                    if ( actors [ 0 ].state == -1 )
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
                                        rowY -= baseRow ;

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
                        
                        if ( needsRedraw2 )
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

        paused2 = false;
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
            accelConnection.setDataListener(new AccelListener(), 1);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private static void closeAccelerometerInternal()
    {
        // Cleared first so the state is reset even if close throws.
        accelState = 0;
        
        try
        {
            accelConnection.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
