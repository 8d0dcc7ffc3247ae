import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    public static MainMidlet instance;
    public static GameCanvas canvas;
    /** The MIDlet-Version property, shown on the about screen. */
    public static String version;

    public MainMidlet() {
        instance = this;
    }

    public final void startApp() {
        // startApp runs again on every resume from a pause, so the canvas and the version are made
        // only on the first call, and the game state the canvas holds survives a pause.
        if (canvas == null) {
            version = getAppProperty("MIDlet-Version");
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    /** Called once the game loop has ended after Exit. */
    public static void shutdown() {
        // shutdown is static and reaches the MIDlet through the instance set in the constructor.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
