/*
 * The game's font type: a javax.microedition.lcdui.Font that draws itself. The caller
 * sets the colour on the Graphics first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameFont {

    private Font font;

    /**
     * Face, style and size as for Font.getFont.
     */
    public GameFont(int face, int style, int size) {
        font = Font.getFont(face, style, size);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(s, x, y, anchor);
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }
}
