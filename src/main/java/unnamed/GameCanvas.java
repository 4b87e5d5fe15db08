package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import com.raldania.MRE.GameMIDlet;

/**
 * The game: the screen state machine, the keys, the race rules and the saved data. One tick runs
 * 20 times a second from GameMIDlet's thread; paint hands each state to its renderer. Most state
 * is static, as the renderers read it.
 */
public class GameCanvas extends Canvas {
  private static GameMIDlet midlet;
  private static final int SOFT_LEFT = -6;
  private static final int SOFT_RIGHT = -7;
  private static final int TICK_MS = 50;

  // Screens
  public static int state = 4;
  public static int previousState;
  public static int popupState;
  public static int resumeScreen;
  public static int resumeTrack = -1;
  public static boolean paused;
  public static long frameTime;
  public static int frameCounter;
  public static long stateStartTime;
  public static long selectionTime;
  public static long introStartTime;
  public static String[] texts;
  public static MenuNode menu;
  private static MenuNode titleMenu;
  public static int loadProgress;
  public static int loadTotal = 1;
  private static byte[] loadList;
  public static int volume = 60;
  public static String[] pauseMenuItems;
  public static int pauseMenuIndex;
  /**
   * The last riding state (a countdown, a race or a test), where the in-game menu (61 to 66)
   * returns.
   */
  private static int raceState;

  // Quick race setup
  public static final int raceTypeOption = 0;
  public static final int trackOption = 1;
  public static final int bikeOptionBase = 4;
  public static final int bikeModelOption = 5;
  public static final int bikeColorOption = 6;
  public static final int locationOption = 7;
  public static String[][] optionNames = {
    {"RACE", "ENDURANCE", "ELIMINATION"},
    {"RIVER RING", "HARBOUR RUN", "DESERT LOOP", "PINE PARK"},
    {"1", "2", "3", "4", "5"},
    {"1", "2", "3"},
    {"SUNNY", "RAIN"},
    {"125 CC", "250 CC", "500 CC"},
    {"RED", "BLUE", "GREEN", "YELLOW"},
    {"NORTH VALLEY", "SEASIDE", "SAND FLATS", "HIGHLANDS"}
  };
  /**
   * Selections for options 0 to 6. optionNames has a row more (location), which has no selection.
   */
  public static int[] optionSelections = new int[7];
  public static int selectedOption;
  /**
   * Top speed by model option 0 to 2.
   */
  private static final int[] modelSpeeds = {160, 180, 200};

  // Race
  public static int gameMode;
  /**
   * Driver -1 is the player: getDriverName gives texts[193], and driverSlot gives 0.
   */
  public static Bike player = new Bike(-1, 0, 0, 0);
  /**
   * Room for three rivals, the most the rivals option (1 to 3) asks for.
   */
  public static Bike[] rivals = new Bike[3];
  public static int rivalCount;
  public static int lapCount;
  public static int raceTicks;
  public static boolean raceStarted;
  public static boolean raining;
  public static boolean enduranceMode;
  public static boolean eliminationMode;
  public static int remainingTicks;
  public static int[] eliminationOrder = new int[0];
  public static int[][] results = new int[0][2];
  public static short[] pathX;
  public static short[] pathY;
  public static boolean pathLoops = true;
  public static int levelWidth;
  public static int levelHeight;
  /**
   * An endurance race lasts one minute.
   */
  public static final int ENDURANCE_TICKS = 1200;
  private static int eliminationLap;
  private static boolean wrongWaySeen;
  private static boolean topSpeedReached;
  private static boolean wasLast;
  private static boolean itemFoundInRace;
  private static boolean upHeld;
  private static boolean downHeld;
  private static boolean leftHeld;
  private static boolean rightHeld;

  // Championship
  public static boolean championshipMode;
  /**
   * One row per round: map, laps, weather (1 rain), read through the column constants below.
   */
  public static int[][] championshipTracks = {{0, 3, 0}, {1, 3, 0}, {2, 3, 1}, {3, 4, 0}};
  public static final int mapColumn = 0;
  public static final int lapsColumn = 1;
  public static final int weatherColumn = 2;
  public static int currentTrack;
  public static int money;
  public static boolean hasSavedGame;
  public static boolean menuLocked;
  public static int[] bikeSelections = new int[2];
  public static int selectedBikeOption;
  public static boolean bikeArrived;
  public static int topStatLevel;
  public static int middleStatLevel;
  public static int bottomStatLevel;
  public static int topStatBonus;
  public static int middleStatBonus;
  public static int bottomStatBonus;
  public static boolean canBuyUpgrade;
  public static int[] records;

  // Tests
  public static int accelerationScore;
  public static int brakingScore;
  public static int brakingTimer;
  public static int slalomScore;
  public static int slalomTimer;
  public static boolean slalomTestPassed;
  public static int lapsScore;
  public static int sideScore;
  public static int sideTimer;
  public static boolean sideTestPassed;
  public static int gaugeTop = 60;
  public static int gaugeBottom = 260;
  public static int gaugeHeight = 200;
  public static int gaugeStep = 20;
  public static int gaugeOffset;
  public static int gaugeMarkerY;
  public static int gaugeResult;
  public static boolean gaugeResultShown;
  public static int skyY;
  public static int bigCloudX;
  public static int bigCloudY;
  public static int smallCloudX;
  public static int smallCloudY;
  public static int mountainX;
  public static int mountainY;
  public static int fenceX;
  public static int fenceY;
  public static int roadX;
  public static int roadY;
  public static int bikeY;
  public static int bikeFrame;
  public static boolean bikeAnimating;
  public static long animationStart;
  /**
   * The countdown state of each test; the run state follows it.
   */
  private static final int[] testStates = {40, 43, 47, 51, 55};
  /**
   * Braking test: pixels of road to a metre of the distance boards.
   */
  private static final int PX_PER_METRE = 5;
  /**
   * Side view: a tick at speed v (km/h) covers v / 72 m, so the goal is counted in speed units.
   */
  private static final int SIDE_GOAL = 800 * 72;
  /**
   * moto_minijuegos.lqa animation 0, the start from rest: three steps of 150 ms.
   */
  private static final int RUN_ANIMATION_MS = 450;
  private static int shiftPoints;
  private static int shiftTick;
  private static int gearBaseSpeed;
  private static boolean brakeTouched;
  private static int sideDistance;
  private static int nextGate;

  // Items
  public static String[] itemNames = new String[18];
  public static String[] itemDescriptions = new String[18];
  public static int[] itemValues = new int[18];
  public static boolean[] itemDiscovered = new boolean[18];
  public static boolean[] itemObtained = new boolean[18];
  public static boolean[] itemUsed = new boolean[18];
  public static int collectedCount;
  public static int goldAmount;

  public GameCanvas(GameMIDlet gameMidlet) {
    midlet = gameMidlet;
    setFullScreenMode(true);
    LayoutSettings.softKeysSwapped = "true".equals(midlet.getAppProperty("Soft-Keys-Swapped"));
    new ScreenRenderer(this);
    new ItemListRenderer(this);
    stateStartTime = System.currentTimeMillis();
  }

  /**
   * One game tick: advances the current state unless the game is paused, paints, then sleeps out
   * the rest of the tick's 50 ms.
   */
  public void tick() {
    frameTime = System.currentTimeMillis();
    ++frameCounter;
    // The blank screen 4 waits until the phone shows the canvas: the MIDlet's resources are
    // reachable from then on.
    if(!paused && (state != 4 || isShown())) {
      update();
    }
    repaint();
    serviceRepaints();
    // A tick that overran gives a negative rest. Sleeping at least 1 ms still lets other threads
    // run.
    long rest = TICK_MS - (System.currentTimeMillis() - frameTime);
    try {
      Thread.sleep(Math.max(1, rest));
    } catch(InterruptedException e) {
    }
  }

  public static void setState(int newState, int fromState) {
    // previousState is where screens such as 18 and the in-game dialogs go back to.
    previousState = fromState;
    state = newState;
    stateStartTime = System.currentTimeMillis();
  }

  private static void update() {
    // States 61 to 66 lie outside these ranges, so raceState keeps the riding state while the
    // in-game menu shows. It is also set on the test result and score screens.
    if(state == 60 || state == 8 || state >= 40 && state <= 57) {
      raceState = state;
    }
    switch(state) {
    case 4:
      // Texts and two resources come first, so the splash (0) can be drawn.
      texts = readLines("/texts.txt");
      ScreenRenderer.loadResource((byte)3, (byte)1);
      ScreenRenderer.loadResource((byte)0, (byte)1);
      setState(0, 4);
      return;
    case 0:
      if(frameTime - stateStartTime > 2000L) {
        // Every resource in dependency order: PNG 13 before LQA 10 and PNG 12; the metrics of
        // type 3 after PNG 6, font 0, LQA 6 and 7. Pairs of (res, type).
        loadList = new byte[] {0, 2, 1, 2, 2, 2, 3, 2, 4, 2, 5, 2, 1, 1, 2, 1, 4, 1, 5, 1, 6, 1, 8, 1, 9, 1, 10, 1, 11, 1,
            13, 1, 12, 1, 14, 1, 16, 1, 17, 1, 18, 1, 19, 1, 20, 1, 21, 1, 22, 1, 23, 1, 24, 1,
            0, 0, 1, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 0, 12, 0, 13, 0, 14, 0, 0, 3};
        loadProgress = 0;
        // Pairs, so half the length is the number of resources. One is loaded a tick, and the
        // loading screen repaints between them.
        loadTotal = loadList.length / 2;
        setState(1, 0);
      }
      return;
    case 1:
      ScreenRenderer.loadResource(loadList[loadProgress * 2], loadList[loadProgress * 2 + 1]);
      ++loadProgress;
      if(loadProgress == loadTotal) {
        buildMenus();
        loadItems();
        int[] saved = readInts("championship");
        // An empty record is how nextRound clears a finished championship.
        hasSavedGame = saved != null && saved.length > 0;
        setState(3, 1);
      }
      return;
    case 22:
      // The bike choice takes its keys once the slide is within 6 px of x 120.
      bikeArrived = Math.abs(ScreenRenderer.championshipSlideX - 120) < 6;
      return;
    case 71:
      // Here loadList holds single steps, not pairs, all of type 4.
      ScreenRenderer.loadResource(loadList[loadProgress], (byte)4);
      ++loadProgress;
      if(loadProgress == loadTotal) {
        startCountdown();
      }
      return;
    case 60:
    case 8:
    case 67:
      updateRace();
      return;
    default:
      if(state >= 40 && state <= 57) {
        updateTest();
      }
      return;
    }
  }

