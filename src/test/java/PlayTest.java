import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6 and 8 and the rules of a game in progress against the phone, all on one game. */
public class PlayTest {
    /**
     * All tests play one game, and each waits for its turn before acting.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.toMenu(0);
        Phone.newGameVsPhone();
    }

    @Test
    public void backReturnsToTheMenuAndContinueResumes() throws Exception {
        Phone.waitForTurn();
        int[][] enemy = BattleshipGame.enemyShips;
        // The flags are cloned, since the game changes this array in place.
        int[] flags = BattleshipGame.cellFlags.clone();
        int score = BattleshipGame.playerScore;
        Phone.press(Phone.BACK);
        Phone.waitFor(() -> BattleshipGame.gameState == 3, 3000);
        // During a game the menu has seven labels, and entry 0 resumes the game.
        assertEquals(7, BattleshipGame.activeMenuLabels.length);
        assertEquals(0, BattleshipGame.mainMenuIndex);
        Phone.press(Phone.FIRE);
        Phone.waitForTurn();
        // It must be the same fleet object, not a new game.
        assertSame(enemy, BattleshipGame.enemyShips);
        assertArrayEquals(flags, BattleshipGame.cellFlags);
        assertEquals(score, BattleshipGame.playerScore);
    }

    @Test
    public void poundShowsAndHidesTheShips() throws Exception {
        assertTrue(BattleshipGame.shipsVisible);
        Phone.press(Phone.POUND);
        assertFalse(BattleshipGame.shipsVisible);
        Phone.press(Phone.POUND);
        assertTrue(BattleshipGame.shipsVisible);
    }

    @Test
    public void aMineTakesTheShotsPointsBackAndPassesTheTurn() throws Exception {
        Phone.waitForTurn();
        int[] mine = null;
        for (int[] ship : BattleshipGame.enemyShips) {
            // A mine is a ship array of three ints, a header and one cell, not yet shot. With none
            // left, mine is null and aim fails.
            if (ship.length == 3 && (BattleshipGame.cellFlags[ship[2] * BattleshipGame.mapWidth + ship[1]] & 0x300) == 0) {
                mine = ship;
            }
        }
        int score = BattleshipGame.playerScore;
        int credits = BattleshipGame.playerHits;
        // a banner still up would end this one early: each counts down the same frames
        Phone.waitFor(() -> BattleshipGame.resultBanner == 0, 5000);
        Phone.aim(mine[1], mine[2]);
        Phone.fire(0);
        // A mine shows banner 1, leaves score and credits unchanged and passes the turn.
        assertEquals(1, BattleshipGame.resultBanner);
        assertEquals(score, BattleshipGame.playerScore);
        assertEquals(credits, BattleshipGame.playerHits);
        assertEquals(2, BattleshipGame.playerSide);
    }

    /** Hits on the enemy's ships that are not mines. */
    static int hits() {
        int hits = 0;
        for (int[] ship : BattleshipGame.enemyShips) {
            // Arrays longer than 3 skip the mines, matching the credit count below.
            for (int p = 1; p < ship.length && ship.length > 3; p += 2) {
                hits += BattleshipGame.cellFlags[ship[p + 1] * BattleshipGame.mapWidth + ship[p]] >> 9 & 1;
            }
        }
        return hits;
    }

    @Test
    public void eachWeaponSpendsItsCredits() throws Exception {
        Phone.waitForTurn();
        // One credit makes FIRE open the weapon popup.
        BattleshipGame.playerHits = 1;
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> BattleshipGame.fireSelectOpen, 3000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // With one credit, two DOWN presses stop at index 1, the salvo, whose cost is 1.
        assertEquals(1, BattleshipGame.fireSelectIndex);
        // BACK closes the popup without firing.
        Phone.press(Phone.BACK);
        assertFalse(BattleshipGame.fireSelectOpen);

        int[] cost = {0, 1, 2, 3};
        for (int weapon = 1; weapon <= 3; weapon++) {
            Phone.waitForTurn();
            BattleshipGame.playerHits = 3;
            int hits = hits();
            // a salvo from the corner cell hops on from cell index 0
            int[] sea = weapon == 1 && (BattleshipGame.cellFlags[0] & 0x300) == 0 ? new int[2] : Phone.openSea();
            Phone.aim(sea[0], sea[1]);
            Phone.fire(weapon);
            // The credits left are 3 minus the cost plus one per new hit. An atom bomb hitting two
            // parts leaves 3 - 2 + 2 = 3.
            assertEquals(3 - cost[weapon] + hits() - hits, BattleshipGame.playerHits);
        }

        // the phone's weapon pattern buys the same way: two credits are an atom bomb, not an air strike
        Phone.waitForTurn();
        Arrays.fill(BattleshipGame.aiPattern, 2);
        BattleshipGame.aiHits = 2;
        BattleshipGame.huntMode = 0;
        BattleshipGame.followUpActive = 0;
        // a mine hit before changes the turn on the shots after it: none is pending for this miss
        BattleshipGame.shotCycle = 0;
        // No credits, so FIRE shoots at once without the popup.
        BattleshipGame.playerHits = 0;
        int[] sea = Phone.openSea();
        Phone.aim(sea[0], sea[1]);
        Phone.fire(0);
        Phone.waitFor(() -> BattleshipGame.atomBombActive || BattleshipGame.airStrikeActive, 30000);
        assertTrue(BattleshipGame.atomBombActive);
    }
}
