import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Class for managing the splash screen. */
public final class SplashScreen {
  /** Size of the last resource read. */
  public static int resourceSize;

  /** 1 while the splash screen is shown, 0 once 3 seconds have passed. */
  public static int splashPhase;

  /** Time at which the splash screen started. */
  public static long startTime;

  /** Store the current time. */
  public static void markStartTime() {
    startTime = System.currentTimeMillis();
  }

  /**
   * Draw the logo centred on a white background.
   *
   * @param graphics graphics context.
   */
  private static void drawLogo(final Graphics graphics) {
    try {
      // Layout assumes a 128x160 screen. A 100-pixel-wide logo is drawn at x = 14.
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(0xFFFFFF);
      graphics.fillRect(0, 0, 128, 160);
      // The logo is reloaded on every draw. If loading fails, only the white background remains.
      final Image logo = Image.createImage("/logo.png");
      graphics.drawImage(
          logo,
          (128 - logo.getWidth()) / 2,
          (160 - logo.getHeight()) / 2,
          0);
    } catch (Exception error) {
    }
  }

  /**
   * Draw the splash screen and update the splash phase.
   *
   * @param graphics graphics context.
   */
  public static void drawSplash(final Graphics graphics) {
    drawLogo(graphics);
    // The phase becomes 0 once more than 3000 ms have passed since markStartTime, which must be
    // called first.
    splashPhase = (System.currentTimeMillis() - startTime) > 3000 ? 0 : 1;
  }

  /**
   * Load an image resource.
   *
   * @return the image if it could be read.
   */
  public static Image loadImage(final String name) {
    try {
      return Image.createImage("/" + name);
    } catch (Exception error) {
      return null;
    }
  }

  /**
   * Load data from a resource on the device.
   *
   * @param name filename of the resource to load.
   */
  public static byte[] readResource(final String name) {
    try {
      // Frees memory before the byte-by-byte copy.
      System.gc();
      // If the resource is missing or unreadable, null is returned and resourceSize keeps its
      // previous value.
      final InputStream instream = MainMidlet.instance.getClass().getResourceAsStream("/" + name);
      int inByte;
      final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      while ((inByte = instream.read()) != -1) {
        outStream.write(inByte);
      }

      byte[] resourceData = outStream.toByteArray();
      resourceSize = resourceData.length;
      instream.close();
      outStream.close();
      return resourceData;
    } catch (Exception error) {
      return null;
    }
  }
}
