/*
 * Plays a full game against the phone through key presses and checks scoring, cell markers and
 * turn passing by reading the game's static fields. A first hit on the five-cell ship scores 25
 * and a second scores 50 more, and each keeps the turn. A miss scores nothing, records its
 * distance to the fleet and hands the turn to the phone. The test then shoots every remaining cell
 * of each ship longer than one cell until the game reaches its end state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: a whole game against the phone, through the game's keys. */
public class GameTest {
    @Test
    public void hitsKeepTheTurnAMissPassesItAndSinkingTheFleetEndsTheGame() throws Exception {
        Phone.start();
        Phone.toMenu(0);
        Phone.newGameVsPhone();
        int[][] enemy = BattleshipGame.enemyShips;
        assertEquals(31, BattleshipGame.shipCount);

        int[] longest = Phone.enemyShip(5);
        Phone.aim(longest[1], longest[2]);
        Phone.fire(0);
        int cell = BattleshipGame.cellFlags[longest[2] * BattleshipGame.mapWidth + longest[1]];
        // Bit 0x200 marks the cell as shot, and bits 4 to 7 hold 1 for a hit.
        assertEquals(0x200 | 1 << 4, cell);
        assertEquals(25, BattleshipGame.playerScore);
        assertEquals(1, BattleshipGame.playerHits);
        assertEquals(1, BattleshipGame.playerSide);
        Phone.aim(longest[3], longest[4]);
        Phone.fire(0);
        assertEquals(25 + 50, BattleshipGame.playerScore);
        assertEquals(2, BattleshipGame.playerHits);
        Phone.waitFor(() -> BattleshipGame.displayedScore == 75, 5000);

        int[] sea = Phone.openSea();
        Phone.aim(sea[0], sea[1]);
        Phone.fire(0);
        int marker = BattleshipGame.cellFlags[sea[1] * BattleshipGame.mapWidth + sea[0]] >> 4 & 15;
        // A miss stores its distance to the nearest enemy cell plus one, capped at 4: a distance
        // of 2 gives 3, and a distance of 7 gives 4.
        assertEquals(Math.min(3, Phone.distance(enemy, sea[0], sea[1])) + 1, marker);
        assertEquals(75, BattleshipGame.playerScore);
        // The phone's shots set the low two bits of a cell, so any such cell shows that the turn
        // has passed.
        Phone.waitFor(() -> {
            for (int flags : BattleshipGame.cellFlags) {
                if ((flags & 3) != 0) {
                    return true;
                }
            }
            return false;
        }, 30000);

        for (int[] ship : enemy) {
            // Skips ships whose low byte is 1 or less.
            for (int p = 1; p < ship.length && (ship[0] & 0xff) > 1; p += 2) {
                if ((BattleshipGame.cellFlags[ship[p + 1] * BattleshipGame.mapWidth + ship[p]] & 0x200) == 0) {
                    Phone.waitForTurn();
                    Phone.aim(ship[p], ship[p + 1]);
                    Phone.fire(0);
                }
            }
        }
        Phone.waitFor(() -> BattleshipGame.gameState == 13, 5000);
        assertTrue(BattleshipGame.playerScore > 75);
    }
}
