/*
 * Keeps one small plain system font so that all game text is measured and drawn with the same
 * face. create builds it, the height and width calls report its metrics, and each draw call sets
 * it on the Graphics first, because the Graphics may still hold a font set elsewhere.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text: the phone's small system font, drawn in the Graphics' current colour.
 */
public final class TextFont {
    private final Font font;

    private TextFont(Font font) {
        this.font = font;
    }

    public static final TextFont create() {
        return new TextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final int charWidth(char ch) {
        return font.charWidth(ch);
    }

    public final int stringWidth(String text) {
        return font.stringWidth(text);
    }

    public final void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setFont(font);
        graphics.drawString(text, x, y, anchor);
    }

    public final void drawChars(Graphics graphics, char[] chars, int offset, int length, int x, int y, int anchor) {
        graphics.setFont(font);
        graphics.drawChars(chars, offset, length, x, y, anchor);
    }
}
