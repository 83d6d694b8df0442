import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator, headless, and presses its keys the way the phone does:
 * through GameScreen.keyPressed and keyReleased.
 */
final class Phone {
    /**
     * The soft keys arrive as -6 and -7 because GameCanvasBase sets full screen mode.
     */
    static final int UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, FIRE = Canvas.KEY_NUM5,
            RIGHT = Canvas.KEY_NUM6, DOWN = Canvas.KEY_NUM8, ZERO = Canvas.KEY_NUM0, STAR = Canvas.KEY_STAR,
            POUND = Canvas.KEY_POUND, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameScreen screen;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the title screen, after the splashes. */
    static void startToTitle() {
        // With the system class loader the MIDlet's classes are the ones the tests use, so static
        // fields such as GameState's can be read and set here.
        Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
        waitFor("the game canvas", 10000, () -> GameMidlet.instance != null
                && Display.getDisplay(GameMidlet.instance).getCurrent() instanceof GameScreen);
        screen = (GameScreen) Display.getDisplay(GameMidlet.instance).getCurrent();
        // The splashes come first, so the wait is longer.
        waitFor("the title screen", 15000, () -> menu() != null && menu().running);
    }

    static GameMenu menu() {
        return screen.subScreen;
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The time is checked only while the condition is false, so a condition that turns
            // true at the last moment still passes.
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A key on the menu screen: held until the menu loop has taken it, then released. */
    static void menuKey(int key) {
        GameMenu menu = menu();
        if (!menu.dialogMode) {
            // The menu loop runs an idle step between keys, and a key that lands while that step
            // reads it is taken twice: the key goes in just after an idle step has begun.
            long end = System.currentTimeMillis() + 3000;
            // The loop waits for the current idle step to end and then for the next one to begin.
            // Both waits share the same 3 s bound.
            while (menu.updating && System.currentTimeMillis() < end) {
                sleep(1);
            }
            while (!menu.updating && System.currentTimeMillis() < end) {
                sleep(1);
            }
            // The key lands 10 ms into the step, after that step has read the keys.
            sleep(10);
        }
        screen.keyPressed(key);
        // An idle step on the title may take the key itself, and then clears it.
        waitFor("the menu to take key " + key, 3000, () -> menu.waitingForInput || menu.pendingCommand == 0);
        // The key is held 120 ms before release, and 100 ms pass after the release before the next
        // key.
        sleep(120);
        screen.keyReleased(key);
        sleep(100);
    }

    static void menuKeys(int... keys) {
        for (int key : keys) {
            menuKey(key);
        }
    }

    /** A key in the game: released as soon as the game loop has handled it. */
    static void key(int key) {
        screen.keyPressed(key);
        // The wait is only for the game loop to see the key, not for the move it starts.
        waitFor("the game to take key " + key, 3000, () -> screen.keyHandled);
        screen.keyReleased(key);
        sleep(30);
    }

    /** One press of a direction key, then the wait until the player stands in a cell again. */
    static void step(int key) {
        key(key);
        // Row 9 holds the facing, 0 to 3. It is above 7 while the player is between two cells.
        waitFor("the player to stop", 3000, () -> screen.units[9][0] <= 7);
    }

    /** Turns the player the way of the key where it faces elsewhere, then walks the cells. */
    static void walk(int key, int cells) {
        // The facings are 0 left, 1 right, 2 up and 3 down.
        int dir = key == LEFT ? 0 : key == RIGHT ? 1 : key == UP ? 2 : 3;
        // A first press in a new direction only turns the player, so it is not counted as a cell.
        if (screen.units[9][0] != dir) {
            step(key);
        }
        for (int k = 0; k < cells; k++) {
            step(key);
        }
    }

    /** Opens the in-game menu, moves down to the entry and picks it. */
    static void gameMenu(int entry) {
        key(POUND);
        // The loop presses down until the menu shows the entry, so a number that isn't an entry
        // never ends before key's own 3 s wait fails.
        while (screen.menuIndex != entry) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** From the first main menu item, 4 twice reaches the credits. */
    static void openCredits() {
        // From the first item, key 4 wraps around, and two presses reach the credits.
        menuKeys(LEFT, LEFT, FIRE);
        waitFor("the credits", 3000, () -> menu().dialogMode);
    }

    static void closeDialog() {
        menuKey(FIRE);
        waitFor("the dialog to close", 3000, () -> !menu().dialogMode);
    }

    static void waitForMenu() {
        waitFor("the menu screen", 20000, () -> GameScreen.menuScreenActive && menu() != null && menu().running
                && !menu().needsInit);
    }

    static void waitForPlay() {
        waitFor("the level to play", 20000, () -> !GameScreen.menuScreenActive && screen.playing
                && !screen.loadingScreen);
    }

    /** The sounds playing now, on the tests' sound card. */
    static int playing() {
        return TestAudioDevice.PLAYING.size();
    }

    /** The record the game keeps in the phone's record store. */
    static byte[] storedRecord() throws Exception {
        // The name has to match GameState's store. Passing false makes the call throw if the game
        // never saved.
        RecordStore store = RecordStore.openRecordStore("game", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /** The MIDlet has ended: its game thread is over and the phone runs its launcher. */
    static void waitForExit() {
        // Both checks are needed: the game thread has finished, and the emulator is no longer
        // running this MIDlet.
        waitFor("the MIDlet to end", 10000, () -> !screen.gameThread.isAlive()
                && MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
    }

    static int playerX() {
        // Row 1 of units holds x and row 2 holds y. Unit 0 is the player.
        return screen.units[1][0];
    }

    static int playerY() {
        return screen.units[2][0];
    }
}
