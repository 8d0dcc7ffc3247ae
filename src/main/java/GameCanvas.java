/*
 * Runs a full-screen MIDP canvas from its own thread: run repaints about every 50 ms, and paint
 * steps a state machine through settings, splash and asset loading, the language menu and the
 * title screen into the game, which draws itself once state reaches 6. Key callbacks set and clear
 * bits in the shared static keyState mask (1 up, 2 down, 4 left, 8 right, 16 fire, 32 the 0 key or
 * a key without a game action), which screens read and reset with clearKeys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean stopRequested;
    /**
     * paint handles 1, 2, 3, 5 and 6, and each phase sets the next one.
     */
    public static int state;
    public static byte[] pressHint;
    public static int keyState;
    public static boolean canRepaint;
    public static boolean tickEnabled;
    public static Image splashImage;
    public static int frameCounter;
    public static boolean soundOn;

    static {
        new LoginScreen();
        tickEnabled = false;
        state = 1;
        stopRequested = false;
        new SplashScreen();
        new SoundPlayer();
        new TextRenderer();
        new Settings();
        new BattleshipGame();
        canRepaint = true;
    }

    /**
     * The thread starts repainting at once; the static initializer has already set state to 1, so
     * the first paint begins initialization.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        new Thread(this).start();
    }

    public final void hideNotify() {
        try {
            MainMidlet.instance.pauseApp();
        } catch (Exception e) {
        }

    }

    public final void run() {
        try {
            while (!stopRequested) {
                long frameStart = System.currentTimeMillis();
                if (canRepaint) {
                    this.repaint();
                    // serviceRepaints returns after the pending paint, so the frame time measured
                    // below includes drawing.
                    this.serviceRepaints();
                }

                // Ticks on every 16th frame, when the low four bits of the counter are zero; at 50
                // ms frames that is about every 0.8 s.
                if (tickEnabled && (++frameCounter & 15) == 0) {
                    LoginScreen.tick();
                }

                long elapsed = System.currentTimeMillis() - frameStart;
                // Waits out the rest of a 50 ms frame, e.g. 38 ms after a 12 ms frame; slower
                // frames only yield.
                if (elapsed < 50L) {
                    synchronized (this) {
                        this.wait(50L - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
        }

        // Reached both on a stop request and on any exception in the loop.
        MainMidlet.shutdown();
    }

    public final void keyPressed(int keyCode) {
        // Number keys map directly and return: 1/2 up, 8/9 down, 4/7 left, 3/6 right, 5 fire, 0
        // bit 32, # toggles ship visibility; other keys fall through to game actions.
        switch (keyCode) {
            case KEY_POUND:
                BattleshipGame.shipsVisible = !BattleshipGame.shipsVisible;
                return;
            case KEY_STAR:
                return;
            case KEY_NUM0:
                keyState |= 32;
                return;
            case KEY_NUM1:
            case KEY_NUM2:
                keyState |= 1;
                return;
            case KEY_NUM3:
            case KEY_NUM6:
                keyState |= 8;
                return;
            case KEY_NUM4:
            case KEY_NUM7:
                keyState |= 4;
                return;
            case KEY_NUM5:
                keyState |= 16;
                return;
            case KEY_NUM8:
            case KEY_NUM9:
                keyState |= 2;
                return;
        }

        try {
            // getGameAction can throw for an invalid code; that is ignored, leaving keyState
            // unchanged.
            switch (this.getGameAction(keyCode)) {
                case 0:
                    keyState |= 32;
                    break;
                case UP:
                    keyState |= 1;
                    break;
                case LEFT:
                    keyState |= 4;
                    break;
                case RIGHT:
                    keyState |= 8;
                    break;
                case DOWN:
                    keyState |= 2;
                    break;
                case FIRE:
                    keyState |= 16;
                    break;
            }

        } catch (Exception e) {
        }
    }

    public final void keyReleased(int keyCode) {
        keyState &= 127;
        byte actionBit = 0;

        try {
            switch (this.getGameAction(keyCode)) {
                case 0:
                    actionBit = 32;
                    break;
                case UP:
                    actionBit = 1;
                    break;
                case LEFT:
                    actionBit = 4;
                    break;
                case RIGHT:
                    actionBit = 8;
                    break;
                case DOWN:
                    actionBit = 2;
                    break;
                case FIRE:
                    actionBit = 16;
            }
        } catch (Exception e) {
        }

        // number keys take precedence over the game action mapping
        byte bit;
        switch (keyCode) {
            case KEY_POUND:
            case KEY_STAR:
                bit = 0;
                break;
            case KEY_NUM0:
                bit = 32;
                break;
            case KEY_NUM1:
            case KEY_NUM2:
                bit = 1;
                break;
            case KEY_NUM3:
            case KEY_NUM6:
                bit = 8;
                break;
            case KEY_NUM4:
            case KEY_NUM7:
                bit = 4;
                break;
            case KEY_NUM5:
                bit = 16;
                break;
            case KEY_NUM8:
            case KEY_NUM9:
                bit = 2;
                break;
            default:
                bit = actionBit;
        }

        // # and * give bit 0, so their release clears nothing.
        keyState &= ~bit;
    }

    public final void keyRepeated(int keyCode) {
        // Reasserts a held key's bit, e.g. after a screen called clearKeys.
        this.keyPressed(keyCode);
    }

    public static void clearKeys() {
        keyState = 0;
    }

    public final void paint(Graphics g) {
        try {
            switch (state) {
                case 1:
                    this.setFullScreenMode(true);
                    SplashScreen.markStartTime();
                    Settings.init();
                    soundOn = Settings.isSoundEnabled();
                    state = 2;
                    return;
                case 2:
                    SplashScreen.drawSplash(g);
                    // Fonts and sounds load only once the splash reaches phase 0; the language
                    // menu in state 3 uses both.
                    if (SplashScreen.splashPhase == 0) {
                        TextRenderer.loadFonts();
                        SoundPlayer.loadSounds();
                        state = 3;
                    }
                    return;
                case 3:
                    if (TextRenderer.drawLanguageMenu(g)) {
                        state = 5;
                    }
                    return;
                case 5:
                    // Runs on the first frame of state 5 only; font 0 is selected before
                    // decodeEntry because decoded bytes depend on the current font.
                    if (splashImage == null) {
                        System.gc();
                        splashImage = SplashScreen.loadImage("splash.png");
                        TextRenderer.selectFont(0);
                        pressHint = TextRenderer.decodeEntry("press");
                        clearKeys();
                    }

                    g.setClip(0, 0, 128, 160);
                    g.drawImage(splashImage, 0, 0, 0);
                    // The masked value exceeds 384 exactly when bit 9 (512) is set, as the other
                    // kept bits sum to at most 255, so the hint blinks every 512 ms.
                    if ((System.currentTimeMillis() & 767L) > 384L) {
                        TextRenderer.drawBytes(pressHint, 64, 160 - TextRenderer.rowStep - 4, g);
                    }

                    // Fire drops the title image and hint for collection before the game assets
                    // load.
                    if ((keyState & 16) != 0) {
                        splashImage = null;
                        pressHint = null;
                        state = 6;
                        BattleshipGame.loadAssets();
                    }
                    return;
                case 6:
                    BattleshipGame.updateAndDraw(g);
            }
        } catch (Exception e) {
            e.printStackTrace();

            return;
        }

    }
}
