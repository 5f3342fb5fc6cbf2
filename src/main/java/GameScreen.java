/*
 * Runs one playthrough of a room-by-room action game on a MIDP canvas. The constructor reads room,
 * layout, item and guardian tables from the R.dat resource, builds per-room lookup tables, and
 * then either restores a saved game through SaveCodec or enters the start room. A thread started
 * by start or startPaused calls update about every 50 ms. Each frame moves the player, shots,
 * enemies and guardians held in eight actor slots, rebuilds the 8 by 6 cell grid when the room
 * changes, and draws into a 96 by 65 off-screen image that onPaint copies, centred, onto the
 * canvas. Game over, credits and statistics screens are further states of the same loop, which
 * ends by stopping the thread and calling the Castle object.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The same object holds all game state and is the body of its game thread; the key handlers only
 * change inputMask, fireRequested and the paused flag, and the thread reads them on its next
 * frame.
 */
public class GameScreen implements Runnable, GameControl {
  private static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  /**
   * Cached font heights; drawCredits uses the small one as its line spacing.
   */
  private static int smallFontHeight = smallFont.getHeight();
  private static int largeFontHeight = largeFont.getHeight();
  /**
   * Indexed by areaId, which is the first byte of a room record; areaColors is the parallel title
   * colour for each name.
   */
  private static final String[] areaNames = {"Cellar", "Dungeons", "Castle", "Gardens", "North Tower", "South Tower", "Watch Tower"};
  private static final int[] areaColors = {0xff00ff, 0xff0000, 0x0088ff, 0x00ff00, 0x00ffff, 0x00ffff, 0x00ffff};
  /**
   * One colour per credits line, indexed by line number; the credits string has 27 '#'-terminated
   * lines, so both lengths must change together.
   */
  private static final int[] textColors = {0xff0000, 0xffff00, 0xffff00, 0xffff00, 0xffff00, 0xffff00, 0xff0000, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00, 0x00ff00};
  /**
   * '#' ends each line, so "##" gives an empty line; text after the last '#' is never drawn.
   */
  private static final String credits = "Castle Phraktus##This has#been a#demonstration#of#Castle Phraktus##You've seen just#a few of the#locations.#In the full#version, there#are over 120#locations for#you to visit.##Along the way,#you'll find food,#you'll collect#treasure, and#with a bit#of luck,#you'll find#new weapons#to kill the#guardians.#";
  private static RecordStore saveStore =  null;
  private Castle castle;
  private Canvas canvas;
  private GameListener listener;
  /**
   * The run loop continues only while this field still holds the thread running it, so setting it
   * to null or to a new thread ends the old loop.
   */
  private volatile Thread thread = null;
  private boolean started = false;
  private volatile boolean paused = false;
  private boolean gameOver = false;
  private boolean scrolling = false;
  private boolean newHighScore = false;
  /**
   * gameOverTimer, creditsOffset and introTimer all count frames of the game thread.
   */
  private int gameOverTimer = 0;
  private int creditsOffset = 0;
  private int introTimer = 0;
  /**
   * Top-left corner of the 96x65 view on the canvas; for a 128-pixel-wide canvas originX is (128 -
   * 96) / 2 = 16.
   */
  private int originX, originY;
  private Random random = new Random();
  // Graphics
  private Image buffer;
  private Graphics bufferGraphics;
  /**
   * dirtyFlags bits: 1 score, 2 health bar, 4 or 0x10 treasure icons, 8 lives; on the game over
   * screens any non-zero value means "draw the page once".
   */
  private int viewWidth, viewHeight, dirtyFlags;
  private Image[] tileImages;
  /**
   * For each of the 80 tile numbers: the image that holds it, and the pixel offset of its 10x9
   * cell inside that image.
   */
  private byte[] tileIndex;
  private byte[] tileOffsetX;
  private byte[] tileOffsetY;
  /**
   * One flag byte per tile number: 1 solid, 2 treasure, 4 enemy, 8 starting weapon, 0x10 weapon,
   * 0x20 guardian, 0x40 health.
   */
  private byte[] tileFlags;
  // Level
  private byte[] roomData;
  /**
   * Each design uses 64 bytes starting at design number * 64: size byte, door bits, floor pattern
   * byte, then block records ending with 0x10.
   */
  private byte[] layoutData;
  /**
   * Eight bytes per area variant: four (room, cell) pairs, one for each weapon.
   */
  private byte[] spawnCells;
  /**
   * 128 (room, cell) pairs, one for each item; index below 96 is treasure, the rest health.
   */
  private byte[] objectTable;
  /**
   * 28 triples: first room, second room and style byte of each guardian.
   */
  private byte[] guardianTable;
  /**
   * Indexed by room number, or room + 128 when that room already has an entry, so each room can
   * list two items; the value is an item index (128-131 for weapons) or -1.
   */
  private short[] itemSlots;
  /**
   * Same two-slots-per-room scheme as itemSlots, holding guardian numbers 0-27 or -1.
   */
  private byte[] guardianSlots;
  /**
   * Tile number per cell, [row 0-5][column 0-7]; values below 8 are drawn as a plain fill.
   */
  private byte[][] grid;
  private byte[] neighborRooms;
  /**
   * Ring queue of cells to redraw. dirtyCells stops a cell from being queued twice, so at most 48
   * entries are pending and 49 slots keep tail from reaching head.
   */
  private boolean[][] dirtyCells;
  private byte[] dirtyX = new byte[49];
  private byte[] dirtyY = new byte[49];
  private int dirtyHead = 0, dirtyTail = 0;
  // Player
  private int inputMask;
  private boolean animPhase = false;
  private Sprite player = new Sprite(30, 22, 8);
  /**
   * Slots 0-1 hold items, 2-4 enemies and guardians, 5-6 shots, and 7 the player; each per-frame
   * routine only walks its own range of slots.
   */
  private Sprite[] actors = {null, null, null, null, null, null, null, player};
  /**
   * True from entering a new area until its wall image is loaded; while set, update shows the area
   * name instead of playing.
   */
  private boolean roomChanged = true;
  /**
   * Starts at -1, which no area byte matches, so the first loadRoom always counts as entering a
   * new area.
   */
  private int areaId = -1;
  private int facing = 0; // down, up, right, left
  /**
   * health runs from 64 down; the health bar scales it to 40 pixels.
   */
  private int score = 0, health = 64, lives = 3;
  private boolean fireRequested = false;
  private boolean dying = false;
  // Progress
  private int roomIndex = 53;
  /**
   * Shot tiles fired in turn; 35 is the starting weapon tile. Collecting weapons replaces entries,
   * see updatePlayer.
   */
  private int[] weaponFrames = {35, 35, 35, 35};
  private int weaponIndex = 0;
  private int weaponsFound = 0;
  /**
   * Bit sets: items 0-127 plus weapons 128-131 (132 bits, 17 bytes), guardians killed (28 bits, 4
   * bytes), rooms visited (128 bits, 16 bytes).
   */
  private byte[] treasureBits, guardianBits, exploredBits;
  private int treasureCount = 0;
  private int bonusCount = 0;
  private int guardiansKilled = 0;
  private int roomsExplored = 0;
  /**
   * Chooses which of the five weapon spawn sets in spawnCells this game uses.
   */
  private int areaVariant;
  private int frameCounter = 0;
  private byte stepCount = 0;
  private byte spareByte = 0; // unused

  /**
   * bitMasks[j] selects bit j of a byte; clearMasks[j] is its complement.
   */
  private static final byte[] bitMasks = {0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, (byte) 0x80};
  private static final byte[] clearMasks = {(byte) 0xFE, (byte) 0xFD, (byte) 0xFB, (byte) 0xF7, (byte) 0xEF, (byte) 0xDF, (byte) 0xBF, (byte) 0x7F};
  
