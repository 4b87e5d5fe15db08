package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The five tests through the real MIDlet (title menu, Tests, countdown, run, result, score, back
 * to the title menu), and the rules they rest on.
 */
public class RidingTestsTest {
  /**
   * From the title menu, opens a test's entry of the Tests list and waits out the countdown.
   */
  private static void open(int entry, int run) throws Exception {
    // A test that failed midway: its score screen's CONTINUE, or its in-game menu's quit entry.
    for(int i = 0; i < 60 && Phone.canvas != null && GameCanvas.state >= 40 && GameCanvas.state <= 66; ++i) {
      // State 61 is the in-game menu; two DOWNs move its cursor to the quit entry before the soft
      // key takes it.
      if(GameCanvas.state == 61) {
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.DOWN);
      }
      Phone.soft(true);
    }
    Phone.toTitleMenu();
    // Entry 6 of the title menu is Tests.
    Phone.choose(6);
    Phone.choose(entry);
    // The countdown runs in the state just below the running one, so 41 counts down in 40; the
    // volume must read 0 until it ends.
    Phone.waitState(run - 1);
    assertEquals(0, GameCanvas.volume);
    Phone.waitState(run);
  }

  private static void until(Phone.Condition condition) throws Exception {
    Phone.waitUntil(condition, 60000);
  }

  private static void press(int action, boolean down) {
    if(down) {
      Phone.canvas.keyPressed(Phone.canvas.getKeyCode(action));
    } else {
      Phone.canvas.keyReleased(Phone.canvas.getKeyCode(action));
    }
  }

  /**
   * The score screen's CONTINUE leads back to the title menu.
   */
  private static void close(int score) throws Exception {
    Phone.waitState(score);
    Phone.soft(true);
    Phone.waitState(5);
  }

  @Test
  public void accelerationShiftsInThePerfectBand() throws Exception {
    open(24, 41);
    until(() -> {
      // Shifts only below gear 5 and only on a perfect grade, so every shift up to 5 earns the top
      // grade.
      if(GameCanvas.state == 41 && GameCanvas.player.gear < 5
          && GameCanvas.gradeShift(GameCanvas.gaugeMarkerY, GameCanvas.gaugeTop, GameCanvas.gaugeStep, GameCanvas.gaugeOffset) == 2) {
        Phone.key(Canvas.FIRE);
        assertTrue(GameCanvas.gaugeResultShown);
      }
      return GameCanvas.state == 42;
    });
    assertEquals(5, GameCanvas.player.gear);
    assertTrue(GameCanvas.accelerationScore >= 10);
    close(42);
  }

  @Test
  public void brakingStopsShortOfTheMark() throws Exception {
    open(25, 44);
    // The soft key opens the in-game menu (61), and the braking timer must hold still for as long
    // as it stays open.
    Phone.soft(true);
    assertEquals(61, GameCanvas.state);
    int timer = GameCanvas.brakingTimer;
    Phone.ticks(5);
    assertEquals(timer, GameCanvas.brakingTimer);
    Phone.soft(false);
    assertEquals(44, GameCanvas.state);
    // Stage 40 spans 249 down to 7 px, 49.8 m down to 1.4 m short of the mark; stopping there
    // scores 10.
    until(() -> GameCanvas.player.brakeStage == 40);
    press(Canvas.DOWN, true);
    Phone.waitState(45);
    press(Canvas.DOWN, false);
    assertEquals(0, GameCanvas.player.speed);
    assertEquals(40, GameCanvas.player.brakeStage);
    Phone.soft(true);
    assertEquals(10, GameCanvas.brakingScore);
    close(46);
  }

  @Test
  public void sideViewReachesTheGoal() throws Exception {
    open(26, 48);
    press(Canvas.UP, true);
    Phone.ticks(2);
    assertTrue(GameCanvas.bikeAnimating);
    until(() -> GameCanvas.state == 49);
    press(Canvas.UP, false);
    assertTrue(GameCanvas.sideTestPassed);
    Phone.soft(true);
    assertEquals(GameCanvas.sideScoreFor(true, GameCanvas.sideTimer), GameCanvas.sideScore);
    close(50);
    // Parallax rates: the road a quarter of the distance, the fence a sixth, the mountains a 16th.
    GameCanvas.scrollSideView(4800);
    assertEquals(GameCanvas.layerX(1200, ScreenRenderer.roadTileWidth), GameCanvas.roadX);
    assertEquals(GameCanvas.layerX(800, ScreenRenderer.fenceTileWidth), GameCanvas.fenceX);
    assertEquals(GameCanvas.layerX(300, ScreenRenderer.mountainTileWidth), GameCanvas.mountainX);
    assertEquals(GameCanvas.cloudX(150, 100, ScreenRenderer.cloudBigWidth), GameCanvas.bigCloudX);
  }

  @Test
  public void zigZagPassesEveryGate() throws Exception {
    open(27, 52);
    assertEquals(0, GameCanvas.player.brakeStage);
    // Weaves: left of each frame 6 cone, right of each frame 7 cone, the next one ahead first.
    Phone.ride(bike -> {
      // objectData holds triples of frame, x and y; a cone counts as ahead once y + 8 is above the
      // bike.
      short[] objects = ScreenRenderer.objectData;
      for(int index = 0; index < objects.length; index += 3) {
        if((objects[index] == 6 || objects[index] == 7) && objects[index + 2] + 8 < bike.y) {
          // Frame 6 is aimed 20 px left of its x; frame 7, 12 wide, is aimed 32 px right, 20 past
          // its edge.
          return new int[] {objects[index] == 6 ? objects[index + 1] - 20 : objects[index + 1] + 32, objects[index + 2] + 8};
        }
      }
      // With every cone passed, heads for x 184 at the top.
      return new int[] {184, 0};
    }, () -> GameCanvas.state == 53, 60000);
    assertTrue(GameCanvas.slalomTestPassed);
    assertEquals(0, GameCanvas.player.brakeStage);
    Phone.soft(true);
    assertEquals(GameCanvas.slalomScoreFor(true, 0, GameCanvas.slalomTimer), GameCanvas.slalomScore);
    close(54);
  }

  @Test
  public void miniCircuitEndsWhenTheClockRunsOut() throws Exception {
    open(29, 56);
    assertTrue(GameCanvas.pathLoops);
    Phone.hold(Canvas.UP, 10);
    // After 10 held ticks the clock has begun counting down from 1200 and the bike is moving.
    assertTrue(GameCanvas.slalomTimer < 1200 && GameCanvas.player.speed > 0);
    // The clock's last ticks, rather than a minute's wait.
    GameCanvas.slalomTimer = 3;
    Phone.waitState(57);
    // Only the first lap is reached, and one lap scores 0.
    assertEquals(1, GameCanvas.player.lap);
    assertEquals(0, GameCanvas.lapsScore);
    close(57);
  }

  @Test
  public void rules() {
    // Gauge bands at gaugeTop 60, step 20: perfect 121-160, good 101-120 and 161-180.
    assertEquals(2, GameCanvas.gradeShift(121, 60, 20, 0));
    assertEquals(2, GameCanvas.gradeShift(160, 60, 20, 0));
    assertEquals(1, GameCanvas.gradeShift(101, 60, 20, 0));
    assertEquals(1, GameCanvas.gradeShift(180, 60, 20, 0));
    assertEquals(0, GameCanvas.gradeShift(100, 60, 20, 0));
    assertEquals(0, GameCanvas.gradeShift(181, 60, 20, 0));
    // An offset of 10 moves the bands 10 higher in y: 121 drops from perfect to good.
    assertEquals(1, GameCanvas.gradeShift(121, 60, 20, 10));
    // A failed shift keeps 80 of 100 speed; a perfect one keeps it all.
    assertEquals(80, GameCanvas.shiftSpeed(100, 0));
    assertEquals(100, GameCanvas.shiftSpeed(100, 2));
    assertEquals(15, GameCanvas.accelerationScoreFor(7, 400));
    assertEquals(10, GameCanvas.accelerationScoreFor(4, 300));
    assertEquals(5, GameCanvas.accelerationScoreFor(3, 300));
    assertEquals(0, GameCanvas.accelerationScoreFor(8, 401));
    // Brake stages at 5 px a metre.
    int[][] stages = {{2000, 0}, {1999, 5}, {1750, 5}, {1749, 10}, {250, 35}, {249, 40}, {7, 40}, {6, 45}, {-6, 45}, {-7, 50}};
    // 2000 px is 400 m, stage 0; each 250 px closer adds 5, to 40 at 249-7 px, 45 within 6 px of
    // the mark and 50 from 7 px past it.
    for(int i = 0; i < stages.length; ++i) {
      assertEquals(stages[i][1], GameCanvas.brakeStageFor(stages[i][0]));
    }
    // A bike still moving (speed 4) scores 0 even at stage 45.
    assertEquals(0, GameCanvas.brakingScoreFor(4, 45));
    assertEquals(15, GameCanvas.brakingScoreFor(0, 45));
    assertEquals(10, GameCanvas.brakingScoreFor(0, 40));
    assertEquals(10, GameCanvas.brakingScoreFor(0, 50));
    assertEquals(5, GameCanvas.brakingScoreFor(0, 35));
    // Parallax wrap.
    assertEquals(0, GameCanvas.layerX(0, 60));
    // 130 wraps by the 60 px tile to 10 and is drawn at -10.
    assertEquals(-10, GameCanvas.layerX(130, 60));
    assertEquals(-29, GameCanvas.cloudX(10, 39, 30));
    // At -30 a cloud 30 wide is wholly off the left edge and comes back in at 240.
    assertEquals(240, GameCanvas.cloudX(10, 40, 30));
    // A passed side test scores 15 up to timer 360, 10 up to 420 and 5 beyond.
    assertEquals(15, GameCanvas.sideScoreFor(true, 360));
    assertEquals(10, GameCanvas.sideScoreFor(true, 420));
    assertEquals(5, GameCanvas.sideScoreFor(true, 421));
    assertEquals(0, GameCanvas.sideScoreFor(false, 100));
    // Gates: frame 6 at x 170 passed on its left, frame 7 at x 186 (12 wide) on its right.
    assertTrue(GameCanvas.gatePassed(6, 169, 170, 12));
    assertFalse(GameCanvas.gatePassed(6, 184, 170, 12));
    assertTrue(GameCanvas.gatePassed(7, 199, 186, 12));
    assertFalse(GameCanvas.gatePassed(7, 184, 186, 12));
    assertEquals(15, GameCanvas.slalomScoreFor(true, 0, 400));
    assertEquals(10, GameCanvas.slalomScoreFor(true, 0, 401));
    // A nonzero second argument drops the score to 5 even at timer 100.
    assertEquals(5, GameCanvas.slalomScoreFor(true, 1, 100));
    assertEquals(0, GameCanvas.slalomScoreFor(false, 0, 100));
    assertEquals(15, GameCanvas.lapsScoreFor(5));
    assertEquals(10, GameCanvas.lapsScoreFor(3));
    assertEquals(5, GameCanvas.lapsScoreFor(2));
    assertEquals(0, GameCanvas.lapsScoreFor(1));
    // Garage bonus: a level per 5 points, level + bonus at most 20.
    assertEquals(5, GameCanvas.raisedBonus(10, 2, 15));
    assertEquals(2, GameCanvas.raisedBonus(18, 1, 15));
    assertEquals(3, GameCanvas.raisedBonus(19, 3, 10));
  }
}
