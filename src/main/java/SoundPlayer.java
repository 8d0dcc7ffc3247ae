/*
 * Plays one of five short sounds from AMR players built from resources 0.amr to 4.amr, or beeps a
 * fixed tone per id when loading failed.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
    public static Player[] players;
    public static boolean soundDisabled = false;

    /**
     * Returns false only while some player is playing, so callers such as the language menu hold
     * their action until it ends; sound off, tones and errors all return true.
     */
    public static boolean playSound(int id) {
        try {
            if (!GameCanvas.soundOn) {
                return true;
            }

            // fall back to plain tones when the sound files could not be loaded
            if (soundDisabled) {
                switch (id) {
                    case 0:
                        // playTone takes a MIDI note, a duration in milliseconds and volume 50.
                        Manager.playTone(100, 100, 50);
                        return true;
                    case 1:
                        Manager.playTone(90, 100, 50);
                        return true;
                    case 2:
                        Manager.playTone(127, 100, 50);
                        return true;
                    case 3:
                        Manager.playTone(40, 500, 50);
                        return true;
                    case 4:
                        Manager.playTone(60, 500, 50);
                        return true;
                }
            }

            int i = players.length;

            while (--i >= 0) {
                if (players[i].getState() == Player.STARTED) {
                    return false;
                }
            }

            players[id].start();
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    public static void loadSounds() {
        try {
            players = new Player[5];
            int i = players.length;

            while (--i >= 0) {
                // (char)(48 + i) is '0' plus i, so i = 3 loads "3.amr".
                players[i] = Manager.createPlayer(new ByteArrayInputStream(SplashScreen.readResource((char) (48 + i) + ".amr")), "audio/amr");
                players[i].realize();
            }
        } catch (Exception e) {
            // Any failure switches every later playSound call to tones.
            soundDisabled = true;
        }
    }
}