  protected void keyPressed(int keyCode) {
    int action = 0;
    try {
      // getGameAction throws IllegalArgumentException for a code that is not a valid key, and the
      // action then stays 0.
      action = getGameAction(keyCode);
    } catch(Exception e) {
    }
    setHeld(action, true);
    // The positive soft key carries the left label (YES, NEXT, SELECT), the other one BACK.
    boolean positive = keyCode == (LayoutSettings.softKeysSwapped ? SOFT_RIGHT : SOFT_LEFT);
    boolean negative = keyCode == (LayoutSettings.softKeysSwapped ? SOFT_LEFT : SOFT_RIGHT);
    // Soft keys never count as FIRE, even where the phone maps them to it.
    boolean fire = action == FIRE && keyCode != SOFT_LEFT && keyCode != SOFT_RIGHT;
    handleKey(keyCode, action, positive, negative, fire);
  }

  protected void keyReleased(int keyCode) {
    try {
      setHeld(getGameAction(keyCode), false);
    } catch(Exception e) {
    }
  }

  private static void setHeld(int action, boolean down) {
    switch(action) {
    case UP:
      upHeld = down;
      break;
    case DOWN:
      downHeld = down;
      break;
    case LEFT:
      leftHeld = down;
      break;
    case RIGHT:
      rightHeld = down;
      break;
    default:
      break;
    }
  }

  private static void handleKey(int keyCode, int action, boolean positive, boolean negative, boolean fire) {
    switch(state) {
    case 3:
      if(positive || negative) {
        if(negative) {
          // The negative answer turns the sound off before the cover.
          volume = 0;
        }
        setState(2, 3);
      }
      return;
    case 2:
      openTitleMenu();
      return;
    case 5:
      menuKey(action, positive || fire, negative);
      return;
    case 6:
      if(positive) {
        midlet.running = false;
      } else if(negative) {
        setState(5, 6);
      }
      return;
    case 11:
    case 12:
      // drawTextScreen clamps the scroll positions as it draws.
      if(action == UP || action == DOWN) {
        if(state == 11) {
          // 12 px a press.
          ScreenRenderer.helpScrollPos += action == UP ? -12 : 12;
        } else {
          ScreenRenderer.aboutScrollPos += action == UP ? -12 : 12;
        }
      } else if(negative) {
        setState(5, state);
      }
      return;
    case 14:
      if(negative) {
        openTitleMenu();
      }
      return;
    case 13:
      if(action == UP) {
        ItemListRenderer.moveUp();
      } else if(action == DOWN) {
        ItemListRenderer.moveDown();
      } else if(fire || positive) {
        setState(16, 13);
      } else if(negative) {
        ItemListRenderer.reset();
        openTitleMenu();
      }
      return;
    case 16:
      if(negative || positive || fire) {
        setState(13, 16);
      }
      return;
    case 17:
      if(positive) {
        setState(raceState, 17);
      }
      return;
    case 15:
      if(action == UP || action == DOWN) {
        ScreenRenderer.textScrollPos += action == UP ? -12 : 12;
      } else if(positive) {
        // A list's parent is the entry that opened it, and that entry's parent is the list above.
        // So this returns one list up.
        if(popupState == 20 && menu.getParent() != null) {
          menu = menu.getParent().getParent();
        }
        setState(popupState, 15);
      }
      return;
    case 20:
      championshipKey(action, positive || fire, negative);
      return;
    case 7:
      if(positive) {
        startIntro();
      } else if(negative) {
        setState(20, 7);
      }
      return;
    case 21:
      if(positive) {
        selectedBikeOption = 0;
        bikeArrived = false;
        ScreenRenderer.championshipSlideX = 360;
        setState(22, 21);
      }
      return;
    case 22:
      bikeChoiceKey(action, fire, negative);
      return;
    case 23:
      if(positive) {
        gameMode = 1;
        startLoading();
      }
      return;
    case 24:
    case 25:
      if(positive || negative) {
        standingsOnly = false;
        // From 24 the positive key goes to 25 and the negative one straight to 26. From 25 either
        // goes to 26.
        setState(positive && state == 24 ? 25 : 26, state);
      }
      return;
    case 26:
      if(positive && standingsOnly) {
        setState(20, 26);
      } else if(positive) {
        nextRound();
      }
      return;
    case 27:
      if(action == UP || action == DOWN) {
        // (tab + 2) % 3 is tab - 1 with wrap-around: UP goes back, DOWN forward.
        selectTab((ScreenRenderer.tabIndex + (action == UP ? 2 : 1)) % 3);
      } else if(fire) {
        buyUpgrade();
      } else if(positive || negative) {
        setState(20, 27);
      }
      return;
    case 28:
      if(positive) {
        // The record takes the championship's points and the finish ticks summed over its rounds.
        enterRecord(totalPoints[0], raceTime);
        championshipMode = false;
        setState(14, 28);
      }
      return;
    case 70:
      if(fire || keyCode == KEY_NUM5) {
        setState(resumeScreen, 70);
        GameState.play(resumeTrack);
      }
      return;
    case 30:
    case 31:
      setupKey(action, positive, negative);
      return;
    case 60:
    case 8:
      if(positive) {
        openInGameMenu();
      } else if(player.gearMode == 1 && (fire || keyCode == KEY_POUND) && player.gear < 5) {
        ++player.gear;
      } else if(player.gearMode == 1 && keyCode == KEY_STAR && player.gear > 0) {
        --player.gear;
      }
      return;
    case 61:
    case 62:
      inGameMenuKey(action, positive || fire, negative);
      return;
    case 63:
    case 64:
    case 65:
    case 66:
      if(positive) {
        inGameDialogYes();
      } else if(negative) {
        // previousState is raceState here (set as the dialog opened), which 62 needs to return to.
        setState(62, previousState);
      }
      return;
    case 67:
      // The race can be left only once the player's bike has stopped.
      if(positive && player.speed == 0) {
        endRace();
      }
      return;
    case 32:
      if(positive) {
        openTitleMenu();
      }
      return;
    case 68:
      if(positive) {
        openTitleMenu();
      }
      return;
    default:
      if(state >= 40 && state <= 57) {
        testKey(keyCode, action, positive, fire);
      }
      return;
    }
  }

  public void paint(Graphics g) {
    switch(state) {
    case 0:
      ScreenRenderer.drawSplash(g);
      break;
    case 1:
    case 71:
      ScreenRenderer.drawLoadingScreen(g);
      break;
    case 2:
      ScreenRenderer.drawCover(g);
      break;
    case 3:
      ScreenRenderer.drawStartQuestion(g);
      break;
    case 5:
      ScreenRenderer.drawTitleMenu(g);
      break;
    case 6:
      ScreenRenderer.drawQuitQuestion(g);
      break;
    case 7:
      ScreenRenderer.drawConfirmScreen(g);
      break;
    case 8:
    case 60:
    case 67:
      ScreenRenderer.drawGameScreen(g);
      break;
    case 11:
    case 12:
      ScreenRenderer.drawTextScreen(g);
      break;
    case 13:
    case 16:
      // Fixed at 240x320, whatever the canvas size.
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      ItemListRenderer.paint(g);
      break;
    case 17:
      // The item notice: the riding screen, the item's name in a frame, and OK.
      if(gameMode == 6) {
        ScreenRenderer.drawMiniCircuitScreen(g);
      } else {
        ScreenRenderer.drawGameScreen(g);
      }
      ScreenRenderer.drawTrophyFrame(g, 20, 130, 200, 60);
      ScreenRenderer.fonts[0].drawText(g, itemNames[noticeItem].toCharArray(), 120, 160, ScreenRenderer.anchorCenter);
      ItemListRenderer.paint(g);
      break;
    case 14:
      ScreenRenderer.drawRecordsScreen(g);
      break;
    case 15:
      paintPopupBackground(g);
      ScreenRenderer.drawPopup(g);
      break;
    case 18:
      ScreenRenderer.drawRotateScreen(g);
      break;
    case 20:
      ScreenRenderer.drawChampionshipMenu(g);
      break;
    case 21:
      ScreenRenderer.drawChampionshipIntro(g);
      break;
    case 22:
      ScreenRenderer.drawChampionshipBikeScreen(g);
      break;
    case 23:
      ScreenRenderer.drawTrackIntro(g);
      break;
    case 24:
    case 25:
    case 26:
      ScreenRenderer.drawStandingsScreen(g);
      break;
    case 27:
      ScreenRenderer.drawGarageScreen(g);
      break;
    case 28:
      ScreenRenderer.drawChampionshipEnd(g);
      break;
    case 30:
      ScreenRenderer.drawQuickRaceSetup(g);
      break;
    case 31:
      ScreenRenderer.drawBikeSelectScreen(g);
      break;
    case 32:
      ScreenRenderer.drawRaceResultsTable(g);
      break;
    case 40:
    case 41:
    case 42:
      ScreenRenderer.drawAccelerationScreen(g);
      break;
    case 43:
    case 44:
    case 45:
    case 46:
      ScreenRenderer.drawBrakingScreen(g);
      break;
    case 47:
    case 48:
    case 49:
    case 50:
      ScreenRenderer.drawSideViewScreen(g);
      break;
    case 51:
    case 52:
    case 53:
    case 54:
      ScreenRenderer.drawSlalomScreen(g);
      break;
    case 55:
    case 56:
    case 57:
      ScreenRenderer.drawMiniCircuitScreen(g);
      break;
    case 61:
    case 62:
      ScreenRenderer.drawInGameMenu(g);
      break;
    case 63:
    case 64:
    case 65:
    case 66:
      ScreenRenderer.drawInGameDialog(g);
      break;
    case 68:
      ScreenRenderer.drawTooManyObjectsError(g);
      break;
    case 70:
      ScreenRenderer.drawPauseScreen(g);
      break;
    default:
      ScreenRenderer.drawBlankScreen(g);
      break;
    }
  }

  /**
   * The popup (15) is drawn over the screen it returns to.
   */
  private void paintPopupBackground(Graphics g) {
    int popup = state;
    // paint draws popupState's screen under the popup. popupState must never be 15 itself, or this
    // would recurse without end.
    state = popupState;
    paint(g);
    // 15 comes back only if nothing set another state during the paint.
    if(state == popupState) {
      state = popup;
    }
  }

