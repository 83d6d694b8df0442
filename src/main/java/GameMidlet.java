import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    static GameMidlet instance;

    /**
     * The phone calls this again after every pauseApp, so the game is made only on the first
     * call. The menu screen (splashes, title, main menu) comes first.
     */
    protected final void startApp() {
        // startApp runs again after every pause, and a second GameScreen would start a second game
        // thread.
        if (instance == this) {
            return;
        }
        instance = this;
        // Set before the screen starts, so its thread begins on the menu rather than in a level.
        GameScreen.menuScreenActive = true;
        new GameScreen().start();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    /**
     * Called when GameScreen.run ends: the MIDlet is done.
     */
    static final void exit() {
        instance.notifyDestroyed();
    }
}
