package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sound effects. Music tracks are /music0.mid../music3.mid, one playing at a time;
 * effects are /sfx0.wav../sfx5.wav. Nothing plays while sound is off, a missing file plays
 * nothing, and no call ever throws.
 */
public class SoundPlayer {

    private static Player music;
    private static int musicTrack = -1;
    private static Player[] effects = new Player[6];

    /**
     * Plays the track loops times (-1: endlessly) in place of the current one; a track that is
     * playing already goes on, and one that could not be played is not tried again each frame.
     */
    public static void playMusic(int track, int loops) {
        if (!Game.soundEnabled || track == musicTrack && (music == null || music.getState() == Player.STARTED)) {
            return;
        }
        stopMusic(musicTrack);
        music = start("/music" + track + ".mid", "audio/midi", loops);
        musicTrack = track;
    }

    public static void stopMusic(int track) {
        if (track == musicTrack) {
            close(music);
            music = null;
            musicTrack = -1;
        }
    }

    public static void playEffect(int effect, int loops) {
        if (!Game.soundEnabled) {
            return;
        }
        stopEffect(effect);
        effects[effect] = start("/sfx" + effect + ".wav", "audio/x-wav", loops);
    }

    public static void stopEffect(int effect) {
        if (effects[effect] != null) {
            close(effects[effect]);
            effects[effect] = null;
        }
    }

    public static void stopAll() {
        stopMusic(musicTrack);
        for (int i = 0; i < effects.length; i++) {
            stopEffect(i);
        }
    }

    private static Player start(String name, String type, int loops) {
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            Player player = Manager.createPlayer(in, type);
            player.setLoopCount(loops);
            player.start();
            return player;
        } catch (Throwable e) {
            // also errors of a machine without sound
            return null;
        }
    }

    private static void close(Player player) {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Throwable e) {
        }
    }
}
