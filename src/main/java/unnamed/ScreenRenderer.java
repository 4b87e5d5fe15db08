/*
 * Draws every screen of a 240 by 320 racing game with MIDP Graphics and loads the assets those
 * screens use, reading most game state from static fields of GameCanvas, RaceResults and
 * LayoutSettings. loadResource fills the shared sprite, image and font caches by type and index
 * and derives layout sizes from what it loads, so some values depend on which assets were loaded
 * earlier. The per-state draw methods build each frame from shared helpers: a tile background kept
 * in a wrapping off-screen buffer, depth-ordered objects and bikes, the HUD, soft-key labels and
 * nine-slice panels. The scroll buffer is created by initScrollBuffer after a level is loaded, and
 * each scrollBuffer method then repaints a single row or column and moves the wrap offset. All
 * state is static; the constructor only stores the canvas and creates the AssetLoader.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer {
  /**
   * Canvas given to the constructor; loadResource calls prepareLevel on it and drawRotateScreen
   * reads its real width and height.
   */
  private static GameCanvas game;
  /**
   * Sprite cache indexed by the LQA number given to loadResource. A null slot means not loaded;
   * unloadResource sets a slot back to null.
   */
  public static LqaSprite[] lqaResources = new LqaSprite[15];
  /**
   * Image cache indexed by the PNG number given to loadResource; several draw methods read fixed
   * slots, such as 3 for the menu background and 16 for the highlight strip.
   */
  public static Image[] pngImages = new Image[25];
  /**
   * Font cache indexed by the SSF number. fonts[0] doubles as the main font, and fontBold and
   * fontMenu alias slots 3 and 1 once those load.
   */
  public static BitmapFont[] fonts = new BitmapFont[6];
  /**
   * Row pitch of fonts[0] (height plus spacing), set when that font loads; it stays 0 until then,
   * and the menu layout in loadResource type 3 reads it.
   */
  public static int lineHeight;
  public static int smallLineHeight;
  /**
   * MIDP Graphics anchor flags: 20 is TOP|LEFT, 24 TOP|RIGHT, 17 TOP|HCENTER and 3
   * VCENTER|HCENTER. Raw anchors elsewhere follow the same flags, e.g. 36 is BOTTOM|LEFT, 40
   * BOTTOM|RIGHT and 33 BOTTOM|HCENTER.
   */
  public static int anchorTopLeft = 20;
  public static int anchorTopRight = 24;
  public static int anchorTopCenter = 17;
  public static int anchorCenter = 3;
  public static short barHeight = 6;
  /**
   * Stays null until the constructor runs, so PNG and font loads in loadResource need an instance
   * to exist first.
   */
  public static AssetLoader assets = null;
  public static short frameWidth = 35;
  public static short tileSize = 16;
  /**
   * Value getTileAt returns when no block covers the point asked for.
   */
  public static short noTileValue = 170;
  /**
   * 16 * 23 = 368 pixels: how far back along x getTileAt keeps walking to find blocks that may
   * still cover the point.
   */
  public static short tileSpanX = (short)(tileSize * 23);
  /**
   * 16 * 30 = 480 pixels, the same walk-back distance along y.
   */
  public static short tileSpanY = (short)(tileSize * 30);
  /**
   * Tiles per row in the tileset image pngImages[2]; drawTile splits a tile id into column and row
   * with it.
   */
  public static short tilesPerRow = 16;
  /**
   * Marker compared with the result of GameCanvas.findTileBlock in getTileAt.
   */
  public static short noIndex = -1;
  /**
   * xIndex, yIndex, frameIndex and stride describe the triple layout shared by objectData,
   * visibleObjects and tileCoords. Slot 0 holds the frame or block id, slot 1 the x coordinate,
   * slot 2 the y coordinate.
   */
  public static short xIndex = 1;
  public static short yIndex = 2;
  public static short frameIndex = 0;
  public static short stride = 3;
  /**
   * 300 pixels, used both as the clip box size in drawObject and as the index-search margin in
   * updateVisibleObjects.
   */
  public static short viewWidth = 300;
  /**
   * 500 pixels of slack beyond each screen edge within which collectVisibleObjects keeps an
   * object.
   */
  public static short viewMargin = 500;
  public static short counterZero = 0;
  /**
   * Needle length and pivot for drawGauge; the pivot is measured from the top-left of the
   * speedometer image.
   */
  public static short needleLength = 20;
  public static short hudCenterX = 34;
  public static short hudCenterY = 29;
  /**
   * Picks the axis for the object and tile searches; 1 selects one branch in getTileAt,
   * updateVisibleObjects and collectVisibleObjects, any other value the other.
   */
  public static short scrollMode = 0;
  /**
   * Block list searched by getTileAt: slot 0 is the block type that indexes tileTypes and
   * tileRowLengths, slots 1 and 2 the block origin in pixels.
   */
  public static short[] tileCoords = null;
  public static short[] objectData = null;
  /**
   * 600 shorts hold 200 triples; collectVisibleObjects switches to state 68 if more would be
   * copied, and marks unused triples with y = -1.
   */
  public static short[] visibleObjects = new short[600];
  public static short[] objectsA = null;
  public static short[] objectsB = null;
  /**
   * Flat (x, y) pairs in track-map pixels drawn by drawTrackMap; outlineWidth and outlineHeight
   * reserve room for it at the screen corner.
   */
  public static short[] outlinePoints = null;
  public static short outlineWidth = 0;
  public static short outlineHeight = 0;
  public static short[] timerTicks = null;
  public static short[] panelFlag = null;
  /**
   * Inclusive range of objectData indices that updateVisibleObjects finds and
   * collectVisibleObjects scans.
   */
  public static int firstObjectIndex;
  public static int lastObjectIndex;
  /**
   * For each block type, its tile ids in row-major order; tileRowLengths gives the row width in
   * tiles that getTileAt needs to index them.
   */
  public static int[][] tileTypes = null;
  public static short[] tileRowLengths = null;
  public static short[] tileRowOffsets = null;
  public static short[] tileColOffsets = null;
  /**
   * World position of the screen's top-left pixel; objects and tiles are drawn at their world
   * coordinates minus these.
   */
  public static short cameraX;
  public static short cameraY;
  /**
   * World tile index of the buffer's first logical column and row; the scrollBuffer methods move
   * these by one as they add a column or row.
   */
  public static short tileOffsetX = 0;
  public static short tileOffsetY = 0;
  public static short bufferScrollX;
  public static short bufferScrollY;
  /**
   * Buffer size in tiles, set by initScrollBuffer.
   */
  public static int bufferColumns;
  public static int bufferRows;
  public static Image scrollBuffer;
  public static short bufferWidth;
  public static short bufferHeight;
  public static short bufferTileCount;
  /**
   * Pixel position inside scrollBuffer where logical column 0 starts; it wraps at bufferWidth, so
   * the buffer works as a ring and never needs copying.
   */
  private static int bufferOffsetX;
  /**
   * Same as bufferOffsetX for rows, wrapping at bufferHeight.
   */
  private static int bufferOffsetY;
  /**
   * Positions of the 20 rain streaks, moved by drawRain each frame; initRain must allocate them
   * first.
   */
  public static int[] rainX;
  public static int[] rainY;
  public static int[] rainShade;
  public static int rainAngle;
  public static boolean minigameLoaded;
  public static int skyTileWidth;
  public static int cloudBigWidth;
  public static int cloudSmallWidth;
  public static int fenceTileWidth;
  public static int roadTileWidth;
  public static int roadHeight;
  public static int mountainTileWidth;
  public static int mountainHeight;
  public static int skyTileCount;
  public static int fenceTileCount;
  public static int roadTileCount;
  public static int mountainTileCount;
  public static int fontTitleHeight;
  public static int smallFontAscent;
  public static int moneyIconWidth;
  public static int moneyIconHeight;
  public static int logoHeight;
  public static int arrowHeight;
  public static int arrowWidth;
  /**
   * Index of the first menu item shown; drawMenuList and drawChampionshipMenu clamp it so the last
   * page stays full.
   */
  public static int menuScrollOffset;
  /**
   * Rows actually drawn this frame: maxVisibleRows, cut down to the menu size.
   */
  public static int visibleRowCount;
  /**
   * Vertical space left under the logo, title rows and both arrows, computed in loadResource type
   * 3.
   */
  public static int bottomGap;
  public static int backgroundX = 16;
  public static int backgroundY = 53;
  public static int panelWidth = 208;
  public static int panelHeight = 200;
  public static String popupTitle;
  public static String popupBody;
  public static int panelX = 24;
  public static int panelY = 80;
  public static int panelPixelWidth = 192;
  /**
   * 200 - (80 - 53) - 4 = 169, so the popup panel ends 4 pixels above the bottom of the in-game
   * menu panel.
   */
  public static int panelPixelHeight = panelHeight - (panelY - backgroundY) - 4;
  /**
   * Scroll position returned by drawScrollText and passed back in on the next frame, so the popup
   * text keeps its place between frames.
   */
  public static int textScrollPos;
  public static int tabIndex;
  /**
   * Starts at the screen width, 240, so the bike picture slides in from the right edge as
   * drawChampionshipBikeScreen eases it toward 120.
   */
  public static int championshipSlideX = 240;
  public static int slideScrollX;
  /**
   * Height of the header bands in the table screens; the column header row sits at 60 + 3 *
   * rowHeight.
   */
  private static int rowHeight = 14;
  /**
   * Height of popup.png; drawPanelFrame uses it as the side of a square image and most panel
   * insets are fractions of it.
   */
  private static int popupSize;
  public static int helpScrollPos;
  public static int aboutScrollPos;
  /**
   * Upper limit on menu rows, derived from bottomGap in loadResource type 3.
   */
  public static int maxVisibleRows;
  private static int thumbnailWidth;
  private static int thumbnailHeight;
  private static int coinIconWidth;
  private static int scoreBoardWidth;
  private static int scoreBoardHeight;
  private static int speedoWidth;
  private static int speedoHeight;
  public static int trackIconWidth;
  public static int trackIconHeight;
  public static BitmapFont fontBold;
  public static BitmapFont fontMenu;
  /**
   * Ranking rows taken from GameCanvas.getRanking on the tick after the player finishes, read by
   * drawOverlay for the next 40 ticks.
   */
  private static String[] rankingLines;


  /**
   * Keeps the canvas for later calls and creates the AssetLoader that PNG and font loading read
   * through.
   */
  public ScreenRenderer(GameCanvas gameCanvas) {
    game = gameCanvas;
    assets = new AssetLoader();
  }

  /**
   * Loads one asset or runs one setup step, chosen by type: 0 LQA sprites, 1 PNG images, 2 bitmap
   * fonts, 3 menu layout sizes, 4 level and minigame setup. For types 0 to 2, a slot that is
   * already filled turns res into -1 so the inner switch returns at once, which makes repeated
   * calls cheap. Several cases also store sizes derived from the asset, so load order matters:
   * road.png (PNG 13) sets roadHeight before the fence and minigame bike read it.
   */
  public static void loadResource(byte res, byte type) {
    System.out.println("   Load resource res=" + res + " type=" + type);
    switch(type) {
    case 0:
      // Cache hit: res becomes -1 and the case -1 branch below returns without loading anything.
      if(lqaResources[res] != null) {
        System.out.println("     RES_CACHE: LQA resource number " + res + " already loaded");
        res = -1;
      }
      switch(res) {
      case -1:
        return;
      case 0:
        lqaResources[res] = new LqaSprite(MathUtil.readResource("/motos.lqa"), 0);
        // Box 6 of this sprite supplies the track icon size.
        trackIconWidth = lqaResources[0].getBoxWidth(6);
        trackIconHeight = lqaResources[0].getBoxHeight(6);
        return;
      case 1:
        // Resource 1 fills slots 1 to 3 from the same file, each with its own selector; the cache
        // check above looks only at slot 1.
        lqaResources[3] = new LqaSprite(MathUtil.readResource("/motos.lqa"), 3);
        lqaResources[2] = new LqaSprite(MathUtil.readResource("/motos.lqa"), 2);
        lqaResources[1] = new LqaSprite(MathUtil.readResource("/motos.lqa"), 1);
        return;
      case 4:
        lqaResources[res] = new LqaSprite(MathUtil.readResource("/objetos.lqa"));
        return;
      case 5:
        lqaResources[res] = new LqaSprite(MathUtil.readResource("/sombras_objetos.lqa"));
        return;
      case 6:
        lqaResources[res] = new LqaSprite(MathUtil.readResource("/rollover.lqa"));
        return;
      case 7:
        lqaResources[res] = new LqaSprite(MathUtil.readResource("/arrows.lqa"));
        // Frame 2 plus 2 pixels of padding on each axis gives the arrow size used by the menu
        // layout and the option selectors.
        arrowWidth = lqaResources[7].getFrameWidth(2) + 2;
        arrowHeight = lqaResources[7].getFrameHeight(2) + 2;
        return;
      case 8:
        lqaResources[res] = new LqaSprite(MathUtil.readResource("/scoreBoard.lqa"));
        scoreBoardWidth = lqaResources[8].getFrameWidth(0);
        scoreBoardHeight = lqaResources[8].getFrameHeight(0);
        return;
      case 9:
        lqaResources[res] = new LqaSprite(MathUtil.readResource("/mapas.lqa"));
        thumbnailWidth = lqaResources[9].getFrameWidth(1);
        thumbnailHeight = lqaResources[9].getFrameHeight(1);
        return;
      case 10:
        lqaResources[res] = new LqaSprite(MathUtil.readResource("/moto_minijuegos.lqa"));
        // Puts the bike on the road surface; roadHeight comes from road.png, so if PNG 13 is not
        // loaded yet roadHeight is 0 and bikeY is 256.
        GameCanvas.bikeY = 256 - roadHeight;
        return;
      case 11:
        lqaResources[res] = new LqaSprite(MathUtil.readResource("/casco.lqa"));
        coinIconWidth = lqaResources[11].getFrameWidth(0);
        return;
      case 12:
        lqaResources[res] = new LqaSprite(MathUtil.readResource("/introChamphionship.lqa"));
        return;
      case 13:
        lqaResources[res] = new LqaSprite(MathUtil.readResource("/rueda_roja.lqa"));
        return;
      case 14:
        lqaResources[res] = new LqaSprite(MathUtil.readResource("/money.lqa"));
        // Box width plus 4 pixels of gap, so menu text placed after the coin icon does not touch
        // it.
        moneyIconWidth = lqaResources[14].getBoxWidth(0) + 4;
        moneyIconHeight = lqaResources[14].getBoxHeight(0);
        return;
      default:
        System.out.println("ERRROR: Can't load LQA resource number " + res);
        return;
      }
    case 1:
      if(pngImages[res] != null) {
        System.out.println("      RES_CACHE: PNG resource number " + res + " already loaded");
        res = -1;
      }

      switch(res) {
      case -1:
        return;
      case 0:
        pngImages[res] = assets.loadImage("splash.png");
        return;
      case 1:
        pngImages[res] = assets.loadImage("cover.png");
        return;
      case 2:
        pngImages[res] = assets.loadImage("mockup.png");
        return;
      case 3:
        pngImages[res] = assets.loadImage("menu_bg.png");
        return;
      case 4:
        pngImages[res] = assets.loadImage("menu_bg2.png");
        return;
      case 5:
        pngImages[res] = assets.loadImage("menu_bg3.png");
        return;
      case 6:
        pngImages[res] = assets.loadImage("logo.png");
        logoHeight = pngImages[res].getHeight();
        return;
      case 8:
        pngImages[res] = assets.loadImage("velocimeter.png");
        speedoWidth = pngImages[8].getWidth();
        speedoHeight = pngImages[8].getHeight();
        return;
      case 9:
        pngImages[res] = assets.loadImage("sky.png");
        skyTileWidth = pngImages[9].getWidth();
        // Enough copies to span 240 pixels plus one spare; e.g. a 100-pixel tile gives 240 / 100 +
        // 1 = 3 copies, 300 pixels.
        skyTileCount = 240 / skyTileWidth + 1;
        GameCanvas.skyY = 64;
        return;
      case 10:
        pngImages[10] = assets.loadImage("cloud_big.png");
        cloudBigWidth = pngImages[10].getWidth();
        GameCanvas.bigCloudY = 80;
        return;
      case 11:
        pngImages[11] = assets.loadImage("cloud_small.png");
        cloudSmallWidth = pngImages[11].getWidth();
        GameCanvas.smallCloudY = 80;
        return;
      case 12:
        pngImages[12] = assets.loadImage("fence.png");
        fenceTileWidth = pngImages[12].getWidth();
        fenceTileCount = 240 / fenceTileWidth + 1;
        // The fence's bottom edge sits on the road's top edge, which again needs road.png loaded
        // first.
        GameCanvas.fenceY = 256 - roadHeight;
        return;
      case 13:
        pngImages[13] = assets.loadImage("road.png");
        roadTileWidth = pngImages[13].getWidth();
        roadHeight = pngImages[13].getHeight();
        // roadY 256 is the bottom edge used with the BOTTOM|LEFT anchor in drawSideViewScreen.
        roadTileCount = 240 / roadTileWidth + 1;
        GameCanvas.roadY = 256;
        return;
      case 14:
        pngImages[14] = assets.loadImage("mountain.png");
        mountainTileWidth = pngImages[14].getWidth();
        mountainHeight = pngImages[14].getHeight();
        mountainTileCount = 240 / mountainTileWidth + 1;
        // Mountain tiles end 4 pixels above the top of the 256 baseline.
        GameCanvas.mountainY = 256 - mountainHeight - 4;
        return;
      case 16:
        pngImages[res] = assets.loadImage("selector.png");
        return;
      case 17:
        pngImages[res] = assets.loadImage("moto.png");
        return;
      case 18:
        pngImages[res] = assets.loadImage("popup.png");
        // Sets popupSize, which every nine-slice panel, popup inset and panel soft-key offset is
        // derived from.
        popupSize = pngImages[res].getHeight();
        return;
      case 19:
        pngImages[res] = assets.loadImage("moto4.png");
        return;
      case 20:
        pngImages[20] = assets.loadImage("endChamphionship.png");
        return;
      case 21:
        pngImages[res] = assets.loadImage("flagsEndGame.png");
        return;
      case 22:
        pngImages[res] = assets.loadImage("trophyPopup.png");
        return;
      case 23:
        pngImages[23] = assets.loadImage("copa.png");
        return;
      case 24:
        pngImages[res] = assets.loadImage("arrow_enhance.png");
        return;
      default:
        System.out.println("ERRROR: Can't load PNG resource number " + res);
        return;
      }
    case 2:
      if(fonts[res] != null) {
        System.out.println("      RES_CACHE: SSF resource number " + res + " already loaded");
        res = -1;
      }

      switch(res) {
      case -1:
        return;
      case 0:
        // Only this font gets a second table argument; the others pass null. Its height plus
        // spacing becomes lineHeight, the row pitch most layouts use.
        fonts[res] = new BitmapFont(assets.loadData("fontMenu.ssf"), new int[][]{{33539398}, {32571295}});
        lineHeight = fonts[0].height + fonts[0].spacing;
        fontTitleHeight = fonts[0].height;
        return;
      case 1:
        fonts[res] = new BitmapFont(assets.loadData("fontMenu2.ssf"), null);
        fontMenu = fonts[1];
        return;
      case 2:
        fonts[res] = new BitmapFont(assets.loadData("fontSmall.ssf"), null);
        smallLineHeight = fonts[2].height + fonts[2].spacing;
        smallFontAscent = fonts[2].height;
        return;
      case 3:
        fonts[res] = new BitmapFont(assets.loadData("fontSmall2.ssf"), null);
        fontBold = fonts[3];
        return;
      case 4:
        fonts[res] = new BitmapFont(assets.loadData("fontNumbersBig.ssf"), null);
        return;
      case 5:
        fonts[res] = new BitmapFont(assets.loadData("fontNumbersSmall.ssf"), null);
        return;
      default:
        System.out.println("ERRROR: Can't load SSF resource number " + res);
        return;
      }
    case 3:
      // Type 3 derives menu layout from assets loaded earlier: logo.png (PNG 6), fonts[0] and the
      // arrow and rollover sprites (LQA 7 and 6) must all be in place first.
      switch(res) {
      case -1:
        return;
      case 0:
        // Example: logo 60, lineHeight 20, arrowHeight 10 gives 320 - 60 - 100 - 20 = 140 pixels;
        // with a cursor frame 24 high and spacing 4, maxVisibleRows = 140 / 20 = 7.
        bottomGap = 320 - logoHeight - lineHeight * 5 - arrowHeight * 2;
        maxVisibleRows = bottomGap / (lqaResources[6].getFrameHeight(0) - fonts[0].spacing);
        return;
      default:
        System.out.println("ERRROR: Can't load SSF resource number " + res);
        return;
      }
    case 4:
      switch(res) {
      // Race level: the file number comes from the championship table when championshipMode is
      // set, else from the quick-race track option, and initRace follows the load.
      case 0:
        minigameLoaded = false;
        System.out.println("------------>CARGANDO MAPA " + GameCanvas.championshipTracks[GameCanvas.currentTrack][GameCanvas.mapColumn]);
        if(GameCanvas.championshipMode) {
          GameCanvas.loadLevel("mapa" + GameCanvas.championshipTracks[GameCanvas.currentTrack][GameCanvas.mapColumn] + ".lev");
        } else {
          GameCanvas.loadLevel("mapa" + GameCanvas.optionSelections[GameCanvas.trackOption] + ".lev");
        }

        GameCanvas.initRace();
        return;
      case 1:
        game.prepareLevel();
        return;
      case 2:
        // Builds the scroll buffer from the loaded level, so a level case (0 or 3 to 6) must run
        // before this one or getTileAt has no tileCoords to read.
        initScrollBuffer();
        return;
      case 3:
        // Each minigame case loads its own level with no rivals and fills visibleObjects right
        // away from the current camera.
        minigameLoaded = true;
        GameCanvas.rivalCount = 0;
        GameCanvas.loadLevel("mapaAceleracion.lev");
        GameCanvas.initMinigame();
        updateVisibleObjects();
        return;
      case 4:
        minigameLoaded = true;
        GameCanvas.rivalCount = 0;
        GameCanvas.loadLevel("mapaFrenada.lev");
        GameCanvas.initMinigame();
        updateVisibleObjects();
        return;
      case 5:
        minigameLoaded = true;
        GameCanvas.rivalCount = 0;
        GameCanvas.loadLevel("mapaZigZag.lev");
        GameCanvas.initMinigame();
        updateVisibleObjects();
        return;
      case 6:
        minigameLoaded = true;
        GameCanvas.rivalCount = 0;
        GameCanvas.loadLevel("mapaMiniCircuit.lev");
        GameCanvas.initMinigame();
        updateVisibleObjects();
        return;
      default:
        return;
      }
    default:
      break;
    }

  }

  /**
   * Clears only the cache slot so the next loadResource reloads it; derived sizes such as
   * arrowWidth keep their old values, and types 3 and 4 have nothing to undo.
   */
  public static void unloadResource(byte res, byte type) {
    switch(type) {
    case 0:
      lqaResources[res] = null;
      return;
    case 1:
      pngImages[res] = null;
      return;
    case 2:
      fonts[res] = null;
      break;
    default:
      break;
    }
  }

  /**
   * Main font slot; null until SSF 0 is loaded, which drawPauseScreen and drawLoadingScreen check
   * for.
   */
  private static BitmapFont mainFont() {
    return fonts[0];
  }

  /**
   * Screen for the acceleration minigame: background, then the countdown overlay in state 40, a
   * gradient gauge while the run is live, or the score in state 42.
   */
  public static void drawAccelerationScreen(Graphics graphics) {
    drawBackground(graphics);
    if(GameCanvas.state == 40 && GameCanvas.raceStarted) {
      drawOverlay(graphics);
      return;
    }
    // Gauge phase: state 41, or the first 2000 ms after stateStartTime while the race has started.
    if(GameCanvas.raceStarted && (GameCanvas.state == 41 || System.currentTimeMillis() < GameCanvas.stateStartTime + 2000L)) {
      graphics.setClip(180, GameCanvas.gaugeTop - 3, 40, GameCanvas.gaugeBottom + 3);
      int shade = 0;
      int span = GameCanvas.gaugeStep * 2 + GameCanvas.gaugeOffset;
      int start = GameCanvas.gaugeTop + 1;

      // First band: 2-pixel stripes whose blue rises by 10 per stripe from black, capped at 255.
      for(int y = start; y < start + span; y += 2) {
        graphics.setColor(0, 0, shade);
        graphics.fillRect(181, y, 29, 2);
        shade += 10;
        if(shade > 255) {
          shade = 255;
        }
      }

      int green = 0;
      span = GameCanvas.gaugeStep;
      start = GameCanvas.gaugeTop + 1 + GameCanvas.gaugeStep * 2 + GameCanvas.gaugeOffset;

      // Second band, one gaugeStep tall: full blue while green climbs by 10 per stripe.
      for(int y = start; y < start + span; y += 2) {
        graphics.setColor(0, green, 255);
        graphics.fillRect(181, y, 29, 2);
        green += 10;
        if(green > 255) {
          green = 255;
        }
      }

      // Solid block two steps tall in the last green value reached above.
      graphics.setColor(0, green, 255);
      graphics.fillRect(181, GameCanvas.gaugeTop + 1 + GameCanvas.gaugeStep * 3 + GameCanvas.gaugeOffset, 29, GameCanvas.gaugeStep * 2);
      span = GameCanvas.gaugeStep;
      start = GameCanvas.gaugeTop + 1 + GameCanvas.gaugeStep * 5 + GameCanvas.gaugeOffset;

      // Mirror of the second band: green falls from the value it reached there, floored at 0.
      for(int y = start; y < start + span; y += 2) {
        graphics.setColor(0, green, 255);
        graphics.fillRect(181, y, 29, 2);
        green -= 10;
        if(green < 0) {
          green = 0;
        }
      }

      int blue = 255;
      start = GameCanvas.gaugeTop + 1 + GameCanvas.gaugeStep * 6 + GameCanvas.gaugeOffset;

      // Last band runs to gaugeBottom with blue falling by 10 per stripe, the reverse of the first
      // band.
      for(int y = start; y < GameCanvas.gaugeBottom; y += 2) {
        graphics.setColor(0, 0, blue);
        graphics.fillRect(181, y, 29, 2);
        blue -= 10;
        if(blue < 0) {
          blue = 0;
        }
      }

      graphics.setColor(0);
      graphics.drawRect(180, GameCanvas.gaugeTop, 30, GameCanvas.gaugeHeight);
      graphics.setColor(0);
      // Marker at gaugeMarkerY: small ticks on both gauge edges joined by a one-pixel line across.
      graphics.drawRect(180, GameCanvas.gaugeMarkerY - 3, 1, 6);
      graphics.drawRect(209, GameCanvas.gaugeMarkerY - 3, 1, 6);
      graphics.fillRect(180, GameCanvas.gaugeMarkerY, 30, 1);
      // After a stop, gaugeResult 0, 1 or 2 picks one of three text ids; other values show
      // nothing.
      if(GameCanvas.gaugeResultShown) {
        switch(GameCanvas.gaugeResult) {
        case 0:
          mainFont().drawText(graphics, GameCanvas.texts[67].toCharArray(), 225, 160, 10);
          break;
        case 1:
          mainFont().drawText(graphics, GameCanvas.texts[76].toCharArray(), 225, 160, 10);
          break;
        case 2:
          mainFont().drawText(graphics, GameCanvas.texts[77].toCharArray(), 225, 160, 10);
          break;
        default:
          break;
        }
      }

      // The hint label appears only after the first 2000 ms, on the left or right depending on
      // softKeysSwapped.
      if(System.currentTimeMillis() > GameCanvas.stateStartTime + 2000L && GameCanvas.raceStarted) {
        if(!LayoutSettings.softKeysSwapped) {
          fontBold.drawText(graphics, GameCanvas.texts[164].toCharArray(), 4, 320, 36);
          return;
        }
        fontBold.drawText(graphics, GameCanvas.texts[164].toCharArray(), 236, 320, 40);
      }
      return;
    }
    if(GameCanvas.state == 42) {
      if(GameCanvas.championshipMode) {
        mainFont().drawText(graphics, (GameCanvas.texts[65] + " : " + GameCanvas.accelerationScore).toCharArray(), 120, 160, anchorCenter);
      } else {
        // Quick-play message by score: 0 and 5 share texts[33], 10 gives texts[32], 15 gives
        // texts[31]; any other score draws no message.
        switch(GameCanvas.accelerationScore) {
        case 0:
          mainFont().drawTextArea(graphics, GameCanvas.texts[33].toCharArray(), 2, 160, 236, lineHeight * 3, anchorCenter, 0, 3);
          break;
        case 5:
          mainFont().drawTextArea(graphics, GameCanvas.texts[33].toCharArray(), 2, 160, 236, lineHeight * 3, anchorCenter, 0, 3);
          break;
        case 10:
          mainFont().drawTextArea(graphics, GameCanvas.texts[32].toCharArray(), 2, 160, 236, lineHeight * 3, anchorCenter, 0, 3);
          break;
        case 15:
          mainFont().drawTextArea(graphics, GameCanvas.texts[31].toCharArray(), 2, 160, 236, lineHeight * 3, anchorCenter, 0, 3);
          break;
        default:
          break;
        }
      }

      drawSoftKeys(graphics, GameCanvas.texts[35], "");
    }
  }

  /**
   * Screen for the braking minigame: background and HUD, then countdown (43), live distance text
   * and gauge (44), outcome (45) or score (46).
   */
  public static void drawBrakingScreen(Graphics graphics) {
    drawBackground(graphics);
    drawHud(graphics);
    if(GameCanvas.state == 43 && GameCanvas.raceStarted) {
      drawOverlay(graphics);
    } else if(GameCanvas.state == 44 && GameCanvas.raceStarted) {
      // brakeStage 5 maps to 350 and each further step of 5 takes 50 off, down to 0 at stage 40;
      // other stages draw no distance.
      switch(GameCanvas.player.brakeStage) {
      case 5:
        mainFont().drawText(graphics, ("350 " + GameCanvas.texts[78] + ".").toCharArray(), 120, 160, anchorCenter);
        break;
      case 10:
        mainFont().drawText(graphics, ("300 " + GameCanvas.texts[78] + ".").toCharArray(), 120, 160, anchorCenter);
        break;
      case 15:
        mainFont().drawText(graphics, ("250 " + GameCanvas.texts[78] + ".").toCharArray(), 120, 160, anchorCenter);
        break;
      case 20:
        mainFont().drawText(graphics, ("200 " + GameCanvas.texts[78] + ".").toCharArray(), 120, 160, anchorCenter);
        break;
      case 25:
        mainFont().drawText(graphics, ("150 " + GameCanvas.texts[78] + ".").toCharArray(), 120, 160, anchorCenter);
        break;
      case 30:
        mainFont().drawText(graphics, ("100 " + GameCanvas.texts[78] + ".").toCharArray(), 120, 160, anchorCenter);
        break;
      case 35:
        mainFont().drawText(graphics, ("50 " + GameCanvas.texts[78] + ".").toCharArray(), 120, 160, anchorCenter);
        break;
      case 40:
        mainFont().drawText(graphics, ("0 " + GameCanvas.texts[78] + ".").toCharArray(), 120, 160, anchorCenter);
        break;
      default:
        break;
      }

      // The gauge sits 10 pixels higher when soft keys are not swapped, leaving room for the hint
      // label at the bottom-left.
      if(!LayoutSettings.softKeysSwapped) {
        drawGauge(graphics, 5, 320 - speedoHeight - 15);
        fontBold.drawText(graphics, GameCanvas.texts[164].toCharArray(), 4, 320, 36);
      } else {
        drawGauge(graphics, 5, 320 - speedoHeight - 5);
        fontBold.drawText(graphics, GameCanvas.texts[164].toCharArray(), 236, 320, 40);
      }
    } else if(GameCanvas.state == 45) {
      // Outcome checks go in order: still moving gives texts[79], stage 45 texts[77], any stage
      // other than 40 or 50 texts[67], else texts[76].
      if(GameCanvas.player.speed != 0) {
        mainFont().drawText(graphics, GameCanvas.texts[79].toCharArray(), 120, 160, anchorCenter);
      } else if(GameCanvas.player.brakeStage == 45) {
        mainFont().drawText(graphics, GameCanvas.texts[77].toCharArray(), 120, 160, anchorCenter);
      } else if(GameCanvas.player.brakeStage != 40 && GameCanvas.player.brakeStage != 50) {
        mainFont().drawText(graphics, GameCanvas.texts[67].toCharArray(), 120, 160, anchorCenter);
      } else {
        mainFont().drawText(graphics, GameCanvas.texts[76].toCharArray(), 120, 160, anchorCenter);
      }

      drawSoftKeys(graphics, GameCanvas.texts[28], "");
    } else if(GameCanvas.state == 46) {
      if(GameCanvas.championshipMode) {
        mainFont().drawText(graphics, (GameCanvas.texts[65] + " : " + GameCanvas.brakingScore).toCharArray(), 120, 160, anchorCenter);
      } else if(GameCanvas.brakingScore > 10) {
        mainFont().drawTextArea(graphics, GameCanvas.texts[31].toCharArray(), 2, 160, 236, lineHeight * 3, anchorCenter, 0, 3);
      } else if(GameCanvas.brakingScore > 5) {
        mainFont().drawTextArea(graphics, GameCanvas.texts[32].toCharArray(), 2, 160, 236, lineHeight * 3, anchorCenter, 0, 3);
      } else {
        mainFont().drawTextArea(graphics, GameCanvas.texts[33].toCharArray(), 2, 160, 236, lineHeight * 3, anchorCenter, 0, 3);
      }

      drawSoftKeys(graphics, GameCanvas.texts[35], "");
    }

  }

  /**
   * Side-on parallax screen drawn back to front: black fill, sky, two clouds, mountains, fence,
   * road, then the bike and the state text.
   */
  public static void drawSideViewScreen(Graphics graphics) {
    setFullClip(graphics);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);

    int tile;
    for(tile = 0; tile < skyTileCount; ++tile) {
      graphics.drawImage(pngImages[9], skyTileWidth * tile, GameCanvas.skyY, anchorTopLeft);
    }

    graphics.drawImage(pngImages[10], GameCanvas.bigCloudX, GameCanvas.bigCloudY, anchorTopLeft);
    graphics.drawImage(pngImages[11], GameCanvas.smallCloudX, GameCanvas.smallCloudY, anchorTopLeft);

    // Each layer is tiled from its scroll offset with a BOTTOM|LEFT anchor (36), so its y value
    // names its bottom edge.
    for(tile = 0; tile < mountainTileCount; ++tile) {
      graphics.drawImage(pngImages[14], mountainTileWidth * tile + GameCanvas.mountainX, GameCanvas.mountainY, 36);
    }

    // Tiles start at mountainX, so a positive offset would leave a gap at the left; one extra tile
    // at mountainX - width fills it, e.g. width 100 and offset 30 covers -70 to 30.
    if(GameCanvas.mountainX > 0) {
      graphics.drawImage(pngImages[14], -mountainTileWidth + GameCanvas.mountainX, GameCanvas.mountainY, 36);
    }

    for(tile = 0; tile < fenceTileCount; ++tile) {
      graphics.drawImage(pngImages[12], fenceTileWidth * tile + GameCanvas.fenceX, GameCanvas.fenceY, 36);
    }

    if(GameCanvas.fenceX > 0) {
      graphics.drawImage(pngImages[12], -fenceTileWidth + GameCanvas.fenceX, GameCanvas.fenceY, 36);
    }

    for(tile = 0; tile < roadTileCount; ++tile) {
      graphics.drawImage(pngImages[13], roadTileWidth * tile + GameCanvas.roadX, GameCanvas.roadY, 36);
    }

    if(GameCanvas.roadX > 0) {
      graphics.drawImage(pngImages[13], -roadTileWidth + GameCanvas.roadX, GameCanvas.roadY, 36);
    }

    // Bike sprite: frame 0 during the state 47 countdown, a fixed bikeFrame when not animating,
    // else animation 0 timed from animationStart.
    if(GameCanvas.state == 47) {
      lqaResources[10].drawFrame(graphics, 0, 120, GameCanvas.bikeY);
    } else if(!GameCanvas.bikeAnimating) {
      lqaResources[10].drawFrame(graphics, GameCanvas.bikeFrame, 120, GameCanvas.bikeY);
    } else {
      lqaResources[10].drawAnimation(graphics, 0, GameCanvas.frameTime - GameCanvas.animationStart, 120, GameCanvas.bikeY, false);
    }

    if(GameCanvas.state == 47 && GameCanvas.raceStarted) {
      drawOverlay(graphics);
    } else if(GameCanvas.state == 48 && GameCanvas.raceStarted) {
      // Live timer for this test, formatted by formatTime from sideTimer ticks.
      mainFont().drawText(graphics, formatTime(GameCanvas.sideTimer).toCharArray(), 120, 2, anchorTopCenter);
      if(!LayoutSettings.softKeysSwapped) {
        fontBold.drawText(graphics, GameCanvas.texts[164].toCharArray(), 4, 320, 36);
      } else {
        fontBold.drawText(graphics, GameCanvas.texts[164].toCharArray(), 236, 320, 40);
      }
    } else if(GameCanvas.state == 49) {
      if(GameCanvas.sideTestPassed) {
        mainFont().drawText(graphics, GameCanvas.texts[80].toCharArray(), 120, 160, anchorCenter);
      } else {
        mainFont().drawText(graphics, GameCanvas.texts[81].toCharArray(), 120, 160, anchorCenter);
      }

      drawSoftKeys(graphics, GameCanvas.texts[28], "");
    } else if(GameCanvas.state == 50) {
      if(GameCanvas.championshipMode) {
        mainFont().drawText(graphics, (GameCanvas.texts[65] + " : " + GameCanvas.sideScore).toCharArray(), 120, 160, anchorCenter);
      } else {
        switch(GameCanvas.sideScore) {
        case 0:
        case 5:
          mainFont().drawTextArea(graphics, GameCanvas.texts[33].toCharArray(), 2, 160, 236, lineHeight * 3, anchorCenter, 0, 3);
          break;
        case 10:
          mainFont().drawTextArea(graphics, GameCanvas.texts[32].toCharArray(), 2, 160, 236, lineHeight * 3, anchorCenter, 0, 3);
          break;
        case 15:
          mainFont().drawTextArea(graphics, GameCanvas.texts[31].toCharArray(), 2, 160, 236, lineHeight * 3, anchorCenter, 0, 3);
          break;
        default:
          break;
        }
      }

      drawSoftKeys(graphics, GameCanvas.texts[35], "");
    }

  }

  /**
   * Screen for the slalom minigame, following the same state pattern as drawBrakingScreen with
   * states 51 to 54.
   */
  public static void drawSlalomScreen(Graphics graphics) {
    drawBackground(graphics);
    drawHud(graphics);
    if(GameCanvas.state == 51 && GameCanvas.raceStarted) {
      drawOverlay(graphics);
    } else if(GameCanvas.state == 52 && GameCanvas.raceStarted) {
      if(!LayoutSettings.softKeysSwapped) {
        drawGauge(graphics, 5, 320 - speedoHeight - 15);
        fontBold.drawText(graphics, GameCanvas.texts[164].toCharArray(), 4, 320, 36);
      } else {
        drawGauge(graphics, 5, 320 - speedoHeight - 5);
        fontBold.drawText(graphics, GameCanvas.texts[164].toCharArray(), 236, 320, 40);
      }
    } else if(GameCanvas.state == 53) {
      // A pass needs both brakeStage 0 and slalomTestPassed; otherwise texts[81] is shown.
      if(GameCanvas.player.brakeStage == 0 && GameCanvas.slalomTestPassed) {
        mainFont().drawText(graphics, GameCanvas.texts[80].toCharArray(), 120, 160, anchorCenter);
      } else {
        mainFont().drawText(graphics, GameCanvas.texts[81].toCharArray(), 120, 160, anchorCenter);
      }

      drawSoftKeys(graphics, GameCanvas.texts[28], "");
    } else if(GameCanvas.state == 54) {
      if(GameCanvas.championshipMode) {
        mainFont().drawText(graphics, (GameCanvas.texts[65] + " : " + GameCanvas.slalomScore).toCharArray(), 120, 160, anchorCenter);
      } else {
        switch(GameCanvas.slalomScore) {
        case 0:
        case 5:
          mainFont().drawTextArea(graphics, GameCanvas.texts[33].toCharArray(), 2, 160, 236, lineHeight * 3, anchorCenter, 0, 3);
          break;
        case 10:
          mainFont().drawTextArea(graphics, GameCanvas.texts[32].toCharArray(), 2, 160, 236, lineHeight * 3, anchorCenter, 0, 3);
          break;
        case 15:
          mainFont().drawTextArea(graphics, GameCanvas.texts[31].toCharArray(), 2, 160, 236, lineHeight * 3, anchorCenter, 0, 3);
          break;
        default:
          break;
        }
      }

      drawSoftKeys(graphics, GameCanvas.texts[35], "");
    }

  }

  /**
   * Screen for the mini-circuit minigame; the final message counts lap - 1 completed laps.
   */
  public static void drawMiniCircuitScreen(Graphics graphics) {
    drawBackground(graphics);
    drawHud(graphics);
    if(GameCanvas.state == 55 && GameCanvas.raceStarted) {
      drawOverlay(graphics);
    } else if(GameCanvas.state == 56 && GameCanvas.raceStarted) {
      if(!LayoutSettings.softKeysSwapped) {
        drawGauge(graphics, 5, 320 - speedoHeight - 15);
        fontBold.drawText(graphics, GameCanvas.texts[164].toCharArray(), 4, 320, 36);
      } else {
        drawGauge(graphics, 5, 320 - speedoHeight - 5);
        fontBold.drawText(graphics, GameCanvas.texts[164].toCharArray(), 236, 320, 40);
      }
    } else if(GameCanvas.state == 57) {
      if(GameCanvas.championshipMode) {
        mainFont().drawText(graphics, (GameCanvas.texts[65] + " : " + GameCanvas.lapsScore).toCharArray(), 120, 160, anchorCenter);
      } else {
        mainFont().drawTextArea(graphics, (GameCanvas.texts[83] + " " + (GameCanvas.player.lap - 1) + " " + GameCanvas.texts[43]).toCharArray(), 2, 160, 236, lineHeight * 3, anchorCenter, 0, 3);
      }

      drawSoftKeys(graphics, GameCanvas.texts[35], "");
    }

  }

  /**
   * Shared base of the top-down minigame screens: white fill, tile background and objects, plus
   * the texts[196] warning in states 52 and 56 when player.wrongWay is set.
   */
  private static void drawBackground(Graphics graphics) {
    setFullClip(graphics);
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, 240, 320);
    drawScrollingBackground(graphics);
    drawObjects(graphics);
    if((GameCanvas.state == 56 || GameCanvas.state == 52) && GameCanvas.player.wrongWay != 0) {
      mainFont().drawText(graphics, GameCanvas.texts[196].toCharArray(), 120, 80, anchorCenter);
    }

  }

  /**
   * Full race frame: background, objects, wheel animation, optional rain, HUD, gauge and track
   * map, then the overlay on top of everything.
   */
  public static void drawGameScreen(Graphics graphics) {
    setFullClip(graphics);
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, 240, 320);
    drawScrollingBackground(graphics);
    drawObjects(graphics);
    // The wheel animation starts only after RaceResults.startDelay ticks and is hidden in state
    // 67; it sits just right of the speedometer.
    if(GameCanvas.state != 67 && GameCanvas.raceTicks > RaceResults.startDelay) {
      lqaResources[13].drawAnimation(graphics, 0, GameCanvas.frameTime, 10 + speedoWidth, 295, true);
    }

    if(GameCanvas.raining) {
      drawRain(graphics);
    }

    drawHud(graphics);
    if(GameCanvas.state != 67 && GameCanvas.state != 60) {
      if(!LayoutSettings.softKeysSwapped) {
        drawGauge(graphics, 5, 320 - speedoHeight - 15);
        // The hint label is hidden in states 61 to 65 and while the player is crashed.
        if(GameCanvas.state != 61 && GameCanvas.state != 63 && GameCanvas.state != 64 && GameCanvas.state != 65 && GameCanvas.state != 62 && !GameCanvas.player.crashed) {
          fontBold.drawText(graphics, GameCanvas.texts[164].toCharArray(), 4, 320, 36);
        }

        // Track map at the bottom-right corner, moved 5 pixels further left when soft keys are
        // swapped.
        drawTrackMap(graphics, 240 - outlineWidth - 5, 320 - outlineHeight - 15);
      } else {
        drawGauge(graphics, 5, 320 - speedoHeight - 5);
        if(GameCanvas.state != 61 && GameCanvas.state != 63 && GameCanvas.state != 64 && GameCanvas.state != 65 && GameCanvas.state != 62 && !GameCanvas.player.crashed) {
          fontBold.drawText(graphics, GameCanvas.texts[164].toCharArray(), 236, 320, 40);
        }

        drawTrackMap(graphics, 240 - outlineWidth - 10, 320 - outlineHeight - 15);
      }
    } else if(GameCanvas.state == 67) {
      drawSoftKeys(graphics, GameCanvas.texts[35], "");
    }

    drawOverlay(graphics);
  }

  /**
   * Sets up 20 rain streaks with random positions and gray shades from 80 to 234. Must run before
   * drawRain, which uses the arrays.
   */
  public static void initRain() {
    rainX = new int[20];
    rainY = new int[20];
    rainShade = new int[20];

    for(int star = 0; star < 20; ++star) {
      rainX[star] = Math.abs(RandomUtil.range(0, 240));
      rainY[star] = Math.abs(RandomUtil.range(0, 320));
      rainShade[star] = Math.abs(RandomUtil.range(0, 155)) + 80;
    }

    rainAngle = 250;
  }

  private static void drawRain(Graphics graphics) {
    // Step per frame: MathUtil's cosine and sine of rainAngle times 10, with 10 fractional bits
    // shifted off.
    int moveX = MathUtil.cos(rainAngle) * 10 >> 10;
    int moveY = MathUtil.sin(rainAngle) * 10 >> 10;

    for(int star = 0; star < 20; ++star) {
      rainX[star] += moveX;
      rainY[star] -= moveY;
      // A streak that leaves the left or bottom edge restarts 10 pixels above the top at a random
      // x from 0 to 360, so some enter from past the right edge.
      if(rainX[star] <= -10 || rainY[star] >= 320) {
        rainX[star] = Math.abs(RandomUtil.range(0, 360));
        rainY[star] = -10;
      }
    }

    // Tail offset points back along the path just moved, so each streak trails its own head.
    int streakX = -(MathUtil.cos(rainAngle) * 10) >> 10;
    int streakY = MathUtil.sin(rainAngle) * 10 >> 10;
    graphics.setClip(0, 0, 240, 320);

    for(int star = 0; star < 20; ++star) {
      int shade = rainShade[star];
      graphics.setColor(shade, shade, shade);
      graphics.drawLine(rainX[star], rainY[star], rainX[star] + streakX, rainY[star] + streakY);
    }

  }

  /**
   * Text layered over race and minigame screens. States 60, 40, 43, 47, 51 and 55 take the
   * countdown branch at the bottom; the rest go through finish, wrong-way and ranking messages in
   * order of priority.
   */
  private static void drawOverlay(Graphics graphics) {
    if(GameCanvas.state != 60 && GameCanvas.state != 40 && GameCanvas.state != 43 && GameCanvas.state != 47 && GameCanvas.state != 51 && GameCanvas.state != 55) {
      if(GameCanvas.state == 67) {
        // State 67 shows the bonus popup instead of the result while a championship bike is still
        // moving.
        if(GameCanvas.championshipMode && GameCanvas.player.speed != 0) {
          drawBonusPopup(graphics);
          return;
        }
        setFullClip(graphics);
        graphics.drawImage(pngImages[21], 120, 106, anchorCenter);
        if(GameCanvas.enduranceMode) {
          mainFont().drawTextArea(graphics, (GameCanvas.texts[83] + " " + (GameCanvas.player.lap - 1) + " " + GameCanvas.texts[43]).toCharArray(), 2, 160, 236, lineHeight * 3, anchorCenter, 0, 3);
          return;
        }
        mainFont().drawText(graphics, GameCanvas.texts[84].toCharArray(), 120, 160, anchorCenter);
        // Position followed by an ordinal suffix text: 185 to 187 for places 1 to 3, 188 for 4 to
        // 6; other places get the bare number.
        String place = GameCanvas.player.position + "";
        switch(GameCanvas.player.position) {
        case 1:
          place = place + GameCanvas.texts[185] + " ";
          break;
        case 2:
          place = place + GameCanvas.texts[186] + " ";
          break;
        case 3:
          place = place + GameCanvas.texts[187] + " ";
          break;
        case 4:
        case 5:
        case 6:
          place = place + GameCanvas.texts[188] + " ";
          break;
        default:
          break;
        }

        mainFont().drawText(graphics, (place + GameCanvas.texts[61]).toCharArray(), 120, 160 + mainFont().height * 2, anchorCenter);
        return;
      }
      // The wrong-way warning takes priority over the finish ranking below.
      if(GameCanvas.player.wrongWay != 0) {
        mainFont().drawText(graphics, GameCanvas.texts[196].toCharArray(), 120, 80, anchorCenter);
        return;
      }
      // Ranking shows for 40 ticks after finishTick; finishTick 0 means the player has not
      // finished.
      if(GameCanvas.player.finishTick != 0 && GameCanvas.player.finishTick + 40L > GameCanvas.raceTicks) {
        if(GameCanvas.enduranceMode) {
          mainFont().drawText(graphics, GameCanvas.texts[82].toCharArray(), 120, 160, anchorCenter);
          return;
        }
        // Ranking is fetched on exactly the tick after the finish, so a frame must be drawn at
        // finishTick + 1 before rankingLines is read below.
        if(GameCanvas.player.finishTick + 1 == GameCanvas.raceTicks) {
          rankingLines = GameCanvas.getRanking();
        }

        mainFont().drawText(graphics, GameCanvas.texts[105].toCharArray(), 120, 80, anchorCenter);
        int y = 80 + mainFont().height;
        // When the first ranking row is not the player's name, every row is listed; otherwise only
        // the leader's row is shown under texts[106].
        if(!rankingLines[0].equals(GameCanvas.getDriverName(-1))) {
          graphics.setColor(16777215);
          // One-pixel clip so the divider line cannot spill past its row.
          graphics.setClip(30, y, 210, 1);
          graphics.drawLine(30, y, 210, y);
          y += mainFont().height;
          BitmapFont font = fonts[2];

          // ranking entries come in (name, place, time) triples
          for(int line = 0; line < rankingLines.length; line += 3) {
            // Place and name at the left edge, time right-aligned at x 210, rows spaced by the
            // small font height plus 5.
            font.drawText(graphics, (rankingLines[line + 1] + ". " + rankingLines[line]).toCharArray(), 30, y, anchorTopLeft);
            font.drawText(graphics, rankingLines[line + 2].toCharArray(), 210, y, anchorTopRight);
            y += fonts[2].height + 5;
          }
          return;
        }
        BitmapFont font = fontBold;
        y += font.height;
        font.drawText(graphics, GameCanvas.texts[106].toCharArray(), 120, y, anchorCenter);
        y += mainFont().height;
        graphics.setColor(16777215);
        graphics.setClip(30, y, 210, 1);
        graphics.drawLine(30, y, 210, y);
        y += mainFont().height;
        fontBold.drawText(graphics, (rankingLines[1] + ". " + rankingLines[0]).toCharArray(), 30, y, anchorTopLeft);
        fontBold.drawText(graphics, rankingLines[2].toCharArray(), 210, y, anchorTopRight);
      } else if(GameCanvas.championshipMode && GameCanvas.player.finishTick != 0 && GameCanvas.player.finishTick + 80L > GameCanvas.raceTicks) {
        drawBonusPopup(graphics);
      }
    } else {
      BitmapFont font = fonts[4];
      // Countdown digit is (80 - raceTicks) / 20: 4 only at tick 0, then 3 through tick 20, 2
      // through 40 and 1 through 60, after which GO! is drawn.
      if(GameCanvas.raceTicks <= 60) {
        font.drawText(graphics, ((80 - GameCanvas.raceTicks) / 20 + "...").toCharArray(), 120, 170, anchorCenter);
        return;
      }
      font.drawText(graphics, "GO!".toCharArray(), 120, 170, anchorCenter);
    }

  }

  /**
   * Sums bonuses that are earned but not yet marked shown. One bonus shows its own reward and
   * name; several show the total and a count label; none draws nothing.
   */
  private static void drawBonusPopup(Graphics graphics) {
    int firstBonus = -1;
    int bonusCount = 0;
    int bonusTotal = 0;

    for(int bonus = 0; bonus < RaceResults.bonusEarned.length; ++bonus) {
      if(RaceResults.bonusEarned[bonus] && !RaceResults.bonusShown[bonus]) {
        if(bonusCount == 0) {
          firstBonus = bonus;
        }

        bonusTotal += RaceResults.bonusRewards[bonus];
        ++bonusCount;
      }
    }

    if(bonusCount == 1) {
      // Clip keeps the coin animation to one frame cell left of the text column.
      graphics.setClip(60 - coinIconWidth, 80 + smallLineHeight, coinIconWidth, lqaResources[11].getFrameHeight(0));
      lqaResources[11].drawAnimation(graphics, 0, GameCanvas.frameTime, 60 - coinIconWidth, 80 + smallLineHeight, true);
      mainFont().drawText(graphics, getBonusLabels(firstBonus)[1].toCharArray(), 60, 80, anchorTopLeft);
      fontBold.drawText(graphics, getBonusLabels(firstBonus)[0].toCharArray(), 60, 80 + lineHeight + smallFontAscent, anchorTopLeft);
    } else if(bonusCount > 1) {
      graphics.setClip(60 - coinIconWidth, 80 + smallLineHeight, coinIconWidth, lqaResources[11].getFrameHeight(0));
      lqaResources[11].drawAnimation(graphics, 0, GameCanvas.frameTime, 60 - coinIconWidth, 80 + smallLineHeight, true);
      // Count label: texts[160] with $NUMBER$ replaced by the bonus count, e.g. 3.
      String label = MathUtil.replace(GameCanvas.texts[160], "$NUMBER$", bonusCount + "");
      mainFont().drawText(graphics, (bonusTotal + " " + GameCanvas.texts[64]).toCharArray(), 60, 80, anchorTopLeft);
      fontBold.drawText(graphics, label.toCharArray(), 60, 80 + lineHeight + smallFontAscent, anchorTopLeft);
    }
  }

  /**
   * Name and reward line for a bonus index from 0 to 12; the reward reads bonusRewards and appends
   * texts[64]. For any other index both entries stay null.
   */
  private static String[] getBonusLabels(int bonus) {
    String[] labels = new String[2];
    switch(bonus) {
    case 0:
      labels[0] = GameCanvas.texts[150];
      labels[1] = RaceResults.bonusRewards[0] + " " + GameCanvas.texts[64];
      break;
    case 1:
      labels[0] = GameCanvas.texts[151];
      labels[1] = RaceResults.bonusRewards[1] + " " + GameCanvas.texts[64];
      break;
    case 2:
      labels[0] = GameCanvas.texts[155];
      labels[1] = RaceResults.bonusRewards[2] + " " + GameCanvas.texts[64];
      break;
    case 3:
      labels[0] = GameCanvas.texts[154];
      labels[1] = RaceResults.bonusRewards[3] + " " + GameCanvas.texts[64];
      break;
    case 4:
      labels[0] = GameCanvas.texts[159];
      labels[1] = RaceResults.bonusRewards[4] + " " + GameCanvas.texts[64];
      break;
    case 5:
      labels[0] = GameCanvas.texts[156];
      labels[1] = RaceResults.bonusRewards[5] + " " + GameCanvas.texts[64];
      break;
    case 6:
      labels[0] = GameCanvas.texts[157];
      labels[1] = RaceResults.bonusRewards[6] + " " + GameCanvas.texts[64];
      break;
    case 7:
      labels[0] = GameCanvas.texts[158];
      labels[1] = RaceResults.bonusRewards[7] + " " + GameCanvas.texts[64];
      break;
    case 8:
      labels[0] = GameCanvas.texts[152];
      labels[1] = RaceResults.bonusRewards[8] + " " + GameCanvas.texts[64];
      break;
    case 9:
      // Indices 9 to 12 share texts[153], with $x$ replaced by 2, 3, 4 and 5 in turn.
      labels[0] = MathUtil.replace(GameCanvas.texts[153], "$x$", "2");
      labels[1] = RaceResults.bonusRewards[9] + " " + GameCanvas.texts[64];
      break;
    case 10:
      labels[0] = MathUtil.replace(GameCanvas.texts[153], "$x$", "3");
      labels[1] = RaceResults.bonusRewards[10] + " " + GameCanvas.texts[64];
      break;
    case 11:
      labels[0] = MathUtil.replace(GameCanvas.texts[153], "$x$", "4");
      labels[1] = RaceResults.bonusRewards[11] + " " + GameCanvas.texts[64];
      break;
    case 12:
      labels[0] = MathUtil.replace(GameCanvas.texts[153], "$x$", "5");
      labels[1] = RaceResults.bonusRewards[12] + " " + GameCanvas.texts[64];
      break;
    default:
      break;
    }

    return labels;
  }

  /**
   * Mini map: a shadowed closed outline, a dot on the first outline point, the player's dot and a
   * 2-pixel mark per unfinished rival. Positions are world units divided by 64.
   */
  private static void drawTrackMap(Graphics graphics, int x, int y) {
    graphics.setClip(x, y, outlineWidth + 10, outlineHeight + 10);
    graphics.setColor(0);

    int point;
    // shadow of the track outline, closed back to the first point
    for(point = 0; point < outlinePoints.length; point += 2) {
      // Only the last pair satisfies this, so it closes the loop back to the first point; with 10
      // values, points 0 to 6 join their successor and point 8 joins point 0.
      if(point > outlinePoints.length - 4) {
        graphics.drawLine(x + outlinePoints[point] + 1, y + outlinePoints[point + 1] + 1, x + outlinePoints[0] + 1, y + outlinePoints[1] + 1);
      } else {
        graphics.drawLine(x + outlinePoints[point] + 1, y + outlinePoints[point + 1] + 1, x + outlinePoints[point + 2] + 1, y + outlinePoints[point + 3] + 1);
      }
    }

    graphics.setColor(10865407);

    for(point = 0; point < outlinePoints.length; point += 2) {
      if(point > outlinePoints.length - 4) {
        // Dot on the first outline point, drawn once when the loop reaches its last pair.
        graphics.fillArc(x - 2 + outlinePoints[0], y - 2 + outlinePoints[1], 4, 4, 0, 360);
        graphics.drawLine(x + outlinePoints[point], y + outlinePoints[point + 1], x + outlinePoints[0], y + outlinePoints[1]);
      } else {
        graphics.drawLine(x + outlinePoints[point], y + outlinePoints[point + 1], x + outlinePoints[point + 2], y + outlinePoints[point + 3]);
      }
    }

    int[] position = GameCanvas.player.getMapPosition();
    graphics.setColor(16743452);
    // Player dot centred on the map position divided by 64, with -2 offsets for the 4-pixel
    // circle.
    graphics.fillArc(x - 2 + position[0] / 64, y - 2 + position[1] / 64, 4, 4, 0, 360);
    if(GameCanvas.rivalCount != 0) {
      for(int rival = 0; rival < GameCanvas.rivalCount; ++rival) {
        if(!GameCanvas.rivals[rival].finished) {
          // colorIndex % 3 + 1 cycles rivals through three colours, e.g. colorIndex 4 gives case
          // 2.
          switch(GameCanvas.rivals[rival].colorIndex % 3 + 1) {
          case 1:
            graphics.setColor(14208102);
            break;
          case 2:
            graphics.setColor(11361535);
            break;
          case 3:
            graphics.setColor(5242748);
            break;
          default:
            break;
          }

          graphics.drawRect(x - 1 + GameCanvas.rivals[rival].x / 64, y - 1 + GameCanvas.rivals[rival].y / 64, 1, 1);
        }
      }

    }
  }

  /**
   * Scoreboard strip: race position, lap counter and one big timer picked by state and game mode.
   */
  private static void drawHud(Graphics graphics) {
    graphics.setClip(0, 0, 240, scoreBoardWidth);
    lqaResources[8].drawAnimation(graphics, 0, GameCanvas.frameTime, 0, 0, true);
    BitmapFont smallNumbers = fonts[5];
    // Position out of rivalCount + 1 riders; hidden when there are no rivals.
    if(GameCanvas.rivalCount != 0) {
      smallNumbers.drawText(graphics, (GameCanvas.player.position + "/" + (GameCanvas.rivalCount + 1)).toCharArray(), 45, scoreBoardHeight / 3 - 2, anchorTopLeft);
    }

    // Mode 6 shows the bare lap number; modes 3 and 5 show no lap count, and state 67 shows it as
    // complete, lapCount/lapCount.
    if(GameCanvas.gameMode == 6) {
      smallNumbers.drawText(graphics, (GameCanvas.player.lap + "").toCharArray(), 185, scoreBoardHeight / 3 - 2, anchorTopRight);
    } else if(GameCanvas.lapCount != 0 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 5) {
      if(GameCanvas.state == 67) {
        smallNumbers.drawText(graphics, (GameCanvas.lapCount + "/" + GameCanvas.lapCount).toCharArray(), 195, scoreBoardHeight / 3 - 2, anchorTopRight);
      } else {
        smallNumbers.drawText(graphics, (GameCanvas.player.lap + "/" + GameCanvas.lapCount).toCharArray(), 195, scoreBoardHeight / 3 - 2, anchorTopRight);
      }
    }

    BitmapFont bigNumbers = fonts[4];
    // Finished race shows the player's result time, taken from results at the player's position
    // minus one.
    if(GameCanvas.state == 67) {
      bigNumbers.drawText(graphics, formatTime(GameCanvas.results[GameCanvas.player.position - 1][1]).toCharArray(), scoreBoardWidth / 2, scoreBoardHeight / 3, anchorTopCenter);
      return;
    }
    if(GameCanvas.state == 60) {
      bigNumbers.drawText(graphics, "00.00".toCharArray(), scoreBoardWidth / 2, scoreBoardHeight / 3, anchorTopCenter);
      return;
    }
    // Timer choice: braking states 43 and 44, or mode 3 in states 61 to 64 and 66, use
    // brakingTimer; slalom and mini-circuit states, or modes 5 and 6 in those states, use
    // slalomTimer; else remainingTicks in endurance and raceTicks otherwise.
    if(GameCanvas.state != 44 && GameCanvas.state != 43
        && (GameCanvas.gameMode != 3 || GameCanvas.state != 61 && GameCanvas.state != 62 && GameCanvas.state != 63 && GameCanvas.state != 64 && GameCanvas.state != 66)) {
      if(GameCanvas.state != 52 && GameCanvas.state != 51 && GameCanvas.state != 53 && GameCanvas.state != 56 && GameCanvas.state != 57 && GameCanvas.state != 55 && (GameCanvas.gameMode != 5
          && GameCanvas.gameMode != 6 || GameCanvas.state != 61 && GameCanvas.state != 62 && GameCanvas.state != 63 && GameCanvas.state != 64 && GameCanvas.state != 66)) {
        if(GameCanvas.enduranceMode) {
          bigNumbers.drawText(graphics, formatTime(GameCanvas.remainingTicks).toCharArray(), scoreBoardWidth / 2, scoreBoardHeight / 3, anchorTopCenter);
          return;
        }
        bigNumbers.drawText(graphics, formatTime(GameCanvas.raceTicks).toCharArray(), scoreBoardWidth / 2, scoreBoardHeight / 3, anchorTopCenter);
        return;
      }
      bigNumbers.drawText(graphics, formatTime(GameCanvas.slalomTimer).toCharArray(), scoreBoardWidth / 2, scoreBoardHeight / 3, anchorTopCenter);
      return;
    }
    bigNumbers.drawText(graphics, formatTime(GameCanvas.brakingTimer).toCharArray(), scoreBoardWidth / 2, scoreBoardHeight / 3, anchorTopCenter);
  }

  /**
   * Speedometer: image, speed digits, a gear letter and a three-line needle. The needle angle is
   * 180 * speed / top speed, so e.g. speed 60 with top speed 120 gives 90.
   */
  private static void drawGauge(Graphics graphics, int x, int y) {
    graphics.setClip(x, y, speedoWidth, speedoHeight);
    graphics.drawImage(pngImages[8], x, y, anchorTopLeft);
    BitmapFont font = fonts[5];
    font.drawText(graphics, ("" + GameCanvas.player.speed).toCharArray(), x + speedoWidth / 2 + font.height - 3, y + speedoHeight / 2 + font.height, anchorTopCenter);
    // gearMode 1 shows the gear number, or N for gear 0; any other mode shows A.
    if(GameCanvas.player.gearMode == 1) {
      if(GameCanvas.player.gear == 0) {
        font.drawText(graphics, "N".toCharArray(), x + font.height, y + 3 * speedoHeight / 4, anchorTopCenter);
      } else {
        font.drawText(graphics, ("" + GameCanvas.player.gear).toCharArray(), x + font.height, y + 3 * speedoHeight / 4, anchorTopCenter);
      }
    } else {
      font.drawText(graphics, "A".toCharArray(), x + font.height, y + 3 * speedoHeight / 4, anchorTopCenter);
    }

    int angle;
    if(GameCanvas.player.gearMode == 1) {
      if(GameCanvas.player.gear == 0) {
        // Gear 0 borrows gear 1's top speed as the scale.
        angle = 180 * GameCanvas.player.speed / RaceResults.gearTopSpeeds[1];
      } else {
        angle = 180 * GameCanvas.player.speed / RaceResults.gearTopSpeeds[GameCanvas.player.gear];
      }
    } else {
      angle = 180 * GameCanvas.player.speed / GameCanvas.player.maxSpeed;
    }

    // Clamped so a speed above the scale leaves the needle at its end stop.
    if(angle > 180) {
      angle = 180;
    }

    int centerX = x + hudCenterX;
    int centerY = y + hudCenterY;
    // Tip is the pivot minus cosine and sine times needleLength, with 10 fractional bits shifted
    // off, as drawRain does.
    int tipX = centerX - (needleLength * MathUtil.cos(angle) >> 10);
    int tipY = centerY + (needleLength * -MathUtil.sin(angle) >> 10);
    // Clip covers the half circle above the pivot plus one row.
    graphics.setClip(centerX - needleLength, centerY - needleLength, needleLength * 2, needleLength + 1);
    graphics.setColor(0);
    // A black copy one pixel down-right and a white copy one pixel left widen the white needle and
    // give it a shadow.
    graphics.drawLine(centerX + 1, centerY + 1, tipX + 1, tipY + 1);
    graphics.setColor(16777215);
    graphics.drawLine(centerX - 1, centerY, tipX - 1, tipY);
    graphics.setColor(16777215);
    graphics.drawLine(centerX, centerY, tipX, tipY);
  }

  /**
   * Soft-key labels inside a panel, inset by a quarter of popupSize from its bottom corners.
   * Swapping the keys swaps sides; callers pass "" for a key with no label.
   */
  private static void drawPanelSoftKeys(Graphics graphics, String left, String right, int x, int width, int bottom) {
    if(!LayoutSettings.softKeysSwapped) {
      if(left != "") {
        mainFont().drawText(graphics, left.toCharArray(), x + popupSize / 4, bottom - popupSize / 4, 68);
      }

      if(right != "") {
        mainFont().drawText(graphics, right.toCharArray(), x + width - popupSize / 4, bottom - popupSize / 4, 72);
      }
    } else {
      if(right != "") {
        mainFont().drawText(graphics, right.toCharArray(), x + popupSize / 4, bottom - popupSize / 4, 68);
      }

      if(left != "") {
        mainFont().drawText(graphics, left.toCharArray(), x + width - popupSize / 4, bottom - popupSize / 4, 72);
      }
    }
  }

  /**
   * Screen soft keys at y 318: left label at x 2 and right label at x 238, swapped when
   * softKeysSwapped. In state 5 the right label shows only when the menu is not the root (id -1).
   */
  private static void drawSoftKeys(Graphics graphics, String left, String right) {
    if(!LayoutSettings.softKeysSwapped) {
      if(left != "") {
        mainFont().drawText(graphics, left.toCharArray(), 2, 318, 68);
      }

      if(right != "") {
        if(GameCanvas.state != 5) {
          mainFont().drawText(graphics, right.toCharArray(), 238, 318, 72);
          return;
        }

        if(GameCanvas.menu.id != -1) {
          mainFont().drawText(graphics, right.toCharArray(), 238, 318, 72);
        }
      }
    } else {
      if(right != "") {
        if(GameCanvas.state == 5) {
          if(GameCanvas.menu.id != -1) {
            mainFont().drawText(graphics, right.toCharArray(), 2, 318, 68);
          }
        } else {
          mainFont().drawText(graphics, right.toCharArray(), 2, 318, 68);
        }
      }

      if(left != "") {
        mainFont().drawText(graphics, left.toCharArray(), 238, 318, 72);
      }
    }
  }

  public static void drawStartQuestion(Graphics graphics) {
    drawQuestion(graphics, GameCanvas.texts[0]);
  }

  /**
   * Pause screen with fallbacks: built-in English strings when texts is null, and MIDP drawString
   * when the main font is missing.
   */
  public static void drawPauseScreen(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    String extra = "";
    String title;
    String prompt;
    if(GameCanvas.texts != null) {
      title = GameCanvas.texts[190];
      prompt = GameCanvas.texts[191];
    } else {
      title = "GAME PAUSED";
      prompt = "PRESS 5 OR FIRE";
      extra = "TO CONTINUE...";
    }

    // Without the bitmap font, the title sits on the centre line by its bottom edge and the prompt
    // hangs from it by its top edge.
    if(mainFont() == null) {
      graphics.setColor(16777215);
      graphics.drawString(title, 120, 160, 33);
      graphics.drawString(prompt, 120, 160, anchorTopCenter);
      graphics.drawString(extra, 120, 190, 33);
      return;
    }
    mainFont().drawText(graphics, title.toCharArray(), 120, panelY, anchorCenter);
    mainFont().drawTextBlock(graphics, prompt.toCharArray(), 30, panelY + 2 * fontTitleHeight, 180, mainFont().height * 4, anchorCenter);
  }

  public static void drawBlankScreen(Graphics graphics) {
    setFullClip(graphics);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
  }

  /**
   * Popup panel with optional title and scrolling body; the returned scroll position is stored so
   * scrolling persists.
   */
  public static void drawPopup(Graphics graphics) {
    drawPanelFrame(graphics, panelX, panelY, panelPixelWidth, panelPixelHeight);
    if(!popupTitle.equals("")) {
      fontMenu.drawText(graphics, popupTitle.toCharArray(), 120, panelY + popupSize / 2, anchorCenter);
    }

    textScrollPos = fontBold.drawScrollText(graphics, popupBody.toCharArray(), panelX + popupSize / 2, panelY + popupSize * 2 / 3, panelPixelWidth - popupSize, panelPixelHeight - popupSize * 3 / 2, anchorTopLeft, textScrollPos, 5, 16777215);
    // For popup state 20 with a saved game under parent menu 38, a slice of pngImages[5] is
    // repainted over the corner where texts[13] would stand.
    if(GameCanvas.popupState == 20 && GameCanvas.hasSavedGame && GameCanvas.menu.getParent().id == 38) {
      if(!LayoutSettings.softKeysSwapped) {
        graphics.setClip(238 - mainFont().textWidth(GameCanvas.texts[13].toCharArray()), 318 - lineHeight, 240, 320);
      } else {
        graphics.setClip(0, 318 - lineHeight, 2 + mainFont().textWidth(GameCanvas.texts[13].toCharArray()), 320);
      }

      graphics.drawImage(pngImages[5], 0, 320, 36);
    }

    // Popup state 61 puts its single label inside the panel and skips the screen soft keys.
    if(GameCanvas.popupState == 61) {
      drawPanelSoftKeys(graphics, GameCanvas.texts[35], "", panelX, panelPixelWidth, panelY + panelPixelHeight);
      return;
    }
    // Popup state 20 repaints the bottom text line with pngImages[5] before the soft keys are
    // drawn.
    if(GameCanvas.popupState == 20) {
      graphics.setClip(2, 320 - fontTitleHeight - 2, 236, fontTitleHeight + 2);
      graphics.drawImage(pngImages[5], 0, 320, 36);
    }

    drawSoftKeys(graphics, GameCanvas.texts[35], "");
  }

  /**
   * Redraws the current game-mode scene behind the panel: modes 0 and 1 the race screen, 2 to 6
   * their minigame screens, any other mode no scene.
   */
  public static void drawInGameMenu(Graphics graphics) {
    if(GameCanvas.gameMode != 0 && GameCanvas.gameMode != 1) {
      if(GameCanvas.gameMode == 2) {
        drawAccelerationScreen(graphics);
      } else if(GameCanvas.gameMode == 3) {
        drawBrakingScreen(graphics);
      } else if(GameCanvas.gameMode == 4) {
        drawSideViewScreen(graphics);
      } else if(GameCanvas.gameMode == 5) {
        drawSlalomScreen(graphics);
      } else if(GameCanvas.gameMode == 6) {
        drawMiniCircuitScreen(graphics);
      }
    } else {
      drawGameScreen(graphics);
    }

    drawMenuPanel(graphics);
  }

  /**
   * Pause menu panel: title in palette 1, then each item, with the rollover cursor on the selected
   * one.
   */
  private static void drawMenuPanel(Graphics graphics) {
    int x = backgroundX;
    int y = backgroundY;
    drawPanelFrame(graphics, x, y, panelWidth, panelHeight);
    long now = System.currentTimeMillis();
    fonts[0].setPalette(1);
    fonts[0].drawText(graphics, GameCanvas.texts[164].toCharArray(), 120, y + popupSize / 2, anchorCenter);
    fonts[0].setPalette(0);

    for(int item = 0; item < GameCanvas.pauseMenuItems.length; ++item) {
      if(GameCanvas.pauseMenuIndex == item) {
        int cursorX = x + popupSize / 4;
        // For 350 ms after the selection changes the cursor plays animation 1 once from its start;
        // after that animation 0 loops on the frame clock.
        if(now - GameCanvas.selectionTime < 350L) {
          lqaResources[6].drawAnimation(graphics, 1, now - GameCanvas.selectionTime, cursorX, y + item * (lqaResources[6].getFrameHeight(0) + fonts[0].spacing) + lineHeight * 2 + 5, false);
        } else {
          lqaResources[6].drawAnimation(graphics, 0, GameCanvas.frameTime, cursorX, y + item * (lqaResources[6].getFrameHeight(0) + fonts[0].spacing) + lineHeight * 2 + 5, true);
        }
      }

      fonts[0].drawText(graphics, GameCanvas.pauseMenuItems[item].toCharArray(), 120, y + item * (lqaResources[6].getFrameHeight(0) + fonts[0].spacing) + fonts[0].height + lineHeight * 2 + 5, anchorCenter);
    }

    // State 62 offers select and back; states 63 to 65 draw no panel keys because the dialog panel
    // supplies its own.
    if(GameCanvas.state == 62) {
      drawPanelSoftKeys(graphics, "SELECT", GameCanvas.texts[13], x, panelWidth, y + panelHeight);
      return;
    }
    if(GameCanvas.state != 63 && GameCanvas.state != 64 && GameCanvas.state != 65) {
      drawPanelSoftKeys(graphics, GameCanvas.texts[35], "", x, panelWidth, y + panelHeight);
    }
  }

  /**
   * Same scene choice as drawInGameMenu, then the yes/no dialog panel.
   */
  public static void drawInGameDialog(Graphics graphics) {
    if(GameCanvas.gameMode != 0 && GameCanvas.gameMode != 1) {
      if(GameCanvas.gameMode == 2) {
        drawAccelerationScreen(graphics);
      } else if(GameCanvas.gameMode == 3) {
        drawBrakingScreen(graphics);
      } else if(GameCanvas.gameMode == 4) {
        drawSideViewScreen(graphics);
      } else if(GameCanvas.gameMode == 5) {
        drawSlalomScreen(graphics);
      } else if(GameCanvas.gameMode == 6) {
        drawMiniCircuitScreen(graphics);
      }
    } else {
      drawGameScreen(graphics);
    }

    drawDialogPanel(graphics);
  }

  private static void drawDialogPanel(Graphics graphics) {
    int x = backgroundX;
    int y = backgroundY;
    drawPanelFrame(graphics, x, y, panelWidth, panelHeight);
    // Message by state: 63 uses texts[42], 64 texts[41], 65 and 66 texts[7]; all share
    // textScrollPos.
    if(GameCanvas.state == 63) {
      mainFont().drawScrollText(graphics, GameCanvas.texts[42].toCharArray(), x + popupSize / 2, y + popupSize * 2 / 3, panelWidth - popupSize, panelHeight - popupSize * 3 / 2, anchorTopCenter, textScrollPos, 5, 16777215);
    } else if(GameCanvas.state == 64) {
      mainFont().drawScrollText(graphics, GameCanvas.texts[41].toCharArray(), x + popupSize / 2, y + popupSize * 2 / 3, panelWidth - popupSize, panelHeight - popupSize * 3 / 2, anchorTopCenter, textScrollPos, 5, 16777215);
    } else if(GameCanvas.state == 65 || GameCanvas.state == 66) {
      mainFont().drawScrollText(graphics, GameCanvas.texts[7].toCharArray(), x + popupSize / 2, y + popupSize * 2 / 3, panelWidth - popupSize, panelHeight - popupSize * 3 / 2, anchorTopCenter, textScrollPos, 5, 16777215);
    }

    drawPanelSoftKeys(graphics, GameCanvas.texts[1], GameCanvas.texts[2], x, panelWidth, y + panelHeight);
  }

  /**
   * Nine-slice panel from popup.png, in quarter-image pieces. The image is assumed square,
   * popupSize on a side. Corners use the image's corners. Edges and fill repeat the middle by
   * offsetting the image a quarter and clipping each half-size cell.
   */
  private static void drawPanelFrame(Graphics graphics, int x, int y, int width, int height) {
    // Each corner is clipped to a half-size cell and the image anchored to that corner, so only
    // the image's matching corner shows.
    graphics.setClip(x, y, popupSize / 2, popupSize / 2);
    graphics.drawImage(pngImages[18], x, y, anchorTopLeft);
    graphics.setClip(x + width - popupSize / 2, y, popupSize / 2, popupSize / 2);
    graphics.drawImage(pngImages[18], x + width, y, anchorTopRight);
    graphics.setClip(x, y + height - popupSize / 2, popupSize / 2, popupSize / 2);
    graphics.drawImage(pngImages[18], x, y + height, 36);
    graphics.setClip(x + width - popupSize / 2, y + height - popupSize / 2, popupSize / 2, popupSize / 2);
    graphics.drawImage(pngImages[18], x + width, y + height, 40);

    // Edge cells come every popupSize / 2 pixels after the first corner. Example: popupSize 32 and
    // width 192 give (192 - 16) / 16 = 11 cells, the last clipped to width 0 where the right
    // corner begins.
    for(int col = 0; col < (width - popupSize / 2) / (popupSize / 2); ++col) {
      graphics.setClip(x + (col + 1) * popupSize / 2, y, Math.min(width - popupSize / 2 - (col + 1) * popupSize / 2, popupSize / 2), popupSize / 2);
      // Drawing the image a quarter-size left of the cell shows its middle strip, so the edge
      // repeats the image centre.
      graphics.drawImage(pngImages[18], x + (col + 1) * popupSize / 2 - popupSize / 4, y, anchorTopLeft);
      graphics.setClip(x + (col + 1) * popupSize / 2, y + height - popupSize / 2, Math.min(width - popupSize / 2 - (col + 1) * popupSize / 2, popupSize / 2), popupSize / 2);
      graphics.drawImage(pngImages[18], x + (col + 1) * popupSize / 2 - popupSize / 4, y + height, 36);
    }

    // Left and right edges, the same scheme turned vertical.
    for(int row = 0; row < (height - popupSize / 2) / (popupSize / 2); ++row) {
      graphics.setClip(x, y + (row + 1) * popupSize / 2, popupSize / 2, Math.min(height - popupSize / 2 - (row + 1) * popupSize / 2, popupSize / 2));
      graphics.drawImage(pngImages[18], x, y + (row + 1) * popupSize / 2 - popupSize / 4, anchorTopLeft);
      graphics.setClip(x + width - popupSize / 2, y + (row + 1) * popupSize / 2, popupSize / 2, Math.min(height - popupSize / 2 - (row + 1) * popupSize / 2, popupSize / 2));
      graphics.drawImage(pngImages[18], x + width, y + (row + 1) * popupSize / 2 - popupSize / 4, anchorTopRight);
    }

    // Fill cells offset a quarter on both axes, so each shows the image's centre region.
    for(int col = 0; col < (width - popupSize / 2) / (popupSize / 2); ++col) {
      for(int row = 0; row < (height - popupSize / 2) / (popupSize / 2); ++row) {
        graphics.setClip(x + (col + 1) * popupSize / 2, y + (row + 1) * popupSize / 2, Math.min(width - popupSize / 2 - (col + 1) * popupSize / 2, popupSize / 2), Math.min(height - popupSize / 2 - (row + 1) * popupSize / 2, popupSize / 2));
        graphics.drawImage(pngImages[18], x + (col + 1) * popupSize / 2 - popupSize / 4, y + (row + 1) * popupSize / 2 - popupSize / 4, anchorTopLeft);
      }
    }
  }

  public static void drawQuitQuestion(Graphics graphics) {
    drawQuestion(graphics, GameCanvas.texts[7]);
  }

  /**
   * Full-screen notice with a single soft key.
   */
  public static void drawTooManyObjectsError(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    mainFont().drawTextArea(graphics, "ERROR. TOO MANY OBJECTS ON SCREEN".toCharArray(), 0, 160, 240, 2 * lineHeight, anchorCenter, 0, 2);
    drawSoftKeys(graphics, GameCanvas.texts[28], "");
  }

  /**
   * Help (state 11, texts 166 and 167 joined) or the about text; each keeps its own scroll
   * position between frames.
   */
  public static void drawTextScreen(Graphics graphics) {
    drawMenuBackground(graphics);
    if(GameCanvas.state == 11) {
      helpScrollPos = fontMenu.drawScrollText(graphics, (GameCanvas.texts[166] + GameCanvas.texts[167]).toCharArray(), 24, 80, 192, 213, anchorTopLeft, helpScrollPos, 5, 16777215);
    } else {
      aboutScrollPos = fontMenu.drawScrollText(graphics, GameCanvas.texts[168].toCharArray(), 24, 80, 192, 213, anchorTopLeft, aboutScrollPos, 5, 16777215);
    }

    drawSoftKeys(graphics, "", GameCanvas.texts[13]);
  }

  public static void drawTitleMenu(Graphics graphics) {
    drawMenuBackground(graphics);
    drawMenuList(graphics, 30, logoHeight + 20);
    MenuBanner.draw(graphics);
  }

  /**
   * Best-records table: title, header bands, column captions and one row per record triple, with
   * the player's rows in the bold font.
   */
  public static void drawRecordsScreen(Graphics graphics) {
    setFullClip(graphics);
    drawMenuBackground(graphics);
    fonts[0].setPalette(1);
    fonts[0].drawText(graphics, GameCanvas.texts[15].toCharArray(), 120, fonts[0].height * 2, anchorCenter);
    fonts[0].setPalette(0);
    graphics.setClip(19, 60, 202, rowHeight);
    graphics.drawImage(pngImages[16], 19, 60, anchorTopLeft);
    fontMenu.drawText(graphics, GameCanvas.texts[169].toCharArray(), 120, 60 + rowHeight / 2, anchorCenter);
    graphics.setClip(18, 60 + rowHeight - 1, 221, 2);
    graphics.setColor(16777215);
    graphics.drawLine(19, 60 + rowHeight, 220, 60 + rowHeight);
    graphics.setClip(19, 60 + rowHeight + 1, 202, rowHeight * 2);
    graphics.drawImage(pngImages[16], 19, 60 + rowHeight + 1, anchorTopLeft);
    graphics.setClip(18, 60 + rowHeight * 3 - 1, 221, 2);
    graphics.setColor(16777215);
    graphics.drawLine(19, 60 + rowHeight * 3, 220, 60 + rowHeight * 3);
    fonts[2].drawText(graphics, GameCanvas.texts[163].toCharArray(), 21, 60 + rowHeight * 3 - 2, 36);
    fonts[2].drawText(graphics, GameCanvas.texts[62].toCharArray(), 49, 60 + rowHeight * 3 - 2, 36);
    fonts[2].drawText(graphics, GameCanvas.texts[57].toCharArray(), 162, 60 + rowHeight * 3 - 2, 40);
    fonts[2].drawText(graphics, GameCanvas.texts[63].toCharArray(), 219, 60 + rowHeight * 3 - 2, 40);
    int y = 60 + rowHeight * 3 + fontMenu.height;
    // Records are reloaded on every draw of this screen.
    GameCanvas.loadRecords();

    // records are stored as (driver, points, time) triples
    for(int entry = 0; entry < GameCanvas.records.length; entry += 3) {
      BitmapFont font;
      // Driver -1 is the player, drawn in fontBold; other drivers use the small font.
      if(GameCanvas.records[entry] == -1) {
        font = fontBold;
      } else {
        font = fonts[2];
      }

      fontMenu.drawText(graphics, ((entry / 3 + 1) + ".").toCharArray(), 21, y, anchorTopLeft);
      font.drawText(graphics, GameCanvas.getDriverName(GameCanvas.records[entry]).toCharArray(), 49, y, anchorTopLeft);
      font.drawText(graphics, (GameCanvas.records[entry + 1] + "").toCharArray(), 162, y, anchorTopRight);
      font.drawText(graphics, formatLapTime(GameCanvas.records[entry + 2]).toCharArray(), 219, y, anchorTopRight);
      y += fonts[0].height * 2;
    }

    drawSoftKeys(graphics, "", GameCanvas.texts[13]);
  }

  /**
   * Confirmation prompt shown on the menu background with yes and no keys.
   */
  public static void drawConfirmScreen(Graphics graphics) {
    drawMenuBackground(graphics);
    fonts[0].drawTextArea(graphics, GameCanvas.texts[30].toCharArray(), 2, 160, 236, lineHeight * 3, anchorCenter, 0, 3);
    drawSoftKeys(graphics, GameCanvas.texts[1], GameCanvas.texts[2]);
  }

  /**
   * Championship intro: an animation timed from introStartTime in a clip that starts at the screen
   * centre, title text above it and the cup image below.
   */
  public static void drawChampionshipIntro(Graphics graphics) {
    long now = System.currentTimeMillis();
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setClip(120, 80, lqaResources[12].getFrameWidth(0), lqaResources[12].getFrameHeight(0));
    lqaResources[12].drawAnimation(graphics, 0, now - GameCanvas.introStartTime, 0, 80, false);
    fonts[0].drawTextArea(graphics, GameCanvas.texts[99].toCharArray(), 40, 80 - lineHeight, 160, lineHeight, anchorCenter, 0, 2);
    graphics.setClip(120 - pngImages[23].getWidth() / 2, 160, pngImages[23].getWidth(), pngImages[23].getHeight());
    graphics.drawImage(pngImages[23], 120 - pngImages[23].getWidth() / 2, 160, anchorTopLeft);
    drawSoftKeys(graphics, GameCanvas.texts[34], "");
  }

  /**
   * Track card: map thumbnail, track number, name, laps and weather from the current championship
   * row; weather 0 gives texts[46], any other value texts[47].
   */
  public static void drawTrackIntro(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    lqaResources[9].drawAnimation(graphics, GameCanvas.championshipTracks[GameCanvas.currentTrack][GameCanvas.mapColumn], GameCanvas.frameTime, 120 - thumbnailWidth / 2, 106, true);
    int y = 106 + (thumbnailHeight + 2 * smallFontAscent);
    fonts[0].drawText(graphics, (GameCanvas.texts[56] + ": " + (GameCanvas.currentTrack + 1)).toCharArray(), 120, y, anchorCenter);
    y += 4 * smallFontAscent;
    fonts[2].drawText(graphics, (GameCanvas.texts[85] + ": " + GameCanvas.optionNames[GameCanvas.trackOption][GameCanvas.currentTrack]).toCharArray(), 120, y, anchorCenter);
    y += 2 * smallFontAscent;
    fonts[2].drawText(graphics, (GameCanvas.texts[43] + ": " + GameCanvas.championshipTracks[GameCanvas.currentTrack][GameCanvas.lapsColumn]).toCharArray(), 120, y, anchorCenter);
    y += 2 * smallFontAscent;
    String weather;
    if(GameCanvas.championshipTracks[GameCanvas.currentTrack][GameCanvas.weatherColumn] == 0) {
      weather = GameCanvas.texts[46];
    } else {
      weather = GameCanvas.texts[47];
    }

    fonts[2].drawText(graphics, (GameCanvas.texts[45] + ": " + weather).toCharArray(), 120, y, anchorCenter);
    drawSoftKeys(graphics, GameCanvas.texts[34], "");
  }

  /**
   * Championship bike choice: model and colour from bikeSelections, and the bike picture easing in
   * from the right.
   */
  public static void drawChampionshipBikeScreen(Graphics graphics) {
    drawMenuBackground(graphics);
    drawBikeSelector(graphics);
    fonts[0].drawText(graphics, GameCanvas.texts[86].toCharArray(), 120, fonts[0].height * 2, anchorCenter);
    fontBold.drawText(graphics, GameCanvas.texts[51].toCharArray(), 120, 64, 1);
    fonts[2].drawText(graphics, (GameCanvas.optionNames[GameCanvas.bikeModelOption][GameCanvas.bikeSelections[0]] + "").toCharArray(), 120, 76, 1);
    fontBold.drawText(graphics, GameCanvas.texts[87].toCharArray(), 120, 112, 1);
    fonts[2].drawText(graphics, (GameCanvas.optionNames[GameCanvas.bikeColorOption][GameCanvas.bikeSelections[1]] + "").toCharArray(), 120, 124, 1);
    // Moves a sixth of the remaining distance each frame: 240 to 220 to 204 and so on; it stops
    // within 5 pixels of 120, where the integer step becomes 0.
    championshipSlideX -= (championshipSlideX - 120) / 6;
    setFullClip(graphics);
    graphics.drawImage(pngImages[19], championshipSlideX, 213, anchorCenter);
    // The right soft key appears only once bikeArrived is set.
    if(GameCanvas.bikeArrived) {
      drawSoftKeys(graphics, "", GameCanvas.texts[13]);
    }
  }

  /**
   * Three standings pages by state: 24 race times, 25 race points, 26 championship totals, each
   * with a page footer.
   */
  public static void drawStandingsScreen(Graphics graphics) {
    drawMenuBackground(graphics);
    fonts[0].setPalette(1);
    fonts[0].drawText(graphics, (GameCanvas.texts[11] + " " + GameCanvas.texts[94]).toCharArray(), 120, fonts[0].height * 2, anchorCenter);
    fonts[0].setPalette(0);
    graphics.setClip(19, 60, 202, rowHeight);
    graphics.drawImage(pngImages[16], 19, 60, anchorTopLeft);
    fontMenu.drawText(graphics, GameCanvas.texts[60].toCharArray(), 120, 60 + rowHeight / 2, anchorCenter);
    graphics.setClip(18, 60 + rowHeight - 1, 221, 2);
    graphics.setColor(16777215);
    graphics.drawLine(19, 60 + rowHeight, 220, 60 + rowHeight);
    graphics.setClip(19, 60 + rowHeight + 1, 202, rowHeight * 2);
    graphics.drawImage(pngImages[16], 19, 60 + rowHeight + 1, anchorTopLeft);
    graphics.setClip(18, 60 + rowHeight * 3 - 1, 221, 2);
    graphics.setColor(16777215);
    graphics.drawLine(19, 60 + rowHeight * 3, 220, 60 + rowHeight * 3);
    fonts[2].drawText(graphics, GameCanvas.texts[163].toCharArray(), 21, 60 + rowHeight * 3 - 2, 36);
    fonts[2].drawText(graphics, GameCanvas.texts[62].toCharArray(), 49, 60 + rowHeight * 3 - 2, 36);
    int y = 60 + rowHeight * 3 + fontMenu.height;
    switch(GameCanvas.state) {
    case 24:
      fonts[2].drawText(graphics, GameCanvas.texts[63].toCharArray(), 219, 60 + rowHeight * 3 - 2, 40);
      for(int row = 0; row < GameCanvas.results.length; ++row) {
        BitmapFont font;
        if(GameCanvas.results[row][0] == -1) {
          font = fontBold;
        } else {
          font = fonts[2];
        }

        fontMenu.drawText(graphics, ((row + 1) + ".").toCharArray(), 21, y, anchorTopLeft);
        font.drawText(graphics, GameCanvas.getDriverName(GameCanvas.results[row][0]).toCharArray(), 49, y, anchorTopLeft);
        font.drawText(graphics, formatLapTime(GameCanvas.results[row][1]).toCharArray(), 219, y, anchorTopRight);
        y += fonts[0].height * 2;
      }

      graphics.setClip(19, y, 202, rowHeight);
      graphics.drawImage(pngImages[16], 19, y, anchorTopLeft);
      fontMenu.drawText(graphics, (GameCanvas.texts[189] + " 1/3").toCharArray(), 120, y + rowHeight / 2, anchorCenter);
      drawSoftKeys(graphics, GameCanvas.texts[34], GameCanvas.texts[36]);
      return;
    case 25:
      fonts[2].drawText(graphics, GameCanvas.texts[57].toCharArray(), 219, 60 + rowHeight * 3 - 2, 40);
      for(int row = 0; row < GameCanvas.results.length; ++row) {
        BitmapFont font;
        if(GameCanvas.results[row][0] == -1) {
          font = fontBold;
        } else {
          font = fonts[2];
        }

        fontMenu.drawText(graphics, ((row + 1) + ".").toCharArray(), 21, y, anchorTopLeft);
        font.drawText(graphics, GameCanvas.getDriverName(GameCanvas.results[row][0]).toCharArray(), 49, y, anchorTopLeft);
        font.drawText(graphics, (GameCanvas.getPoints(row) + "").toCharArray(), 219, y, anchorTopRight);
        y += fonts[0].height * 2;
      }

      graphics.setClip(19, y, 202, rowHeight);
      graphics.drawImage(pngImages[16], 19, y, anchorTopLeft);
      fontMenu.drawText(graphics, (GameCanvas.texts[189] + " 2/3").toCharArray(), 120, y + rowHeight / 2, anchorCenter);
      drawSoftKeys(graphics, GameCanvas.texts[34], GameCanvas.texts[36]);
      return;
    case 26:
      int[] standings = GameCanvas.getStandings();
      fonts[2].drawText(graphics, GameCanvas.texts[57].toCharArray(), 219, 60 + rowHeight * 3 - 2, 40);
      // standings come in (driver, total points, points from this race) triples
      for(int entry = 0; entry < standings.length; entry += 3) {
        BitmapFont font;
        if(standings[entry] == -1) {
          font = fontBold;
        } else {
          font = fonts[2];
        }

        fontMenu.drawText(graphics, ((entry / 3 + 1) + ".").toCharArray(), 21, y, anchorTopLeft);
        font.drawText(graphics, GameCanvas.getDriverName(standings[entry]).toCharArray(), 49, y, anchorTopLeft);
        // Each row shows points before this race, the gain and the new total; e.g. the triple (-1,
        // 45, 20) prints 25 (+20) 45 in bold.
        font.drawText(graphics, ((standings[entry + 1] - standings[entry + 2]) + " (+" + standings[entry + 2] + ")" + " " + standings[entry + 1]).toCharArray(), 219, y, anchorTopRight);
        y += fonts[0].height * 2;
      }

      graphics.setClip(19, y, 202, rowHeight);
      graphics.drawImage(pngImages[16], 19, y, anchorTopLeft);
      fontMenu.drawText(graphics, (GameCanvas.texts[189] + " 3/3").toCharArray(), 120, y + rowHeight / 2, anchorCenter);
      drawSoftKeys(graphics, GameCanvas.texts[34], "");
      break;
    default:
      break;
    }
  }

  /**
   * Garage: money, three upgrade bars, the next level for the tab in focus and the bike picture.
   */
  public static void drawGarageScreen(Graphics graphics) {
    drawMenuBackground(graphics);
    fonts[0].drawText(graphics, GameCanvas.texts[39].toCharArray(), 120, fonts[0].height * 2, anchorCenter);
    fonts[2].drawText(graphics, GameCanvas.texts[66].toCharArray(), 60, 40 + fonts[2].height, anchorCenter);
    fontMenu.drawText(graphics, (GameCanvas.money + "").toCharArray(), 60, 40 + fonts[0].height * 2, anchorCenter);
    setFullClip(graphics);
    // Highlight strip at y = 320 * (2 + tabIndex) / 8 - 4, i.e. 76, 116 or 156 for tabs 0 to 2.
    graphics.setClip(20, 320 * (2 + tabIndex) / 8 - 4, 100, 100);
    graphics.drawImage(pngImages[16], 20, 320 * (2 + tabIndex) / 8 - 4, anchorTopLeft);
    switch(tabIndex) {
    case 0:
      // Level plus bonus caps at 20; at the cap the arrow and next level give way to texts[170].
      if(GameCanvas.topStatLevel + GameCanvas.topStatBonus < 20) {
        graphics.drawImage(pngImages[24], 106, 320 * (2 + tabIndex) / 8 + fontBold.height * 3 / 2, anchorTopLeft);
        fonts[2].drawText(graphics, GameCanvas.texts[161].toCharArray(), 60, 200 + fonts[2].height, anchorCenter);
        fontMenu.drawText(graphics, (GameCanvas.topStatLevel + GameCanvas.topStatBonus + 1 + "").toCharArray(), 60, 200 + fonts[0].height * 2, anchorCenter);
        break;
      }
      fonts[2].drawText(graphics, GameCanvas.texts[170].toCharArray(), 20, 200 + fonts[2].height, anchorTopLeft);
      break;
    case 1:
      if(GameCanvas.middleStatLevel + GameCanvas.middleStatBonus < 20) {
        graphics.drawImage(pngImages[24], 106, 320 * (2 + tabIndex) / 8 + fontBold.height * 3 / 2, anchorTopLeft);
        fonts[2].drawText(graphics, GameCanvas.texts[161].toCharArray(), 60, 200 + fonts[2].height, anchorCenter);
        fontMenu.drawText(graphics, (GameCanvas.middleStatLevel + GameCanvas.middleStatBonus + 1 + "").toCharArray(), 60, 200 + fonts[0].height * 2, anchorCenter);
        break;
      }
      fonts[2].drawText(graphics, GameCanvas.texts[170].toCharArray(), 20, 200 + fonts[2].height, anchorTopLeft);
      break;
    case 2:
      if(GameCanvas.bottomStatLevel + GameCanvas.bottomStatBonus < 20) {
        graphics.drawImage(pngImages[24], 106, 320 * (2 + tabIndex) / 8 + fontBold.height * 3 / 2, anchorTopLeft);
        fonts[2].drawText(graphics, GameCanvas.texts[161].toCharArray(), 60, 200 + fonts[2].height, anchorCenter);
        fontMenu.drawText(graphics, (GameCanvas.bottomStatLevel + GameCanvas.bottomStatBonus + 1 + "").toCharArray(), 60, 200 + fonts[0].height * 2, anchorCenter);
        break;
      }
      fonts[2].drawText(graphics, GameCanvas.texts[170].toCharArray(), 20, 200 + fonts[2].height, anchorTopLeft);
      break;
    default:
      break;
    }

    fontMenu.drawText(graphics, GameCanvas.texts[194].toCharArray(), 24, 80, anchorTopLeft);
    fontMenu.drawText(graphics, GameCanvas.texts[23].toCharArray(), 24, 120, anchorTopLeft);
    fontMenu.drawText(graphics, GameCanvas.texts[58].toCharArray(), 24, 160, anchorTopLeft);
    graphics.setClip(24, 80 + fontBold.height * 3 / 2, 81, 11);
    graphics.setColor(16777215);
    graphics.drawRect(24, 80 + fontBold.height * 3 / 2, 80, 10);
    graphics.setColor(13828096);
    // Bar fill is 79 * level / 20 pixels inside the 80-pixel frame, e.g. level 10 fills 39 pixels.
    int topBar = 79 * (GameCanvas.topStatLevel + GameCanvas.topStatBonus) / 20;
    graphics.fillRect(25, 80 + fontBold.height * 3 / 2 + 1, topBar, 8);
    graphics.setClip(24, 120 + fontBold.height * 3 / 2, 81, 11);
    graphics.setColor(16777215);
    graphics.drawRect(24, 120 + fontBold.height * 3 / 2, 80, 10);
    graphics.setColor(13828096);
    int middleBar = 79 * (GameCanvas.middleStatLevel + GameCanvas.middleStatBonus) / 20;
    graphics.fillRect(25, 120 + fontBold.height * 3 / 2 + 1, middleBar, 8);
    graphics.setClip(24, 160 + fontBold.height * 3 / 2, 81, 11);
    graphics.setColor(16777215);
    graphics.drawRect(24, 160 + fontBold.height * 3 / 2, 80, 10);
    graphics.setColor(13828096);
    int bottomBar = 79 * (GameCanvas.bottomStatLevel + GameCanvas.bottomStatBonus) / 20;
    graphics.fillRect(25, 160 + fontBold.height * 3 / 2 + 1, bottomBar, 8);
    setFullClip(graphics);
    // VCENTER|RIGHT anchor with x 250 puts the bike picture's right edge 10 pixels past the screen
    // edge.
    graphics.drawImage(pngImages[17], 250, 160, 10);
    graphics.setClip(23, 239, 216, 3);
    graphics.setColor(16777215);
    graphics.drawLine(24, 240, 216, 240);
    fonts[2].drawText(graphics, GameCanvas.texts[97].toCharArray(), 120, 240 + fonts[2].height * 2, anchorCenter);
    fonts[2].drawText(graphics, GameCanvas.texts[98].toCharArray(), 120, 240 + fonts[2].height * 4, anchorCenter);
    graphics.setClip(23, 279, 216, 3);
    graphics.setColor(16777215);
    graphics.drawLine(24, 280, 216, 280);
    // The right soft key shows only while canBuyUpgrade is set.
    if(!GameCanvas.canBuyUpgrade) {
      drawSoftKeys(graphics, GameCanvas.texts[35], "");
      return;
    }
    drawSoftKeys(graphics, GameCanvas.texts[35], GameCanvas.texts[13]);
  }

  /**
   * Championship end: background, end image above two text lines, and a single soft key.
   */
  public static void drawChampionshipEnd(Graphics graphics) {
    graphics.drawImage(pngImages[3], 0, 0, anchorTopLeft);
    graphics.drawImage(pngImages[20], 0, 320 - pngImages[20].getHeight() - lineHeight * 2, anchorTopLeft);
    fonts[0].drawTextArea(graphics, (GameCanvas.texts[73] + " " + GameCanvas.texts[74]).toCharArray(), 2, 53, 236, lineHeight * 3, anchorCenter, 0, 3);
    drawSoftKeys(graphics, GameCanvas.texts[35], "");
  }

  /**
   * With 16-pixel tiles the buffer is 240 / 16 + 3 = 18 columns by 320 / 16 + 2 = 22 rows, 288 by
   * 352 pixels and 396 tiles, leaving spare tiles beyond the screen on each axis.
   */
  private static void initScrollBuffer() {
    bufferColumns = 240 / tileSize + 3;
    bufferRows = 320 / tileSize + 2;
    bufferWidth = (short)(bufferColumns * tileSize);
    bufferHeight = (short)(bufferRows * tileSize);
    bufferTileCount = (short)(bufferColumns * bufferRows);
    scrollBuffer = Image.createImage(bufferWidth, bufferHeight);
    redrawScrollBuffer();
  }

  private static void drawTile(Graphics graphics, short tile, int x, int y) {
    // Tile id to tileset cell: with 16 tiles per row, tile 37 comes from column 5, row 2, i.e.
    // pixel (80, 32).
    int sourceX = tile % tilesPerRow * tileSize;
    int sourceY = tile / tilesPerRow * tileSize;
    // Clip to the target cell, then draw the whole tileset shifted so the wanted cell lands inside
    // it.
    graphics.setClip(x, y, tileSize, tileSize);
    graphics.drawImage(pngImages[2], x - sourceX, y - sourceY, anchorTopLeft);
  }

  /**
   * Draws an object's shadow frame (LQA 5) and then the object (LQA 4), shifted up-left by one
   * tile; frame -1 draws nothing.
   */
  private static void drawObject(Graphics graphics, short frame, int x, int y) {
    if(frame != -1) {
      graphics.setClip(x, y, viewWidth, viewWidth);
      lqaResources[5].drawFrame(graphics, frame, x - tileSize, y - tileSize);
      lqaResources[4].drawFrame(graphics, frame, x - tileSize, y - tileSize);
    }
  }

  /**
   * Copies the ring buffer to the screen in four clipped pieces so logical column 0, stored at
   * bufferOffsetX, lands at the left.
   */
  private static void drawScrollingBackground(Graphics graphics) {
    int leftWidth = bufferWidth - bufferOffsetX;
    int topHeight = bufferHeight - bufferOffsetY;
    // Shift is the camera's remainder within a tile plus tileSize - 1, so 15 to 30 pixels for
    // non-negative camera values.
    int fineX = cameraX % tileSize + tileSize - 1;
    int fineY = cameraY % tileSize + tileSize - 1;
    // the buffer wraps around, so it is drawn as four quadrants
    graphics.setClip(0 - fineX, 0 - fineY, leftWidth, topHeight);
    graphics.drawImage(scrollBuffer, -bufferOffsetX - fineX, -bufferOffsetY - fineY, anchorTopLeft);
    graphics.setClip(leftWidth - fineX, 0 - fineY, bufferOffsetX, topHeight);
    graphics.drawImage(scrollBuffer, leftWidth - fineX, -bufferOffsetY - fineY, anchorTopLeft);
    graphics.setClip(0 - fineX, topHeight - fineY, leftWidth, bufferOffsetY);
    graphics.drawImage(scrollBuffer, -bufferOffsetX - fineX, topHeight - fineY, anchorTopLeft);
    graphics.setClip(leftWidth - fineX, topHeight - fineY, bufferOffsetX, bufferOffsetY);
    graphics.drawImage(scrollBuffer, leftWidth - fineX, topHeight - fineY, anchorTopLeft);
  }

  /**
   * Repaints every buffer tile from the map around the camera and puts both wrap offsets at half
   * the buffer size.
   */
  public static void redrawScrollBuffer() {
    Graphics graphics = scrollBuffer.getGraphics();
    int fineX = cameraX % tileSize;
    int fineY = cameraY % tileSize;
    // With the offset at exactly half the buffer, adding or subtracting it gives the same wrapped
    // position, which the four branches below rely on.
    bufferOffsetX = bufferWidth / 2;
    bufferOffsetY = bufferHeight / 2;

    for(short tile = 0; tile < bufferTileCount; ++tile) {
      int tileX = tile % bufferColumns * tileSize;
      int tileY = tile / bufferColumns * tileSize;
      // Logical tile (tileX, tileY) goes to its position shifted by the offsets, wrapped into the
      // buffer; e.g. tileX 160 with offset 144 lands at column pixel 16.
      if(tileX < bufferOffsetX && tileY < bufferOffsetY) {
        drawTile(graphics, getTileAt(cameraX - fineX + tileX, cameraY - fineY + tileY), bufferOffsetX + tileX, bufferOffsetY + tileY);
      } else if(tileX >= bufferOffsetX && tileY < bufferOffsetY) {
        drawTile(graphics, getTileAt(cameraX - fineX + tileX, cameraY - fineY + tileY), tileX - bufferOffsetX, bufferOffsetY + tileY);
      } else if(tileX < bufferOffsetX && tileY >= bufferOffsetY) {
        drawTile(graphics, getTileAt(cameraX - fineX + tileX, cameraY - fineY + tileY), bufferOffsetX + tileX, tileY - bufferOffsetY);
      } else {
        drawTile(graphics, getTileAt(cameraX - fineX + tileX, cameraY - fineY + tileY), tileX - bufferOffsetX, tileY - bufferOffsetY);
      }
    }
  }

  /**
   * Adds one world column on the right: it is written into the physical column holding the oldest
   * left column, and the wrap offset then moves past it.
   */
  public static void scrollBufferRight() {
    Graphics graphics = scrollBuffer.getGraphics();
    ++tileOffsetX;
    int column = bufferOffsetX;

    for(short row = 0; row < bufferRows; ++row) {
      int rowY = row * tileSize;
      // The new column's world x is the last logical column after tileOffsetX has moved on by one.
      int worldX = (tileOffsetX + bufferColumns - 1) * tileSize;
      int worldY = (tileOffsetY + row) * tileSize;
      // Rows are written at rowY + bufferOffsetY, wrapping to the top once they pass the buffer
      // bottom.
      if(rowY < bufferHeight - bufferOffsetY) {
        drawTile(graphics, getTileAt(worldX, worldY), column, rowY + bufferOffsetY);
      } else {
        drawTile(graphics, getTileAt(worldX, worldY), column, rowY - (bufferHeight - bufferOffsetY));
      }
    }

    bufferOffsetX += tileSize;
    // Wrap back to column 0 after the last physical column.
    if(bufferOffsetX >= bufferColumns * tileSize) {
      bufferOffsetX = 0;
    }
  }

  /**
   * Reverse of scrollBufferRight: the offset steps back first, so the column about to be
   * overwritten is the one that held the rightmost tiles.
   */
  public static void scrollBufferLeft() {
    Graphics graphics = scrollBuffer.getGraphics();
    bufferOffsetX -= tileSize;
    if(bufferOffsetX < 0) {
      bufferOffsetX = (bufferColumns - 1) * tileSize;
    }

    --tileOffsetX;
    int column = bufferOffsetX;

    for(short row = 0; row < bufferRows; ++row) {
      int rowY = row * tileSize;
      int worldX = tileOffsetX * tileSize;
      int worldY = (tileOffsetY + row) * tileSize;
      graphics.setColor(16776960);
      if(rowY < bufferHeight - bufferOffsetY) {
        drawTile(graphics, getTileAt(worldX, worldY), column, rowY + bufferOffsetY);
      } else {
        drawTile(graphics, getTileAt(worldX, worldY), column, rowY - (bufferHeight - bufferOffsetY));
      }
    }
  }

  /**
   * Adds one row on top; the offset steps back first and the new top row is written there.
   */
  public static void scrollBufferUp() {
    Graphics graphics = scrollBuffer.getGraphics();
    bufferOffsetY -= tileSize;
    if(bufferOffsetY < 0) {
      bufferOffsetY = (bufferRows - 1) * tileSize;
    }

    --tileOffsetY;
    int row = bufferOffsetY;

    for(short column = 0; column < bufferColumns; ++column) {
      int columnX = column * tileSize;
      int worldX = (tileOffsetX + column) * tileSize;
      int worldY = tileOffsetY * tileSize;
      if(columnX < bufferWidth - bufferOffsetX) {
        drawTile(graphics, getTileAt(worldX, worldY), columnX + bufferOffsetX, row);
      } else {
        drawTile(graphics, getTileAt(worldX, worldY), columnX - (bufferWidth - bufferOffsetX), row);
      }
    }
  }

  /**
   * Adds one row at the bottom, written into the oldest top row before the offset and tileOffsetY
   * advance, mirroring scrollBufferRight.
   */
  public static void scrollBufferDown() {
    Graphics graphics = scrollBuffer.getGraphics();
    int row = bufferOffsetY;

    for(short column = 0; column < bufferColumns; ++column) {
      int columnX = column * tileSize;
      int worldX = (tileOffsetX + column) * tileSize;
      // Row index tileOffsetY + bufferRows is the last logical row once tileOffsetY has moved on
      // by one.
      int worldY = (tileOffsetY + bufferRows) * tileSize;
      if(columnX < bufferWidth - bufferOffsetX) {
        drawTile(graphics, getTileAt(worldX, worldY), columnX + bufferOffsetX, row);
      } else {
        drawTile(graphics, getTileAt(worldX, worldY), columnX - (bufferWidth - bufferOffsetX), row);
      }
    }

    bufferOffsetY += tileSize;
    if(bufferOffsetY >= bufferRows * tileSize) {
      bufferOffsetY = 0;
    }

    ++tileOffsetY;
  }

  /**
   * Copies the objects between firstObjectIndex and lastObjectIndex that lie within viewMargin of
   * the screen along one axis into visibleObjects, then marks the unused triples with y = -1.
   */
  private static void collectVisibleObjects() {
    int count = 0;
    // object entries are stored as (frame, x, y) triples
    if(scrollMode == 1) {
      for(int index = firstObjectIndex; index <= lastObjectIndex; index += stride) {
        // Kept when y lies strictly between 500 pixels above the screen top and 500 below its
        // bottom edge.
        if(objectData[index + yIndex] > cameraY - viewMargin && objectData[index + yIndex] < cameraY + 320 + viewMargin) {
          try {
            visibleObjects[count + frameIndex] = objectData[index + frameIndex];
            visibleObjects[count + xIndex] = objectData[index + xIndex];
            visibleObjects[count + yIndex] = objectData[index + yIndex];
            count += stride;
          } catch(Exception e) {
            GameCanvas.setState(68, GameCanvas.previousState);
          }
        }
      }
    } else {
      for(int index = firstObjectIndex; index <= lastObjectIndex; index += stride) {
        if(objectData[index + xIndex] > cameraX - viewMargin && objectData[index + xIndex] < cameraX + 240 + viewMargin) {
          try {
            visibleObjects[count + frameIndex] = objectData[index + frameIndex];
            visibleObjects[count + xIndex] = objectData[index + xIndex];
            visibleObjects[count + yIndex] = objectData[index + yIndex];
            count += stride;
          } catch(Exception e) {
            GameCanvas.setState(68, GameCanvas.previousState);
          }
        }
      }
    }

    // Stop markers: every remaining triple gets y = -1, which drawObjects skips.
    for(int index = count; index < visibleObjects.length - 1; index += stride) {
      visibleObjects[index + yIndex] = -1;
    }
  }

  /**
   * Refreshes visibleObjects for the current camera: finds the index range with
   * GameCanvas.findIndex, widened by viewWidth on both sides, copies those triples and sorts them
   * by y.
   */
  public static void updateVisibleObjects() {
    if(scrollMode == 1) {
      lastObjectIndex = GameCanvas.findIndex(objectData, xIndex, stride, cameraX - viewWidth);
      firstObjectIndex = GameCanvas.findIndex(objectData, xIndex, stride, cameraX + 240 + viewWidth);
    } else {
      lastObjectIndex = GameCanvas.findIndex(objectData, yIndex, stride, cameraY - viewWidth);
      firstObjectIndex = GameCanvas.findIndex(objectData, yIndex, stride, cameraY + 320 + viewWidth);
    }

    collectVisibleObjects();
    // Sorts the triples by their y slot so the drawing order in drawObjects follows y.
    visibleObjects = GameCanvas.sortByKey(visibleObjects, yIndex, stride, yIndex, visibleObjects.length - 1);
  }

  /**
   * Draws flat objects first, then walks the tall ones and inserts the player and each rival just
   * before the first tall object in the walk whose y lies below that bike. Bikes not placed this
   * way are drawn last, over everything.
   */
  private static void drawObjects(Graphics graphics) {
    boolean playerDrawn = false;
    boolean[] rivalDrawn = new boolean[GameCanvas.rivalCount];

    for(int rival = 0; rival < GameCanvas.rivalCount; ++rival) {
      rivalDrawn[rival] = false;
    }

    for(int index = visibleObjects.length - stride; index >= 0; index -= stride) {
      if(visibleObjects[index + yIndex] != -1 && !RaceResults.isTallObject(visibleObjects[index])) {
        drawObject(graphics, visibleObjects[index + frameIndex], visibleObjects[index + xIndex] - cameraX, visibleObjects[index + yIndex] - cameraY);
      }
    }

    // tall objects are interleaved with the bikes by their y position
    for(int index = visibleObjects.length - stride; index >= 0; index -= stride) {
      if(visibleObjects[index + yIndex] != -1 && RaceResults.isTallObject(visibleObjects[index])) {
        // Player's world y is screenY + cameraY; a crashed player is left for the final pass.
        if(!GameCanvas.player.crashed && !playerDrawn && GameCanvas.player.screenY + cameraY < visibleObjects[index + yIndex]) {
          GameCanvas.player.draw(graphics);
          playerDrawn = true;
        }

        for(int rival = 0; rival < GameCanvas.rivalCount; ++rival) {
          if(!rivalDrawn[rival] && GameCanvas.rivals[rival].y < visibleObjects[index + yIndex]) {
            GameCanvas.rivals[rival].draw(graphics);
            rivalDrawn[rival] = true;
          }
        }

        drawObject(graphics, visibleObjects[index + frameIndex], visibleObjects[index + xIndex] - cameraX, visibleObjects[index + yIndex] - cameraY);
      }
    }

    if(!playerDrawn) {
      GameCanvas.player.draw(graphics);
    }

    for(int rival = 0; rival < GameCanvas.rivalCount; ++rival) {
      if(!rivalDrawn[rival]) {
        GameCanvas.rivals[rival].draw(graphics);
      }
    }
  }

  /**
   * Tile id at world pixel (x, y): finds the block list entry near the point along the scroll
   * axis, walks back over blocks within one block span that may still cover it, then lets
   * GameCanvas.findTileBlock choose the block. Returns noTileValue when none matches.
   */
  public static short getTileAt(int x, int y) {
    int start;
    if(scrollMode == 1) {
      int found = GameCanvas.findIndex(tileCoords, xIndex, stride, x);
      int index;
      // Stepping back a triple at a time while the earlier block starts at or before x and reaches
      // within tileSpanX of it; the first block that fails ends the walk.
      for(index = found - stride; index >= 0 && tileCoords[index + xIndex] <= x && tileSpanX + tileCoords[index + xIndex] >= x; index -= stride) {
      }
      start = index + stride;
    } else {
      int found = GameCanvas.findIndex(tileCoords, yIndex, stride, y);
      int index;
      for(index = found - stride; index >= 0 && tileCoords[index + yIndex] <= y && tileSpanY + tileCoords[index + yIndex] >= y; index -= stride) {
      }
      start = index + stride;
    }

    int block = GameCanvas.findTileBlock(tileCoords, start, x, y);
    if(block != noIndex && block < tileCoords.length) {
      // Cell inside the block: for a block at (100, 200) with rows 23 tiles wide, point (150, 250)
      // is column 3, row 3, so entry 3 + 23 * 3 = 72.
      return (short)tileTypes[tileCoords[block]][(x - tileCoords[block + xIndex]) / tileSize + tileRowLengths[tileCoords[block]] * ((y - tileCoords[block + yIndex]) / tileSize)];
    }
    return noTileValue;
  }

  /**
   * Strict comparisons, so rectangles that only share an edge do not count: (0, 0, 10, 10) and
   * (10, 0, 5, 5) give false.
   */
  public static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
    if(y1 + height1 > y2 && y1 < y2 + height2 && x1 < x2 + width2 && x1 + width1 > x2) {
      return true;
    }
    return false;
  }

  public static void drawMenuScreen(Graphics graphics) {
    drawMenuBackground(graphics);
    drawMenuList(graphics, 30, logoHeight + 20);
  }

  /**
   * Championship hub: current track card with thumbnail, laps and weather, the menu list, and
   * money at the bottom.
   */
  public static void drawChampionshipMenu(Graphics graphics) {
    drawMenuBackground(graphics);
    fonts[0].drawText(graphics, (GameCanvas.texts[11] + " " + GameCanvas.texts[94]).toCharArray(), 120, fonts[0].height * 2, anchorCenter);
    graphics.setClip(18, 46, 204, 21);
    graphics.drawImage(pngImages[16], 18, 46, anchorTopLeft);
    String weather;
    if(GameCanvas.championshipTracks[GameCanvas.currentTrack][GameCanvas.weatherColumn] == 0) {
      weather = GameCanvas.texts[46];
    } else {
      weather = GameCanvas.texts[47];
    }

    fontMenu.drawText(graphics, (GameCanvas.texts[88] + " " + (GameCanvas.currentTrack + 1) + "/" + GameCanvas.championshipTracks.length + " : " + GameCanvas.optionNames[GameCanvas.locationOption][GameCanvas.currentTrack]).toCharArray(), 28, 56, 6);
    lqaResources[9].drawAnimation(graphics, GameCanvas.championshipTracks[GameCanvas.currentTrack][GameCanvas.mapColumn], GameCanvas.frameTime, 222 - thumbnailWidth, 71, true);
    fonts[2].drawText(graphics, (GameCanvas.texts[88] + " : " + GameCanvas.optionNames[GameCanvas.trackOption][GameCanvas.currentTrack]).toCharArray(), 28, 77, anchorTopLeft);
    fonts[2].drawText(graphics, (GameCanvas.texts[43] + " : " + GameCanvas.championshipTracks[GameCanvas.currentTrack][GameCanvas.lapsColumn]).toCharArray(), 28, 77 + fonts[2].height * 2, anchorTopLeft);
    fonts[2].drawText(graphics, (GameCanvas.texts[45] + ": " + weather).toCharArray(), 28, 77 + fonts[2].height * 4, anchorTopLeft);
    graphics.setClip(18, 124, 204, 21);
    graphics.drawImage(pngImages[16], 18, 124, anchorTopLeft);
    graphics.setClip(17, 144, 222, 146);
    graphics.setColor(16777215);
    graphics.drawLine(18, 145, 220, 145);
    // Root menu (id -1) shows texts[16] as its heading, submenus texts[38].
    if(GameCanvas.menu.id == -1) {
      fontMenu.drawText(graphics, GameCanvas.texts[16].toCharArray(), 28, 134, 6);
    } else {
      fontMenu.drawText(graphics, GameCanvas.texts[38].toCharArray(), 28, 134, 6);
    }

    int row = 0;
    visibleRowCount = maxVisibleRows;
    long now = System.currentTimeMillis();
    // Clamps visible rows to the item count, and clamps menuScrollOffset so the last page stays
    // full.
    if(GameCanvas.menu.size() < visibleRowCount) {
      visibleRowCount = GameCanvas.menu.size();
    }

    if(GameCanvas.menu.size() - menuScrollOffset < visibleRowCount) {
      menuScrollOffset = GameCanvas.menu.size() - visibleRowCount;
    }

    // Rows advance by the cursor frame height minus font spacing, starting two lines below the
    // heading bar.
    for(int item = menuScrollOffset; item < menuScrollOffset + visibleRowCount; ++item) {
      int itemY = 134 + row * (lqaResources[6].getFrameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5;
      if(GameCanvas.menu.selectedIndex == item) {
        if(now - GameCanvas.selectionTime < 350L) {
          lqaResources[6].drawAnimation(graphics, 1, now - GameCanvas.selectionTime, 13, itemY - fonts[0].height / 2, false);
        } else {
          lqaResources[6].drawAnimation(graphics, 0, GameCanvas.frameTime, 13, itemY - fonts[0].height / 2, true);
        }
      }

      fonts[0].drawText(graphics, GameCanvas.texts[GameCanvas.menu.getItem(item).id].toCharArray(), 18, itemY, anchorTopLeft);
      ++row;
    }

    graphics.setClip(17, 248, 222, 250);
    graphics.setColor(16777215);
    graphics.drawLine(18, 249, 220, 249);
    fonts[2].drawText(graphics, (GameCanvas.texts[66] + " : " + GameCanvas.money).toCharArray(), 120, 259, anchorCenter);
    // Opening submenu 38 without a saved game asks GameCanvas to show a popup from inside this
    // draw call.
    if(GameCanvas.menu.id == 38 && !GameCanvas.hasSavedGame) {
      GameCanvas.showPopup(GameCanvas.texts[102], GameCanvas.texts[103], GameCanvas.state);
      return;
    }
    // A locked menu hides the left soft key.
    if(GameCanvas.menuLocked) {
      drawSoftKeys(graphics, "", GameCanvas.texts[13]);
      return;
    }
    drawSoftKeys(graphics, GameCanvas.texts[34], GameCanvas.texts[13]);
  }

  /**
   * Menu list at (x, y): heading, divider, visible items with the rollover cursor, the coin item,
   * volume bars, soft keys by state, then the scroll arrows.
   */
  private static void drawMenuList(Graphics graphics, int x, int y) {
    int row = 0;
    // The cursor is placed one capital M width left of the item text.
    int cursorWidth = fonts[0].charWidth('M');
    fonts[0].setPalette(1);
    if(GameCanvas.menu.id == -1) {
      if(GameCanvas.state == 5) {
        fonts[0].drawText(graphics, GameCanvas.texts[89].toCharArray(), x, y, anchorTopLeft);
      }
    } else {
      fonts[0].drawText(graphics, GameCanvas.texts[GameCanvas.menu.getParent().getTitleIndex()].toCharArray(), x, y, anchorTopLeft);
    }

    fonts[0].setPalette(0);
    graphics.setClip(30, y + lineHeight + 5, 210, y + lineHeight + 5);
    graphics.setColor(16777215);
    graphics.drawLine(30, y + lineHeight + 5, 210, y + lineHeight + 5);
    long now = System.currentTimeMillis();
    visibleRowCount = maxVisibleRows;
    if(GameCanvas.menu.size() < visibleRowCount) {
      visibleRowCount = GameCanvas.menu.size();
    }

    if(GameCanvas.menu.size() - menuScrollOffset < visibleRowCount) {
      menuScrollOffset = GameCanvas.menu.size() - visibleRowCount;
    }

    for(int item = menuScrollOffset; item < menuScrollOffset + visibleRowCount; ++item) {
      if(GameCanvas.menu.selectedIndex == item) {
        if(now - GameCanvas.selectionTime < 350L) {
          lqaResources[6].drawAnimation(graphics, 1, now - GameCanvas.selectionTime, x - cursorWidth, y + row * (lqaResources[6].getFrameHeight(0) - fonts[0].spacing) - fonts[0].height / 2 + lineHeight * 2 + 5, false);
        } else {
          lqaResources[6].drawAnimation(graphics, 0, GameCanvas.frameTime, x - cursorWidth, y + row * (lqaResources[6].getFrameHeight(0) - fonts[0].spacing) - fonts[0].height / 2 + lineHeight * 2 + 5, true);
        }
      }

      // Item id 21 gets the coin icon before it and its text drawn in palette 2.
      if(GameCanvas.menu.getItem(item).id == 21) {
        int iconY = y + row * (lqaResources[6].getFrameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 3;
        lqaResources[14].drawAnimation(graphics, 1, GameCanvas.frameTime, x + moneyIconWidth / 2, iconY + moneyIconHeight / 2, true);
        fonts[0].setPalette(2);
        fonts[0].drawText(graphics, GameCanvas.texts[GameCanvas.menu.getItem(item).id].toCharArray(), x + moneyIconWidth, y + row * (lqaResources[6].getFrameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5, anchorTopLeft);
        fonts[0].setPalette(0);
      } else if(SoundSettings.volumeSupported) {
        if(GameCanvas.menu.getItem(item).id != 8 && GameCanvas.menu.getItem(item).id != 9) {
          fonts[0].drawText(graphics, GameCanvas.texts[GameCanvas.menu.getItem(item).id].toCharArray(), x, y + row * (lqaResources[6].getFrameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5, anchorTopLeft);
        } else {
          // Volume bars start 40 pixels past the width of texts[9].
          int barX = fonts[0].textWidth(GameCanvas.texts[9].toCharArray()) + 40;
          int barY = y + row * (lqaResources[6].getFrameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5;
          // Arrows and bars show only when the parent menu is 8 or 9; the left arrow hides at
          // volume 0 and the right one at 100.
          if(GameCanvas.menu.getParent().id == 8 || GameCanvas.menu.getParent().id == 9) {
            if(GameCanvas.volume > 0) {
              drawArrow(graphics, 2, 10, y + row * (lqaResources[6].getFrameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5);
            }

            if(GameCanvas.volume < 100) {
              drawArrow(graphics, 3, 225, y + row * (lqaResources[6].getFrameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5);
            }

            graphics.setClip(barX, barY - lineHeight / 5, barX + 14, barY + lineHeight);
            graphics.setColor(16777215);
            // five bars of rising height, filled up to the current volume
            switch(GameCanvas.volume) {
            // Bar i stands at barX + 4i with its top at barY + (4 - i) * lineHeight / 5; e.g.
            // lineHeight 15 gives tops 12, 9, 6, 3 and 0. Volume / 20 bars are filled, the rest
            // outlined, and values off the 20 grid draw none.
            case 0:
              graphics.drawRect(barX, barY + 4 * lineHeight / 5, 2, lineHeight - 4 * lineHeight / 5 - 1);
              graphics.drawRect(barX + 4, barY + 3 * lineHeight / 5, 2, lineHeight - 3 * lineHeight / 5 - 1);
              graphics.drawRect(barX + 8, barY + 2 * lineHeight / 5, 2, lineHeight - 2 * lineHeight / 5 - 1);
              graphics.drawRect(barX + 12, barY + lineHeight / 5, 2, lineHeight - lineHeight / 5 - 1);
              graphics.drawRect(barX + 16, barY, 2, lineHeight - 1);
              break;
            case 20:
              graphics.fillRect(barX, barY + 4 * lineHeight / 5, 3, lineHeight - 4 * lineHeight / 5);
              graphics.drawRect(barX + 4, barY + 3 * lineHeight / 5, 2, lineHeight - 3 * lineHeight / 5 - 1);
              graphics.drawRect(barX + 8, barY + 2 * lineHeight / 5, 2, lineHeight - 2 * lineHeight / 5 - 1);
              graphics.drawRect(barX + 12, barY + lineHeight / 5, 2, lineHeight - lineHeight / 5 - 1);
              graphics.drawRect(barX + 16, barY, 2, lineHeight - 1);
              break;
            case 40:
              graphics.fillRect(barX, barY + 4 * lineHeight / 5, 3, lineHeight - 4 * lineHeight / 5);
              graphics.fillRect(barX + 4, barY + 3 * lineHeight / 5, 3, lineHeight - 3 * lineHeight / 5);
              graphics.drawRect(barX + 8, barY + 2 * lineHeight / 5, 2, lineHeight - 2 * lineHeight / 5 - 1);
              graphics.drawRect(barX + 12, barY + lineHeight / 5, 2, lineHeight - lineHeight / 5 - 1);
              graphics.drawRect(barX + 16, barY, 2, lineHeight - 1);
              break;
            case 60:
              graphics.fillRect(barX, barY + 4 * lineHeight / 5, 3, lineHeight - 4 * lineHeight / 5);
              graphics.fillRect(barX + 4, barY + 3 * lineHeight / 5, 3, lineHeight - 3 * lineHeight / 5);
              graphics.fillRect(barX + 8, barY + 2 * lineHeight / 5, 3, lineHeight - 2 * lineHeight / 5);
              graphics.drawRect(barX + 12, barY + lineHeight / 5, 2, lineHeight - lineHeight / 5 - 1);
              graphics.drawRect(barX + 16, barY, 2, lineHeight - 1);
              break;
            case 80:
              graphics.fillRect(barX, barY + 4 * lineHeight / 5, 3, lineHeight - 4 * lineHeight / 5);
              graphics.fillRect(barX + 4, barY + 3 * lineHeight / 5, 3, lineHeight - 3 * lineHeight / 5);
              graphics.fillRect(barX + 8, barY + 2 * lineHeight / 5, 3, lineHeight - 2 * lineHeight / 5);
              graphics.fillRect(barX + 12, barY + lineHeight / 5, 3, lineHeight - lineHeight / 5);
              graphics.drawRect(barX + 16, barY, 2, lineHeight - 1);
              break;
            case 100:
              graphics.fillRect(barX, barY + 4 * lineHeight / 5, 3, lineHeight - 4 * lineHeight / 5);
              graphics.fillRect(barX + 4, barY + 3 * lineHeight / 5, 3, lineHeight - 3 * lineHeight / 5);
              graphics.fillRect(barX + 8, barY + 2 * lineHeight / 5, 3, lineHeight - 2 * lineHeight / 5);
              graphics.fillRect(barX + 12, barY + lineHeight / 5, 3, lineHeight - lineHeight / 5);
              graphics.fillRect(barX + 16, barY, 3, lineHeight);
              break;
            default:
              break;
            }
          }

          fonts[0].drawText(graphics, GameCanvas.texts[GameCanvas.menu.getItem(item).id].toCharArray(), x, barY, anchorTopLeft);
        }
      } else {
        fonts[0].drawText(graphics, GameCanvas.texts[GameCanvas.menu.getItem(item).id].toCharArray(), x, y + row * (lqaResources[6].getFrameHeight(0) - fonts[0].spacing) + lineHeight * 2 + 5, anchorTopLeft);
      }

      ++row;
    }

    // State 16 shows only the back key; state 13 shows both keys, and the root menu in state 5
    // shows only the left one.
    if(GameCanvas.state == 16) {
      drawSoftKeys(graphics, "", GameCanvas.texts[13]);
    } else {
      if(GameCanvas.state == 13) {
        drawSoftKeys(graphics, GameCanvas.texts[59], GameCanvas.texts[13]);
      }

      if(GameCanvas.menu.id == -1) {
        if(GameCanvas.state == 5) {
          drawSoftKeys(graphics, GameCanvas.texts[59], "");
        }
      } else if(GameCanvas.texts[GameCanvas.menu.getParent().getTitleIndex()].equals("OPTIONS")) {
        drawSoftKeys(graphics, "SELECT", GameCanvas.texts[13]);
      } else {
        drawSoftKeys(graphics, GameCanvas.texts[59], GameCanvas.texts[13]);
      }
    }

    drawScrollArrows(graphics);
  }

  /**
   * Maps directions 0 to 3 onto arrow animations 2, 3, 0 and 1 of LQA 7; other directions draw
   * nothing.
   */
  private static void drawArrow(Graphics graphics, int direction, int x, int y) {
    switch(direction) {
    case 0:
      lqaResources[7].drawAnimation(graphics, 2, GameCanvas.frameTime, x, y, true);
      return;
    case 1:
      lqaResources[7].drawAnimation(graphics, 3, GameCanvas.frameTime, x, y, true);
      return;
    case 2:
      lqaResources[7].drawAnimation(graphics, 0, GameCanvas.frameTime, x, y, true);
      return;
    case 3:
      lqaResources[7].drawAnimation(graphics, 1, GameCanvas.frameTime, x, y, true);
      break;
    default:
      break;
    }
  }

  private static void drawScrollArrows(Graphics graphics) {
    // Up arrow when items are hidden above; down arrow when the last visible index is before the
    // last item.
    if(menuScrollOffset > 0) {
      drawArrow(graphics, 0, 5, logoHeight + lineHeight * 4);
    }

    if(menuScrollOffset + visibleRowCount - 1 < GameCanvas.menu.size() - 1) {
      drawArrow(graphics, 1, 5, 320 - lineHeight * 2);
    }
  }

  /**
   * Menu background with an overlay picked by state and championship mode, plus the logo outside
   * the states and mode listed in the second test.
   */
  private static void drawMenuBackground(Graphics graphics) {
    graphics.drawImage(pngImages[3], 0, 0, anchorTopLeft);
    if(GameCanvas.championshipMode && GameCanvas.state != 1 || GameCanvas.state == 20 || GameCanvas.state == 30 || GameCanvas.state == 31) {
      graphics.drawImage(pngImages[5], 0, 320, 36);
    } else if(GameCanvas.state == 32 || GameCanvas.state == 24 || GameCanvas.state == 25 || GameCanvas.state == 26 || GameCanvas.state == 14) {
      graphics.drawImage(pngImages[4], 0, 0, anchorTopLeft);
    }

    if(GameCanvas.state != 30 && GameCanvas.state != 31 && GameCanvas.state != 32 && !GameCanvas.championshipMode && GameCanvas.state != 14 && GameCanvas.state != 3 && GameCanvas.state != 1) {
      graphics.drawImage(pngImages[6], 120, 0, anchorTopCenter);
    }
  }

  /**
   * Splash: menu background with the splash image centred on it.
   */
  public static void drawSplash(Graphics graphics) {
    setFullClip(graphics);
    graphics.drawImage(pngImages[3], 0, 0, anchorTopLeft);
    graphics.drawImage(pngImages[0], 120, 160, anchorCenter);
  }

  /**
   * Loading screen: message (when the font is loaded) above a rounded progress bar.
   */
  public static void drawLoadingScreen(Graphics graphics) {
    setFullClip(graphics);
    drawMenuBackground(graphics);
    if(mainFont() != null) {
      mainFont().drawText(graphics, GameCanvas.texts[3].toCharArray(), 120, 253, anchorCenter);
    }

    setFullClip(graphics);
    graphics.setColor(16777215);
    graphics.drawRoundRect(46, 263, 147, barHeight + 3, 10, 10);
    // Fill width is loadProgress * 144 / loadTotal + 1, e.g. 3 of 12 gives 37 pixels; loadTotal
    // must be non-zero.
    graphics.fillRoundRect(47, 265, GameCanvas.loadProgress * 144 / GameCanvas.loadTotal + 1, barHeight, 5, 5);
  }

  /**
   * Shared yes/no question layout used by drawStartQuestion and drawQuitQuestion.
   */
  private static void drawQuestion(Graphics graphics, String question) {
    drawMenuBackground(graphics);
    fonts[0].drawText(graphics, question.toCharArray(), 120, 160, anchorCenter);
    drawSoftKeys(graphics, GameCanvas.texts[1], GameCanvas.texts[2]);
  }

  public static void drawCover(Graphics graphics) {
    setFullClip(graphics);
    graphics.drawImage(pngImages[1], 120, 160, anchorCenter);
  }

  /**
   * Race result table: elimination order, the player's laps in endurance, or times per finishing
   * place otherwise.
   */
  public static void drawRaceResultsTable(Graphics graphics) {
    setFullClip(graphics);
    drawMenuBackground(graphics);
    fonts[0].setPalette(1);
    fonts[0].drawText(graphics, GameCanvas.texts[12].toCharArray(), 120, fonts[0].height * 2, anchorCenter);
    fonts[0].setPalette(0);
    graphics.setClip(19, 60, 202, rowHeight);
    graphics.drawImage(pngImages[16], 19, 60, anchorTopLeft);
    fontMenu.drawText(graphics, GameCanvas.texts[60].toCharArray(), 120, 60 + rowHeight / 2, anchorCenter);
    graphics.setClip(18, 60 + rowHeight - 1, 221, 2);
    graphics.setColor(16777215);
    graphics.drawLine(19, 60 + rowHeight, 220, 60 + rowHeight);
    graphics.setClip(19, 60 + rowHeight + 1, 202, rowHeight * 2);
    graphics.drawImage(pngImages[16], 19, 60 + rowHeight + 1, anchorTopLeft);
    graphics.setClip(18, 60 + rowHeight * 3 - 1, 221, 2);
    graphics.setColor(16777215);
    graphics.drawLine(19, 60 + rowHeight * 3, 220, 60 + rowHeight * 3);
    fonts[2].drawText(graphics, GameCanvas.texts[163].toCharArray(), 21, 60 + rowHeight * 3 - 2, 36);
    fonts[2].drawText(graphics, GameCanvas.texts[62].toCharArray(), 49, 60 + rowHeight * 3 - 2, 36);
    if(!GameCanvas.eliminationMode && !GameCanvas.enduranceMode) {
      fonts[2].drawText(graphics, GameCanvas.texts[63].toCharArray(), 219, 60 + rowHeight * 3 - 2, 40);
    } else {
      fonts[2].drawText(graphics, GameCanvas.texts[43].toCharArray(), 219, 60 + rowHeight * 3 - 2, 40);
    }

    int y = 60 + rowHeight * 3 + fontMenu.height;
    // Elimination rows count down, so with 6 riders the first row shows 5 and the last shows 0.
    if(GameCanvas.eliminationMode) {
      int length = GameCanvas.eliminationOrder.length;
      for(int row = 0; row < length; ++row) {
        BitmapFont font;
        if(GameCanvas.eliminationOrder[row] == -1) {
          font = fontBold;
        } else {
          font = fonts[2];
        }

        fontMenu.drawText(graphics, ((row + 1) + ".").toCharArray(), 21, y, anchorTopLeft);
        font.drawText(graphics, GameCanvas.getDriverName(GameCanvas.eliminationOrder[row]).toCharArray(), 49, y, anchorTopLeft);
        font.drawText(graphics, ((length - row - 1) + "").toCharArray(), 219, y, anchorTopRight);
        y += fonts[0].height * 2;
      }
    } else if(GameCanvas.enduranceMode) {
      fontMenu.drawText(graphics, "1.".toCharArray(), 21, y, anchorTopLeft);
      fontBold.drawText(graphics, GameCanvas.getDriverName(-1).toCharArray(), 49, y, anchorTopLeft);
      fontBold.drawText(graphics, ((GameCanvas.player.lap - 1) + "").toCharArray(), 219, y, anchorTopRight);
    } else {
      for(int row = 0; row < GameCanvas.results.length; ++row) {
        BitmapFont font;
        if(GameCanvas.results[row][0] == -1) {
          font = fontBold;
        } else {
          font = fonts[2];
        }

        fontMenu.drawText(graphics, ((row + 1) + ".").toCharArray(), 21, y, anchorTopLeft);
        font.drawText(graphics, GameCanvas.getDriverName(GameCanvas.results[row][0]).toCharArray(), 49, y, anchorTopLeft);
        font.drawText(graphics, formatLapTime(GameCanvas.results[row][1]).toCharArray(), 219, y, anchorTopRight);
        y += fonts[0].height * 2;
      }
    }

    drawSoftKeys(graphics, GameCanvas.texts[34], "");
  }

  /**
   * Quick-race setup: race type, track thumbnail and names, laps, the next option (slot 3) and
   * weather, each under its caption.
   */
  public static void drawQuickRaceSetup(Graphics graphics) {
    setFullClip(graphics);
    drawMenuBackground(graphics);
    drawSetupSelector(graphics);
    fonts[0].drawText(graphics, GameCanvas.texts[96].toCharArray(), 120, fonts[0].height * 2, 1);
    fontBold.drawText(graphics, GameCanvas.texts[55].toCharArray(), 120, 48, 1);
    fonts[2].drawText(graphics, GameCanvas.optionNames[GameCanvas.raceTypeOption][GameCanvas.optionSelections[GameCanvas.raceTypeOption]].toCharArray(), 120, 60, 1);
    fontBold.drawText(graphics, GameCanvas.texts[85].toCharArray(), 120, 80, 1);
    graphics.setClip(120 - thumbnailWidth / 2, 86, thumbnailWidth, thumbnailHeight);
    lqaResources[9].drawAnimation(graphics, GameCanvas.optionSelections[GameCanvas.trackOption], GameCanvas.frameTime, 120 - thumbnailWidth / 2, 86, true);
    fonts[2].drawText(graphics, GameCanvas.optionNames[GameCanvas.locationOption][GameCanvas.optionSelections[GameCanvas.trackOption]].toCharArray(), 120, 150, 1);
    fonts[2].drawText(graphics, GameCanvas.optionNames[GameCanvas.trackOption][GameCanvas.optionSelections[GameCanvas.trackOption]].toCharArray(), 120, 162, 1);
    fontBold.drawText(graphics, GameCanvas.texts[43].toCharArray(), 120, 188, 1);
    // Race type 0 shows a lap count; any other type shows X in its place.
    if(GameCanvas.optionSelections[GameCanvas.raceTypeOption] == 0) {
      fonts[2].drawText(graphics, GameCanvas.optionNames[2][GameCanvas.optionSelections[2]].toCharArray(), 120, 200, 1);
    } else {
      fonts[2].drawText(graphics, "X".toCharArray(), 120, 200, 1);
    }

    fontBold.drawText(graphics, GameCanvas.texts[44].toCharArray(), 120, 230, 1);
    // Race type 1 shows X for option 3 instead of its value.
    if(GameCanvas.optionSelections[GameCanvas.raceTypeOption] == 1) {
      fonts[2].drawText(graphics, "X".toCharArray(), 120, 242, 1);
    } else {
      fonts[2].drawText(graphics, GameCanvas.optionNames[3][GameCanvas.optionSelections[3]].toCharArray(), 120, 242, 1);
    }

    fontBold.drawText(graphics, GameCanvas.texts[45].toCharArray(), 120, 272, 1);
    fonts[2].drawText(graphics, GameCanvas.optionNames[4][GameCanvas.optionSelections[4]].toCharArray(), 120, 284, 1);
    drawSoftKeys(graphics, GameCanvas.texts[34], GameCanvas.texts[13]);
  }

  /**
   * Quick-race bike choice: model and colour from options 5 and 6, with the same slide-in picture
   * as the championship screen but its own position field.
   */
  public static void drawBikeSelectScreen(Graphics graphics) {
    setFullClip(graphics);
    drawMenuBackground(graphics);
    drawSetupSelector(graphics);
    fonts[0].drawText(graphics, GameCanvas.texts[95].toCharArray(), 120, fonts[0].height * 2, 1);
    fontBold.drawText(graphics, GameCanvas.texts[51].toCharArray(), 120, 64, 1);
    fonts[2].drawText(graphics, GameCanvas.optionNames[5][GameCanvas.optionSelections[5]].toCharArray(), 120, 76, 1);
    fontBold.drawText(graphics, GameCanvas.texts[87].toCharArray(), 120, 112, 1);
    fonts[2].drawText(graphics, GameCanvas.optionNames[6][GameCanvas.optionSelections[6]].toCharArray(), 120, 124, 1);
    slideScrollX -= (slideScrollX - 120) / 6;
    setFullClip(graphics);
    graphics.drawImage(pngImages[19], slideScrollX, 213, anchorCenter);
    drawSoftKeys(graphics, GameCanvas.texts[34], GameCanvas.texts[13]);
  }

  private static void setFullClip(Graphics graphics) {
    graphics.setClip(0, 0, 240, 320);
  }

  /**
   * Ticks to minutes and seconds at 20 ticks per second, joined by a dot: 2500 ticks is 125
   * seconds, giving 02.05. Negative input gives 00.00.
   */
  private static String formatTime(int ticks) {
    if(ticks < 0) {
      return "00.00";
    }
    int seconds = ticks / 20 % 60;
    int minutes = ticks / 20 / 60;
    String minuteText;
    if(minutes < 10 && minutes >= 0) {
      minuteText = "0" + minutes;
    } else {
      minuteText = "" + minutes;
    }

    String secondText;
    if(seconds < 10 && seconds >= 0) {
      secondText = "0" + seconds;
    } else {
      secondText = "" + seconds;
    }

    return "" + minuteText + "." + secondText;
  }

  public static String formatSecondsTenths(int ticks) {
    if(ticks < 0) {
      return "00.00";
    }
    // Remainder ticks 0 to 19 times 3 / 10 give a single digit from 0 to 5; e.g. 430 ticks gives
    // 21 seconds and digit 3, so 21.3.
    int tenths = ticks % 20 * 3 / 10;
    int seconds = ticks / 20 % 60;
    String secondText;
    if(seconds < 10 && seconds >= 0) {
      secondText = "0" + seconds;
    } else {
      secondText = "" + seconds;
    }

    String tenthText = "" + tenths;
    return secondText + "." + tenthText;
  }

  public static String formatLapTime(int ticks) {
    if(ticks < 0) {
      return "00.00";
    }
    // Same digit as formatSecondsTenths; e.g. 1234 ticks is 61 seconds and remainder 14, giving
    // 01:01.4.
    int tenths = ticks % 20 * 3 / 10;
    int seconds = ticks / 20 % 60;
    int minutes = ticks / 20 / 60;
    String minuteText;
    if(minutes < 10 && minutes >= 0) {
      minuteText = "0" + minutes;
    } else {
      minuteText = "" + minutes;
    }

    String secondText;
    if(seconds < 10 && seconds >= 0) {
      secondText = "0" + seconds;
    } else {
      secondText = "" + seconds;
    }

    String tenthText = "" + tenths;
    return minuteText + ":" + secondText + "." + tenthText;
  }

  public static int getObjectWidth(short frame) {
    return lqaResources[4].getBoxWidth(frame);
  }

  /**
   * Box height plus the box offset from LQA 4, the object sprite set.
   */
  public static int getObjectHeight(short frame) {
    return lqaResources[4].getBoxHeight(frame) + lqaResources[4].getBoxOffset(frame);
  }

  /**
   * Highlight and arrows for the selected quick-race option. Half width grows with the text: 8
   * characters in a 9-pixel font give 8 * 9 / 3 + 10 = 34. Option 1 (the thumbnail) uses a fixed
   * 60 and no strip.
   */
  private static void drawSetupSelector(Graphics graphics) {
    int rowY = 0;
    int halfWidth = GameCanvas.optionNames[GameCanvas.selectedOption][GameCanvas.optionSelections[GameCanvas.selectedOption]].toCharArray().length * fonts[2].height / 3 + 10;
    switch(GameCanvas.selectedOption) {
    case 0:
      rowY = 60;
      break;
    case 1:
      rowY = 92 + thumbnailHeight / 2 - 5;
      halfWidth = 60;
      break;
    case 2:
      rowY = 200;
      break;
    case 3:
      rowY = 242;
      break;
    case 4:
      rowY = 284;
      break;
    case 5:
      rowY = 76;
      break;
    case 6:
      rowY = 124;
      break;
    default:
      break;
    }

    if(GameCanvas.selectedOption != 1) {
      graphics.setClip(120 - halfWidth, rowY - 1 - 6, halfWidth * 2, 10);
      graphics.drawImage(pngImages[16], 120, rowY - 1 - 6, anchorTopCenter);
    }

    // No arrows for options that show X: option 2 unless race type is 0, and option 3 when race
    // type is 1.
    if((GameCanvas.optionSelections[GameCanvas.raceTypeOption] == 0 || GameCanvas.selectedOption != 2) && (GameCanvas.optionSelections[GameCanvas.raceTypeOption] != 1 || GameCanvas.selectedOption != 3)) {
      // Left arrow unless at the first choice, right arrow unless at the last.
      if(GameCanvas.optionSelections[GameCanvas.selectedOption] != 0) {
        lqaResources[7].drawAnimation(graphics, 0, System.currentTimeMillis(), 120 - halfWidth - arrowWidth / 2, rowY - 1 - 6, true);
      }

      if(GameCanvas.optionSelections[GameCanvas.selectedOption] < GameCanvas.optionNames[GameCanvas.selectedOption].length - 1) {
        lqaResources[7].drawAnimation(graphics, 1, System.currentTimeMillis(), 120 + halfWidth, rowY - 1 - 6, true);
      }
    }
  }

  /**
   * Same highlight and arrows for the two bike options, reading optionNames at selectedBikeOption
   * + bikeOptionBase + 1.
   */
  private static void drawBikeSelector(Graphics graphics) {
    int rowY = 0;
    int halfWidth = GameCanvas.optionNames[GameCanvas.selectedBikeOption + GameCanvas.bikeOptionBase + 1][GameCanvas.bikeSelections[GameCanvas.selectedBikeOption]].toCharArray().length * fonts[2].height / 3 + 10;
    switch(GameCanvas.selectedBikeOption) {
    case 0:
      rowY = 76;
      break;
    case 1:
      rowY = 124;
      break;
    default:
      break;
    }

    graphics.setClip(120 - halfWidth, rowY - 1 - 6, halfWidth * 2, 10);
    graphics.drawImage(pngImages[16], 120, rowY - 1 - 6, anchorTopCenter);
    if(GameCanvas.bikeSelections[GameCanvas.selectedBikeOption] != 0) {
      lqaResources[7].drawAnimation(graphics, 0, System.currentTimeMillis(), 120 - halfWidth - arrowWidth / 2, rowY - 1 - 6, true);
    }

    if(GameCanvas.bikeSelections[GameCanvas.selectedBikeOption] < GameCanvas.optionNames[GameCanvas.selectedBikeOption + GameCanvas.bikeOptionBase + 1].length - 1) {
      lqaResources[7].drawAnimation(graphics, 1, System.currentTimeMillis(), 120 + halfWidth, rowY - 1 - 6, true);
    }
  }

  /**
   * Nine-slice frame from trophyPopup.png with 8-pixel corners and 20-pixel repeats; the offsets
   * imply a 36-pixel image, 8 + 20 + 8, drawn so each clip shows the matching part.
   */
  public static void drawTrophyFrame(Graphics graphics, int x, int y, int width, int height) {
    graphics.setClip(x, y, 8, 8);
    graphics.drawImage(pngImages[22], x, y, anchorTopLeft);
    graphics.setClip(x + width - 8, y, 8, 8);
    graphics.drawImage(pngImages[22], x + width - 36, y, anchorTopLeft);
    graphics.setClip(x, y + height - 8, 8, 8);
    graphics.drawImage(pngImages[22], x, y + height - 36, anchorTopLeft);
    graphics.setClip(x + width - 8, y + height - 8, 8, 8);
    graphics.drawImage(pngImages[22], x + width - 36, y + height - 36, anchorTopLeft);

    // The <= bound adds one more cell than whole 20-pixel steps fit, and Math.min trims it to the
    // remaining width.
    for(int col = 0; col <= (width - 16) / 20; ++col) {
      graphics.setClip(x + 8 + col * 20, y, Math.min(width - 16 - col * 20, 20), 8);
      graphics.drawImage(pngImages[22], x + col * 20, y, anchorTopLeft);
      graphics.setClip(x + 8 + col * 20, y + height - 8, Math.min(width - 16 - col * 20, 20), 8);
      graphics.drawImage(pngImages[22], x + col * 20, y + height, 36);
    }

    for(int row = 0; row <= (height - 16) / 20; ++row) {
      graphics.setClip(x, y + 8 + row * 20, 8, Math.min(height - 16 - row * 20, 20));
      graphics.drawImage(pngImages[22], x, y + row * 20, anchorTopLeft);
      graphics.setClip(x + width - 8, y + 8 + row * 20, 8, Math.min(height - 16 - row * 20, 20));
      graphics.drawImage(pngImages[22], x + width, y + row * 20, anchorTopRight);
    }

    for(int col = 0; col <= (width - 16) / 20; ++col) {
      for(int row = 0; row <= (height - 16) / 20; ++row) {
        graphics.setClip(x + 8 + col * 20, y + 8 + row * 20, Math.min(width - 16 - col * 20, 20), Math.min(height - 16 - row * 20, 20));
        graphics.drawImage(pngImages[22], x + col * 20, y + row * 20, anchorTopLeft);
      }
    }
  }

  /**
   * Rotation notice sized to the canvas' real dimensions rather than the 240 by 320 layout, with
   * text and font fallbacks like the pause screen.
   */
  public static void drawRotateScreen(Graphics graphics) {
    setFullClip(graphics);
    graphics.setClip(0, 0, game.getWidth(), game.getHeight());
    graphics.setColor(0);
    graphics.fillRect(0, 0, game.getWidth(), game.getHeight());
    String detail = "";
    String message;
    if(GameCanvas.texts != null) {
      message = GameCanvas.texts[197];
    } else {
      message = "PLEASE RETURN TO PORTRAIT POSITION";
      detail = "TO CONTINUE PLAYING";
    }

    if(fonts[0] == null) {
      graphics.setColor(16777215);
      graphics.drawString(message, game.getWidth() / 2, game.getHeight() / 3, 33);
      graphics.drawString(detail, game.getWidth() / 2, game.getHeight() / 3, anchorTopCenter);
      return;
    }
    fonts[0].drawTextBlock(graphics, message.toCharArray(), game.getWidth() / 10, game.getHeight() / 8, 8 * game.getWidth() / 10, 3 * game.getHeight() / 4, anchorCenter);
  }
}