  protected void hideNotify() {
    paused = true;
  }

  protected void showNotify() {
    paused = false;
  }

  /**
   * A landscape canvas shows 18 until the phone is turned back.
   */
  protected void sizeChanged(int width, int height) {
    BitmapFont.screenWidth = width;
    BitmapFont.screenHeight = height;
    // Turning again while on 18 keeps previousState, so turning back restores the screen before
    // the first turn.
    if(width > height && state != 18) {
      setState(18, state);
    } else if(width <= height && state == 18) {
      setState(previousState, 18);
    }
  }

  // Menus

  private static void buildMenus() {
    titleMenu = new MenuNode(-1, 89, null);
    new MenuNode(4, 4, titleMenu);
    new MenuNode(5, 5, titleMenu);
    addTests(titleMenu);
    new MenuNode(21, 14, titleMenu);
    new MenuNode(15, 15, titleMenu);
    MenuNode options = subMenu(new MenuNode(10, 10, titleMenu));
    // The options list holds the sound entry 8 (with its list holding 9) and the gear entry 20.
    new MenuNode(9, 9, subMenu(new MenuNode(8, 8, options)));
    new MenuNode(20, 20, options);
    new MenuNode(17, 17, titleMenu);
    new MenuNode(18, 18, titleMenu);
    new MenuNode(19, 19, titleMenu);
    championshipMenu = new MenuNode(-1, 16, null);
    new MenuNode(37, 37, championshipMenu);
    subMenu(new MenuNode(38, 38, championshipMenu));
    hubMenu = new MenuNode(-1, 16, null);
    new MenuNode(40, 40, hubMenu);
    new MenuNode(39, 39, hubMenu);
    addTests(hubMenu);
    new MenuNode(48, 48, hubMenu);
    // Pause menu items: 0 resume, 1 restart (63), 2 leave (64), 3 quit (65, or 66 in a test).
    pauseMenuItems = new String[] {texts[114], texts[115], texts[116], texts[117]};
  }

  private static final int[] testLabels = {24, 25, 26, 27, 29};

  /**
   * The Tests entry (6) and its list of the five tests.
   */
  private static void addTests(MenuNode list) {
    MenuNode tests = subMenu(new MenuNode(6, 6, list));
    for(int test = 0; test < 5; ++test) {
      new MenuNode(testLabels[test], testLabels[test], tests);
    }
  }

  /**
   * The list an entry opens: a single child that repeats the entry's id.
   */
  private static MenuNode subMenu(MenuNode entry) {
    // The child makes the entry open a list in openEntry and championshipKey, so the entry's own
    // id never reaches their switch.
    return new MenuNode(entry.id, -1, entry);
  }

  private static void openTitleMenu() {
    championshipMode = false;
    menu = titleMenu;
    menu.selectedIndex = 0;
    ScreenRenderer.menuScrollOffset = 0;
    selectionTime = System.currentTimeMillis();
    setState(5, state);
    GameState.play(0);
  }

  /**
   * Up and down move the cursor (the list scrolls to keep it in view), select opens an entry,
   * back climbs one list.
   */
  private static void menuKey(int action, boolean select, boolean back) {
    if(action == UP || action == DOWN) {
      moveCursor(action == UP ? -1 : 1);
    } else if(menu.getParent() != null && menu.getParent().id == 8 && (action == LEFT || action == RIGHT)) {
      volume = Math.max(0, Math.min(100, volume + (action == LEFT ? -20 : 20)));
      if(volume == 0) {
        GameState.stop(GameState.currentTrack);
      } else {
        GameState.setVolume(volume);
        GameState.play(0);
      }
    } else if(select && menu.size() > 0) {
      openEntry(menu.getItem(menu.selectedIndex));
    } else if(back && menu.getParent() != null) {
      menu = menu.getParent().getParent();
      ScreenRenderer.menuScrollOffset = 0;
      moveCursor(0);
    }
  }

  private static void moveCursor(int step) {
    int size = menu.size();
    if(size == 0) {
      return;
    }
    // + size keeps the index non-negative for step -1. Step 0 only brings the scroll in line with
    // the cursor.
    menu.selectedIndex = (menu.selectedIndex + step + size) % size;
    int rows = Math.max(1, ScreenRenderer.visibleRowCount);
    if(menu.selectedIndex < ScreenRenderer.menuScrollOffset) {
      ScreenRenderer.menuScrollOffset = menu.selectedIndex;
    } else if(menu.selectedIndex >= ScreenRenderer.menuScrollOffset + rows) {
      // With 5 rows and the cursor on 7, the list scrolls to 3, so rows 3 to 7 show.
      ScreenRenderer.menuScrollOffset = menu.selectedIndex - rows + 1;
    }
    selectionTime = System.currentTimeMillis();
  }

  private static void openEntry(MenuNode entry) {
    if(entry.size() > 0) {
      menu = entry.getItem(0);
      menu.selectedIndex = 0;
      ScreenRenderer.menuScrollOffset = 0;
      selectionTime = System.currentTimeMillis();
      return;
    }
    switch(entry.id) {
    case 4:
      selectedOption = raceTypeOption;
      setState(30, 5);
      return;
    case 15:
      setState(14, 5);
      return;
    case 5:
      openChampionshipMenu();
      return;
    case 21:
      setState(13, 5);
      return;
    case 17:
      ScreenRenderer.helpScrollPos = 0;
      setState(11, 5);
      return;
    case 18:
      ScreenRenderer.aboutScrollPos = 0;
      setState(12, 5);
      return;
    case 19:
      setState(6, 5);
      return;
    case 24:
    case 25:
    case 26:
    case 27:
    case 29:
      // Test ids 24 to 27 become tests 0 to 3, and 29 becomes test 4; 28 is not a test.
      startTest(entry.id == 29 ? 4 : entry.id - 24);
      return;
    case 20:
    case 22:
      // The gear entry shows the mode it sets: 20 automatic, 22 manual.
      player.gearMode = player.gearMode == 1 ? 0 : 1;
      // Both ids are handled above, so the entry keeps toggling.
      entry.id = player.gearMode == 1 ? 22 : 20;
      return;
    default:
      return;
    }
  }

  // Quick race

  private static void setupKey(int action, boolean next, boolean back) {
    // Screen 30 edits options 0 to 4, screen 31 options 5 and 6.
    int first = state == 30 ? raceTypeOption : bikeModelOption;
    int last = state == 30 ? 4 : bikeColorOption;
    if(action == UP && selectedOption > first) {
      --selectedOption;
    } else if(action == DOWN && selectedOption < last) {
      ++selectedOption;
    } else if((action == LEFT || action == RIGHT) && optionOpen(selectedOption)) {
      int choice = optionSelections[selectedOption] + (action == LEFT ? -1 : 1);
      // Choices stop at the ends; they do not wrap.
      if(choice >= 0 && choice < optionNames[selectedOption].length) {
        optionSelections[selectedOption] = choice;
      }
    } else if(next && state == 30) {
      selectedOption = bikeModelOption;
      ScreenRenderer.slideScrollX = 360;
      setState(31, 30);
    } else if(next) {
      gameMode = 0;
      startLoading();
    } else if(back && state == 30) {
      openTitleMenu();
    } else if(back) {
      selectedOption = raceTypeOption;
      setState(30, 31);
    }
  }

  /**
   * Laps (option 2) are fixed on race types 1 and 2, rivals (option 3) on race type 1.
   */
  public static boolean optionOpen(int option) {
    int raceType = optionSelections[raceTypeOption];
    // Race type 1 is endurance and 2 elimination, as initRace reads them.
    return !(option == 2 && raceType != 0) && !(option == 3 && raceType == 1);
  }

  /**
   * Screen 71 runs the level loading steps 0, 1 and 2 of ScreenRenderer.loadResource, one a tick.
   */
  private static void startLoading() {
    loadList = new byte[] {0, 1, 2};
    loadProgress = 0;
    loadTotal = 3;
    // The music stops while loading; the countdown starts track 1.
    GameState.stop(GameState.currentTrack);
    setState(71, state);
  }

  /**
   * Level loading step 0, after loadLevel: the race rules from the setup (or the championship
   * round) and the riders on the grid.
   */
  public static void initRace() {
    int raceType = championshipMode ? 0 : optionSelections[raceTypeOption];
    enduranceMode = raceType == 1;
    eliminationMode = raceType == 2;
    if(championshipMode) {
      lapCount = championshipTracks[currentTrack][lapsColumn];
      raining = championshipTracks[currentTrack][weatherColumn] == 1;
      rivalCount = 3;
    } else {
      // Laps 1 to 5 only in a plain race. With lapCount 0 no lap count ever finishes a rider.
      lapCount = raceType == 0 ? optionSelections[2] + 1 : 0;
      raining = optionSelections[4] == 1;
      // Endurance is ridden alone.
      rivalCount = raceType == 1 ? 0 : optionSelections[3] + 1;
    }
    if(raining) {
      ScreenRenderer.initRain();
    }
    int color = championshipMode ? bikeSelections[1] : optionSelections[bikeColorOption];
    int model = championshipMode ? bikeSelections[0] : optionSelections[bikeModelOption];
    pathLoops = true;
    setPlayerBike();
    // The player starts 24 px below waypoint 0.
    player.place(pathX[0], pathY[0] + 24);
    for(int rival = 0; rival < rivalCount; ++rival) {
      // Rival sprites take the colour slots the player does not use.
      rivals[rival] = new Bike(rival, (color + rival + 1) % 4, modelSpeeds[model] - 30 + rival * 12, (rival % 2 == 0 ? -1 : 1) * 20);
      // Rivals alternate 28 px left and right. Rival 0 is level with the player; rivals 1 and 2
      // are 40 px further back.
      rivals[rival].place(pathX[0] + (rival % 2 == 0 ? -28 : 28), pathY[0] + 24 + (rival + 1) / 2 * 40);
    }
    remainingTicks = enduranceMode ? ENDURANCE_TICKS : 0;
    eliminationLap = 1;
    eliminationOrder = new int[0];
    results = new int[0][2];
    for(int bonus = 0; bonus < RaceResults.bonusEarned.length; ++bonus) {
      RaceResults.bonusEarned[bonus] = false;
      RaceResults.bonusShown[bonus] = false;
    }
    wrongWaySeen = false;
    topSpeedReached = false;
    wasLast = false;
    itemFoundInRace = false;
    raceTicks = 0;
    raceStarted = false;
  }

