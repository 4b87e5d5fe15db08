/*
 * Covers quick races end to end and the bike rules beneath them. Two tests drive the real screens
 * from the title menu through the race setup (30, 31), the race and its results, with Phone.ride
 * steering the bike; the other three call loading, Bike and the search helpers directly. Each test
 * that opens the menus goes back to the title menu (state 5).
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuickRaceTest {
  @Test
  public void quickRaceFromSetupToResults() throws Exception {
    Phone.toTitleMenu();
    Phone.choose(4);
    Phone.waitState(30);
    // DOWN and RIGHT change the track option to selection 1, and LEFT undoes it, so the race uses
    // the default track with one lap and one rival.
    Phone.key(Canvas.DOWN);
    Phone.key(Canvas.RIGHT);
    assertEquals(1, GameCanvas.optionSelections[GameCanvas.trackOption]);
    Phone.key(Canvas.LEFT);
    Phone.soft(true);
    Phone.waitState(31);
    Phone.soft(true);
    Phone.waitState(60);
    assertEquals(1, GameCanvas.lapCount);
    assertEquals(1, GameCanvas.rivalCount);
    Phone.waitState(8);
    Phone.ride(() -> GameCanvas.player.finishTick != 0, 120000);
    // Having crossed the line once, the player's lap counter reads 2, and results hold one entry
    // per bike, the player and the single rival.
    assertEquals(2, GameCanvas.player.lap);
    assertEquals(2, GameCanvas.results.length);
    Phone.resultsToTitle();
  }

  @Test
  public void inGameMenuQuitsToTitleMenu() throws Exception {
    Phone.toTitleMenu();
    Phone.choose(4);
    Phone.soft(true);
    Phone.soft(true);
    Phone.waitState(60);
    Phone.soft(true);
    assertEquals(61, GameCanvas.state);
    int ticks = GameCanvas.raceTicks;
    // Two DOWN presses in the in-game menu (61) reach 62; the left soft key opens 64 and the right
    // one returns to 62, and raceTicks unchanged shows the race stands still meanwhile.
    Phone.key(Canvas.DOWN);
    Phone.key(Canvas.DOWN);
    assertEquals(62, GameCanvas.state);
    Phone.soft(true);
    assertEquals(64, GameCanvas.state);
    Phone.soft(false);
    assertEquals(62, GameCanvas.state);
    assertEquals(ticks, GameCanvas.raceTicks);
    Phone.soft(true);
    Phone.soft(true);
    Phone.waitState(5);
  }

  @Test
  public void ridingRules() throws Exception {
    Phone.toTitleMenu();
    GameCanvas.loadLevel("mapaMiniCircuit.lev");
    // The bike starts 24 pixels below waypoint 0; after two laps by autoDrive its next waypoint
    // must be 1.
    GameCanvas.pathLoops = true;
    Bike bike = new Bike(0, 1, 150, 0);
    bike.place(GameCanvas.pathX[0], GameCanvas.pathY[0] + 24);
    for(int tick = 0; tick < 2000 && bike.lap < 2; ++tick) {
      bike.autoDrive();
    }
    assertEquals(2, bike.lap);
    assertEquals(1, bike.pathIndex);

    // Turning the bike half round, say 90 to 270 degrees, and driving once at speed 100 sets
    // wrongWay to 1.
    bike.angle = (bike.angle + 180) % 360;
    bike.speed = 100;
    bike.drive(false, false, 0);
    assertEquals(1, bike.wrongWay);

    // Grass halves the top speed; manual first gear stops at its own top speed; neutral drives not.
    bike.place(40, 40);
    bike.speed = 150;
    bike.drive(true, false, 0);
    // Point (40, 40) is checked to be off the road, where speed drops from 150 within a single
    // tick.
    assertTrue(bike.isOffRoad() && bike.speed < 150);
    bike.place(GameCanvas.pathX[0], GameCanvas.pathY[0]);
    bike.gearMode = 1;
    bike.gear = 1;
    // Forty ticks in manual first gear end exactly at gearTopSpeeds[1], 60; in gear 0, with top
    // speed 0, the next tick already lowers the speed.
    for(int tick = 0; tick < 40; ++tick) {
      bike.drive(true, false, 0);
    }
    assertEquals(RaceResults.gearTopSpeeds[1], bike.speed);
    bike.gear = 0;
    bike.drive(true, false, 0);
    assertTrue(bike.speed < RaceResults.gearTopSpeeds[1]);
  }

  @Test
  public void crashAndLevelEdgeLetTheRiderRideOn() throws Exception {
    Phone.toTitleMenu();
    Phone.choose(4);
    Phone.soft(true);
    Phone.soft(true);
    Phone.waitState(8);
    Bike player = GameCanvas.player;
    // Into the tall object nearest the start: one crash, and two seconds later back on the path.
    short[] objects = ScreenRenderer.objectData;
    // The nearest tall object is chosen by its centre, x + width / 2 and y + height / 2, measured
    // with player.distance, stepping through the objects by ScreenRenderer.stride.
    int[] tall = null;
    for(int index = 0; index < objects.length; index += ScreenRenderer.stride) {
      short frame = objects[index];
      int[] centre = {objects[index + 1] + ScreenRenderer.getObjectWidth(frame) / 2, objects[index + 2] + ScreenRenderer.getObjectHeight(frame) / 2};
      if(RaceResults.isTallObject(frame) && (tall == null || player.distance(centre[0], centre[1]) < player.distance(tall[0], tall[1]))) {
        tall = centre;
      }
    }
    int[] target = tall;
    Phone.ride(bike -> target, () -> player.crashed, 30000);
    int crashTick = GameCanvas.raceTicks;
    Phone.waitUntil(() -> !player.crashed, 5000);
    // The crash must last 39 to 42 ticks; the range leaves room for the 20 ms polling in
    // waitUntil.
    assertTrue(GameCanvas.raceTicks - crashTick >= 39 && GameCanvas.raceTicks - crashTick <= 42);
    assertFalse(player.isOffRoad());
    Phone.ride(() -> GameCanvas.raceTicks > crashTick + 60, 10000);
    assertEquals(1, player.crashCount);
    assertTrue(player.speed > 0);

    // Held at the level's north edge, the rider turns back to the path.
    Phone.ride(bike -> new int[] {bike.x, -500}, () -> player.y == 8, 30000);
    // The ride before ends once y is held at 8 at the north edge; this one checks that the path
    // can still be reached from there, past y 100.
    Phone.ride(() -> player.y > 100, 20000);
    Phone.quitRace();
  }

  @Test
  public void levelSearches() throws Exception {
    Phone.toTitleMenu();
    GameCanvas.loadLevel("mapa0.lev");
    // Outside the map getTileAt gives 170, and every waypoint shifted by 15 pixels lies on tile 0
    // or 4.
    assertEquals(170, ScreenRenderer.getTileAt(-5, -5));
    for(int point = 0; point < GameCanvas.pathX.length; ++point) {
      short tile = ScreenRenderer.getTileAt(GameCanvas.pathX[point] + 15, GameCanvas.pathY[point] + 15);
      assertTrue(tile == 0 || tile == 4);
    }
    // Either side of a block edge, and in block 0.
    assertEquals(2, ScreenRenderer.getTileAt(367, 479));
    // Points (367, 479) and (368, 480) lie on either side of a block edge, and both give tile 2,
    // as does (0, 0).
    assertEquals(2, ScreenRenderer.getTileAt(368, 480));
    assertEquals(2, ScreenRenderer.getTileAt(0, 0));

    // The key is the third value of each triple, falling 30, 20, 10; 25 gives 3, the start of the
    // first triple with a smaller key, and 5, below every key, gives 6, the last triple.
    short[] descending = {5, 0, 30, 6, 0, 20, 7, 0, 10};
    assertEquals(3, GameCanvas.findIndex(descending, 2, 3, 25));
    assertEquals(6, GameCanvas.findIndex(descending, 2, 3, 5));
    short[] slots = {1, 0, 10, 2, 0, 30, 3, 0, -1, 4, 0, 20};
    // The expected result orders the triples by their third value from high to low: 30, 20, 10,
    // then -1.
    assertArrayEquals(new short[] {2, 0, 30, 4, 0, 20, 1, 0, 10, 3, 0, -1}, GameCanvas.sortByKey(slots, 2, 3, 2, slots.length - 1));
  }
}
