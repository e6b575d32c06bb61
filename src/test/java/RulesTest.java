/*
 * Builds a COD3 directly on a headless device with no MIDlet and no loop thread, so each test
 * steps frames itself by calling syncInput or paint, drawing into an offscreen image. Timing
 * checks age the static timestamps lastKeyTime and lastTickTime by subtracting from them, rather
 * than waiting in real time.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of input, overlay, prompt and sound, on an engine of its own: a headless
 * device, no MIDlet and no main loop, so that each syncInput() is a frame.
 */
public class RulesTest {
    static COD3 engine;
    static GameCanvas canvas;
    static Graphics g;

    @BeforeClass
    public static void createEngine() {
        // With no MIDlet class argument, only the device is set up.
        org.microemu.app.Headless.main(new String[]{"--resizableDevice", "240", "320"});
        engine = new COD3();
        canvas = engine.canvas;
        // At 320 by 320 the image fits either screen orientation.
        g = Image.createImage(320, 320).getGraphics();
    }

    @Before
    public void releaseKeys() {
        // Clears keys left over from the previous test before its frame.
        canvas.resetInput();
        canvas.syncInput();
    }

    @Test
    public void timedOverlaySlidesDownOverItsLastThreeFramesAndMinusOneKeepsIt() {
        int[] y = new int[6];
        canvas.setOverlay(0, 2, 5, 0);
        for (int i = 0; i < 6; i++) {
            canvas.paint(g);
            y[i] = GameCanvas.overlayY;
        }
        // The overlay stays at 306 for two frames, then drops 4 pixels a frame until it reaches
        // 320, the screen height.
        assertArrayEquals(new int[]{306, 306, 310, 314, 318, 320}, y);
        canvas.setOverlay(0, 2, -1, 0);
        for (int i = 0; i < 6; i++)
            canvas.paint(g);
        assertEquals(306, GameCanvas.overlayY);
    }

    @Test
    public void rotatedScreenShowsThePromptAndPausesTheGame() {
        org.microemu.app.Headless.main(new String[]{"--resizableDevice", "320", "240"});
        COD3 rotated = new COD3();
        // On a 320 by 240 screen, the first paint shows the prompt and pauses the engine.
        rotated.canvas.paint(g);
        assertTrue(GameCanvas.showingRotatePrompt);
        assertTrue(rotated.paused);
        rotated.canvas.keyPressed(-4);
        // While the prompt is shown, key presses are not recorded.
        assertEquals(0, GameCanvas.keyState);
        canvas.paint(g); // 240 wide again
        assertFalse(GameCanvas.showingRotatePrompt);
    }

    @Test
    public void oppositeDirectionsClearEachOtherAndAReleaseClearsItsBit() {
        canvas.keyPressed(-4);
        canvas.keyPressed(-3);
        // Left (-3) replaces the held right (-4), leaving only bit 1; releasing left then leaves
        // nothing, and right is not restored.
        assertEquals(1, GameCanvas.keyState);
        canvas.keyReleased(-3);
        assertEquals(0, GameCanvas.keyState);
    }

    @Test
    public void sameKeyAgainWithin400msIsADoublePress() {
        canvas.keyPressed(-5);
        canvas.syncInput();
        canvas.keyReleased(-5);
        canvas.syncInput();
        // Backdates the last press by 350 ms, so the second press counts as a double press and
        // adds the 0x1000000 bit.
        GameCanvas.lastKeyTime -= 350;
        canvas.keyPressed(-5);
        canvas.syncInput();
        assertEquals(0x1000000 | 2048, engine.keysPressed);
        canvas.syncInput();
        // The double-press bit stays in keys for as long as the key is held.
        assertEquals(0x1000000 | 2048, engine.keys);
        canvas.keyReleased(-5);
        canvas.syncInput();
        // A gap of 400 ms or more gives a plain press.
        GameCanvas.lastKeyTime -= 400;
        canvas.keyPressed(-5);
        canvas.syncInput();
        assertEquals(2048, engine.keysPressed);
    }

    @Test
    public void digitKeyIsSetOnlyOnTheFrameItIsNewlyPressed() {
        canvas.keyPressed(57);
        canvas.syncInput();
        assertEquals(9, engine.digitKey);
        assertEquals(3, engine.mappedKey);
        canvas.syncInput();
        // digitKey lasts one frame, but mappedKey stays while the key is held.
        assertEquals(-1, engine.digitKey);
        assertEquals(3, engine.mappedKey);
    }

    @Test
    public void tickGapOverTheThresholdPausesOnTheNextStartTimer() throws Exception {
        canvas.startTimer();
        Thread.sleep(3 * GameCanvas.tickPeriod);
        canvas.startTimer();
        assertFalse(engine.paused);
        // Backdating the last tick by twice the threshold stands for a long stall between ticks.
        GameCanvas.lastTickTime -= 2 * GameCanvas.timeoutThreshold;
        Thread.sleep(2 * GameCanvas.tickPeriod);
        canvas.startTimer();
        assertTrue(engine.paused);
        // The pause also clears timeoutFlag.
        assertFalse(GameCanvas.timeoutFlag);
    }

    @Test
    public void switchingSlotsUnloadsTheOneBeforeButNeverCutsOffAPlayingSound() throws Exception {
        SoundPlayer sound = new SoundPlayer();
        // slot 1 is MIDI: MicroEmulator reports STARTED for MIDI players, never for WAV ones
        sound.setSource(new SoundRegistry() {
            String getSoundPath(int idx) {
                return idx == 0 ? "/shot.wav" : "/theme.mid";
            }
        });
        Player[] players = (Player[]) GameTest.field(sound, "players");
        sound.playSound(0);
        assertNotNull(players[0]);
        sound.playSound(1);
        // Playing slot 1 unloads slot 0.
        assertNull(players[0]);
        assertEquals(Player.STARTED, players[1].getState());
        sound.playSound(0);
        // While slot 1 is still started, the request for slot 0 is dropped and slot 1 keeps
        // playing.
        assertNull(players[0]);
        assertEquals(Player.STARTED, players[1].getState());
    }
}