  /**
   * Level loading step 1: the camera on the player and the tile offsets for the scroll buffer.
   */
  public void prepareLevel() {
    updateCamera(true);
  }

  /**
   * The countdown of a race (60) or of a test (its first state).
   */
  private static void startCountdown() {
    // gameMode 2 to 6 are tests 0 to 4.
    int countdown = gameMode >= 2 ? testStates[gameMode - 2] : 60;
    raceTicks = 0;
    raceStarted = true;
    setState(countdown, state);
    GameState.play(1);
  }

  /**
   * The camera keeps the player at (120, 200) inside the level; the scroll buffer follows a tile
   * at a time, or is redrawn whole after a jump.
   */
  private static void updateCamera(boolean jump) {
    int x = Math.max(0, Math.min(levelWidth - 240, player.x - 120));
    // A level no larger than the screen keeps the camera at 0 on that axis.
    int y = Math.max(0, Math.min(levelHeight - 320, player.y - 200));
    ScreenRenderer.cameraX = (short)x;
    ScreenRenderer.cameraY = (short)y;
    player.screenY = player.y - y;
    int tileX = x / ScreenRenderer.tileSize;
    int tileY = y / ScreenRenderer.tileSize;
    // A move of more than 4 tiles redraws the whole buffer; otherwise it scrolls a tile at a time.
    // On a jump the buffer is not redrawn here: level loading builds it afterwards.
    if(jump || Math.abs(tileX - ScreenRenderer.tileOffsetX) > 4 || Math.abs(tileY - ScreenRenderer.tileOffsetY) > 4) {
      ScreenRenderer.tileOffsetX = (short)tileX;
      ScreenRenderer.tileOffsetY = (short)tileY;
      if(ScreenRenderer.scrollBuffer != null && !jump) {
        ScreenRenderer.redrawScrollBuffer();
      }
    } else {
      while(ScreenRenderer.tileOffsetX < tileX) {
        ScreenRenderer.scrollBufferRight();
      }
      while(ScreenRenderer.tileOffsetX > tileX) {
        ScreenRenderer.scrollBufferLeft();
      }
      while(ScreenRenderer.tileOffsetY < tileY) {
        ScreenRenderer.scrollBufferDown();
      }
      while(ScreenRenderer.tileOffsetY > tileY) {
        ScreenRenderer.scrollBufferUp();
      }
    }
    ScreenRenderer.updateVisibleObjects();
  }

  /**
   * One race tick: the countdown, the riders, laps and finish. After the finish the player's bike
   * rolls to a stop; the ranking shows for 40 ticks (80 with the championship bonuses), then 67.
   */
  private static void updateRace() {
    ++raceTicks;
    // The countdown screen shows for 80 ticks.
    if(state == 60 && raceTicks >= 80) {
      setState(8, 60);
    }
    // No one moves for the first 60 ticks (3 s).
    if(raceTicks <= 60) {
      return;
    }
    if(player.finishTick == 0) {
      player.drive(upHeld, downHeld, leftHeld ? -1 : (rightHeld ? 1 : 0));
      player.checkCrash();
    } else {
      player.wrongWay = 0;
      // After the finish the bike brakes to a stop by itself; the keys no longer drive it.
      player.drive(false, player.speed > 0, 0);
    }
    for(int rival = 0; rival < rivalCount; ++rival) {
      if(eliminationMode && rivals[rival].finished) {
        // In elimination a rider who is out brakes off to the side of the race.
        rivals[rival].drive(false, true, 0);
      } else {
        rivals[rival].autoDrive();
      }
      // Only with a lap count, so never in endurance or elimination.
      if(!rivals[rival].finished && lapCount != 0 && rivals[rival].lap > lapCount) {
        rivals[rival].finished = true;
        rivals[rival].finishTick = raceTicks;
      }
    }
    updateCamera(false);
    updatePositions();
    updateItems();
    if(player.finishTick == 0) {
      // The bonus conditions are tracked only while the player is still racing.
      wrongWaySeen |= player.wrongWay != 0;
      topSpeedReached |= player.speed >= player.maxSpeed;
      // Being last at any tick counts, for the win-from-last bonus.
      wasLast |= rivalCount != 0 && player.position == rivalCount + 1;
      if(lapCount != 0 && player.lap > lapCount) {
        finishRace();
      } else if(enduranceMode && --remainingTicks <= 0) {
        remainingTicks = 0;
        finishRace();
      } else if(eliminationMode) {
        eliminate();
      }
    }
    // 40 ticks is 2 s; the championship takes 80 to show its bonuses.
    if(state == 8 && player.finishTick != 0 && raceTicks >= player.finishTick + (championshipMode ? 80 : 40)) {
      setState(67, 8);
    }
  }

  /**
   * The player's race is over: finish time, the table of places, and in a championship the
   * bonuses earned.
   */
  private static void finishRace() {
    // In elimination finished means out. A player left alone in the race stays unfinished, and
    // ahead then ranks the player first.
    player.finished = !eliminationMode || player.finished;
    player.finishTick = raceTicks;
    // The table is taken at the player's finish; riders still racing have time -1.
    results = rankRiders();
    if(eliminationMode) {
      eliminationOrder = new int[results.length];
      for(int place = 0; place < results.length; ++place) {
        eliminationOrder[place] = results[place][0];
      }
    }
    if(championshipMode) {
      awardBonuses();
    }
  }

  /**
   * Elimination: each time the leader starts a new lap, the last rider still in is out. The race
   * ends when the player is out or alone.
   */
  private static void eliminate() {
    Bike[] riders = ridersByPlace();
    int inRace = 0;
    for(int place = 0; place < riders.length; ++place) {
      inRace += riders[place].finished ? 0 : 1;
    }
    // riders[inRace - 1] is the last one still in, because riders who are out sort behind everyone
    // still in.
    if(riders[0].lap > eliminationLap && inRace > 1) {
      eliminationLap = riders[0].lap;
      Bike last = riders[inRace - 1];
      last.finished = true;
      last.finishTick = raceTicks;
      --inRace;
    }
    if(player.finished || inRace == 1) {
      finishRace();
    }
  }

  /**
   * Every rider, best first: finished riders by finish time, then the rest by progress.
   */
  private static Bike[] ridersByPlace() {
    Bike[] riders = new Bike[rivalCount + 1];
    riders[0] = player;
    for(int rival = 0; rival < rivalCount; ++rival) {
      riders[rival + 1] = rivals[rival];
    }
    // Insertion sort with a strict test keeps ties in order. The player starts first and so wins a
    // tie.
    for(int i = 1; i < riders.length; ++i) {
      Bike rider = riders[i];
      int j = i;
      while(j > 0 && ahead(rider, riders[j - 1])) {
        riders[j] = riders[j - 1];
        --j;
      }
      riders[j] = rider;
    }
    return riders;
  }

  public static boolean ahead(Bike a, Bike b) {
    if(eliminationMode) {
      // An eliminated rider is behind all still in; the later out is ahead.
      if(a.finished || b.finished) {
        return !a.finished || b.finished && a.finishTick > b.finishTick;
      }
      return a.progress() > b.progress();
    }
    if(a.finishTick != 0 || b.finishTick != 0) {
      return a.finishTick != 0 && (b.finishTick == 0 || a.finishTick < b.finishTick);
    }
    return a.progress() > b.progress();
  }

  private static void updatePositions() {
    Bike[] riders = ridersByPlace();
    for(int place = 0; place < riders.length; ++place) {
      riders[place].position = place + 1;
    }
  }

  /**
   * Rows of (driver, time) sorted by place; riders still racing have time -1.
   */
  private static int[][] rankRiders() {
    Bike[] riders = ridersByPlace();
    int[][] rows = new int[riders.length][2];
    for(int place = 0; place < riders.length; ++place) {
      rows[place][0] = riders[place].driver;
      // Elimination shows no times.
      rows[place][1] = riders[place].finishTick != 0 && !eliminationMode ? riders[place].finishTick : -1;
    }
    return rows;
  }

  /**
   * (name, place, time) triples for the ranking overlay, best first.
   */
  public static String[] getRanking() {
    int[][] rows = rankRiders();
    String[] lines = new String[rows.length * 3];
    for(int place = 0; place < rows.length; ++place) {
      lines[place * 3] = getDriverName(rows[place][0]);
      lines[place * 3 + 1] = "" + (place + 1);
      lines[place * 3 + 2] = ScreenRenderer.formatLapTime(rows[place][1]);
    }
    return lines;
  }

  public static String getDriverName(int driver) {
    if(driver == -1) {
      return texts[193];
    }
    // Rivals 0 to 2 use texts 171 to 173.
    return texts[171 + driver];
  }

  /**
   * Leaves 67: a quick race shows its results; a championship race pays the bonuses shown and
   * goes on to the standings.
   */
  private static void endRace() {
    GameState.stop(GameState.currentTrack);
    if(!championshipMode) {
      setState(32, 67);
      return;
    }
    for(int bonus = 0; bonus < RaceResults.bonusEarned.length; ++bonus) {
      if(RaceResults.bonusEarned[bonus] && !RaceResults.bonusShown[bonus]) {
        // bonusShown keeps a bonus from being paid twice.
        RaceResults.bonusShown[bonus] = true;
        money += RaceResults.bonusRewards[bonus];
      }
    }
    for(int row = 0; row < results.length; ++row) {
      // getPoints takes the row, which is the place - 1. racePoints keeps only this race.
      racePoints[driverSlot(results[row][0])] = getPoints(row);
      totalPoints[driverSlot(results[row][0])] += getPoints(row);
    }
    raceTime += player.finishTick;
    // awardBonuses already counted this win from the old winStreak, so the update must come after
    // it.
    winStreak = player.position == 1 ? winStreak + 1 : 0;
    testTaken = false;
    setState(24, 67);
  }

  /**
   * Back to the championship hub while a championship runs, else to the title menu.
   */
  private static void leaveRace() {
    GameState.stop(GameState.currentTrack);
    if(championshipMode) {
      openHub();
    } else {
      openTitleMenu();
    }
  }

  // In-game menu

  private static void openInGameMenu() {
    pauseMenuIndex = 0;
    selectionTime = System.currentTimeMillis();
    setState(61, state);
  }

