package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads images and raw data files from the root of the jar.
 */
public class AssetLoader {
  public AssetLoader() {
  }

  /**
   * Loads "/" + name as an image. A missing or broken image is fatal, so it throws.
   */
  public Image loadImage(String name) {
    try {
      return Image.createImage("/" + name);
    } catch(IOException e) {
      // Only the path goes into the message; the IOException's own message and cause are dropped.
      throw new RuntimeException("Cannot load image /" + name);
    }
  }

  /**
   * Reads "/" + name fully, or returns null when it is missing.
   */
  public byte[] loadData(String name) {
    return MathUtil.readResource("/" + name);
  }
}