  public GameScreen(Castle castle, GameListener listener, Canvas canvas, boolean resume) throws IllegalStateException {
    this.castle = castle;
    this.listener = listener;
    this.canvas = canvas;
    // Centres the view; if the canvas is smaller than 96x65 the origin is clamped to 0 and the
    // image is cut off at the right or bottom.
    this.originX = (canvas.getWidth() - 96) / 2;
    this.originY = (canvas.getHeight() - 65) / 2;
    if (originX < 0)
      originX = 0;
    if (originY < 0)
      originY = 0;
    try {
      // A read failure is only printed, so the tables that loadRoomData creates are left null.
      loadRoomData();
    } catch(IOException ex) {
      System.out.println(ex.getMessage());
      ex.printStackTrace();
    }
    // grid, dirtyCells, neighborRooms and tileFlags must exist before loadGame runs, because
    // loadGame ends by calling loadRoom.
    grid = new byte[6][];
    dirtyCells = new boolean[6][];
    for (int i = 0; i < 6; i++) {
      grid[i] = new byte[8];
      dirtyCells[i] = new boolean[8];
    }
    neighborRooms = new byte[4];
    tileFlags = new byte[] {0, 0x1, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, // plain cells, 1 is solid
      0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, // player
      0x2, 0x2, 0x2, 0x2, // treasure
      0x0, 0x0, 0x0, 0x0, // flashing, appearing and vanishing
      0x4, 0x4, 0x4, 0x4, // enemies
      0x20, 0x20, 0x20, 0x20, // guardians
      0x40, 0x40, 0x40, // health
      0x8, // starting weapon
      0x10, 0x10, 0x10, 0x10, // weapons
      0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, // doors
      0x1, 0x1, 0x1, 0x1, // corners
      0x0, 0x0, 0x0, 0x0,
      0x1, 0x1, 0x1, 0x1, 0x1, 0x1, 0x1, 0x1, 0x1, 0x1, // walls
      0x1, 0x1, 0x1, 0x1, 0x1, 0x1, 0x1, 0x1, 0x1, 0x1,
      0x0, 0x0, 0x0, 0x0 // floor
    };
    viewWidth = canvas.getWidth();
    // The off-screen buffer is never larger than the 96x65 view, even on larger canvases.
    if (viewWidth > 96) viewWidth = 96;
    viewHeight = canvas.getHeight();
    if (viewHeight > 65) viewHeight = 65;
    buffer = Image.createImage(viewWidth, viewHeight);
    bufferGraphics = buffer.getGraphics();
    // Load game tiles and initialize level structures
    loadTiles();
    treasureBits = newBitArray(132);
    guardianBits = newBitArray(28);
    exploredBits = newBitArray(128);
    // Masking to 0-255 keeps the value non-negative before % 5, giving a variant of 0 to 4.
    areaVariant = (random.nextInt() & 0xff) % 5;
    // loadGame runs before the lookup tables are built so that the guardian table below can skip
    // guardians that the save marks as killed.
    if (resume) {
      if (!loadGame()) {
        // Error loading saved game, so fail
        throw new IllegalStateException("Invalid saved game");
      }
    }
    for (int i = 0; i < 256; i++) {
      itemSlots[i] = -1;
    }
    // Registers each item in the room named by its pair; a second item in the same room goes in
    // slot room + 128.
    for (int i = 0, j = 0; i < 128; i++, j += 2) {
      int cell = objectTable[j];
      if (itemSlots[cell] != -1)
        cell += 128;
      itemSlots[cell] = (short) i;
    }
    // Adds the four weapons of this game's variant as items 128-131.
    for (int i = 0, j = areaVariant * 8; i < 4; i++, j += 2) {
      int cell = spawnCells[j];
      if (itemSlots[cell] != -1)
        cell += 128;
      itemSlots[cell] = (short) (i + 128);
    }
    for (int i = 0; i < 256; i++) {
      guardianSlots[i] = -1;
    }
    // 0x1c is 28 guardians. Each one is listed under both of its rooms, but only once when both
    // rooms are the same.
    for (int i = 0, j = 0; i < 0x1c; i++, j += 3) {
      if (!getBit(guardianBits, i)) {
        int cell = guardianTable[j];
        if (guardianSlots[cell] != -1) cell += 128;
        guardianSlots[cell] = (byte) i;
        int cell2 = guardianTable[j + 1];
        if (cell2 != cell) {
          if (guardianSlots[cell2] != -1) cell2 += 128;
          guardianSlots[cell2] = (byte) i;
        }
      }
    }
    // 0xF asks redrawDirty to paint all four side-panel parts.
    dirtyFlags = 0xF;
    // On resume loadRoom has already set areaId, so the matching wall image is loaded and the room
    // drawn at once; reloadAreaImage also clears roomChanged so no area title is shown.
    if (resume) {
      // Draw the room that was loaded
      reloadAreaImage();
      redraw();
      redrawDirty();
      canvas.repaint();
    } else {
      startRoom();
    }
  }

  private void loadTiles() {
    // Image 1 (G.png) supplies tiles 8-39 in an 8x4 layout; image 0, the walls of the current
    // area, supplies tiles 40-79 in an 8x5 layout.
    tileImages = new Image[2];
    tileIndex = new byte[80];
    tileOffsetX = new byte[80];
    tileOffsetY = new byte[80];
    loadTileSet("/G.png", 1, 8, 8, 4);
    loadAreaWalls();
  }

  private void loadAreaWalls() {
    // Load all of the wall graphics for the current area
    String fileName = "/W4.png"; // Default for the towers
    // While areaId is still -1 during construction the tower image is loaded; it is replaced once
    // the first room sets the area.
    if (areaId == 0 || areaId == 1) {
      fileName = "/W1.png"; // Cellar or Dungeons
    } else if (areaId == 2) {
      fileName = "/W3.png"; // Castle
    } else if (areaId == 3) {
      fileName = "/W5.png"; // Garden
    }
    loadTileSet(fileName, 0, 40, 8, 5);
  }

  private void readFully(DataInputStream stream, byte[] buf) throws IOException {
    // Read all data of a stream.
    // It only reads as much as possible, so we must loop.
    for (int i = 0; i < buf.length; ) {
      int ret = stream.read(buf, i, buf.length - i);
      // read can return fewer bytes than asked, so the loop continues from the new position; a
      // return of -1 means the resource ended early.
      i += ret;
      if (ret == -1) {
        throw new IOException("Error reading room data");
      }
    }
  }

  private void loadRoomData() throws IOException {
    InputStream stream = getClass().getResourceAsStream("/R.dat");
    if (stream == null) {
      throw new IOException("Room data not found");
    }
    // Read the room data.
    DataInputStream dataStream = new DataInputStream(stream);
    // The sections are read in file order; section sizes total 768 + 2048 + 40 + 256 + 84 bytes.
    roomData = new byte[128 * 6];
    readFully(dataStream, roomData);
    layoutData = new byte[128 * 16];
    readFully(dataStream, layoutData);
    spawnCells = new byte[40];
    readFully(dataStream, spawnCells);
    objectTable = new byte[256];
    readFully(dataStream, objectTable);
    guardianTable = new byte[28 * 3];
    readFully(dataStream, guardianTable);
    dataStream.close();
    // These tables are sized for 128 rooms plus the second slot at room + 128.
    itemSlots = new short[256];
    guardianSlots = new byte[256];
  }
  
  private void loadTileSet(String name, int imageIndex, int tile, int tilesX, int tilesY) {
    try {
      Image image = Image.createImage(name);
      tileImages[imageIndex] = image;
      for (int y = 0; y < tilesY; y++) {
        for (int x = 0; x < tilesX; x++) {
          tileIndex[tile] = (byte) imageIndex;
          // Tiles lie on a 10x9 pixel grid in the image; for example the tile at column 2, row 1
          // has offsets (20, 9).
          tileOffsetX[tile] = (byte) (x * 10);
          tileOffsetY[tile] = (byte) (y * 9);
          tile++;
        }
      }
    } catch (IOException ex) {
      // If the image fails to load its slot stays null, and drawing any tile from it fails later.
      ex.printStackTrace();
    }
  }