  private static void inGameMenuKey(int action, boolean select, boolean back) {
    if(action == UP || action == DOWN) {
      // (index + 3) % 4 is index - 1 with wrap-around.
      pauseMenuIndex = (pauseMenuIndex + (action == UP ? 3 : 1)) % 4;
      selectionTime = System.currentTimeMillis();
      setState(62, raceState);
    } else if(select && pauseMenuIndex == 0 || back) {
      setState(raceState, 61);
    } else if(select) {
      ScreenRenderer.textScrollPos = 0;
      setState(pauseMenuIndex == 1 ? 63 : (pauseMenuIndex == 2 ? 64 : (gameMode >= 2 ? 66 : 65)), raceState);
    }
  }

  private static void inGameDialogYes() {
    switch(state) {
    case 63:
      if(gameMode >= 2) {
        startTest(gameMode - 2);
      } else {
        startLoading();
      }
      return;
    case 64:
      leaveRace();
      return;
    default:
      midlet.running = false;
      return;
    }
  }

  // Data

  /**
   * A text resource, one string a line (UTF-8).
   */
  public static String[] readLines(String path) {
    try {
      String all = new String(MathUtil.readResource(path), "UTF-8");
      int count = 0;
      // Lines are counted by '\n'. Text after the last one is dropped, so the file must end with a
      // newline. A '\r' before a '\n' stays in the line.
      for(int index = all.indexOf('\n'); index != -1; index = all.indexOf('\n', index + 1)) {
        ++count;
      }
      String[] lines = new String[count];
      int start = 0;
      for(int line = 0; line < count; ++line) {
        int end = all.indexOf('\n', start);
        lines[line] = all.substring(start, end);
        start = end + 1;
      }
      return lines;
    } catch(Exception e) {
      // Every failure, a missing file included, is fatal.
      throw new RuntimeException(e.toString());
    }
  }

  // Items

  private static int noticeItem;

  /**
   * The 18 items (NAME;DESCRIPTION;VALUE lines of items.txt) and the progress kept in the record
   * store: 1 where discovered, then 1 where obtained.
   */
  static void loadItems() {
    String[] lines = readLines("/items.txt");
    for(int item = 0; item < 18; ++item) {
      // Each of the 18 lines must hold two ';' and an int after them, or loading throws.
      int first = lines[item].indexOf(';');
      int second = lines[item].indexOf(';', first + 1);
      itemNames[item] = lines[item].substring(0, first);
      itemDescriptions[item] = lines[item].substring(first + 1, second);
      itemValues[item] = Integer.parseInt(lines[item].substring(second + 1));
    }
    int[] saved = readInts("items");
    collectedCount = 0;
    goldAmount = 0;
    // A saved record must hold 36 flags.
    for(int item = 0; saved != null && item < 18; ++item) {
      itemDiscovered[item] = saved[item] == 1;
      itemObtained[item] = saved[18 + item] == 1;
      if(itemObtained[item]) {
        ++collectedCount;
        // Gold never passes 5000.
        goldAmount = Math.min(5000, goldAmount + itemValues[item]);
      }
    }
  }

  private static void saveItems() {
    int[] flags = new int[36];
    for(int item = 0; item < 18; ++item) {
      flags[item] = itemDiscovered[item] ? 1 : 0;
      flags[18 + item] = itemObtained[item] ? 1 : 0;
    }
    writeInts("items", flags);
  }

  /**
   * An item that comes on screen is discovered; riding over it obtains it, takes it off the track
   * and shows the item notice (17).
   */
  public static void updateItems() {
    short[] objects = ScreenRenderer.visibleObjects;
    for(int index = 0; index < objects.length - 2; index += ScreenRenderer.stride) {
      // Object frames 8 to 25 are items 0 to 17.
      int item = objects[index + ScreenRenderer.frameIndex] - 8;
      int x = objects[index + ScreenRenderer.xIndex];
      int y = objects[index + ScreenRenderer.yIndex];
      if(y == -1 || item < 0 || item >= 18) {
        continue;
      }
      // The item's 16x16 box against the 240x320 view.
      if(!itemDiscovered[item] && ScreenRenderer.rectsOverlap(x, y, 16, 16, ScreenRenderer.cameraX, ScreenRenderer.cameraY, 240, 320)) {
        itemDiscovered[item] = true;
        saveItems();
      }
      if(!itemObtained[item] && ScreenRenderer.rectsOverlap(player.x - 6, player.y - 6, 12, 12, x, y, 16, 16)) {
        obtainItem(item);
        removeObject(objects[index + ScreenRenderer.frameIndex], x, y);
        ScreenRenderer.updateVisibleObjects();
        noticeItem = item;
        setState(17, state);
        // One item a tick: objectData and the visible list have just been rebuilt, so this loop's
        // array is out of date.
        return;
      }
    }
  }

  public static void obtainItem(int item) {
    itemObtained[item] = true;
    itemFoundInRace = true;
    ++collectedCount;
    goldAmount = Math.min(5000, goldAmount + itemValues[item]);
    saveItems();
  }

  private static void removeObject(short frame, int x, int y) {
    short[] objects = ScreenRenderer.objectData;
    for(int index = 0; index < objects.length; index += ScreenRenderer.stride) {
      if(objects[index + ScreenRenderer.frameIndex] == frame && objects[index + ScreenRenderer.xIndex] == x && objects[index + ScreenRenderer.yIndex] == y) {
        // Only the first triple with this frame and position is removed.
        short[] kept = new short[objects.length - ScreenRenderer.stride];
        System.arraycopy(objects, 0, kept, 0, index);
        System.arraycopy(objects, index + ScreenRenderer.stride, kept, index, kept.length - index);
        ScreenRenderer.objectData = kept;
        return;
      }
    }
  }

  /**
   * The records table, (driver, points, time) triples best first, from the record store; the
   * rival drivers' table until a championship enters one.
   */
  public static void loadRecords() {
    int[] stored = readInts("records");
    // The default table is five (driver, points, time) rows. enterRecord writes the player's rows
    // with driver -1.
    records = stored != null ? stored : new int[] {0, 60, 9000, 1, 50, 9600, 2, 40, 10200, 3, 30, 10800, 4, 20, 11400};
  }

