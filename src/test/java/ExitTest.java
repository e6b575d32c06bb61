import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit, in a game of its own: the right soft key ends the loop and the MIDlet.
 */
public class ExitTest {
    @Test
    public void rightSoftKeyEndsTheLoopAndDestroysTheMidlet() throws Exception {
        COD3 engine = GameTest.startGame();
        // The thread is kept before exit so it can still be joined.
        Thread loop = GameCanvas.thread;
        assertNotNull(MIDletBridge.getMIDletContext(Application.midlet));
        engine.canvas.keyPressed(-7);
        // The 2 s limit makes a loop that never stops fail the test instead of hanging it.
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertFalse(GameCanvas.running);
        // A null context means the emulator destroyed the MIDlet.
        assertNull(MIDletBridge.getMIDletContext(Application.midlet));
    }
}
