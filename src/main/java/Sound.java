/*
 * Plays one MIDI track at a time through a Mobile Media API Player, closing the previous one
 * first, and plays a short tone for the effect id. Turning sound off stops the track and makes
 * later play calls do nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Music is res/<id>.mid; id -1 is the short hit effect
public class Sound {
    private Player player;
    boolean enabled = true;

    public void play(int id, int loops) {
        if (!enabled) {
            return;
        }
        try {
            if (id == -1) {
                // The tone is note 84 for 60 ms at volume 80, and it leaves any music playing.
                Manager.playTone(84, 60, 80);
                return;
            }
            stop();
            player = Manager.createPlayer(Sound.class.getResourceAsStream("/res/" + id + ".mid"), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable ex) {
            // After any failure no player is kept, so stop has nothing to close.
            player = null;
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable ex) {
            }
            player = null;
        }
    }

    public void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stop();
        }
    }
}