  /**
   * A record store's first record as ints, or null when there is none.
   */
  public static int[] readInts(String name) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, false);
      try {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The first int is the count of those that follow.
        int[] values = new int[in.readInt()];
        for(int index = 0; index < values.length; ++index) {
          values[index] = in.readInt();
        }
        return values;
      } finally {
        store.closeRecordStore();
      }
    } catch(Exception e) {
      // Any failure, a missing store included, reads as null.
      return null;
    }
  }

  public static void writeInts(String name, int[] values) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(values.length);
      for(int index = 0; index < values.length; ++index) {
        out.writeInt(values[index]);
      }
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(name, true);
      // The data always lives in record 1.
      if(store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
      store.closeRecordStore();
    } catch(Exception e) {
      // A failed save is only logged; play goes on.
      System.out.println("Can't save " + name + ": " + e);
    }
  }


  // Championship

  /**
   * Points by place, for up to four riders.
   */
  private static final int[] placePoints = {25, 20, 16, 13};
  /**
   * Championship points by driver slot: 0 the player, 1 to 3 the rivals 0 to 2.
   */
  public static int[] totalPoints = new int[4];
  public static int[] racePoints = new int[4];
  public static int raceTime;
  public static int winStreak;
  private static boolean testTaken;
  /**
   * The standings (26) opened from the hub, not after a race.
   */
  private static boolean standingsOnly;
  private static MenuNode championshipMenu;
  private static MenuNode hubMenu;
  private static final int UPGRADE_PRICE = 500;

  private static int driverSlot(int driver) {
    // Drivers -1 to 2 map to slots 0 to 3.
    return driver + 1;
  }

  public static int getPoints(int row) {
    // Places after fourth score 0.
    return row < placePoints.length ? placePoints[row] : 0;
  }

  /**
   * (driver, total points, this race's points) triples, most points first.
   */
  public static int[] getStandings() {
    int[] standings = new int[12];
    for(int slot = 0; slot < 4; ++slot) {
      int at = slot * 3;
      // standings[at - 2] is the total of the triple before. Ties keep slot order, so the player
      // comes first.
      while(at > 0 && standings[at - 2] < totalPoints[slot]) {
        standings[at] = standings[at - 3];
        standings[at + 1] = standings[at - 2];
        standings[at + 2] = standings[at - 1];
        at -= 3;
      }
      // Slot back to driver id: slot 0 is -1, the player.
      standings[at] = slot - 1;
      standings[at + 1] = totalPoints[slot];
      standings[at + 2] = racePoints[slot];
    }
    return standings;
  }

  /**
   * The 13 bonuses of a championship race, each as its label says; 9 to 12 are 2 to 5 wins in a
   * row (this win included).
   */
  private static void awardBonuses() {
    boolean[] earned = RaceResults.bonusEarned;
    // This race counts in the streak; endRace stores it in winStreak afterwards.
    int streak = player.position == 1 ? winStreak + 1 : 0;
    earned[0] = player.position == 1;
    earned[1] = player.position <= 3;
    earned[2] = player.crashCount == 0;
    earned[3] = player.offRoadTicks == 0;
    earned[4] = !wrongWaySeen;
    earned[5] = topSpeedReached;
    // 500 ticks (25 s) a lap.
    earned[6] = player.finishTick < lapCount * 500;
    earned[7] = player.position == 1 && wasLast;
    earned[8] = itemFoundInRace;
    for(int bonus = 9; bonus <= 12; ++bonus) {
      // Bonus 9 at a streak of 2 up to 12 at 5. The match is exact, so a race pays at most one
      // streak bonus and none past 5 wins.
      earned[bonus] = streak == bonus - 7;
    }
  }

  private static void openChampionshipMenu() {
    championshipMode = false;
    menuLocked = false;
    menu = championshipMenu;
    menu.selectedIndex = 0;
    ScreenRenderer.menuScrollOffset = 0;
    setState(20, state);
  }

  /**
   * The hub of a running championship: race, garage, tests and standings.
   */
  private static void openHub() {
    championshipMode = true;
    menuLocked = false;
    menu = hubMenu;
    ScreenRenderer.menuScrollOffset = 0;
    selectionTime = System.currentTimeMillis();
    setState(20, state);
    GameState.play(0);
  }

  /**
   * Keys of the championship list (20): the same cursor as the title menu; a locked list only goes
   * back.
   */
  private static void championshipKey(int action, boolean select, boolean back) {
    // Back is checked first, so a locked list can still be left.
    if(back) {
      if(menu.getParent() != null) {
        menu = menu.getParent().getParent();
        menuLocked = false;
        ScreenRenderer.menuScrollOffset = 0;
      } else {
        openTitleMenu();
      }
    } else if(action == UP || action == DOWN) {
      moveCursor(action == UP ? -1 : 1);
    } else if(select && !menuLocked && menu.size() > 0) {
      MenuNode entry = menu.getItem(menu.selectedIndex);
      switch(entry.id) {
      case 37:
        if(hasSavedGame) {
          setState(7, 20);
        } else {
          startIntro();
        }
        return;
      case 38:
        menu = entry.getItem(0);
        // Without a saved game this only enters the empty list under Continue.
        if(hasSavedGame) {
          loadChampionship();
          openHub();
        }
        return;
      case 40:
        setState(23, 20);
        return;
      case 39:
        selectTab(0);
        setState(27, 20);
        return;
      case 6:
        menu = entry.getItem(0);
        menu.selectedIndex = 0;
        // One test per round: a test already taken locks the tests list. endRace clears testTaken.
        menuLocked = testTaken;
        return;
      case 48:
        standingsOnly = true;
        setState(26, 20);
        return;
      default:
        // Every other entry is a test, id 24 to 27 or 29.
        testTaken = true;
        startTest(entry.id == 29 ? 4 : entry.id - 24);
        return;
      }
    }
  }

  /**
   * The intro (21) and bike choice (22) of a new championship already show as the championship.
   */
  private static void startIntro() {
    championshipMode = true;
    introStartTime = System.currentTimeMillis();
    setState(21, state);
  }

  /**
   * A new championship: the bike chosen on 22, no money, no points, the first round.
   */
  private static void startChampionship() {
    currentTrack = 0;
    money = 0;
    topStatLevel = 0;
    middleStatLevel = 0;
    bottomStatLevel = 0;
    topStatBonus = 0;
    middleStatBonus = 0;
    bottomStatBonus = 0;
    totalPoints = new int[4];
    racePoints = new int[4];
    raceTime = 0;
    winStreak = 0;
    testTaken = false;
    openHub();
  }

  private static void bikeChoiceKey(int action, boolean fire, boolean back) {
    if(action == UP || action == DOWN) {
      selectedBikeOption = action == UP ? 0 : 1;
    } else if(action == LEFT || action == RIGHT) {
      int choice = bikeSelections[selectedBikeOption] + (action == LEFT ? -1 : 1);
      // Row 0 is the model (optionNames[5]), row 1 the colour (optionNames[6]).
      if(choice >= 0 && choice < optionNames[selectedBikeOption + bikeOptionBase + 1].length) {
        bikeSelections[selectedBikeOption] = choice;
      }
    } else if((fire || back) && bikeArrived) {
      startChampionship();
    }
  }

  /**
   * Garage tab 0 top speed, 1 acceleration, 2 grip. A level costs UPGRADE_PRICE while level and
   * test bonus stay under 20.
   */
  private static void selectTab(int tab) {
    ScreenRenderer.tabIndex = tab;
    // The limit counts test bonuses too, so bonuses use up levels that could be bought.
    canBuyUpgrade = money >= UPGRADE_PRICE && statLevel(tab) < 20;
  }

  public static int statLevel(int tab) {
    return tab == 0 ? topStatLevel + topStatBonus : (tab == 1 ? middleStatLevel + middleStatBonus : bottomStatLevel + bottomStatBonus);
  }

  public static void buyUpgrade() {
    if(!canBuyUpgrade) {
      return;
    }
    money -= UPGRADE_PRICE;
    if(ScreenRenderer.tabIndex == 0) {
      ++topStatLevel;
    } else if(ScreenRenderer.tabIndex == 1) {
      ++middleStatLevel;
    } else {
      ++bottomStatLevel;
    }
    selectTab(ScreenRenderer.tabIndex);
    saveChampionship();
  }

  /**
   * After the standings: the next round, or the championship's end after the last.
   */
  private static void nextRound() {
    if(currentTrack < championshipTracks.length - 1) {
      ++currentTrack;
      saveChampionship();
      openHub();
    } else {
      hasSavedGame = false;
      // An empty record marks no saved game.
      writeInts("championship", new int[0]);
      setState(28, 26);
    }
  }

  /**
   * The player's total enters the records when it beats an entry (more points, or as many in less
   * time); the table keeps five.
   */
  public static void enterRecord(int points, int time) {
    loadRecords();
    int place = 0;
    // Entries with more points, or as many in no more time, stay ahead. Place moves in steps of
    // three ints.
    while(place < records.length && (records[place + 1] > points || records[place + 1] == points && records[place + 2] <= time)) {
      place += 3;
    }
    if(place < records.length) {
      // Shifting one row down drops the last of the five.
      System.arraycopy(records, place, records, place + 3, records.length - place - 3);
      records[place] = -1;
      records[place + 1] = points;
      records[place + 2] = time;
      writeInts("records", records);
    }
  }

  private static void saveChampionship() {
    hasSavedGame = true;
    // 17 ints, in the order loadChampionship reads them.
    writeInts("championship", new int[] {currentTrack, money, topStatLevel, middleStatLevel, bottomStatLevel, topStatBonus, middleStatBonus, bottomStatBonus,
        totalPoints[0], totalPoints[1], totalPoints[2], totalPoints[3], bikeSelections[0], bikeSelections[1], winStreak, raceTime, testTaken ? 1 : 0});
  }

  private static void loadChampionship() {
    int[] saved = readInts("championship");
    // Expects the 17 ints saveChampionship writes.
    currentTrack = saved[0];
    money = saved[1];
    topStatLevel = saved[2];
    middleStatLevel = saved[3];
    bottomStatLevel = saved[4];
    topStatBonus = saved[5];
    middleStatBonus = saved[6];
    bottomStatBonus = saved[7];
    totalPoints = new int[] {saved[8], saved[9], saved[10], saved[11]};
    racePoints = new int[4];
    bikeSelections[0] = saved[12];
    bikeSelections[1] = saved[13];
    winStreak = saved[14];
    raceTime = saved[15];
    testTaken = saved[16] != 0;
  }

  /**
   * Raises a popup (15) over returnState; its soft key goes back there.
   */
  public static void showPopup(String title, String body, int returnState) {
    if(!body.equals(ScreenRenderer.popupBody)) {
      // The scroll is kept when the same text shows again.
      ScreenRenderer.textScrollPos = 0;
    }
    ScreenRenderer.popupTitle = title;
    ScreenRenderer.popupBody = body;
    popupState = returnState;
    setState(15, returnState);
  }

  // Tests

  /**
   * Starts test 0 to 4 (gameMode 2 to 6) from the title menu or the championship hub: the bike of
   * the race options (or of the championship), the test's level and scroll buffer (the side view
   * draws only its parallax layers), the run's values, then the countdown with the race music.
   */
  private static void startTest(int test) {
    gameMode = test + 2;
    GameState.stop(GameState.currentTrack);
    setPlayerBike();
    if(test == 2) {
      player.speed = 0;
      sideDistance = 0;
      sideTimer = 0;
      sideTestPassed = false;
      bikeFrame = 0;
      bikeAnimating = false;
      scrollSideView(0);
    }
    gearBaseSpeed = 0;
    shiftPoints = 0;
    // -20 keeps a grade from showing before the first shift.
    shiftTick = -20;
    gaugeOffset = RandomUtil.range(-20, 21);
    gaugeMarkerY = gaugeBottom;
    gaugeResultShown = false;
    brakeTouched = false;
    brakingTimer = 0;
    nextGate = 0;
    slalomTestPassed = false;
    // slalomTimer counts up in the zig-zag and down from 1200 (60 s) in the mini circuit.
    slalomTimer = test == 4 ? 1200 : 0;
    if(test == 2) {
      // The side view has no level to load.
      startCountdown();
    } else {
      // Screen 71 runs level loading step 3 to 6 (acceleration, braking, zig-zag, mini circuit),
      // then step 2, the scroll buffer.
      loadList = new byte[] {(byte)(test < 2 ? test + 3 : test + 2), 2};
      loadProgress = 0;
      loadTotal = 2;
      setState(71, state);
    }
  }

  /**
   * One tick of a test, in states 40 to 57 only (so never while its in-game menu shows): the
   * countdown state runs to tick 80, then the run state rides until its end; the result and score
   * screens wait for their key.
   */
  private static void updateTest() {
    switch(state) {
    case 40:
    case 43:
    case 47:
    case 51:
    case 55:
      // The run state keeps counting raceTicks, so ticks of the run are raceTicks - 80.
      if(++raceTicks >= 80) {
        setState(state + 1, state);
      }
      return;
    case 41:
      ++raceTicks;
      updateAcceleration();
      return;
    case 44:
      ++raceTicks;
      updateBraking();
      return;
    case 48:
      ++raceTicks;
      updateSideView();
      return;
    case 52:
      ++raceTicks;
      updateZigZag();
      return;
    case 56:
      ++raceTicks;
      updateCircuit();
      return;
    default:
      return;
    }
  }

  /**
   * Keys of states 40 to 57: in a run MENU opens the in-game menu, FIRE shifts up in the
   * acceleration run, DOWN ends the braking run's throttle, and the zig-zag and the mini circuit
   * take the race's gear keys; OK moves a result on to the score, whose CONTINUE ends the test.
   */
  private static void testKey(int keyCode, int action, boolean positive, boolean fire) {
    switch(state) {
    case 41:
    case 44:
    case 48:
    case 52:
    case 56:
      if(positive) {
        openInGameMenu();
      } else if(state == 41 && (fire || keyCode == KEY_POUND)) {
        shiftUp();
      } else if(state == 44 && action == DOWN) {
        // The first DOWN cuts the throttle for the rest of the run.
        brakeTouched = true;
      } else if(state >= 52 && player.gearMode == 1 && (fire || keyCode == KEY_POUND) && player.gear < 5) {
        ++player.gear;
      } else if(state >= 52 && player.gearMode == 1 && keyCode == KEY_STAR && player.gear > 0) {
        --player.gear;
      }
      return;
    case 45:
    case 49:
    case 53:
      if(positive) {
        setState(state + 1, state);
      }
      return;
    case 42:
    case 46:
    case 50:
    case 54:
    case 57:
      if(positive) {
        endTest();
      }
      return;
    default:
      return;
    }
  }

  /**
   * Level loading steps 3 to 6, after loadLevel: the player at rest on waypoint 0 facing waypoint
   * 1, the path open for the straights and closed for the mini circuit, the camera on the player,
   * no rivals and no laps to race.
   */
  public static void initMinigame() {
    // Only the mini circuit loops.
    pathLoops = gameMode == 6;
    rivalCount = 0;
    lapCount = 0;
    enduranceMode = false;
    eliminationMode = false;
    player.place(pathX[0], pathY[0]);
    player.brakeStage = 0;
    if(gameMode == 2) {
      player.gear = 1;
    }
    updateCamera(true);
  }

  /**
   * The player's bike as initRace sets it: model and colour from the quick race options, or from
   * the championship's choice with the garage levels and bonuses.
   */
  private static void setPlayerBike() {
    int model = championshipMode ? bikeSelections[0] : optionSelections[bikeModelOption];
    player.colorIndex = championshipMode ? bikeSelections[1] : optionSelections[bikeColorOption];
    player.maxSpeed = modelSpeeds[model];
    player.acceleration = 3;
    player.turnRate = 8;
    if(championshipMode) {
      // + 2 top speed a level; acceleration and turn rate gain 1 for each 5 levels. Level 12 with
      // no bonus gives + 24 top speed, + 2 acceleration.
      player.maxSpeed += 2 * (topStatLevel + topStatBonus);
      player.acceleration += (middleStatLevel + middleStatBonus) / 5;
      player.turnRate += (bottomStatLevel + bottomStatBonus) / 5;
    }
  }

  /**
   * The score screen's CONTINUE: in the championship the score raises its garage bonus
   * (acceleration the middle stat, braking and zig-zag the bottom one, side view and mini circuit
   * the top one), and the saved championship keeps it and the test taken; then back to the hub or
   * the title menu.
   */
  private static void endTest() {
    if(championshipMode) {
      switch(gameMode) {
      case 2:
        middleStatBonus = raisedBonus(middleStatLevel, middleStatBonus, accelerationScore);
        break;
      case 3:
        bottomStatBonus = raisedBonus(bottomStatLevel, bottomStatBonus, brakingScore);
        break;
      case 4:
        topStatBonus = raisedBonus(topStatLevel, topStatBonus, sideScore);
        break;
      case 5:
        bottomStatBonus = raisedBonus(bottomStatLevel, bottomStatBonus, slalomScore);
        break;
      default:
        topStatBonus = raisedBonus(topStatLevel, topStatBonus, lapsScore);
        break;
      }
      saveChampionship();
    }
    leaveRace();
  }

  /**
   * A garage bonus raised by a test score: one level for each 5 points, never past level + bonus
   * = 20.
   */
  static int raisedBonus(int level, int bonus, int score) {
    // A score never lowers the bonus. Level 8, bonus 2, score 15: min(5, 12) = 5.
    return Math.max(bonus, Math.min(bonus + score / 5, 20 - level));
  }

  /**
   * One tick of player.drive in a gear mode of the test's own (1 manual, else automatic); the
   * player's gear option stays as set.
   */
  private static void driveWith(int gearMode, boolean throttle, boolean brake, int steer) {
    int savedGearMode = player.gearMode;
    player.gearMode = gearMode;
    player.drive(throttle, brake, steer);
    // Restored, so the test leaves the player's gear option as it was.
    player.gearMode = savedGearMode;
  }

  /**
   * One tick of riding with the normal keys, as in a race: the bike steers, crashes into tall
   * objects, and the camera follows.
   */
  private static void rideWithKeys() {
    player.drive(upHeld, downHeld, leftHeld ? -1 : (rightHeld ? 1 : 0));
    player.checkCrash();
    updateCamera(false);
  }

  /**
   * The y of the level's first object of a frame (27 the finish line, 26 the braking mark), or
   * -1.
   */
  private static int objectY(int frame) {
    short[] objects = ScreenRenderer.objectData;
    for(int index = 0; index < objects.length; index += ScreenRenderer.stride) {
      if(objects[index + ScreenRenderer.frameIndex] == frame) {
        return objects[index + ScreenRenderer.yIndex];
      }
    }
    return -1;
  }

  /**
   * Acceleration run: full throttle up the straight in manual gears, the marker showing how far
   * the speed has come from the gear's start to its top. Past the finish line, 42 with the score.
   */
  private static void updateAcceleration() {
    driveWith(1, true, false, 0);
    updateCamera(false);
    // The gear's top is also capped at the model's top speed.
    gaugeMarkerY = gaugeMarker(player.speed, gearBaseSpeed, Math.min(player.maxSpeed, RaceResults.gearTopSpeeds[player.gear]));
    // A grade shows for 20 ticks (1 s) after a shift.
    gaugeResultShown = raceTicks < shiftTick + 20;
    // The run goes up the level, y falling, so passing above the line is the finish.
    if(player.y < objectY(27)) {
      // Ticks count from the end of the 80-tick countdown.
      accelerationScore = accelerationScoreFor(shiftPoints, raceTicks - 80);
      setState(42, 41);
    }
  }

  /**
   * FIRE in the acceleration run: the marker grades the shift (gradeShift), the grade sets how
   * much speed the next gear keeps, and the bands move a little for the next shift.
   */
  private static void shiftUp() {
    if(player.gear >= 5) {
      return;
    }
    gaugeResult = gradeShift(gaugeMarkerY, gaugeTop, gaugeStep, gaugeOffset);
    shiftPoints += gaugeResult;
    player.speed = shiftSpeed(player.speed, gaugeResult);
    gearBaseSpeed = player.speed;
    ++player.gear;
    gaugeMarkerY = gaugeBottom;
    gaugeOffset = RandomUtil.range(-20, 21);
    shiftTick = raceTicks;
    gaugeResultShown = true;
  }

  /**
   * The rev marker's y: gaugeBottom at the speed the gear started from, up to gaugeTop at the
   * gear's top speed.
   */
  static int gaugeMarker(int speed, int base, int top) {
    if(top <= base) {
      return gaugeTop;
    }
    // With top 60, bottom 260, base 0 and top speed 100, speed 50 puts the marker at 260 - 200 *
    // 50 / 100 = 160.
    return gaugeBottom - (gaugeBottom - gaugeTop) * Math.max(0, Math.min(top - base, speed - base)) / (top - base);
  }

  /**
   * A shift's grade from the marker's y on the gauge drawAccelerationScreen draws: 2 (perfect) in
   * the solid centre band, from top + 1 + step * 3 + offset and two steps tall; 1 (good) in the
   * step just above or just below it; else 0 (bad).
   */
  static int gradeShift(int markerY, int top, int step, int offset) {
    // With top 60, step 20 and offset 0, perfect is y 121 to 160, and good is 101 to 120 and 161
    // to 180.
    int perfect = top + 1 + step * 3 + offset;
    if(markerY >= perfect && markerY < perfect + step * 2) {
      return 2;
    }
    return markerY >= perfect - step && markerY < perfect + step * 3 ? 1 : 0;
  }

  /**
   * The speed the next gear starts from: 80 % of it after a bad shift, 90 % after a good one, all
   * of it after a perfect one.
   */
  static int shiftSpeed(int speed, int grade) {
    // 150 after a good shift (grade 1) becomes 150 * 90 / 100 = 135.
    return speed * (80 + grade * 10) / 100;
  }

  /**
   * Acceleration score: over 20 s (400 ticks) to the finish line 0; else by the four shifts'
   * grades summed (8 at most): 7 or 8 points 15, 4 to 6 points 10, fewer 5.
   */
  static int accelerationScoreFor(int points, int ticks) {
    if(ticks > 400) {
      return 0;
    }
    return points >= 7 ? 15 : (points >= 4 ? 10 : 5);
  }

  /**
   * Braking run: the bike rides straight at full throttle until DOWN is first pressed, then only
   * DOWN (held) brakes it. brakeStage follows the distance to the mark; the run ends when the
   * bike stops or is 50 m past the mark.
   */
  private static void updateBraking() {
    ++brakingTimer;
    driveWith(0, !brakeTouched, downHeld, 0);
    updateCamera(false);
    // Positive while the bike is still before the mark's middle.
    int distance = player.y - objectY(26) - ScreenRenderer.getObjectHeight((short)26) / 2;
    player.brakeStage = brakeStageFor(distance);
    // The run also ends 250 px (50 m) past the mark, braking or not.
    if(brakeTouched && player.speed == 0 || distance < -50 * PX_PER_METRE) {
      brakingScore = brakingScoreFor(player.speed, player.brakeStage);
      setState(45, 44);
    }
  }

  /**
   * Brake stage at a distance in px to the mark's middle (positive before it), the metres
   * (PX_PER_METRE px each) rounded down to the boards: 350 to 399 m 5, 300 to 349 m 10, ... 0 to
   * 49 m 40; within 6 px of the mark 45; further past it 50; 400 m or more 0.
   */
  static int brakeStageFor(int distance) {
    if(Math.abs(distance) <= 6) {
      return 45;
    }
    if(distance < 0) {
      return 50;
    }
    int metres = distance / PX_PER_METRE;
    // 1230 px is 246 m, so the stage is 40 - 4 * 5 = 20.
    return metres >= 400 ? 0 : 40 - metres / 50 * 5;
  }

  /**
   * Braking score, judged as drawBrakingScreen does: still moving 0 (too fast), stopped on the mark
   * 15, within 50 m before or past it (stage 40 or 50) 10, else 5.
   */
  static int brakingScoreFor(int speed, int stage) {
    if(speed != 0) {
      return 0;
    }
    if(stage == 45) {
      return 15;
    }
    return stage == 40 || stage == 50 ? 10 : 5;
  }

  /**
   * Side view run: UP speeds the bike up to the model's top speed, DOWN brakes, else it slows.
   * The layers scroll with the distance; a start from rest plays the run animation once, then the
   * wheel frames cycle. The goal (800 m) reached, or 25 s (500 ticks) up, 49.
   */
  private static void updateSideView() {
    ++sideTimer;
    boolean resting = player.speed == 0;
    if(upHeld) {
      player.speed = Math.min(player.maxSpeed, player.speed + player.acceleration);
    } else {
      player.speed = Math.max(0, player.speed - (downHeld ? 8 : 1));
    }
    // At a steady 180 the goal of 57600 takes 320 ticks (16 s).
    sideDistance += player.speed;
    scrollSideView(sideDistance);
    if(resting && player.speed > 0) {
      bikeAnimating = true;
      animationStart = frameTime;
    } else if(player.speed == 0 || frameTime - animationStart >= RUN_ANIMATION_MS) {
      bikeAnimating = false;
    }
    // The wheel frames 1 to 3 change every 240 units of distance.
    bikeFrame = player.speed == 0 ? 0 : 1 + sideDistance / 240 % 3;
    if(sideDistance >= SIDE_GOAL || sideTimer >= 500) {
      sideTestPassed = sideDistance >= SIDE_GOAL;
      sideScore = sideScoreFor(sideTestPassed, sideTimer);
      setState(49, 48);
    }
  }

  /**
   * The side view's layers after a distance in speed units (see SIDE_GOAL): the road has moved a
   * quarter of it, the fence a sixth, the mountains a 16th, the small cloud a 32nd and the big
   * one a 48th.
   */
  static void scrollSideView(int distance) {
    roadX = layerX(distance / 4, ScreenRenderer.roadTileWidth);
    fenceX = layerX(distance / 6, ScreenRenderer.fenceTileWidth);
    mountainX = layerX(distance / 16, ScreenRenderer.mountainTileWidth);
    smallCloudX = cloudX(40, distance / 32, ScreenRenderer.cloudSmallWidth);
    bigCloudX = cloudX(150, distance / 48, ScreenRenderer.cloudBigWidth);
  }

  /**
   * The x of a tiled layer moved left by some px: it wraps within (-width, 0].
   */
  static int layerX(int moved, int width) {
    // moved is never negative, so % gives 0 to width - 1.
    return -(moved % width);
  }

  /**
   * The x of a cloud that started at start and moved left by some px: once wholly off the left
   * edge it comes back at 240, so it stays within (-width, 240].
   */
  static int cloudX(int start, int moved, int width) {
    // Start 40, width 30: moved 69 gives -29, moved 70 gives 240.
    return 240 - (240 - start + moved) % (240 + width);
  }

  /**
   * Side view score: the goal reached within 18 s (360 ticks) 15, within 21 s 10, later 5; not
   * reached 0.
   */
  static int sideScoreFor(boolean passed, int ticks) {
    if(!passed) {
      return 0;
    }
    return ticks <= 360 ? 15 : (ticks <= 420 ? 10 : 5);
  }

  /**
   * Zig-zag run: the normal keys; each cone is judged as the bike reaches its middle row, a miss
   * counting in brakeStage. The finish line, or 45 s (900 ticks), ends the run.
   */
  private static void updateZigZag() {
    ++slalomTimer;
    rideWithKeys();
    short[] objects = ScreenRenderer.objectData;
    // Objects are sorted by descending y, the way the bike rides; nextGate is the first one whose
    // row the bike has not reached yet.
    for(; nextGate < objects.length && player.y <= objects[nextGate + ScreenRenderer.yIndex] + ScreenRenderer.getObjectHeight(objects[nextGate]) / 2; nextGate += ScreenRenderer.stride) {
      short frame = objects[nextGate + ScreenRenderer.frameIndex];
      if((frame == 6 || frame == 7) && !gatePassed(frame, player.x, objects[nextGate + ScreenRenderer.xIndex], ScreenRenderer.getObjectWidth(frame))) {
        // In the zig-zag brakeStage counts missed cones.
        ++player.brakeStage;
      }
    }
    boolean finished = player.y < objectY(27);
    if(finished || slalomTimer >= 900) {
      slalomTestPassed = finished;
      slalomScore = slalomScoreFor(finished, player.brakeStage, slalomTimer);
      setState(53, 52);
    }
  }

  /**
   * The gate rule: a frame 6 cone is passed on its left (the bike left of the cone's left edge),
   * a frame 7 cone on its right (the bike right of the cone's right edge).
   */
  static boolean gatePassed(int frame, int bikeX, int coneX, int coneWidth) {
    return frame == 6 ? bikeX < coneX : bikeX > coneX + coneWidth;
  }

  /**
   * Zig-zag score: not finished within the limit 0; finished with gates missed 5; with none
   * missed 10, or 15 within 20 s (400 ticks).
   */
  static int slalomScoreFor(boolean finished, int misses, int ticks) {
    if(!finished) {
      return 0;
    }
    if(misses > 0) {
      return 5;
    }
    return ticks <= 400 ? 15 : 10;
  }

  /**
   * Mini circuit run: laps with the normal keys while slalomTimer counts the minute down; at 0,
   * 57 with the laps done (player.lap - 1).
   */
  private static void updateCircuit() {
    rideWithKeys();
    updateItems();
    if(--slalomTimer <= 0) {
      slalomTimer = 0;
      // lap starts at 1, so laps done is lap - 1.
      lapsScore = lapsScoreFor(player.lap - 1);
      setState(57, 56);
    }
  }

  /**
   * Mini circuit score by laps done: 4 or more 15, 3 10, 2 5, fewer 0.
   */
  static int lapsScoreFor(int laps) {
    return laps >= 4 ? 15 : (laps == 3 ? 10 : (laps == 2 ? 5 : 0));
  }

  // Levels

  /**
   * Reads a .lev level into the renderer's level statics, the path and the world size. Items
   * already obtained (frames 8 to 25) are left out of objectData. The layout is in the README.
   */
  public static void loadLevel(String name) {
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(MathUtil.readResource("/" + name)));
      ScreenRenderer.scrollMode = in.readByte();
      levelWidth = in.readShort();
      levelHeight = in.readShort();
      int count = in.readShort();
      ScreenRenderer.tileTypes = new int[count][];
      ScreenRenderer.tileRowLengths = new short[count];
      for(int type = 0; type < count; ++type) {
        ScreenRenderer.tileRowLengths[type] = in.readShort();
        int[] tiles = new int[in.readShort()];
        // The tiles come as runs: a run length, then the tile repeated that many times.
        for(int filled = 0; filled < tiles.length;) {
          int run = in.readUnsignedByte();
          int tile = in.readUnsignedByte();
          for(; run > 0; --run) {
            tiles[filled++] = tile;
          }
        }
        ScreenRenderer.tileTypes[type] = tiles;
      }

      // The count is of triples.
      ScreenRenderer.tileCoords = new short[in.readShort() * 3];
      for(int index = 0; index < ScreenRenderer.tileCoords.length; ++index) {
        ScreenRenderer.tileCoords[index] = in.readShort();
      }

      count = in.readShort();
      short[] objects = new short[count * 3];
      int kept = 0;
      for(int index = 0; index < count; ++index) {
        short frame = in.readShort();
        short x = in.readShort();
        short y = in.readShort();
        // Items already obtained are left out, so they do not show again.
        if(frame < 8 || frame > 25 || !itemObtained[frame - 8]) {
          objects[kept++] = frame;
          objects[kept++] = x;
          objects[kept++] = y;
        }
      }
      ScreenRenderer.objectData = new short[kept];
      System.arraycopy(objects, 0, ScreenRenderer.objectData, 0, kept);

      count = in.readShort();
      pathX = new short[count];
      pathY = new short[count];
      for(int index = 0; index < count; ++index) {
        pathX[index] = in.readShort();
        pathY[index] = in.readShort();
      }

      ScreenRenderer.outlineWidth = in.readShort();
      ScreenRenderer.outlineHeight = in.readShort();
      ScreenRenderer.outlinePoints = new short[in.readShort() * 2];
      for(int index = 0; index < ScreenRenderer.outlinePoints.length; ++index) {
        ScreenRenderer.outlinePoints[index] = in.readShort();
      }
      in.close();
    } catch(IOException e) {
      throw new RuntimeException("Can't read level " + name + ": " + e);
    }
  }

  /**
   * Binary search over the keys data[i + keyOffset] of the triples. The order is taken from the
   * first and last keys (equal keys count as descending). Ascending: the index of the first triple
   * whose key is greater than value; descending: of the first one whose key is smaller. With none,
   * the last triple's index.
   */
  public static int findIndex(short[] data, int keyOffset, int stride, int value) {
    int last = data.length - stride;
    // With one triple or none the answer is 0.
    if(last <= 0) {
      return 0;
    }

    // Equal first and last keys count as descending.
    boolean ascending = data[keyOffset] < data[last + keyOffset];
    // low and high count triples; the answer lies in [low, high].
    int low = 0;
    int high = data.length / stride;
    while(low < high) {
      int middle = (low + high) / 2;
      int key = data[middle * stride + keyOffset];
      if(ascending ? key > value : key < value) {
        high = middle;
      } else {
        low = middle + 1;
      }
    }

    // Capped to the last triple's index when no key passes value.
    return low * stride < last ? low * stride : last;
  }

  /**
   * From triple index start forward, the index of the first block that holds world point (x, y),
   * using the block's own size in tiles. Stops at the first block that begins past the point on
   * the scroll axis. Returns noIndex when none holds it, or when x or y is negative.
   */
  public static int findTileBlock(short[] coords, int start, int x, int y) {
    if(x < 0 || y < 0) {
      return ScreenRenderer.noIndex;
    }

    for(int index = start < 0 ? 0 : start; index + ScreenRenderer.yIndex < coords.length; index += ScreenRenderer.stride) {
      int blockX = coords[index + ScreenRenderer.xIndex];
      int blockY = coords[index + ScreenRenderer.yIndex];
      // The early stop relies on blocks being ordered by their start on the scroll axis.
      if(ScreenRenderer.scrollMode == 1 ? blockX > x : blockY > y) {
        break;
      }

      int rowLength = ScreenRenderer.tileRowLengths[coords[index]];
      int width = rowLength * ScreenRenderer.tileSize;
      // The block's height is its tile count over its row length, in tiles.
      int height = ScreenRenderer.tileTypes[coords[index]].length / rowLength * ScreenRenderer.tileSize;
      if(x >= blockX && x < blockX + width && y >= blockY && y < blockY + height) {
        return index;
      }
    }

    return ScreenRenderer.noIndex;
  }

  /**
   * Insertion sort of the triples whose keys lie at positions low to high (low and high are key
   * positions, not triple starts), descending by key, in place. Empty slots (key -1) end up last.
   * Returns data.
   */
  public static short[] sortByKey(short[] data, int keyOffset, int stride, int low, int high) {
    int first = low - keyOffset;
    for(int index = first + stride; index <= high - keyOffset; index += stride) {
      // Swaps the triple back until the one before it has a key at least as large.
      for(int at = index; at > first && data[at - stride + keyOffset] < data[at + keyOffset]; at -= stride) {
        for(int slot = 0; slot < stride; ++slot) {
          short swap = data[at + slot];
          data[at + slot] = data[at - stride + slot];
          data[at - stride + slot] = swap;
        }
      }
    }

    return data;
  }
}
