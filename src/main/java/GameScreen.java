/*
 * The menu and dialog box: a title, numbered items and the labels of two soft-key actions, drawn
 * with lcdui on the game's canvas. Texts break at the two characters backslash and n, and where
 * they are too wide.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    public int width;
    public int height;
    /**
     * Command ids of the left [0] and right [1] soft key, -1 for none.
     */
    public int[] actions = {-1, -1};

    // 0 is a list to choose from, 1 a text box
    private int kind;
    // 2 draws no background, so the box sits on what is already drawn
    private int mode;
    private String title;
    // per item: the text, 0 choosable or 1 plain text, and the value a choice gives back
    private String[] texts;
    private int[] types;
    private int[] values;
    private int selected;
    // text box lines scrolled off the top
    private int scroll;
    // {value, command} waiting for pollEvent
    private int[] event;
    private GameFont titleFont = Game.titleFont;
    private GameFont itemFont = Game.font;
    private GameFont keyFont = Game.smallFont;

    public GameScreen() {
    }

    /**
     * kind 0 is a list, 1 a text box; slots is the number of items; flags are not used.
     */
    public void init(int kind, int slots, int flags) {
        this.kind = kind;
        texts = new String[slots];
        types = new int[slots];
        values = new int[slots];
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTitle(String title, Image icon) {
        this.title = title;
    }

    /**
     * Item index: type 0 can be chosen and gives value back, type 1 is plain text.
     */
    public void addItem(int index, int type, String text, Image icon, int value) {
        texts[index] = text;
        types[index] = type;
        values[index] = value;
    }

    /**
     * Sets the size and puts the soft-key actions on the canvas.
     */
    public void setPosition(int w, int h, boolean flag) {
        width = w;
        height = h;
        showKeys();
    }

    /**
     * Title, item and soft-key fonts.
     */
    public void setFonts(GameFont title, GameFont item, GameFont key) {
        titleFont = title;
        itemFont = item;
        keyFont = key;
    }

    /**
     * The box does not animate.
     */
    public void update(int ms) {
    }

    /**
     * Starts the box afresh: the first choosable item is selected, nothing is pending and the
     * soft-key actions are put on the canvas.
     */
    public void activate() {
        selected = next(-1, 1);
        scroll = 0;
        event = null;
        showKeys();
    }

    /**
     * Type 0 press: up and down move the selection (a text box scrolls by a line), fire gives the
     * left action. Type 3: a command that is one of the actions is kept for pollEvent.
     */
    public void handleKey(int key, int type) {
        if (type == 0) {
            int code = Device.getKeyCode(key);
            if (code == 50) {
                selected = next(selected, -1);
                scroll = Math.max(0, scroll - 1);
            } else if (code == 56) {
                selected = next(selected, 1);
                scroll += (kind == 1) ? 1 : 0;
            } else if (code == 53 && actions[0] >= 0) {
                event = new int[]{value(), actions[0]};
            }
        } else if (type == 3 && key >= 0 && (key == actions[0] || key == actions[1])) {
            event = new int[]{value(), key};
        }
    }

    /**
     * Handles command id keyCode (-1 for none) and returns the pending {value of the selected
     * item, command}, or null.
     */
    public int[] pollEvent(int keyCode) {
        handleKey(keyCode, 3);
        int[] e = event;
        event = null;
        return e;
    }

    public void paint(Graphics g) {
        paint(g, 0, 0);
    }

    public void paint(Graphics g, int x, int y) {
        if (mode != 2) {
            g.setColor(0x000030);
            g.fillRect(x, y, width, height);
        }
        int cx = x + width / 2;
        int ty = y + 4;
        if (title != null) {
            g.setColor(0xFFFFFF);
            titleFont.drawString(g, title, cx, ty, Graphics.TOP | Graphics.HCENTER);
            ty += titleFont.getHeight() + 4;
        }
        int skip = scroll;
        for (int i = 0; texts != null && i < texts.length; i++) {
            if (texts[i] == null) {
                continue;
            }
            String[] lines = wrapText(texts[i], itemFont, width - 8);
            if (kind == 0 && i == selected) {
                g.setColor(0x305090);
                g.fillRect(x + 2, ty, width - 4, lines.length * itemFont.getHeight());
            }
            g.setColor(0xFFFFFF);
            for (int j = 0; j < lines.length; j++) {
                if (kind == 1 && skip > 0) {
                    skip--;
                    continue;
                }
                itemFont.drawString(g, lines[j], cx, ty, Graphics.TOP | Graphics.HCENTER);
                ty += itemFont.getHeight();
            }
        }
        g.setColor(0xFFFFFF);
        int ky = y + height - 2;
        if (actions[0] >= 0) {
            keyFont.drawString(g, Device.getLabel(actions[0]), x + 4, ky, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (actions[1] >= 0) {
            keyFont.drawString(g, Device.getLabel(actions[1]), x + width - 4, ky, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Splits text at each backslash-n and then between words, so that no line is wider than
     * maxWidth (a single longer word keeps its own line).
     */
    public static String[] wrapText(String text, GameFont font, int maxWidth) {
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf("\\n", start);
            String part = (end < 0) ? text.substring(start) : text.substring(start, end);
            String line = "";
            int pos = 0;
            while (pos < part.length()) {
                int space = part.indexOf(' ', pos);
                if (space < 0) {
                    space = part.length();
                }
                String word = part.substring(pos, space);
                String longer = (line.length() == 0) ? word : line + " " + word;
                if (line.length() > 0 && font.stringWidth(longer) > maxWidth) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = longer;
                }
                pos = space + 1;
            }
            lines.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 2;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Fills the rectangle with colour c1 at the top shading to c2 at the bottom (mode 1, the
     * only one used).
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int mode) {
        for (int i = 0; i < h; i++) {
            int r = ((c1 >> 16) & 0xFF) + (((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF)) * i / h;
            int gr = ((c1 >> 8) & 0xFF) + (((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF)) * i / h;
            int b = (c1 & 0xFF) + ((c2 & 0xFF) - (c1 & 0xFF)) * i / h;
            g.setColor(r, gr, b);
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    // soft-key actions on the canvas; a box without actions leaves the keys as they are
    private void showKeys() {
        if (actions[0] >= 0 || actions[1] >= 0) {
            Device.releaseKeys();
            for (int i = 0; i < 2; i++) {
                if (actions[i] >= 0) {
                    Device.addCommand(actions[i], i);
                }
            }
        }
    }

    // the next choosable item from index in direction step, or index when there is none
    private int next(int index, int step) {
        for (int i = index + step; texts != null && i >= 0 && i < texts.length; i += step) {
            if (texts[i] != null && types[i] == 0) {
                return i;
            }
        }
        return index;
    }

    // value of the selected item, 0 when none is selected
    private int value() {
        return (selected >= 0 && texts != null && selected < texts.length) ? values[selected] : 0;
    }
}
