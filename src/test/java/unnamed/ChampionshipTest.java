/*
 * Drives a championship through the real MIDlet: a new game from the hub, races cut to one lap,
 * bonuses and money checked against RaceResults, saving and Continue, the last round into the
 * records, and then the garage and record rules. raceRound is shared by both races and returns
 * once the last standings screen is passed, so the caller waits for the hub (20) or the final
 * screen (28). Each test starts from and goes back to the title menu (state 5), as
 * Phone.toTitleMenu needs for the next test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChampionshipTest {
  /**
   * Race of the current round from the hub, shortened to one lap, through the standings.
   */
  private static void raceRound() throws Exception {
    Phone.choose(40);
    Phone.waitState(23);
    Phone.soft(true);
    Phone.waitState(60);
    assertEquals(3, GameCanvas.rivalCount);
    // The lap count is read from the current track's row of championshipTracks, column lapsColumn;
    // it is set to 1 only after this check so the race stays short.
    assertEquals(GameCanvas.championshipTracks[GameCanvas.currentTrack][GameCanvas.lapsColumn], GameCanvas.lapCount);
    GameCanvas.lapCount = 1;
    Phone.ride(() -> GameCanvas.player.finishTick != 0, 120000);
    Bike player = GameCanvas.player;
    boolean[] bonus = RaceResults.bonusEarned;
    // Bonus kinds 0 to 3 are recomputed here from the player's bike: winning, finishing in the top
    // three, no crash and no ticks off the road.
    assertEquals(player.position == 1, bonus[0]);
    assertEquals(player.position <= 3, bonus[1]);
    assertEquals(player.crashCount == 0, bonus[2]);
    assertEquals(player.offRoadTicks == 0, bonus[3]);
    int money = GameCanvas.money;
    Phone.waitState(67);
    Phone.waitUntil(() -> GameCanvas.player.speed == 0, 10000);
    Phone.soft(true);
    Phone.waitState(24);
    // Expected money is the amount before the results plus the reward of each earned kind; a win
    // with no crash and no off-road ticks, and no other kind, adds 500 + 200 + 150 + 150 = 1000.
    int reward = 0;
    for(int kind = 0; kind < bonus.length; ++kind) {
      reward += bonus[kind] ? RaceResults.bonusRewards[kind] : 0;
    }
    assertEquals(money + reward, GameCanvas.money);
    Phone.soft(true);
    Phone.waitState(25);
    Phone.soft(true);
    Phone.waitState(26);
    Phone.soft(true);
  }

  @Test
  public void championshipFromIntroToRecords() throws Exception {
    Phone.toTitleMenu();
    Phone.choose(5);
    Phone.waitState(20);
    Phone.choose(38);
    Phone.waitState(15);
    assertEquals(20, GameCanvas.popupState);
    Phone.soft(true);
    assertEquals(20, GameCanvas.state);
    assertEquals(-1, GameCanvas.menu.id);
    Phone.choose(37);
    Phone.waitState(21);
    Phone.soft(true);
    Phone.waitState(22);
    Phone.key(Canvas.RIGHT);
    Phone.waitUntil(() -> GameCanvas.bikeArrived, 5000);
    Phone.key(Canvas.FIRE);
    assertEquals(20, GameCanvas.state);
    assertTrue(GameCanvas.championshipMode);
    assertEquals(1, GameCanvas.bikeSelections[0]);
    assertEquals(4, GameCanvas.menu.size());

    raceRound();
    Phone.waitState(20);
    assertEquals(1, GameCanvas.currentTrack);
    assertTrue(GameCanvas.hasSavedGame);
    int points = GameCanvas.totalPoints[0];

    // One test a round, its score raising a garage bonus.
    Phone.choose(6);
    // The test run ends on state 42; a fifth of its score, rounded down, becomes middleStatBonus,
    // so a score of 57 gives 11.
    Phone.choose(24);
    Phone.waitUntil(() -> GameCanvas.state == 42, 60000);
    int score = GameCanvas.accelerationScore;
    Phone.soft(true);
    Phone.waitState(20);
    assertEquals(score / 5, GameCanvas.middleStatBonus);
    // A second visit in the same round finds the menu locked; the right soft key leaves it.
    Phone.choose(6);
    assertTrue(GameCanvas.menuLocked);
    Phone.soft(false);

    // The saved game comes back through Continue.
    Phone.soft(false);
    Phone.waitState(5);
    // Zeroing these before Continue proves the values checked next come back from the saved game
    // and not from memory.
    GameCanvas.totalPoints = new int[4];
    GameCanvas.middleStatBonus = 0;
    Phone.choose(5);
    Phone.choose(38);
    assertTrue(GameCanvas.championshipMode);
    assertEquals(1, GameCanvas.currentTrack);
    assertEquals(points, GameCanvas.totalPoints[0]);
    assertEquals(score / 5, GameCanvas.middleStatBonus);
    Phone.choose(6);
    assertTrue(GameCanvas.menuLocked);
    Phone.soft(false);

    // The last round ends the championship, and the player's total enters the records.
    GameCanvas.currentTrack = GameCanvas.championshipTracks.length - 1;
    // With currentTrack on the last row of championshipTracks, this race ends the championship and
    // leads to state 28 instead of the hub.
    raceRound();
    Phone.waitState(28);
    Phone.soft(true);
    Phone.waitState(14);
    assertFalse(GameCanvas.hasSavedGame);
    boolean entered = false;
    // records holds triples; the player's entry is found as a triple whose first value is -1 and
    // whose second is the player's total points.
    for(int entry = 0; entry < GameCanvas.records.length; entry += 3) {
      entered |= GameCanvas.records[entry] == -1 && GameCanvas.records[entry + 1] == GameCanvas.totalPoints[0];
    }
    assertTrue(entered);
    Phone.soft(false);
    Phone.waitState(5);
  }

  @Test
  public void garageStandingsAndRecordRules() throws Exception {
    Phone.toTitleMenu();
    // The expected standings are triples of index less one, total and race points, sorted by total
    // from high to low: totals 10, 30, 20, 0 give indexes 1, 2, 0, 3, so the player at index 0
    // appears as -1.
    GameCanvas.totalPoints = new int[] {10, 30, 20, 0};
    GameCanvas.racePoints = new int[] {13, 25, 20, 0};
    assertArrayEquals(new int[] {0, 30, 25, 1, 20, 20, -1, 10, 13, 2, 0, 0}, GameCanvas.getStandings());
    assertEquals(25, GameCanvas.getPoints(0));
    assertEquals(13, GameCanvas.getPoints(3));

    // Garage: a level costs 500 credits; level and test bonus stop at 20.
    Phone.choose(5);
    Phone.choose(37);
    Phone.soft(true);
    Phone.waitUntil(() -> GameCanvas.bikeArrived, 5000);
    Phone.key(Canvas.FIRE);
    // With 1000 credits two purchases at 500 each raise topStatLevel to 2 and leave 0, so
    // canBuyUpgrade turns false.
    GameCanvas.money = 1000;
    Phone.choose(39);
    Phone.waitState(27);
    Phone.key(Canvas.DOWN);
    Phone.key(Canvas.UP);
    Phone.key(Canvas.FIRE);
    Phone.key(Canvas.FIRE);
    assertEquals(2, GameCanvas.topStatLevel);
    assertEquals(0, GameCanvas.money);
    assertFalse(GameCanvas.canBuyUpgrade);
    GameCanvas.money = 1000;
    // A bonus of 18 leaves no room under the cap of 20; moving the cursor away and back refreshes
    // canBuyUpgrade before it is read, and FIRE then spends nothing.
    GameCanvas.topStatBonus = 18;
    Phone.key(Canvas.DOWN);
    Phone.key(Canvas.UP);
    assertFalse(GameCanvas.canBuyUpgrade);
    Phone.key(Canvas.FIRE);
    assertEquals(1000, GameCanvas.money);
    Phone.soft(true);
    Phone.soft(false);
    Phone.waitState(5);

    try {
      javax.microedition.rms.RecordStore.deleteRecordStore("records");
    } catch(Exception e) {
      // No records stored yet.
    }
    // The store is deleted first so the results depend only on these two calls: the first leaves
    // records[0] at 0, while the second is read back from storage as -1 and 200, in a table of 15
    // values, five triples.
    GameCanvas.enterRecord(1, 99999);
    assertEquals(0, GameCanvas.records[0]);
    GameCanvas.enterRecord(200, 100);
    GameCanvas.loadRecords();
    assertEquals(-1, GameCanvas.records[0]);
    assertEquals(200, GameCanvas.records[1]);
    assertEquals(15, GameCanvas.records.length);
  }
}
