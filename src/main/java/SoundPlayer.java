import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Plays the game's sounds through the media API, one at a time: sound n is the resource
 * "/s" + n + ".wav". 0..10 are the effects GameScreen numbers, 11 the menu music.
 */
public final class SoundPlayer {
    static SoundPlayer player;

    private final MIDlet midlet;
    private Player current;

    private SoundPlayer(MIDlet midlet) {
        this.midlet = midlet;
    }

    static final void init(MIDlet midlet) {
        player = new SoundPlayer(midlet);
    }

    /**
     * A sound that can't be played is skipped; the phone may have no audio at all.
     */
    static final void play(int sound) {
        // Only one Player is kept, so the sound before is closed first.
        stop();
        try {
            // Before init, player is null and this assignment throws into the catch, so nothing
            // plays. A missing file ends in the catch as well.
            player.current = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(
                    new StringBuffer().append("/s").append(sound).append(".wav").toString()), "audio/x-wav");
            player.current.start();
        } catch (Exception e) {
        }
    }

    static final void stop() {
        if (player != null && player.current != null) {
            // A closed Player can't be started again, so it is dropped.
            player.current.close();
            player.current = null;
        }
    }

    /**
     * A short vibration when the player dies, whatever the sound setting.
     */
    static final void onPlayerDeath() {
        if (player != null) {
            // The vibration lasts 300 ms.
            Display.getDisplay(player.midlet).vibrate(300);
        }
    }
}
