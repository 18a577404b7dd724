/*
 * Plays one MIDI resource on an endless loop and lets the user step its volume. The constructor
 * realizes the player at level 50 and leaves it stopped. On any exception there, including a
 * missing volume control, player is nulled and every method returns without effect. The playing
 * flag guards start and stop, so repeated calls do nothing.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Helper class for looping MIDI music playback
public final class MidiPlayer {
    private Player player = null;
    private VolumeControl volumeControl;
    private int volumeLevelIndex = 2;
    private boolean playing = false;

    public MidiPlayer(String resource) {
        try {
            player = Manager.createPlayer(getClass()
                                          .getResourceAsStream(resource),
                                          "audio/midi");
            // -1 loops without end; it is set while the player is still unrealized.
            player.setLoopCount(-1);
            player.realize();
            volumeControl = (VolumeControl) 
                ((Controllable)player).getControl("VolumeControl");
            volumeControl.setLevel(50);
            player.stop();
        } catch (Exception e) {
            player = null;
        }
    }
    // Steps through 20 (and start), 50, 100 and off
    public final void cycleVolume() {
        // The index starts at 2, so successive presses give 100, then off, then 20 with playback
        // restarted, then 50.
        if (player == null) {
            return;
        }
        switch (volumeLevelIndex) {
            case 0:
                volumeControl.setLevel(20);
                start();
                break;
            case 1:
                volumeControl.setLevel(50);
                break;
            case 2:
                volumeControl.setLevel(100);
                break;
            case 3:
                stop();
                break;
        }
        volumeLevelIndex++;
        if (volumeLevelIndex > 3) {
            volumeLevelIndex = 0;
        }
    }
    public final void start() {
        if ((player != null) && (!playing)) {
            try { player.start(); } catch (Exception e) {}
            playing = true;
        }
    }
    public final void stop() {
        if ((player != null) && (playing)) {
            try { player.stop(); } catch (Exception e) {}
            playing = false;
        }
    }
}
