import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean stopRequested;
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
        new AudioSetup();
        new BattleshipGame();
        canRepaint = true;
    }

    public GameCanvas() {
        this.setFullScreenMode(true);
        Thread thread;
        (thread = new Thread(this)).start();
    }

    public final void hideNotify() {
        try {
            MainMidlet.midlet.pauseApp();
        } catch (Exception e) {
        }

    }

    public final void run() {
        try {
            while (!stopRequested) {
                long frameStart = System.currentTimeMillis();
                if (canRepaint) {
                    this.repaint();
                    this.serviceRepaints();
                }

                if (tickEnabled && (++frameCounter & 15) == 0) {
                    LoginScreen.tick();
                }

                long elapsed;
                if ((elapsed = System.currentTimeMillis() - frameStart) < 50L) {
                    synchronized (this) {
                        this.wait(50L - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
        }

        MainMidlet.shutdown();
    }

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case 35:
                BattleshipGame.shipsVisible = !BattleshipGame.shipsVisible;
                return;
            case 42:
                return;
            case 48:
                keyState |= 32;
                return;
            case 49:
            case 50:
                keyState |= 1;
                return;
            case 51:
            case 54:
                keyState |= 8;
                return;
            case 52:
            case 55:
                keyState |= 4;
                return;
            case 53:
                keyState |= 16;
                return;
            case 56:
            case 57:
                keyState |= 2;
                return;
        }

        try {
            switch (this.getGameAction(keyCode)) {
                case 0:
                    keyState |= 32;
                    break;
                case 1:
                    keyState |= 1;
                    break;
                case 2:
                    keyState |= 4;
                    break;
                case 5:
                    keyState |= 8;
                    break;
                case 6:
                    keyState |= 2;
                    break;
                case 8:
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
                case 1:
                    actionBit = 1;
                    break;
                case 2:
                    actionBit = 4;
                    break;
                case 5:
                    actionBit = 8;
                    break;
                case 6:
                    actionBit = 2;
                    break;
                case 8:
                    actionBit = 16;
            }
        } catch (Exception e) {
        }

        // number keys take precedence over the game action mapping
        byte bit;
        switch (keyCode) {
            case 35:
            case 42:
                bit = 0;
                break;
            case 48:
                bit = 32;
                break;
            case 49:
            case 50:
                bit = 1;
                break;
            case 51:
            case 54:
                bit = 8;
                break;
            case 52:
            case 55:
                bit = 4;
                break;
            case 53:
                bit = 16;
                break;
            case 56:
            case 57:
                bit = 2;
                break;
            default:
                bit = actionBit;
        }

        keyState &= -1 - bit;
    }

    public final void keyRepeated(int keyCode) {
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
                    AudioSetup.init();
                    soundOn = AudioSetup.isSoundEnabled();
                    state = 2;
                    return;
                case 2:
                    SplashScreen.drawSplash(g);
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
                    if (splashImage == null) {
                        System.gc();
                        splashImage = SplashScreen.loadImage("splash.png");
                        TextRenderer.selectFont(0);
                        pressHint = TextRenderer.decodeEntry("press");
                        clearKeys();
                    }

                    g.setClip(0, 0, 128, 160);
                    g.drawImage(splashImage, 0, 0, 0);
                    if ((System.currentTimeMillis() & 767L) > 384L) {
                        TextRenderer.drawBytes(pressHint, 64, 160 - TextRenderer.rowStep - 4, g);
                    }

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
