/*
 * Runs a tile-based isometric action game on a MIDP canvas. The game thread in run loads a level
 * and then loops: it reads keys, moves the player, checks whether the level has ended and calls
 * tick, which moves enemy units, the camera and projectiles and repaints at about ten frames per
 * second. All game state lives in column-major int tables (units and projectiles, indexed
 * [field][slot]) and two byte grids per cell: objectMap holds unit slot plus one or an object tile
 * code, and floorMap holds floor tiles, items, doors, switches and corpses. Painting walks the map
 * in diamond order, drawing images cut from tile and unit sheets at load time. Key events only set
 * flags that the game thread consumes, and saves serialize units, view, kills, weapons and a
 * packed floor map into GameState.saveData.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The canvas is also the Runnable of gameThread, which the constructor creates and start launches.
 */
public final class GameScreen extends GameCanvasBase implements Runnable {
    int screenHeight;
    /**
     * Key code that opens and closes the in-game menu. keyPressed maps code -7 onto it, and it is
     * also accepted to dismiss the level-end banner.
     */
    int menuKey;
    int screenWidth;
    int halfScreenWidth;
    /**
     * Object entry codes at or above this value are items written to floorMap. Lower positive
     * codes select an object template.
     */
    int itemCodeBase;
    /**
     * Loaded from "st" in run. Row 2 holds the menu entries with the sound-off text stored last,
     * row 3 the level-end banner texts, and row 1 entry 5 the message splash.
     */
    static String[][] texts;
    Image arrowImage;
    /**
     * Timer given to a kind-6 projectile and divisor of the shield bar, so 2500 remaining fills
     * half the bar.
     */
    int shieldMax;
    /**
     * Copied from a stationary timed projectile on each move. paintStatus draws the shield bar
     * only while this is positive.
     */
    int shieldRemaining;
    /**
     * Start time of the current and previous updateProjectiles passes. Their difference is the
     * milliseconds taken off a stationary projectile's timer.
     */
    long frameTime;
    long lastFrameTime;
    boolean overlayVisible;
    /**
     * With menuOutline, limits the text outline to the four orthogonal neighbours instead of all
     * eight.
     */
    boolean shadowCrossOnly;
    /**
     * Draws the diagonal hatch behind the menu, but only on the first menu paint after the map was
     * repainted.
     */
    boolean menuHatch;
    boolean menuOutline;
    // per tile: source x, source y, width, height, draw offset x, draw offset y
    byte[][] tileDefs;
    /**
     * Both loops in run test this. Setting it false ends the game thread, which then calls
     * GameMidlet.exit.
     */
    static boolean running;
    int menuCount;
    /**
     * Counted down on each paint of the living player. When it reaches zero while no key is held,
     * the player is drawn one pixel higher for that paint.
     */
    byte bobCounter;
    int menuIndex;
    boolean menuOpen;
    /**
     * Set by paintGame and cleared by paintMenu, so the hatch and text outline are drawn once over
     * each fresh map.
     */
    boolean menuBackgroundPending;
    // per unit frame: source x, source y, width, height, draw offset x, draw offset y
    byte[][] unitDefs;
    int menuTextWidth;
    /**
     * Flips between 0 and 1 each time the last level is passed.
     */
    static byte gameCycle;
    /**
     * A 1x1 placeholder whose null value means the level-end banner is not set up yet.
     * paintLevelEnd creates it on its first call and uses its width to centre the text.
     */
    Image endScreenImage;
    boolean exiting;
    /**
     * These three flags form the end sequence. checkLevelEnd sets levelEnded, paintLevelEnd sets
     * bannerDone once the banner is full, run sets awaitingContinue 777 ms later, and only then
     * does handleKey accept key 5 or the menu key.
     */
    boolean levelEnded = false;
    boolean bannerDone = false;
    boolean awaitingContinue = false;
    boolean bannerFirstPaint;
    /**
     * Highest item index pickUpItem accepts. Index 0 is health, and higher indices alternate
     * weapon and ammo.
     */
    int maxItemIndex;
    int bannerWidth;
    int bannerY;
    /**
     * Fill width at the last progress repaint. stepProgress repaints only when the width changes.
     */
    int lastProgressWidth;
    /**
     * Millisecond time the freeze from weapon 5 ends. Enemies skip thinking while the clock is
     * below it.
     */
    long freezeUntil;
    boolean gameCompleted;
    int viewHeight;
    int halfViewHeight;
    /**
     * Gates enemy movement, the transform timer and projectile updates in tick. run recomputes it
     * each pass as "no menu open and no finished banner".
     */
    boolean playing;
    static boolean debugMode;
    static boolean godMode;
    byte[] headerData;
    /**
     * keyPending means the key is acted on once, keyRepeat means it is acted on every pass of run
     * while held. keyPressed sets exactly one of the two.
     */
    boolean keyPending;
    boolean keyRepeat;
    int currentKey;
    /**
     * Kills per unit type, indexed by type minus one. It is saved with the game and summed into
     * the score at a win.
     */
    byte[] killCounts;
    /**
     * Frames per unit type in unitDefs and unitImages. paintUnitAt uses direction times 3 plus
     * frame for the first twelve, and frame 12 for a fallen unit.
     */
    int unitFrames;
    int unitTypeCount;
    int unitTypesToLoad;
    /**
     * Lower edge of the map area in pixels. Tiles, units and corpses whose top is at or below it
     * are not drawn.
     */
    int mapBottom;
    boolean keyHandled;
    boolean keyReleasedFlag;
    /**
     * Number of three-byte unit entries (x, y, type) read from level byte 9 onward.
     */
    int unitEntryCount;
    static byte startMode;
    /**
     * Number of three-byte object entries after the unit entries. loadLevel derives it from the
     * record size.
     */
    int objectEntryCount;
    int tileCount;
    byte objectTemplateCount;
    /**
     * Bytes 2 to 4 of the level record, copied by loadLevel.
     */
    byte[] levelData;
    /**
     * playSound ignores any index at or above this. toggleSwitch and pickUpItem check it before
     * using sounds 10 and 9.
     */
    static int soundCount;
    int progressValue;
    int progressMax;
    int barBlue;
    int barGreen;
    int barRed;
    int barX;
    int barY;
    int barWidth;
    int barHeight;
    int fillX;
    int fillY;
    int fillWidth;
    int fillHeight;
    static int cacheSize;
    /**
     * Number of the last level. Its record is 800 bytes instead of 237.
     */
    static int maxLevel;
    static int resourceSize = 2048;
    /**
     * True until openMenuScreen first runs. While true, loadLevel spawns units from the level data
     * without looking at the save.
     */
    static boolean firstRun;
    /**
     * When the player was turned into another unit type. tick drains the player's health by one
     * point per 200 ms from this time.
     */
    long transformTime;
    int playerIndex;
    int playerType;
    byte[][] floorMap;
    /**
     * The current level record. Bytes 0 and 1 hold the highest map x and y, byte 2 selects the
     * tile sheets, unit entries start at byte 9, and object entries follow them.
     */
    byte[] levelBytes;
    // per unit: type, x, y, offset x, offset y, frame, original type, idle delay,
    // control (1 player side, 2 enemy), direction (+8 while moving), health, speed
    int[][] units;
    // per projectile: type, x, y, offset x, offset y, velocity x, velocity y, phase,
    // radius, power, owner, origin x, origin y, timer
    int[][] projectiles;
    /**
     * Values 1..maxUnits mark the cell of unit slot value-1. Values at or above tileBase are
     * object tile codes, and 0 is empty.
     */
    byte[][] objectMap;
    // row 0: owned weapon item, row 1: ammo
    byte[][] weapons;
    int scrollX;
    int scrollY;
    /**
     * While true, key events go to subScreen and paint delegates to it.
     */
    static boolean menuScreenActive;
    GameMenu subScreen;
    /**
     * Object templates, each templateWidth by templateHeight bytes. placeTemplate loads them when
     * first needed.
     */
    byte[] objectTemplates;
    int tileDefCount;
    private Random random;
    /**
     * Tile index where the weapon icons cut from /wp.png begin. Weapon n uses icons n*2+base-1 and
     * the one after it.
     */
    int weaponTileBase;
    /**
     * 0 means no weapon, and 1 to 6 index columns of weapons. fireWeapon uses it as the projectile
     * kind.
     */
    byte selectedWeapon;
    static String sheetPrefix;
    int bannerHeight;
    /**
     * Number of unit slots. It is also the highest unit code in objectMap and the upper bound for
     * corpse codes on the floor.
     */
    int maxUnits;
    Image[] tileImages;
    int templateWidth;
    int templateHeight;
    /**
     * Freeze state seen on the previous frame, so updateFreeze can act once, on the frame the
     * freeze ends.
     */
    boolean frozen;
    boolean showingMessage;
    /**
     * Maps level unit codes to unit types. As set here it is the identity.
     */
    static byte[] typeMap;
    static int totalScore;
    int projectileSlots;
    long lastSwitchTime;
    /**
     * After a finished level, tells handleKey whether key 5 loads the next level or opens the menu
     * screen.
     */
    boolean continueToNextLevel;
    /**
     * paint redraws the map only while this is set. paintGame clears it while the menu is open, so
     * the map is drawn once beneath the menu.
     */
    boolean mapDirty;
    boolean progressVisible;
    /**
     * Set when every enemy is gone but the level has an exit. The player must then reach exit tile
     * 39, and paintStatus blinks its icon.
     */
    boolean exitRequired;
    /**
     * Marks that settings or progress should be written out. openMenuScreen stores them only when
     * this is set.
     */
    boolean settingsChanged;
    Image overlayImage;
    int itemTileBase;
    /**
     * Per tile index, whether the level needs the tile. loadTileImages drops the images of unused
     * tiles, and the array is discarded after loading.
     */
    boolean[] tilesUsed;
    /**
     * Scales all movement. A step of s sub-cells moves s*(1+speedFactor) per call.
     */
    static byte speedFactor;
    boolean hasExit;
    int tileHeight;
    int halfTileHeight;
    /**
     * Sub-cell steps per map cell. A unit whose offset reaches plus or minus this value moves to
     * the next cell.
     */
    int cellSteps;
    int rubbleTile;
    /**
     * Map codes are tile index plus this value, and codes below it are units, corpses or empty.
     */
    int tileBase;
    int tileWidth;
    int halfTileWidth;
    /**
     * paint does nothing until run has loaded the texts and cleared this.
     */
    static boolean loading;
    boolean loadingScreen;
    Thread gameThread;
    long bannerDoneTime;
    int unitSize;
    boolean[] unitTypesUsed;
    int cellSize;
    Image[] unitImages;
    /**
     * checkLevelEnd runs only once 1777 ms have passed since this time. Kills, loads and the
     * transform timeout push it forward.
     */
    long nextEndCheck;
    int shakeX;
    int shakeY;
    /**
     * Toggled by updateBlink every 333 ms and used for blinking tiles and icons. flashOn toggles
     * every 555 ms.
     */
    boolean blinkOn;
    boolean flashOn;
    int weaponSlots;
    boolean levelWon = false;
    long lastBlinkMs;
    long lastFlashMs;
    /**
     * Tile columns needed to cover the screen: fullCols, plus one when a partial column remains.
     * Rows work the same way in half-tile steps.
     */
    int visibleCols;
    int fullCols;
    /**
     * Highest valid x index of the map grids, read unsigned from level byte 0.
     */
    int mapMaxX;
    /**
     * Map cell used as the reference corner of the diamond view. updateCamera derives it from the
     * player's cell.
     */
    int viewX;
    /**
     * Cell where the freeze was fired. Units within 5 cells of it are hit when the freeze ends.
     */
    int freezeX;
    int viewTop;
    int visibleRows;
    int fullRows;
    int mapMaxY;
    int viewY;
    int freezeY;

    static {
        cacheSize = 1536;
        sheetPrefix = "SH";
        startMode = 3;
        soundCount = 11;
        debugMode = false;
        godMode = false;
        gameCycle = 0;
        speedFactor = 1;
        totalScore = 0;
        maxLevel = 9;
        running = true;
        loading = true;
        firstRun = true;
        menuScreenActive = false;
        // Identity mapping: each level unit code 0..5 becomes the same unit type.
        typeMap = new byte[]{0, 1, 2, 3, 4, 5};
    }

    /**
     * Sets defaults for one game session. Maps, units and weapons get placeholder sizes that
     * loadLevel replaces once the level's dimensions are known.
     */
    public GameScreen() {
        gameCompleted = false;
        playerIndex = 0;
        playerType = 1;
        cellSteps = 16;
        tileWidth = 32;
        tileHeight = 16;
        halfTileWidth = tileWidth / 2;
        halfTileHeight = tileHeight / 2;
        cellSize = 16;
        unitSize = 16;
        scrollX = 0;
        scrollY = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        halfScreenWidth = screenWidth / 2;
        viewTop = 0;
        viewHeight = screenHeight;
        halfViewHeight = screenHeight / 2;
        exiting = false;
        menuOpen = false;
        menuOutline = true;
        shadowCrossOnly = true;
        menuHatch = true;
        mapMaxX = 31;
        mapMaxY = 31;
        maxUnits = 31;
        objectMap = new byte[2][2];
        floorMap = new byte[2][2];
        tileDefCount = 36;
        projectileSlots = 16;
        selectedWeapon = 0;
        weaponSlots = 7;
        // Row 0 holds the item code of the owned weapon and row 1 its ammo, indexed by weapon
        // slot. loadLevel and restartLevel recreate it with weaponSlots columns.
        weapons = new byte[2][weaponSlots + 1];
        units = new int[12][maxUnits + 2];
        projectiles = new int[15][projectileSlots + 2];
        levelData = new byte[3];
        viewX = 0;
        viewY = 0;
        fullCols = screenWidth / tileWidth;
        // Rows are counted in half tile heights because isometric rows overlap by half a tile. A
        // 208-pixel-high screen gives 208/8 = 26 rows.
        fullRows = screenHeight / halfTileHeight;
        visibleCols = fullCols;
        visibleRows = fullRows;
        random = new Random();
        playing = false;
        loadingScreen = false;
        progressVisible = false;
        mapDirty = false;
        showingMessage = false;
        shakeX = 0;
        shakeY = 0;
        progressValue = 0;
        progressMax = 100;
        lastProgressWidth = -1;
        menuIndex = 0;
        menuCount = 7;
        menuTextWidth = 0;
        menuBackgroundPending = true;
        bannerDoneTime = 0L;
        bannerWidth = 0;
        bannerY = 0;
        bannerHeight = 0;
        bannerFirstPaint = true;
        freezeUntil = 0L;
        transformTime = 0L;
        lastSwitchTime = 0L;
        nextEndCheck = 0L;
        exitRequired = false;
        continueToNextLevel = false;
        settingsChanged = true;
        blinkOn = false;
        lastBlinkMs = 0L;
        flashOn = false;
        lastFlashMs = 0L;
        tileCount = 94;
        weaponTileBase = 76;
        unitTypeCount = 4;
        unitTypesToLoad = unitTypeCount;
        unitFrames = 14;
        killCounts = new byte[unitTypeCount];
        overlayVisible = false;
        mapBottom = screenHeight;
        maxItemIndex = 13;
        bobCounter = 0;
        lastFrameTime = 0L;
        frameTime = 0L;
        tileBase = 32;
        rubbleTile = 40;
        shieldMax = 5000;
        shieldRemaining = 0;
        frozen = false;
        templateWidth = 6;
        templateHeight = 6;
        objectTemplateCount = 50;
        objectEntryCount = 20;
        hasExit = false;
        itemCodeBase = 70;
        itemTileBase = weaponTileBase;
        unitEntryCount = 28;
        menuKey = KEY_POUND;
        keyRepeat = false;
        keyPending = false;
        currentKey = 0;
        keyHandled = true;
        keyReleasedFlag = false;
        // The fonts must be loaded before paintMenu and paintLevelEnd measure text with
        // GameMenu.textRenderer.
        GameMenu.loadFonts();
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewHeight = screenHeight;
        GameMenu.screenWidth = screenWidth;
        GameMenu.screenHeight = screenHeight;
        // The thread is only created here. start runs it once the canvas is on the display.
        gameThread = new Thread(this);
    }

