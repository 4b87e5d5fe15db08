package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.raldania.MRE.GameMIDlet;

/**
 * Test helper: boots the real MIDlet headless in MicroEmulator (once per test JVM), sends keys to
 * its canvas and waits for screens.
 */
public final class Phone {
  public static GameMIDlet midlet;
  public static GameCanvas canvas;

  public static void boot() throws Exception {
    // Boots once per test JVM; later tests reuse the MIDlet and its static state.
    if(canvas != null) {
      return;
    }
    // The system class loader lets the test read the MIDlet's own static fields. Record stores
    // live in memory, and the resizable 240x320 display lets OptionsTest turn the phone.
    Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
        "--resizableDevice", "240", "320", "com.raldania.MRE.GameMIDlet"}));
    // A daemon thread does not keep the JVM alive after the tests.
    host.setDaemon(true);
    host.start();
    waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet, 20000);
    midlet = (GameMIDlet)MIDletBridge.getCurrentMIDlet();
    waitUntil(() -> Display.getDisplay(midlet).getCurrent() instanceof GameCanvas, 20000);
    canvas = (GameCanvas)Display.getDisplay(midlet).getCurrent();
  }

  /**
   * Boots and answers the sound question (NO), then passes the cover: the title menu shows. A
   * booted MIDlet must be back on the title menu.
   */
  public static void toTitleMenu() throws Exception {
    if(canvas != null) {
      // Each test must leave the MIDlet on the title menu for the next one.
      waitState(5);
      return;
    }
    boot();
    waitState(3);
    // NO to the sound question keeps the game silent.
    soft(false);
    waitState(2);
    key(Canvas.FIRE);
    waitState(5);
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  public static void waitUntil(Condition condition, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    while(!condition.holds()) {
      if(System.currentTimeMillis() > end) {
        // The message names the screen the game was stuck on.
        throw new AssertionError("timed out; state " + GameCanvas.state);
      }
      // Polls every 20 ms.
      Thread.sleep(20);
    }
  }

  public static void waitState(int state) throws Exception {
    waitUntil(() -> GameCanvas.state == state, 20000);
  }

  public static void ticks(int count) throws Exception {
    // frameCounter advances once per game tick; the wait is for count more ticks.
    int end = GameCanvas.frameCounter + count;
    waitUntil(() -> GameCanvas.frameCounter >= end, 20000);
  }

  /**
   * Presses and releases the key of a game action (Canvas.UP, FIRE...), then lets two ticks run.
   */
  public static void key(int action) throws Exception {
    keyCode(canvas.getKeyCode(action));
  }

  public static void keyCode(int code) throws Exception {
    canvas.keyPressed(code);
    canvas.keyReleased(code);
    // Two ticks let the game handle the key before the test checks anything.
    ticks(2);
  }

  /**
   * The left (YES, NEXT, SELECT, MENU) or right (NO, BACK) soft key.
   */
  public static void soft(boolean left) throws Exception {
    // -6 is the left soft key and -7 the right one, as the canvas receives them.
    keyCode(left ? -6 : -7);
  }

  /**
   * Holds a game action's key down for a number of ticks.
   */
  public static void hold(int action, int count) throws Exception {
    // Unlike key, the key stays down for the given number of ticks.
    canvas.keyPressed(canvas.getKeyCode(action));
    ticks(count);
    canvas.keyReleased(canvas.getKeyCode(action));
  }

  /**
   * Rides the player's bike as a person would: throttle held, left or right pressed each tick
   * toward the next waypoint, until the condition holds.
   */
  public static void ride(Condition until, long ms) throws Exception {
    // By default the bike heads for its next waypoint.
    ride(bike -> new int[] {GameCanvas.pathX[bike.pathIndex], GameCanvas.pathY[bike.pathIndex]}, until, ms);
  }

  public interface Target {
    int[] at(Bike bike);
  }

  /**
   * Rides toward the point a target gives each tick.
   */
  public static void ride(Target target, Condition until, long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    int up = canvas.getKeyCode(Canvas.UP);
    // The throttle stays down for the whole ride.
    canvas.keyPressed(up);
    while(!until.holds()) {
      if(System.currentTimeMillis() > end) {
        throw new AssertionError("ride timed out; state " + GameCanvas.state + " lap " + GameCanvas.player.lap);
      }
      // An item notice (17) halts the race until it is answered.
      if(GameCanvas.state == 17) {
        // An item picked up: its notice waits for OK.
        soft(true);
      }
      Bike bike = GameCanvas.player;
      int[] point = target.at(bike);
      int wanted = Bike.headingTo(point[0] - bike.x, point[1] - bike.y);
      // Normalises the turn to -180..179. e.g. wanted 10 and angle 350: (10 - 350 + 540) % 360 -
      // 180 = 20, a right turn.
      int turn = (wanted - bike.angle + 540) % 360 - 180;
      int key = canvas.getKeyCode(turn > 0 ? Canvas.RIGHT : Canvas.LEFT);
      // A 4-degree dead band keeps the bike from weaving around its heading.
      if(Math.abs(turn) > 4) {
        canvas.keyPressed(key);
      }
      ticks(1);
      canvas.keyReleased(key);
    }
    canvas.keyReleased(up);
  }

  /**
   * After the finish: the bike rolls to a stop on 67, then the results (32) and the title menu.
   */
  public static void resultsToTitle() throws Exception {
    waitState(67);
    waitUntil(() -> GameCanvas.player.speed == 0, 10000);
    soft(true);
    waitState(32);
    soft(true);
    waitState(5);
  }

  /**
   * The in-game menu's QUIT, answered YES: back to the title menu.
   */
  public static void quitRace() throws Exception {
    soft(true);
    key(Canvas.UP);
    key(Canvas.UP);
    soft(true);
    soft(true);
    waitState(5);
  }

  /**
   * Moves the menu cursor to the entry with a text id and opens it with the select soft key.
   */
  public static void choose(int id) throws Exception {
    // At most size() presses, so a missing id cannot loop forever; the soft key then opens
    // whatever entry is selected.
    for(int i = 0; i < GameCanvas.menu.size() && GameCanvas.menu.getItem(GameCanvas.menu.selectedIndex).id != id; ++i) {
      key(Canvas.DOWN);
    }
    soft(true);
  }
}