  private void drawScore() {
    int c = 0;
    // Paints a vertical grey gradient, one pixel row at a time, across y 54-64, with grey stepping
    // 0, 14 ... 140.
    for (int y = 54; y < 65; c += 14, y++) {
      bufferGraphics.setColor(c, c, c);
      bufferGraphics.fillRect(0, y, 40, 1);
    }
    bufferGraphics.setColor(0xffffff);
    bufferGraphics.setFont(largeFont);
    bufferGraphics.drawString(Integer.toString(score), 1, 55, Graphics.TOP | Graphics.LEFT);
  }

  private void flagScoreDirty() {
    dirtyFlags |= 1;
    repaintView();
  }

  private void drawHealthBar() {
    int c = 0;
    for (int y = 54; y < 65; c += 14, y++) {
      bufferGraphics.setColor(c, c, c);
      bufferGraphics.fillRect(40, y, 40, 1);
    }
    bufferGraphics.setColor(0xff0000);
    // Bar width is health * 40 / 64, so 64 gives 40 pixels and 32 gives 20; the guard skips the
    // bar once health drops to zero or below.
    if (health > 0)
      bufferGraphics.fillRect(40, 54 + 4, health * 40 / 64, 5);
  }

  private void flagHealthDirty() {
    dirtyFlags |= 2;
    repaintView();
  }

  private void drawTreasureIcons() {
    int c = 0;
    for (int x = 80; x < 96; c += 10, x++) {
      bufferGraphics.setColor(c, c, c);
      bufferGraphics.fillRect(x, 0, 1, 36);
     }
    // Bits 128-131 are the four weapons, shown as tiles 36-39 stacked 9 pixels apart in the right
    // column.
    for (int i = 0; i < 4; i++) {
      if (getBit(treasureBits, 128 + i))
        drawTile(36 + i, 83, i * 9);
    }
  }

  private void flagTreasureDirty() {
    dirtyFlags |= 4;
    repaintView();
  }

  private void drawLives() {
    int c = 0;
    int d = 0;
    // Draws the right column's gradient below the treasure icons and, for the first 11 steps, a
    // small triangle that fills the bottom-right corner.
    for (int x = 80, y = 54, i = 0; i < 16; c += 10, x++, i++) {
      bufferGraphics.setColor(c, c, c);
      bufferGraphics.fillRect(x, 36, 1, 18 + i);
      if (i < 11) {
        bufferGraphics.setColor(d, d, d);
        bufferGraphics.fillRect(80, y, i + 1, 1);
        d += 14;
        y++;
      }
    }
    // Life icons are stacked upwards from y 56, 10 pixels apart: three lives sit at 56, 46 and 36.
    for (int i = 0; i < lives; i++) {
      drawTile(8, 83, 56 - i * 10);
    }
  }

  private void flagLivesDirty() {
    dirtyFlags |= 8;
    repaintView();
  }
  
  private void repaintView() {
    canvas.repaint(originX, originY, 96, 65);
  }
  
  private void markDirty(int x, int y) {
    // Cells already queued are skipped; for each new cell, the queue and the flag are set together
    // so that redraw can clear both.
    if (!dirtyCells[y][x]) {
      dirtyCells[y][x] = true;
      dirtyY[dirtyTail] = (byte) y;
      dirtyX[dirtyTail++] = (byte) x;
      if (dirtyTail == 49)
        dirtyTail = 0;
    }
  }
  
  private void markAllDirty() {
    // Resets the queue and enqueues all 48 cells in order, so tail ends at 48 and earlier pending
    // entries are dropped.
    dirtyHead = dirtyTail = 0;
    for (int y = 0; y < 6; y++) {
      for (int x = 0; x < 8; x++) {
        dirtyCells[y][x] = true;
        dirtyY[dirtyTail] = (byte) y;
        dirtyX[dirtyTail++] = (byte) x;
      }
    }
  }
  
  private void markSpriteDirty(Sprite sprite) {
    // A 10x9 sprite can cover up to four cells. For example, at (25, 13) the corners fall in
    // columns 2 and 3 and rows 1 and 2.
    markDirty(sprite.x / 10, sprite.y / 9);
    markDirty((sprite.x + 9) / 10, sprite.y / 9);
    markDirty(sprite.x / 10, (sprite.y + 8)/ 9);
    markDirty((sprite.x + 9) / 10, (sprite.y + 8)/ 9);
  }
  
  private void markActorsDirty() {
    // Called before anything moves, so the cells under the old positions of enemies, shots and the
    // player are redrawn; the items in slots 0-1 mark themselves in flashTreasure.
    for (int i = 2; i < 8; i++) {
      Sprite sprite = actors[i];
      if (sprite != null)
        markSpriteDirty(sprite);
    }
  }
  
  private void drawTile(int tile, int x, int y) {
    // Clips to the 10x9 target and draws the whole tile image shifted, so only the wanted tile
    // appears, then restores the full clip.
    bufferGraphics.setClip(x, y, 10, 9);
    bufferGraphics.drawImage(tileImages[tileIndex[tile]], x - tileOffsetX[tile], y - tileOffsetY[tile], Graphics.TOP | Graphics.LEFT);
    bufferGraphics.setClip(0, 0, 96, 65);
  }
  
  private void drawCell(int x, int y) {
    // Draw a single cell, X in 0 - 7, Y in 0 - 5
    byte tile = grid[y][x];
    if (tile >= 8) {
      drawTile(tile, x * 10, y * 9);
    } else {
      // Fills with the current colour; update sets black before any drawing.
      bufferGraphics.fillRect(x * 10, y * 9, 10, 9);
    }
  }
  
  private void redraw() {
    // Draw all pending redraw tiles
    while (dirtyHead != dirtyTail) {
      byte x = dirtyX[dirtyHead];
      byte y = dirtyY[dirtyHead];
      drawCell(x, y);
      dirtyCells[y][x] = false;
      if (++dirtyHead == 49) dirtyHead = 0;
    }
    // Draw actors
    for (int i = 0; i < 8; i++) {
      Sprite sprite = actors[i];
      if (sprite != null) {
        drawTile(sprite.tile, sprite.x, sprite.y);
      }
    }
  }
  
  public void onPaint(Graphics g) {
    // Clear the edges if we're not drawing a full repaint
    if (g.getClipX() < originX || g.getClipX() + g.getClipWidth() > 96 + originX ||
        g.getClipY() < originY || g.getClipY() + g.getClipHeight() > 65 + originY) {
      g.setColor(0);
      g.fillRect(0, 0, originX, canvas.getHeight());
      g.fillRect(96 + originX, 0, originX, canvas.getHeight());
      g.fillRect(originX, 0, 96, originY);
      g.fillRect(originX, 65 + originY, 96, canvas.getHeight() - 65 - originY);
    }
    g.drawImage(buffer, originX, originY, Graphics.TOP | Graphics.LEFT);
  }
  
  private void drainHealth(int n) {
    health -= n;
    // The dying flag makes the death sound and animation start only once, however low health goes
    // afterwards.
    if (health <= 0 && !dying) {
      dying = true;
      player.counter = 0;
      listener.play(8, GameListener.DEATH);
      listener.alert();
    }
    flagHealthDirty();
  }
  
  private void playFootsteps() {
    // stepCount rises by one each frame the player moves, so the two step sounds alternate every
    // five moving frames.
    if (stepCount == 5) {
      listener.play(1, GameListener.STEP_1);
    } else if (stepCount == 10) {
      listener.play(1, GameListener.STEP_2);
      stepCount = 0;
    }
  }
  
