import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the engine on its first start, shows the engine's
 * canvas and runs the main loop in GameCanvas.thread.
 */
public class Application extends MIDlet {
    static Application midlet;
    COD3 engine;

    protected void startApp() {
        // startApp runs again when the MIDlet resumes; this guard keeps one engine and one loop
        // thread.
        if (engine != null)
            return;

        midlet = this;
        engine = new COD3();
        Display.getDisplay(this).setCurrent(engine.canvas);
        GameCanvas.thread = new Thread(engine.canvas);
        GameCanvas.thread.start();
    }

    protected void pauseApp() {
        // Sets paused and stops all sounds; the next newly pressed key ends the pause.
        engine.pause();
    }

    protected void destroyApp(boolean unconditional) {
        engine.sound.release();
    }
}
