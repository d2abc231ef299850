/*
 * Plays looping MIDI tracks loaded from jar resources through one shared MMAPI Player. Ids are
 * mapped to one of four tracks. The requested track is recorded in GameEngine.musicTrack even
 * while sound is off or paused, so ensurePlaying can start it later. Starting a track first stops
 * and releases any previous player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
    public static String[] trackNames = new String[]{
            "music_theme",
            "music_ingame_1",
            "music_ingame_2",
            "music_ingame_3"
    };
    public static int[] trackStarted = new int[]{0, 0, 0, 0};

    /**
     * Ids 4 to 12 map to -1, and playTrack ignores them.
     */
    public static int[] trackMap = new int[]{
            0, 1, 2, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };

    public static Player player;

    public static final void play(int id) {
        playTrack(id, 100);
    }

    public static final void playTrack(int id, int volume) {
        int trackIndex = trackMap[id];
        if (trackIndex == -1) return;
        // A nonzero trackStarted entry skips both recording the track and starting it.
        boolean shouldPlay = trackStarted[trackIndex] == 0;
        if (shouldPlay) {
            GameEngine.musicTrack = trackIndex;
        }
        if (!GameEngine.soundOn || GameEngine.paused)
            return;
        try {
            if (shouldPlay) {
                stopPlayer(true);
                java.io.InputStream is = GameEngine.midlet.getClass().getResourceAsStream("/" + trackNames[trackIndex] + ".mid");
                player = Manager.createPlayer(is, "audio/midi");
                player.realize();
                player.prefetch();
                // A loop count of -1 repeats the track until it is stopped.
                player.setLoopCount(-1);
                player.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * With force false this does nothing.
     */
    public static final void stopPlayer(boolean force) {
        try {
            if (force && player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
                System.gc();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns false only when a restart was tried and the player still isn't started. Passing a
     * track index as an id works because trackMap maps 0..3 to themselves.
     */
    public static final boolean ensurePlaying() {
        int trackIndex = GameEngine.musicTrack;
        if (GameEngine.soundOn && trackIndex != -1) {
            if (!isPlaying(true)) {
                play(trackIndex);
                return isPlaying(true);
            }
        }
        return true;
    }

    public static final boolean isPlaying(boolean checkState) {
        // The argument is not used.
        return player != null && player.getState() == Player.STARTED;
    }
}
