package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A motorbike seen from above: the player's and every rival's. Positions are world pixels of the
 * bike's centre; angle is in degrees clockwise from north. A rival drives itself along the
 * level's path (autoDrive); the player is driven by the keys (drive).
 */
public final class Bike {
  public int x;
  public int y;
  public int angle;
  public int speed;
  public int maxSpeed = 180;
  public int acceleration = 3;
  public int turnRate = 8;
  public int gear = 1;
  public int gearMode;
  public int brakeStage;
  public boolean crashed;
  public int finishTick;
  public int lap;
  public int position = 1;
  public int wrongWay;
  public int screenY;
  public boolean finished;
  public int colorIndex;
  /**
   * Text id of the rider's name for getDriverName: -1 the player.
   */
  public int driver;
  /**
   * Index of the next waypoint of GameCanvas.pathX/pathY.
   */
  public int pathIndex;
  public int crashCount;
  public int offRoadTicks;
  private int fx;
  private int fy;
  private int crashTicks;
  /**
   * Set while the bike overlaps a tall object: a hit crashes only once.
   */
  private boolean touching;
  private int pace;
  private int lane;

  public Bike(int driver, int colorIndex, int pace, int lane) {
    this.driver = driver;
    this.colorIndex = colorIndex;
    this.pace = pace;
    this.lane = lane;
  }

  /**
   * Puts the bike at rest on the grid, facing the path's second waypoint.
   */
  public void place(int startX, int startY) {
    x = startX;
    y = startY;
    // Position is kept in fx/fy with 8 fraction bits, so small per-tick moves add up; x and y are
    // the whole-pixel part.
    fx = x << 8;
    fy = y << 8;
    speed = 0;
    // Manual mode starts in gear 0. Automatic starts in gear 1, and drive then picks the gear from
    // the speed.
    gear = gearMode == 1 ? 0 : 1;
    lap = 1;
    pathIndex = 1;
    finishTick = 0;
    finished = false;
    crashed = false;
    touching = false;
    wrongWay = 0;
    crashCount = 0;
    offRoadTicks = 0;
    // The path needs at least two waypoints, since the bike faces waypoint 1.
    angle = headingTo(GameCanvas.pathX[1] - x, GameCanvas.pathY[1] - y);
  }

  /**
   * One tick of riding. steer is -1 left, 0 straight, 1 right; the bike turns while it moves or
   * the throttle is held. The top speed is the model's, or the gear's in manual mode, halved off
   * the road.
   */
  public void drive(boolean throttle, boolean brake, int steer) {
    if(crashed) {
      if(--crashTicks <= 0) {
        recover();
      }
      return;
    }
    if(speed > 0 || throttle) {
      // + 360 keeps the sum non-negative before %, which in Java keeps the sign: 4 - 8 = -4
      // becomes 356.
      angle = (angle + steer * turnRate + 360) % 360;
    }
    int top = maxSpeed;
    if(gearMode == 1) {
      top = Math.min(maxSpeed, RaceResults.gearTopSpeeds[gear]);
    }
    if(isOffRoad()) {
      // Off-road halving comes after the gear limit, so it applies to the lower of the two.
      top = top / 2;
      ++offRoadTicks;
    }
    // Throttle wins over brake. Above the top speed (just off the road, or after a shift down) the
    // bike sheds 4 a tick; otherwise it coasts down 1.
    if(throttle && speed < top) {
      speed = Math.min(top, speed + acceleration);
    } else if(brake) {
      speed -= 8;
    } else if(speed > top) {
      speed -= 4;
    } else {
      --speed;
    }
    if(speed < 0) {
      speed = 0;
    }
    if(gearMode != 1) {
      gear = 1;
      // The lowest gear from 1 up whose top speed is not below the speed, never past 5.
      while(gear < 5 && speed > RaceResults.gearTopSpeeds[gear]) {
        ++gear;
      }
    }
    move();
  }

