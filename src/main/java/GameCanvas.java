/*
 * Runs the game's fixed-rate loop and moves input and drawing between the handset and the engine.
 * Key callbacks build a static bitmask of held keys, and syncInput copies it into the engine's
 * fields along with the newly pressed bits and a double-press flag. Each pass of run checks the
 * stall timer, asks the engine to update, repaints at once and then waits out the rest of a 66 ms
 * frame. paint either draws the rotation prompt, pausing the engine when the prompt first appears,
 * or lets the engine draw and adds a timed pair of labels on top.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that runs the main loop, translates key events into a
 * key bitmask for the engine, draws the soft-key overlay and shows a
 * reorientation prompt while the handset screen is rotated.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Receives pause and resume, update and paint calls, and has its input fields written by
     * syncInput.
     */
    COD3 engine;

    static int screenHeight;
    static int screenWidth;
    static int halfWidth;
    static int halfHeight;
    /**
     * Left sets 1, right 2, up 4 and down 8. Key codes -6, -7 and -5 set 512, 1024 and 2048.
     * Digits 0 to 9 set bits 12 to 21, pound sets 0x400000 and star sets 0x800000.
     */
    static int keyState = 0; // keys
    /**
     * Value looked up in keyMap or altKeyMap for the held digit, or -1.
     */
    static int mappedKey = -1;
    /**
     * Digit of the last number key pressed; it is reset to -1 by any other key and by a digit
     * release.
     */
    static int mappedDigit = -1;
    static long lastFpsTime = 0L;
    static int fps;
    static int frameCount;
    static boolean useAltKeyMap = false;
    /**
     * lastKeyTime and lastKey hold the previous press, so syncInput can spot a second press within
     * 400 ms.
     */
    static long lastKeyTime;
    static int lastKey;
    static boolean repeatPending = false;
    /**
     * Indexed by digit. Entries of -1, for digits 0 and 5, give no mapped key.
     */
    static int[] keyMap = {-1, 7, 0, 1, 6, -1, 2, 5, 4, 3};
    static int[] altKeyMap = {0, 0, 6, 6, 4, 4, 4, 4, 2, 2};
    static int overlayLeft = -1;
    static int overlayRight = -1;
    /**
     * Counts frames left to show the labels. A value of -1 shows them until replaced, and 0 hides
     * them.
     */
    static int overlayTimer = 0;
    static int overlayFont = 0;
    static int overlayY = 0;
    static int overlayColor = 0xffffff;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static boolean running = true;
    static Thread thread;
    /**
     * The prompt appears when the width reads 320 and ends only when it reads exactly 240.
     */
    static int normalWidth = 240;
    static int rotateWidth = 320;
    static boolean showingRotatePrompt = false;
    static boolean useLargeFont = false;

    // pairs of lines, one pair per language
    String messages[] = {
            "Please Reorientate",
            "Handset Screen",
            "R\u00e9orientez l\u2019\u00e9cran ",
            "s\u2019il vous pla\u00eet",
            "Riposiziona",
            "Schermo",
            "Bitte richte Display",
            "neu aus",
            "Reorienta la pantalla",
            "del m\u00f3vil",
            "Zvolte pros\u00edm jin\u00e9 nastaven\u00ed",
            "obrazovky telefonu"
    };

    /**
     * The value -1 means no tick yet.
     */
    public static long lastTickTime = -1L;
    public static boolean timeoutFlag = false;
    Timer timer = null;
    /**
     * Ticks come every 100 ms, and a gap over 1000 ms between two ticks counts as a stall.
     */
    public static long tickPeriod = 100L;
    public static long timeoutThreshold = 1000L;

    GameCanvas(COD3 engine) {
        this.engine = engine;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The measured size is overwritten, so all layout uses 240 by 320 on any screen, with
        // halves of 120 and 160.
        screenWidth = 240;
        screenHeight = 320;

        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
    }

    protected void paint(Graphics gr) {
        // The flag makes the engine pause only once, when the prompt first appears, rather than on
        // every frame while the width stays 320.
        if (getWidth() == rotateWidth && !showingRotatePrompt) {
            showingRotatePrompt = true;
            hideNotify();
        }

        if (showingRotatePrompt && getWidth() == normalWidth) {
            showingRotatePrompt = false;
        }

        if (showingRotatePrompt) {
            gr.setClip(0, 0, getWidth(), getHeight());
            gr.setColor(0);
            gr.fillRect(0, 0, getWidth(), getHeight());
            gr.setColor(0xFF, 0xFF, 0xFF);

            if (useLargeFont) {
                gr.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                // settings[1] picks the language pair, so it must be 0 to 5 for the six pairs.
                gr.drawString(messages[engine.settings[1] * 2], getWidth() / 2, 20, Graphics.HCENTER);
                gr.drawString(messages[engine.settings[1] * 2 + 1], getWidth() / 2, 40, Graphics.HCENTER);
            } else {
                gr.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // Without a chosen language, all six pairs are stacked 40 px apart: pair i sits at
                // y 5+40i and 20+40i, so the last pair lands at 205 and 220.
                for (int i = 0; i < messages.length / 2; i++) {
                    gr.drawString(messages[i * 2], getWidth() / 2, 5 + i * 2 * 20, Graphics.HCENTER);
                    gr.drawString(messages[i * 2 + 1], getWidth() / 2, 20 + i * 2 * 20, Graphics.HCENTER);
                }
            }
            return;
        }

        // slide the overlay in from the bottom during its last frames
        if (overlayTimer == -1 || overlayTimer > 3)
            overlayY = screenHeight - 14;
        else if (overlayTimer != 0)
            overlayY = screenHeight - 14 + ((4 - overlayTimer) << 2);
        else
            overlayY = screenHeight;

        // The count drops after the position is chosen. On 320 px, counts of 3 and 2 draw at 310
        // and 314, and a frame that starts at 1 is placed at 318 but not drawn, because the count
        // is already 0 at the check below.
        if (overlayTimer > 0)
            overlayTimer--;

        engine.paintGame(gr);

        // Drawn after the engine so the labels sit on top, with the clip reset to the full screen
        // first.
        if (overlayTimer != 0 && overlayY <= screenHeight) {
            gr.setClip(0, 0, screenWidth, screenHeight);
            if (overlayLeft != -1)
                engine.fonts[overlayFont].drawText(gr, overlayLeft, 2, overlayY, Graphics.TOP | Graphics.LEFT);
            if (overlayRight != -1)
                engine.fonts[overlayFont].drawText(gr, overlayRight, screenWidth - 2, overlayY, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * A positive duration counts down one per frame, while -1 keeps the labels until the next
     * call.
     */
    void setOverlay(int left, int right, int duration, int fontId) {
        overlayLeft = left;
        overlayRight = right;
        overlayTimer = duration;
        overlayFont = fontId;
    }

    /**
     * pressed keeps only the bits that are down now but were not at the last call; for example,
     * held 1 then 5 gives pressed 4.
     */
    void syncInput() {
        engine.keys = keyState;
        int pressed = keyState & ~engine.lastKeys;
        engine.keysPressed = pressed;
        engine.lastKeys = keyState;
        engine.mappedKey = mappedKey;
        // 0x3ff000 covers the ten digit bits, so digitKey is set only on the frame a number key
        // goes down.
        if ((pressed & 0x3ff000) != 0) {
            engine.digitKey = mappedDigit;
        } else {
            engine.digitKey = -1;
        }

        if (pressed != 0) {
            // same key pressed again within 400 ms: flag a double press
            if (pressed == lastKey && (System.currentTimeMillis() - lastKeyTime) < 400L) {
                engine.keysPressed |= 0x1000000;
                repeatPending = true;
            } else {
                lastKey = pressed;
            }
            // This is updated on every press, so the 400 ms window always counts from the latest
            // one.
            lastKeyTime = System.currentTimeMillis();
        }

        // After a double press, keys also carries 0x1000000 while exactly the same keys stay held.
        // Any change clears the flag.
        if (repeatPending && engine.keys == lastKey) {
            engine.keys |= 0x1000000;
        } else {
            repeatPending = false;
        }
    }

    void resetInput() {
        keyState = 0;
        mappedKey = -1;
    }

    /**
     * Key events are dropped while the rotation prompt shows.
     */
    protected void keyPressed(int key) {
        if (showingRotatePrompt)
            return;

        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            // Digit n sets bit 12+n. For example, '5' (code 53 minus KEY_NUM0, 48) sets 0x20000
            // and maps to keyMap[5] = -1 or altKeyMap[5] = 4.
            keyState |= (1 << 12) << key - Canvas.KEY_NUM0;
            if (useAltKeyMap)
                mappedKey = altKeyMap[key - Canvas.KEY_NUM0];
            else
                mappedKey = keyMap[key - Canvas.KEY_NUM0];
            mappedDigit = key - Canvas.KEY_NUM0;
            return;
        }
        mappedDigit = -1;
        // Codes -1 to -4 share cases with the Canvas direction constants. Pressing a direction
        // clears its opposite, so left and right, or up and down, are never set together.
        switch (key) {
            case -2:
            case Canvas.DOWN:
                keyState &= ~4;
                keyState |= 8;
                break;

            case -7:
                keyState |= 1024;
                break;
            case -6:
                keyState |= 512;
                break;

            case -5:
                keyState |= 2048;
                break;

            case Canvas.LEFT:
            case -3:
                keyState &= ~2;
                keyState |= 1;
                break;

            case Canvas.RIGHT:
            case -4:
                keyState &= ~1;
                keyState |= 2;
                break;

            case Canvas.KEY_STAR:
                keyState |= 0x800000;
                break;

            case Canvas.KEY_POUND:
                keyState |= 0x400000;
                break;

            case Canvas.UP:
            case -1:
                keyState &= ~8;
                keyState |= 4;
                break;
            default:
                break;
        }
    }

    protected void keyReleased(int key) {
        if (showingRotatePrompt)
            return;

        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            // Releasing one digit clears the mapped values even if another digit is still held.
            keyState &= ~((1 << 12) << key - Canvas.KEY_NUM0);
            mappedKey = -1;
            mappedDigit = -1;
            return;
        }
        switch (key) {
            case -7:
                keyState &= ~1024;
                break;

            case -6:
                keyState &= ~512;
                break;

            case -5:
                keyState &= ~2048;
                break;

            case -2:
            case Canvas.DOWN:
                keyState &= ~8;
                break;

            case Canvas.LEFT:
            case -3:
                keyState &= ~1;
                break;

            case Canvas.RIGHT:
            case -4:
                keyState &= ~2;
                break;

            case Canvas.KEY_STAR:
                keyState &= ~0x800000;
                break;

            case Canvas.KEY_POUND:
                keyState &= ~0x400000;
                break;

            case Canvas.UP:
            case -1:
                keyState &= ~4;
                break;
            default:
                break;
        }
    }

    void collectGarbage() {
        System.gc();
    }

    /**
     * Also called directly when the rotation prompt starts and when the timer reports a stall.
     */
    protected void hideNotify() {
        engine.pause();
    }

    protected void showNotify() {
        engine.resume();
    }

    // detects stalls (e.g. an interruption) by watching the gap between timer ticks
    void startTimer() {
        // The first call creates the repeating timer. Later calls, made once per frame from run,
        // use up a raised stall flag by pausing the engine; for example, a 1500 ms gap between
        // ticks pauses it on the next frame.
        if (timer == null) {
            timeoutFlag = false;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    long current = System.currentTimeMillis();
                    // Seeding with the current time makes the first delta 0.
                    if (lastTickTime == -1L)
                        lastTickTime = current;
                    long delta = current - lastTickTime;
                    if (!timeoutFlag && delta > timeoutThreshold)
                        timeoutFlag = true;
                    lastTickTime = current;
                }
            }, tickPeriod, tickPeriod);
        } else if (timeoutFlag) {
            hideNotify();
            timeoutFlag = false;
        }
    }

    synchronized void awaitLock() {
    }


    static void exitApp() {
        thread = null;
        Application.midlet.notifyDestroyed();
    }

    /**
     * running is checked only after the frame is painted, and a false value ends through exitApp.
     */
    public void run() {
        do {
            {

                startTimer();
                long frameStart = System.currentTimeMillis();
                engine.update();
                repaint();
                serviceRepaints();
                if (!running) {
                    exitApp();
                    break;
                }
                long frameEnd = System.currentTimeMillis();
                // fps gets the number of frames counted since the previous one-second mark.
                if (frameEnd - lastFpsTime >= 1000L) {
                    lastFpsTime = frameEnd;
                    fps = frameCount;
                    frameCount = 0;
                } else {
                    frameCount++;
                }

                long frameTime = frameEnd - frameStart;
                // Caps the loop at one frame per 66 ms; for example, a 20 ms frame waits 46 ms,
                // and slower frames go straight on.
                if (frameTime < 66L)
                    try {
                        synchronized (this) {
                            wait(66L - frameTime);
                        }
                    } catch (Exception _ex) {
                    }
                try {
                    Thread.yield();
                } catch (Exception _ex) {
                }
            }
        } while (running);
    }

}
