/*
 * Drives the emulated phone through the quick-race setup into three race types and checks the
 * rankings, timers and elimination order they leave in GameCanvas's static fields. Each race test
 * starts from the title menu through startRace and ends with Phone.resultsToTitle, so the next
 * test finds the same starting screen. The last test calls GameCanvas.ahead directly on
 * hand-placed bikes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RivalsTest {
  /**
   * Quick race setup: race type and rivals chosen with the arrows, then on to the race.
   */
  private static void startRace(int raceType, int rivals) throws Exception {
    Phone.toTitleMenu();
    Phone.choose(4);
    Phone.waitState(30);
    // Option 0 is the race type; the loop presses RIGHT or LEFT toward raceType, checking the
    // selection after each key.
    while(GameCanvas.optionSelections[0] != raceType) {
      Phone.key(GameCanvas.optionSelections[0] < raceType ? Canvas.RIGHT : Canvas.LEFT);
    }
    // Three DOWN presses move the cursor from option 0 to option 3, the rivals count.
    for(int option = 0; option < 3; ++option) {
      Phone.key(Canvas.DOWN);
    }
    // Option 3 stores rivals - 1, so rivals 3 becomes selection 2; race type 1 skips this loop,
    // and its test expects zero rivals.
    while(raceType != 1 && GameCanvas.optionSelections[3] != rivals - 1) {
      Phone.key(GameCanvas.optionSelections[3] < rivals - 1 ? Canvas.RIGHT : Canvas.LEFT);
    }
    // Two confirms leave the setup, then waiting for state 8 blocks until the race is running.
    Phone.soft(true);
    Phone.soft(true);
    Phone.waitState(8);
  }

  @Test
  public void rivalsRaceAndRanking() throws Exception {
    startRace(0, 3);
    assertEquals(3, GameCanvas.rivalCount);
    Phone.ticks(100);
    assertTrue(GameCanvas.rivals[0].speed > 0);
    Phone.ride(() -> GameCanvas.player.finishTick != 0, 120000);
    int[][] results = GameCanvas.results;
    assertEquals(4, results.length);
    assertEquals(-1, results[GameCanvas.player.position - 1][0]);
    for(int row = 1; row < results.length; ++row) {
      // Column 1 must ascend among finished rows, with -1 rows only after them.
      assertTrue(results[row][1] == -1 || results[row - 1][1] != -1 && results[row - 1][1] <= results[row][1]);
    }
    String[] ranking = GameCanvas.getRanking();
    assertEquals(GameCanvas.getDriverName(results[0][0]), ranking[0]);
    assertEquals("2", ranking[4]);
    Phone.resultsToTitle();
  }

  @Test
  public void enduranceEndsWhenTheClockRunsOut() throws Exception {
    startRace(1, 0);
    assertTrue(GameCanvas.enduranceMode);
    assertEquals(0, GameCanvas.rivalCount);
    assertEquals(0, GameCanvas.lapCount);
    int left = GameCanvas.remainingTicks;
    Phone.ticks(5);
    assertTrue(GameCanvas.remainingTicks < left);
    // Three ticks left, so the clock runs out within the two-second wait.
    GameCanvas.remainingTicks = 3;
    Phone.waitUntil(() -> GameCanvas.player.finishTick != 0, 2000);
    assertEquals(0, GameCanvas.remainingTicks);
    Phone.resultsToTitle();
  }

  @Test
  public void eliminationLeavesOneRider() throws Exception {
    startRace(2, 1);
    assertTrue(GameCanvas.eliminationMode);
    Phone.ride(() -> GameCanvas.player.finishTick != 0, 120000);
    int[] order = GameCanvas.eliminationOrder;
    assertEquals(2, order.length);
    assertTrue(order[0] == -1 && order[1] == 0 || order[0] == 0 && order[1] == -1);
    // The player's order entry is -1, and it comes first exactly when the player is not finished.
    assertEquals(order[0] == -1, !GameCanvas.player.finished);
    Phone.resultsToTitle();
  }

  @Test
  public void placesByLapsProgressAndFinish() throws Exception {
    Phone.toTitleMenu();
    GameCanvas.loadLevel("mapa0.lev");
    Bike first = new Bike(0, 1, 150, 0);
    Bike second = new Bike(1, 2, 150, 0);
    first.place(GameCanvas.pathX[0], GameCanvas.pathY[0]);
    second.place(GameCanvas.pathX[0], GameCanvas.pathY[0]);
    first.pathIndex = 3;
    assertTrue(GameCanvas.ahead(first, second));
    second.lap = 2;
    assertTrue(GameCanvas.ahead(second, first));
    first.finishTick = 900;
    assertTrue(GameCanvas.ahead(first, second));
    // Both finished: 800 is earlier than 900, so second now leads.
    second.finishTick = 800;
    assertTrue(GameCanvas.ahead(second, first));
    // Elimination: whoever is out is behind; the later out is ahead.
    GameCanvas.eliminationMode = true;
    second.finished = true;
    assertTrue(GameCanvas.ahead(first, second));
    first.finished = true;
    assertTrue(GameCanvas.ahead(first, second));
    assertFalse(GameCanvas.ahead(second, first));
    // The flag is static, so it is cleared here to keep it out of later tests.
    GameCanvas.eliminationMode = false;
  }
}
