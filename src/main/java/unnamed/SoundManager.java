package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the background music. musicLevel is 0 (off) or 4 (on); applyVolume() applies it. Missing files
 * or audio are printed and otherwise ignored.
 */
public final class SoundManager {

    public Player player;
    public int musicLevel;

    private boolean paused;

    /** Closes the current player and plays the MIDI resource at path in a loop. */
    public void play(String path) {
        clear();
        try {
            InputStream in = SoundManager.class.getResourceAsStream(path);
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A musicLevel of 0 or less closes the player. */
    public void applyVolume() {
        if (musicLevel <= 0) {
            clear();
        }
    }

    public void pause() {
        if (player != null && !paused) {
            paused = true;
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Restarts the music that pause() stopped. */
    public void resumeMusic() {
        if (paused) {
            paused = false;
            if (player != null && musicLevel > 0) {
                try {
                    player.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void clear() {
        paused = false;
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