  /**
   * A rival steers for its next waypoint, shifted sideways by its lane, and slows for sharp
   * turns.
   */
  public void autoDrive() {
    int wanted = headingTo(GameCanvas.pathX[pathIndex] - x, GameCanvas.pathY[pathIndex] - y);
    // The lane lies square to the way to the waypoint.
    wanted = headingTo(GameCanvas.pathX[pathIndex] + (MathUtil.cos(wanted) * lane >> 10) - x, GameCanvas.pathY[pathIndex] + (MathUtil.sin(wanted) * lane >> 10) - y);
    // turn lies in [-180, 180): wanted 10, angle 350 gives (10 - 350 + 540) % 360 - 180 = 20, a
    // right turn of 20.
    int turn = (wanted - angle + 540) % 360 - 180;
    // Within one step it snaps to the heading, so the bike does not swing from side to side around
    // it.
    if(Math.abs(turn) <= turnRate) {
      angle = wanted;
      turn = 0;
    }
    int cruise = Math.abs(turn) > 45 ? pace / 2 : pace;
    // Throttle below cruise, brake above cruise + 10, coast in between. The 10 gap keeps it from
    // switching every tick.
    drive(speed < cruise, speed > cruise + 10, turn > 0 ? 1 : (turn < 0 ? -1 : 0));
  }

  private void move() {
    fx += MathUtil.sin(angle) * speed >> 6;
    fy -= MathUtil.cos(angle) * speed >> 6;
    x = fx >> 8;
    y = fy >> 8;
    // The world edge stops the bike.
    if(x < 8 || y < 8 || x > GameCanvas.levelWidth - 8 || y > GameCanvas.levelHeight - 8) {
      x = Math.max(8, Math.min(GameCanvas.levelWidth - 8, x));
      y = Math.max(8, Math.min(GameCanvas.levelHeight - 8, y));
      fx = x << 8;
      fy = y << 8;
      speed = 0;
    }
    followPath();
  }

  /**
   * A waypoint counts once the bike is past the line through it, square to the path, and near it.
   * Reaching waypoint 0 again ends a lap. wrongWay is set while the bike heads away from the next
   * waypoint.
   */
  private void followPath() {
    int count = GameCanvas.pathX.length;
    int previous = pathIndex == 0 ? count - 1 : pathIndex - 1;
    int nextX = GameCanvas.pathX[pathIndex];
    int nextY = GameCanvas.pathY[pathIndex];
    int alongX = nextX - GameCanvas.pathX[previous];
    int alongY = nextY - GameCanvas.pathY[previous];
    // A positive dot product means the bike is past the line through the waypoint, square to the
    // last leg. The 200 px limit stops a far part of the track from counting.
    if((x - nextX) * alongX + (y - nextY) * alongY > 0 && distance(nextX, nextY) < 200) {
      // place sets pathIndex 1, so the start grid does not count a lap; laps start at 1.
      if(pathIndex == 0) {
        ++lap;
      }
      if(pathIndex < count - 1) {
        ++pathIndex;
      } else if(GameCanvas.pathLoops) {
        pathIndex = 0;
      }
    }
    // (sin, -cos) is the heading as a vector, so this is its dot product with the way to the
    // waypoint. Below speed 21 it never counts as the wrong way.
    if(speed > 20 && MathUtil.sin(angle) * (nextX - x) - MathUtil.cos(angle) * (nextY - y) < 0) {
      wrongWay = 1;
    } else {
      wrongWay = 0;
    }
  }

  /**
   * Laps and waypoints passed, less the distance left to the next waypoint: larger is further on.
   */
  public int progress() {
    // Index 0 means the bike is heading for the lap line, so it counts as count, above count - 1.
    // With 8 waypoints, lap 2 and index 3, done is 19.
    int done = lap * GameCanvas.pathX.length + (pathIndex == 0 ? GameCanvas.pathX.length : pathIndex);
    // The distance is capped at 4095, so it can never outweigh one waypoint step of 4096.
    return done * 4096 - Math.min(4095, distance(GameCanvas.pathX[pathIndex], GameCanvas.pathY[pathIndex]));
  }

  /**
   * The tile under the bike: the tile layer is drawn a tile less a pixel up and left of the
   * objects and bikes (drawScrollingBackground), so it is looked up that far on.
   */
  public boolean isOffRoad() {
    short tile = ScreenRenderer.getTileAt(x + ScreenRenderer.tileSize - 1, y + ScreenRenderer.tileSize - 1);
    // Tiles 0, 1 and 4 are road; every other tile is off-road.
    return tile != 0 && tile != 1 && tile != 4;
  }

