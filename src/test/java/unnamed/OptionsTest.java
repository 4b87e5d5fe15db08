/*
 * Exercises the options, help, about and records screens and the pause, resume and rotation
 * handling. turn changes MicroEmulator's display size as a resize would, and filledBars reads the
 * volume page from a painted 240x320 image rather than from fields, so the bars are checked as
 * they are drawn. Every test starts from and goes back to the title menu (state 5).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

public class OptionsTest {
  /**
   * Turns the phone as MicroEmulator's Resize does: a new display size, then the canvas is told.
   */
  private static void turn(int width, int height) {
    ((DeviceDisplayImpl)DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
    MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
  }

  /**
   * Paints the canvas and counts the filled volume bars: the five bars stand on one white row
   * ("###.###.###.###.###"), and a filled bar is white in its middle just above it.
   */
  private static int filledBars() {
    Image shot = Image.createImage(240, 320);
    Phone.canvas.paint(shot.getGraphics());
    int[] pixels = new int[240 * 320];
    shot.getRGB(pixels, 0, 240, 0, 0, 240, 320);
    // The scan runs from the bottom row up and stops at the first row with the pattern; bars are
    // three white pixels with a one-pixel gap, so bar b's middle column is barX + 4b + 1, read on
    // the row above. It returns -1 when no row matches, as when the bars are not drawn.
    for(int y = 319; y > 0; --y) {
      StringBuilder row = new StringBuilder();
      for(int x = 0; x < 240; ++x) {
        row.append((pixels[y * 240 + x] & 0xFFFFFF) == 0xFFFFFF ? '#' : '.');
      }
      int barX = row.indexOf("###.###.###.###.###");
      if(barX >= 0) {
        int filled = 0;
        for(int bar = 0; bar < 5; ++bar) {
          filled += (pixels[(y - 1) * 240 + barX + bar * 4 + 1] & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        return filled;
      }
    }
    return -1;
  }

  @Test
  public void soundVolumeAndGearOptions() throws Exception {
    Phone.toTitleMenu();
    // The boot question was answered NO: silent.
    assertEquals(0, GameCanvas.volume);
    assertEquals(-1, GameState.currentTrack);
    Phone.choose(10);
    assertEquals(10, GameCanvas.menu.id);
    Phone.choose(8);
    assertEquals(8, GameCanvas.menu.getParent().id);
    // A step up starts the music; the player's volume control lets the page draw its bars.
    for(int step = 0; step < 3; ++step) {
      Phone.key(Canvas.RIGHT);
    }
    // Raising the volume from silence starts track 0, and the bars show only once the player's
    // volume control is found.
    assertEquals(0, GameState.currentTrack);
    assertEquals(3, filledBars());
    Phone.key(Canvas.RIGHT);
    assertEquals(4, filledBars());
    // After seven RIGHT presses in all the volume reads 100, and six LEFT presses bring it back to
    // 0, which stops the music (track -1) and empties every bar.
    for(int step = 0; step < 3; ++step) {
      Phone.key(Canvas.RIGHT);
    }
    assertEquals(100, GameCanvas.volume);
    for(int step = 0; step < 6; ++step) {
      Phone.key(Canvas.LEFT);
    }
    assertEquals(0, GameCanvas.volume);
    assertEquals(-1, GameState.currentTrack);
    assertEquals(0, filledBars());
    // One step from silence restarts track 0 with one bar; the LEFT press after it restores
    // silence before the menu is left.
    Phone.key(Canvas.RIGHT);
    assertEquals(0, GameState.currentTrack);
    assertEquals(1, filledBars());
    Phone.key(Canvas.LEFT);
    Phone.soft(false);
    // Entry 20 switches the player's bike to gearMode 1 and entry 22 back to 0.
    Phone.choose(20);
    assertEquals(1, GameCanvas.player.gearMode);
    Phone.choose(22);
    assertEquals(0, GameCanvas.player.gearMode);
    Phone.soft(false);
    assertEquals(-1, GameCanvas.menu.id);
  }

  @Test
  public void helpAboutAndRecords() throws Exception {
    Phone.toTitleMenu();
    Phone.choose(17);
    Phone.waitState(11);
    // The help text is split over texts 166 and 167, so both are joined before the search.
    assertTrue((GameCanvas.texts[166] + GameCanvas.texts[167]).contains("DOWN. FINISH"));
    Phone.key(Canvas.DOWN);
    Phone.ticks(2);
    assertTrue(ScreenRenderer.helpScrollPos > 0);
    Phone.soft(false);
    Phone.waitState(5);
    Phone.choose(18);
    Phone.waitState(12);
    Phone.soft(false);
    Phone.waitState(5);
    Phone.choose(15);
    Phone.waitState(14);
    Phone.ticks(2);
    assertEquals(0, GameCanvas.records[0]);
    // The records are written while their screen is open; two ticks later the screen's table shows
    // them, so the screen reads the store again while it stays open.
    GameCanvas.writeInts("records", new int[] {-1, 99, 2000});
    Phone.ticks(2);
    assertEquals(-1, GameCanvas.records[0]);
    assertEquals(99, GameCanvas.records[1]);
    Phone.soft(false);
    Phone.waitState(5);
  }

  @Test
  public void pauseResumeAndRotate() throws Exception {
    Phone.toTitleMenu();
    Phone.choose(4);
    Phone.soft(true);
    Phone.soft(true);
    Phone.waitState(8);
    // A pause in the race switches to state 70 and keeps 61 as the screen to resume; with the
    // canvas hidden, three ticks leave raceTicks unchanged, and FIRE leaves 70 for 61.
    Phone.midlet.pauseApp();
    assertEquals(70, GameCanvas.state);
    assertEquals(61, GameCanvas.resumeScreen);
    int ticks = GameCanvas.raceTicks;
    Phone.canvas.hideNotify();
    Phone.midlet.startApp();
    assertFalse(GameCanvas.paused);
    Phone.ticks(3);
    assertEquals(ticks, GameCanvas.raceTicks);
    Phone.key(Canvas.FIRE);
    assertEquals(61, GameCanvas.state);
    Phone.soft(true);
    assertEquals(8, GameCanvas.state);

    // Landscape switches to state 18, and only columns 240 to 319, beyond the portrait width, are
    // checked for a non-black pixel; a pause keeps 18 and turning back restores state 8.
    turn(320, 240);
    assertEquals(18, GameCanvas.state);
    // The message is laid out on the whole landscape width.
    Image shot = Image.createImage(320, 240);
    Phone.canvas.paint(shot.getGraphics());
    int[] right = new int[80 * 240];
    shot.getRGB(right, 0, 80, 240, 0, 80, 240);
    assertTrue(java.util.Arrays.stream(right).anyMatch(pixel -> (pixel & 0xFFFFFF) != 0));
    Phone.midlet.pauseApp();
    assertEquals(18, GameCanvas.state);
    turn(240, 320);
    assertEquals(8, GameCanvas.state);

    // A pause during the race loading resumes the screen before it.
    GameCanvas.setState(71, 31);
    Phone.midlet.pauseApp();
    assertEquals(31, GameCanvas.resumeScreen);
    Phone.key(Canvas.FIRE);
    assertEquals(31, GameCanvas.state);
    Phone.soft(false);
    Phone.soft(false);
    Phone.waitState(5);
  }
}
