/*
 * Plays sound effects and music through MMAPI players, getting resource paths by index from the
 * SoundRegistry given to setSource, which must be set before playing. Only one effect is loaded at
 * a time: playing a different slot closes the previous player and loads the new one from its
 * resource, and any request is dropped while the current effect is still playing. Music has its
 * own player, and starting music, changing the enabled flag or releasing stops every effect and
 * the music.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound effect and music playback via javax.microedition.media.Player.
 *
 * Sound effects are loaded per slot on demand; switching to another slot
 * unloads the previous one. Music is played as MIDI with a given loop count.
 * The enabled flag gates all playback.
 */
class SoundPlayer {
    SoundRegistry source;
    private Player[] players;
    private Player music;
    private boolean ready;
    private boolean enabled;
    /**
     * Static, so it is shared by all instances; -1 means no effect is loaded.
     */
    private static int currentSound = -1;

    SoundPlayer() {
        // Sixteen slots, so sound indices must be 0 to 15.
        players = new Player[16];
        ready = true;
        enabled = true;
    }

    public void setSource(SoundRegistry src) {
        source = src;
    }

    public void release() {
        stopAllSounds();
    }

    void loadSound(int idx) {
        String path = source.getSoundPath(idx);
        try {
            InputStream is = getClass().getResourceAsStream(path);
            // The MIME type is chosen by file extension. Any other extension leaves the slot
            // empty, and errors are only printed.
            if (path.endsWith(".wav")) {
                players[idx] = Manager.createPlayer(is, "audio/x-wav");
                players[idx].realize();
            } else if (path.endsWith(".amr")) {
                players[idx] = Manager.createPlayer(is, "audio/amr");
                players[idx].realize();
            } else if (path.endsWith(".mid")) {
                players[idx] = Manager.createPlayer(is, "audio/midi");
                players[idx].realize();
            }
        } catch (Exception e) {
            System.out.println("Failed to load: " + path + " - " + e);
        }
    }

    public void setEnabled(boolean b) {
        stopAllSounds();
        enabled = b;
    }

    public void playSound(int idx) {
        playSoundSlot(idx, 1);
    }

    public void playSoundSlot(int idx, int repeats) {
        if (!enabled || idx == -1)
            return;

        try {
            // never interrupt a sound that is still playing
            if (currentSound != -1 && players[currentSound] != null && players[currentSound].getState() == Player.STARTED)
                return;

            // Replaying the loaded slot reuses its player, while a new slot closes the old player
            // before loading.
            if (currentSound != idx) {
                if (currentSound >= 0)
                    unloadSound(currentSound);
                currentSound = -1;
                loadSound(idx);
            }
            // Empty when loading failed or the extension was not recognised.
            if (players[idx] == null)
                return;
            players[idx].start();
            currentSound = idx;
        } catch (Exception e) {
            System.out.println("playSound(" + idx + ") error: " + e);
        }
    }

    public void unloadSound(int idx) {
        if (players[idx] == null)
            return;

        try {
            players[idx].stop();
            players[idx].deallocate();
            // currentSound is reset whichever slot is being unloaded. Exceptions are ignored, so
            // the slot stays set if stop or deallocate throws.
            currentSound = -1;
            players[idx].close();
            players[idx] = null;
        } catch (Exception _ex) {
        }
    }

    public void stopAllSounds() {
        for (int i = 0; i < 16; i++)
            unloadSound(i);

        currentSound = -1;
        stopMusic();
    }

    public void playMusic(int idx) {
        playMusicLoop(idx, 1);
    }

    public void playMusicLoop(int idx, int loops) {
        if (!enabled || idx == -1)
            return;

        // Indices at or beyond getMusicCount are ignored.
        if (idx >= source.getMusicCount())
            return;

        // All effects and any earlier track stop before the new track starts.
        stopAllSounds();
        String path = source.getMusicPath(idx);
        try {
            if (path != "") {
                music = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
                music.realize();
                // playMusic passes 1 here.
                music.setLoopCount(loops);
                music.start();
            }
        } catch (Exception _ex) {
        }
    }

    public void stopMusic() {
        if (music != null) {
            try {
                music.stop();
                music.close();
            } catch (Exception _ex) {
            }
            music = null;
        }
    }
}
