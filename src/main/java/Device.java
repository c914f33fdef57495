/*
 * The platform class. All static: the text table and settings, the screen size and keys of the
 * game's canvas (Game.canvas), resources by packed id, records and the soft-key commands.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Device {

    // texts by id from /text.txt and settings by index from /settings.txt, read on first use
    private static String[] texts;
    private static String[] settings;

    // the command of each command id while it is on the canvas, and the labels set by showMessage
    private static Command[] commands = new Command[64];
    private static String[] labels = new String[64];

    /**
     * Turns a chosen command into the event (id, 3).
     */
    private static final CommandListener listener = new CommandListener() {
        public void commandAction(Command c, Displayable d) {
            for (int i = 0; i < commands.length; i++) {
                if (commands[i] == c) {
                    Game.onKey(i, 3);
                }
            }
        }
    };

    private Device() {
    }

    /**
     * Text by id, null when the table has none (so also for -1).
     */
    public static String getText(int id) {
        if (texts == null) {
            texts = readTable("/text.txt");
        }
        return (id >= 0 && id < texts.length) ? texts[id] : null;
    }

    /**
     * Fills a text's placeholders: %0 .. %9 stand for args[0] .. args[9].
     */
    public static String format(String text, String[] args) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
                sb.append(args[text.charAt(++i) - '0']);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Setting 10 link ("nolink" for none), 11 nag interval in seconds, 12 run limit; null when
     * not set.
     */
    public static String getSetting(int index) {
        if (settings == null) {
            settings = readTable("/settings.txt");
        }
        return (index >= 0 && index < settings.length) ? settings[index] : null;
    }

    public static int screenWidth() {
        return Game.canvas.getWidth();
    }

    public static int screenHeight() {
        return Game.canvas.getHeight();
    }

    /**
     * Maps a pressed key to the keypad code the game compares with: the digits pass, the arrows
     * give '2', '8', '4', '6' and fire gives '5'. Other codes come back unchanged.
     */
    public static int getKeyCode(int key) {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            return key;
        }
        int action;
        try {
            action = Game.canvas.getGameAction(key);
        } catch (IllegalArgumentException e) {
            return key;
        }
        switch (action) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
        }
        return key;
    }

    /**
     * Bytes of resource id (group << 16 | index), stored at /group/index; null when absent.
     */
    public static byte[] load(int id) {
        return read("/" + (id >> 16) + "/" + (id & 0xFFFF));
    }

    // the bytes of a resource path, null when absent
    private static byte[] read(String path) {
        InputStream in = Device.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static DataInputStream getResource(int id) {
        byte[] data = load(id);
        return (data == null) ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Record 1 of the record store of that name, null when there is none.
     */
    public static byte[] readRecord(String name) {
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                data = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Stores the bytes as record 1 of the record store of that name.
     */
    public static void writeRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Label of a command: the text set by showMessage, else text 800 + id.
     */
    public static String getLabel(int id) {
        return (labels[id] != null) ? labels[id] : getText(800 + id);
    }

    /**
     * Sets the label of a command from a text id; the icon and arg are not used.
     */
    public static void showMessage(int id, int textId, Image icon, int arg) {
        labels[id] = getText(textId);
    }

    /**
     * Puts command id on the canvas, on the left soft key for slot 0 and the right one for slot
     * 1; when chosen it comes back as the event (id, 3).
     */
    public static void addCommand(int id, int slot) {
        if (commands[id] == null) {
            commands[id] = new Command(getLabel(id), (slot == 0) ? Command.BACK : Command.OK, 1);
            Game.canvas.addCommand(commands[id]);
            Game.canvas.setCommandListener(listener);
        }
    }

    /**
     * Takes every command off the canvas.
     */
    public static void releaseKeys() {
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] != null) {
                Game.canvas.removeCommand(commands[i]);
                commands[i] = null;
            }
        }
    }

    public static void refresh() {
        Game.canvas.repaint();
    }

    /**
     * No start point is stored; the player starts at 0, 0.
     */
    public static int getStartU() {
        return 0;
    }

    public static int getStartV() {
        return 0;
    }

    /**
     * Would start the sound of resource id (-1 loops); no sound is played.
     */
    public static void switchTo(int id, int loops) {
    }

    /**
     * Reads "index<TAB>text" lines into an array by index; other lines are comments.
     */
    private static String[] readTable(String path) {
        String[] table = new String[0];
        try {
            String all = new String(read(path), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                int tab = line.indexOf('\t');
                if (tab > 0 && Character.isDigit(line.charAt(0))) {
                    int index = Integer.parseInt(line.substring(0, tab));
                    if (index >= table.length) {
                        String[] bigger = new String[index + 1];
                        System.arraycopy(table, 0, bigger, 0, table.length);
                        table = bigger;
                    }
                    table[index] = line.substring(tab + 1);
                }
                start = end + 1;
            }
        } catch (Exception e) {
        }
        return table;
    }
}