  public void run() {
    Thread thisThread = Thread.currentThread();
    try {
      while (thisThread == thread) {
        long startTime = System.currentTimeMillis();
        // While paused no update runs but the view is still repainted; once play has started,
        // hiding the canvas pauses the game.
        if (!paused) {
          if (canvas.isShown()) {
            if (!started) {
              started = true;
            }
            update();
          // Pause when the canvas is hidden
          } else if (started) {
            pause();
          }
        }
        if (canvas.isShown()) {
          canvas.repaint(originX, originY, 96, 65);
          canvas.serviceRepaints();
        }
        // Calculate the amount of time this takes and waits a specific amount.
        // This gives us at most 20 FPS
        long elapsedTime = System.currentTimeMillis() - startTime;
        // Each frame is padded to 50 ms, at most 20 frames a second; waiting on this object gives
        // up its lock while waiting.
        if (elapsedTime < 50) {
          synchronized (this) {
            wait(50 - elapsedTime);
          }
        } else {
          Thread.yield();
        }
      }
    } catch (InterruptedException ex) {
    }
  }
  
  private void reloadAreaImage() {
    // Release the old wall tiles and load in the correct image
    tileImages[0] = null;
    System.gc();
    loadAreaWalls();
    roomChanged = false;
  }
  
  private void showGameOver(boolean ending) {
    // Display game over page and some statistics
    gameOver = true;
    // When ending is true the credits scroll first; dirtyFlags 0xFF makes the next page draw.
    scrolling = ending;
    dirtyFlags = 0xFF;
    int hiScore = SaveCodec.readHighScore();
    // The saved high score is only replaced when strictly beaten.
    newHighScore = (score > hiScore);
    if (newHighScore)
      SaveCodec.writeHighScore(score);
  }
  
  private void redrawDirty() {
    // Draw info bar
    if ((dirtyFlags & 0x1) != 0) { drawScore(); }
    if ((dirtyFlags & 0x2) != 0) { drawHealthBar(); }
    // Mask 0x14 covers bit 4 and bit 0x10.
    if ((dirtyFlags & 0x14) != 0) { drawTreasureIcons(); }
    if ((dirtyFlags & 0x8) != 0) { drawLives(); }
    dirtyFlags = 0;    
  }
  
  private void drawCredits() {
    bufferGraphics.fillRect(0, 0, 96, 65);
    bufferGraphics.setFont(smallFont);
    bufferGraphics.setColor(0xff0000);
    // Line k has its baseline at 65 - creditsOffset + k * font height, so the text rises one pixel
    // per frame; only lines whose baseline lies between 0 and the bottom plus one line height are
    // drawn.
    int textTop = 65 - creditsOffset;
    int start = 0;
    int line = 0;
    boolean more = true;
    while (more) {
      int end = credits.indexOf('#', start);
      if (end == -1) {
        more = false;
      } else {
        String text = credits.substring(start, end);
        start = end + 1;
        if (textTop > 0 && textTop < 65 + smallFontHeight) {
          bufferGraphics.setColor(textColors[line]);
          bufferGraphics.drawString(text, 96 >> 1, textTop, Graphics.BOTTOM | Graphics.HCENTER);
        }
        line++;
        textTop += smallFontHeight;
      }
    }
  }
  
  private void drawGameOver() {
    int textTop = 8 * 3;
    // Clearing dirtyFlags means this page is drawn only once until update sets the flags again.
    dirtyFlags = 0;    
    bufferGraphics.fillRect(0, 0, 96, 65);
    bufferGraphics.setFont(largeFont);
    bufferGraphics.setColor(0xff0000);
    bufferGraphics.drawString("Game Over", 96 >> 1, textTop, Graphics.TOP | Graphics.HCENTER);
    textTop += 20;
    if (newHighScore) {
      bufferGraphics.setColor(0x00ff00);
      bufferGraphics.drawString("New High!", 1, textTop, Graphics.TOP | Graphics.LEFT);
    } else {
      bufferGraphics.setColor(0x00ffff);
      bufferGraphics.drawString("Score", 1, textTop, Graphics.TOP | Graphics.LEFT);
    }
    bufferGraphics.setColor(0xffffff);
    bufferGraphics.drawString(Integer.toString(score), 96 - 1, textTop, Graphics.TOP | Graphics.RIGHT);
  }
  
  private void drawStats() {
    int d = 0;
    dirtyFlags = 0;    
    bufferGraphics.fillRect(0, 0, 96, 65);
    bufferGraphics.setFont(smallFont);
    // Treasure
    drawTile(17, 0, d);
    bufferGraphics.setColor(0xffff00);
    bufferGraphics.drawString("Treasure", 11, d + 1, Graphics.TOP | Graphics.LEFT);
    bufferGraphics.setColor(0xffffff);
    // Percentages use integer maths over each category's total: 96 treasures, 128 rooms, 28
    // guardians, 4 weapons; for example 48 treasures gives 50%.
    bufferGraphics.drawString((100 * treasureCount / 96) + "%", 96 - 1, d + 1, Graphics.TOP | Graphics.RIGHT);
    d += 10 + 1;
    // Exploration
    drawTile(8, 0, d);
    bufferGraphics.setColor(0xffff00);
    bufferGraphics.drawString("Exploration", 11, d + 1, Graphics.TOP | Graphics.LEFT);
    bufferGraphics.setColor(0xffffff);
    bufferGraphics.drawString((100 * roomsExplored / 128) + "%", 96 - 1, d + 1, Graphics.TOP | Graphics.RIGHT);
    d += 10 + 1;
    // Guardians
    drawTile(28, 0, d);
    bufferGraphics.setColor(0xffff00);
    bufferGraphics.drawString("Guardians", 11, d + 1, Graphics.TOP | Graphics.LEFT);
    bufferGraphics.setColor(0xffffff);
    bufferGraphics.drawString((100 * guardiansKilled / 28) + "%", 96 - 1, d + 1, Graphics.TOP | Graphics.RIGHT);
    d += 10 + 1;
    // Weapons
    drawTile(36, 0, d);
    bufferGraphics.setColor(0xffff00);
    bufferGraphics.drawString("Weapons", 11, d + 1, Graphics.TOP | Graphics.LEFT);
    bufferGraphics.setColor(0xffffff);
    bufferGraphics.drawString((100 * weaponsFound / 4) + "%", 96 - 1, d + 1, Graphics.TOP | Graphics.RIGHT);
    bufferGraphics.setFont(largeFont);
    bufferGraphics.setColor(0xffffff);
    bufferGraphics.drawString("Overall", 1, 65 - 1, Graphics.BOTTOM | Graphics.LEFT);
    // 96 + 128 + 28 + 4 = 256, so the overall figure weighs every collectible, room and kill
    // equally.
    bufferGraphics.drawString((100 * (treasureCount + roomsExplored + guardiansKilled + weaponsFound) / 256) + "%", 96 - 1, 65 - 1, Graphics.BOTTOM | Graphics.RIGHT);
  }
  
