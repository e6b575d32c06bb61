/**
 * Resource paths of the sound effects and the music, by index.
 */
class SoundRegistry {
    static String[] sounds = {"/shot.wav"};
    static String[] music = {"/theme.mid"};

    String getSoundPath(int idx) {
        // Nothing bounds idx here; an index past the table throws.
        return sounds[idx];
    }

    int getMusicCount() {
        return music.length;
    }

    String getMusicPath(int idx) {
        return music[idx];
    }
}