  /**
   * Hitting a tall object near the camera throws the rider off for two seconds. The bike still on
   * the object, fallen or back on the path over it, does not crash again.
   */
  public void checkCrash() {
    short[] objects = ScreenRenderer.visibleObjects;
    // length - 2 keeps index + 2 inside the array. A y of -1 marks a slot with no object.
    for(int index = 0; index < objects.length - 2; index += ScreenRenderer.stride) {
      short frame = objects[index + ScreenRenderer.frameIndex];
      if(objects[index + ScreenRenderer.yIndex] != -1 && RaceResults.isTallObject(frame)
          && ScreenRenderer.rectsOverlap(x - 6, y - 6, 12, 12, objects[index + ScreenRenderer.xIndex], objects[index + ScreenRenderer.yIndex], ScreenRenderer.getObjectWidth(frame), ScreenRenderer.getObjectHeight(frame))) {
        if(!touching && !crashed) {
          crashed = true;
          speed = 0;
          // 40 ticks at 20 ticks a second is the two seconds.
          crashTicks = 40;
          ++crashCount;
        }
        // touching stays set while any overlap lasts, so the same object crashes the bike only
        // once.
        touching = true;
        return;
      }
    }
    touching = false;
  }

  /**
   * Back on the road after a crash: on the path between the last and the next waypoint, facing
   * the next.
   */
  private void recover() {
    crashed = false;
    int count = GameCanvas.pathX.length;
    int previous = pathIndex == 0 ? count - 1 : pathIndex - 1;
    int fromX = GameCanvas.pathX[previous];
    int fromY = GameCanvas.pathY[previous];
    int alongX = GameCanvas.pathX[pathIndex] - fromX;
    int alongY = GameCanvas.pathY[pathIndex] - fromY;
    int length = alongX * alongX + alongY * alongY;
    // t is the bike's projection on the leg, from 0 to 1024. The long arithmetic keeps the
    // products from overflowing. A leg of length 0 (two equal waypoints) puts the bike on its
    // start. For a leg 100 px along x and the bike 50 px along it, t = 512 and x = from + 50.
    int t = length == 0 ? 0 : Math.max(0, Math.min(1024, (int)(((long)(x - fromX) * alongX + (long)(y - fromY) * alongY) * 1024 / length)));
    x = fromX + alongX * t / 1024;
    y = fromY + alongY * t / 1024;
    fx = x << 8;
    fy = y << 8;
    angle = headingTo(alongX, alongY);
  }

  public int distance(int toX, int toY) {
    long dx = toX - x;
    long dy = toY - y;
    // The squares are taken in long, so large distances do not overflow.
    return (int)Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * Heading in degrees (clockwise from north) of a direction, to the nearest 2 degrees.
   */
  public static int headingTo(int dx, int dy) {
    int best = 0;
    long bestDot = Long.MIN_VALUE;
    // 180 candidate headings; the highest dot product wins. A zero vector gives 0, as later ties
    // never replace the first.
    for(int heading = 0; heading < 360; heading += 2) {
      long dot = (long)MathUtil.sin(heading) * dx - (long)MathUtil.cos(heading) * dy;
      if(dot > bestDot) {
        bestDot = dot;
        best = heading;
      }
    }
    return best;
  }

  /**
   * The frame of motos.lqa: 16 headings, 16 when crashed, centred on the bike.
   */
  public void draw(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    // The + 180 rounds to the nearest of 16 sectors of 22.5 degrees: 350 gives 5780 / 360 = 16,
    // and % 16 makes it 0. Frame 16 is the crashed bike.
    int frame = crashed ? 16 : (angle * 16 + 180) / 360 % 16;
    ScreenRenderer.lqaResources[colorIndex].drawFrame(graphics, frame, x - ScreenRenderer.cameraX, y - ScreenRenderer.cameraY);
  }

  public int[] getMapPosition() {
    return new int[] {x, y};
  }
}