  private void update() {
    bufferGraphics.setClip(0, 0, 96, 65);
    bufferGraphics.setColor(0);
    // States are checked in priority order: credits, game over pages, area intro, out of lives,
    // new area title, then normal play.
    if (scrolling) {
      drawCredits();
      // At 440 the credits stop and the game over page takes over, drawn because dirtyFlags is
      // set.
      if (creditsOffset < 440) {
        creditsOffset++;
        if (creditsOffset == 20)
          listener.play(9, GameListener.END);
      } else {
        scrolling = false;
        dirtyFlags = 0xFF;
      }
      repaintView();
    } else if (gameOver) {
      if (dirtyFlags != 0) {
        // Frames 0-99 show the score page and frames 100-199 the statistics; at 200 the thread
        // stops and the game ends.
        if (gameOverTimer < 100) {
          drawGameOver();
        } else {
          drawStats();
        }
      }
      if (gameOverTimer < 2 * 100) {
        gameOverTimer++;
        if (gameOverTimer == 100)
          dirtyFlags = 0xFF;
        if (gameOverTimer == 20)
          listener.play(9, GameListener.END);
      } else {
        stopThread();
        quit();
      }
    } else if (introTimer > 0) {
      // Walls for the new area are loaded on the first intro frame, while the title is on screen;
      // the title then stays for ten frames.
      if (introTimer == 10) {
        // Load the new room image just before it starts displaying
        reloadAreaImage();
      }
      introTimer--;
    } else if (lives < 0) {
      // Out of lives so end game
      showGameOver(false);
      repaintView();
    } else if (roomChanged) {
      // Entering a new area
      // Draw area name
      bufferGraphics.fillRect(0, 0, 96, 65);
      bufferGraphics.setFont(largeFont);
      bufferGraphics.setColor(areaColors[areaId]);
      bufferGraphics.drawString(areaNames[areaId], 40, 27, Graphics.BOTTOM | Graphics.HCENTER);
      introTimer = 10;
      dirtyFlags = 0xf;
      redrawDirty();
      repaintView();
    } else {
      // Main game
      playFootsteps();
      // Every 64 played frames, about 3.2 seconds at full speed, health drops by 2.
      if (++frameCounter == 64) {
        // Drain health cyclically
        drainHealth(2);
        frameCounter = 0;
      }
      // Order matters: old sprite cells are marked before anything moves, then everything moves,
      // then redraw paints the queued cells and sprites.
      markActorsDirty();
      updatePlayer();
      fireWeapon();
      moveShots();
      flashTreasure();
      spawnActors();
      // If the player crossed into a new area this frame, drawing is skipped and the next frame
      // shows the area title.
      if (!roomChanged)
        redraw();
      redrawDirty();
      repaintView();
    }
    canvas.serviceRepaints();
  }
  
  public void onKeyPressed(int keyCode) {
    // Any key press while paused and visible resumes the game, and the key still counts.
    if (paused && canvas.isShown()) {
      // Resume the game when a key is pressed while paused.
      resume();
    }
    switch (canvas.getGameAction(keyCode)) {
    case Canvas.UP:
      inputMask |= 0x1;
      break;
    case Canvas.DOWN:
      inputMask |= 0x2;
      break;
    case Canvas.LEFT:
      inputMask |= 0x4;
      break;
    case Canvas.RIGHT:
      inputMask |= 0x8;
      break;
    case Canvas.FIRE:
      // Fire is a one-shot request consumed by fireWeapon on the next frame, so releasing the key
      // needs no handling.
      fireRequested = true;
      break;
    }
  }
  
  public void onKeyReleased(int keyCode) {
    switch (canvas.getGameAction(keyCode)) {
    case Canvas.UP:
      // Each mask clears one direction bit and keeps the other three.
      inputMask &= 0xE;
      break;
    case Canvas.DOWN:
      inputMask &= 0xD;
      break;
    case Canvas.LEFT:
      inputMask &= 0xB;
      break;
    case Canvas.RIGHT:
      inputMask &= 0x7;
      break;
    }    
  }
  
  public void spawnActors() {
    for (int i = 2; i < 5; i++) {
      Sprite sprite = actors[i];
      if (sprite == null) {
        // Random chance of spawning an enemy
        if ((random.nextInt() & 0x1f) == 0x1f) {
          int x = random.nextInt() & 0x3f;
          int y = random.nextInt() & 0x3f;
          // Random values 0-63 are kept only up to 50 and 27, then shifted one cell in, so spawns
          // fall in x 10-60, y 9-36 and never on a solid cell.
          if (x > 50 || y > 27)
            continue;
          x += 10;
          y += 9;
          if ((tileFlagsAt(x, y) & 1) != 0)
            continue;
          actors[i] = new Sprite(x, y, 20);
        }
      } else {
        // Animate appearing and disappearing
        if (sprite.tile < 22) {
          // Animate sprite appearing
          sprite.tile ^= 1;
          if (sprite.counter++ > 16) {
            // Appear, then begin random movement
            sprite.tile = 24 + (random.nextInt() & 3);
          }
        } else if (sprite.tile < 24) {
          // Animate sprite disappearing
          sprite.tile ^= 1;
          if (++sprite.counter > 8) {
            // Disappear, then clear
            markSpriteDirty(sprite);
            actors[i] = null;
          }
        }
        // Guardians (tile 28 or above) patrol a fixed loop. With dy starting at -1, velocity
        // becomes (1,-1), (1,1), (-1,1), (-1,-1) for two frames each, so after 8 frames they are
        // back where they started.
        if (sprite.tile >= 24 + 4) {
          if (sprite.counter == 0) sprite.dx = 1;
          else if (sprite.counter == 2) sprite.dy = 1;
          else if (sprite.counter == 4) sprite.dx = -1;
          else if (sprite.counter == 6) sprite.dy = -1;
          sprite.x += sprite.dx;
          sprite.y += sprite.dy;
          sprite.counter = (sprite.counter + 1) & 7;
        } else if (sprite.tile >= 24) {
          int x = sprite.x + sprite.dx;
          int y = sprite.y + sprite.dy;
          // A move that leaves x 10-60 or y 9-36, or touches a solid cell, is cancelled and
          // counter set to 8, so a new direction is chosen this frame.
          if (x < 10 || y < 9 || x > 60 || y > 36 || (tileFlagsAt(x, y) & 1) != 0) {
            // Begin random movement
            sprite.counter = 8;
          } else {
            // OK
            sprite.x = x;
            sprite.y = y;
          }
          if (++sprite.counter > 8) {
            // Change to a random direction
            sprite.counter = 0;
            // Each component is the difference of two values 0-3, so speeds range from -3 to 3.
            sprite.dx = (random.nextInt() & 3) - (random.nextInt() & 3);
            sprite.dy = (random.nextInt() & 3) - (random.nextInt() & 3);
          }
        }
      }
    }
  }

  private void killGuardian(int guardian) {
    // Disable self in table
    int index = guardian * 3;
    // A guardian may sit in either slot of each of its two rooms, so room and room + 128 are both
    // checked before its entry is cleared.
    for (int j = 0; j < 2; j++) {
      int cell = guardianTable[index++];
      if (guardianSlots[cell] != guardian)
        cell += 128;
      if (guardianSlots[cell] == guardian) {
        guardianSlots[cell] = -1;
      }
    }
    // Only add to the total of guardians killed if it hasn't been killed
    if (!testAndSetBit(guardianBits, guardian, true))
      guardiansKilled++;
  }
  
  public void moveShots() {
    for (int i = 5; i < 7; i++) {
      Sprite sprite = actors[i];
      if (sprite != null) {
        int x = sprite.x + sprite.dx;
        int y = sprite.y + sprite.dy;
        // Shots are removed when they leave x 0-70, y 0-45 (the pixel range of the 8x6 grid) or
        // touch a solid cell.
        if (x < 0 || y < 0 || x > 70 || y > 45 || (tileFlagsAt(x, y) & 1) != 0) {
          // Clear if off-screen or hit wall
          markSpriteDirty(sprite);
          actors[i] = null;
        } else {
          // Move
          sprite.x = x;
          sprite.y = y;
          for (int k = 2; k < 5; k++) {
            Sprite sprite2 = actors[k];
            if (sprite2 != null && sprite2.tile >= 24) {
              // Alive enemy
              if (overlaps(x, y, sprite2)) {
                // Collision
                if (sprite2.tile < 28 || sprite.tile == 39 || sprite.tile - sprite2.tile == 8) {
                  // Kill actor
                  if (sprite2.tile >= 28) {
                    // Guardian
                    killGuardian(sprite2.id);
                    listener.play(6, GameListener.GUARDIAN_KILLED);
                    score += 300;
                  } else {
                    // Regular enemy
                    listener.play(6, GameListener.ENEMY_KILLED);
                    // Enemy tiles 24-27 are worth 15, 22, 29 and 36 points.
                    score += 15 + 7 * (sprite2.tile - 24);
                  }
                  // Setting tile 22 with counter 0 starts the vanishing animation in spawnActors.
                  sprite2.tile = 22;
                  sprite2.counter = 0;
                  markSpriteDirty(sprite);
                  actors[i] = null;
                  flagScoreDirty();
                }
              }
            }
          }
        }
      }
    }
  }
  
