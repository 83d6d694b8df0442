/*
 * Runs the game's front end on a MIDP canvas: splash images, a title screen that asks whether
 * sound should be on, a one-line menu with a new-game submenu and an options submenu, and a
 * full-screen scrolling text dialog. mainLoop polls pendingCommand, which setPendingCommand fills
 * from key codes. Each command passes through dispatchCommand to tickMenu, which updates the
 * selection and draws into the offscreen bufferImage; repaintFrame then has the canvas call paint,
 * which copies that buffer. A dialog is laid out by layoutText and held open in pumpFrame, and
 * paint draws it directly. closeMenu saves, frees the images and sets finished, after which
 * dispatchCommand hands control back to GameScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
    /**
     * Loop condition of mainLoop; cleared by the exit item, by back at the main level and by
     * closeMenu.
     */
    boolean running;
    /**
     * Re-entry guard: while tickMenu runs, dispatchCommand drops any further command.
     */
    boolean updating;
    /**
     * True while the text dialog is open. paint then draws the dialog instead of the buffer, and
     * setPendingCommand also passes the raw key to handleKey.
     */
    boolean dialogMode;
    /**
     * Set when a loop starts waiting on a pending command and cleared by each new key.
     * clearCommand uses it to decide whether pendingCommand can be zeroed at once or must be
     * deferred through resetPending.
     */
    boolean waitingForInput;
    /**
     * Set only by closeMenu. tickMenu stops drawing and dispatchCommand leaves the menu screen
     * once it is set.
     */
    boolean finished;
    /**
     * Deferred request from clearCommand; the waiting loop zeroes pendingCommand at the end of its
     * current pass.
     */
    boolean resetPending;
    /**
     * Set by a new key press. It ends the 3 ms wait early, and the next wait becomes longWait,
     * which acts as the delay before a held key repeats.
     */
    boolean wakePending;
    /**
     * Blocks dispatchCommand until mainLoop has finished the splash screens; closeMenu and init
     * set it again.
     */
    boolean loading = true;
    /**
     * paint and tick call initMenu while this is set, so the save is loaded once before the first
     * menu frame.
     */
    boolean needsInit;
    /**
     * Set by pumpFrame after it has acted on command. clearCommand zeroes command only then;
     * otherwise it defers through clearCommandPending so the key is still seen once.
     */
    boolean commandHandled;
    boolean clearCommandPending;
    /**
     * Dirty flag of the dialog; drawDialog clears it. pumpFrame scrolls only while it is clear, so
     * each scroll step gets its own paint.
     */
    boolean needsRedraw;
    /**
     * Set by drawDialog when the last row of the page has been drawn; it stops further scrolling
     * down.
     */
    boolean atEnd;
    /**
     * drawTitleBar repaints the background and logos only while this is set. It also keeps
     * mainLoop dispatching idle frames while the logo slides or the label blinks.
     */
    boolean needsBufferRedraw;
    /**
     * Set by openSelected; mainLoop then opens the dialog named by dialogName.
     */
    boolean dialogRequested;
    /**
     * Set by the keypad sequence in handleKey; dispatchCommand copies this and godModeRequested
     * into GameScreen when the menu finishes.
     */
    boolean debugModeRequested;
    boolean godModeRequested;
    /**
     * Set by the '#', '9' sequence; nothing in this class reads it.
     */
    boolean resetRequested;
    /**
     * True after '#' in the second dialog, until a key other than '2' disarms it.
     */
    boolean keyArmed;

    /**
     * The first screen after the splash; any of the start keys in tickMenu leave it.
     */
    static boolean titleScreen = true;
    /**
     * True until mainLoop has shown the splash images; dispatchCommand and tickMenu ignore
     * commands meanwhile.
     */
    static boolean splashShowing = true;
    /**
     * While false, navigation in the options submenu skips item 2.
     */
    static boolean extraOptionsUnlocked = false;
    /**
     * When true, the title-screen label blinks and mainLoop keeps redrawing frames for it.
     */
    static boolean blinkEnabled = true;
    /**
     * Set by '2' in the second dialog. It makes the new-game submenu show "Level n" and lets left
     * and right change the level.
     */
    static boolean levelSelectUnlocked = false;
    /**
     * Set after a failed load so the image is not requested again on every frame; logoLoadFailed
     * does the same for the logo.
     */
    boolean armImageFailed;
    boolean logoLoadFailed;
    boolean hideScrollbar;

    /**
     * Key code acted on by tickMenu and pumpFrame. The arrow and soft-key codes have already been
     * folded onto keypad codes by setPendingCommand.
     */
    int command;
    // Written by the key callbacks while pumpFrame spins on it, so every read must see the store.
    volatile int pendingCommand;
    /**
     * Current menu: 0 main, 1 new game, 2 options. The value is passed as the kind argument to
     * loadMenuItems.
     */
    int menuLevel;
    /**
     * Index of the last item at the current level, which is the count from loadMenuItems minus
     * one.
     */
    int maxItem;
    /**
     * Top of the full logo; it moves down 20 pixels per redraw until the logo rests on the bottom
     * bar.
     */
    int logoY;
    /**
     * Index into menuItems of the item shown. -1 at the main level means close the menu at once;
     * resetMenu uses this for menuType 2.
     */
    int selectedItem;
    int textColor;
    int panelColor;
    int barColor;
    /**
     * Text area geometry; setupBox derives it from the box and the margins.
     */
    int textWidth;
    int textHeight;
    int textX;
    int textY;
    /**
     * Half the box width, used to center the header, the icon and the thumb arrows.
     */
    int halfWidth;
    /**
     * Row of lineInfo shown first. It starts at 1 because row 0 is the header drawn in the title
     * bar.
     */
    int topLine;
    /**
     * Highest row drawDialog may draw. After a draw it holds the first row that did not fit, or
     * the last row once the end is reached.
     */
    int visibleEnd;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;

    int bufferX;
    int bufferY;

    /**
     * Half the text width; rows aligned with code 1 are drawn centered at textX plus this offset.
     */
    int centerOffset;

    /**
     * Vertical padding that centers whole rows inside the text area (see setupBox).
     */
    int topOffset;

    /**
     * Pass start and end times that pumpFrame uses to pad each pass to 20 ms.
     */
    long frameStartTime;
    long frameEndTime;

    /**
     * Time of the last blink toggle; blinkPhase flips at most every 333 ms.
     */
    long blinkTime;
    boolean blinkPhase;

    /**
     * Waits counted in 3 ms sleeps. frameWait is the current one, shortWait the normal gap between
     * repeats of a held key, and longWait the wait after a fresh press.
     */
    long frameWait;
    long longWait;
    long shortWait;

    /**
     * Optional image drawn centered behind the dialog text.
     */
    Image icon;
    /**
     * Offscreen image that tickMenu draws into and paint copies to the screen; bufferGraphics
     * draws on it.
     */
    Image bufferImage;
    Image orImage;
    Image orFullImage;
    Image bottomBarImage;
    Image armImage;
    Graphics bufferGraphics;

    /**
     * Font whose character widths layoutText uses for wrapping; initDialogText sets it to
     * textRenderer.
     */
    TextFont font;
    /**
     * Shared renderers created by loadFonts, which must run before anything is drawn.
     */
    static TextFont textRenderer;
    static Font menuFont;

    GameScreen canvas;

    String dialogName;
    /**
     * Labels of the current menu level, filled by loadMenuItems.
     */
    private String[] menuItems;
    /**
     * Dialog resource names, indexed by menuType in openSelected.
     */
    private String[] dialogNames;

    char[] textChars;
    /**
     * One array per row: height, first char, last char, alignment, width, an unused slot and y.
     * layoutText overwrites row 0's height with the total text height.
     */
    int[][] lineInfo;
    /**
     * First and last row of each page; layoutText fills only page 0.
     */
    int[][] pageRanges;

    int topMargin;
    int bottomMargin;
    int leftMargin;
    int rightMargin;

    int lineHeight;
    int maxStrings;
    int charSpacing;
    int lineSpacing;

    /**
     * Capacity of lineInfo. setLineInfo indexes it directly, so a text must lay out in at most 50
     * rows.
     */
    int maxLines;
    int maxPages;
    /**
     * Row of the header; layoutText sets it to 0. Scroll limits are measured from it.
     */
    int currentPage;
    int currentPageIndex;
    /**
     * Number of rows after the header on the page; it bounds how far topLine can scroll down.
     */
    int pageSize;
    /**
     * Scrollbar track height, which is textHeight minus 4.
     */
    int textAreaHeight;
    /**
     * Scrollbar thumb height in pixels, set by layoutText.
     */
    int thumbHeight;

    /**
     * Selects the dialog name and the default item in resetMenu. The value 1 also enables the
     * keypad sequence in handleKey.
     */
    byte menuType;

    /**
     * Height of the bottom bar. drawTitleBar recomputes it as font height plus 6 when it builds
     * the bar image.
     */
    int titleBarHeight;

    /**
     * The menu assumes a 128 by 128 screen; every layout below is computed from these two values.
     */
    static int screenWidth = 128;
    static int screenHeight = 128;

    /**
     * Sets the defaults, then init allocates the buffer. In init, openSelected sets
     * dialogRequested, but resetMenu clears it straight away because menuType is 0, so no dialog
     * opens at startup.
     */
    public GameMenu(GameScreen canvas) {
        finished = false;
        needsInit = true;
        maxStrings = 100;
        menuItems = new String[maxStrings + 2];
        selectedItem = 1;
        menuLevel = 0;
        maxItem = 6;
        needsBufferRedraw = true;
        dialogNames = new String[]{"HELP", "CREDITS", "", ""};
        menuType = 0;
        dialogRequested = false;
        bufferX = 0;
        bufferY = 0;
        debugModeRequested = false;
        godModeRequested = false;
        resetRequested = false;
        keyArmed = false;
        command = 0;
        frameWait = 7L;
        longWait = 70L;
        shortWait = 20L;
        logoY = 0;
        running = false;
        logoLoadFailed = false;
        armImageFailed = false;
        blinkPhase = false;
        blinkTime = 0L;
        titleBarHeight = 20;
        updating = false;
        pendingCommand = 0;
        waitingForInput = false;
        resetPending = false;
        wakePending = false;
        commandHandled = false;
        clearCommandPending = false;
        needsRedraw = true;
        atEnd = false;
        charSpacing = 1;
        lineSpacing = 2;
        maxLines = 50;
        maxPages = 4;
        this.canvas = canvas;
        init();
    }

    /**
     * Centers text horizontally on the screen and then shifts it by offsetX.
     */
    private static void drawTextAt(Graphics graphics, String text, int y, int offsetX) {
        graphics.setFont(menuFont);
        int textWidth = textRenderer.stringWidth(text);
        // Example: text 40 pixels wide with offsetX 0 gives x = (128 - 40) / 2 = 44.
        int x = (screenWidth - textWidth) / 2 + offsetX;
        textRenderer.drawString(graphics, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawTextAt(Graphics graphics, String text, int y) {
        drawTextAt(graphics, text, y, 0);
    }

    /**
     * Records which dialog to show; mainLoop opens it on its next pass when it sees
     * dialogRequested.
     */
    private void openSelected() {
        dialogName = dialogNames[menuType];
        dialogRequested = true;
    }

    /**
     * Returns the menu to the main level with a default item per menuType: 3 (the first dialog's
     * item) for type 0, 4 for type 1 and 1 otherwise. Type 2 instead queues '5' with item -1,
     * which tickMenu treats as close the menu.
     */
    private final void resetMenu() {
        needsBufferRedraw = true;
        menuLevel = 0;
        dialogRequested = false;

        if (menuType != 2) {
            selectedItem = 1;
            if (menuType == 0) {
                selectedItem = 3;
            }
            if (menuType == 1) {
                selectedItem = 4;
            }
            menuLevel = 0;
            dialogRequested = false;
            command = 0;
            return;
        }

        selectedItem = -1;
        command = Canvas.KEY_NUM5;
    }

    /**
     * Java bytes are signed, so -1 becomes 255 and 65 stays 65.
     */
    private static int unsignedByte(int value) {
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Order matters here. The level screen is drawn into the buffer and shown before the save is
     * written, and the buffer is dropped only afterwards. Setting finished makes dispatchCommand
     * hand the canvas back to GameScreen, and loading blocks further commands.
     */
    private final void closeMenu() {
        pendingCommand = 0;
        running = false;

        orImage = null;
        orFullImage = null;
        bottomBarImage = null;
        drawLogo(bufferGraphics);
        repaintFrame();

        loading = true;
        GameState.writeSave();
        bufferImage = null;
        bufferGraphics = null;
        orImage = null;
        orFullImage = null;
        bottomBarImage = null;

        menuItems = null;
        armImage = null;
        finished = true;
    }

    /**
     * Computes margins and the text area for a box, lays out the named text and then centers the
     * rows vertically. Example for the full 128 by 128 dialog: margins 19, 15, 7 and 8 give
     * textWidth 113, textHeight 94 and textAreaHeight 90.
     */
    private final void setupBox(String name, int size,
            int x, int y, int width, int height,
            boolean hideScrollbar, boolean bottomStyle,
            Image icon, int textColor,
            int panelColor, int barColor) {
        lineHeight = font.getHeight();
        this.icon = icon;

        leftMargin = 7;
        rightMargin = 8;
        if (bottomStyle) {
            topMargin = 10;
            bottomMargin = 10;
        } else {
            topMargin = 19;
            bottomMargin = 15;
        }

        // Boxes narrower than 127 pixels get a 5-pixel left margin.
        if (width < 127) {
            leftMargin = 5;
            rightMargin = 8;
        }
        // Short boxes size the top bar from the font and tighten line spacing; lineSpacing keeps
        // the value 1 for later layouts.
        if (height < 127) {
            topMargin = lineHeight + 4;
            bottomMargin = 10;
            lineSpacing = 1;
        }

        this.boxX = x;
        this.boxY = y;
        this.boxWidth = width;
        boxHeight = height;
        halfWidth = this.boxWidth >> 1;

        textX = this.boxX + leftMargin;
        textY = this.boxY + topMargin;
        textWidth = width - leftMargin - rightMargin;
        textHeight = height - topMargin - bottomMargin;
        centerOffset = textWidth >> 1;

        this.textColor = textColor;
        this.panelColor = panelColor;
        this.barColor = barColor;

        textAreaHeight = textHeight - 4;
        needsRedraw = true;
        atEnd = false;
        this.hideScrollbar = hideScrollbar;

        // Layout must follow the geometry, because wrapping measures against textWidth and rows
        // are spaced by lineHeight.
        layoutText(name, size);
        int visibleLines = textHeight / (lineHeight + lineSpacing);
        // The shift binds after the subtraction, so the whole leftover is halved. Example:
        // textHeight 94, lineHeight 12, spacing 2 give 6 visible rows using 82 pixels, so
        // topOffset = 12 >> 1 = 6.
        topOffset = textHeight - visibleLines * lineHeight - (visibleLines - 1) * lineSpacing >> 1;
    }

    /**
     * Drops the layout buffers and icon once the dialog closes.
     */
    private final void releaseText() {
        textChars = null;
        lineInfo = null;
        pageRanges = null;
        icon = null;
    }

    /**
     * Must run before any menu drawing, since drawTextAt, drawSplash and drawDialog all use these
     * statics.
     */
    public static final void loadFonts() {
        textRenderer = TextFont.create();
        menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Shows the full-screen text dialog and blocks until the user closes it; the text buffers are
     * dropped afterwards. The text is read as at most 512 bytes.
     */
    private void initDialogText() {
        // Layout and drawing use the same renderer here, so the measured widths match what is
        // drawn. dialogMode is set before layout so paint switches to drawDialog.
        font = textRenderer;
        dialogMode = true;
        setupBox(dialogName, 512, 0, 0, screenWidth, screenHeight,
                false, false, null, 16777215, 0, 0);
        pumpFrame(false);
        releaseText();
        dialogMode = false;
    }

    /**
     * Folds the codes -1 to -4 onto keypad 2, 8, 4 and 6, and -5 and -6 onto 5, so the menu logic
     * only deals with keypad codes; -7 passes through. handleKey still gets the unmapped code.
     * Zeroing frameWait and setting wakePending cut short any wait in progress.
     */
    protected final void setPendingCommand(int cmd) {
        int original = cmd;
        if (cmd == -1) {
            cmd = Canvas.KEY_NUM2;
        }
        if (cmd == -2) {
            cmd = Canvas.KEY_NUM8;
        }
        if (cmd == -3) {
            cmd = Canvas.KEY_NUM4;
        }
        if (cmd == -4) {
            cmd = Canvas.KEY_NUM6;
        }
        if (cmd == -6 || cmd == -5) {
            cmd = Canvas.KEY_NUM5;
        }
        if (dialogMode) {
            handleKey(original);
        }
        command = cmd;
        commandHandled = false;
        waitingForInput = false;
        pendingCommand = cmd;
        frameWait = 0L;
        wakePending = true;
    }

    /**
     * Ignored while the splash is up, before mainLoop has finished loading, or while a previous
     * command is still being handled; a command arriving then is dropped.
     */
    private void dispatchCommand(int cmd) {
        if (!splashShowing && !loading && !updating) {
            updating = true;
            command = cmd;
            tickMenu();
            repaintFrame();
            updating = false;
            // Once closeMenu has finished the menu, the debug and god modes asked for through the
            // keypad sequence are handed to GameScreen before the canvas leaves the menu screen.
            if (finished) {
                if (debugModeRequested) {
                    GameScreen.debugMode = true;
                }
                if (godModeRequested) {
                    GameScreen.godMode = true;
                }
                canvas.leaveMenuScreen();
            }
            return;
        }
    }

    /**
     * Undoes a key while keeping one delivery. command is cleared only if pumpFrame has already
     * acted on it, and pendingCommand only if a loop is already waiting; otherwise each clear is
     * deferred to the end of the loop's pass.
     */
    protected final void clearCommand() {
        if (commandHandled) {
            command = 0;
        } else {
            clearCommandPending = true;
        }
        if (waitingForInput) {
            pendingCommand = 0;
        } else {
            resetPending = true;
        }
        frameWait = 0L;
        wakePending = false;
    }

    /**
     * In the second dialog, '#' arms a keypad sequence: '#' then '2' copies GameScreen.maxLevel
     * into GameState.maxReachedLevel, '#' then '7', '8' or '9' asks for debug mode, god mode or a
     * reset. Any other key disarms it, and '2' always sets levelSelectUnlocked even when the
     * sequence is not armed.
     */
    private final void handleKey(int key) {
        // Key 0 carries no key. Outside the second dialog no key changes the sequence.
        if (menuType == 1 && key != 0) {
            switch (key) {
                case Canvas.KEY_POUND:
                    keyArmed = true;
                    break;
                case Canvas.KEY_NUM2:
                    if (keyArmed) {
                        GameState.maxReachedLevel = GameScreen.maxLevel;
                    }
                    // '2' leaves keyArmed set, so '#', '2', '8' still requests god mode.
                    levelSelectUnlocked = true;
                    break;
                case Canvas.KEY_NUM7:
                    if (keyArmed) {
                        debugModeRequested = true;
                    }
                    keyArmed = false;
                    break;
                case Canvas.KEY_NUM8:
                    if (keyArmed) {
                        godModeRequested = true;
                    }
                    keyArmed = false;
                    break;
                case Canvas.KEY_NUM9:
                    if (keyArmed) {
                        resetRequested = true;
                    }
                    keyArmed = false;
                    break;
                default:
                    keyArmed = false;
                    break;
            }
        }
        // Cleared so that a key release arriving before pumpFrame acts defers the clear of
        // command.
        commandHandled = false;
    }

    private final void pumpFrame(boolean idle) {
        // Blocks the calling thread until a close key (a soft key, fire or '5') arrives, while
        // scrolling the dialog with up or '2' and down or '8'; with idle set it never leaves the
        // loop.
        boolean keepRunning = true;
        int step = 0;

        // The first draw needs a bound, so the page's last row is used until drawDialog narrows
        // it.
        visibleEnd = pageRanges[currentPageIndex][1];
        redraw();

        while (keepRunning) {
            // Without a pending command and with idle false, the loop spins until a key arrives.
            if (pendingCommand != 0 || idle) {
                waitingForInput = true;
                frameStartTime = System.currentTimeMillis();

                step = 0;
                // Waits up to frameWait times 3 ms, ending early when the key is released or a new
                // press arrives. frameWait 7 is about 21 ms; after a fresh press longWait 70 is
                // about 210 ms before a held key repeats.
                while (step < frameWait) {
                    try {
                        Thread.sleep(3L);
                    } catch (Exception e) {
                    }
                    if (pendingCommand == 0 || wakePending) {
                        break;
                    }
                    step++;
                }

                if (!idle) {
                    // Scrolling waits for the previous step to be painted, so a held key moves one
                    // row per frame.
                    boolean canScroll = !needsRedraw;
                    switch (command) {
                        case -7:
                        case -6:
                        case Canvas.FIRE:
                        case Canvas.KEY_NUM5:
                            command = 0;
                            keepRunning = false;
                            break;
                        case Canvas.UP:
                        case Canvas.KEY_NUM2:
                            // With currentPage 0, topLine never drops below 1, so the header row
                            // never scrolls into the text area.
                            if (topLine > currentPage + 1 && canScroll) {
                                topLine -= 1;
                                needsRedraw = true;
                            }
                            break;
                        case Canvas.DOWN:
                        case Canvas.KEY_NUM8:
                            // Down stops at pageSize rows past the header, or earlier once
                            // drawDialog has reported that the last row is visible.
                            if (topLine - currentPage < pageSize && !atEnd && canScroll) {
                                topLine += 1;
                                needsRedraw = true;
                            }
                            break;
                    }

                    // A key release that arrived during this pass is honored now that the key has
                    // been acted on.
                    commandHandled = true;
                    if (clearCommandPending) {
                        command = 0;
                        clearCommandPending = false;
                    }
                }

                if (needsRedraw) {
                    redraw();
                }

                frameEndTime = System.currentTimeMillis();
                // Pads a pass to 20 ms while a key is held. Example: a pass that took 5 ms sleeps
                // 15 ms more.
                if ((pendingCommand != 0) && (frameEndTime - frameStartTime < 20L)) {
                    try {
                        Thread.sleep(20L - frameEndTime + frameStartTime);
                    } catch (Exception e) {
                    }
                }

                if (resetPending) {
                    pendingCommand = 0;
                    resetPending = false;
                    frameWait = 0L;
                }
                // The normal repeat wait is 7 steps, about 21 ms, whatever resetPending set just
                // before.
                frameWait = 7L;
                if (wakePending) {
                    wakePending = false;
                    frameWait = longWait;
                }
            }
        }
    }

    /**
     * Reuses a row's array when it already exists, so re-layout of a row overwrites its earlier
     * values.
     */
    private final void setLineInfo(int index, int height, int firstChar, int lastChar,
            int align, int width, int unused, int y) {
        if (lineInfo[index] == null) {
            lineInfo[index] = new int[7];
        }
        lineInfo[index][0] = height;
        lineInfo[index][1] = firstChar;
        lineInfo[index][2] = lastChar;
        lineInfo[index][3] = align;
        lineInfo[index][4] = width;
        lineInfo[index][5] = unused;
        lineInfo[index][6] = y;
    }

    /**
     * Reads at most size bytes of the resource up to the first '}', maps them to chars and splits
     * them into rows. The text before the first '{' or '\r' becomes row 0, the header. '[' selects
     * alignment 0, '|' alignment 1 (centered) and ']' alignment 2. '{' forces a new row, and '\r'
     * ends the row and skips the next char.
     */
    private final void layoutText(String name, int size) {
        int align = 0;
        int lineStart = -1;
        int lineEnd = -1;
        int lineWidth = 0;
        int lineH = 0;
        int lineIndex = 0;
        int lineY = 0;
        int breakWidth = -1;
        byte[] bytes = GameState.resources.loadBytes(name, size);
        int length;
        // The text ends at the first '}' or at the end of the bytes read.
        for (length = 0; length < bytes.length && unsignedByte(bytes[length]) != '}'; length++) {
        }
        textChars = new char[length];
        for (int k = 0; k < length; k++) {
            int value = unsignedByte(bytes[k]);
            // bytes 192..255 are Cyrillic letters in Windows-1251
            textChars[k] = (char) (value >= 192 && value <= 255 ? value + 848 : value);
        }
        lineInfo = new int[maxLines][];
        pageRanges = new int[maxPages][];
        pageRanges[0] = new int[2];
        // Row 0 starts empty so it exists even for text without a header.
        setLineInfo(0, 0, -1, -1, 0, 0, -1, 0);
        int breakPos = 0;
        for (int pos = 0; pos < textChars.length; pos++) {
            switch (textChars[pos]) {
                // Ends the row and opens an empty one. The pos++ also skips the next char, which
                // is taken to be the '\n' of a CRLF pair.
                case '\r':
                    setLineInfo(lineIndex, lineH, lineStart, lineEnd, align, lineWidth, -1, lineY);
                    lineIndex++;
                    lineH = lineHeight;
                    lineStart = -1;
                    lineEnd = -1;
                    lineWidth = 0;
                    breakPos = -1;
                    setLineInfo(lineIndex, lineH, -1, -1, align, 0, -1, lineY);
                    pos++;
                    break;
                case ' ':
                case ',':
                case '.':
                    // Records where the row could break and how wide it was before this char,
                    // which is then laid out by the default case.
                    breakPos = pos;
                    breakWidth = lineWidth;
                    // fall through: the break character is laid out like any other
                default:
                    // Each char costs its width plus charSpacing. Example: lineWidth 110 plus a
                    // 5-pixel char plus 1 is 116, which exceeds 113 and wraps.
                    if (lineWidth + font.charWidth(textChars[pos]) + charSpacing > textWidth) {
                        // wrap at the last break character if the line has one
                        if (breakPos > lineStart) {
                            // Backs up to the char after the last break point. The break char
                            // stays at the end of the old row, and the chars after it are laid out
                            // again on the new row.
                            pos = breakPos + 1;
                            lineWidth = breakWidth;
                            lineEnd = pos - 1;
                        }
                        setLineInfo(lineIndex, lineH, lineStart, lineEnd, align, lineWidth, -1, lineY);
                        lineIndex++;
                        lineH = lineHeight;
                        // The new row starts with the current char already counted.
                        lineStart = pos;
                        lineEnd = pos;
                        lineWidth = font.charWidth(textChars[pos]) + charSpacing;
                        lineY += lineH + lineSpacing;
                        setLineInfo(lineIndex, lineH, lineStart, lineEnd, align, lineWidth, -1, lineY);
                    } else {
                        lineWidth += font.charWidth(textChars[pos]) + charSpacing;
                        // The first char of a row is also its first break point with width 0. A
                        // row with no later break therefore fails breakPos > lineStart and is cut
                        // at the current char.
                        if (lineStart < 0) {
                            lineStart = pos;
                            lineEnd = pos;
                            breakPos = pos;
                            breakWidth = 0;
                        } else {
                            lineEnd++;
                        }
                    }
                    break;
                case '[':
                    align = 0;
                    break;
                case ']':
                    align = 2;
                    break;
                case '{':
                    // Flushes the row only if it has content, then opens an empty row one line
                    // lower.
                    if (lineWidth > 0) {
                        setLineInfo(lineIndex, lineH, lineStart, lineEnd, align, lineWidth, -1, lineY);
                    }
                    lineIndex++;
                    lineH = lineHeight;
                    lineStart = -1;
                    lineEnd = -1;
                    lineWidth = 0;
                    breakPos = -1;
                    lineY += lineH + lineSpacing;
                    setLineInfo(lineIndex, lineH, -1, -1, align, 0, -1, lineY);
                    break;
                case '|':
                    align = 1;
                    break;
            }
        }
        // Flushes the last row, which has not been stored yet.
        setLineInfo(lineIndex, lineH, lineStart, lineEnd, align, lineWidth, -1, lineY);
        pageRanges[0][0] = 0;
        // Everything is one page spanning row 0 to the last row.
        pageRanges[0][1] = lineIndex;
        // entry 0 holds the total text height
        lineInfo[0][0] = lineY;
        currentPageIndex = 0;
        currentPage = 0;
        topLine = 1;
        pageSize = pageRanges[0][1] - pageRanges[0][0];
        // Thumb length is the track length times the visible share of the text. Example: track 90
        // and total height 300 give 90 * 90 / 300 = 27, clamped to the range 2 to 90.
        thumbHeight = textAreaHeight * textAreaHeight / lineInfo[currentPage][0];
        if (thumbHeight < 2) {
            thumbHeight = 2;
            return;
        }
        if (thumbHeight > textAreaHeight) {
            thumbHeight = textAreaHeight;
        }
    }

    /**
     * Fills menuItems for a level and returns its item count. Level 0 shows labels 0 to 5, level 2
     * labels 6 to 9, and level 1 a single item. When an option is on, its label is replaced by the
     * alternate label at index 10, 11 or 12.
     */
    private final byte loadMenuItems(int kind) {
        int first = 6;
        int from = 0;
        int to = 6;

        String[] labels = new String[13];
        // A copy is edited so the swapped option labels never change GameScreen.texts.
        System.arraycopy(GameScreen.texts[0], 0, labels, 0, labels.length);
        switch (kind) {
            case 1:
                from = 0;
                to = 0;
                first = 1;
                if (levelSelectUnlocked) {
                    // With level select unlocked the single item shows the level chosen with left
                    // and right.
                    menuItems[0] = new StringBuffer().append("Level ").append(GameState.level).toString();
                    break;
                }
                menuItems[0] = GameScreen.texts[0][13];
                break;
            case 2:
                from = 6;
                to = 10;
                first = 4;
                break;
            case 0:
            default:
                break;
        }

        if (GameState.soundEnabled) {
            labels[6] = labels[10];
        }
        if (GameState.sfxOn) {
            labels[7] = labels[11];
        }
        if (GameState.hintsOn) {
            labels[8] = labels[12];
        }

        int slot = 0;
        // For level 1 the range is empty, so only menuItems[0] set above is shown.
        for (int src = from; src < to; src++) {
            menuItems[slot] = labels[src];
            slot++;
        }

        return (byte) first;
    }

    /**
     * Clears to black and draws one line vertically centered. The passed text is replaced by
     * texts[1][1] followed by the level number, and it is drawn only when force is true.
     */
    public static final void drawSplash(Graphics graphics, String text, boolean force) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 145, 15);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        int y = (screenHeight >> 1) - (textRenderer.getHeight() >> 1);
        graphics.setFont(menuFont);
        for (int part = 1; part < 2; part++) {
            if (part == 1) {
                text = new StringBuffer().append(GameScreen.texts[1][1]).append(String.valueOf(GameState.level)).toString();
            }
            if (force || (part < 1)) {
                drawTextAt(graphics, text, y);
            }
        }
    }

    public static final void drawLogo(Graphics graphics) {
        drawSplash(graphics, GameScreen.texts[1][0], true);
    }

    /**
     * Creates the player on first use, then plays track GameScreen.soundCount; nothing happens
     * while sound is off.
     */
    static final void syncSound() {
        if (GameState.soundEnabled) {
            if (SoundPlayer.player == null) {
                SoundPlayer.init(GameMidlet.instance);
            }
            SoundPlayer.play(GameScreen.soundCount);
        }
    }

    /**
     * Loads the save before choosing the default item, because hasContinue reads the loaded level
     * and save slot.
     */
    private void initMenu() {
        needsInit = false;
        GameState.loadSave();
        selectedItem = 0;
        if (hasContinue()) {
            selectedItem = 1;
        }
    }

    /**
     * Repaints the background, logos and bottom bar only when needsBufferRedraw is set. The bar
     * and the blinking arm markers are drawn on every call.
     */
    private void drawTitleBar(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        try {
            if (needsBufferRedraw) {
                needsBufferRedraw = false;
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                // A failed load is remembered so it is not retried on every frame.
                if ((orImage == null) && (!logoLoadFailed)) {
                    try {
                        orImage = Image.createImage("/or.png");
                    } catch (Exception ex) {
                        logoLoadFailed = true;
                    }
                }

                if (bottomBarImage == null) {
                    titleBarHeight = textRenderer.getHeight() + 6;
                    bottomBarImage = Image.createImage(screenWidth, titleBarHeight);
                    Graphics g = bottomBarImage.getGraphics();
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, titleBarHeight);

                    if (orImage != null) {
                        // the bar shows the bottom strip of the logo
                        g.drawImage(orImage, 0, -(orImage.getHeight() - titleBarHeight),
                                Graphics.TOP | Graphics.LEFT);
                    }
                }

                if (orImage != null) {
                    int x = (screenWidth - orImage.getWidth()) >> 1;
                    graphics.drawImage(orImage, x, 0, Graphics.TOP | Graphics.LEFT);
                }

                // The full logo is used on screens taller than 80 pixels, or when the small logo
                // is missing.
                if ((screenHeight > 80) || (orImage == null)) {
                    if (orFullImage == null) {
                        orFullImage = Image.createImage("/or_f.png");
                    }
                    if (!titleScreen) {
                        graphics.drawImage(orFullImage, (screenWidth - orFullImage.getWidth()) >> 1, logoY,
                                Graphics.TOP | Graphics.LEFT);
                        // Slides the logo down to rest on the bar. Example: bar 18 and logo 60
                        // high give limit 50, so logoY goes 0, 20, 40, 50, and needsBufferRedraw
                        // stays set until it arrives.
                        int limitY = screenHeight - titleBarHeight - orFullImage.getHeight();
                        if (logoY < limitY) {
                            logoY += 20;
                            if (logoY > limitY) {
                                logoY = limitY;
                            }
                            needsBufferRedraw = true;
                        }
                    }
                }

                // Once the logo has settled the images are released; a later background redraw
                // loads them again.
                if ((!titleScreen) && (!needsBufferRedraw)) {
                    orImage = null;
                    orFullImage = null;
                }
            }

            int barH;
            // The bar is at least titleBarHeight tall, and at least the font height plus 4.
            if ((barH = textRenderer.getHeight() + 4) < titleBarHeight) {
                barH = titleBarHeight;
            }

            graphics.setColor(8388479);
            graphics.fillRect(0, screenHeight - barH, screenWidth, barH);

            int barImageWidth = bottomBarImage.getWidth();
            int barX = (screenWidth - barImageWidth) / 2;
            int barY = screenHeight - titleBarHeight;
            graphics.drawImage(bottomBarImage, barX, barY, Graphics.TOP | Graphics.LEFT);

            // Draws the two halves of the arm image near the bar's edges, with the left one
            // shifted 2 pixels on each blink phase, and blanks the gap between them.
            if ((!titleScreen) && (!armImageFailed)) {
                if (armImage == null) {
                    try {
                        armImage = Image.createImage("/arm.png");
                    } catch (Exception ex) {
                        armImageFailed = true;
                    }
                }

                int armWidth;
                int halfArm = (armWidth = armImage.getWidth()) >> 1;
                int armHeight = armImage.getHeight();
                int leftArmX = 1;
                if (blinkPhase) {
                    leftArmX += 2;
                }
                int rightEdge = leftArmX + halfArm + 2;
                int armY = screenHeight - titleBarHeight + ((titleBarHeight - armHeight) >> 1);

                graphics.setClip(leftArmX, armY, halfArm, armHeight);
                graphics.drawImage(armImage, leftArmX, armY, Graphics.TOP | Graphics.LEFT);

                int rightArmX = screenWidth - rightEdge;
                // The right clip mirrors the left one, and drawing the image halfArm to its left
                // shows its right half. Example: halfArm 6 and leftArmX 1 give a clip at 121 with
                // the image drawn at 115.
                int rightClipX = screenWidth - leftArmX - halfArm;
                graphics.setClip(rightClipX, armY, halfArm, armHeight);
                graphics.drawImage(armImage, rightClipX - halfArm, armY, Graphics.TOP | Graphics.LEFT);

                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(rightEdge, armY, rightArmX - rightEdge, armHeight);
            }
        } catch (Exception e) {
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Flips blinkPhase at most once every 333 ms; mainLoop calls it on each pass.
     */
    private void updateBlink() {
        long now;
        if ((now = System.currentTimeMillis()) < blinkTime + 333L) {
            return;
        }
        blinkTime = now;
        blinkPhase = !blinkPhase;
    }

    /**
     * Advances the menu by one command and draws the result into the buffer. Commands are ignored
     * while the splash shows, and the title screen has its own handling.
     */
    private void tickMenu() {
        if (splashShowing) {
            return;
        }

        if (titleScreen) {
            drawTitleBar(bufferGraphics);
            switch (command) {
                case Canvas.KEY_NUM5:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM6:
                case -6:
                case -7:
                case -5:
                case Canvas.KEY_POUND:
                    // 5, 4 and the codes -6 and -5 start with sound on, while 6, -7 and '#' start
                    // with sound off.
                    GameState.soundEnabled = (command == Canvas.KEY_NUM5) || (command == Canvas.KEY_NUM4)
                            || (command == -6) || (command == -5);

                    titleScreen = false;
                    break;
            }

            // The sound choice is saved and applied once, and the key is consumed so it does not
            // also act on the main menu.
            if (!titleScreen) {
                GameState.writeSave();
                syncSound();
                needsBufferRedraw = true;
                command = 0;
                pendingCommand = 0;
            }

            String label = GameScreen.texts[1][2];
            int labelH = textRenderer.getHeight() + 3;
            int footerH = titleBarHeight + 2;
            int labelY;
            // The label sits above the footer row. Example: font 12 and bar 18 give labelH 15 and
            // footerH 20, so labelY = 128 - 15 - 20 = 93 and clearing starts at 91.
            int clearY = (labelY = (screenHeight - labelH - footerH)) - 2;

            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, clearY, screenWidth, screenHeight - clearY);

            if ((blinkPhase) || (!blinkEnabled)) {
                bufferGraphics.setColor(16777215);
                drawTextAt(bufferGraphics, label, labelY);
            }
            if (blinkEnabled) {
                needsBufferRedraw = true;
            }

            bufferGraphics.setColor(16777215);
            // The footer row shows texts[1][3] at the left edge and texts[1][4] right-aligned.
            int rowY = labelY + footerH;
            textRenderer.drawString(bufferGraphics, GameScreen.texts[1][3], 1, rowY,
                    Graphics.TOP | Graphics.LEFT);
            String rightLabel = GameScreen.texts[1][4];
            textRenderer.drawString(bufferGraphics, rightLabel,
                    screenWidth - 1 - textRenderer.stringWidth(rightLabel), rowY,
                    Graphics.TOP | Graphics.LEFT);
            return;
        }

        // '#' acts as back (-7) unless the second dialog has just been requested.
        if ((!dialogRequested) || (menuType != 1)) {
            if (command == Canvas.KEY_POUND) {
                command = -7;
            }
        }
        // Back and select act once per press; zeroing pendingCommand stops a held key from
        // repeating them.
        if ((command == -7) || (command == Canvas.KEY_NUM5)) {
            pendingCommand = 0;
        }

        maxItem = loadMenuItems(menuLevel) - 1;
        // Back quits at the main level, selects the back item (3) in options, and returns to the
        // main level from the new-game submenu.
        if (command == -7) {
            switch (menuLevel) {
                case 0:
                    GameScreen.stopSound();
                    running = false;
                    GameScreen.running = false;
                    break;
                case 2:
                    selectedItem = 3;
                    command = Canvas.KEY_NUM5;
                    break;
                case 1:
                    menuLevel = 0;
                    selectedItem = 0;
                    break;
            }
        }
        switch (command) {
            // Moves left with wrap-around, skipping Continue when there is no save and the locked
            // options item. In the new-game submenu it lowers the level instead, wrapping from 1
            // to GameState.maxReachedLevel.
            case Canvas.KEY_NUM4:
                selectedItem -= 1;
                if (selectedItem < 0) {
                    selectedItem = maxItem;
                }
                if ((menuLevel == 0) && (!hasContinue()) && (selectedItem == 1)) {
                    selectedItem -= 1;
                }
                if ((menuLevel == 2) && (!extraOptionsUnlocked) && (selectedItem == 2)) {
                    selectedItem = 1;
                }
                if ((menuLevel == 1) && (levelSelectUnlocked)) {
                    GameState.level -= 1;
                    if (GameState.level < 1) {
                        GameState.level = GameState.maxReachedLevel;
                    }
                }
                break;
            case Canvas.KEY_NUM5:
                switch (menuLevel) {
                    case 0:
                        switch (selectedItem) {
                            case -1:
                                closeMenu();
                                break;
                            case 0:
                                // With level select the progress is reset on entering, so the
                                // level chosen there survives; without it the reset happens on
                                // confirm in case 1 below.
                                if (levelSelectUnlocked) {
                                    resetProgress();
                                }
                                menuLevel = 1;
                                selectedItem = 0;
                                break;
                            case 1:
                                if (hasContinue()) {
                                    // Marks that play resumes from the save rather than from a new
                                    // game.
                                    GameState.saveSlotUsed = 1;
                                    closeMenu();
                                }
                                break;
                            case 2:
                                menuLevel = 2;
                                selectedItem = 0;
                                break;
                            // Returns before redrawing; mainLoop opens the dialog on its next
                            // pass.
                            case 3:
                                menuType = 0;
                                openSelected();
                                return;
                            case 4:
                                menuType = 1;
                                openSelected();
                                return;
                            case 5:
                                running = false;
                                GameScreen.running = false;
                                break;
                        }
                        break;
                    case 1:
                        if (!levelSelectUnlocked) {
                            resetProgress();
                        }
                        closeMenu();
                        break;
                    case 2:
                        switch (selectedItem) {
                            case 0:
                                // Toggling sound saves at once and stops or starts the music to
                                // match.
                                GameState.soundEnabled = !GameState.soundEnabled;
                                GameState.writeSave();
                                if (!GameState.soundEnabled) {
                                    GameScreen.stopSound();
                                } else {
                                    syncSound();
                                }
                                break;
                            case 1:
                                GameState.sfxOn = !GameState.sfxOn;
                                GameState.writeSave();
                                break;
                            case 2:
                                GameState.hintsOn = !GameState.hintsOn;
                                GameState.writeSave();
                                break;
                            case 3:
                                menuLevel = 0;
                                selectedItem = 2;
                                break;
                        }
                        break;
                }
                break;
            case Canvas.KEY_NUM6:
                // Mirror of the left key: wraps from maxItem to 0, skips the same items, and
                // raises the level, wrapping past maxReachedLevel back to 1.
                selectedItem += 1;
                if (selectedItem > maxItem) {
                    selectedItem = 0;
                }
                if ((menuLevel == 0) && (!hasContinue()) && (selectedItem == 1)) {
                    selectedItem += 1;
                }
                if ((menuLevel == 2) && (!extraOptionsUnlocked) && (selectedItem == 2)) {
                    selectedItem = 3;
                }
                if ((menuLevel == 1) && (levelSelectUnlocked)) {
                    GameState.level += 1;
                    if (GameState.level > GameState.maxReachedLevel) {
                        GameState.level = 1;
                    }
                }
                break;
        }

        // closeMenu has already released the buffer, so nothing more is drawn.
        if (finished) {
            return;
        }

        drawTitleBar(bufferGraphics);
        // Reloaded after the key so the label shows the new level or option state.
        maxItem = loadMenuItems(menuLevel) - 1;

        if (this.selectedItem < 0) {
            this.selectedItem = this.maxItem;
        }
        if (this.selectedItem > this.maxItem) {
            this.selectedItem = 0;
        }
        String label = this.menuItems[this.selectedItem];
        int labelH = textRenderer.getHeight() + 3;
        // The selected label is centered in the bottom bar when it fits. Example: font 12 and bar
        // 18 give labelY = 128 - 18 + (18 - 12 + 2) / 2 = 114.
        int labelY = screenHeight - labelH;
        if (labelH <= titleBarHeight) {
            labelY = screenHeight - titleBarHeight + ((titleBarHeight - textRenderer.getHeight() + 2) / 2);
        }

        bufferGraphics.setColor(16777215);
        // Continue is drawn grey when there is no save to continue.
        if ((1 == this.selectedItem) && (this.menuLevel == 0) && (!hasContinue())) {
            bufferGraphics.setColor(170, 170, 170);
        }
        drawTextAt(bufferGraphics, label, labelY - 1);
    }

    /**
     * Starts a new game: level 1, no score, and save data cleared from index 10 on, while earlier
     * entries are kept.
     */
    private static void resetProgress() {
        GameState.level = 1;
        GameState.saveSlotUsed = 0;
        GameState.savedLevel = 0;
        GameScreen.totalScore = 0;
        GameScreen.gameCycle = 0;
        for (int slot = 10; slot < GameState.saveData.length; slot++) {
            GameState.saveData[slot] = 0;
        }
    }

    /**
     * Runs on the canvas's paint. Failures in the copy, such as a null buffer after closeMenu, are
     * ignored.
     */
    public final void paint(Graphics graphics) {
        if (needsInit) {
            initMenu();
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (dialogMode) {
            drawDialog(graphics);
            return;
        }
        try {
            graphics.drawImage(bufferImage, bufferX, bufferY, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {
        }
    }

    /**
     * Paints the panel, the optional icon, the top and bottom bars with bevel lines, the header,
     * the visible rows and the scrollbar, in that order.
     */
    private final void drawDialog(Graphics graphics) {
        needsRedraw = false;
        graphics.setClip(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(panelColor);
        graphics.fillRect(boxX, textY, boxWidth, textHeight);

        if (icon != null) {
            graphics.drawImage(icon, boxX + halfWidth, boxY + (boxHeight >> 1),
                    Graphics.HCENTER | Graphics.VCENTER);
        }

        int right = boxX + boxWidth;
        int bottom = boxY + boxHeight;
        graphics.setColor(barColor);
        graphics.fillRect(boxX, boxY, boxWidth, topMargin);
        graphics.fillRect(boxX, bottom - bottomMargin, boxWidth, bottomMargin);
        graphics.setColor(64, 64, 0);
        // Three lines, from dark to bright yellow, form a bevel on each bar's edge that faces the
        // text.
        graphics.drawLine(boxX, boxY + topMargin - 3, right, boxY + topMargin - 3);
        graphics.drawLine(boxX, bottom - bottomMargin + 2, right, bottom - bottomMargin + 2);
        graphics.setColor(143, 138, 0);
        graphics.drawLine(boxX, boxY + topMargin - 2, right, boxY + topMargin - 2);
        graphics.drawLine(boxX, bottom - bottomMargin + 1, right, bottom - bottomMargin + 1);
        graphics.setColor(255, 255, 0);
        graphics.drawLine(boxX, boxY + topMargin - 1, right, boxY + topMargin - 1);
        graphics.drawLine(boxX, bottom - bottomMargin + 0, right, bottom - bottomMargin + 0);
        graphics.setColor(textColor);
        // The header line (row currentPage) is drawn centered in the title bar.
        textRenderer.drawChars(graphics, textChars, lineInfo[currentPage][1],
                lineInfo[currentPage][2] - lineInfo[currentPage][1] + 1,
                boxX + halfWidth, boxY + topMargin - 5, Graphics.HCENTER | Graphics.BOTTOM);
        // Clips to the text area, widened by 2 pixels on the left.
        graphics.setClip(textX - 2, textY, textWidth + 2, textHeight);

        int firstChar = 0;
        int lastChar = 0;
        int lineY = textY + topOffset;
        int lastLine = visibleEnd;
        int lowerLimit = textY + textHeight - topOffset;
        int lineIdx = topLine;

        // Draws rows from topLine while they fit above the bottom padding and stay within
        // visibleEnd.
        while ((lineIdx <= lastLine)
                && (lineY + lineInfo[lineIdx][0] <= lowerLimit)) {
            firstChar = lineInfo[lineIdx][1];
            lastChar = lineInfo[lineIdx][2];
            // Rows with -1 indexes are blank lines that still take up their height.
            if ((firstChar >= 0) && (lastChar >= 0)) {
                int x;
                int align;
                // Alignment 2 has no case of its own and is drawn left-aligned.
                switch (lineInfo[lineIdx][3]) {
                    case 0:
                        x = textX;
                        align = Graphics.LEFT;
                        break;
                    case 1:
                        x = textX + centerOffset;
                        align = Graphics.HCENTER;
                        break;
                    default:
                        x = textX;
                        align = Graphics.LEFT;
                }
                textRenderer.drawChars(graphics, textChars, firstChar, lastChar - firstChar + 1, x, lineY,
                        Graphics.TOP | align);
            }
            lineY += (lineInfo[lineIdx][0] + lineSpacing);
            lineIdx++;
        }

        // atEnd is set once every row of the page has been drawn; otherwise visibleEnd advances to
        // the first row that did not fit.
        if (lineIdx > pageRanges[currentPageIndex][1]) {
            atEnd = true;
            visibleEnd = (lineIdx - 1);
        } else {
            atEnd = false;
            visibleEnd = lineIdx;
        }

        if (!hideScrollbar) {
            // Small arrows at the top and bottom of the track at the right edge; the thumb moves
            // between them.
            int thumbX = (boxX + boxWidth) - 7;
            int thumbY = boxY + topMargin - 11;

            graphics.setClip(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(16777215);
            graphics.drawLine(thumbX, thumbY + 4, thumbX + 4, thumbY + 4);
            graphics.drawLine(thumbX + 1, thumbY + 3, thumbX + 3, thumbY + 3);
            graphics.drawLine(thumbX + 2, thumbY + 2, thumbX + 2, thumbY + 2);

            graphics.drawLine(thumbX, thumbY + textHeight + 17, thumbX + 4, thumbY + textHeight + 17);
            graphics.drawLine(thumbX + 1, thumbY + textHeight + 18, thumbX + 3, thumbY + textHeight + 18);
            graphics.drawLine(thumbX + 2, thumbY + textHeight + 19, thumbX + 2, thumbY + textHeight + 19);
            graphics.setClip(thumbX, textY + 2, 5, textAreaHeight);
            int thumbOffset;
            // The thumb offset is proportional to the y of topLine over the scrollable height.
            // Example: track 90, thumb 27, y 60, total 300, textHeight 94, lineHeight 12 give 63 *
            // 60 / 218 = 17.
            if ((thumbOffset = (textAreaHeight - thumbHeight) * lineInfo[topLine][6] / (lineInfo[currentPage][0] - textHeight + lineHeight)) + thumbHeight > textAreaHeight) {
                thumbOffset = textAreaHeight - thumbHeight;
            }
            graphics.setColor(255, 255, 255);
            graphics.drawRect(thumbX, textY + thumbOffset + 2, 4, thumbHeight - 1);
            graphics.setColor(0);
            graphics.fillRect(thumbX + 1, textY + thumbOffset + 3, 3, thumbHeight - 2);
        }
    }

    /**
     * serviceRepaints makes paint finish before returning; each call then takes at least 75 ms,
     * which caps the menu at about 13 frames a second.
     */
    private final void repaintFrame() {
        if (canvas == null) {
            return;
        }
        long startTime = System.currentTimeMillis();
        canvas.repaint();
        canvas.serviceRepaints();
        long elapsed = System.currentTimeMillis() - startTime;
        long minFrame = 75L;
        if (elapsed < minFrame) {
            try {
                Thread.sleep(minFrame - elapsed);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the three splash images for 1.5, 3 and 3 seconds, then draws the first menu frame and
     * runs the polling loop until running is cleared.
     */
    public final void mainLoop() {
        if (!titleScreen) {
            syncSound();
        }
        bufferGraphics.setColor(16777215);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
        int black = 0;
        bufferGraphics.setColor(black);
        try {
            if (splashShowing) {
                orFullImage = Image.createImage("/lp.png");
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

                bufferGraphics.drawImage(orFullImage, screenWidth / 2,
                        screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                repaintFrame();
                orFullImage = null;
                Thread.sleep(1500L);

                bufferGraphics.setColor(16777215);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                bufferGraphics.setColor(black);
            }
        } catch (Exception e) {
        }

        try {
            if (splashShowing) {
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                byte[] header = GameState.resources.loadBytes("lz", 3);
                // The first bytes give the offset and length of the embedded image inside
                // the same resource; the first 3 bytes of the result are skipped when the image is
                // built.
                byte[] data = GameState.resources.loadRange("lz", 3 + GameScreen.toUnsignedShort(header[0], header[1]), header[2] - 3);
                orFullImage = Image.createImage(data, 3, data.length - 3);
                bufferGraphics.drawImage(orFullImage, screenWidth / 2,
                        screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                orFullImage = null;
                bufferGraphics.setFont(menuFont);
                repaintFrame();
                Thread.sleep(3000L);
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics.setColor(0, 0, 0);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);

                orFullImage = Image.createImage("/or_f.png");
                bufferGraphics.drawImage(orFullImage,
                        (screenWidth - orFullImage.getWidth()) / 2,
                        (screenHeight - orFullImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                repaintFrame();
                Thread.sleep(3000L);
            }
        } catch (Exception e) {
            running = false;
            GameScreen.running = false;
        }
        // From here dispatchCommand accepts commands.
        splashShowing = false;
        loading = false;

        dispatchCommand(0);

        running = true;
        command = 0;
        pendingCommand = 0;
        while (running) {
            try {
                boolean runFrame = true;
                // A held key is dispatched after the wait. runFrame then skips this pass's idle
                // frame so the key is not followed by a second dispatch.
                if (pendingCommand != 0) {
                    waitingForInput = true;
                    for (int waitStep = 0; waitStep < frameWait; waitStep++) {
                        try {
                            Thread.sleep(3L);
                        } catch (Exception e) {
                        }
                        if ((pendingCommand == 0) || (wakePending)) {
                            break;
                        }
                    }

                    dispatchCommand(pendingCommand);
                    runFrame = false;
                    if (resetPending) {
                        pendingCommand = 0;
                        resetPending = false;
                        frameWait = 0L;
                    }
                    // Held keys repeat every shortWait steps (20, about 60 ms), or every longWait
                    // steps (70, about 210 ms) right after a fresh press.
                    frameWait = shortWait;
                    if (wakePending) {
                        wakePending = false;
                        frameWait = longWait;
                    }

                }
                if (dialogRequested) {
                    // A '2' is queued so pumpFrame makes its first pass at once; at topLine 1
                    // scrolling up does nothing.
                    command = Canvas.KEY_NUM2;
                    pendingCommand = command;
                    initDialogText();
                    command = 0;
                    pendingCommand = 0;
                    dialogRequested = false;
                    repaintFrame();
                }
                updateBlink();
                // Idle frames run only while something animates: the logo slide, the arm markers
                // or the blinking label.
                if ((runFrame) && ((needsBufferRedraw) || (armImage != null) || (blinkEnabled))) {
                    dispatchCommand(0);
                }
                // Yields 3 ms so the loop does not take all the processor time.
                Thread.sleep(3L);
            } catch (Exception e) {
            }
        }
    }

    private void redraw() {
        repaintFrame();
    }

    final void tick() {
        if (needsInit) {
            initMenu();
        }
        repaintFrame();
    }

    final void init() {
        // The buffer is always 128 by 128, matching screenWidth and screenHeight.
        bufferImage = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = bufferImage.getGraphics();
        menuItems = new String[maxStrings + 2];
        openSelected();
        resetMenu();
        needsInit = true;
        finished = false;
        needsBufferRedraw = true;
        loading = true;
    }

    /**
     * Continue is available once past level 1 or when GameState.saveSlotUsed is set.
     */
    private static boolean hasContinue() {
        if ((GameState.level <= 1) && (GameState.saveSlotUsed == 0)) {
            return false;
        }
        return true;
    }
}
