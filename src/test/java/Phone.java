import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Runs the real MIDlet on MicroEmulator's headless device and plays it through the game's keys. */
public final class Phone {
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, BACK = 48, POUND = 35;

    /** Starts the MIDlet with the given app properties ("Name: value" lines). */
    public static void start(String... properties) throws Exception {
        File jad = File.createTempFile("battleship", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-Version: 1.0.0\n");
            for (String property : properties) {
                out.write(property + "\n");
            }
        }
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad.getPath(),
                "MainMidlet"});
        waitFor(() -> MainMidlet.canvas != null, 10000);
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, holding it for a few frames. */
    public static void press(int key) throws InterruptedException {
        MainMidlet.canvas.keyPressed(key);
        Thread.sleep(120);
        MainMidlet.canvas.keyReleased(key);
        Thread.sleep(120);
    }

    /** From the logo through the language menu (0 English, 1 Russian) and the title to the main menu. */
    public static void toMenu(int language) throws Exception {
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