  public void flashTreasure() {
    for (int i = 0; i < 2; i++) {
      Sprite sprite = actors[i];
      // Only treasure tiles (16-19) flash: they toggle on the first 4 of every 64 frames, then
      // counter wraps to 0, and an even number of toggles leaves the original tile.
      if (sprite != null && sprite.tile < 20) {
        if (sprite.counter++ < 2 * 2) {
          sprite.tile ^= 1;
          markSpriteDirty(sprite);
        }
        sprite.counter &= 63;
      }
    }
  }
  
  private void fireWeapon() {
    if (fireRequested) {
      fireRequested = false;
      // Two shots can be in flight at once; 0 means no free slot, because slot 0 never holds a
      // shot.
      int index = actors[5] == null ? 5 : (actors[6] == null ? 6 : 0);
      if (index != 0) {
        // Shot tiles follow weaponFrames in turn; weaponIndex wraps 0-3.
        actors[index] = new Sprite(player.x, player.y, weaponFrames[weaponIndex++]);
        weaponIndex &= 3;
        // Shots move 7 pixels a frame sideways or 6 up or down, based on facing: 2 right, 3 left,
        // 0 down, 1 up.
        actors[index].dx = 
          (facing == 2 ? 5 + 2 : 0) -
          (facing == 3 ? 5 + 2 : 0);
        actors[index].dy = 
          (facing == 0 ? 5 + 1 : 0) -
          (facing == 1 ? 5 + 1 : 0);
        listener.play(4, GameListener.FIRE);
      }
    }
  }

  private void decayHorizontal() {
    if (player.dx > 0) {
      player.dx--;
    } else if (player.dx < 0) {
      player.dx++;
    }
  }
  
  private void decayVertical() {
    if (player.dy > 0) {
      player.dy--;
    } else if (player.dy < 0) {
      player.dy++;
    }
  }
  
  public void updatePlayer() {
    // The death animation cycles tiles 20-23 for 16 frames; then a life is lost, health refilled
    // and the current room restarted with the player where it stood.
    if (dying) {
      if (++player.counter >= 16) {
        // Lose a life and restart the room
        lives--;
        health = 64;
        flagHealthDirty();
        flagLivesDirty();
        dying = false;
        facing = 0;
        player.dy = player.dx = 0;
        player.tile = 8;
        startRoom();
      } else {
        // Cycle the dying frames
        player.tile = 20 + (player.counter % 4);
      }
    } else {
      // Holding a direction speeds up by 1 per frame to at most 3; with no key on an axis the
      // speed falls by 1 towards 0. Up takes priority over down and left over right.
      if ((inputMask & 1) != 0) {
        if (player.dy > -3) {
          player.dy--;
        }
      } else if ((inputMask & 2) != 0) {
        if (player.dy < 3) {
          player.dy++;
        }
      } else {
        decayVertical();
      }

      if ((inputMask & 4) != 0) {
        if (player.dx > -3) {
          player.dx--;
        }
      } else if ((inputMask & 8) != 0) {
        if (player.dx < 3) {
          player.dx++;
        }
      } else {
        decayHorizontal();
      }

      boolean done;
      int newX, newY;
      byte flags;
      // When the target touches a solid cell both speeds step towards 0 and the move is tried
      // again; for example dx 3 blocked tries 2, then 1, then 0. The loop ends once both speeds
      // are 0, even if that spot is solid.
      do {
        done = (player.dx == 0 && player.dy == 0);
        newX = player.x + player.dx;
        newY = player.y + player.dy;
        flags = tileFlagsAt(newX, newY);
        if ((flags & 1) != 0) {
          // If we hit a wall, decay the speeds and try again
          decayHorizontal();
          decayVertical();
        } else {
          done = true;
        }
      } while (!done);
      
      if (player.dx == 0 && player.dy == 0) {
        stepCount = 0;
      } else {
        animPhase = !animPhase;
        stepCount++;
      }
      
      // If even standing still touches a solid cell, the player does not move and no collisions
      // are checked this frame.
      if ((flags & 1) == 0) {
        for (int i = 0; i < 5; i++) {
          Sprite sprite = actors[i];
          if (sprite != null && overlaps(newX, newY, sprite)) {
            // Actor collision
            flags = tileFlags[sprite.tile];
            if ((flags & 2) != 0) {
              // Collect a treasure
              actors[i] = null;
              markSpriteDirty(sprite);
              // testAndSetBit returns the old bit, so treasureCount counts each treasure once;
              // marking it also stops spawnTreasure from placing it again.
              if (!testAndSetBit(treasureBits, sprite.id, true)) {
                treasureCount++;
              }
              score += 250;
              flagScoreDirty();
              listener.play(5, GameListener.TREASURE);
            } else if ((flags & 0x40) != 0) {
              // Collect good health
              actors[i] = null;
              markSpriteDirty(sprite);
              health += 10;
              if (health > 64)
                health = 64;
              // Marking the health item as taken stops it from respawning; it adds nothing to
              // treasureCount.
              testAndSetBit(treasureBits, sprite.id, true);
              flagHealthDirty();
              score += 75;
              flagScoreDirty();
              listener.play(3, GameListener.HEALTH);
            } else if ((flags & 0x10) != 0) {
              // Collect a weapon
              actors[i] = null;
              markSpriteDirty(sprite);
              weaponsFound++;
              // Weapon slots fill in stages: first pick gives [35, w, 35, w], second replaces
              // entry 3, third replaces entry 2, a fourth or later fills all four with the newest
              // weapon.
              if (weaponsFound == 1) {
                weaponFrames[3] = weaponFrames[1] = sprite.tile;
              } else if (weaponsFound == 2) {
                weaponFrames[3] = sprite.tile;
              } else if (weaponsFound == 3) {
                weaponFrames[2] = sprite.tile;
              } else {
                weaponFrames[0] = weaponFrames[1] = weaponFrames[2] = weaponFrames[3] = sprite.tile;
              }
              if (!testAndSetBit(treasureBits, sprite.id, true)) {
                bonusCount++;
              }
              flagTreasureDirty();
              score += 2000;
              flagScoreDirty();
              listener.play(9, GameListener.WEAPON);
            } else if ((flags & 0x4) != 0) {
              // Enemy contact
              drainHealth(1);
              listener.play(7, GameListener.HURT);
            } else if ((flags & 0x20) != 0) {
              // Guardian contact: bounce back
              player.dx = -player.dx;
              player.dy = -player.dy;
              newY = player.y;
              newX = player.x;
              // Hurt 3
              drainHealth(3);
              listener.play(7, GameListener.HURT);
            }
          }
        }

        // Crossing an edge enters the neighbour room and places the player just inside the
        // opposite edge; only one edge is handled per frame.
        if (newY < 5) {
          newY = 8 + 29;
          changeRoom(neighborRooms[0]);
        } else if (newY > 40) {
          newY = 8;
          changeRoom(neighborRooms[1]);
        } else if (newX < 5) {
          newX = 8 + 54;
          changeRoom(neighborRooms[2]);
        } else if (newX > 65) {
          newX = 8;
          changeRoom(neighborRooms[3]);
        }
        player.y = newY;
        player.x = newX;
      }
      
      // Horizontal keys win over vertical ones when both are held.
      if ((inputMask & 8) != 0) {
        facing = 2;
      } else if ((inputMask & 4) != 0) {
        facing = 3;
      } else if ((inputMask & 2) != 0) {
        facing = 0;
      } else if ((inputMask & 1) != 0) {
        facing = 1;
      }
      
      // Player tiles 8-15: two walking frames for each facing.
      player.tile = 8 + facing * 2 + (animPhase ? 1 : 0);
    }
  }
  