    /**
     * Runs one frame in a fixed order: enemy units, the player's transform timer, blink timers,
     * camera, a synchronous repaint, then projectiles and the freeze. It then sleeps out the rest
     * of a 100 ms frame.
     */
    private final void tick() {
        long startTime = System.currentTimeMillis();
        if (playing) {
            updateUnits();
            // While the player is in another unit's form and still player-controlled, health
            // counts down from 100 by one per 200 ms. After 10 s it is 100-50 = 50, and at 20 s it
            // reaches 0. The slot then gets full health but enemy control (2), so it becomes an
            // enemy, and the end check is held for 3333 ms.
            if (units[0][playerIndex] > 0 && units[0][playerIndex] != playerType && units[8][playerIndex] == 1) {
                units[10][playerIndex] = 100 - (int) ((startTime - transformTime) / 200L);
                if (units[10][playerIndex] <= 0) {
                    units[10][playerIndex] = 100;
                    units[8][playerIndex] = 2;
                    nextEndCheck = System.currentTimeMillis() + 3333L;
                }
            }
        }
        updateBlink();
        updateFlash();
        if (units != null) {
            updateCamera();
        }
        // The paint must finish before projectiles move, because paintProjectileAt advances blast
        // phases that updateProjectiles and advanceExplosion then read.
        repaint();
        serviceRepaints();
        if (playing) {
            updateProjectiles();
            updateFreeze();
        }
        long elapsed = System.currentTimeMillis() - startTime;
        long frameLength = 100L;
        // A frame that took 100 ms or longer is not padded, so slow frames run back to back.
        if (elapsed < frameLength) {
            try {
                Thread.sleep(frameLength - elapsed);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Reads a byte as 0..255, so -1 gives 255 and -128 gives 128.
     */
    private static int toUnsigned(byte value) {
        int result = value;
        if (value < 0) {
            result = 256 + value;
        }
        return result;
    }

    /**
     * Clears every cell within a square of the given radius that still holds this unit's mark
     * (slot+1). With radius 0 only the given cell is cleared, and cells off the map throw and are
     * skipped.
     */
    private final void clearUnitMarks(int unit, int x, int y, int radius) {
        for (int row = y - radius; row <= y + radius; row++) {
            for (int col = x - radius; col <= x + radius; col++) {
                try {
                    if (objectMap[col][row] == unit + 1) {
                        objectMap[col][row] = 0;
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Draws the in-game menu box centred in the view area, with the selected row highlighted. The
     * sound entry swaps to its "off" text while sound is disabled.
     */
    private final void paintMenu(Graphics graphics) {
        int length = texts[2].length;
        // The widest string of the whole menu row, including the sound-off text, is measured once
        // and cached.
        if (this.menuTextWidth <= 0) {
            for (int i = 0; i < length; i++) {
                int width;
                if ((width = GameMenu.textRenderer.stringWidth(texts[2][i])) > this.menuTextWidth) {
                    this.menuTextWidth = width;
                }
            }
        }
        int lineHeight;
        // Each line is the font height plus 3 pixels, shrunk to plus 2 if the box would not fit. A
        // 12-pixel font with 7 entries needs 105 pixels, or 98 if the view is 100 pixels high.
        int boxHeight = (lineHeight = GameMenu.textRenderer.getHeight() + 3) * menuCount;
        int textWidth = this.menuTextWidth;
        int left = this.screenWidth - textWidth >> 1;
        if (boxHeight >= viewHeight) {
            boxHeight = (lineHeight = GameMenu.textRenderer.getHeight() + 2) * menuCount;
        }
        int y = viewTop + (viewHeight - boxHeight >> 1);
        graphics.setFont(GameMenu.menuFont);
        graphics.setClip(0, viewTop, this.screenWidth, viewHeight);
        int color = graphics.getColor();
        // Draws parallel diagonal lines every 2 pixels in both start directions, so they cover the
        // whole screen. The longer screen side is used as the line length.
        if (menuBackgroundPending && menuHatch) {
            graphics.setColor(0);
            int size;
            if ((size = this.screenWidth) < screenHeight) {
                size = screenHeight;
            }
            for (int i = 0; i < this.screenWidth; i += 2) {
                graphics.drawLine(i, 0, i + size, size);
            }
            for (int i = 0; i < screenHeight; i += 2) {
                graphics.drawLine(0, i, size, i + size);
            }
        }
        graphics.setColor(0);
        // The box has a 7-pixel margin around the text block. The border is drawn one pixel inside
        // the filled area.
        graphics.fillRect(left - 7, y - 7, textWidth + 7 + 7, boxHeight + 7 + 7);
        graphics.setColor(16777215);
        graphics.drawRect(left - 7, y - 7, textWidth + 7 + 7 - 1, boxHeight + 7 + 7 - 1);
        if (arrowImage != null) {
            // The arrow image is drawn at the bottom right, with half its width off the screen.
            graphics.drawImage(arrowImage, this.screenWidth - (arrowImage.getWidth() >> 1),
                    viewTop + viewHeight - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        for (int item = 0; item < menuCount; item++) {
            int textIndex = item;
            // the sound entry shows its "off" text, stored last
            if (item == 1 && !GameState.soundEnabled) {
                textIndex = length - 1;
            }
            graphics.setColor(0);
            String text = texts[2][textIndex];
            // The black outline is the same text drawn at each neighbour offset before the white
            // text goes on top.
            if (menuBackgroundPending && menuOutline) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if ((dx != 0 || dy != 0) && (!shadowCrossOnly || dx == 0 || dy == 0)) {
                            GameMenu.textRenderer.drawString(graphics, text, left + dx, y + dy,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            // The highlight bar sits inside the border and starts one pixel above the text line.
            if (item == menuIndex) {
                graphics.setColor(115, 111, 0);
                graphics.fillRect(left - 7 + 1, y - 1, textWidth + 7 + 7 - 2, lineHeight - 1);
            }
            graphics.setColor(16777215);
            GameMenu.textRenderer.drawString(graphics, text, left, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        graphics.setColor(color);
        // Later menu paints without a fresh map redraw only the box and text.
        menuBackgroundPending = false;
    }

    /**
     * Sizes the grids to the map's highest indices plus one. Recreating units also empties every
     * unit slot.
     */
    private final void allocateMaps() {
        objectMap = new byte[mapMaxX + 1][mapMaxY + 1];
        floorMap = new byte[mapMaxX + 1][mapMaxY + 1];
        units = new int[12][maxUnits + 2];
    }

    /**
     * Reads six bytes per tile from "cc", field by field, for tileCount+2 entries. The table stays
     * cached until loadLevel sets it to null.
     */
    private void loadTileDefs() {
        if (tileDefs != null) {
            return;
        }
        byte[] data = GameState.resources.loadBytes("cc", resourceSize);
        tileDefCount = tileCount + 2;
        tileDefs = new byte[6][tileDefCount + 2];
        int pos = 0;
        for (int tile = 0; tile < tileDefCount; tile++) {
            for (int field = 0; field < 6; field++) {
                tileDefs[field][tile] = data[pos];
                pos++;
            }
        }
    }

    /**
     * Reads six bytes per frame from "cu" for (unitTypeCount+1)*unitFrames frames: (4+1)*14 = 70
     * frames, or 420 bytes.
     */
    private void loadUnitDefs() {
        if (unitDefs != null) {
            return;
        }
        int count = (unitTypeCount + 1) * unitFrames;
        unitDefs = new byte[6][count];
        byte[] data = GameState.resources.loadBytes("cu", resourceSize);
        int pos = 0;
        for (int frame = 0; frame < count; frame++) {
            for (int field = 0; field < 6; field++) {
                unitDefs[field][frame] = data[pos];
                pos++;
            }
        }
    }

    /**
     * progressMax counts the images still to be cut: 94 tiles plus 4*14 unit frames gives 150 when
     * both are needed.
     */
    private final void resetProgress() {
        progressValue = 0;
        progressMax = 0;
        if (tileImages == null) {
            progressMax += tileCount;
        }
        if (unitImages == null) {
            progressMax += unitTypesToLoad * unitFrames;
        }
    }

    /**
     * Cuts tile images in two passes, one per level sheet "/l" + levelBytes[2] + pass + ".png".
     * Each tile is cut only in the pass of the sheet it belongs to, and a failed cut leaves that
     * tile null.
     */
    private void loadTileImages() {
        loadTileDefs();
        if (tileImages != null) {
            return;
        }
        // Unit images are dropped too, so loadUnitImages cuts them again after the tiles.
        unitImages = null;
        int count = this.tileCount;
        int weaponBase = this.weaponTileBase;
        tileImages = new Image[count];
        int sheet = 0;
        for (int sheetIndex = 0; sheetIndex < 2; sheetIndex++) {
            Image image = null;
            try {
                image = Image.createImage(new StringBuffer().append("/l").append(levelBytes[2])
                        .append(sheetIndex).append(".png").toString());
            } catch (Exception e) {
                System.out.println(new StringBuffer().append(sheet).append(" ").append(e).toString());
            }
            for (int tile = 0; tile < count; tile++) {
                try {
                    int srcX = toUnsigned(tileDefs[0][tile]);
                    int srcY = toUnsigned(tileDefs[1][tile]);
                    byte width = tileDefs[2][tile];
                    byte height = tileDefs[3][tile];
                    // In the first pass the source switches to /wp.png at the weapon tiles. All
                    // weapon tiles are cut from it, and in the second pass they are skipped
                    // because their sheet is 0.
                    if (sheetIndex == 0 && tile == weaponBase) {
                        image = Image.createImage("/wp.png");
                    }
                    // a source y of 128 or more points into the second sheet
                    sheet = 0;
                    if (tile < weaponBase && srcY >= 128) {
                        srcY -= 128;
                        sheet = 1;
                    }
                    if (sheet == sheetIndex) {
                        if (width > 0 & height > 0) {
                            tileImages[tile] = Image.createImage(image, srcX, srcY, width, height, Sprite.TRANS_NONE);
                        } else {
                            tileImages[tile] = null;
                        }
                        if (tilesUsed != null && !tilesUsed[tile]) {
                            tileImages[tile] = null;
                        }
                    }
                } catch (Exception e) {
                    tileImages[tile] = null;
                }
                // The progress bar advances in the pass that owns the tile, so each tile adds one
                // step.
                if (sheet == sheetIndex) {
                    stepProgress();
                }
            }
        }
    }

    /**
     * Marks every tile index used by the level's objects and floors. Codes below tileBase give a
     * negative index, which throws and is skipped.
     */
    private final void markUsedTiles() {
        tilesUsed = new boolean[tileCount];
        for (int y = 0; y <= mapMaxY; y++) {
            for (int x = 0; x <= mapMaxX; x++) {
                try {
                    tilesUsed[objectMap[x][y] - tileBase] = true;
                } catch (Exception e) {}
                try {
                    tilesUsed[floorMap[x][y] - tileBase] = true;
                } catch (Exception e) {}
            }
        }
        // Index 0 is the base ground tile that paintMap draws under every cell. Rubble is loaded
        // too, as a blast can leave it where the level had none.
        tilesUsed[0] = true;
        tilesUsed[rubbleTile - tileBase] = true;
        // Tile 73 flashes to 74 in paintTile, so 74 is needed whenever 73 is.
        if (tilesUsed[73 - tileBase]) {
            tilesUsed[74 - tileBase] = true;
        }
        int firstDoor = 75 - tileBase;
        // Each door base tile (75 or 79) needs its four following tiles, since paintMap and
        // toggleSwitch draw and set codes up to base+3.
        if (tilesUsed[firstDoor]) {
            for (int k = 0; k < 4; k++) {
                tilesUsed[k + firstDoor] = true;
            }
        }
        int secondDoor = 79 - tileBase;
        if (tilesUsed[secondDoor]) {
            for (int k = 0; k < 4; k++) {
                tilesUsed[k + secondDoor] = true;
            }
        }
        int switchTile = 68 - tileBase;
        // A switch can turn into its other state, so both codes 68 and 69 are loaded if either
        // appears.
        if (tilesUsed[switchTile] || tilesUsed[switchTile + 1]) {
            tilesUsed[switchTile] = true;
            tilesUsed[switchTile + 1] = true;
        }
        int barrelTile = 70 - tileBase;
        // explode turns 70 and 71 into 72, and paintMap draws 70 beneath 71 and 72, so all three
        // are kept together.
        if (tilesUsed[barrelTile] || tilesUsed[barrelTile + 1] || tilesUsed[barrelTile + 2]) {
            tilesUsed[barrelTile] = true;
            tilesUsed[barrelTile + 1] = true;
            tilesUsed[barrelTile + 2] = true;
        }
        int crateTile = 63 - tileBase;
        boolean anyCrate = false;
        // explode turns 63..65 into 66 and 66 into 67, and paintMap draws 63 beneath 64..66, so
        // any one of 63..67 pulls in all five.
        for (int k = 0; k < 5; k++) {
            anyCrate |= tilesUsed[k + crateTile];
        }
        if (anyCrate) {
            for (int k = 0; k < 5; k++) {
                tilesUsed[k + crateTile] = true;
            }
        }
        // Weapon icons and item tiles are always needed, because the status bar and pickups can
        // show any of them.
        for (int tile = this.weaponTileBase; tile < tileCount; tile++) {
            tilesUsed[tile] = true;
        }
    }

    /**
     * Cuts the frames of each unit type from "/u" + type + ".png". Unused types skip loading the
     * sheet, so all their frames stay null. Every frame still advances the progress bar, which
     * matches the count in resetProgress.
     */
    private void loadUnitImages() {
        loadUnitDefs();
        if (unitImages != null) {
            return;
        }
        unitImages = new Image[unitTypeCount * unitFrames];
        for (int type = 0; type < unitTypeCount; type++) {
            Image image = null;
            boolean needed = true;
            if (unitTypesUsed != null && !unitTypesUsed[type]) {
                needed = false;
            }
            if (needed) {
                try {
                    image = Image.createImage(new StringBuffer().append("/u").append(type).append(".png").toString());
                } catch (Exception e) {}
            }
            for (int frame = 0; frame < unitFrames; frame++) {
                int index = type * unitFrames + frame;
                try {
                    int srcX = toUnsigned(unitDefs[0][index]);
                    int srcY = toUnsigned(unitDefs[1][index]);
                    byte width = unitDefs[2][index];
                    byte height = unitDefs[3][index];
                    if (width > 0 & height > 0 & image != null) {
                        unitImages[index] = Image.createImage(image, srcX, srcY, width, height, Sprite.TRANS_NONE);
                    } else {
                        unitImages[index] = null;
                    }
                    if (unitTypesUsed != null && !unitTypesUsed[type]) {
                        unitImages[index] = null;
                    }
                } catch (Exception e) {
                    unitImages[index] = null;
                    System.out.println(new StringBuffer().append("Err units=").append(index).append(" ").append(e)
                            .toString());
                }
                stepProgress();
            }
        }
    }

    /**
     * Marks which unit types the level's unit entries spawn, after mapping each code through
     * typeMap. A code outside typeMap is used unmapped, and an entry past the end of the record
     * stops the scan.
     */
    private final void markUsedUnitTypes() {
        unitTypesUsed = new boolean[unitTypeCount];
        int pos = 9;
        try {
            for (int entry = 0; entry < unitEntryCount; entry++) {
                pos++;
                pos++;
                byte type = levelBytes[pos];
                pos++;
                byte mapped = type;
                try {
                    mapped = typeMap[type];
                } catch (Exception e) {}
                if (mapped > 0) {
                    unitTypesUsed[mapped - 1] = true;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Damage depends on the attacker's type: type 3 deals 10, type 4 deals 2 and any other type
     * deals 1. In god mode no attack lands, whichever side it comes from.
     */
    private final void attack(int attackerType, int target) {
        if (godMode) {
            return;
        }
        int damage = 1;
        if (attackerType == 3) {
            damage = 10;
        }
        if (attackerType == 4) {
            damage = 2;
        }
        damageUnit(target, damage, attackerType);
    }

    /**
     * Lowers health in field 10. A unit reaching 0 either transforms, if it is of playerType and
     * hit by a typed attacker, or is killed. Explosions and the freeze pass attacker 0, so they
     * always kill.
     */
    private final void damageUnit(int unit, int amount, int attackerType) {
        if (godMode && unit == playerIndex) {
            return;
        }
        units[10][unit] -= amount;
        if (units[10][unit] <= 0) {
            // a defeated player turns into the attacker's kind instead of dying
            if (units[0][unit] == playerType && attackerType > 0) {
                int newType = attackerType;
                try {
                    newType = typeMap[attackerType];
                } catch (Exception e) {}
                // The new type comes from typeMap when the attacker's type has an entry there,
                // otherwise the raw attacker type is used.
                units[0][unit] = newType;
                units[10][unit] = 100;
                transformTime = System.currentTimeMillis();
                return;
            }
            units[10][unit] = 0;
            killUnit(unit);
        }
    }

    /**
     * Once the banner is complete, only resets the clip to the view for the arrow drawn after it.
     */
    private final void paintBannerClip(Graphics graphics) {
        if (bannerFirstPaint) {
            bannerFirstPaint = false;
        }
        graphics.setClip(0, viewTop, screenWidth, viewHeight);
    }

    /**
     * Animates the level-end banner: a red strip, or green after a win, grows from both screen
     * edges and then in height. After the completed game, unit slots 1.. are reused as falling
     * flakes drawn with tile 84.
     */
    private final void paintLevelEnd(Graphics graphics) {
        graphics.setClip(0, viewTop, screenWidth, viewHeight);
        graphics.setColor(0);
        int bannerSize = GameMenu.textRenderer.getHeight() + 5;
        try {
            // The first call sets up the banner, blacks the screen unless the game is completed,
            // and gives each non-player slot a random position and drift. Type 0 keeps these slots
            // out of game logic.
            if (endScreenImage == null) {
                endScreenImage = Image.createImage(1, 1);
                bannerY = (screenHeight >> 1) - (bannerSize >> 1);
                bannerWidth = 0;
                bannerHeight = 0;
                if (!gameCompleted) {
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (!gameCompleted) {
                    mapDirty = false;
                }
                for (int unit = 1; unit < units[0].length; unit++) {
                    units[0][unit] = 0;
                    units[1][unit] = Math.abs(random.nextInt() % screenWidth);
                    units[2][unit] = Math.abs(random.nextInt() % viewHeight);
                    // Drift x is -8..7 pixels per paint and drift y is 2..9, since the absolute
                    // value of a remainder by 8 is 0..7.
                    units[3][unit] = random.nextInt() % halfTileWidth >> 1;
                    units[4][unit] = 2 + Math.abs(random.nextInt() % halfTileHeight);
                }
            }
            int centerX = screenWidth - endScreenImage.getWidth() >> 1;
            int top = bannerY;
            graphics.setColor(190, 2, 0);
            if (levelWon) {
                graphics.setColor(30, 72, 0);
            }
            graphics.fillRect(0, top, bannerWidth, bannerHeight + 1);
            graphics.fillRect(screenWidth - bannerWidth, top + bannerSize - bannerHeight, bannerWidth, bannerHeight + 1);
            // Each paint widens both strips by 16 pixels. On a 176-pixel screen the width exceeds
            // 176 at the twelfth paint, and from then on the height grows one pixel per paint up
            // to the font height plus 5.
            bannerWidth += 16;
            if (bannerWidth > screenWidth) {
                bannerWidth = screenWidth;
                bannerHeight++;
                if (bannerHeight > bannerSize) {
                    bannerHeight = bannerSize;
                    if (!bannerDone) {
                        bannerDoneTime = System.currentTimeMillis();
                    }
                    bannerDone = true;
                    mapDirty = true;
                }
            }
            // Flakes wrap at the view edges, and a flake with zero drift is not drawn.
            if (gameCompleted) {
                for (int flake = 1; flake < units[0].length; flake++) {
                    if (units[3][flake] != 0 || units[4][flake] != 0) {
                        try {
                            graphics.drawImage(tileImages[84], units[1][flake], units[2][flake] + viewTop,
                                    Graphics.HCENTER | Graphics.VCENTER);
                        } catch (Exception e) {}
                        units[1][flake] += units[3][flake];
                        units[2][flake] += units[4][flake];
                        if (units[2][flake] < 0) {
                            units[2][flake] += viewHeight;
                        }
                        if (units[2][flake] > viewHeight) {
                            units[2][flake] -= viewHeight;
                        }
                        if (units[1][flake] < 0) {
                            units[1][flake] += screenWidth;
                        }
                        if (units[1][flake] > screenWidth) {
                            units[1][flake] -= screenWidth;
                        }
                    }
                }
            }
            // Text row 3 holds entry 0 for a lost level, 1 for a won level and 2 for the completed
            // game.
            int textIndex = 0;
            if (levelWon) {
                textIndex = 1;
                if (gameCompleted) {
                    textIndex++;
                }
            }
            String text = texts[3][textIndex];
            int textX = centerX - (4 + GameMenu.textRenderer.stringWidth(text) >> 1);
            graphics.setColor(0);
            graphics.setFont(GameMenu.menuFont);
            GameMenu.textRenderer.drawString(graphics, text, textX + 2, bannerY + 3,
                    Graphics.TOP | Graphics.LEFT);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the status bars at the bottom of the map: health, ammo of the selected weapon and
     * shield, stacked upward. The weapon, exit or transform icon sits at the left. Nothing is
     * drawn once the player is dead or no longer player-controlled.
     */
    private final void paintStatus(Graphics graphics) {
        if (units[10][playerIndex] > 0 && units[8][playerIndex] == 1) {
            graphics.setClip(0, viewTop, screenWidth, viewHeight);
            graphics.setColor(0);
            boolean playerForm = units[0][playerIndex] == playerType;
            int areaWidth = screenWidth - 5 - 5;
            int barTop = viewHeight - 7;
            int iconWidth = 0;
            byte weapon;
            // The weapon icon box appears only in the player's own form and not while the exit is
            // required.
            if ((weapon = this.selectedWeapon) > 0 && playerForm && !exitRequired) {
                int icon = weapon * 2 + weaponTileBase - 1;
                if (tileImages[icon] != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, mapBottom - 18, 36, 18);
                    graphics.setColor(1417727);
                    graphics.drawRect(0, mapBottom - 18, 35, 17);
                    iconWidth = 36;
                    // Weapon 6's icon is centred in the box, while other icons are aligned by
                    // their height so they sit near its bottom.
                    if (weapon == 6) {
                        graphics.drawImage(tileImages[icon], 18, mapBottom - 10,
                                Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        graphics.drawImage(tileImages[icon], 18,
                                mapBottom - 18 + (18 - (tileImages[icon].getHeight() - 7) >> 1),
                                Graphics.HCENTER | Graphics.TOP);
                    }
                    graphics.drawRect(0, mapBottom - 18, 35, 17);
                }
            }
            if (exitRequired) {
                iconWidth = 27;
                if (blinkOn) {
                    graphics.drawImage(tileImages[39 - tileBase], 16, mapBottom - 9,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                barTop -= 4;
            }
            int backColor = 0;
            int healthColor = 16711680;
            // In another unit's form the bar is black on red, so the draining health shows as a
            // shrinking black part, and tile 108 blinks as the icon.
            if (units[0][playerIndex] > 0 && units[0][playerIndex] != playerType) {
                int swap = healthColor;
                healthColor = 0;
                backColor = swap;
                iconWidth = 27;
                if (blinkOn) {
                    graphics.drawImage(tileImages[108 - tileBase], 16, mapBottom - 9,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                barTop -= 4;
            }
            int statusWidth = areaWidth - iconWidth;
            graphics.setColor(backColor);
            graphics.fillRect(iconWidth + 5, barTop, statusWidth, 5);
            int health;
            if ((health = units[10][playerIndex]) < 0) {
                health = 0;
            }
            if (health > 100) {
                health = 100;
            }
            // The fill is scaled to the inner width. With a 130-pixel bar and 50 health it is
            // (128*50)/100 = 64 pixels.
            int healthFill = (statusWidth - 2) * health / 100;
            graphics.setColor(healthColor);
            graphics.fillRect(iconWidth + 5 + 1, barTop + 1, healthFill, 3);
            // Weapon 6 has no ammo bar. Its charge shows as the shield bar instead.
            if (this.selectedWeapon > 0 && this.selectedWeapon != 6 && playerForm && !exitRequired) {
                graphics.setColor(0);
                barTop -= 7;
                graphics.fillRect(iconWidth + 5, barTop, statusWidth, 5);
                byte ammo;
                if ((ammo = weapons[1][this.selectedWeapon]) < 0) {
                    ammo = 0;
                }
                if (ammo > 100) {
                    ammo = 100;
                }
                int ammoFill = (statusWidth - 2) * ammo / 100;
                graphics.setColor(250, 180, 10);
                graphics.fillRect(iconWidth + 5 + 1, barTop + 1, ammoFill, 3);
            }
            if (this.shieldRemaining <= 0) {
                return;
            }
            graphics.setColor(0);
            int shieldTop = barTop - 7;
            graphics.fillRect(iconWidth + 5, shieldTop, statusWidth, 5);
            int shield;
            if ((shield = this.shieldRemaining) < 0) {
                shield = 0;
            }
            if (shield > shieldMax) {
                shield = shieldMax;
            }
            // Scaled to shieldMax, so 2500 remaining of 5000 fills half of the inner width.
            int shieldFill = (statusWidth - 2) * shield / shieldMax;
            graphics.setColor(30, 10, 255);
            graphics.fillRect(iconWidth + 5 + 1, shieldTop + 1, shieldFill, 3);
            return;
        }
    }

    /**
     * On the frame the freeze ends, every unit other than the player within 5 cells of its centre
     * takes 200 damage. Cells holding object codes or nothing index outside units and are skipped.
     */
    private final void updateFreeze() {
        boolean active;
        // when the freeze ends, units around its centre take heavy damage
        if ((active = System.currentTimeMillis() < freezeUntil) != frozen && !active) {
            for (int y = freezeY - 5; y <= freezeY + 5; y++) {
                for (int x = freezeX - 5; x <= freezeX + 5; x++) {
                    try {
                        int unit = objectMap[x][y] - 1;
                        if (units[0][unit] > 0 && unit != playerIndex) {
                            damageUnit(unit, 200, 0);
                        }
                    } catch (Exception e) {}
                }
            }
        }
        frozen = active;
    }

    /**
     * Leaves the menu screen. run's inner loop sees menuScreenActive change and breaks out to load
     * the level again.
     */
    final void leaveMenuScreen() {
        menuOpen = false;
        menuScreenActive = false;
        subScreen = null;
    }

    /**
     * Shows the canvas and starts the game thread. A Thread can be started only once, so this runs
     * once per instance.
     */
    final void start() {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        running = true;
        gameThread.start();
    }

    /**
     * Returns true when the unit is stepping after the call. A step already under way is simply
     * continued, whatever the keys.
     */
    private final boolean tryMove(int unit, boolean left, boolean right, boolean up, boolean down) {
        if (units[0][unit] <= 0) {
            return false;
        }
        if (units[9][unit] > 7) {
            stepUnit(unit);
            return true;
        }
        if (!(left | right | up | down)) {
            return false;
        }
        int targetX = units[1][unit];
        int targetY = units[2][unit];
        if (left) {
            targetX--;
        }
        if (right) {
            targetX++;
        }
        if (up) {
            targetY--;
        }
        if (down) {
            targetY++;
        }
        byte dir;
        // Diagonal directions (4..7) are refused, so keys 1, 3, 7 and 9 do nothing.
        if ((dir = directionTo(units[1][unit], units[2][unit], targetX, targetY)) > 3) {
            return false;
        }
        // the first press only turns the unit
        if (units[9][unit] != dir) {
            units[9][unit] = dir;
            return false;
        }
        // Off the map the occupant stays 100, which counts as an object, so the move is refused.
        byte occupant = 100;
        byte floor = 0;
        try {
            occupant = objectMap[targetX][targetY];
        } catch (Exception e) {}
        try {
            floor = floorMap[targetX][targetY];
        } catch (Exception e) {}
        if (isBlocked(targetX, targetY, units[1][unit], units[2][unit])) {
            return false;
        }
        // A player in another unit's form attacks whoever is in the target cell and cannot step
        // into any occupied cell. Stepping onto floor 108 removes that tile and restores the
        // player's own form. Item pickup is skipped in this form.
        if (unit == playerIndex && units[0][unit] != playerType) {
            if (occupant > 0 && occupant <= maxUnits) {
                attack(units[0][unit], occupant - 1);
                nextAnimFrame(unit);
            }
            if (occupant > 0) {
                return false;
            }
            if (floor == 108) {
                floorMap[targetX][targetY] = 0;
                units[0][playerIndex] = playerType;
            }
        } else {
            // In the player's own form, bumping into an occupied cell tries its switch. Otherwise
            // any item on the target floor is picked up before moving.
            if (occupant > 0) {
                toggleSwitch(targetX, targetY, true);
                return false;
            }
            pickUpItem(targetX, targetY);
        }
        units[3][unit] = 0;
        units[4][unit] = 0;
        // The target cell is claimed before the step starts. The old cell keeps its mark until
        // stepUnit crosses over.
        objectMap[targetX][targetY] = (byte) (unit + 1);
        units[9][unit] = dir + 8;
        stepUnit(unit);
        return true;
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Turns 0..255 back into a byte, so 200 becomes -56. Values below 128 are unchanged.
     */
    private static byte toSigned(int value) {
        int result = value;
        if (value > 127) {
            result = value - 256;
        }
        return (byte) result;
    }

    /**
     * Records the key for the game thread. Codes -1..-4 become 2, 8, 4 and 6, -5 and -6 become 5,
     * and -7 becomes the menu key.
     */
    protected final void keyPressed(int keyCode) {
        if (menuScreenActive) {
            subScreen.setPendingCommand(keyCode);
            return;
        }
        if (keyCode == -1) {
            keyCode = KEY_NUM2;
        }
        if (keyCode == -2) {
            keyCode = KEY_NUM8;
        }
        if (keyCode == -3) {
            keyCode = KEY_NUM4;
        }
        if (keyCode == -4) {
            keyCode = KEY_NUM6;
        }
        if (keyCode == -6 || keyCode == -5) {
            keyCode = KEY_NUM5;
        }
        if (keyCode == -7) {
            keyCode = menuKey;
        }
        // Fire is a one-shot press, except with weapon 2 while playing, where holding 5 repeats.
        // The star key, the menu key and every key while the menu is open are always one-shot.
        boolean singleShot = !(playing && selectedWeapon == 2);
        if (keyCode == KEY_NUM5 && singleShot || keyCode == KEY_STAR || keyCode == menuKey || menuOpen) {
            keyPending = true;
            keyRepeat = false;
        } else {
            keyRepeat = true;
            keyPending = false;
        }
        keyHandled = false;
        currentKey = keyCode;
    }

    /**
     * If the game thread already acted on the key, it is cleared now. Otherwise the clear is left
     * to processKey, so a quick tap is still acted on once.
     */
    protected final void keyReleased(int keyCode) {
        if (menuScreenActive) {
            subScreen.clearCommand();
            return;
        }
        if (keyHandled) {
            currentKey = 0;
            return;
        }
        keyReleasedFlag = true;
    }

    /**
     * Moves the menu selection with keys 2 and 8, wrapping at both ends, and runs the selected
     * entry with key 5. Entries 5 and 6 save first and then open the menu screen or stop the game
     * loop.
     */
    private final void handleMenuKey() {
        playing = false;
        switch (currentKey) {
            case KEY_NUM2:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuCount - 1;
                    return;
                }
                break;
            case KEY_NUM5:
                settingsChanged = true;
                switch (menuIndex) {
                    case 0:
                        menuOpen = false;
                        break;
                    // Toggling sound off stops anything playing. The menu then shows the sound-off
                    // text for this entry.
                    case 1:
                        GameState.soundEnabled = !GameState.soundEnabled;
                        if (!GameState.soundEnabled) {
                            stopSound();
                        }
                        break;
                    case 2:
                        showMessage();
                        saveGame();
                        menuOpen = false;
                        break;
                    // Restart reloads the level and restores the saved game if it belongs to this
                    // level. The entry below clears the save flag and spawns the level fresh.
                    case 3:
                        showMessage();
                        restartLevel(false, false);
                        menuOpen = false;
                        break;
                    case 4:
                        showMessage();
                        GameState.saveSlotUsed = 0;
                        storeSettings();
                        restartLevel(true, false);
                        menuOpen = false;
                        break;
                    case 5:
                        showMessage();
                        saveGame();
                        continueToNextLevel = false;
                        openMenuScreen();
                        return;
                    case 6:
                        showMessage();
                        saveGame();
                        running = false;
                        return;
                    default:
                        break;
                }
                mapDirty = true;
                break;
            case KEY_NUM8:
                menuIndex++;
                if (menuIndex >= menuCount) {
                    menuIndex = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Acts on currentKey once per call. It handles the level-end prompt, the menu toggle,
     * movement, fire and weapon cycling, and marks the key handled so keyReleased can clear it.
     */
    private final void handleKey() {
        keyHandled = true;
        if (levelEnded) {
            // The banner accepts only key 5 or the menu key, and only after awaitingContinue is
            // set. A loss always restarts the same level from its save or fresh state.
            if (awaitingContinue && (currentKey == KEY_NUM5 || currentKey == menuKey)) {
                if (levelWon) {
                    if (continueToNextLevel) {
                        restartLevel(false, true);
                    } else {
                        openMenuScreen();
                    }
                    return;
                }
                restartLevel(false, false);
            }
            return;
        }
        if (currentKey == menuKey) {
            menuOpen = !menuOpen;
            if (!menuOpen) {
                overlayImage = null;
            }
        }
        if (menuOpen) {
            handleMenuKey();
            return;
        }
        mapDirty = true;
        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;
        boolean firePressed = false;
        switch (currentKey) {
            case KEY_NUM1:
                left = true;
                up = true;
                break;
            case KEY_NUM2:
                up = true;
                break;
            case KEY_NUM3:
                right = true;
                up = true;
                break;
            case KEY_NUM4:
                left = true;
                break;
            case KEY_NUM5:
                firePressed = true;
                break;
            case KEY_NUM6:
                right = true;
                break;
            case KEY_NUM7:
                left = true;
                down = true;
                break;
            case KEY_NUM8:
                down = true;
                break;
            case KEY_NUM9:
                right = true;
                down = true;
                break;
            default:
                break;
        }
        if (units[0][playerIndex] > 0 && units[8][playerIndex] == 1 && units[10][playerIndex] > 0) {
            tryMove(playerIndex, left, right, up, down);
            if (firePressed && units[0][playerIndex] == playerType) {
                fireWeapon(playerIndex);
            }
            // key 0 cycles to the previous weapon that has ammo
            if (currentKey == KEY_NUM0) {
                // Example: with weapon 3 selected and only weapons 1 and 5 owned with ammo, 2 is
                // skipped and 1 is chosen. The next press reaches 0, restarts from 6 and picks 5.
                // With no usable weapon the result is 0.
                byte weapon;
                if ((weapon = (byte) (this.selectedWeapon - 1)) < 0) {
                    weapon = 6;
                }
                while (weapon != 0 && (weapons[0][weapon] <= 0 || weapons[1][weapon] <= 0)) {
                    if (--weapon < 0) {
                        weapon = 6;
                    }
                }
                if (weapon == 0) {
                    weapon = 6;
                    while (weapon != 0 && (weapons[0][weapon] <= 0 || weapons[1][weapon] <= 0)) {
                        if (--weapon < 0) {
                            weapon = 6;
                        }
                    }
                }
                this.selectedWeapon = weapon;
                currentKey = 0;
            }
        }
    }

    /**
     * A key released before it was handled is cleared right after this pass, so a tap acts exactly
     * once.
     */
    private final void processKey() {
        handleKey();
        if (keyReleasedFlag) {
            currentKey = 0;
            keyReleasedFlag = false;
        }
    }

    /**
     * Loads "hd" once per screen object.
     */
    private final void loadHeaderData() {
        if (headerData == null) {
            headerData = GameState.resources.loadBytes("hd", resourceSize);
        }
    }

    // Returns true when there is no saved game for the current level.
    private boolean restoreGame() {
        // Save layout: byte 8 flags a save, byte 9 holds its level, and from byte 10 come 31 units
        // of 12 two-byte fields (744 bytes). Then viewX and viewY, 4 kill counts, the selected
        // weapon, 7 interleaved weapon slot pairs ending at byte 777, and the packed floor.
        GameState.loadSave();
        byte[] save;
        if ((save = GameState.saveData)[9] == GameState.level && save[8] != 0) {
            int pos = 10;
            for (int unit = 0; unit < maxUnits; unit++) {
                for (int field = 0; field < 12; field++) {
                    byte high = save[pos];
                    pos++;
                    byte low = save[pos];
                    pos++;
                    units[field][unit] = toSignedShort(high, low);
                }
            }
            byte highX = save[pos];
            pos++;
            byte lowX = save[pos];
            pos++;
            viewX = toSignedShort(highX, lowX);
            byte highY = save[pos];
            pos++;
            byte lowY = save[pos];
            pos++;
            viewY = toSignedShort(highY, lowY);
            for (int type = 0; type < unitTypeCount; type++) {
                killCounts[type] = save[pos];
                pos++;
            }
            selectedWeapon = save[pos];
            pos++;
            for (int slot = 0; slot < weaponSlots; slot++) {
                for (int field = 0; field < 2; field++) {
                    weapons[field][slot] = save[pos];
                    pos++;
                }
            }
            int remaining;
            // Everything after the fixed part, including trailing zero bytes, is handed to
            // GameState.unpack.
            byte[] packed = new byte[(remaining = save.length - pos) + 2];
            for (int k = 0; k < remaining; k++) {
                packed[k] = save[pos];
                pos++;
            }
            byte[] floor = GameState.unpack(packed);
            int index = 0;
            // The floor is stored row by row, with x varying fastest, matching saveGame.
            for (int y = 0; y <= mapMaxY; y++) {
                int x = 0;
                for (; x <= mapMaxX && index < floor.length; index++, x++) {
                    try {
                        floorMap[x][y] = floor[index];
                        // Any floor content but a door (75 or 79) clears the object above it.
                        // Switches (68 and 69) are copied back as objects and their door is reset
                        // to the saved switch state without sound or cooldown; the door's own cell
                        // may come later in the scan, so it must not clear that state again.
                        if (floor[index] > 0 && floor[index] != 75 && floor[index] != 79) {
                            objectMap[x][y] = 0;
                        }
                        if (floor[index] == 68 || floor[index] == 69) {
                            objectMap[x][y] = floor[index];
                            toggleSwitch(x, y, false);
                        }
                    } catch (Exception e) {}
                }
            }
            // The unit marks are rebuilt last, so they overwrite anything the floor pass left in
            // those cells.
            markUnits();
            return false;
        }
        return true;
    }

    /**
     * Loads the current level's record, builds the maps, places objects and units from the save or
     * the level data, and cuts only the tile and unit images the level uses. The progress bar
     * advances during the cutting.
     */
    private final void loadLevel() {
        loadingScreen = true;
        playing = false;
        mapDirty = false;
        menuOpen = false;
        exitRequired = false;
        // After the completed game the menu screen starts level 1 here, not through
        // restartLevel, so the end of the last level is cleared here too.
        levelEnded = false;
        bannerDone = false;
        awaitingContinue = false;
        gameCompleted = false;
        endScreenImage = null;
        fullCols = screenWidth / tileWidth;
        fullRows = screenHeight / halfTileHeight;
        visibleCols = fullCols;
        visibleRows = fullRows;
        if (visibleCols * tileWidth < screenWidth) {
            visibleCols++;
        }
        if (visibleRows * halfTileHeight < screenHeight) {
            visibleRows++;
        }
        int levelSlots = maxLevel + 1;
        int levelSize = 237;
        if (GameState.level == maxLevel) {
            levelSize = 800;
        }
        // With 237 bytes: 79 entries minus 28 unit entries minus 3 gives 48 object entries. The
        // last level gets 266-31 = 235.
        objectEntryCount = levelSize / 3 - unitEntryCount - 1 - 2;
        byte[] data = null;
        int attempt = 0;
        // Each try loads "ll" and keeps it if its first byte is positive. Otherwise it loads "lm"
        // and stops once that one's first byte is non-zero. There are at most 17 tries, 17 ms
        // apart.
        for (byte first = 0; first == 0 && attempt < 17;
                first = (data = GameState.resources.loadBytes("lm", levelSize * levelSlots))[0], attempt++) {
            data = GameState.resources.loadBytes("ll", levelSize * levelSlots);
            try {
                Thread.sleep(17L);
            } catch (Exception e) {}
            if (data[0] > 0) {
                break;
            }
        }
        levelBytes = new byte[levelSize];
        // Level n's record starts at (n-1)*levelSize in the loaded block.
        System.arraycopy(data, (GameState.level - 1) * levelSize, levelBytes, 0, levelSize);
        mapMaxX = toUnsigned(levelBytes[0]);
        mapMaxY = toUnsigned(levelBytes[1]);
        for (int k = 0; k < 3; k++) {
            levelData[k] = levelBytes[k + 2];
        }
        allocateMaps();
        tileDefs = null;
        unitDefs = null;
        tileImages = null;
        unitImages = null;
        selectedWeapon = 0;
        weapons = new byte[2][weaponSlots];
        resetProgress();
        // Objects are placed before units, so a restored floor can clear objects and the unit
        // marks come last.
        placeObjects();
        loadTileDefs();
        loadUnitDefs();
        if (firstRun) {
            spawnUnits();
        } else if (restoreGame()) {
            spawnUnits();
        }
        if (headerData == null) {
            loadHeaderData();
        }
        // markUsedTiles needs the filled maps, and its result is dropped once the tiles are cut.
        // Unit types are handled the same way.
        markUsedTiles();
        loadTileImages();
        tilesUsed = null;
        markUsedUnitTypes();
        loadUnitImages();
        unitTypesUsed = null;
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/ar.png");
            } catch (Exception e) {}
        }
        // The first end check cannot come before about 999+1777 ms after the load.
        nextEndCheck = System.currentTimeMillis() + 999L;
        mapDirty = true;
        playing = true;
    }

    /**
     * Switches to the menu screen. It drops the cut images, which loadLevel builds again, and
     * stores settings if they changed. firstRun is cleared so later loads look for a save.
     */
    private final void openMenuScreen() {
        firstRun = false;
        tileImages = null;
        unitImages = null;
        overlayImage = null;
        if (settingsChanged) {
            storeSettings();
        }
        if (subScreen == null) {
            subScreen = new GameMenu(this);
        } else {
            subScreen.init();
        }
        menuScreenActive = true;
        subScreen.tick();
    }

    // 0 left, 1 right, 2 up, 3 down, 4-7 diagonals
    private static byte directionTo(int fromX, int fromY, int toX, int toY) {
        // Equal points give 0. The checks never overlap, so at most one of them matches.
        int dir = 0;
        if (fromY == toY && fromX < toX) {
            dir = 1;
        }
        if (fromY == toY && fromX > toX) {
            dir = 0;
        }
        if (fromX == toX && fromY < toY) {
            dir = 3;
        }
        if (fromX == toX && fromY > toY) {
            dir = 2;
        }
        if (fromX > toX && fromY > toY) {
            dir = 4;
        }
        if (fromX < toX && fromY > toY) {
            dir = 5;
        }
        if (fromX > toX && fromY < toY) {
            dir = 6;
        }
        if (fromX < toX && fromY < toY) {
            dir = 7;
        }
        return (byte) dir;
    }

    /**
     * Advances a stepping unit (state above 7) by step*(1+speedFactor) sub-cells. Speed 0 means a
     * step of 4, so with speedFactor 1 the unit moves 8 per call and crosses a 16-step cell in two
     * calls. Diagonal states move nothing, and callers only start moves along one axis.
     */
    private final void stepUnit(int unit) {
        int state;
        if ((state = units[9][unit]) > 7) {
            int dir = state - 8;
            int type = units[0][unit];
            int x = units[1][unit];
            int y = units[2][unit];
            int offsetX = units[3][unit];
            int offsetY = units[4][unit];
            int speed = units[11][unit];
            int step = 4;
            // Once the player's slot is no longer player-controlled, it moves with speed 2.
            if (unit == playerIndex && units[8][playerIndex] != 1) {
                speed = 2;
            }
            if (speed > 0) {
                step = speed;
            }
            int moves = step + step * speedFactor;
            for (int k = 0; k < moves; k++) {
                switch (dir) {
                    case 0:
                        offsetX--;
                        break;
                    case 1:
                        offsetX++;
                        break;
                    case 2:
                        offsetY--;
                        break;
                    case 3:
                        offsetY++;
                        break;
                    default:
                        break;
                }
            }
            int distance;
            if ((distance = Math.abs(offsetX)) == 0) {
                distance = Math.abs(offsetY);
            }
            // Types 3 and playerType change frame only at distances of 2, 4, 6 or 8 steps. With
            // step 4 that happens at offset 8, every other call. Other types change frame on every
            // call.
            if (type != 3 && type != playerType) {
                nextAnimFrame(unit);
            } else if (distance == step * 2 || distance == step * 4 || distance == step * 6 || distance == step * 8) {
                nextAnimFrame(unit);
            }
            if (offsetX < cellSteps && offsetX > -cellSteps && offsetY < cellSteps && offsetY > -cellSteps) {
                dir += 8;
            } else {
                // Crossing rebuilds the cell from the absolute position. x=5 with offset 16 gives
                // 96/16 = 6, and offset -16 gives 64/16 = 4. The old mark is cleared and the state
                // drops back to the plain direction.
                int oldX = x;
                int oldY = y;
                int absoluteX = x * cellSteps + offsetX;
                int absoluteY = y * cellSteps + offsetY;
                x = absoluteX / cellSteps;
                y = absoluteY / cellSteps;
                offsetX = 0;
                offsetY = 0;
                clearUnitMarks(unit, oldX, oldY, 0);
                if (objectMap[x][y] != unit + 1) {
                    objectMap[x][y] = (byte) (unit + 1);
                }
            }
            units[9][unit] = dir;
            units[1][unit] = x;
            units[2][unit] = y;
            units[3][unit] = offsetX;
            units[4][unit] = offsetY;
            return;
        }
    }

    /**
     * Picks an enemy's next move. It skips while the freeze holds, during a step, or while the
     * idle delay in field 7 counts down. Otherwise it wanders one cell at random or, near the
     * player, chases and attacks.
     */
    private final void thinkUnit(int unit) {
        if (exiting) {
            return;
        }
        if (units[8][unit] == 2 && System.currentTimeMillis() < freezeUntil) {
            return;
        }
        if (units[9][unit] > 7) {
            return;
        }
        if (units[7][unit] > 0) {
            units[7][unit]--;
            return;
        }
        int originalType = units[6][unit];
        int x = units[1][unit];
        int y = units[2][unit];
        // A random 0..99 scaled by 3/100 gives 0..2, so each axis moves -1, 0 or +1.
        int targetX = x + 3 * randomPercent() / 100 - 1;
        int targetY = y + 3 * randomPercent() / 100 - 1;
        int distance = Math.abs(x - units[1][playerIndex]);
        int distanceY = Math.abs(y - units[2][playerIndex]);
        // Within 20 cells on the longer axis an enemy chases with 82% chance, but only 10% while
        // the player is in another unit's form.
        int chaseChance = 82;
        if (units[0][playerIndex] != playerType) {
            chaseChance = 10;
        }
        if (distanceY > distance) {
            distance = distanceY;
        }
        if (distance < 20) {
            if (randomPercent() < chaseChance) {
                int dx = units[1][playerIndex] - x;
                int dy = units[2][playerIndex] - y;
                if (dx < -1) {
                    dx = -1;
                }
                if (dx > 1) {
                    dx = 1;
                }
                if (dy < -1) {
                    dy = -1;
                }
                if (dy > 1) {
                    dy = 1;
                }
                targetX = x + dx;
                targetY = y + dy;
            }
        } else if (distance > visibleCols + 3 && distance > visibleRows + 3) {
            units[7][unit] = 8;
            return;
        }
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetX > mapMaxX) {
            targetX = mapMaxX;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        if (targetY > mapMaxY) {
            targetY = mapMaxY;
        }
        // A diagonal target is reduced to one axis at random, since stepUnit moves only along one
        // axis.
        if (x != targetX && y != targetY) {
            if (randomPercent() < 50) {
                targetX = x;
            } else {
                targetY = y;
            }
        }
        if (!isBlocked(targetX, targetY, x, y)) {
            // A free cell (code below 1) starts a step. Both cells are marked with the unit until
            // it crosses over.
            if (occupantAt(targetX, targetY) < 1 && (x != targetX || y != targetY)) {
                int state = 8 + directionTo(x, y, targetX, targetY);
                units[9][unit] = state;
                units[3][unit] = 0;
                units[4][unit] = 0;
                objectMap[targetX][targetY] = (byte) (unit + 1);
                objectMap[x][y] = (byte) (unit + 1);
                return;
            }
            // If the target holds the player, the enemy turns toward it and animates. It attacks
            // with its original level type only while the player is in its own form.
            if (occupantAt(targetX, targetY) == playerIndex + 1) {
                if (units[0][playerIndex] == playerType) {
                    attack(originalType, playerIndex);
                }
                units[9][unit] = directionTo(x, y, targetX, targetY);
                nextAnimFrame(unit);
            }
        }
    }

    private final void updateBlink() {
        long now;
        if ((now = System.currentTimeMillis()) < lastBlinkMs + 333L) {
            return;
        }
        lastBlinkMs = now;
        blinkOn = !blinkOn;
    }

    private final void updateFlash() {
        long now;
        if ((now = System.currentTimeMillis()) < lastFlashMs + 555L) {
            return;
        }
        lastFlashMs = now;
        flashOn = !flashOn;
    }

    /**
     * Frames 0 and 2 both go to 1, and 1 goes to 2, so movement alternates 1 and 2. run resets an
     * idle player to frame 0.
     */
    private final void nextAnimFrame(int unit) {
        int frame;
        int next;
        if ((frame = units[5][unit]) != 0 && frame != 2) {
            next = 2;
        } else {
            next = 1;
        }
        units[5][unit] = next;
    }

    /**
     * Object entries start after the unit entries, at byte 9+28*3 = 93. Each entry either stamps a
     * template or drops an item: code 70 becomes floor 70-70+76+32 = 108 (item index 0), and 72
     * becomes 110 (index 2). Non-positive codes are ignored.
     */
    private final void placeObjects() {
        hasExit = false;
        int pos = 9 + unitEntryCount * 3;
        for (int entry = 0; entry < objectEntryCount; entry++) {
            try {
                int x = toUnsigned(levelBytes[pos]);
                pos++;
                int y = toUnsigned(levelBytes[pos]);
                pos++;
                byte code = levelBytes[pos];
                pos++;
                if (code > 0 && code < itemCodeBase) {
                    placeTemplate(code - 1, x, y);
                }
                if (code >= itemCodeBase) {
                    floorMap[x][y] = (byte) (code - itemCodeBase + itemTileBase + tileBase);
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Draws one frame according to the mode flags. Drawing the splash or the logo clears both
     * flags, so the next repaint takes the normal path, where the progress bar, map, menu and
     * banner layers are drawn in that order.
     */
    public final void paint(Graphics graphics) {
        if (loading) {
            return;
        }
        try {
            if (showingMessage) {
                try {
                    GameMenu.drawSplash(graphics, texts[1][5], false);
                } catch (Exception e) {}
            }
            if (loadingScreen) {
                try {
                    GameMenu.drawLogo(graphics);
                } catch (Exception e) {}
            }
            if (!showingMessage && !loadingScreen) {
                if (menuScreenActive) {
                    try {
                        subScreen.paint(graphics);
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                if (exiting) {
                    return;
                }
                if (progressVisible) {
                    graphics.setColor(barRed, barGreen, barBlue);
                    graphics.drawRect(barX, barY, barWidth, barHeight);
                    graphics.fillRect(fillX, fillY, fillWidth, fillHeight);
                }
                if (mapDirty) {
                    paintGame(graphics);
                }
                if (menuOpen) {
                    paintMenu(graphics);
                }
                if (levelEnded) {
                    paintLevelEnd(graphics);
                }
                if (bannerDone) {
                    paintBannerClip(graphics);
                }
                if (awaitingContinue) {
                    paintArrow(graphics);
                }
                return;
            }
            showingMessage = false;
            loadingScreen = false;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Drives a projectile's blast phase in field 7. A slot with phase 100 gets its damage applied
     * (types 4 and 5 instead end and chain a type-9 blast). A slot with phase 170 gets its damage
     * and is freed. Any phase at or above 170 frees the slot, and every call adds one to the
     * phase.
     */
    private final void advanceExplosion(int slot) {
        // Before the blast starts the sub-cell offset is zeroed, so the blast is centred on its
        // cell.
        if (projectiles[7][slot] <= 0) {
            projectiles[3][slot] = 0;
            projectiles[4][slot] = 0;
        }
        if (projectiles[7][slot] == 100 || projectiles[7][slot] == 170) {
            if (projectiles[0][slot] == 4) {
                spawnExplosion(9, projectiles[1][slot], projectiles[2][slot]);
                projectiles[0][slot] = 0;
            } else {
                explode(projectiles[1][slot], projectiles[2][slot], projectiles[9][slot], projectiles[8][slot]);
            }
        }
        if (projectiles[7][slot] >= 170) {
            projectiles[0][slot] = 0;
        }
        projectiles[7][slot]++;
    }

    /**
     * Paints the splash at once, before the slow work that follows it in handleMenuKey.
     */
    private final void showMessage() {
        showingMessage = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Adds velocity to the sub-cell offset and splits the result into whole cells and a remainder:
     * 8+20 = 28 gives 1 cell and 12, and -8-20 gives -1 cell and -12. It then walks cell by cell
     * to the end cell, checking each one. With no whole cell to cross, one pass still checks the
     * current cell, which drives stationary projectiles.
     */
    private final void moveProjectile(int slot) {
        int offsetX = projectiles[3][slot];
        int offsetY = projectiles[4][slot];
        int newOffsetX = offsetX + projectiles[5][slot];
        int newOffsetY = offsetY + projectiles[6][slot];
        int cellsX = newOffsetX / cellSteps;
        int cellsY = newOffsetY / cellSteps;
        int restX = newOffsetX - cellsX * cellSteps;
        int restY = newOffsetY - cellsY * cellSteps;
        projectiles[3][slot] = restX;
        projectiles[4][slot] = restY;
        int stepX = 0;
        int stepY = 0;
        if (cellsX < 0) {
            stepX = -1;
        }
        if (cellsX > 0) {
            stepX = 1;
        }
        if (cellsY < 0) {
            stepY = -1;
        }
        if (cellsY > 0) {
            stepY = 1;
        }
        int endX = projectiles[1][slot] + cellsX;
        int endY = projectiles[2][slot] + cellsY;
        int startX = projectiles[1][slot];
        int startY = projectiles[2][slot];
        do {
            projectiles[1][slot] += stepX;
            projectiles[2][slot] += stepY;
            int range = Math.abs(projectiles[1][slot] - projectiles[11][slot]);
            int rangeY = Math.abs(projectiles[2][slot] - projectiles[12][slot]);
            if (range < rangeY) {
                range = rangeY;
            }
            // A projectile is out of range once it leaves the map or gets more than 10 cells from
            // its origin along either axis.
            boolean outOfRange = !(projectiles[1][slot] >= 0
                    && !(projectiles[1][slot] > mapMaxX | projectiles[2][slot] < 0)
                    && !(projectiles[2][slot] > mapMaxY | range > 10));
            boolean startBlocked = true;
            try {
                startBlocked = objectMap[startX][startY] > maxUnits;
            } catch (Exception e) {}
            // type 5 leaves a copy behind in a free slot and stops at its start cell
            if (projectiles[0][slot] == 5 && (projectiles[1][slot] != startX || projectiles[2][slot] != startY)
                    && (projectiles[11][slot] != startX || projectiles[12][slot] != startY)) {
                // Type 5 copies itself into the highest free slot at the new cell and keeps moving
                // there. The original slot goes back to the start cell and starts its blast, so
                // the shot leaves a blast in each cell it passes. No copy is made out of range or
                // when the start cell holds an object.
                for (int other = projectileSlots - 1; other >= 0; other--) {
                    if (projectiles[0][other] <= 0) {
                        if (!outOfRange && !startBlocked) {
                            for (int field = 0; field < 15; field++) {
                                projectiles[field][other] = projectiles[field][slot];
                            }
                        }
                        projectiles[1][slot] = startX;
                        projectiles[2][slot] = startY;
                        advanceExplosion(slot);
                        return;
                    }
                }
            }
            if (outOfRange) {
                advanceExplosion(slot);
                return;
            }
            // A stationary projectile with a timer counts it down by the milliseconds since the
            // last pass. spawnExplosion's timer of 1 ends on the first frame, while the shield's
            // 5000 runs about five seconds.
            if (projectiles[5][slot] == 0 && projectiles[6][slot] == 0 && projectiles[13][slot] != 0) {
                projectiles[13][slot] -= frameTime - lastFrameTime;
                if (projectiles[13][slot] <= 0) {
                    projectiles[13][slot] = 0;
                    advanceExplosion(slot);
                }
                this.shieldRemaining = projectiles[13][slot];
                return;
            }
            if (projectileHit(slot)) {
                return;
            }
        } while (projectiles[1][slot] != endX || projectiles[2][slot] != endY);
    }

    /**
     * Moves flying projectiles (phase 0 or below) and advances the blasts of the others, all with
     * one timestamp per frame.
     */
    private final void updateProjectiles() {
        frameTime = System.currentTimeMillis();
        for (int slot = 0; slot < projectileSlots; slot++) {
            if (projectiles[0][slot] > 0) {
                if (projectiles[7][slot] <= 0) {
                    moveProjectile(slot);
                } else {
                    advanceExplosion(slot);
                }
            }
        }
        lastFrameTime = frameTime;
    }

    /**
     * Damages every cell within the square radius by power/(1+distance along the longer axis).
     * Power 150 with radius 3 deals 150, 75, 50 and 37 outward. Units take this damage without the
     * transform rule, while objects change state or break.
     */
    private final void explode(int x, int y, int power, int radius) {
        for (int row = y - radius; row <= y + radius; row++) {
            for (int col = x - radius; col <= x + radius; col++) {
                try {
                    int distance = Math.abs(col - x);
                    int distanceY = Math.abs(row - y);
                    if (distance < distanceY) {
                        distance = distanceY;
                    }
                    int damage = power / (1 + distance);
                    byte occupant;
                    if ((occupant = objectMap[col][row]) > 0 && damage > 0) {
                        if (occupant < tileBase) {
                            damageUnit(occupant - 1, damage, 0);
                        } else {
                            // Codes 63..65 become 66 and 66 becomes 67. Codes 70..72 become 72.
                            // Both changes spawn a type-10 effect that does no damage.
                            if (occupant >= 63 && occupant <= 66) {
                                if (occupant < 66) {
                                    objectMap[col][row] = 66;
                                } else {
                                    objectMap[col][row] = 67;
                                }
                                spawnExplosion(10, col, row);
                            }
                            if (occupant >= 70 && occupant <= 72) {
                                objectMap[col][row] = 72;
                                spawnExplosion(10, col, row);
                            }
                            // Code 62 chains a type-8 explosion, and its damage of 1000 then
                            // always clears it to rubble.
                            if (occupant == 62) {
                                damage = 1000;
                                spawnExplosion(8, col, row);
                            }
                            if (damage > 100) {
                                objectMap[col][row] = 0;
                                floorMap[col][row] = (byte) rubbleTile;
                            }
                        }
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Moves units not controlled by the player. Debug mode stops all of them.
     */
    private final void updateUnits() {
        if (!menuOpen && !exiting) {
            if (debugMode) {
                return;
            }
            for (int unit = 0; unit < maxUnits; unit++) {
                if (units[0][unit] > 0 && units[8][unit] != 1) {
                    thinkUnit(unit);
                    stepUnit(unit);
                }
            }
            return;
        }
    }

    /**
     * Returns true when the cell stops the projectile and its blast has started. A unit standing
     * on the projectile's origin cell is ignored, and type 5 passes through units.
     */
    private final boolean projectileHit(int slot) {
        try {
            int x = projectiles[1][slot];
            int y = projectiles[2][slot];
            byte occupant;
            if ((occupant = objectMap[x][y]) <= 0) {
                return false;
            }
            if (occupant < tileBase && (!isAwayFromOrigin(slot, occupant - 1) || projectiles[0][slot] == 5)) {
                return false;
            }
            advanceExplosion(slot);
        } catch (Exception e) {}
        return true;
    }

    /**
     * False only when the unit stands on the cell the projectile was fired from, which keeps a
     * shot from hitting its shooter at once.
     */
    private final boolean isAwayFromOrigin(int slot, int unit) {
        int x = units[1][unit];
        int y = units[2][unit];
        if (projectiles[11][slot] == x && projectiles[12][slot] == y) {
            return false;
        }
        return true;
    }

    /**
     * Works only on a cell holding switch object 68 or 69. It searches 7x7 cells around the switch
     * for a door floor code 75 or 79. The break leaves only the column scan, so a door in a later
     * row replaces one found earlier.
     */
    private final void toggleSwitch(int x, int y, boolean triggered) {
        byte occupant = 0;
        try {
            occupant = objectMap[x][y];
        } catch (Exception e) {}
        if (occupant != 68 && occupant != 69) {
            return;
        }
        // A triggered switch has a 777 ms cooldown and plays sound 10 when the sound exists.
        if (triggered) {
            long now;
            if ((now = System.currentTimeMillis()) - lastSwitchTime < 777L) {
                return;
            }
            lastSwitchTime = now;
            if (soundCount > 10) {
                playSound(10);
            }
        }
        int doorX = -1;
        int doorY = -1;
        for (int row = y - 3; row <= y + 3; row++) {
            for (int col = x - 3; col <= x + 3; col++) {
                try {
                    if (floorMap[col][row] == 75 || floorMap[col][row] == 79) {
                        doorX = col;
                        doorY = row;
                        break;
                    }
                } catch (Exception e) {}
            }
        }
        if (doorX >= 0 && doorY >= 0) {
            if (triggered) {
                // Switch 68 opens the door by removing its object, unless a unit stands there, and
                // becomes 69. Switch 69 closes the door with object code floor+2 (75 gives 77)
                // only if the cell holds no unit, and becomes 68.
                if (occupant == 68) {
                    if (objectMap[doorX][doorY] >= tileBase) {
                        objectMap[doorX][doorY] = 0;
                    }
                    objectMap[x][y] = 69;
                    floorMap[x][y] = 69;
                } else if (objectMap[doorX][doorY] <= 0 || objectMap[doorX][doorY] >= tileBase) {
                    objectMap[doorX][doorY] = (byte) (floorMap[doorX][doorY] + 2);
                    objectMap[x][y] = 68;
                    floorMap[x][y] = 68;
                }
                return;
            }
            // Without a trigger only the door is set to match the switch: closed for 68, open for
            // 69.
            if (occupant == 68) {
                objectMap[doorX][doorY] = (byte) (floorMap[doorX][doorY] + 2);
                return;
            }
            if (objectMap[doorX][doorY] >= tileBase) {
                objectMap[doorX][doorY] = 0;
            }
            return;
        }
    }

    /**
     * Resets the end state, projectiles and weapons. With nextLevel it runs a full loadLevel, for
     * which checkLevelEnd has already raised the level number. Otherwise it rebuilds the maps in
     * place and keeps the cut images, then spawns fresh or restores the save.
     */
    private final void restartLevel(boolean fresh, boolean nextLevel) {
        exitRequired = false;
        continueToNextLevel = false;
        settingsChanged = true;
        levelEnded = false;
        bannerDone = false;
        awaitingContinue = false;
        levelWon = false;
        gameCompleted = false;
        bannerWidth = 0;
        bannerY = 0;
        bannerDoneTime = 0L;
        this.endScreenImage = null;
        for (int slot = 0; slot < projectileSlots; slot++) {
            projectiles[0][slot] = 0;
        }
        selectedWeapon = 0;
        weapons = new byte[2][weaponSlots];
        if (nextLevel) {
            loadingScreen = true;
            tileImages = null;
            unitImages = null;
            mapDirty = false;
            playing = false;
            GameMenu.syncSound();
            menuOpen = false;
            loadLevel();
            return;
        }
        allocateMaps();
        placeObjects();
        // The template table is dropped once placed, so the next placement loads it again.
        objectTemplates = null;
        if (fresh) {
            spawnUnits();
        } else if (restoreGame()) {
            spawnUnits();
        }
        nextEndCheck = System.currentTimeMillis() + 999L;
    }

    /**
     * Draws cells in isometric order. Across a screen row each column adds one to both map x and
     * y. Each new row is half a tile lower, alternately shifted half a tile left, and takes one
     * from mapX or adds one to mapY. For paintGame's call with (-1,-3) the first cell is (viewX,
     * viewY-3), on a shifted row.
     */
    private final void paintMap(Graphics graphics, int startCol, int startRow, int cols, int rows) {
        if (exiting) {
            return;
        }
        int sign = 1;
        if (startRow < 0) {
            sign = -1;
        }
        boolean oddRow = startRow / 2 != (startRow + sign) / 2;
        int baseX = startCol * tileWidth + halfTileWidth;
        int baseY = startRow * halfTileHeight - halfTileHeight + tileHeight;
        int rowX = baseX + scrollX;
        int rowY = baseY + scrollY;
        int rowAdjust = 1;
        int colAdjust = 0;
        if (startRow < 0) {
            rowAdjust = 0;
            colAdjust = -1;
        }
        int mapX = viewX + startCol - (startRow + rowAdjust) / 2;
        int mapY = viewY + (startRow + colAdjust) / 2 + startCol;
        for (int row = startRow; row < startRow + rows; row++) {
            int screenX = rowX;
            if (oddRow) {
                screenX -= halfTileWidth;
            }
            int cellX = mapX;
            int cellY = mapY;
            for (int col = startCol; col < startCol + cols; col++) {
                if (cellX >= 0 & cellX <= mapMaxX & cellY >= 0 & cellY <= mapMaxY) {
                    int object = objectMap[cellX][cellY];
                    byte floor = floorMap[cellX][cellY];
                    if (object >= -10) {
                        // Every cell first gets the base ground tile, index 0.
                        paintTile(graphics, 0, screenX, rowY);
                    }
                    // Floor 34 is drawn over tile 73, which flashes to 74.
                    if (floor == 34) {
                        paintTile(graphics, 73, screenX, rowY);
                    }
                    if (floor >= tileBase & floor < 127) {
                        paintTile(graphics, floor, screenX, rowY);
                    }
                    if (floor > 0 & floor <= maxUnits) {
                        paintCorpse(graphics, floor, screenX, rowY);
                    }
                    // Objects 77 and 81, as well as 64 and 70, show their next tile while blinkOn.
                    if ((object == 77 | object == 81) && blinkOn) {
                        object++;
                    }
                    if ((object == 64 | object == 70) && blinkOn) {
                        object++;
                    }
                    // Codes 64..66 sit on top of 63, and 71 and 72 on top of 70.
                    if (object >= 64 & object <= 66) {
                        paintTile(graphics, 63, screenX, rowY);
                    }
                    if (object == 71 | object == 72) {
                        paintTile(graphics, 70, screenX, rowY);
                    }
                    if (object >= tileBase & object < 127) {
                        paintTile(graphics, object, screenX, rowY);
                    }
                    if (object > 0 & object <= maxUnits) {
                        paintUnit(graphics, object - 1);
                    }
                    // The door's upper tile is drawn last, so it covers any unit in the doorway.
                    if (floor == 75 | floor == 79) {
                        paintTile(graphics, floor + 1, screenX, rowY);
                    }
                }
                cellX++;
                cellY++;
                screenX += tileWidth;
            }
            oddRow = !oddRow;
            if (oddRow) {
                mapX--;
            } else {
                mapY++;
            }
            rowY += halfTileHeight;
        }
    }

    /**
     * Clears the map area, then draws the map, projectiles and status bars. After the banner is
     * done it stops drawing, unless the game is completed and the flakes need the map beneath
     * them.
     */
    private final void paintGame(Graphics graphics) {
        if (bannerDone && !gameCompleted) {
            return;
        }
        menuBackgroundPending = true;
        if (menuOpen) {
            mapDirty = false;
        }
        // Extra rows and columns cover the partial tiles at the edges, starting one column left of
        // the screen and three half-rows above it.
        int rows = visibleRows + 4 + 3;
        int cols = visibleCols + 2;
        graphics.setClip(0, 0, screenWidth, mapBottom);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, mapBottom + 1);
        paintMap(graphics, -1, -3, cols, rows);
        paintProjectiles(graphics);
        paintStatus(graphics);
        if (overlayVisible) {
            graphics.setClip(0, 0, screenWidth, mapBottom);
            graphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Checked every 1777 ms. While units of both sides live nothing happens. Once only the player
     * side remains, the level needs the player on exit tile 39 if it has an exit, and the player
     * in its own form. A level with no player-side unit left is lost.
     */
    private final void checkLevelEnd() {
        long now;
        if ((now = System.currentTimeMillis()) - nextEndCheck >= 1777L && !menuOpen && !levelEnded && !exiting) {
            nextEndCheck = now;
            int playerSide = 0;
            int enemySide = 0;
            for (int unit = 0; unit < maxUnits; unit++) {
                if (units[0][unit] > 0) {
                    if (units[8][unit] == 1) {
                        playerSide++;
                    } else {
                        enemySide++;
                    }
                }
            }
            if (playerSide > 0 && enemySide > 0) {
                return;
            }
            if (playerSide > 0 && hasExit) {
                exitRequired = true;
            }
            if (playerSide > 0 && floorMap[units[1][playerIndex]][units[2][playerIndex]] != 39 && hasExit) {
                return;
            }
            if (playerSide > 0 && units[0][playerIndex] != playerType) {
                return;
            }
            menuOpen = false;
            levelEnded = true;
            levelWon = playerSide > 0;
            if (levelWon || debugMode) {
                int score = 0;
                // Kills of type index 0 (playerType) don't count toward the score.
                for (int type = 1; type < unitTypeCount; type++) {
                    if (killCounts[type] > 0) {
                        score += killCounts[type];
                    }
                }
                totalScore += score;
                playSound(3);
                GameState.level++;
                if (GameState.level > GameState.maxReachedLevel) {
                    GameState.maxReachedLevel = GameState.level;
                }
                // Passing the last level wraps the game: it goes back to level 1, clears the saved
                // level, and flips gameCycle between 0 and 1.
                if (GameState.maxReachedLevel > maxLevel) {
                    GameState.maxReachedLevel = maxLevel;
                    GameState.saveSlotUsed = 0;
                    GameState.level = 1;
                    GameState.savedLevel = 0;
                    gameCycle++;
                    if (gameCycle > 1) {
                        gameCycle = 0;
                    }
                    gameCompleted = true;
                    continueToNextLevel = false;
                } else {
                    gameCompleted = false;
                    continueToNextLevel = true;
                }
            } else {
                playSound(4);
                continueToNextLevel = true;
            }
            settingsChanged = true;
            storeSettings();
            return;
        }
    }

    /**
     * Draws 12 two-pixel dots in random shades of blue-cyan around the point, as the frozen look.
     */
    private final void paintSparks(Graphics graphics, int x, int y) {
        int color = graphics.getColor();
        graphics.setColor(0, Math.abs(random.nextInt() % 255), 255);
        for (int k = 0; k < 12; k++) {
            graphics.fillRect(x + random.nextInt() % 10, y - 10 + random.nextInt() % 10, 2, 2);
        }
        graphics.setColor(color);
    }

    /**
     * Draws the loading bar one step further. The fill is value*(width-23)/(max-1): on a 176-wide
     * screen with max 150, step 75 fills 75*153/149 = 77 pixels. Screens under 81 pixels high get
     * a smaller bar.
     */
    private void stepProgress() {
        int bottomGap = 17;
        int shrink = 0;
        if (screenHeight < 81) {
            bottomGap = 8;
            shrink = 6;
        }
        barRed = 255;
        barGreen = 0;
        barBlue = 0;
        barX = 10;
        barY = screenHeight - bottomGap - 2;
        barWidth = screenWidth - 20;
        barHeight = 10 - shrink;
        fillX = 12;
        fillY = screenHeight - bottomGap;
        fillWidth = progressValue * (screenWidth - 23) / (progressMax - 1);
        fillHeight = 7 - shrink;
        progressVisible = true;
        // Repainting only when the fill width changes keeps the 3 ms pause and the paint to one
        // per visible step.
        if (fillWidth != lastProgressWidth) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(3L);
            } catch (Exception e) {}
        }
        lastProgressWidth = fillWidth;
        progressVisible = false;
        progressValue++;
    }

    /**
     * Tile codes are shifted by tileBase, and codes below tileBase are indices already. Tile 34 is
     * drawn as 41, 73 flashes to 74, and the odd tiles 109..117 bob 2 pixels while flashOn. A tile
     * is drawn from its bottom centre at the tile's offset, and tiles completely outside the map
     * area are skipped.
     */
    private final void paintTile(Graphics graphics, int tile, int x, int y) {
        if (tile == 73 && flashOn) {
            tile++;
        }
        if (tile == 34) {
            tile = 41;
        }
        switch (tile) {
            case 109:
            case 111:
            case 113:
            case 115:
            case 117:
                if (flashOn) {
                    y -= 2;
                }
                break;
            default:
                break;
        }
        int index = tile - tileBase;
        if (tile < tileBase) {
            index = tile;
        }
        try {
            int drawX = x + tileDefs[4][index];
            int drawY;
            // Tiles are anchored at their bottom, so the top edge is drawY minus the height. The
            // tile is skipped when its bottom is above the screen by more than its height or its
            // top is at or below mapBottom.
            if ((drawY = y + tileDefs[5][index]) >= -tileDefs[3][index] && drawY - tileDefs[3][index] < mapBottom) {
                graphics.drawImage(tileImages[index], drawX, drawY, Graphics.HCENTER | Graphics.BOTTOM);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws a projectile or its blast from phase field 7. It also moves the phase on: halfway
     * through a blast the phase is stored in field 3 and set to 100, so advanceExplosion applies
     * damage, and the end sets 170 or 200 so the slot is freed.
     */
    private final void paintProjectileAt(Graphics graphics, int slot, int x, int y, boolean visible) {
        boolean finished = false;
        boolean halfway = false;
        boolean exploding = false;
        int color = graphics.getColor();
        try {
            int type = projectiles[0][slot];
            int phase;
            // Above 100 the drawing phase continues from the stored one, so the animation runs on
            // after the damage jump.
            if ((phase = projectiles[7][slot]) >= 100) {
                phase -= 100;
                phase += projectiles[3][slot];
                exploding = true;
            }
            int kind = type - 1;
            int weaponIcon = kind * 2 + weaponTileBase - 1;
            int drawX = x + halfTileWidth;
            int blastTile = 121 - tileBase;
            blast: {
                switch (kind) {
                    // Kind 4 shows its blast tile while flying, and the blast frames follow phase
                    // directly. Phase 1 is already halfway, and phases above 3 end it.
                    case 4:
                        if (phase <= 0 && visible) {
                            graphics.drawImage(tileImages[blastTile], drawX, y,
                                    Graphics.HCENTER | Graphics.VCENTER);
                        }
                        if (phase > 0) {
                            int frame;
                            if ((frame = blastTile + phase) == blastTile + 1) {
                                halfway = true;
                            }
                            if (frame == blastTile + 2) {
                                frame = blastTile + 1;
                            }
                            if (frame == blastTile + 3) {
                                frame = blastTile;
                            }
                            if (frame > blastTile + 3) {
                                finished = true;
                            } else if (visible) {
                                graphics.drawImage(tileImages[frame], drawX, y,
                                        Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                        break blast;
                    // Kind 6 blinks between its two icons while it stands, then uses the shared
                    // blast animation below.
                    case 6:
                        if (phase <= 0 && visible) {
                            if (blinkOn) {
                                graphics.drawImage(tileImages[weaponIcon], drawX, y + 10,
                                        Graphics.HCENTER | Graphics.VCENTER);
                                break;
                            }
                            graphics.drawImage(tileImages[weaponIcon + 1], drawX, y + 10,
                                    Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;
                    case 7:
                    case 8:
                        break;
                    // Kind 9 shows one blast frame and ends.
                    case 9:
                        if (visible) {
                            graphics.drawImage(tileImages[blastTile], drawX, y,
                                    Graphics.HCENTER | Graphics.VCENTER);
                        }
                        finished = true;
                        break blast;
                    default:
                        // Kinds 0..3 are dots while flying: red, or four black dots for kind 1,
                        // blue for kind 2 and larger for kind 3. A hit shows one puff of 15 specks
                        // and ends at once.
                        if (phase <= 0 && visible) {
                            int size = 3;
                            if (kind == 3) {
                                size = 5;
                            }
                            graphics.setColor(255, 0, 0);
                            if (kind == 1) {
                                graphics.setColor(0);
                                size = 1;
                                graphics.fillRoundRect(drawX - 1, y + 2, 1, 1, 1, 1);
                                graphics.fillRoundRect(drawX + 1, y + 2, 1, 1, 1, 1);
                                graphics.fillRoundRect(drawX - 1, y - 2, 1, 1, 1, 1);
                                graphics.fillRoundRect(drawX + 1, y - 2, 1, 1, 1, 1);
                            }
                            if (kind == 2) {
                                graphics.setColor(255);
                            }
                            graphics.fillRoundRect(drawX, y, size, size, size, size);
                        }
                        if (phase > 0) {
                            int cellX = projectiles[1][slot];
                            int cellY = projectiles[2][slot];
                            int sparkColor = 0;
                            int smokeColor = 16744576;
                            // On a unit or empty cell the specks are red with black. On an object
                            // they are black with orange.
                            if (objectMap[cellX][cellY] < tileBase) {
                                sparkColor = 16711680;
                                smokeColor = 0;
                            }
                            int count = 0;
                            for (int k = 0; k < 15; k++) {
                                if (count >= 3) {
                                    graphics.setColor(smokeColor);
                                    count = 0;
                                } else {
                                    graphics.setColor(sparkColor);
                                }
                                graphics.fillRect(drawX + Math.abs(random.nextInt() % 15) - 7,
                                        y + Math.abs(random.nextInt() % 15) - 7, Math.abs(random.nextInt() % 2) + 1,
                                        Math.abs(random.nextInt() % 2) + 1);
                                count++;
                            }
                            finished = true;
                        }
                        break blast;
                }
                // The shared animation uses phase/2. Phases 4 and 5 show base+2 and mark halfway,
                // 6 and 7 show base+1, 8 and 9 show base, and 10 or more end it. Kind 6 draws
                // three copies, the later ones scattered -16..17 pixels.
                if (phase > 0) {
                    int frame;
                    if ((frame = blastTile + phase / 2) == blastTile + 2) {
                        halfway = true;
                    }
                    if (frame == blastTile + 3) {
                        frame = blastTile + 1;
                    }
                    if (frame == blastTile + 4) {
                        frame = blastTile;
                    }
                    if (frame <= blastTile + 4) {
                        int copies = 1;
                        if (kind == 6) {
                            copies = 3;
                        }
                        for (int k = 0; k < copies; k++) {
                            if (k > 0) {
                                drawX += randomPercent() / 3 - 16;
                                y += randomPercent() / 3 - 16;
                            }
                            if (visible) {
                                graphics.drawImage(tileImages[frame], drawX, y,
                                        Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                    } else {
                        finished = true;
                    }
                }
            }
            int halfKind = kind >> 1;
            // big blasts shake the camera
            if (phase > 0 & !finished & kind >= 6) {
                shakeX = Math.abs(random.nextInt() % kind) - halfKind;
                shakeY = Math.abs(random.nextInt() % kind) - halfKind;
            }
        } catch (Exception e) {
            finished = true;
        }
        if (halfway & !exploding) {
            projectiles[3][slot] = projectiles[7][slot];
            projectiles[7][slot] = 100;
        }
        if (finished) {
            if (exploding) {
                projectiles[7][slot] = 200;
            } else {
                projectiles[7][slot] = 170;
            }
        }
        graphics.setColor(color);
    }

    /**
     * Projects the cell and sub-cell offset to the screen. One cell in x is +16, -8 pixels, and an
     * offset of 16 gives the same, since cellSteps equals halfTileWidth. Off-screen projectiles
     * are still advanced, just not drawn.
     */
    private final void paintProjectile(Graphics graphics, int slot) {
        int cellX = projectiles[1][slot];
        int cellY = projectiles[2][slot];
        int offsetX = projectiles[3][slot];
        int offsetY = projectiles[4][slot];
        if (projectiles[7][slot] > 0) {
            offsetX = 0;
            offsetY = 0;
        }
        int isoX = (cellX - viewX) * halfTileWidth + (cellY - viewY) * halfTileWidth;
        int isoY = (cellY - viewY) * halfTileHeight - (cellX - viewX) * halfTileHeight - halfTileHeight;
        int shiftX = offsetX + offsetY;
        int shiftY = (offsetY - offsetX) / 2;
        int x = isoX + shiftX + scrollX;
        int y = isoY + shiftY + scrollY - 5;
        paintProjectileAt(graphics, slot, x, y, x > -tileWidth & x < screenWidth & (y > -tileHeight & y < viewHeight));
    }

    /**
     * Picks the frame (type-1)*14 + direction*3 + animation frame, falling back to frame 1 when
     * that image is null. A dead player uses frame 12. Negative types use frame 12 plus the
     * animation frame of type -type.
     */
    private final void paintUnitAt(Graphics graphics, int unit, int x, int y) {
        try {
            int type;
            if ((type = units[0][unit]) == 0) {
                return;
            }
            int dir;
            if ((dir = units[9][unit]) > 7) {
                dir -= 8;
            }
            int frame = units[5][unit];
            int index = (type - 1) * unitFrames + dir * 3 + frame;
            if (unitImages[index] == null) {
                frame = 1;
                index = (type - 1) * unitFrames + dir * 3 + 1;
            }
            if (type <= 0) {
                index = (-type - 1) * unitFrames + 12 + frame;
            }
            int bob = 0;
            if (unit == playerIndex) {
                if (units[10][playerIndex] <= 0) {
                    index = (type - 1) * unitFrames + 12;
                } else {
                    bobCounter--;
                    if (bobCounter <= 0 & currentKey == 0) {
                        bobCounter = 3;
                        bob = -1;
                    }
                }
            }
            int drawX = x + unitDefs[4][index];
            int drawY = y + unitDefs[5][index] + bob;
            // The player is drawn 7 pixels higher on floors 34 and 41, and 3 pixels higher on
            // 35..38.
            if (unit == playerIndex) {
                try {
                    switch (floorMap[units[1][unit]][units[2][unit]]) {
                        case 34:
                        case 41:
                            drawX--;
                            drawY -= 7;
                            break;
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                            drawX--;
                            drawY -= 3;
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {}
            }
            if (drawY - unitDefs[3][index] < mapBottom) {
                graphics.drawImage(unitImages[index], drawX, drawY, Graphics.HCENTER | Graphics.BOTTOM);
            }
            // While the freeze is active, sparks are drawn over every unit except the player.
            if (frozen && unit != playerIndex) {
                paintSparks(graphics, drawX, drawY);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the fallen frame of a corpse code. Codes 32 and up subtract 32, others subtract 1, and
     * type 2 gives index 12+1*14 = 26. Indices at or beyond unitTypeCount use frame 13 of an
     * earlier type's block.
     */
    private final void paintCorpse(Graphics graphics, int type, int x, int y) {
        int typeIndex = type - 1;
        if (type >= 32) {
            typeIndex = type - 32;
        }
        int index = 12 + typeIndex * unitFrames;
        if (typeIndex >= unitTypeCount) {
            index = 13 + (typeIndex - unitTypeCount) * unitFrames;
        }
        try {
            int drawX = x + unitDefs[4][index];
            int drawY;
            if ((drawY = y + unitDefs[5][index]) - unitDefs[3][index] < mapBottom) {
                graphics.drawImage(unitImages[index], drawX, drawY, Graphics.HCENTER | Graphics.BOTTOM);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns 0..99.
     */
    private int randomPercent() {
        return Math.abs(random.nextInt() % 100);
    }

    /**
     * Same projection as paintProjectile, moved half a tile right and to half a tile down minus 4
     * pixels, which is where units stand in the cell.
     */
    private final void paintUnit(Graphics graphics, int unit) {
        int cellX = units[1][unit];
        int cellY = units[2][unit];
        int offsetX = units[3][unit];
        int offsetY = units[4][unit];
        int isoX = (cellX - viewX) * halfTileWidth + (cellY - viewY) * halfTileWidth + halfTileWidth;
        int isoY = (cellY - viewY) * halfTileHeight - (cellX - viewX) * halfTileHeight + halfTileHeight - 4;
        int shiftX = offsetX + offsetY;
        int shiftY = (offsetY - offsetX) / 2;
        paintUnitAt(graphics, unit, isoX + shiftX + scrollX, isoY + shiftY + scrollY);
    }

    /**
     * Combines two bytes as 0..65535: (1, -1) gives 256+255 = 511.
     */
    static final int toUnsignedShort(byte high, byte low) {
        return 256 * toUnsigned(high) + toUnsigned(low);
    }

    /**
     * Encodes a value as two bytes, high byte first. Negatives wrap by 65536, so -2 becomes 65534
     * and the bytes (-1, -2).
     */
    static final byte[] toBytes(int value) {
        if (value < 0) {
            value = 65536 + value;
        }
        byte[] bytes = new byte[2];
        int high = value / 256;
        int low = value - 256 * high;
        bytes[0] = toSigned(high);
        bytes[1] = toSigned(low);
        return bytes;
    }

    /**
     * Decodes two bytes as -32768..32767, the inverse of toBytes: (-1, -2) gives 65534-65536 = -2.
     */
    static final int toSignedShort(byte high, byte low) {
        int result;
        if ((result = 256 * toUnsigned(high) + toUnsigned(low)) > 32767) {
            result -= 65536;
        }
        return result;
    }

    /**
     * Game-thread main loop. After the texts are loaded, the outer loop loads a level and the
     * inner loop runs frames until the menu screen is left, the game stops or the game exits.
     */
    public final void run() {
        texts = GameState.resources.loadStrings("st");
        loading = false;
        // When started in menu-screen mode the menu opens without storing settings, and its loop
        // runs before the first level load.
        if (menuScreenActive) {
            settingsChanged = false;
            openMenuScreen();
            settingsChanged = true;
            subScreen.mainLoop();
        }
        boolean wasMenuScreen = menuScreenActive;
        while (running) {
            loadLevel();
            while (running) {
                if (menuScreenActive) {
                    wasMenuScreen = menuScreenActive;
                    subScreen.mainLoop();
                    continue;
                }
                // A change from menu screen to game breaks the inner loop, so the outer loop loads
                // the level again.
                if (menuScreenActive != wasMenuScreen) {
                    wasMenuScreen = menuScreenActive;
                    break;
                }
                try {
                    Thread.sleep(7L);
                } catch (Exception e) {}
                // A held key is handled on every pass if it repeats, once if it is pending, and
                // not at all otherwise. With no key, a step under way finishes and an idle player
                // shows frame 0.
                if (currentKey != 0) {
                    if (keyPending || keyRepeat) {
                        processKey();
                        keyPending = false;
                    }
                } else if (units[9][playerIndex] > 7) {
                    stepUnit(playerIndex);
                } else {
                    units[5][playerIndex] = 0;
                }
                checkLevelEnd();
                playing = !menuOpen;
                if (bannerDone) {
                    playing = false;
                    // The prompt arrow appears 777 ms after the banner is complete.
                    if (!awaitingContinue && System.currentTimeMillis() > bannerDoneTime + 777L) {
                        awaitingContinue = true;
                    }
                }
                if (exiting) {
                    break;
                }
                tick();
            }
            if (exiting) {
                break;
            }
        }
        GameMidlet.exit();
    }

    /**
     * Writes the layout read by restoreGame into GameState.saveData after zeroing it. A packed
     * floor longer than the buffer is cut at its end.
     */
    private void saveGame() {
        settingsChanged = false;
        byte[] save = GameState.saveData;
        for (int k = 0; k < save.length; k++) {
            save[k] = 0;
        }
        save[8] = 1;
        save[9] = (byte) GameState.level;
        int pos = 10;
        for (int unit = 0; unit < maxUnits; unit++) {
            for (int field = 0; field < 12; field++) {
                byte[] bytes = toBytes(units[field][unit]);
                save[pos] = bytes[0];
                pos++;
                save[pos] = bytes[1];
                pos++;
            }
        }
        byte[] viewXBytes = toBytes(viewX);
        save[pos] = viewXBytes[0];
        pos++;
        save[pos] = viewXBytes[1];
        pos++;
        byte[] viewYBytes = toBytes(viewY);
        save[pos] = viewYBytes[0];
        pos++;
        save[pos] = viewYBytes[1];
        pos++;
        for (int type = 0; type < unitTypeCount; type++) {
            save[pos] = killCounts[type];
            pos++;
        }
        save[pos] = selectedWeapon;
        pos++;
        for (int slot = 0; slot < weaponSlots; slot++) {
            for (int field = 0; field < 2; field++) {
                save[pos] = weapons[field][slot];
                pos++;
            }
        }
        byte[] floor = new byte[(mapMaxX + 1) * (mapMaxY + 1) + 2];
        int index = 0;
        for (int y = 0; y <= mapMaxY; y++) {
            for (int x = 0; x <= mapMaxX; x++) {
                floor[index] = floorMap[x][y];
                index++;
            }
        }
        byte[] packed = GameState.pack(floor);
        int packedPos = 0;
        for (; packedPos < packed.length && pos < save.length; pos++, packedPos++) {
            save[pos] = packed[packedPos];
        }
        GameState.savedLevel = GameState.level;
        GameState.saveSlotUsed = 1;
        GameState.saveData = save;
        GameState.writeSave();
    }

    /**
     * Writes the current GameState without rebuilding the save buffer.
     */
    private void storeSettings() {
        settingsChanged = false;
        GameState.writeSave();
    }

    /**
     * Places the view so the player's cell lands near the screen centre. scrollX and scrollY
     * cancel the player's sub-cell offset, so the map slides while the player stays put. On a
     * 176x208 screen centerRow is 104/16 = 6, centerCol is 88/32 = 2, and the rests are 24 and 8.
     */
    private final void updateCamera() {
        int centerRow = halfViewHeight / tileHeight;
        int centerCol = halfScreenWidth / tileWidth;
        int restX = halfScreenWidth - centerCol * tileWidth;
        int restY = halfViewHeight - centerRow * tileHeight;
        int player = this.playerIndex;
        viewX = units[1][player] - centerCol + centerRow + 1;
        viewY = units[2][player] - centerCol - centerRow;
        int offsetX = units[3][player];
        int offsetY = units[4][player];
        scrollX = -(offsetX + offsetY) + restX + shakeX;
        scrollY = -(offsetY - offsetX >> 1) + restY + shakeY;
        shakeX = 0;
        shakeY = 0;
    }

    /**
     * Clears kill counts and unit types, spawns every unit entry with a positive type, and marks
     * their cells. The maps must already be rebuilt, since no old marks are cleared here.
     */
    private final void spawnUnits() {
        int pos = 9;
        for (int type = 0; type < unitTypeCount; type++) {
            killCounts[type] = 0;
        }
        for (int unit = 0; unit < maxUnits; unit++) {
            units[0][unit] = 0;
        }
        try {
            for (int entry = 0; entry < unitEntryCount; entry++) {
                int x = toUnsigned(levelBytes[pos]);
                pos++;
                int y = toUnsigned(levelBytes[pos]);
                pos++;
                byte type = levelBytes[pos];
                pos++;
                if (type > 0) {
                    spawnUnit(type, x, y);
                }
            }
        } catch (Exception e) {}
        markUnits();
    }

    /**
     * Stamps a 6x6 template with its top-left at the given cell. Codes above 44 go to objectMap
     * and 1..44 to floorMap, while 73 and 74 always go to the floor. Doors get their floor code
     * plus a closed object (code+2), switches are also written to the floor, and code 39 marks
     * that the level has an exit.
     */
    private final void placeTemplate(int template, int x, int y) {
        int templateSize = templateWidth * templateHeight;
        try {
            if (objectTemplates == null) {
                objectTemplates = GameState.resources.loadBytes("obg0", objectTemplateCount * templateSize);
            }
            int pos = template * templateSize;
            for (int row = y; row < y + templateHeight; row++) {
                for (int col = x; col < x + templateWidth; col++) {
                    byte code = objectTemplates[pos];
                    try {
                        if (code != 73 && code != 74) {
                            if (code > 0) {
                                if (code > 44) {
                                    objectMap[col][row] = code;
                                } else {
                                    floorMap[col][row] = code;
                                }
                            }
                        } else {
                            floorMap[col][row] = code;
                        }
                        if (code == 39) {
                            hasExit = true;
                        }
                        if (code == 75 || code == 79) {
                            floorMap[col][row] = code;
                            objectMap[col][row] = (byte) (code + 2);
                        }
                        if (code == 68 || code == 69) {
                            floorMap[col][row] = code;
                        }
                    } catch (Exception e) {}
                    pos++;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Only repaints: the game thread runs the frames, and a frame here on the phone's thread would
     * move the units and shots a second time at once.
     */
    public final void showNotify() {
        super.showNotify();
        // The map is marked for repainting so the menu gets its background again.
        if (menuOpen) {
            mapDirty = true;
        }
        repaint();
    }

    /**
     * Sounds are silent before level 1, and indices at or above soundCount are ignored. Effects
     * play only while effects are on, and a skipped effect leaves the music playing.
     */
    private static void playSound(int sound) {
        if (GameState.level < 1 && sound < soundCount) {
            return;
        }
        if (sound >= soundCount) {
            return;
        }
        if (GameState.soundEnabled && GameState.sfxOn) {
            // The player is created on the first sound played.
            if (SoundPlayer.player == null) {
                SoundPlayer.init(GameMidlet.instance);
            }
            SoundPlayer.play(sound);
        }
    }

    public static void stopSound() {
        SoundPlayer.stop();
    }

    /**
     * Applies the item lying on the target floor. Index 0 heals by 25 up to 100, so 90 becomes
     * 100. Odd indices grant a weapon with full ammo, and even ones refill ammo for an owned
     * weapon. The item stays on the floor when it gives nothing.
     */
    private final void pickUpItem(int x, int y) {
        byte item = 0;
        try {
            item = floorMap[x][y];
        } catch (Exception e) {}
        int itemIndex;
        if ((itemIndex = item - itemTileBase - tileBase) >= 0 && itemIndex <= maxItemIndex) {
            boolean taken = false;
            int sound = 8;
            if (itemIndex == 0) {
                int health;
                if ((health = units[10][playerIndex]) < 100) {
                    health += 25;
                    if (health > 100) {
                        health = 100;
                    }
                    units[10][playerIndex] = health;
                    if (soundCount > 9) {
                        sound = 9;
                    }
                    taken = true;
                }
            } else {
                // odd items are weapons, even items are ammo for the weapon before them
                int code = itemIndex - 1;
                // Index 3 gives code 2, which is even, so it is a weapon for slot 2. Index 2 gives
                // code 1, so it is ammo for slot 1.
                boolean isWeapon = (code >> 1) * 2 == code;
                int slot = (code >> 1) + 1;
                if (isWeapon) {
                    if (weapons[0][slot] <= 0) {
                        weapons[0][slot] = item;
                        taken = true;
                    }
                    if (weapons[1][slot] < 100) {
                        weapons[1][slot] = 100;
                        taken = true;
                    }
                } else if (weapons[0][slot] > 0 && weapons[1][slot] < 100) {
                    weapons[1][slot] = 100;
                    taken = true;
                }
                // A new weapon or refill is selected when its slot is above the current one.
                if (taken && selectedWeapon < slot) {
                    selectedWeapon = (byte) slot;
                }
            }
            if (taken) {
                floorMap[x][y] = 0;
                playSound(sound);
            }
            return;
        }
    }

    /**
     * Draws the continue arrow at the bottom left, with half of it off the screen.
     */
    private final void paintArrow(Graphics graphics) {
        if (arrowImage != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(arrowImage, -(arrowImage.getWidth() >> 1), screenHeight - arrowImage.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Counts the kill, clears the unit's marks within 3 cells so both cells of a step in progress
     * go, and leaves its type as a corpse code on the floor. Floors holding an item or tile code
     * keep it. The slot is then freed.
     */
    private final void killUnit(int unit) {
        try {
            killCounts[units[0][unit] - 1]++;
        } catch (Exception e) {}
        clearUnitMarks(unit, units[1][unit], units[2][unit], 3);
        nextEndCheck = System.currentTimeMillis() + 1000L;
        int x = units[1][unit];
        int y = units[2][unit];
        try {
            if (floorMap[x][y] < maxUnits) {
                floorMap[x][y] = (byte) units[0][unit];
            }
        } catch (Exception e) {}
        units[0][unit] = 0;
        if (unit == playerIndex) {
            playSound(5);
            SoundPlayer.onPlayerDeath();
            return;
        }
        playSound(6);
    }

    /**
     * The player type gets 100 health and player control (1), and others get 60 health and enemy
     * control (2). Mapped types 2 and 4 move at speed 2, type 3 at speed 1, and others at 0, which
     * stepUnit treats as 4. The unit is dropped when every slot is taken.
     */
    private final void spawnUnit(int type, int x, int y) {
        int health = 100;
        int speed = 0;
        int control = 1;
        if (type != playerType) {
            health = 60;
            control = 2;
        }
        int mappedType = type;
        try {
            mappedType = typeMap[type];
        } catch (Exception e) {}
        switch (mappedType) {
            case 2:
                speed = 2;
                break;
            case 3:
                speed = 1;
                break;
            case 4:
                speed = 2;
                break;
            default:
                break;
        }
        // slot 0 is reserved for the player
        int first = 0;
        if (type > 1) {
            first = 1;
        }
        for (int unit = first; unit < maxUnits; unit++) {
            if (units[0][unit] <= 0) {
                units[0][unit] = mappedType;
                units[1][unit] = x;
                units[2][unit] = y;
                for (int field = 3; field <= 9; field++) {
                    units[field][unit] = 0;
                }
                // Field 6 keeps the raw level type, which thinkUnit passes to attack.
                units[6][unit] = type;
                units[8][unit] = control;
                units[10][unit] = health;
                units[11][unit] = speed;
                return;
            }
        }
    }

    /**
     * Writes slot+1 into each live unit's cell. Negative types are marked only when field 3 equals
     * 1.
     */
    private final void markUnits() {
        for (int unit = 0; unit < maxUnits; unit++) {
            try {
                if (units[0][unit] > 0 || units[0][unit] < 0 && units[3][unit] == 1) {
                    objectMap[units[1][unit]][units[2][unit]] = (byte) (unit + 1);
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Off the map the result is 100, which callers treat as an occupied object.
     */
    private final int occupantAt(int x, int y) {
        byte occupant = 100;
        try {
            occupant = objectMap[x][y];
        } catch (Exception e) {}
        return occupant;
    }

    /**
     * Floors 73 and 74 always block. Floors 34 and 41 can be entered only from 34..38 or 41 and
     * left only toward 35..38, 34 or 41, while 35..38 are always open. Moving from 35 onto 34 is
     * allowed, but from 0 onto 34 is not. Cells off the map don't block here.
     */
    private final boolean isBlocked(int toX, int toY, int fromX, int fromY) {
        try {
            byte target;
            if ((target = floorMap[toX][toY]) == 73 || target == 74) {
                return true;
            }
            byte current = floorMap[fromX][fromY];
            switch (target) {
                case 34:
                case 41:
                    switch (current) {
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 41:
                            return false;
                        default:
                            return true;
                    }
                case 35:
                case 36:
                case 37:
                case 38:
                    return false;
                default:
                    switch (current) {
                        case 34:
                        case 41:
                            return true;
                        default:
                            return false;
                    }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fires the selected weapon into a free projectile slot, with kind equal to the weapon number.
     * Base power is 30, speed 10 and cost 10. With speedFactor 1 a speed-10 shot moves 20
     * sub-cells, 1.25 cells, per frame. Weapon 5 launches nothing and starts a 5-second freeze at
     * the shooter.
     */
    private final void fireWeapon(int unit) {
        if (selectedWeapon <= 0 && unit == playerIndex) {
            return;
        }
        int slot = -1;
        for (int k = 0; k < projectileSlots; k++) {
            if (projectiles[0][k] <= 0) {
                slot = k;
                break;
            }
        }
        if (slot < 0) {
            return;
        }
        int type;
        int kind = (type = selectedWeapon + 1) - 1;
        int power = 30;
        int radius = 0;
        int speed = 10;
        int timer = 0;
        // The shot starts half a cell ahead of the shooter in its facing direction. Weapon 6
        // starts in place and does not move.
        int startOffset = cellSteps >> 1;
        int sound = 1;
        int ammoCost = 10;
        switch (kind) {
            case 2:
                ammoCost = 3;
                speed = 6;
                sound = 0;
                break;
            case 3:
                speed = 6;
                ammoCost = 15;
                break;
            case 4:
                speed = 8;
                power = 70;
                sound = 2;
                break;
            case 5:
                ammoCost = 120;
                freezeUntil = 5000L + System.currentTimeMillis();
                freezeX = units[1][unit];
                freezeY = units[2][unit];
                sound = 2;
                break;
            case 6:
                speed = 0;
                startOffset = 0;
                power = 300;
                timer = shieldMax;
                radius = 3;
                ammoCost = 120;
                sound = -1;
                break;
            default:
                break;
        }
        if (sound >= 0) {
            playSound(sound);
        }
        if (selectedWeapon != 5) {
            int velocityX = 0;
            int velocityY = 0;
            int dir;
            if ((dir = units[9][unit]) > 7) {
                dir -= 8;
            }
            int velocity = speed + speed * speedFactor;
            projectiles[0][slot] = type;
            projectiles[1][slot] = units[1][unit];
            projectiles[2][slot] = units[2][unit];
            projectiles[3][slot] = units[3][unit];
            projectiles[4][slot] = units[4][unit];
            switch (dir) {
                case 0:
                    velocityX = -velocity;
                    projectiles[3][slot] -= startOffset;
                    break;
                case 1:
                    velocityX = velocity;
                    projectiles[3][slot] += startOffset;
                    break;
                case 2:
                    velocityY = -velocity;
                    projectiles[4][slot] -= startOffset;
                    break;
                case 3:
                    velocityY = velocity;
                    projectiles[4][slot] += startOffset;
                    break;
                default:
                    break;
            }
            projectiles[5][slot] = velocityX;
            projectiles[6][slot] = velocityY;
            projectiles[7][slot] = 0;
            projectiles[8][slot] = radius;
            projectiles[9][slot] = power;
            projectiles[10][slot] = unit + 1;
            projectiles[11][slot] = units[1][unit];
            projectiles[12][slot] = units[2][unit];
            projectiles[13][slot] = timer;
        }
        if (selectedWeapon > 0) {
            byte ammo;
            // Ammo is a byte, so 100-120 gives -20, which is clamped to 0.
            if ((ammo = (byte) (weapons[1][selectedWeapon] - ammoCost)) < 0) {
                ammo = 0;
            }
            weapons[1][selectedWeapon] = ammo;
            // out of ammo: fall back to the next lower weapon that still has some
            if (ammo <= 0) {
                selectedWeapon--;
                if (selectedWeapon > 0) {
                    do {
                        if (weapons[0][selectedWeapon] > 0 && weapons[1][selectedWeapon] > 0) {
                            return;
                        }
                        selectedWeapon--;
                    } while (selectedWeapon != 0);
                    return;
                }
            }
        }
    }

    /**
     * Draws projectiles from the highest slot down to slot 0.
     */
    private final void paintProjectiles(Graphics graphics) {
        for (int slot = projectileSlots - 1; slot >= 0; slot--) {
            if (projectiles[0][slot] > 0) {
                paintProjectile(graphics, slot);
            }
        }
    }

    /**
     * Starts a stationary blast in the first free slot, or returns false when none is free. Type 8
     * has power 150 and radius 3, type 9 power 210 and radius 2, and type 10 no damage. The timer
     * of 1 makes moveProjectile start the blast on the next frame.
     */
    private final boolean spawnExplosion(int type, int x, int y) {
        int slot = -1;
        for (int k = 0; k < projectileSlots; k++) {
            if (projectiles[0][k] <= 0) {
                slot = k;
                break;
            }
        }
        if (slot < 0) {
            return false;
        }
        playSound(7);
        int radius = 3;
        int power = 150;
        if (type == 9) {
            power = 210;
            radius = 2;
        }
        if (type == 10) {
            radius = 0;
            power = 0;
        }
        projectiles[0][slot] = type;
        projectiles[1][slot] = x;
        projectiles[2][slot] = y;
        projectiles[3][slot] = 0;
        projectiles[4][slot] = 0;
        projectiles[5][slot] = 0;
        projectiles[6][slot] = 0;
        projectiles[7][slot] = 0;
        projectiles[8][slot] = radius;
        projectiles[9][slot] = power;
        projectiles[10][slot] = 1;
        projectiles[11][slot] = 0;
        projectiles[12][slot] = 0;
        projectiles[13][slot] = 1;
        projectiles[14][slot] = 1000;
        return true;
    }
}
