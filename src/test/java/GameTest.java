/*
 * Starts Application once on a headless 240 by 320 MicroEmulator device and drives its live main
 * loop by pressing and releasing keys on the engine's canvas, sleeping so that frames pass before
 * checking engine fields. The SoundPlayer's private music and players fields are read through
 * reflection. Every test shares one engine and one loop thread, so soldier position and the sound
 * setting carry from one test to the next.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What GameCanvas and SoundPlayer do in the running game: Application
 * started on a headless MicroEmulator device, keys pressed on its canvas.
 */
public class GameTest {
    static COD3 engine;

    static COD3 startGame() throws InterruptedException {
        // The last argument names the MIDlet class to start; Application.midlet is read below, so
        // startApp must have run by then.
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "Application"});
        Thread.sleep(500); // showNotify clears the keys once the canvas is shown
        return Application.midlet.engine;
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the owner's own class, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static Player music() throws Exception {
        // A null result is what these tests take as no music playing.
        return (Player) field(engine.sound, "music");
    }

    // holds a key for a few frames, then lets the loop see it released
    static void hold(int key) throws InterruptedException {
        engine.canvas.keyPressed(key);
        Thread.sleep(300);
        engine.canvas.keyReleased(key);
        Thread.sleep(150);
    }

    @BeforeClass
    public static void start() throws InterruptedException {
        engine = startGame();
    }

    @Test
    public void mainLoopUpdatesTheEngineAbout15TimesASecond() throws Exception {
        int y = engine.soldierY;
        // Key -1 moves up 4 pixels a frame, so a drop of at least 8 needs two or more frames
        // within the 300 ms hold.
        hold(-1);
        assertTrue(engine.soldierY <= y - 8);
        Thread.sleep(1100);
        assertTrue("fps " + GameCanvas.fps, GameCanvas.fps > 5 && GameCanvas.fps <= 16);
    }

    @Test
    public void arrowAndDigitKeysMoveTheSoldier() throws Exception {
        int x = engine.soldierX;
        int y = engine.soldierY;
        hold(-4);
        assertTrue(engine.soldierX > x);
        assertEquals(y, engine.soldierY);
        x = engine.soldierX;
        // Key code 57 maps to direction 3, whose steps are +1, +1, so the soldier moves right and
        // down.
        engine.canvas.keyPressed(57);
        Thread.sleep(300);
        assertEquals(3, engine.mappedKey);
        engine.canvas.keyReleased(57);
        assertTrue(engine.soldierX > x && engine.soldierY > y);
    }

    @Test
    public void interruptionPausesAndClearsHeldKeysUntilAKeyIsPressed() throws Exception {
        engine.canvas.keyPressed(-4);
        Thread.sleep(150);
        // The music player must be gone after the pause.
        engine.canvas.hideNotify();
        assertTrue(engine.paused);
        assertNull(music());
        engine.canvas.showNotify();
        assertEquals(0, GameCanvas.keyState);
        // Key 35 is a fresh press, which ends the pause and restarts the theme.
        hold(35);
        assertFalse(engine.paused);
        assertEquals(Player.STARTED, music().getState());
    }

    @Test(timeout = 5000)
    public void fireStartsTheShot() throws Exception {
        // An array, so the anonymous listener can set the flag.
        final boolean[] ended = {false};
        engine.canvas.keyPressed(-5);
        Player shot;
        // Polls until the loop thread has filled sound slot 0; the timeout bounds the wait.
        while ((shot = ((Player[]) field(engine.sound, "players"))[0]) == null)
            Thread.sleep(5);
        shot.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player player, String event, Object data) {
                ended[0] |= event.equals(PlayerListener.END_OF_MEDIA);
            }
        });
        engine.canvas.keyReleased(-5);
        Thread.sleep(1000);
        assertTrue(ended[0]);
    }

    @Test
    public void themeMusicPlaysAndAnIndexPastTheCountIsIgnored() throws Exception {
        Player theme = music();
        assertEquals(Player.STARTED, theme.getState());
        // Index 1 equals the music count of 1, so the current player must stay the same and keep
        // playing.
        engine.sound.playMusic(1);
        assertSame(theme, music());
        assertEquals(Player.STARTED, theme.getState());
    }

    @Test
    public void leftSoftKeyTurnsSoundOff() throws Exception {
        // Key -6 flips settings[0] to 0, so the left overlay shows text 1.
        hold(-6);
        assertEquals(0, engine.settings[0]);
        assertEquals(1, GameCanvas.overlayLeft);
        assertNull(music());
        hold(-5);
        // With sound off, neither firing nor playMusic may create a player.
        engine.sound.playMusic(0);
        assertNull(((Player[]) field(engine.sound, "players"))[0]);
        assertNull(music());
        // The second toggle turns sound back on for the shared engine.
        hold(-6);
        assertEquals(1, engine.settings[0]);
    }
}
