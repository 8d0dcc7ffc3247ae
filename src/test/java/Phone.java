import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Runs the real MIDlet on MicroEmulator's headless device and plays it through the game's keys. */
public final class Phone {
    /**
     * These are the MIDP Canvas KEY_NUM codes: 2 up, 8 down, 4 left, 6 right, 5 fire, 0 back, and
     * # pound.
     */
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, BACK = 48, POUND = 35;

    /** Starts the MIDlet with the given app properties ("Name: value" lines). */
    public static void start(String... properties) throws Exception {
        File jad = File.createTempFile("battleship", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            // MenuTest's about screen checks this version.
            out.write("MIDlet-Version: 1.0.0\n");
            for (String property : properties) {
                out.write(property + "\n");
            }
        }
        // The system class loader lets the tests read the same static fields the MIDlet uses.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad.getPath(),
                "MainMidlet"});
        // Headless.main may return before the MIDlet has started, so the test waits for the
        // canvas.
        waitFor(() -> MainMidlet.canvas != null, 10000);
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The condition is polled every 20 ms. Running out of time fails the test with an
            // AssertionError.
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, holding it for a few frames. */
    public static void press(int key) throws InterruptedException {
        MainMidlet.canvas.keyPressed(key);
        // The key is held 120 ms so the game loop sees it in at least one frame.
        Thread.sleep(120);
        MainMidlet.canvas.keyReleased(key);
        Thread.sleep(120);
    }

    /** Holds a key until the condition holds, then lets it go: one step of a repeating key. */
    public static void step(int key, BooleanSupplier moved) throws InterruptedException {
        MainMidlet.canvas.keyPressed(key);
        // The key is released as soon as the value moves, so key repeat can't move it a second
        // step.
        waitFor(moved, 3000);
        MainMidlet.canvas.keyReleased(key);
        Thread.sleep(60);
    }

    /** From the main menu's first entry: a new game against the phone, started with the fleet placed anew once. */
    public static void newGameVsPhone() throws Exception {
        press(FIRE);
        waitFor(() -> BattleshipGame.gameState == 128, 3000);
        press(FIRE);
        waitFor(() -> BattleshipGame.gameState == 7, 10000);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        waitForTurn();
    }

    /** Waits until the player may move the cursor and fire. */
    public static void waitForTurn() throws InterruptedException {
        // backIndex must also reach backMaxIndex before a key counts as the player's move.
        waitFor(() -> BattleshipGame.gameState == 4 && BattleshipGame.playerSide == 1 && idle()
                && BattleshipGame.backIndex == BattleshipGame.backMaxIndex, 90000);
    }

    static boolean idle() {
        // Idle means no shot phase, no air strike or atom bomb running, and no salvo shots left.
        return BattleshipGame.shotPhase == 0 && !BattleshipGame.airStrikeActive && !BattleshipGame.atomBombActive
                && BattleshipGame.salvoCount == 0;
    }

    /** Moves the cursor over the enemy's sea with the keys; up goes to the next row. */
    public static void aim(int col, int row) throws InterruptedException {
        // Columns come first, then rows, one repeated-key step at a time. A target off the sea
        // never ends.
        while (BattleshipGame.cursorCol != col) {
            int from = BattleshipGame.cursorCol;
            step(from < col ? RIGHT : LEFT, () -> BattleshipGame.cursorCol != from);
        }
        while (BattleshipGame.cursorRow != row) {
            int from = BattleshipGame.cursorRow;
            step(from < row ? UP : DOWN, () -> BattleshipGame.cursorRow != from);
        }
    }

    /** Fires at the cursor: 0 a shot, 1 salvo, 2 atom bomb, 3 air strike (chosen in the popup that credits open). */
    public static void fire(int weapon) throws InterruptedException {
        // This is read before pressing, since the shot changes the credits. With none, FIRE shoots
        // at once and no popup opens.
        boolean popup = BattleshipGame.playerHits > 0;
        press(FIRE);
        if (popup) {
            waitFor(() -> BattleshipGame.fireSelectOpen, 3000);
            for (int i = 0; i < weapon; i++) {
                press(DOWN);
            }
            press(FIRE);
        }
        // The shot must start first. Otherwise idle() already holds and fire would return before
        // the shot.
        waitFor(() -> !idle(), 3000);
        waitFor(Phone::idle, 30000);
    }

    /** The first enemy ship of the given length. */
    public static int[] enemyShip(int length) {
        for (int[] ship : BattleshipGame.enemyShips) {
            // The low byte of a ship's first word is its length.
            if ((ship[0] & 0xff) == length) {
                return ship;
            }
        }
        throw new AssertionError("no ship of " + length);
    }

    /** Marks every enemy ship but the given one as sunk. */
    public static void sinkAllBut(int[] kept) {
        for (int[] ship : BattleshipGame.enemyShips) {
            if (ship != kept) {
                // Only the ship's sunk bit is set. Its cells stay unshot, so openSea and hits()
                // ignore it.
                ship[0] |= 0x200;
            }
        }
    }

    /** The distance from a cell to the nearest part of a fleet. */
    public static int distance(int[][] ships, int col, int row) {
        // An empty fleet gives Integer.MAX_VALUE.
        int best = Integer.MAX_VALUE;
        for (int[] ship : ships) {
            for (int p = 1; p < ship.length; p += 2) {
                // This is the Manhattan distance: from (2,3) to (5,1) it is 3 + 2 = 5.
                best = Math.min(best, Math.abs(ship[p] - col) + Math.abs(ship[p + 1] - row));
            }
        }
        return best;
    }

    /** A cell of the enemy's sea not shot at yet and with no ship part on it. */
    public static int[] openSea() {
        for (int i = 0; i < BattleshipGame.cellFlags.length; i++) {
            int col = i % BattleshipGame.mapWidth;
            int row = i / BattleshipGame.mapWidth;
            // The scan is row-major from cell 0. The first cell with neither bit of 0x300 set and
            // no ship part on it is returned.
            if ((BattleshipGame.cellFlags[i] & 0x300) == 0 && distance(BattleshipGame.enemyShips, col, row) > 0) {
                return new int[] {col, row};
            }
        }
        throw new AssertionError("no open sea");
    }

    /** From the logo through the language menu (0 English, 1 Russian) and the title to the main menu. */
    public static void toMenu(int language) throws Exception {
        // GameCanvas.state 3 is the language menu and 5 the title.
        waitFor(() -> GameCanvas.state == 3, 10000);
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(() -> GameCanvas.state == 5, 5000);
        press(FIRE);
        waitFor(() -> BattleshipGame.gameState == 3, 5000);
    }
}
