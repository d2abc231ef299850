/*
 * Plays MIDI music clips through one shared MIDP media Player. playClip maps a track index to a
 * clip, remembers looping clips in GameEngine.musicTrack, stops the old player and builds a new
 * one from the sound bytes. resumePlayback restarts the remembered clip when sound is on and no
 * player is started.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    private static Player player;

    // resource ids of the music clips; clip id 5 plays once, the others loop
    private static int[] clipIds = {4, 2, 3, 5};

    // map from track index to clip index (-1 = no music)
    private static int[] clipIndexMap = {0, 1, 2, 1, -1, -1, -1, -1, -1, -1, -1, -1, 3};

    public static void playClip(int index) {
        int clipIndex = clipIndexMap[index];
        // A track mapped to -1 leaves whatever is playing untouched.
        if (clipIndex == -1) return;

        // The one-shot clip is not remembered, so resumePlayback never replays it.
        if (clipIds[clipIndex] != 5) {
            GameEngine.musicTrack = clipIndex;
        }

        // The track is recorded before this check, so it can start later when sound comes back on.
        if (!GameEngine.soundOn || GameEngine.paused) return;

        try {
            stopPlayer();

            player = Manager.createPlayer(
                    new ByteArrayInputStream(ResourceLoader.loadSound(clipIds[clipIndex])),
                    "audio/midi");
            player.realize();
            player.prefetch();
            // Clip 5 plays once; a loop count of -1 repeats the others without end.
            player.setLoopCount(clipIds[clipIndex] == 5 ? 1 : -1);

            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                // VolumeControl levels run from 0 to 100, so this is half volume.
                volume.setLevel(50);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    public static void stopPlayer() {
        try {
            if (player != null) {
                player.stop();
                player.close();
                player = null;
            }
        } catch (Exception e) {
        }
    }

    public static boolean resumePlayback() {
        int clip = GameEngine.musicTrack;
        if (GameEngine.soundOn && clip != -1 && !isPlayerStarted()) {
            playClip(clip);
            // Reports whether the restart actually left the player started; all failures in
            // playClip are silent.
            return isPlayerStarted();
        }
        // True when there is nothing to resume.
        return true;
    }

    private static boolean isPlayerStarted() {
        return player != null && player.getState() == Player.STARTED;
    }
}
