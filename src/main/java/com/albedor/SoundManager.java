package com.albedor;

import com.nokia.mid.sound.Sound;

import java.util.Vector;

import javax.microedition.media.Player;

/**
 * Plays and stops sounds held either as Nokia Sound objects or as MMAPI Players.
 */
public class SoundManager {

    public Vector names = null;
    public Vector sounds = null;
    public Vector types = null;
    public Object currentPlayer = null;
    public int currentType = -1; // Track type of current player
    public String currentName = null;

    public long startTime = 0;
    public static final int[] defaults = {2};
    public boolean enabled = true;

    public SoundManager() {
        this.names = new Vector();
        this.sounds = new Vector();
        this.types = new Vector();
    }

    /**
     * Stops all sounds, then plays the named one with the Nokia Sound API or an MMAPI Player
     */
    public boolean play(String soundName, int loop) {
        if (!enabled) return false;

        // This runs before the name is checked, so even an unknown name stops whatever is playing.
        // When the manager is disabled, nothing is stopped.
        stopAll();
        // Look up sound in arrays
        if (soundName == null || names == null || sounds == null || types == null) {
            return false;
        }
        if (!names.contains(soundName)) return false;

        int index = names.indexOf(soundName);
        // This guards against the three vectors having different lengths.
        if (names.size() <= index || sounds.size() <= index || types.size() <= index) {
            return false;
        }

        // Get sound and its type
        Object sound = sounds.elementAt(index);
        // If the type is missing or not an Integer, 99 stays and reaches the default branch, so
        // nothing plays but true is still returned.
        int type = 99;
        try {
            type = ((Integer) types.elementAt(index)).intValue();
        } catch (Exception e) {
        }

        try {
            switch (type) {
                case 1:
                case 0: // Nokia Sound API
                    ((Sound) sound).play(loop);
                    System.out.println("Playing [" + soundName + "]");
                    break;
                case 3: // standard Player
                    Player player = (Player) sound;
                    // a loop count of 0 plays ten times
                    if (loop == 0) {
                        player.setLoopCount(10);
                    } else {
                        player.setLoopCount(loop);
                    }
                    // Only Player sounds are recorded as the current player.
                    this.currentPlayer = player;
                    this.currentType = type;
                    player.start();
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
        }

        // True means the name was found, not that playback started, because playback exceptions
        // are swallowed.
        return true;
    }

    /**
     * Stop all playing sounds
     */
    public boolean stopAll() {
        // An empty name list returns false without stopping anything.
        if (names == null || sounds == null || types == null || names.size() == 0) {
            return false;
        }

        // Iterate through all sounds and stop them
        for (int i = 0; i < names.size(); i++) {
            // Indexes past the end of the shorter vectors are skipped.
            if (i >= sounds.size() || i >= types.size()) continue;

            try {
                Object sound = sounds.elementAt(i);
                int type = ((Integer) types.elementAt(i)).intValue();

                switch (type) {
                    case 1:
                    case 0:
                        // Nokia Sound API - call stop on sound object
                        ((Sound) sound).stop();
                        break;

                    case 3:
                        // Standard Player - call stop on player object
                        Player player = (Player) sound;
                        // Only a Player in the STARTED state gets stop().
                        if (player.getState() == Player.STARTED) {
                            ((Player) sound).stop();
                        }
                        // stop only pauses; rewinding makes the next start play from the beginning,
                        // also after a pause that came from elsewhere
                        player.setMediaTime(0);
                        break;
                }
            } catch (Exception e) {
                // Ignore individual sound stop errors
            }
        }

        return true;
    }

}
