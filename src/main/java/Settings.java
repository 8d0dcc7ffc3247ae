/*
 * Keeps the sound switch and a nine-row high-score table in static fields that init loads and that
 * each change writes back to the record store. init sets the defaults first (sound on, names
 * "---", scores 0) and only then opens the store, so any failure while reading leaves those
 * defaults in place. It must run before the other methods, which use the arrays it creates.
 * setSoundOn rewrites record 1. saveHighScore inserts a row in order and rewrites record 2 as nine
 * pairs of a UTF name and an int score, the same layout init reads back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** The sound setting and the high-score table, kept in the record store "settings". */
public final class Settings {
    /** Record 1: the sound setting (1 on, 0 off); record 2: the table of nine, best first. */
    public static final String STORE_NAME = "settings";
    public static boolean soundEnabled;
    public static String[] names;
    public static int[] scores;

    public static void init() {
        soundEnabled = true;
        names = new String[9];
        scores = new int[9];
        // Counts from 8 down to 0, so every row gets the placeholder name.
        int i = 9;
        while (--i >= 0) {
            names[i] = "---";
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore(STORE_NAME, true);
            // A new store gets both records at once, so that IDs 1 and 2 exist for getRecord here
            // and for setRecord in writeRecord; record 2 starts with no data.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(new byte[] {1}, 0, 1);
                recordStore.addRecord(null, 0, 0);
            }
            soundEnabled = recordStore.getRecord(1)[0] != 0;
            byte[] table = recordStore.getRecord(2);
            // A record with no data is read back as null, so a table that was never saved keeps
            // the defaults.
            if (table != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(table));
                for (i = 0; i < 9; i++) {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void setSoundOn(boolean on) {
        soundEnabled = on;
        writeRecord(1, new byte[] {(byte) (on ? 1 : 0)});
    }

    /** Whether the score earns a place in the table of nine. */
    public static boolean checkHighScore(int score) {
        // The score must be strictly above the ninth row. A tie does not enter, and against the
        // default zeros any score of 1 or more qualifies.
        return score > scores[8];
    }

    /** Puts the score into its place; the lowest row drops out. */
    public static void saveHighScore(String name, int score) {
        int i = 8;
        // Moves each lower row down one place and stops at the first score that is not lower, so
        // an equal score stays above the new one. Example: with scores 100, 75, 0, … a new 50
        // stops at i = 2, giving 100, 75, 50.
        while (i > 0 && scores[i - 1] < score) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
            i--;
        }
        names[i] = name;
        scores[i] = score;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (i = 0; i < 9; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            writeRecord(2, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** The table as name and score strings, best first. */
    public static String[][] loadScoreRows() {
        // Builds new arrays on each call, with each score as a decimal string.
        String[][] rows = new String[9][2];
        int i = 9;
        while (--i >= 0) {
            rows[i][0] = names[i];
            rows[i][1] = String.valueOf(scores[i]);
        }
        return rows;
    }

    private static void writeRecord(int id, byte[] data) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(STORE_NAME, true);
            // setRecord replaces the data of a record that init created.
            recordStore.setRecord(id, data, 0, data.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
