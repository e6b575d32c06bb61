import javax.microedition.lcdui.Graphics;

/**
 * The game engine that GameCanvas drives: reads the input each frame,
 * moves the soldier, plays the sounds and draws the game.
 */
public class COD3 {
    // text table, drawn by id through GameFont
    static String[] texts = {"Sound on", "Sound off", "Exit", "Paused"};
    // steps of mappedKey: 0 up, then clockwise to 7 up-left
    static int[] stepX = {0, 1, 1, 1, 0, -1, -1, -1};
    /**
     * Index 3 is down-right: stepX 1, stepY 1. The digit key 57 maps to it.
     */
    static int[] stepY = {-1, -1, 0, 1, 1, 1, 0, -1};

    int[] settings = {1, 0}; // sound on, language
    GameFont[] fonts = {new GameFont()};
    int keys;
    int keysPressed;
    int lastKeys;
    int mappedKey = -1;
    int digitKey = -1;
    SoundPlayer sound;
    GameCanvas canvas;
    int soldierX = 114;
    int soldierY = 200;
    boolean paused = false;

    COD3() {
        sound = new SoundPlayer();
        sound.setSource(new SoundRegistry());
        canvas = new GameCanvas(this);
        sound.playMusicLoop(0, -1);
        showSoftKeys();
    }

    void showSoftKeys() {
        // The left label is text 0 or 1 to match the sound setting, and the right label is text 2.
        // The overlay lasts 45 frames, about 3 seconds at 15 frames a second.
        canvas.setOverlay(settings[0] == 1 ? 0 : 1, 2, 45, 0);
    }

    void update() {
        canvas.syncInput();
        if (paused) {
            // any newly pressed key ends the pause
            if (keysPressed != 0) {
                paused = false;
                sound.playMusicLoop(0, -1);
            }
            // Returning here keeps the key that ended the pause from also acting this frame.
            return;
        }

        if ((keysPressed & 512) != 0) {
            settings[0] ^= 1;
            sound.setEnabled(settings[0] == 1);
            sound.playMusicLoop(0, -1); // plays only when sound is on
            showSoftKeys();
        }
        if ((keysPressed & 1024) != 0) {
            // Sounds are released before the loop flag drops, so nothing is left playing after
            // exit.
            sound.release();
            GameCanvas.running = false;
        }
        if ((keysPressed & 2048) != 0 || digitKey == 5)
            sound.playSound(0);

        // Right adds 1 and left subtracts 1. Holding both gives 0; the same holds for down and up.
        int dx = (keys >> 1 & 1) - (keys & 1);
        int dy = (keys >> 3 & 1) - (keys >> 2 & 1);
        // A mapped digit key overrides the arrow bits.
        if (mappedKey >= 0) {
            dx = stepX[mappedKey];
            dy = stepY[mappedKey];
        }
        // Moves 4 pixels a frame and keeps the 12x16 soldier on screen; at width 240, x stays
        // within 0..228.
        soldierX = Math.max(0, Math.min(GameCanvas.screenWidth - 12, soldierX + dx * 4));
        soldierY = Math.max(0, Math.min(GameCanvas.screenHeight - 16, soldierY + dy * 4));
    }

    void paintGame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x60a040);
        g.fillRect(soldierX, soldierY, 12, 16);
        if (paused)
            fonts[0].drawText(g, 3, GameCanvas.halfWidth, GameCanvas.halfHeight, Graphics.HCENTER | Graphics.TOP);
    }

    void pause() {
        paused = true;
        sound.stopAllSounds();
    }

    void resume() {
        // Drops keys held across the interruption so they do not move the soldier after the pause.
        canvas.resetInput();
    }
}
