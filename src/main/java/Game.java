/*
 * The MIDlet the host starts. startApp creates the game's canvas, sets up the 3D view for its size
 * and starts the loop thread, which steps the screen shown once per 25 ms and repaints. Keys reach
 * the game as (id, type) pairs: type 0 press, 1 release, 3 command; Device.getKeyCode hands the
 * phone's arrows and fire on as the keypad codes '2' 50, '8' 56, '4' 52, '6' 54 and '5' 53.
 * The screens follow each other on the codes their parts return: the trial nag, then the main
 * menu, whose items lead to the best scores and, through the exit nag, out.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements Runnable {
    public static Game midlet;
    /** The game's canvas, the one screen every part draws on. */
    static Canvas canvas;
    /** Frames painted so far. */
    static int frames;
    static boolean running;

    static GameFont font, smallFont, mediumFont, titleFont, titleBar;

    // the screens: the trial nag at start, the main menu, the best scores, the exit nag
    static final int NAG = 0, MENU = 1, SCORES = 2, EXIT = 3;
    // main menu items
    static final int ITEM_SCORES = 5, ITEM_EXIT = 9;
    static int screen;
    static TrialNag nag;
    static HighScores highScores;
    /** The box shown on the menu screens: the main menu or a best-score box. */
    static GameScreen box;
    // keys and commands waiting for the loop, as id, type pairs
    private static final int[] keys = new int[64];
    private static int keyCount;

    protected void startApp() {
        if (midlet != null) {
            return;
        }
        midlet = this;
        canvas = new View();
        font = new GameFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = new GameFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mediumFont = font;
        titleFont = new GameFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        titleBar = titleFont;
        Scene3D.init(canvas.getWidth(), canvas.getHeight());
        nag = new TrialNag();
        highScores = new HighScores();
        nag.handleKey(2);
        screen = NAG;
        Display.getDisplay(this).setCurrent(canvas);
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        notifyDestroyed();
    }

    public void run() {
        long next = System.currentTimeMillis();
        while (running) {
            step();
            canvas.repaint();
            canvas.serviceRepaints();
            next += 25;
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            } else {
                next = System.currentTimeMillis();
            }
        }
    }

    /** One 25 ms step of the screen shown, with the keys that came since the last. */
    private static void step() {
        int cmd = -1;
        synchronized (keys) {
            for (int i = 0; i < keyCount; i += 2) {
                if (keys[i + 1] == 3) {
                    cmd = keys[i];
                } else {
                    key(keys[i], keys[i + 1]);
                }
            }
            keyCount = 0;
        }
        switch (screen) {
            case NAG:
            case EXIT:
                int r = nag.update(cmd);
                if (r == 2 || r == 4) {
                    if (screen == EXIT) {
                        midlet.destroyApp(true);
                    } else {
                        showMenu();
                    }
                }
                break;
            case MENU:
            case SCORES:
                int[] e = box.pollEvent(cmd);
                if (e != null) {
                    choose(e[0], e[1]);
                }
                break;
        }
    }

    /** A key press or release for the screen shown. */
    private static void key(int id, int type) {
        if (screen == NAG || screen == EXIT) {
            if (nag.currentScreen != null) {
                nag.currentScreen.handleKey(id, type);
            }
        } else {
            box.handleKey(id, type);
        }
    }

    /** A choice on a menu screen: the item's value and the command. */
    private static void choose(int value, int cmd) {
        if (screen == SCORES) {
            if (cmd == 5) {
                showMenu();
            } else if (box == highScores.menus[0]) {
                // the chosen table is shown through formatEntry, which reads the last table used
                HighScores.tableMeta[2] = value;
                box = highScores.menus[1];
                box.setTitle(HighScores.labels[value][0], null);
                box.addItem(0, 1, HighScores.formatEntry(value, 0), null, 0);
                show(box);
            }
        } else if (value == ITEM_SCORES) {
            screen = SCORES;
            highScores.buildMenu();
            box = highScores.menus[0];
            show(box);
        } else if (value == ITEM_EXIT) {
            screen = EXIT;
            if (!nag.handleKey(4)) {
                midlet.destroyApp(true);
            }
        }
    }

    /** The main menu. */
    static void showMenu() {
        screen = MENU;
        box = new GameScreen();
        int[] items = {ITEM_SCORES, ITEM_EXIT};
        box.init(0, items.length, 0);
        box.setTitle(Device.getText(550), null);
        for (int i = 0; i < items.length; i++) {
            box.addItem(i, 0, Device.getText(550 + items[i]), null, items[i]);
        }
        box.actions[0] = 0;
        show(box);
    }

    /** Shows a box over the whole canvas with its soft keys alone. */
    private static void show(GameScreen screen) {
        Device.releaseKeys();
        screen.setPosition(Device.screenWidth(), Device.screenHeight(), false);
        screen.activate();
    }

    /** A key or command: type 0 press, 1 release, 3 command. */
    static void onKey(int id, int type) {
        synchronized (keys) {
            if (keyCount < keys.length) {
                keys[keyCount++] = id;
                keys[keyCount++] = type;
            }
        }
    }

    private static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        if (screen == NAG || screen == EXIT) {
            if (nag.currentScreen != null) {
                nag.currentScreen.paint(g);
            }
        } else if (box != null) {
            box.paint(g);
        }
        frames++;
    }

    /** The best-score tables, name in [i][0]: all points, then one per game mode. */
    String[][] loadTable() {
        String[][] tables = new String[5][1];
        for (int i = 0; i < tables.length; i++) {
            tables[i][0] = Device.getText(570 + i);
        }
        return tables;
    }

    /** A score as it is shown. */
    String getLabel(int score) {
        return Integer.toString(score);
    }

    /** Opens the website link on the phone. */
    static void openLink(String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }

    /** The canvas: paints the screen shown and hands its keys on. */
    private static final class View extends Canvas {
        protected void paint(Graphics g) {
            Game.paint(g);
        }

        protected void keyPressed(int keyCode) {
            onKey(Device.getKeyCode(keyCode), 0);
        }

        protected void keyReleased(int keyCode) {
            onKey(Device.getKeyCode(keyCode), 1);
        }
    }
}
