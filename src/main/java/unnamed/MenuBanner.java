package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Ticker under the logo of the title menu: text 192 scrolls from right to left, one pixel a
 * frame.
 */
public final class MenuBanner {
  /**
   * Kept across frames; it starts just past the right edge of the 240-pixel screen.
   */
  private static int bannerX = 240;

  public static void draw(Graphics graphics) {
    BitmapFont font = ScreenRenderer.fonts[2];
    char[] text = GameCanvas.texts[192].toCharArray();
    int y = ScreenRenderer.logoHeight + 4;
    // Limits drawing to the ticker strip, so the text cannot paint over the logo or the menu.
    graphics.setClip(0, y, 240, font.height);
    font.drawText(graphics, text, bannerX, y, ScreenRenderer.anchorTopLeft);
    --bannerX;
    // Restarts from the right only once the whole text has left on the left.
    if(bannerX < -font.textWidth(text)) {
      bannerX = 240;
    }
    // Restores the full 240x320 clip for whatever is drawn after the ticker.
    graphics.setClip(0, 0, 240, 320);
  }
}