  private byte tileFlagsAt(int x, int y) {
    // ORs the flags of the cells under four points inset one pixel from the sprite's 10x9 box. For
    // example (25, 13) checks columns 2 and 3 in rows 1 and 2. Callers keep x about 0-70 and y
    // about 0-45 so the grid index stays in range.
    return (byte) (tileFlags[grid[(y + 1) / 9][(x + 1) / 10]] | tileFlags[grid[(y + 1) / 9][(x + 8) / 10]] | tileFlags[grid[(y + 7) / 9][(x + 1) / 10]] | tileFlags[grid[(y + 7) / 9][(x + 8) / 10]]);
  }
  
  private boolean overlaps(int x, int y, Sprite sprite) {
    // Boxes count as touching when both axis distances are at most 7 pixels.
    return (Math.abs(x - sprite.x) <= 7 && Math.abs(y - sprite.y) <= 7);
  }

  private void loadRoom() {
    int i = roomIndex * 6;
    byte areaByte = roomData[i++];
    // roomChanged is set only when the area differs, so moving within one area keeps its wall
    // image.
    if (areaByte != areaId) {
      areaId = areaByte;
      roomChanged = true;
    }
    byte designByte = roomData[i++];
    for (int j = 0; j < 4; j++) {
      neighborRooms[j] = roomData[i++];
    }
    byte[] corner1 = {76, 77, 76, 78};
    byte[] corner2 = {76, 77, 77, 79};
    // The low 6 bits pick the layout and the top 2 bits a variant 0-3 that selects the floor
    // pattern and variant-only blocks.
    int designIndex = (designByte & 0x3f) * 16 * 4;
    int variant = (designByte & 0xc0) >> 6;
    for (int y = 0; y < 6; y++) {
      for (int x = 0; x < 8; x++) {
        // Cells outside the room stay tile 1, which is solid.
        grid[y][x] = 1;
      }
    }
    // Size of the room in cells, centered in the grid
    byte size = layoutData[designIndex++];
    // Width and height are forced even (width 0-14, height 0-6), so the 2x2 floor pattern below
    // fits; for example a width of 6 gives left 1 and right 6.
    int width = size & 0xe;
    int height = (size >> 4) & 6;
    int left = (8 - width) / 2;
    int top = (6 - height) / 2;
    int right = left + width - 1;
    int bottom = top + height - 1;
    byte doors = layoutData[designIndex++];
    // Floor pattern for this variant
    int floor = (layoutData[designIndex++] >>> (variant * 2)) & 3;
    for (int y = 0; y < height; y += 2) {
      for (int x = 0; x < width; x += 2) {
        grid[top + y][left + x] = corner1[floor];
        grid[top + y + 1][left + x + 1] = corner1[floor];
        grid[top + y][left + x + 1] = corner2[floor];
        grid[top + y + 1][left + x] = corner2[floor];
      }
    }
    for (int x = 0; x < width; x++) {
      grid[top][x + left] = 56;
      grid[bottom][x + left] = 57;
    }
    for (int y = 0; y < height; y++) {
      grid[y + top][left] = 58;
      grid[y + top][right] = 59;
    }
    // Corner tiles are written last so they overwrite the wall tiles.
    grid[top][left] = 48;
    grid[top][right] = 49;
    grid[bottom][left] = 50;
    grid[bottom][right] = 51;
    // Doors
    if ((doors & 1) != 0) {
      grid[top][3] = 40;
      grid[top][4] = 41;
    }
    if ((doors & 2) != 0) {
      grid[bottom][3] = 42;
      grid[bottom][4] = 43;
    }
    if ((doors & 4) != 0) {
      grid[2][left] = 44;
      grid[3][left] = 45;
    }
    if ((doors & 8) != 0) {
      grid[2][right] = 46;
      grid[3][right] = 47;
    }
    if ((doors & 16) != 0) {
      grid[top][1] = 40;
      grid[top][2] = 41;
    }
    if ((doors & 32) != 0) {
      grid[top][5] = 40;
      grid[top][6] = 41;
    }
    if ((doors & 64) != 0) {
      grid[bottom][1] = 42;
      grid[bottom][2] = 43;
    }
    if ((doors & 128) != 0) {
      grid[bottom][5] = 42;
      grid[bottom][6] = 43;
    }
    {
      // Blocks of cells, optionally limited to one variant
      int n;
      byte c;
      int max = 0;
      do {
        c = layoutData[designIndex++];
        // A header with low nibble 0 sets the variant filter (0 means every variant). Otherwise
        // the nibble is the block width, bits 4-6 the left column, and the next byte gives row
        // count and top row. Cell bytes are read even when filtered out, keeping the stream
        // aligned; the 0x10 header ends the list.
        n = c & 15;
        if (n == 0) {
          max = (c >> 5) & 3;
        } else {
          int x0 = (c >> 4) & 7;
          byte a = layoutData[designIndex++];
          int rows = a & 15;
          int y0 = (a >> 4) & 7;
          for (int y = 0; y < rows; y++) {
            for (int x = 0; x < n; x++) {
              byte cell = layoutData[designIndex++];
              if (max == 0 || variant == max) {
                grid[y0 + y][x0 + x] = cell;
              }
            }
          }
        }
      } while (c != 0x10);
    }
    markAllDirty();
  }
  
  private void spawnTreasure(int i) {
    // Object slot
    int slot = 0;
    // The first free slot is found before checking the room, so spawnTreasure(0) uses slot 0 and
    // spawnTreasure(128) the next free slot.
    while (actors[slot] != null)
      slot++;
    short index = itemSlots[roomIndex + i];
    if (index != -1) {
      if (!getBit(treasureBits, index)) {
        // Current room has an item
        int type;
        byte cell;
        if (index < 128) {
          // Generic item
          if (index < 96) {
            // Treasure indices give tile 16 or 18, always even, so flashTreasure's XOR 1 stays in
            // the pair; indices 96-127 give health tiles 32-34.
            type = 16 + (index & 2);
          } else {
            type = 32 + (index % 3);
          }
          cell = objectTable[index * 2 + 1];
        } else {
          // Weapon
          int weapon = index - 128;
          type = 36 + weapon;
          cell = spawnCells[areaVariant * 8 + weapon * 2 + 1];
        }
        // Cell bits 4-6 are the column and bits 0-2 the row; for example 0x32 places the sprite at
        // (30, 18).
        actors[slot] = new Sprite(((cell & 0x70) / 0x10) * 10, ((cell & 0x07) * 9), type);
        actors[slot].id = index;
      }
    }
  }
  
