/*
 * Drives the main menu of a single MIDlet, started once in start, through three tests that run in
 * name order because each begins where the previous one left the menu. select presses DOWN or UP
 * until mainMenuIndex reaches the wanted entry, then presses FIRE. The sound test reloads Settings
 * after each toggle to read the stored value. The help test checks that scrolling stops at both
 * ends, and the exit test first declines, then confirms and waits for the emulator to drop the
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 4, 5 and 7 from the main menu, in this order on one MIDlet: sound, help and about, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMenu(0);
    }

    static void select(int entry) throws InterruptedException {
        while (BattleshipGame.mainMenuIndex != entry) {
            Phone.press(BattleshipGame.mainMenuIndex < entry ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void a_soundToggleFollowsTheLabelAndIsStored() throws Exception {
        // Sound starts on, so the first FIRE on entry 2 turns it off and shows the other label.
        select(2);
        assertFalse(GameCanvas.soundOn);
        assertSame(BattleshipGame.soundLabels[0], BattleshipGame.activeMenuLabels[3]);
        Settings.init();
        assertFalse(Settings.isSoundEnabled());
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.soundOn);
        assertSame(BattleshipGame.soundLabels[1], BattleshipGame.activeMenuLabels[3]);
        Settings.init();
        assertTrue(Settings.isSoundEnabled());
    }

    @Test
    public void b_helpScrollsAndAboutShowsTheVersion() throws Exception {
        select(3);
        assertEquals(8, BattleshipGame.gameState);
        // UP at the top keeps the scroll index at 0.
        Phone.press(Phone.UP);
        assertEquals(0, BattleshipGame.helpScrollIndex);
        for (int i = 1; i <= BattleshipGame.helpLabels.length - 9; i++) {
            Phone.press(Phone.DOWN);
            assertEquals(i, BattleshipGame.helpScrollIndex);
        }
        // Scrolling stops at helpLabels.length - 9, and a further DOWN leaves it there.
        Phone.press(Phone.DOWN);
        assertEquals(BattleshipGame.helpLabels.length - 9, BattleshipGame.helpScrollIndex);
        Phone.press(Phone.FIRE);
        assertEquals(3, BattleshipGame.gameState);
        select(4);
        assertEquals(9, BattleshipGame.gameState);
        // The version comes from the JAD file that Phone.start writes.
        assertEquals("1.0.0", MainMidlet.version);
        Phone.press(Phone.BACK);
        assertEquals(3, BattleshipGame.gameState);
    }

    @Test
    public void c_exitAsksNoReturnsYesEndsTheMidlet() throws Exception {
        select(5);
        assertEquals(11, BattleshipGame.gameState);
        // FIRE on the default choice answers no and returns to the menu, so the MIDlet keeps
        // running.
        Phone.press(Phone.FIRE);
        assertEquals(3, BattleshipGame.gameState);
        assertSame(MainMidlet.instance, MIDletBridge.getCurrentMIDlet());
        Phone.press(Phone.FIRE);
        // LEFT moves the choice to yes.
        Phone.press(Phone.LEFT);
        assertTrue(BattleshipGame.yesNoSelected);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != MainMidlet.instance, 5000);
        assertTrue(GameCanvas.stopRequested);
        assertNotSame(MainMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
