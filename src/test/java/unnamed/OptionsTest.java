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
    for(int step = 0; step < 6; ++step) {
      Phone.key(Canvas.RIGHT);
    }
    assertEquals(100, GameCanvas.volume);
    for(int step = 0; step < 6; ++step) {
      Phone.key(Canvas.LEFT);
    }
    assertEquals(0, GameCanvas.volume);
    Phone.soft(false);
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
    assertTrue((GameCanvas.texts[166] + GameCanvas.texts[167]).contains("DOWN. FINISH"));
    Phone.key(Canvas.DOWN);
    Phone.ticks(2);
    assertTrue(ScreenRenderer.nameScrollPos > 0);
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
