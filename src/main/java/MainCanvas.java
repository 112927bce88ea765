/*
 * Runs a full-screen game canvas with its own frame loop: run() reads the latest key action and
 * handles it by state (0 through TitleScreen, 3 the menus by subState, 4 the game by phase and
 * stageMode, 5 paused, 6 loading). It then calls update() for animation, rules and the fade,
 * repaints synchronously and sleeps to keep each frame near 80 ms. Key and touch events only set
 * the static flags pressedKeys, heldKeys and keyHistory, which the loop reads through consumeKey.
 * A call to changeState first starts a fade to black with state parked at 100. When update()
 * finishes that fade it calls changeState again, which enters the new state at once or, for state
 * 4, frees menu images and hands loading to a Loader thread while state 6 shows a bar. Images live
 * in two arrays that are loaded lazily and nulled to free memory, and several paint helpers also
 * advance animation counters, so animation speed follows the repaint rate.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas
    extends Canvas
    implements Runnable
{

    /**
     * Builds the animation tables, switches to full-screen mode, starts the fade into state 0 and
     * then starts the loop thread.
     */
    public MainCanvas()
    {
        // The code here fills index k from /m/k.png, lazily and only up to index 45, and sets
        // entries back to null to release memory between screens.
        images = new Image[70];
        // Slots 0 to 13 are filled from /g/k.png by loadUiImages. Paint for state 4 reads them
        // without a null check, so they must be loaded before the game is drawn.
        uiImages = new Image[20];
        keyImage = null;
        introText = "\u043f\u0435\u0440\u0435\u0432\u0451\u043b NightTango \u0441\u0430\u0439\u0442 gamesite.example \u0417\u0430\u0449\u0438\u0442\u0438\u0442\u0435 \u0436\u0438\u043b\u044c\u0446\u043e\u0432 \u0440\u0430\u0437\u0432\u0430\u043b\u044e\u0445\u0438 \u043e\u0442 \u0441\u043d\u043e\u0441\u0430 \u0438\u0445 \u0434\u043e\u043c\u0430 \u0438 \u043f\u043e\u043f\u044b\u0442\u043e\u043a \u0433\u0430\u0441\u0442\u0430\u0440\u0431\u0430\u0439\u0442\u0435\u0440\u043e\u0432 \u0440\u0430\u0437\u043e\u0431\u0440\u0430\u0442\u044c \u0435\u0433\u043e \u043d\u0430\u043a\u0443\u0441\u043e\u0447\u043a\u0438. \u041d\u0430\u0436\u043c\u0438\u0442\u0435 5 \u0438 \u0432\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043e\u0434\u043d\u043e\u0433\u043e \u0438\u0437 \u0436\u0438\u0442\u0435\u043b\u0435\u0439 \u0434\u043e\u043c\u0430 \u0434\u043b\u044f \u043e\u0431\u043e\u0440\u043e\u043d\u044b. \u0417\u0430 \u043a\u0430\u0436\u0434\u043e\u0433\u043e \u043f\u043e\u0434\u0431\u0438\u0442\u043e\u0433\u043e \u0433\u0430\u0441\u0442\u0430\u0440\u0431\u0430\u0439\u0442\u0435\u0440\u0430 \u0432\u044b \u043f\u043e\u043b\u0443\u0438\u0442\u0435 \u0438\u0433\u0440\u043e\u0432\u044b\u0435 \u043e\u0447\u043a\u0438, \u043d\u0430 \u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u0441\u043c\u043e\u0436\u0435\u0442\u0435 \u0432\u044b\u0437\u0432\u0430\u0442\u044c \u043d\u0430 \u043f\u043e\u0434\u043c\u043e\u0433\u0443 \u0435\u0449\u0451 \u043e\u0434\u043d\u043e\u0433\u043e \u0436\u0438\u043b\u044c\u0446\u0430 \u0438\u043b\u0438 \u0443\u0441\u0438\u043b\u0438\u0442\u044c \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u044e\u0449\u0435\u0433\u043e. \u0420\u0430\u0441\u0445\u043e\u0434\u0443\u0439\u0442\u0435 \u043e\u0447\u043a\u0438 \u0441 \u0443\u043c\u043e\u043c. \u0413\u0430\u0441\u0442\u0430\u0440\u0431\u0430\u0439\u0442\u0435\u0440\u044b \u0431\u0443\u0434\u0443\u0442 \u0432\u043e\u043e\u0440\u0443\u0436\u0435\u043d\u044b \u0442\u0440\u0430\u043a\u043e\u0440\u0430\u043c\u0438 \u0438 \u044d\u0441\u043a\u0430\u0432\u0430\u0442\u043e\u0440\u0430\u043c\u0438. \u0412\u0435\u0434\u044c \u0443 \u043d\u0438\u0445 \u0437\u0430\u0434\u0430\u043d\u0438\u0435 - \u0441\u043d\u0435\u0441\u0442\u0438 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u044e\u044e \u0440\u0430\u0437\u0432\u0430\u043b\u044e\u0445\u0443 \u0432 \u043e\u043a\u0440\u0443\u0433\u0435. \u041f\u0440\u0438\u044f\u0442\u043d\u043e\u0439 \u0438\u0433\u0440\u044b \u043e\u0442 GAMESITE.EXAMPLE";
        creditsText = "\u043f\u0435\u0440\u0435\u0432\u0451\u043b NightTango\n\u0441\u0430\u0439\u0442 gamesite.example\n\u0417\u0430\u0445\u043e\u0434\u0438\u0442\u0435 \u043d\u0430 \u0444\u043e\u0440\u0443\u043c\n\u0437\u0430 \u043d\u043e\u0432\u044b\u043c\u0438 \u0438\u0433\u0440\u0430\u043c\u0438.\n\u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a:\nMAPLEWORKS\n\u041a\u0438\u0442\u0430\u0439 2011\n\u041f\u0440\u0438\u044f\u0442\u043d\u043e\u0439 \u0438\u0433\u0440\u044b\n\u043e\u0442 GAMESITE.EXAMPLE Team";
        introLines = null;
        creditsLines = null;
        scrollOffset = 0;
        titleScreen = new TitleScreen(this);
        // Source rectangles {x, y, width, height} of the loading animation frames inside
        // images[44]. All frames are 65 pixels tall and lie side by side.
        spriteRects = (new int[][] {
            new int[] {
                0, 0, 45, 65
            }, new int[] {
                45, 0, 44, 65
            }, new int[] {
                89, 0, 42, 65
            }, new int[] {
                131, 0, 43, 65
            }, new int[] {
                174, 0, 45, 65
            }, new int[] {
                219, 0, 36, 65
            }, new int[] {
                255, 0, 24, 65
            }, new int[] {
                279, 0, 36, 65
            }, new int[] {
                315, 0, 36, 65
            }
        });
        // Each row is {spriteRects row, x offset}. drawLoading adds the offset to x 40, so row 5
        // draws frame 5 at x 25.
        spriteOffsets = (new int[][] {
            new int[] {
                0, -22
            }, new int[] {
                1, -22
            }, new int[] {
                2, -21
            }, new int[] {
                3, -21
            }, new int[] {
                4, -22
            }, new int[] {
                5, -15
            }, new int[] {
                6, -1
            }, new int[] {
                7, -1
            }, new int[] {
                8, -1
            }
        });
        // Playback order for the loading animation. drawLoading wraps its index on reaching length
        // - 1, so entries 0 to 7 are shown.
        spriteOrder = (new int[] {
            0, 1, 2, 3, 4, 5, 6, 7, 8
        });
        spriteIndex = 0;
        bounceX = screenWidth >> 1;
        bounceY = screenHeight >> 1;
        // The pause-screen text moves 3 pixels per axis on each paint, and drawPause flips these
        // signs at the edges.
        bounceDx = 3;
        bounceDy = 3;
        movingLeft = false;
        movingRight = false;
        // Row c gives, for each of the seven menu spokes, the y offset of its 16-pixel label in
        // images[6] when the menu cursor is c. Each row is the previous one shifted right by one
        // place, so the labels rotate with the cursor. Example: cursor 1, spoke 3 reads 80, the
        // sixth label.
        spokeFrames = (new int[][] {
            new int[] {
                48, 64, 80, 0, 16, 32, 48
            }, new int[] {
                32, 48, 64, 80, 0, 16, 32
            }, new int[] {
                16, 32, 48, 64, 80, 0, 16
            }, new int[] {
                0, 16, 32, 48, 64, 80, 0
            }, new int[] {
                80, 0, 16, 32, 48, 64, 80
            }, new int[] {
                64, 80, 0, 16, 32, 48, 64
            }
        });
        // Same layout as spokeFrames, but in 29-pixel steps into images[5]. It is used only for
        // spoke 3, which is drawn with the larger highlighted images; with cursor 0 its offset
        // there is 0.
        spokeOffsets = (new int[][] {
            new int[] {
                87, 116, 145, 0, 29, 58, 87
            }, new int[] {
                58, 87, 116, 145, 0, 29, 58
            }, new int[] {
                29, 58, 87, 116, 145, 0, 29
            }, new int[] {
                0, 29, 58, 87, 116, 145, 0
            }, new int[] {
                145, 0, 29, 58, 87, 116, 145
            }, new int[] {
                116, 145, 0, 29, 58, 87, 116
            }
        });
        // wheelX and wheelY are 56 points of a closed loop that the menu spokes ride on. Spokes
        // rest at indices 0, 9, 18, 27, 36, 45 and 54. Index 27, where x is smallest at 97, holds
        // the highlighted spoke.
        wheelX = (new int[] {
            290, 282, 274, 266, 257, 248, 239, 229, 219, 210, 
            201, 191, 181, 172, 163, 154, 146, 138, 130, 124, 
            118, 113, 108, 104, 101, 99, 98, 97, 98, 99, 
            101, 104, 108, 113, 118, 124, 130, 138, 146, 154, 
            163, 172, 181, 191, 201, 210, 219, 229, 239, 248, 
            257, 266, 274, 282, 290, 296
        });
        wheelY = (new int[] {
            84, 78, 72, 66, 62, 58, 55, 53, 52, 51, 
            52, 53, 55, 58, 62, 66, 72, 78, 84, 92, 
            99, 108, 117, 125, 135, 144, 154, 164, 174, 184, 
            193, 203, 212, 220, 229, 236, 244, 250, 256, 262, 
            266, 270, 273, 275, 276, 277, 276, 275, 273, 270, 
            266, 262, 256, 250, 244, 236
        });
        // Per-spoke offset along the path during a slide, from -9 to 9, which is one rest spacing.
        // It returns to 0 whenever the menu is idle.
        wheelPhase = new int[8];
        // The cursor value whose label layout is drawn while the spokes slide. It catches up with
        // cursor only once the menu is idle, so labels keep their old order during a slide and
        // then snap to the new one.
        wheelFrame = 0;
        // Five frames of the menu character in images[16], 150 pixels tall. characterRectsAlt
        // holds the 185-pixel frames in images[17], which are shown while the menu slides.
        characterRects = (new int[][] {
            new int[] {
                0, 0, 81, 150
            }, new int[] {
                81, 0, 85, 150
            }, new int[] {
                165, 0, 85, 150
            }, new int[] {
                250, 0, 87, 150
            }, new int[] {
                336, 0, 84, 150
            }
        });
        characterRectsAlt = (new int[][] {
            new int[] {
                0, 0, 91, 185
            }, new int[] {
                91, 0, 91, 185
            }, new int[] {
                182, 0, 84, 185
            }, new int[] {
                265, 0, 80, 185
            }, new int[] {
                346, 0, 80, 185
            }
        });
        // Each of the 10 rows is {x, y, dx, dy, type}. drawMenuScene skips rows whose x is 0, so
        // the zero-filled array draws nothing until initFallingItems fills it.
        fallingItems = new int[10][5];
        // All horizontal speeds are negative, so launched items drift left. itemSpeedY mixes up
        // and down speeds, and itemType chooses between images[18] and images[19].
        itemSpeedX = (new int[] {
            -10, -5, -3, -2, -15, -20, -10, -5, -3, -2, 
            -15, -20, -10, -5, -3, -2, -15, -20
        });
        itemSpeedY = (new int[] {
            5, -5, 10, -10, 3, -3, 15, -15, 5, -5, 
            10, -10, 3, -3, 15, -15, 5, -5, 10, -10, 
            3, -3, 15, -15
        });
        itemType = (new int[] {
            0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 
            0, 1, 0, 1, 0, 1, 0, 1, 0, 1
        });
        // Each row is {x, y, dy} for the level-list background. x and y are picked from bubbleXs
        // and bubbleYs, whose negative y values start bubbles above the screen.
        bubbles = new int[10][5];
        bubbleXs = (new int[] {
            0, 85, 170, 255, 0, 85, 170, 255, 0, 85, 
            170, 255, 0, 85, 170, 255, 0, 85, 170, 255
        });
        bubbleYs = (new int[] {
            -85, -190, -305, -370
        });
        // Counts paints since the menu last finished sliding and is capped at 6. Starting at 6
        // lets the first menu key act at once.
        idleTicks = 6;
        toggle = 0;
        animFrame = 0;
        effectFrame = 0;
        // True while the purchase effect in drawShop is playing.
        purchased = false;
        characterFrame = 0;
        // Source rectangles of the purchase effect frames inside uiImages[13].
        effectRects = (new int[][] {
            new int[] {
                0, 0, 38, 37
            }, new int[] {
                38, 0, 38, 37
            }, new int[] {
                76, 0, 23, 23
            }, new int[] {
                99, 0, 14, 14
            }, new int[] {
                76, 23, 7, 7
            }
        });
        // Column 1 is the effectRects row. Columns 2 and 3 are the x and y offsets that centre the
        // frame.
        effectOffsets = (new int[][] {
            new int[] {
                0, 4, -3, -22
            }, new int[] {
                0, 3, -7, -26
            }, new int[] {
                0, 2, -11, -30
            }, new int[] {
                0, 0, -19, -37
            }, new int[] {
                0, 1, -19, -37
            }
        });
        effectOrder = (new int[] {
            0, 1, 2, 3, 4
        });
        // For each shop cursor position, the top-left of that slot relative to the centred shop
        // panel images[38]. Positions 0 to 2 form the top row and 3 to 5 the bottom row.
        slotOffsets = (new int[][] {
            new int[] {
                40, 28
            }, new int[] {
                82, 39
            }, new int[] {
                126, 29
            }, new int[] {
                42, 74
            }, new int[] {
                83, 87
            }, new int[] {
                131, 72
            }
        });
        arrowFrame = 0;
        selectedIndex = 0;
        // Full-screen mode is set before getWidth so the width reflects it. The height is fixed at
        // 320 rather than read, which leaves the area below for the keypad image and the touch
        // rectangles in buttonRects, whose y values all start at 329 or more.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = 320;
        // The keypad image that paint draws below the playfield, at y 320, on every frame.
        keyImage = Util.loadImage("/key.png");
        // state is still 0 here, not 100, so this only starts a fade toward state 0; the loop
        // thread started next completes the transition.
        changeState(0);
        startThread();
        progress = new Progress();
        Dialog.reset();
    }

    private void startThread()
    {
        System.out.println("<start thread>");
        // running is set before the thread starts, so run() does not fall through its first loop
        // check and quit at once.
        running = true;
        new Thread(this).start();
    }

    /**
     * Called when the canvas leaves the screen; it remembers the state to come back to. A fade in
     * progress is finished first, so that state is the one the fade leads to, never 100. Skipping
     * state 5 keeps a second hide from overwriting that with the pause state itself.
     */
    protected final void hideNotify()
    {
        System.out.println("<hideNotify>");
        if(state == 100 && pendingState >= 0)
            changeState(pendingState);
        progress.reset(0);
        progress.reset(1);
        if(state != 5)
            savedState = state;
        changeState(5);
        System.out.println("<hideNotify>");
    }

    protected final void showNotify()
    {
        System.out.println("<showNotify>");
    }

    /**
     * Clears every input flag. It runs after a touch is released and after leaving pause, so the
     * key that resumed is not also acted on.
     */
    private static void resetKeys()
    {
        pressedKeys = 0;
        heldKeys = 0;
        keyHistory = 0;
    }

    /**
     * Tests for equality, not for a bit, so it matches only when flag is the single latest action.
     * A match clears pressedKeys so the press is handled once. Chains such as consumeKey(4096) ||
     * consumeKey(16) therefore accept either key.
     */
    public static boolean consumeKey(int flag)
    {
        if(pressedKeys == flag)
        {
            pressedKeys = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Unlike consumeKey, this tests bits of heldKeys and leaves them set until keyReleased or
     * resetKeys. It is true if any bit in flags is held.
     */
    public static boolean isKeyHeld(int flags)
    {
        if((heldKeys & flags) != 0)
            return true;
        else
            return false;
    }

    /**
     * Any unconsumed action counts; for example, the pause screen resumes on any key.
     */
    private static boolean hasKeyPending()
    {
        if(pressedKeys != 0)
            return true;
        else
            return false;
    }

    /**
     * pressedKeys is replaced, so a newer press overwrites one not yet consumed, while heldKeys
     * and keyHistory accumulate bits. Exceptions are caught because getGameAction, reached through
     * mapKeyToAction, throws IllegalArgumentException for a key code that is not valid.
     */
    protected final void keyPressed(int keyCode)
    {
        try
        {
            int action = mapKeyToAction(keyCode);
            pressedKeys = action;
            keyHistory |= action;
            heldKeys |= action;
        }
        catch(Exception exception)
        {
            System.out.println("ex  = " + exception);
        }
    }

    /**
     * Clears only the released action from heldKeys but drops any pending press entirely, so a
     * press not consumed before its release is lost.
     */
    protected final void keyReleased(int keyCode)
    {
        try
        {
            int action = mapKeyToAction(keyCode);
            heldKeys &= ~action;
            pressedKeys = 0;
        }
        catch(Exception exception) { }
    }

    protected final void pointerDragged(int x, int y)
    {
        super.pointerDragged(x, y);
    }

    /**
     * Touch presses become key presses without a matching keyReleased, so the release clears all
     * flags here instead.
     */
    protected final void pointerReleased(int x, int y)
    {
        super.pointerReleased(x, y);
        resetKeys();
    }

    /**
     * Hit-tests the eight buttonRects entries {x, y, width, height} in order with strict bounds,
     * so edge pixels miss and the first match wins, then feeds the mapped key code through
     * keyPressed. Example: a tap at (30, 340) lies inside rect 0 (x 11 to 47, y 329 to 349) and
     * becomes code -6, which is action 4096.
     */
    protected final void pointerPressed(int x, int y)
    {
        if(x > buttonRects[0][0] && x < buttonRects[0][2] + buttonRects[0][0] && y > buttonRects[0][1] && y < buttonRects[0][1] + buttonRects[0][3])
        {
            keyPressed(-6);
        } else
        if(x > buttonRects[1][0] && x < buttonRects[1][2] + buttonRects[1][0] && y > buttonRects[1][1] && y < buttonRects[1][1] + buttonRects[1][3])
        {
            keyPressed(-7);
        } else
        if(x > buttonRects[2][0] && x < buttonRects[2][2] + buttonRects[2][0] && y > buttonRects[2][1] && y < buttonRects[2][1] + buttonRects[2][3])
        {
            keyPressed(KEY_NUM2);
        } else
        if(x > buttonRects[3][0] && x < buttonRects[3][2] + buttonRects[3][0] && y > buttonRects[3][1] && y < buttonRects[3][1] + buttonRects[3][3])
        {
            keyPressed(KEY_NUM8);
        } else
        if(x > buttonRects[4][0] && x < buttonRects[4][2] + buttonRects[4][0] && y > buttonRects[4][1] && y < buttonRects[4][1] + buttonRects[4][3])
        {
            keyPressed(KEY_NUM4);
        } else
        if(x > buttonRects[5][0] && x < buttonRects[5][2] + buttonRects[5][0] && y > buttonRects[5][1] && y < buttonRects[5][1] + buttonRects[5][3])
        {
            keyPressed(KEY_NUM6);
        } else
        if(x > buttonRects[6][0] && x < buttonRects[6][2] + buttonRects[6][0] && y > buttonRects[6][1] && y < buttonRects[6][1] + buttonRects[6][3])
        {
            keyPressed(KEY_NUM5);
        } else
        if(x > buttonRects[7][0] && x < buttonRects[7][2] + buttonRects[7][0] && y > buttonRects[7][1] && y < buttonRects[7][1] + buttonRects[7][3])
            keyPressed(KEY_STAR);
    }

    /**
     * Turns a key code into one action bit: 1 up, 2 down, 4 left, 8 right and 16 fire. Keys 0, 1,
     * 3, 7, 9, star and pound give 32 to 2048. Codes -6 and -7 give 4096 and 8192, which the menus
     * use as confirm and back. Number keys are checked before getGameAction, so 2, 4, 6, 8 and 5
     * map directly. Any other key falls back to its game action, or to 0.
     */
    private int mapKeyToAction(int keyCode)
    {
        if(keyCode == KEY_NUM5)
            return 16;
        if(keyCode == KEY_NUM0)
            return 32;
        if(keyCode == -6)
            return 4096;
        if(keyCode == -7)
            return 8192;
        if(keyCode == KEY_NUM2)
            return 1;
        if(keyCode == KEY_NUM8)
            return 2;
        if(keyCode == KEY_NUM4)
            return 4;
        if(keyCode == KEY_NUM6)
            return 8;
        if(keyCode == KEY_NUM1)
            return 64;
        if(keyCode == KEY_NUM3)
            return 128;
        if(keyCode == KEY_NUM7)
            return 256;
        if(keyCode == KEY_NUM9)
            return 512;
        if(keyCode == KEY_STAR)
            return 1024;
        if(keyCode == KEY_POUND)
            return 2048;
        switch(getGameAction(keyCode))
        {
        case UP:
            return 1;

        case LEFT:
            return 4;

        case RIGHT:
            return 8;

        case DOWN:
            return 2;

        case FIRE:
            return 16;

        case 0: // '\0'
        case 3: // '\003'
        case 4: // '\004'
        case 7: // '\007'
        default:
            return 0;
        }
    }

    /**
     * A transition takes two passes. Outside state 100 this only calls setFade(1, newState),
     * parking state at 100 while update() fades to black. update() then calls here again with
     * state 100, which starts the fade back in and performs the switch. Example: the fade-out
     * takes 13 frames (0, 20, and so on up to 260, clamped to 255) before enterState runs.
     */
    public final void changeState(int newState)
    {
        try
        {
            if(state != 100)
            {
                setFade(1, newState);
                return;
            }
            // The target is -1, so state stays 100 until the code below sets it, and fadeLevel
            // restarts at 255 for the fade back in.
            setFade(0, -1);
            System.out.println("<change state:" + newState + ">");
            switch(newState)
            {
            // Entering the game drops menu images 6 to 8, 14 to 19 and 28 to 33 to free memory
            // before a Level is built. enterState(3) reloads any that are null when the menu
            // returns.
            case 4: // '\004'
                images[6] = null;
                images[7] = null;
                images[8] = null;
                images[14] = null;
                images[15] = null;
                images[16] = null;
                images[17] = null;
                images[18] = null;
                images[19] = null;
                images[28] = null;
                images[29] = null;
                images[30] = null;
                images[31] = null;
                images[32] = null;
                images[33] = null;
                System.out.println("system message: -- % -- clear image sucess");
                progress.reset(0);
                if(progress.isSoundOn())
                    progress.start(1, 100);
                level = new Level();
                startTime = System.currentTimeMillis();
                // Loading runs on a Loader thread while state 6 animates the bar. update() calls
                // enterState with Loader.targetState once Loader.loading is false and the bar is
                // full.
                if(!Loader.loading)
                {
                    Loader loader = new Loader(this);
                    Loader.targetState = newState;
                    Loader.loading = true;
                    new Thread(loader).start();
                    state = 6;
                    return;
                }
                break;

            default:
                // Every state other than 4 is entered at once.
                enterState(newState);
                return;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Stores the new state and loads what it needs. startTime is reset so the elapsed seconds in
     * drawLoading count from here.
     */
    private void enterState(int newState)
    {
        startTime = System.currentTimeMillis();
        state = newState;
        switch(state)
        {
        case 0: // '\0'
            // Images 3 and 4 are the ones that state 2's paint draws.
            images[3] = Util.loadImage("/m/3.png");
            images[4] = Util.loadImage("/m/4.png");
            break;

        // Starts progress slot 0 when sound is on and resets slot 1 if it is busy. Images 0 to 4
        // are released. Images 5 to 45 load only when null, so returning from the game reloads
        // just the ones changeState(4) cleared.
        case 3: // '\003'
            if(progress.isSoundOn())
                progress.start(0, 100);
            if(progress.busy[1])
                progress.reset(1);
            images[0] = null;
            images[1] = null;
            images[2] = null;
            images[3] = null;
            images[4] = null;
            if(images[5] == null)
                images[5] = Util.loadImage("/m/5.png");
            if(images[6] == null)
                images[6] = Util.loadImage("/m/6.png");
            if(images[7] == null)
                images[7] = Util.loadImage("/m/7.png");
            if(images[8] == null)
                images[8] = Util.loadImage("/m/8.png");
            if(images[9] == null)
                images[9] = Util.loadImage("/m/9.png");
            if(images[10] == null)
                images[10] = Util.loadImage("/m/10.png");
            if(images[11] == null)
                images[11] = Util.loadImage("/m/11.png");
            if(images[12] == null)
                images[12] = Util.loadImage("/m/12.png");
            if(images[13] == null)
                images[13] = Util.loadImage("/m/13.png");
            if(images[14] == null)
                images[14] = Util.loadImage("/m/14.png");
            if(images[15] == null)
                images[15] = Util.loadImage("/m/15.png");
            if(images[16] == null)
                images[16] = Util.loadImage("/m/16.png");
            if(images[17] == null)
                images[17] = Util.loadImage("/m/17.png");
            if(images[18] == null)
                images[18] = Util.loadImage("/m/18.png");
            if(images[19] == null)
                images[19] = Util.loadImage("/m/19.png");
            if(images[20] == null)
                images[20] = Util.loadImage("/m/20.png");
            if(images[21] == null)
                images[21] = Util.loadImage("/m/21.png");
            if(images[22] == null)
                images[22] = Util.loadImage("/m/22.png");
            if(images[23] == null)
                images[23] = Util.loadImage("/m/23.png");
            if(images[24] == null)
                images[24] = Util.loadImage("/m/24.png");
            if(images[25] == null)
                images[25] = Util.loadImage("/m/25.png");
            if(images[26] == null)
                images[26] = Util.loadImage("/m/26.png");
            if(images[27] == null)
                images[27] = Util.loadImage("/m/27.png");
            if(images[28] == null)
                images[28] = Util.loadImage("/m/28.png");
            if(images[29] == null)
                images[29] = Util.loadImage("/m/29.png");
            if(images[30] == null)
                images[30] = Util.loadImage("/m/30.png");
            if(images[31] == null)
                images[31] = Util.loadImage("/m/31.png");
            if(images[32] == null)
                images[32] = Util.loadImage("/m/32.png");
            if(images[33] == null)
                images[33] = Util.loadImage("/m/33.png");
            if(images[34] == null)
                images[34] = Util.loadImage("/m/34.png");
            if(images[35] == null)
                images[35] = Util.loadImage("/m/35.png");
            if(images[36] == null)
                images[36] = Util.loadImage("/m/36.png");
            if(images[37] == null)
                images[37] = Util.loadImage("/m/37.png");
            if(images[38] == null)
                images[38] = Util.loadImage("/m/38.png");
            if(images[39] == null)
                images[39] = Util.loadImage("/m/39.png");
            if(images[40] == null)
                images[40] = Util.loadImage("/m/40.png");
            if(images[41] == null)
                images[41] = Util.loadImage("/m/41.png");
            if(images[42] == null)
                images[42] = Util.loadImage("/m/42.png");
            if(images[43] == null)
                images[43] = Util.loadImage("/m/43.png");
            if(images[44] == null)
                images[44] = Util.loadImage("/m/44.png");
            if(images[45] == null)
                images[45] = Util.loadImage("/m/45.png");
            break;

        case 1: // '\001'
        case 2: // '\002'
        default:
            break;

        case 4: // '\004'
            // The pause menu in phase 2 starts on its first entry.
            cursor = 0;
            break;
        }
    }

    /**
     * Loads the 14 images used by the game screens only when missing, so repeated calls cost
     * nothing. It must run before state 4 is painted.
     */
    public final void loadUiImages()
    {
        if(uiImages[0] == null)
            uiImages[0] = Util.loadImage("/g/0.png");
        if(uiImages[1] == null)
            uiImages[1] = Util.loadImage("/g/1.png");
        if(uiImages[2] == null)
            uiImages[2] = Util.loadImage("/g/2.png");
        if(uiImages[3] == null)
            uiImages[3] = Util.loadImage("/g/3.png");
        if(uiImages[4] == null)
            uiImages[4] = Util.loadImage("/g/4.png");
        if(uiImages[5] == null)
            uiImages[5] = Util.loadImage("/g/5.png");
        if(uiImages[6] == null)
            uiImages[6] = Util.loadImage("/g/6.png");
        if(uiImages[7] == null)
            uiImages[7] = Util.loadImage("/g/7.png");
        if(uiImages[8] == null)
            uiImages[8] = Util.loadImage("/g/8.png");
        if(uiImages[9] == null)
            uiImages[9] = Util.loadImage("/g/9.png");
        if(uiImages[10] == null)
            uiImages[10] = Util.loadImage("/g/10.png");
        if(uiImages[11] == null)
            uiImages[11] = Util.loadImage("/g/11.png");
        if(uiImages[12] == null)
            uiImages[12] = Util.loadImage("/g/12.png");
        if(uiImages[13] == null)
            uiImages[13] = Util.loadImage("/g/13.png");
    }

    /**
     * Runs the setup for the new menu screen, then stores the value in subState. Screens without a
     * case need no setup.
     */
    private void setSubState(int newSubState)
    {
        switch(newSubState)
        {
        case 2: // '\002'
        case 3: // '\003'
        case 7: // '\007'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        default:
            break;

        case 6: // '\006'
            if(images[2] == null)
                images[2] = Util.loadImage("/m/2.png");
            break;

        case 13: // '\r'
            if(images[2] == null)
                images[2] = Util.loadImage("/m/2.png");
            break;

        case 0: // '\0'
            cursor = 0;
            break;

        case 1: // '\001'
            // Level list: scatters the ten bubbles using random picks from bubbleXs and bubbleYs,
            // gives each a fall speed of 10 per paint, and puts the cursor on the first level.
            for(int j = 0; j < bubbles.length; j++)
            {
                bubbles[j][0] = bubbleXs[Util.random(bubbleXs.length - 1)];
                bubbles[j][1] = bubbleYs[Util.random(bubbleYs.length - 1)];
                bubbles[j][2] = 10;
            }

            cursor = 0;
            break;

        // Wraps the help text 70 pixels narrower than the screen. drawHelp shows visibleLines
        // rows from scrollOffset, so the text must wrap to at least 8 lines.
        case 4: // '\004'
            visibleLines = 8;
            scrollOffset = 0;
            introLines = Util.wrapText(introText, font, screenWidth - 70);
            break;

        case 5: // '\005'
            // Credits wrap 70 pixels narrower than the screen, the same as the menu's help text.
            creditsLines = Util.wrapText(creditsText, font, screenWidth - 70);
            break;

        case 8: // '\b'
            break;
        }
        subState = newSubState;
    }

    /**
     * Stores the game phase after its setup. Phase 4 restarts startTime, and phase 5 unlocks the
     * next level.
     */
    private void setPhase(int newPhase)
    {
        switch(newPhase)
        {
        default:
            break;

        case 4: // '\004'
            startTime = System.currentTimeMillis();
            break;

        case 5: // '\005'
            // The level list sets highestUnlocked to the chosen level, so winning level 2 makes it
            // 3 and unlocks entry 3. The clamp keeps the index inside the seven-entry unlocked
            // array.
            highestUnlocked++;
            if(highestUnlocked > 6)
                highestUnlocked = 6;
            unlocked[highestUnlocked] = 1;
            break;
        }
        phase = newPhase;
    }

    /**
     * Same pattern for the in-game pause menu of phase 2. Stage 0 resets the cursor, and stage 4
     * wraps the help text 170 pixels narrower than the screen, much narrower than the menu's copy.
     */
    private void setStage(int newStage)
    {
        switch(newStage)
        {
        case 5: // '\005'
        default:
            break;

        case 0: // '\0'
            cursor = 0;
            break;

        case 4: // '\004'
            visibleLines = 8;
            scrollOffset = 0;
            introLines = Util.wrapText(introText, font, screenWidth - 170);
            break;
        }
        stageMode = newStage;
    }

    /**
     * Per-frame logic that runs after input handling: the title animation, game rules and screen
     * shake, the loading bar, and then the fade for every state.
     */
    private void update()
    {
        switch(state)
        {
        case 0: // '\0'
            TitleScreen.update();
            break;

        case 4: // '\004'
            switch(phase)
            {
            case 0: // '\0'
                level.update();
                // Screen shake: scrollX moves by scrollStep each frame and the step changes sign.
                // With step 4 and 4 frames, origin 0 goes 4, 0, 4, 0 and is then set back to
                // scrollOrigin exactly.
                if(scrolling)
                {
                    if(scrollFrames > 0)
                    {
                        scrollFrames--;
                        scrollX += scrollStep;
                        scrollStep = -scrollStep;
                    } else
                    {
                        scrolling = false;
                        scrollX = scrollOrigin;
                    }
                }
                // On a win, if unlocked[6] is set (the last level is open), phase 3 is shown;
                // otherwise phase 5 unlocks the next level. The loss check runs afterwards, so if
                // both hold in one frame, phase 4 is the one kept.
                if(level.hasWon())
                {
                    Dialog.dismiss();
                    if(unlocked[6] == 1)
                        setPhase(3);
                    else
                        setPhase(5);
                }
                if(level.isLost())
                    setPhase(4);
                break;
            }
            break;

        // loadProgress rises by loadStep each frame. While the Loader still runs, a value that
        // reaches 200 is pulled back by loadStep, so with step 10 it sits at 190. Once loading
        // ends the step grows by 2 per frame until the bar fills; the full bar is then painted and
        // held for 500 ms before the target state is entered.
        case 6: // '\006'
            try
            {
                System.gc();
                loadProgress += loadStep;
                if(!Loader.loading)
                    loadStep += 2;
                if(loadProgress >= 200)
                {
                    loadProgress = 200;
                    if(!Loader.loading)
                    {
                        repaint();
                        serviceRepaints();
                        try
                        {
                            Thread.sleep(500L);
                        }
                        catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        try
                        {
                            enterState(Loader.targetState);
                            // Fades in from black without a pending state, which also ends the
                            // fade-out that state 6 was entered under.
                            setFade(0, -1);
                        }
                        catch(Exception exception)
                        {
                            exception.printStackTrace();
                        }
                        // The counters are reset for the next load.
                        loadProgress = 0;
                        loadStep = 10;
                    } else
                    {
                        loadProgress -= loadStep;
                    }
                }
                System.gc();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            break;

        default:
            break;
        }
        // fadeLevel moves 20 per frame. Direction 1 darkens toward 255 and direction 0 clears
        // toward 0. Reaching either end while pendingState is set runs the second changeState
        // pass.
        int step = 20;
        switch(fadeDirection)
        {
        case 0: // '\0'
            if((fadeLevel -= step) <= 0)
            {
                if(pendingState >= 0)
                {
                    changeState(pendingState);
                    pendingState = -1;
                }
                fadeLevel = 0;
            }
            break;

        case 1: // '\001'
            if((fadeLevel += step) >= 255)
            {
                if(pendingState >= 0)
                {
                    changeState(pendingState);
                    pendingState = -1;
                }
                fadeLevel = 255;
            }
            break;
        }
    }

    /**
     * Draws the keypad, then the scene for the current state, then the fade overlay. In state 100
     * only the keypad and the overlay are drawn. Several branches also advance animation counters
     * while drawing.
     */
    protected final void paint(Graphics graphics)
    {
        // Anchors are Graphics bit sums: 20 is TOP|LEFT, 17 is TOP|HCENTER, 3 is HCENTER|VCENTER,
        // 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
        graphics.drawImage(keyImage, 0, 320, 20);
        switch(state)
        {
        case 0: // '\0'
            TitleScreen.draw(graphics);
            break;

        case 1: // '\001'
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xff8323);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(images[0], screenWidth >> 1, screenHeight / 3, 17);
            graphics.drawImage(images[1], 10, screenHeight - 10, 36);
            graphics.drawImage(images[2], screenWidth - 10, screenHeight - 10, 40);
            break;

        case 2: // '\002'
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(images[3], screenWidth >> 1, screenHeight >> 1, 3);
            // images[4] blinks through Util.isTick(3), and Util.frameTick is advanced here on each
            // paint.
            if(Util.isTick(3))
                graphics.drawImage(images[4], 13, 220, 20);
            Util.frameTick++;
            break;

        case 4: // '\004'
            graphics.setFont(font);
            switch(phase)
            {
            case 6: // '\006'
                drawGameHud(graphics);
                resetClip(graphics);
                break;

            case 5: // '\005'
            	graphics.setClip(0, 0, screenWidth, screenHeight);
                // setPhase(5) has already raised highestUnlocked, so index highestUnlocked - 1
                // picks the image for the level just won; 0 is used if it is still 0.
                int imageIndex = 0;
                if(highestUnlocked > 0)
                    imageIndex = highestUnlocked - 1;
                
                graphics.drawImage(uiImages[imageIndex], screenWidth >> 1, 20, 17);
                break;

            case 4: // '\004'
            	graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(uiImages[7], screenWidth >> 1, 40, 17);
                break;

            case 3: // '\003'
                String s = "\u041D\u0435\u0442";
                graphics.setFont(font);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.drawString(s, screenWidth - 5 + 1, screenHeight - 5 + 1, 40);
                graphics.setColor(0xffffff);
                graphics.drawString(s, screenWidth - 5, screenHeight - 5, 40);
                break;

            case 0: // '\0'
                drawGameHud(graphics);
                break;

            case 2: // '\002'
                drawGameHud(graphics);
                switch(stageMode)
                {
                case 0: // '\0'
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(images[34], screenWidth >> 1, screenHeight >> 1, 3);
                    graphics.drawImage(images[36], screenWidth >> 1, screenHeight >> 1, 3);
                    // The pointer moves 31 pixels per cursor entry. The clip, which moves 29
                    // pixels per entry, reveals one 78 by 28 band of images[35] as the highlighted
                    // row.
                    graphics.drawImage(images[37], (screenWidth - images[35].getWidth()) / 2 - 10, (screenHeight - images[35].getHeight()) / 2 + cursor * 31 + 5, 20);
                    graphics.setClip((screenWidth - images[35].getWidth()) / 2, (screenHeight - images[35].getHeight()) / 2 + cursor * 29, 78, 28);
                    graphics.drawImage(images[35], screenWidth >> 1, screenHeight >> 1, 3);
                    drawFooter(graphics, 0, null, null);
                    // The dialog is drawn over the pause menu while it is open.
                    if(dialog.isOpen())
                        dialog.draw(graphics);
                    break;

                case 3: // '\003'
                    drawSettings(graphics);
                    break;

                case 4: // '\004'
                    drawHelp(graphics);
                    break;

                default:
                    break;
                }
                break;

            case 8: // '\b'
                drawGameHud(graphics);
                drawShop(graphics);
                break;
            }
            break;

        case 3: // '\003'
            switch(subState)
            {
            case 11: // '\013'
                break;

            case 0: // '\0'
                drawMenuScene(graphics);
                break;

            case 1: // '\001'
                graphics.setColor(0x182c6b);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Bubbles fall by their speed on each paint and restart at a random height from
                // bubbleYs once they pass the bottom.
                for(int l = 0; l < bubbles.length; l++)
                {
                    bubbles[l][1] += bubbles[l][2];
                    graphics.drawImage(images[33], bubbles[l][0], bubbles[l][1], 20);
                }

                for(int i1 = 0; i1 < bubbles.length; i1++)
                    if(bubbles[i1][1] >= screenHeight)
                        bubbles[i1][1] = bubbleYs[Util.random(bubbleYs.length - 1)];

                graphics.drawImage(images[28], screenWidth >> 1, 30, 17);
                graphics.drawImage(images[30], screenWidth >> 1, 68 + cursor * 29, 17);
                // Seven level rows, 29 pixels apart. Locked rows get the lock image at x 213. Each
                // row's label is a slice of images[29] taken 15 pixels apart; for example, row 2
                // is read from y 30 and drawn at screen y 131.
                for(int j1 = 0; j1 < 7; j1++)
                {
                    if(unlocked[j1] == 0)
                        Util.drawRegion(graphics, 0, 0, images[31].getWidth(), images[31].getHeight(), 213, 72 + j1 * 29, 0, images[31]);
                    Util.drawRegion(graphics, 0, j1 * 15, images[29].getWidth(), images[29].getHeight() / 7, screenWidth - images[29].getWidth() >> 1, 73 + j1 * 29, 0, images[29]);
                }

                drawFooter(graphics, 0, images[25], images[24]);
                break;

            case 13: // '\r'
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(images[2], screenWidth / 2, screenHeight / 2, 3);
                graphics.setColor(0xffffff);
                graphics.drawString("是否进入游戏频道", screenWidth / 2, 100, 17);
                graphics.drawString("并退出游戏？", screenWidth / 2, 125, 17);
                graphics.drawString("\u0414\u0430", 1, screenHeight - font.getHeight() - 3, 20);
                graphics.drawString("\u041D\u0435\u0442", screenWidth - font.stringWidth("\u041D\u0435\u0442") - 7, screenHeight - font.getHeight() - 3, 20);
                break;

            case 6: // '\006'
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(images[2], screenWidth / 2, screenHeight / 2, 3);
                graphics.setColor(0xffffff);
                // Second step of the exit dialog, shown after the first confirm.
                if(exitConfirmed)
                {
                    String lines[] = {
                        "\u0425\u043E\u0442\u0438\u0442\u0435 \u0441\u043A\u0430\u0447\u0430\u0442\u044C", "\u043D\u043E\u0432\u044B\u0435 \u0438\u0433\u0440\u044B", "\u043D\u0430 gamesite.example?"
                    };
                    for(int i2 = 0; i2 < lines.length; i2++)
                        graphics.drawString(lines[i2], screenWidth >> 1, 80 + i2 * 22, 17);

                    graphics.drawString("Да", 1, screenHeight - font.getHeight() - 7, 20);
                    graphics.drawString("\u0412\u044B\u0439\u0442\u0438", screenWidth - font.stringWidth("\u0412\u044B\u0439\u0442\u0438") - 14, screenHeight - font.getHeight() - 7, 20);
                } else
                {
                    graphics.drawString("Выйти из игры?", screenWidth >> 1, screenHeight >> 1, 17);
                    graphics.drawString("Да", 1, screenHeight - font.getHeight() - 3, 20);
                    graphics.drawString("\u041D\u0435\u0442", screenWidth - font.stringWidth("\u041D\u0435\u0442") - 2, screenHeight - font.getHeight() - 3, 20);
                }
                break;

            case 3: // '\003'
                drawSettings(graphics);
                break;

            case 4: // '\004'
                drawHelp(graphics);
                break;

            case 5: // '\005'
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The background strip is tiled 12 times, 30 pixels apart.
                for(int i = 0; i < 12; i++)
                    graphics.drawImage(images[11], i * 30, 0, 20);

                graphics.drawImage(images[27], screenWidth >> 1, 50, 17);
                Util.drawRegion(graphics, 0, 87, images[5].getWidth(), 29, (screenWidth - images[5].getWidth()) / 2, 10, 0, images[5]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setFont(font);
                graphics.setColor(0xd4c46c);
                for(int k1 = 0; k1 < creditsLines.length; k1++)
                    graphics.drawString(creditsLines[k1], (screenWidth - images[26].getWidth()) / 2 + 10, 70 + k1 * 20, 20);

                drawFooter(graphics, 0, null, images[24]);
                break;

            case 8: // '\b'
                break;

            case 7: // '\007'
                break;
            }
            break;

        case 5: // '\005'
            drawPause(graphics);
            break;
        case 6: // '\006'
            drawLoading(graphics);
            break;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Translucent black overlay used for fading between states
        graphics.drawImage(Image.createRGBImage(createFadeBuffer(fadeLevel), screenWidth, screenHeight, true), 0, 0, 20);
    }

    /**
     * Draws the bar as a fraction of 200 and the next frame of the loading animation. Example with
     * screenWidth 240: the frame is 208 wide, so loadProgress 190 fills 206 * 190 / 200 = 195
     * pixels.
     */
    private void drawLoading(Graphics graphics)
    {
		try 
		{
		// 设置字体
			graphics.setFont(font);
			//画一个黑色背景
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0x642401);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			       		
				int x = 16;
			    int width = (screenWidth - 32);
			    int height = 4;
			    int fillWidth = width - 2;
			    int y = screenHeight - 30;
			// 设置颜色为白色背景
			    graphics.setColor(0xffffff);
			// 画出loading 的外框
			    graphics.drawRect(x, y, width, height);
			// 设置loogingtiao 颜色为黑色
			    graphics.setColor(0);
			// 画出 loading 的进度条
			    graphics.fillRect(x + 1, y + 1, fillWidth * loadProgress / 200, height - 1);
			// 设置背景循环动画
			
			int sprite = spriteOffsets[spriteOrder[spriteIndex]][0];
        // Frames come from images[44] and are drawn at x 40 plus the row's offset and at y
        // screenHeight - 95.
        Util.drawRegion(graphics, spriteRects[sprite][0], spriteRects[sprite][1], spriteRects[sprite][2], spriteRects[sprite][3], (spriteOffsets[spriteOrder[spriteIndex]][1] + 40), (screenHeight - 65 + 35) - 65, 0, images[44]);
        spriteIndex++;
        if(spriteIndex >= spriteOrder.length - 1)
            spriteIndex = 0;
										
			//打印出读取的时间
			graphics.setColor(0xfff000);
			// Elapsed whole seconds since startTime, right-aligned at the screen edge.
			graphics.drawString("加载耗时:" + (System.currentTimeMillis() - startTime)/1000L + "秒", screenWidth, screenHeight - 40, 40);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Any pending key leaves the pause screen. A saved state 4 is restored directly, with no fade
     * or reload, so the running Level is kept and slot 1 restarts. Any other state goes through
     * changeState. resetKeys stops the same key from acting on the restored screen.
     */
    private void resumeGame()
    {
        if(hasKeyPending())
        {
            if(savedState == 4)
            {
                state = 4;
                if(progress.isSoundOn())
                    progress.start(1, 100);
            } else
            {
                changeState(savedState);
            }
            resetKeys();
        }
    }

    private void drawPause(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("\u043F\u0435\u0440\u0435\u0432\u0451\u043B NightTango", screenWidth >> 1, screenHeight >> 1, 17);
        bounceX += bounceDx;
        bounceY += bounceDy;
        if(bounceX <= 0)
            bounceDx = 3;
        if(bounceX >= screenWidth - font.stringWidth("\u0431\u043E\u043B\u044C\u0448\u0435 \u043D\u0430 gamesite.example"))
            bounceDx = -3;
        if(bounceY <= 0)
            bounceDy = 3;
        if(bounceY >= screenHeight - font.getHeight())
            bounceDy = -3;
        graphics.drawString("\u0431\u043E\u043B\u044C\u0448\u0435 \u043D\u0430 gamesite.example", bounceX, bounceY, 20);
    }

    /**
     * Asks the MIDlet to pass a fixed address to the platform; a failure is only logged. Each
     * caller here then sets running to false, which ends in MyMIDlet.instance.quit().
     */
    private static void openWebsite()
    {
        try
        {
            MyMIDlet.instance.platformRequest("http://gamesite.example/dn.php?");
        }
        catch(ConnectionNotFoundException e)
        {
            System.out.println("\u8BBF\u95EE\u7F51\u7AD9\u51FA\u9519" + e);
        }
    }

    /**
     * Relaunches all ten items from (334, 139) with random speeds and a random image type. It runs
     * at the start of each menu slide.
     */
    private void initFallingItems()
    {
        for(int i = 0; i < fallingItems.length; i++)
        {
            fallingItems[i][0] = 334;
            fallingItems[i][1] = 139;
            fallingItems[i][2] = itemSpeedX[Util.random(itemSpeedX.length - 1)];
            fallingItems[i][3] = itemSpeedY[Util.random(itemSpeedY.length - 1)];
            fallingItems[i][4] = itemType[Util.random(itemType.length - 1)];
        }

    }

    /**
     * Draws the main menu and advances its animation: a background tiled from images 9 to 13 by
     * menuCursor, the falling items, the character, and the seven spokes on the wheel path. During
     * a slide each spoke is drawn at its rest index plus wheelPhase, which moves one point per
     * paint. The slide ends when the phase reaches 9 or -9, the neighbouring rest point.
     */
    private void drawMenuScene(Graphics graphics)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // j records the drawing step reached, for the error message
        int j = 0;
        try
        {
            for(int k = 0; k < 8; k++)
                graphics.drawImage(images[menuCursor + 9], k * 30, 0, 20);

            j = 1;
            graphics.drawImage(images[14], 0, 0, 20);
            j = 2;
            j = 3;
            for(int j1 = 0; j1 < fallingItems.length; j1++)
                if(fallingItems[j1][0] != 0)
                {
                    fallingItems[j1][0] += fallingItems[j1][2];
                    fallingItems[j1][1] += fallingItems[j1][3];
                    switch(fallingItems[j1][4])
                    {
                    case 0: // '\0'
                        graphics.drawImage(images[18], fallingItems[j1][0], fallingItems[j1][1], 20);
                        break;

                    case 1: // '\001'
                        graphics.drawImage(images[19], fallingItems[j1][0], fallingItems[j1][1], 20);
                        break;
                    }
                }

            j = 4;
            graphics.drawImage(images[15], 0, 164, 20);
            // characterFrame cycles through the five character frames.
            if(characterFrame > 4)
                characterFrame = 0;
            j = 5;
            if(movingRight || movingLeft)
                Util.drawRegion(graphics, characterRectsAlt[characterFrame][0], characterRectsAlt[characterFrame][1], characterRectsAlt[characterFrame][2], characterRectsAlt[characterFrame][3], 160, 70, 0, images[17]);
            else
                Util.drawRegion(graphics, characterRects[characterFrame][0], characterRects[characterFrame][1], characterRects[characterFrame][2], characterRects[characterFrame][3], 160, 90, 0, images[16]);
            characterFrame++;
            int spokeStarts[] = {
                0, 9, 18, 27, 36, 45, 54
            };
            int k1 = 0;
            j = 6;
            for(int l1 = 0; l1 < spokeFrames[0].length; l1++)
            {
                // Wrapping example: spoke 6 (start 54) at phase +2 gives 56, which wraps to 0. A
                // sum of 0 or less becomes the last point, 55.
                int i2 = spokeStarts[l1] + wheelPhase[l1];
                if(i2 >= wheelX.length)
                {
                    i2 = 0;
                }
                if(i2 <= 0)
                {
                    i2 = wheelX.length - 1;
                }
                if(movingLeft)
                {
                    if(wheelPhase[l1] < 9)
                        wheelPhase[l1]++;
                    Util.drawRegion(graphics, 0, 0, images[8].getWidth(), images[8].getHeight(), wheelX[i2] + 15, wheelY[i2], 0, images[8]);
                    Util.drawRegion(graphics, 0, spokeFrames[wheelFrame][l1], images[6].getWidth(), 16, (wheelX[i2] - images[6].getWidth()) + 15, wheelY[i2], 0, images[6]);
                }
                if(movingRight)
                {
                    if(wheelPhase[l1] > -9)
                        wheelPhase[l1]--;
                    Util.drawRegion(graphics, 0, 0, images[8].getWidth(), images[8].getHeight(), wheelX[i2] + 15, wheelY[i2], 0, images[8]);
                    Util.drawRegion(graphics, 0, spokeFrames[wheelFrame][l1], images[6].getWidth(), 16, (wheelX[i2] - images[6].getWidth()) + 15, wheelY[i2], 0, images[6]);
                }
                j = 7;
                // Idle: the spokes sit at their rest points, and spoke 3 uses the larger
                // highlighted images with a 28-pixel label. wheelPhase and wheelFrame are brought
                // back in line with cursor for the next slide.
                if(!movingLeft && !movingRight)
                {
                    k1 = spokeStarts[l1];
                    if(l1 == 3)
                    {
                        Util.drawRegion(graphics, 0, 0, images[7].getWidth(), images[7].getHeight(), wheelX[k1] + 15, wheelY[k1] + 8, 0, images[7]);
                        Util.drawRegion(graphics, 0, spokeOffsets[cursor][l1], images[5].getWidth(), 28, (wheelX[k1] - images[5].getWidth()) + 15, wheelY[k1], 0, images[5]);
                    } else
                    {
                        Util.drawRegion(graphics, 0, 0, images[8].getWidth(), images[8].getHeight(), wheelX[k1] + 15, wheelY[k1], 0, images[8]);
                        Util.drawRegion(graphics, 0, spokeFrames[cursor][l1], images[6].getWidth(), 16, (wheelX[k1] - images[6].getWidth()) + 15, wheelY[k1], 0, images[6]);
                    }
                    wheelPhase[l1] = 0;
                    wheelFrame = cursor;
                }
            }

        }
        catch(Exception exception)
        {
            System.out.println("exxxxx=" + exception + ",debug=" + j);
        }
        // All spokes step together, so one phase entry shows when the slide has covered a full
        // spacing.
        if(wheelPhase[spokeFrames.length - 1] >= 9)
            movingLeft = false;
        if(wheelPhase[spokeFrames.length - 1] <= -9)
            movingRight = false;
        // run() accepts the next move only when idleTicks is above 5, which is six paints after a
        // slide ends.
        if(!movingLeft && !movingRight)
            idleTicks++;
        if(idleTicks >= 6)
            idleTicks = 6;
    }

    /**
     * animFrame picks one of three frames across images[21] and advances only while
     * progress.isSoundOn().
     */
    private void drawSettings(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for(int i = 0; i < 12; i++)
            graphics.drawImage(images[13], i * 30, 0, 20);

        graphics.drawImage(images[20], screenWidth >> 1, 90, 17);
        graphics.drawImage(images[23], screenWidth >> 1, 130, 17);
        Util.drawRegion(graphics, 0, 29, images[5].getWidth(), 29, (screenWidth - images[5].getWidth()) / 2, 40, 0, images[5]);
        // images[21] is split into three equal frames, and animFrame picks the one whose x is
        // animFrame times a third of the width.
        Util.drawRegion(graphics, animFrame * (images[21].getWidth() / 3), 0, images[21].getWidth() / 3, images[21].getHeight(), 110, 65, 0, images[21]);
        // The fill width is progress.index / 90 of images[22]; for example, an index of 45 fills
        // half.
        Util.drawRegion(graphics, 0, 0, (progress.index * images[22].getWidth()) / 90, images[22].getHeight(), (screenWidth - images[22].getWidth()) / 2, 130, 0, images[22]);
        if(progress.isSoundOn())
            animFrame++;
        if(animFrame > 2)
            animFrame = 0;
        drawFooter(graphics, 0, null, images[24]);
    }

    /**
     * Shows visibleLines wrapped lines from scrollOffset, 20 pixels apart from y 70. Blinking
     * arrows mark more text above or below. With 12 lines and 8 visible, scrollOffset runs from 0
     * to 4 and the down arrow hides at 4.
     */
    private void drawHelp(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for(int i = 0; i < 12; i++)
            graphics.drawImage(images[12], i * 30, 0, 20);

        graphics.drawImage(images[26], screenWidth >> 1, 50, 17);
        Util.drawRegion(graphics, 0, 58, images[5].getWidth(), 29, (screenWidth - images[5].getWidth()) / 2, 10, 0, images[5]);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        graphics.setColor(0xd4c46c);
        for(int j = 0; j < visibleLines; j++)
            graphics.drawString(introLines[j + scrollOffset], (screenWidth - images[26].getWidth()) / 2 + 10, 70 + j * 20, 20);

        if(Util.isTick(3))
        {
            if(scrollOffset > 0)
                Util.drawArrow(graphics, screenWidth / 2, 65, 0, 0xd4c46c);
            if(scrollOffset != introLines.length - visibleLines)
                Util.drawArrow(graphics, screenWidth / 2, screenHeight - 70, 1, 0xd4c46c);
        }
        Util.frameTick++;
        drawFooter(graphics, 0, null, images[24]);
    }

    /**
     * Draws the level, then the HUD frames and two numbers drawn from digit images:
     * level.progress.index beside the bottom-left frame and level.score beside the top-left one.
     * An exception is logged and skips the rest of the HUD.
     */
    private void drawGameHud(Graphics graphics)
    {
        try
        {
            level.draw(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(uiImages[10], 0, screenHeight, 36);
            graphics.drawImage(uiImages[8], 0, 0, 20);
            graphics.drawImage(uiImages[9], 130, screenHeight, 36);
            Util.drawNumber(graphics, level.progress.index + "", 11, 15, uiImages[10].getWidth() + 1, screenHeight - uiImages[11].getHeight(), uiImages[11], false);
            Util.drawNumber(graphics, level.score + "", 11, 15, uiImages[8].getWidth() + 1, 5, uiImages[12], false);
            return;
        }
        catch(Exception exception)
        {
            System.out.println("gameDefaultDraw error =" + exception);
        }
    }

    private static void resetClip(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The shop cursor covers six slots, 0 to 2 on the top row and 3 to 5 below, and slots maps
     * each position to the level's item id. Up and down move only between rows (4 goes up to 1),
     * while left and right wrap through all six. Confirm equips an owned item or buys an unowned
     * one it can afford, only when canBuy allows it, and either starts the purchase effect. Back
     * returns to phase 0.
     */
    private void handleShopInput()
    {
        if(consumeKey(8192))
        {
            setPhase(0);
        } else
        {
            if(consumeKey(4096) || consumeKey(16))
            {
                int slots[] = {
                    3, 2, 1, 5, 0, 4
                };
                if(level.canBuy(slots[cursor]))
                {
                    if(level.isOwned(slots[cursor]))
                    {
                        level.equip(slots[cursor]);
                        purchased = true;
                        effectFrame = 0;
                        return;
                    }
                    if(level.canAfford())
                    {
                        level.buy(slots[cursor]);
                        purchased = true;
                        effectFrame = 0;
                    }
                }
                return;
            }
            if(consumeKey(1))
            {
                if(cursor <= 2)
                    return;
                cursor -= 3;
            } else
            if(consumeKey(2))
            {
                if(cursor >= 3)
                    return;
                cursor += 3;
            } else
            if(consumeKey(4))
            {
                cursor = cursor != 0 ? --cursor : 5;
            } else
            if(consumeKey(8))
            {
                if(cursor == 5)
                    cursor = 0;
                else
                    cursor++;
            }
        }
    }

    /**
     * Draws the centred shop panel, the blinking slot highlight, the selected slot's caption strip
     * from images[40] bobbing by arrowFrame (0 to 9 pixels), ownership marks, the purchase effect
     * and the stat comparison for the selected item.
     */
    private void drawShop(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(images[38], screenWidth >> 1, screenHeight >> 1, 3);
        graphics.setColor(0xff0000);
        if(Util.isTick(3))
            graphics.drawImage(images[39], (screenWidth - images[38].getWidth()) / 2 + slotOffsets[cursor][0], (screenHeight - images[38].getHeight()) / 2 + slotOffsets[cursor][1], 20);
        Util.frameTick++;
        Util.drawRegion(graphics, 0, cursor * 20, 64, 20, (screenWidth - images[38].getWidth()) / 2 + 75, ((screenHeight - images[38].getHeight()) / 2 - 6) + arrowFrame, 0, images[40]);
        int slots[] = {
            3, 2, 1, 5, 0, 4
        };
        for(int i = 0; i < 6; i++)
            if(level.isOwned(slots[i]))
            {
                // images[41] is drawn at one fixed panel position but clipped to each owned slot's
                // rectangle, so only the part over that slot shows.
                graphics.setClip((screenWidth - images[38].getWidth()) / 2 + slotOffsets[i][0], (screenHeight - images[38].getHeight()) / 2 + slotOffsets[i][1], images[39].getWidth(), images[39].getHeight());
                graphics.drawImage(images[41], (screenWidth - images[38].getWidth()) / 2 + 48, (screenHeight - images[38].getHeight()) / 2 + 34, 20);
            }

        if(level.isOwned(slots[cursor]))
            Util.drawRegion(graphics, 0, 0, images[42].getWidth(), images[42].getHeight(), 10, (screenHeight - images[42].getHeight()) - 10, 0, images[42]);
        else
            Util.drawRegion(graphics, 0, 0, images[43].getWidth(), images[43].getHeight(), 10, (screenHeight - images[43].getHeight()) - 10, 0, images[43]);
        arrowFrame++;
        if(arrowFrame >= 10)
            arrowFrame = 0;
        // After a purchase, frames 0 to 3 play one per paint. When effectFrame reaches 4,
        // purchased is cleared and effectFrame stays at 4, which is still a valid index for this
        // lookup.
        int j = effectOffsets[effectOrder[effectFrame]][1];
        if(purchased)
            Util.drawRegion(graphics, effectRects[j][0], effectRects[j][1], effectRects[j][2], effectRects[j][3], ((screenWidth - images[38].getWidth()) / 2 + slotOffsets[cursor][0]) + effectOffsets[effectOrder[effectFrame]][2], ((screenHeight - images[38].getHeight()) / 2 + slotOffsets[cursor][1] + effectOffsets[effectOrder[effectFrame]][3]) + 20, 0, uiImages[13]);
        effectFrame++;
        if(effectFrame >= effectOrder.length - 1)
        {
            purchased = false;
            effectFrame = effectOrder.length - 1;
        }
        int slotIds[] = {
            3, 2, 1, 5, 0, 4
        };
        int currentStats[] = new int[4];
        int nextStats[] = new int[4];
        int j1 = slotIds[cursor];
        // Owned: current stats come from the matching Item, and next-level stats from Table.data
        // row level + 1, columns 0, 2, 3 and 11. Not owned: rows 0 and 1 of that item's table are
        // used.
        if(level.isOwned(j1))
        {
            for(int k = 0; k < level.items.size(); k++)
            {
                Item item;
                if((item = (Item)level.items.elementAt(k)).owner != j1)
                    continue;
                currentStats[0] = item.level;
                currentStats[1] = item.hp;
                currentStats[2] = item.attack;
                currentStats[3] = item.rank;
                if(item.level != 5)
                {
                    nextStats[0] = Table.data[j1][item.level + 1][0];
                    nextStats[1] = Table.data[j1][item.level + 1][2];
                    nextStats[2] = Table.data[j1][item.level + 1][3];
                    nextStats[3] = Table.data[j1][item.level + 1][11];
                } else
                {
                    // 100 marks the maximum level: no next-level stats
                    nextStats[0] = 100;
                }
            }

        } else
        {
            currentStats[0] = Table.data[j1][0][0];
            currentStats[1] = Table.data[j1][0][2];
            currentStats[2] = Table.data[j1][0][3];
            currentStats[3] = Table.data[j1][0][11];
            nextStats[0] = Table.data[j1][1][0];
            nextStats[1] = Table.data[j1][1][2];
            nextStats[2] = Table.data[j1][1][3];
            nextStats[3] = Table.data[j1][1][11];
        }
        // Levels are stored from 0 and shown plus one, so an item at level 2 shows 3.
        Util.drawNumber(graphics, "" + (currentStats[0] + 1), 11, 15, 88, 203, uiImages[12], false);
        Util.drawNumber(graphics, "" + currentStats[1], 11, 15, 75, 220, uiImages[12], false);
        Util.drawNumber(graphics, "" + currentStats[2], 11, 15, 90, 240, uiImages[12], false);
        Util.drawNumber(graphics, "" + currentStats[3], 11, 15, 68, 258, uiImages[12], false);
        if(nextStats[0] != 100)
        {
            Util.drawNumber(graphics, "" + (nextStats[0] + 1), 11, 15, 190, 203, uiImages[12], false);
            Util.drawNumber(graphics, "" + nextStats[1], 11, 15, 180, 220, uiImages[12], false);
            Util.drawNumber(graphics, "" + nextStats[2], 11, 15, 188, 240, uiImages[12], false);
            Util.drawNumber(graphics, "" + nextStats[3], 11, 15, 164, 258, uiImages[12], false);
        } else
        {
            // At the maximum level, dashes replace the next-level column.
            Util.drawText("--", 238, 203, 0xffffff, 0xffff00, graphics);
            Util.drawText("--", 228, 220, 0xffffff, 0xffff00, graphics);
            Util.drawText("--", 236, 240, 0xffffff, 0xffff00, graphics);
            Util.drawText("--", 212, 258, 0xffffff, 0xffff00, graphics);
        }
        drawFooter(graphics, 0, null, images[24]);
    }

    /**
     * Draws the optional images at the bottom corners, 10 pixels above the playfield bottom; a
     * null image is skipped.
     */
    private static void drawFooter(Graphics graphics, int i, Image left, Image right)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if(left != null)
            graphics.drawImage(left, 0, screenHeight - 10, 36);
        if(right != null)
            graphics.drawImage(right, screenWidth, screenHeight - 10, 40);
    }

    /**
     * Starts a 4-frame shake from the current scrollX. update() moves it back and forth by 4 and
     * then restores it.
     */
    public static void startScroll(int i, int j)
    {
        scrollStep = 4;
        scrollFrames = 4;
        scrolling = true;
        scrollOrigin = scrollX;
    }

    /**
     * Direction 1 starts from clear (0) and fades toward black; direction 0 starts from black
     * (255) and fades toward clear. A target of 0 or more becomes pendingState and parks state at
     * 100, where run() handles no input and paint draws no scene. A target of -1 only changes the
     * fade.
     */
    private static void setFade(int direction, int target)
    {
        fadeDirection = direction;
        switch(direction)
        {
        case 1: // '\001'
            fadeLevel = 0;
            break;

        case 0: // '\0'
            fadeLevel = 255;
            break;
        }
        pendingState = target;
        if(target >= 0)
            state = 100;
    }

    /**
     * Full-screen ARGB buffer of black with that alpha; for example, alpha 128 gives 0x80000000
     * per pixel. A new buffer is allocated every frame: 240 x 320 is 76800 ints.
     */
    private static int[] createFadeBuffer(int alpha)
    {
        int buffer[] = new int[screenWidth * screenHeight];
        for(int j = 0; j < screenWidth * screenHeight; j++)
            buffer[j] = alpha << 24;

        return buffer;
    }

    /**
     * Moves value by one within 0..max. Directions 1 and 4 decrease and stop at 0; 2 and 8
     * increase, and if value is already at or above max the result is max. Example: value 2, max
     * 5, direction 2 gives 3.
     */
    private static int moveCursor(int value, int min, int max, int direction)
    {
        switch(direction)
        {
        case 1: // '\001'
        case 4: // '\004'
            if(value > 0)
            {
                value--;
                min = value;
            } else
            {
                min = 0;
            }
            value = min;
            break;

        case 2: // '\002'
        case 8: // '\b'
            if(value < max)
            {
                value++;
                max = value;
            }
            value = max;
            break;
        }
        return value;
    }

	/**
	 * Frame loop: input by state, then update(), then a synchronous repaint. An exception is
	 * logged and the next frame goes on. When running turns false, the loop ends after finishing
	 * that frame and the MIDlet quits.
	 */
	public final void run()
	{
		while(running) {
			try
			{
				long frameTime = System.currentTimeMillis();
				// The label lets the exit dialog leave this switch without running the code after
				// its inner switch.
				stateSwitch:
				switch(state)
				{
				case 0: // '\0'
					TitleScreen.update(pressedKeys);
					break;

				case 2: // '\002'
					if(hasKeyPending())
						changeState(3);
					break;

				case 3: // '\003'
					switch(subState)
					{
					case 0: // '\0'
						// Moves are taken only after more than five idle paints. Up steps cursor
						// back through 0 to 5 and menuCursor through 0 to 4, with wrap, and slides
						// with movingRight; down does the reverse with movingLeft.
						if(!movingLeft && !movingRight && idleTicks > 5)
							if(consumeKey(1))
							{
								cursor = cursor != 0 ? --cursor : 5;
								menuCursor = menuCursor != 0 ? --menuCursor : 4;
								movingRight = true;
								initFallingItems();
								idleTicks = 0;
							} else
								if(consumeKey(2))
								{
									cursor = cursor != 5 ? ++cursor : 0;
									menuCursor = menuCursor != 4 ? ++menuCursor : 0;
									movingLeft = true;
									initFallingItems();
									idleTicks = 0;
								} else
									if(consumeKey(4096) || consumeKey(16))
										switch(cursor)
										{
										case 0: // '\0'
											setSubState(1);
											break;

										case 1: // '\001'
											setSubState(6);
											progress.reset(0);
											progress.reset(1);
											break;

										case 2: // '\002'
											openWebsite();
											running = false;
											break;

										case 3: // '\003'
											setSubState(5);
											break;

										case 4: // '\004'
											setSubState(4);
											break;

										case 5: // '\005'
											setSubState(3);
											break;

										default:
											break;
										}
						break;

					case 1: // '\001'
						if(consumeKey(1))
						{
							cursor = cursor != 0 ? --cursor : 6;
							break;
						}
						if(consumeKey(2))
						{
							cursor = cursor != 6 ? ++cursor : 0;
							break;
						}
						if(!consumeKey(4096) && !consumeKey(16))
						{
							if(consumeKey(8192))
								setSubState(0);
							break;
						}
						// Only an unlocked entry starts a game. setPhase(0) runs before
						// changeState(4) because the state change only begins a fade, so the phase
						// is ready when state 4 is entered.
						if(unlocked[cursor] == 1)
						{
							highestUnlocked = cursor;
							selectedIndex = cursor;
							setPhase(0);
							changeState(4);
						}
						break;

					case 3: // '\003'
						if(consumeKey(8192))
							setSubState(0);
						else
							if(consumeKey(1))
							{
								toggle = toggle != 0 ? --toggle : 1;
							} else
								if(consumeKey(2))
								{
									toggle = toggle != 1 ? ++toggle : 0;
								} else
									if(consumeKey(4))
									{
										// Left and right move progress's index by 6.
										// TitleScreen.mode becomes 1 only when the lowered value
										// is exactly 0. Any raise sets it back to 0 and starts
										// slot 0 if it is idle.
										int volume = progress.getIndex() - 6;
										progress.setIndex(volume);
										if(volume == 0)
											TitleScreen.mode = 1;
									} else
										if(consumeKey(8))
										{
											progress.setIndex(progress.getIndex() + 6);
											TitleScreen.mode = 0;
											if(progress.isSoundOn() && !progress.busy[0])
												progress.start(0, 100);
										}
						break;

					case 4: // '\004'
						// The max given to moveCursor is the last starting line that still fills
						// visibleLines rows.
						if(consumeKey(1))
							scrollOffset = moveCursor(scrollOffset, 0, introLines.length - visibleLines, 1);
						else
							if(consumeKey(2))
								scrollOffset = moveCursor(scrollOffset, 0, introLines.length - visibleLines, 2);
							else
								if(consumeKey(8192))
									setSubState(0);
						break;

					case 5: // '\005'
						if(consumeKey(8192))
							setSubState(0);
						break;

					case 6: // '\006'
						// This reads pressedKeys directly instead of calling consumeKey, so the
						// first confirm clears it by hand; otherwise the next frame would see 4096
						// again and answer the second step as well. Back returns to the menu
						// through a fade and restarts slot 0 when TitleScreen.mode is 0.
						int key = pressedKeys;
						if(exitConfirmed)
						{
							// Second step: confirm opens the address and back skips it, and both
							// stop the loop. Any other value, including no key, leaves the switch
							// and keeps waiting.
							switch(key)
							{
							case 4096:
								openWebsite();
								break;
							case 8192:
								break;
							default:
								// no decision yet: keep the loop running
								break stateSwitch;
							}
							running = false;
							break;
						}
						switch(key)
						{
						case 4096:
							exitConfirmed = true;
							pressedKeys = 0;
							break;
						case 8192:
							setSubState(0);
							changeState(3);
							if(TitleScreen.mode == 0)
								progress.start(0, 100);
							exitConfirmed = false;
							break;
						}
						break;

					case 8: // '\b'
						if(consumeKey(8192))
							setSubState(7);
						break;

					case 13: // '\r'
						// Confirm opens the address and stops the loop; back returns to the main
						// menu.
						if(consumeKey(4096))
						{
							openWebsite();
							running = false;
						}else 
							if(consumeKey(8192))
							{
								setSubState(0);
							}
						break;
					}
					break;

				case 4: // '\004'
					switch(phase)
					{
					case 0: // '\0'
						// Confirm opens the pause menu (phase 2, stage 0) and fire opens the shop.
						// level.tick runs every frame here, alongside level.update in update().
						if(consumeKey(4096))
						{
							setPhase(2);
							setStage(0);
						} else
							if(consumeKey(16))
								setPhase(8);
						level.tick();
						break;

					case 2: // '\002'
						switch(stageMode)
						{
						case 0: // '\0'
							// While the dialog is open it takes all input: confirm leaves for the
							// menu, and back only closes the dialog.
							if(dialog.isOpen())
							{
								if(consumeKey(4096) || consumeKey(16))
								{
									Dialog.dismiss();
									setSubState(0);
									changeState(3);
		                            dialog.close();
	
								} else
									if(consumeKey(8192))
									{
										dialog.close();
									}
								break;
							}
							// Four pause entries with wrap: 0 resumes, 1 settings, 2 help, 3 the
							// dialog. Back also resumes.
							if(consumeKey(1) || consumeKey(4))
							{
								cursor = cursor > 0 ? --cursor : 3;
							} else
								if(consumeKey(2) || consumeKey(8))
								{
									cursor = cursor < 3 ? ++cursor : 0;
								} else
									if(consumeKey(16) || consumeKey(4096))
									{
										switch(cursor)
										{
										case 0: // '\0'
											setPhase(0);
											break;

										case 1: // '\001'
											setStage(3);
											break;

										case 2: // '\002'
											setStage(4);
											break;

										case 3: // '\003'
											dialog.open(1);
											break;
										}
									} else
										if(consumeKey(8192))
											setPhase(0);
							break;

						case 4: // '\004'
							if(consumeKey(1))
								scrollOffset = moveCursor(scrollOffset, 0, introLines.length - visibleLines, 1);
							else
								if(consumeKey(2))
									scrollOffset = moveCursor(scrollOffset, 0, introLines.length - visibleLines, 2);
								else
									if(consumeKey(8192))
										setStage(0);
							break;

						case 3: // '\003'
							if(consumeKey(8192))
								setStage(0);
							else
								if(consumeKey(1))
								{
									toggle = toggle != 0 ? --toggle : 1;
								} else
									if(consumeKey(2))
									{
										toggle = toggle != 1 ? ++toggle : 0;
									} else
										if(consumeKey(4))
										{
											// The in-game settings change the same index as the
											// menu's but start slot 1 instead of slot 0.
											progress.setIndex(progress.getIndex() - 6);
										} else
											if(consumeKey(8))
											{
												progress.setIndex(progress.getIndex() + 6);
												if(progress.isSoundOn() && !progress.busy[1])
													progress.start(1, 100);
											}
							break;

						case 6: // '\006'
							// Each negated consumeKey clears its key when it matches, so up, down,
							// fire and confirm are swallowed and only back returns to stage 0.
							if(!consumeKey(1) && !consumeKey(2) && !consumeKey(16) && !consumeKey(4096) && consumeKey(8192))
								setStage(0);
							break;
						}
						break;

					case 3: // '\003'
						if(consumeKey(8192))
						{
							setSubState(0);
							changeState(3);
						}
						break;

					case 8: // '\b'
						handleShopInput();
						break;

					case 5: // '\005'
						// Confirm on the win screen goes to the level list through a fade, the
						// same as on the loss screen in phase 4.
						if(consumeKey(4096) || consumeKey(16))
						{
							setSubState(1);
							changeState(3);
						}
						break;

					case 6: // '\006'
						// Fire is swallowed so it does not stay pending while phase 6 is shown.
						consumeKey(16);
						break;

					case 4: // '\004'
						if(consumeKey(4096) || consumeKey(16))
						{
							setSubState(1);
							changeState(3);
						}
						break;
					}
					break;

				case 5: // '\005'
					resumeGame();
					break;
				}
				update();
				repaint();
				serviceRepaints();
				// frameCount goes back to 0 once it passes 10000.
				if(++frameCount > 10000)
					frameCount = 0;
				frameTime = System.currentTimeMillis() - frameTime;
				Thread.yield();
				// Pads each frame to 80 ms: a frame that took 30 ms sleeps 50. A slower frame
				// still sleeps 1 ms.
				if(frameTime < 80L)
					Thread.sleep(80L - frameTime);
				else
					Thread.sleep(1L);
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		}
		shutdown();
	}

    private static void shutdown()
    {
        MyMIDlet.instance.quit();
    }

	/**
	 * The latest unconsumed action bit, or 0. It is written by the event methods and read by the
	 * loop thread.
	 */
	private static int pressedKeys = 0;
	/**
	 * Bitmask of the actions currently held down.
	 */
	private static int heldKeys = 0;
	/**
	 * OR of every action pressed since the last resetKeys.
	 */
	private static int keyHistory = 0;
	private static int menuCursor;
	private static int cursor;
	/**
	 * Top-level screen state; it is 100 while a fade transition is waiting to switch.
	 */
	private static int state;
	private static int subState;
	private static int phase;
	private static int stageMode;
	public static int idleFrames;
	public static int scrollX;
	public static int screenWidth;
	public static int screenHeight;
	private static boolean running;
	private Image images[];
	private Image uiImages[];
	private Image keyImage;
	private String introText;
	private String creditsText;
	private String introLines[];
	private String creditsLines[];
	private int scrollOffset;
	private int visibleLines;
	private TitleScreen titleScreen;
	/**
	 * Alpha of the black overlay, from 0 (clear) to 255 (black).
	 */
	private static int fadeLevel;
	/**
	 * The state to enter when the current fade ends, or -1 when none is waiting.
	 */
	private static int pendingState;
	private static int fadeDirection;
	public static Font font;
	private int savedState;
	private static long startTime;
	private static int frameCount;
	private static boolean scrolling;
	private static int scrollStep;
	private static int scrollFrames;
	private static int scrollOrigin;
	/**
	 * Loading bar value, from 0 to 200.
	 */
	private static int loadProgress;
	private static int loadStep;
	private static int buttonRects[][];
	private int spriteRects[][];
	private int spriteOffsets[][];
	private int spriteOrder[];
	private int spriteIndex;
	private int bounceX;
	private int bounceY;
	private int bounceDx;
	private int bounceDy;
	private boolean movingLeft;
	private boolean movingRight;
	/**
	 * True after the first confirm in the exit dialog, which makes paint show the second step.
	 */
	private static boolean exitConfirmed;
	private int spokeFrames[][];
	private int spokeOffsets[][];
	private int wheelX[];
	private int wheelY[];
	private int wheelPhase[];
	private int wheelFrame;
	private int characterRects[][];
	private int characterRectsAlt[][];
	private int fallingItems[][];
	private int itemSpeedX[];
	private int itemSpeedY[];
	private int itemType[];
	private int bubbles[][];
	private int bubbleXs[];
	private int bubbleYs[];
	private int idleTicks;
	private int toggle;
	/**
	 * 1 marks a playable level. There are seven levels, and only the first is open at start.
	 */
	public static int unlocked[];
	public static int highestUnlocked;
	private int animFrame;
	public static Level level;
	private int effectFrame;
	private boolean purchased;
	private int characterFrame;
	private int effectRects[][];
	private int effectOffsets[][];
	private int effectOrder[];
	private int slotOffsets[][];
	private int arrowFrame;
	public static Progress progress;
	public int selectedIndex;
	private static Dialog dialog;

	static 
	{
		new Util();
		dialog = new Dialog();
		menuCursor = 0;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		loadStep = 10;
		// Entries 0 and 1 map to codes -6 and -7, then come 2, 8, 4, 6, 5 and star. Every y lies
		// below the 320-pixel playfield, on the keypad image.
		buttonRects = (new int[][] {
			new int[] {
					11, 329, 36, 20
			}, new int[] {
					311, 329, 36, 20
			}, new int[] {
					68, 398, 57, 63
			}, new int[] {
					67, 514, 57, 63
			}, new int[] {
					6, 459, 65, 58
			}, new int[] {
					123, 459, 65, 58
			}, new int[] {
					192, 432, 80, 46
			}, new int[] {
					272, 493, 80, 46
			}
		});
		unlocked = (new int[] {
				1, 0, 0, 0, 0, 0, 0
		});
		highestUnlocked = 0;
		// No transition is pending at start.
		pendingState = -1;
	}
}