  private void spawnGuardian(int i) {
    // Object slot
    int slot = 2;
    while (actors[slot] != null)
      slot++;
    byte index = guardianSlots[roomIndex + i];
    if (index != -1) {
      if (!getBit(guardianBits, index)) {
        int entry = index * 3;
        // A guardian spans two rooms; its entry position depends on which of them this is and on
        // style bits 0x20 and 0x10, and the low two style bits pick tile 28-31.
        boolean first = guardianTable[entry] == roomIndex;
        boolean second = guardianTable[entry + 1] == roomIndex;
        byte styleByte = guardianTable[entry + 2];
        int spriteIndex = 28 + (styleByte & 0x3);
        int x, y;
        if (first) {
          // First room of this guardian
          if ((styleByte & 0x20) != 0) {
            x = 4;
            y = 23;
          } else if ((styleByte & 0x10) != 0) {
            x = 62;
            y = 23;
          } else {
            x = 33;
            y = 41;
          }
          actors[slot] = new Sprite(x, y, spriteIndex);
          // Starting with dy -1 (and, from counter 0, dx set to 1 on the first step) gives the
          // closed patrol loop in spawnActors.
          actors[slot].dy = -1;
          actors[slot].id = index;
          slot++;
        }
        if (second) {
          // Second room of this guardian
          if ((styleByte & 0x20) != 0) {
            x = 19;
            y = 23;
          } else if ((styleByte & 0x10) != 0) {
            x = 4;
            y = 23;
          } else {
            x = 33;
            y = 4;
          }
          actors[slot] = new Sprite(x, y, spriteIndex);
          actors[slot].dy = -1;
          actors[slot].id = index;
        }
      }
    }
  }

  private void startRoom() {
    // Slot 7, the player, is kept; the other slots are cleared before the new room's items and
    // guardians are placed.
    for (int i = 0; i < 7; i++)
      actors[i] = null;
    // Spawning reads only roomIndex and the lookup tables, so it can run before loadRoom rebuilds
    // the grid.
    spawnTreasure(0);
    spawnTreasure(128);
    spawnGuardian(0);
    spawnGuardian(128);
    loadRoom();
    if (!testAndSetBit(exploredBits, roomIndex, true)) {
      roomsExplored++;
      // The 25th new room visited ends the game with the credits.
      if (roomsExplored == 25) {
        // Show ending
        showGameOver(true);
      }
    }
    System.gc();
  }

  private void changeRoom(int room) {
    bufferGraphics.setColor(0);
    // Blanks only the play area, leaving the score and side panels in place.
    bufferGraphics.fillRect(0, 0, 96 - 16, 65 - 11);
    repaintView();
    // A neighbour of -1 means no room beyond that exit, which ends the game with the credits.
    if (room == -1) {
      // No room beyond; show ending
      showGameOver(true);
    } else {
      roomIndex = room;
      startRoom();
      listener.play(2, GameListener.ROOM_CHANGE);
    }
  }
  
  public static byte[] newBitArray(int bits) {
    // Creates a bit array for the specified number of bits.
    int bytes = (bits + 7) / 8;
    byte[] bitArray = new byte[bytes];
    for (int i = 0; i < bytes; i++) {
      bitArray[i] = 0;
    }
    return bitArray;
  }
  
  public static boolean testAndSetBit(byte[] bitArray, int index, boolean bit) {
    // Sets the bit and returns the old value at that bit
    int i = index / 8;
    int j = index & 7;
    // Returns the value before the write, so callers can count an event only the first time.
    boolean ret = (bitArray[i] & bitMasks[j]) != 0;
    if (bit) {
      bitArray[i] |= bitMasks[j];
    } else {
      bitArray[i] &= clearMasks[j];
    }
    return ret;
  }
  
  public static boolean getBit(byte[] bitArray, int index) {
    // Gets the bit
    int i = index / 8;
    int j = index & 7;
    return (bitArray[i] & bitMasks[j]) != 0;
  }
  
  public Canvas getCanvas() {
    return canvas;
  }
  
  public synchronized void start() {
    thread = new Thread(this);
    thread.start();
    listener.enable();
    listener.play(9, GameListener.START);
  }
  
  public synchronized void startPaused() {
    // Start the thread in the paused state
    paused = true;
    thread = new Thread(this);
    thread.start();
  }
  
  public synchronized void stopThread() {
    thread = null;
    listener.disable();
  }
  
  public void pause() {
    if (!paused) {
      synchronized (this) {
        paused = true;
      }
      listener.disable();
    }
  }
  
  public void resume() {
    synchronized (this) {
      paused = false;
    }
    listener.enable();
  }
  
  public void quit() {
    pause();
    castle.gameEnded(gameOver);
  }

  public void onHide() {
    pause();
  }

  public void onPause() {
    quit();
  }
  
  public synchronized void saveGame() {
    // The old save is cleared first, so a finished game leaves no save behind.
    SaveCodec.clearGame();
    if (gameOver)
      return;
    byte[] output = new byte[200];
    int p = 0;
    output[p++] = SaveCodec.toByte(animPhase);
    for (int i = 0; i < 8; i++) {
      // Each actor is a null flag byte and, if present, the sprite's bytes; loadGame advances 7
      // bytes per sprite, so toBytes must produce exactly 7.
      boolean nullSprite = (actors[i] == null);
      output[p++] = SaveCodec.toByte(nullSprite);
      if (!nullSprite) {
        byte[] spriteData = actors[i].toBytes();
        System.arraycopy(spriteData, 0, output, p, spriteData.length);
        p += spriteData.length;
      }
    }
    output[p++] = (byte) facing;
    // writeInt returns the bytes written; loadGame assumes 4. The full record is at most 123
    // bytes, well within the 200-byte buffer.
    p += SaveCodec.writeInt(output, p, score);
    output[p++] = (byte) health;
    output[p++] = (byte) lives;
    output[p++] = SaveCodec.toByte(dying);
    output[p++] = (byte) roomIndex;
    for (int i = 0; i < 4; i++) {
      output[p++] = (byte) weaponFrames[i];
    }
    output[p++] = (byte) weaponIndex;
    output[p++] = (byte) weaponsFound;
    // Bit array sizes here must match newBitArray: 17, 4 and 16 bytes.
    System.arraycopy(treasureBits, 0, output, p, 17);
    p += 17;
    System.arraycopy(guardianBits, 0, output, p, 4);
    p += 4;
    System.arraycopy(exploredBits, 0, output, p, 128 / 8);
    p += 128 / 8;
    output[p++] = (byte) treasureCount;
    output[p++] = (byte) bonusCount;
    output[p++] = (byte) guardiansKilled;
    output[p++] = (byte) roomsExplored;
    output[p++] = (byte) areaVariant;
    output[p++] = (byte) frameCounter;
    SaveCodec.writeGame(output, p);
  }

  private boolean loadGame() {
    byte[] input = new byte[200];
    // Reads fields in the same order saveGame writes them; the values come back as signed bytes.
    int length = SaveCodec.readGame(input);    
    int p = 0;
    animPhase = SaveCodec.toBoolean(input[p++]);
    for (int i = 0; i < 8; i++) {
      boolean nullSprite = SaveCodec.toBoolean(input[p++]);
      if (nullSprite) {
        actors[i] = null;
      } else {
        actors[i] = Sprite.fromBytes(input, p);
        p += 7;
      }
    }
    facing = input[p++];
    score = SaveCodec.readInt(input, p);
    p += 4;
    health = input[p++];
    lives = input[p++];
    dying = SaveCodec.toBoolean(input[p++]);
    roomIndex = input[p++];
    for (int i = 0; i < 4; i++) {
      weaponFrames[i] = input[p++];
    }
    weaponIndex = input[p++];
    weaponsFound = input[p++];
    System.arraycopy(input, p, treasureBits, 0, 17);
    p += 17;
    System.arraycopy(input, p, guardianBits, 0, 4);
    p += 4;
    System.arraycopy(input, p, exploredBits, 0, 128 / 8);
    p += 128 / 8;
    treasureCount = input[p++];
    bonusCount = input[p++];
    guardiansKilled = input[p++];
    roomsExplored = input[p++];
    areaVariant = input[p++];
    frameCounter = input[p++];
    // The save is cleared once read, so a stored game can be resumed only once; a length that does
    // not match the bytes read rejects it.
    SaveCodec.clearGame();
    if (p != length)
      return false;
    // The restored slot 7 becomes the player, replacing the default sprite; loadRoom then rebuilds
    // the grid and sets areaId for the restored room.
    player = actors[7];
    loadRoom();
    return true;
  }
  
}
