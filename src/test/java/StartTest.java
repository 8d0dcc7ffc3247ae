/*
 * Runs the start-up once for the whole class, then checks the first screens and the text
 * dictionary. The start hook records a time, starts Phone and moves to menu 1. The first test
 * reads the static state that start-up leaves behind. The second test checks each key's lines
 * under both suffixes, .en and .ru, and saves and restores the suffix it changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 1: logo, language menu, title and main menu; then the dictionary the screens read. */
public class StartTest {
    static long started;

    @BeforeClass
    public static void start() throws Exception {
        // Taken before Phone.start, so the splash check below can bound the time from here to the
        // splash screen's recorded start.
        started = System.currentTimeMillis();
        Phone.start();
        Phone.toMenu(1);
    }

    @Test
    public void logoLanguageTitleAndMenu() {
        assertTrue(SplashScreen.startTime - started < 3000);
        assertEquals(".ru", TextRenderer.langSuffix);
        assertEquals(6, BattleshipGame.activeMenuLabels.length);
        assertEquals(7, BattleshipGame.menuLabels.length);
        assertEquals(0, BattleshipGame.mainMenuIndex);
    }

    @Test
    public void dictionaryGivesEachKeysLinesInBothLanguages() {
        String[] keys = {"lang", "press", "new_game", "waiting", "w_opponent", "join", "left", "please_wait", "menu",
            "sound", "help", "about", "exit", "exit_yesno", "score", "tips_mine", "tips_double", "sub_menu", "fire_select"};
        // A positive count must match exactly and a negative one is a minimum: menu must have
        // exactly 7 lines, and w_opponent at least 3.
        int[] lines = {1, 1, 2, 1, -3, -1, -1, 1, 7, 2, -9, -1, -1, 2, -1, -1, -1, 2, 4};
        String language = TextRenderer.langSuffix;
        for (String suffix : new String[] {".en", ".ru"}) {
            TextRenderer.langSuffix = suffix;
            for (int i = 0; i < keys.length; i++) {
                byte[][] entry = TextRenderer.splitEntries(keys[i]);
                assertTrue(keys[i] + suffix, lines[i] > 0 ? entry.length == lines[i] : entry.length >= -lines[i]);
                for (byte[] line : entry) {
                    assertTrue(keys[i] + suffix, line.length * TextRenderer.glyphWidth <= 128);
                }
            }
            int about = TextRenderer.splitEntries("about").length;
            assertTrue(TextRenderer.splitEntries("exit").length <= about);
            assertTrue(TextRenderer.splitEntries("score").length < about);
        }
        TextRenderer.langSuffix = ".en";
        assertNotNull(TextRenderer.decodeEntry("choose_lang"));
        assertEquals("ENGLISH", text(TextRenderer.decodeEntry("lang")));
        // Restored because JUnit does not fix the test order, and logoLanguageTitleAndMenu expects
        // the suffix that setup left.
        TextRenderer.langSuffix = language;
    }

    /** An entry's glyph rows back as ASCII text. */
    static String text(byte[] glyphs) {
        StringBuilder text = new StringBuilder();
        // Glyphs are read from last to first, so an entry holds its characters in reverse, and
        // charOffset turns each one back into ASCII.
        for (int i = glyphs.length; --i >= 0; ) {
            text.append((char) (glyphs[i] + TextRenderer.charOffset));
        }
        return text.toString();
    }
}
