import javax.microedition.lcdui.Canvas;

/**
 * The full screen, so that the soft keys reach keyPressed as -6 and -7 and getWidth() and
 * getHeight() give the whole display.
 */
public abstract class GameCanvasBase extends Canvas {
    protected GameCanvasBase() {
        // Set in the constructor, so the canvas is already full screen the first time it is shown.
        setFullScreenMode(true);
    }
}
