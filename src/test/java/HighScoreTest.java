/*
 * Wins a game worth 75 points: every enemy ship but one two-cell ship is marked sunk, and that
 * ship is then hit twice, for 25 and then 50. The test enters a name with the keys and checks the
 * table both on screen and through Settings. Phone.start uses an in-memory record store, so
 * Settings.init rereads what the game saved.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: a win whose score makes the table asks for a name, stores it in its place and shows the table. */
public class HighScoreTest {
    @Test
    public void aWinningScoreIsNamedStoredAndShown() throws Exception {
        Phone.start();
        Phone.toMenu(0);
        Phone.newGameVsPhone();
        // every ship but one of two cells is already sunk
        int[] last = Phone.enemyShip(2);
        Phone.sinkAllBut(last);
        Phone.aim(last[1], last[2]);
        Phone.fire(0);
        Phone.aim(last[3], last[4]);
        Phone.fire(0);
        Phone.waitFor(() -> BattleshipGame.gameState == 13 && BattleshipGame.isHighScore
                && BattleshipGame.menuIndex == BattleshipGame.menuMaxIndex, 5000);
        assertEquals(75, BattleshipGame.playerScore);

        // This key sequence is expected to spell "ACA" before the three FIRE presses confirm it.
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> BattleshipGame.gameState == 10 && BattleshipGame.scoreTable != null, 3000);
        assertEquals("ACA", BattleshipGame.scoreTable[0][0]);
        assertEquals("75", BattleshipGame.scoreTable[0][1]);
        assertEquals("0", BattleshipGame.scoreTable[1][1]);

        // Reloads from the record store, proving the row was written and not only held in memory.
        Settings.init();
        assertEquals("ACA", Settings.loadScoreRows()[0][0]);
        // The rows below the first still score 0, so a score of 1 qualifies.
        assertEquals(true, Settings.checkHighScore(1));
        Settings.saveHighScore("BBB", 100);
        // 100 goes above 75 and 50 goes below it, pushing the default rows down; row 8 is still
        // "---".
        Settings.saveHighScore("CCC", 50);
        String[][] rows = Settings.loadScoreRows();
        assertEquals("BBB", rows[0][0]);
        assertEquals("ACA", rows[1][0]);
        assertEquals("CCC", rows[2][0]);
        assertEquals("---", rows[8][0]);
    }
}
