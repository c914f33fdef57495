/*
 * The MIDlet the host starts. startApp creates the game's canvas, sets up the 3D view for its size
 * and starts the loop thread, which steps the screen shown once per 25 ms and repaints. Keys reach
 * the game as (id, type) pairs: type 0 press, 1 release, 3 command; Device.getKeyCode hands the
 * phone's arrows and fire on as the keypad codes '2' 50, '8' 56, '4' 52, '6' 54 and '5' 53.
 * The screens follow each other on the codes their parts return: loading with its tip, the trial
 * nag, the intro, then the main menu. A game mode goes briefing, play, end-of-run message, rank
 * path, new unlocks and achievement pop-ups, and back to the menu; the menu also leads to the
 * ranks, achievements, statistics and best scores, and through the exit nag out.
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
    // when the loop's next 25 ms step is due
    private static long next;

    static GameFont font, smallFont, mediumFont, titleFont, titleBar;

    // the screens
    static final int LOAD = 0, NAG = 1, INTRO = 2, MENU = 3, SCORES = 4, STATS = 5, EXIT = 6,
            MESSAGE = 7, PLAY = 8, RESULT = 9, UNLOCKS = 10, ACHIEVED = 11, RANKS = 12, ACHIEVEMENTS = 13;
    // main menu items: the game modes 1 to 4 are their own values
    static final int ITEM_SCORES = 5, ITEM_RANKS = 6, ITEM_ACHIEVEMENTS = 7, ITEM_STATS = 8, ITEM_EXIT = 9;
    static int screen;
    static TrialNag nag;
    static HighScores highScores;
    /** The box shown on the menu screens: the main menu, a best-score box or the statistics. */
    static GameScreen box;
    /** The in-game menu that GameRenderer.render draws at menuX, menuY while menuVisible. */
    static GameScreen menu;
    static boolean menuVisible;
    static int menuX, menuY;
    /** GameRenderer.render draws nothing while the game loads. */
    static boolean isLoading;
    private static int loadStep;
    /** Continues left in game mode 2; a run out of attempts spends one. */
    static int continues;
    /** Set to 0 when the last level is reached. */
    static int screenState;
    // the message screen's and the intro's lists, and the subtype of the message shown
    private static final Object[] message = new Object[5];
    private static final Object[] cut = new Object[12];
    private static int messageSubtype;
    // keys and commands waiting for the loop, as id, type pairs
    private static final int[] keys = new int[64];
    private static int keyCount;
    // steps and paints take turns
    private static final Object lock = new Object();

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
        SaveData.getInstance().load();
        BattleField.initScene();
        BattleField.initHint();
        isLoading = true;
        loadStep = 0;
        screen = LOAD;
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
        next = System.currentTimeMillis();
        while (running) {
            synchronized (lock) {
                step();
            }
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

    /** Restarts the loop's clock, so that time spent paused is not stepped. */
    void restartClock() {
        next = System.currentTimeMillis();
    }

    /** One 25 ms step of the screen shown, with the keys that came since the last. */
    private static void step() {
        int cmd = -1;
        synchronized (keys) {
            for (int i = 0; i < keyCount; i += 2) {
                // a box takes its command through pollEvent
                if (keys[i + 1] == 3 && (screen == NAG || screen == EXIT || screen >= MENU && screen <= STATS
                        || screen == PLAY && menuVisible)) {
                    cmd = keys[i];
                } else {
                    key(keys[i], keys[i + 1]);
                }
            }
            keyCount = 0;
        }
        switch (screen) {
            case LOAD:
                load();
                break;
            case NAG:
            case EXIT:
                int r = nag.update(cmd);
                if (r == 2 || r == 4) {
                    if (screen == EXIT) {
                        midlet.destroyApp(true);
                    } else {
                        BattleField.initSceneSlots(cut);
                        BattleField.initScene(cut);
                        screen = INTRO;
                    }
                }
                break;
            case INTRO:
                if (BattleField.updateGame(cut, 25) == -2) {
                    endIntro();
                }
                break;
            case MENU:
            case SCORES:
            case STATS:
                int[] e = box.pollEvent(cmd);
                if (e != null) {
                    choose(e[0], e[1]);
                }
                break;
            case MESSAGE:
                int event = BattleField.updateAndGetEvent(message, 25);
                if (event >= 5) {
                    BattleField.releaseResources(message);
                    leaveMessage(event);
                }
                break;
            case PLAY:
                play(cmd);
                break;
            case RESULT:
            case RANKS:
                if (BattleField.tick(25, screen == RANKS) != 0) {
                    if (screen == RANKS) {
                        showMenu();
                    } else {
                        unlocks();
                    }
                }
                break;
            case UNLOCKS:
                if (BattleField.updateMenu(25) == 1) {
                    BattleField.hideMenu();
                    achieved();
                }
                break;
            case ACHIEVED:
            case ACHIEVEMENTS:
                if (BattleField.handleEvent(25) != 0) {
                    if (screen == ACHIEVED && BattleField.hasPending()) {
                        BattleField.achievementResult = 0;
                        BattleField.refreshMenu(false);
                    } else {
                        showMenu();
                    }
                }
                break;
        }
    }

    /** Loading in steps, one a frame, after the loading frame is drawn. */
    private static void load() {
        if (frames == 0) {
            return;
        }
        if (loadStep == 0) {
            GameRenderer.init(Device.screenWidth(), Device.screenHeight());
        } else if (loadStep == 1) {
            GameRenderer.loadLabels();
        } else if (loadStep <= 12) {
            GameRenderer.loadStage(loadStep - 2);
        } else {
            BattleField.initSeparator();
            BattleField.buildBitmaps();
            BattleField.init();
            BattleField.initBuffers(message);
            isLoading = false;
            nag.handleKey(2);
            screen = NAG;
        }
        loadStep++;
    }

    private static void endIntro() {
        BattleField.reset();
        showMenu();
    }

    /** A key press, release or command for the screen shown. */
    private static void key(int id, int type) {
        switch (screen) {
            case NAG:
            case EXIT:
                if (nag.currentScreen != null) {
                    nag.currentScreen.handleKey(id, type);
                }
                break;
            case INTRO:
                // the intro's command skips it
                if (type == 3 && id == 14) {
                    endIntro();
                }
                break;
            case MENU:
            case SCORES:
            case STATS:
                box.handleKey(id, type);
                break;
            case MESSAGE:
                BattleField.onEvent(message, id, type);
                break;
            case PLAY:
                if (menuVisible) {
                    menu.handleKey(id, type);
                } else {
                    BattleField.handleKey(id, type);
                }
                break;
            case RESULT:
            case RANKS:
                BattleField.handleRankKey(id, type, screen == RANKS);
                break;
            case UNLOCKS:
                BattleField.keyMenu(id, type);
                break;
            case ACHIEVED:
            case ACHIEVEMENTS:
                BattleField.handleKey(id, type, screen == ACHIEVEMENTS);
                break;
        }
    }

    /** A choice on a menu screen: the item's value and the command. */
    private static void choose(int value, int cmd) {
        if (screen == SCORES || screen == STATS) {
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
        } else if (value >= 1 && value <= 4) {
            BattleField.gameMode = value;
            if (value == 2) {
                continues = 3;
            }
            BattleField.resetSession();
            BattleField.resetStats();
            BattleField.updateProgress();
            BattleField.startLevel(Device.screenWidth(), Device.screenHeight());
            showMessage(0, value);
        } else if (value == ITEM_SCORES) {
            screen = SCORES;
            highScores.buildMenu();
            box = highScores.menus[0];
            show(box);
        } else if (value == ITEM_RANKS) {
            Device.releaseKeys();
            BattleField.result = 0;
            BattleField.rebuildScreens(true, 0);
            screen = RANKS;
        } else if (value == ITEM_ACHIEVEMENTS) {
            Device.releaseKeys();
            BattleField.achievementResult = 0;
            BattleField.refreshMenu(true);
            screen = ACHIEVEMENTS;
        } else if (value == ITEM_STATS) {
            screen = STATS;
            box = new GameScreen();
            BattleField.fillStats(box);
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
        int[] items = {1, 2, 3, 4, ITEM_RANKS, ITEM_ACHIEVEMENTS, ITEM_STATS, ITEM_SCORES, ITEM_EXIT};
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

    /** The message screen: a briefing, a stage, the end of a run, a notice or the final text. */
    private static void showMessage(int subtype, int type) {
        Device.releaseKeys();
        messageSubtype = subtype;
        BattleField.ensureResources(message);
        BattleField.startMessage(message, subtype, type);
        screen = MESSAGE;
    }

    private static void leaveMessage(int event) {
        if (event == 5) {
            // the end of a run: the rank path counts its points
            Device.releaseKeys();
            BattleField.result = 0;
            BattleField.rebuildScreens(false, 0);
            screen = RESULT;
        } else if (event == 7) {
            showMenu();
        } else if (event == 9) {
            // a continue of mode 2: the round reached, with the tries and points endRound saved
            BattleField.resetSession();
            BattleField.attemptsLeft = BattleField.continueAttempts;
            BattleField.currentScore = BattleField.continueScore;
            BattleField.startLevel(Device.screenWidth(), Device.screenHeight());
            startPlay(true);
        } else if (event == 6 && messageSubtype == 1) {
            // the next stage of mode 1
            BattleField.startLevel(Device.screenWidth(), Device.screenHeight());
            startPlay(true);
        } else {
            // 6 resumes the board after a notice; 8 and 10 to 13 start the mode's first board
            startPlay(event != 6);
        }
    }

    /** Play: builds the board when asked, then steps it from the next frame on. */
    private static void startPlay(boolean build) {
        Device.releaseKeys();
        if (build) {
            BattleField.buildBoard();
            if (BattleField.gameMode == 2) {
                BattleField.requestSceneReset();
            }
        }
        BattleField.fadeFrames = 0;
        BattleField.active = true;
        BattleField.dialogOpen = true;
        Device.addCommand(9, 0);
        screen = PLAY;
    }

    /** One step of play, or of the in-game menu while it is shown. */
    private static void play(int cmd) {
        if (menuVisible) {
            int[] e = menu.pollEvent(cmd);
            if (e != null) {
                menuVisible = false;
                if (e[0] == 0) {
                    BattleField.fadeFrames = 0;
                    Device.releaseKeys();
                    Device.addCommand(9, 0);
                } else {
                    BattleField.active = false;
                    BattleField.submitScores();
                    showMenu();
                }
            }
            return;
        }
        int f = BattleField.updateGame(25);
        GameRenderer.updateLights(25);
        if (f == 4) {
            if (menu == null) {
                menu = new GameScreen();
                menu.init(0, 2, 0);
                menu.addItem(0, 0, Device.getText(560), null, 0);
                menu.addItem(1, 0, Device.getText(561), null, 1);
                menu.actions[0] = 0;
            }
            menu.setPosition(Device.screenWidth() * 3 / 4, Device.screenHeight() / 3, false);
            menuX = (Device.screenWidth() - menu.width) / 2;
            menuY = (Device.screenHeight() - menu.height) / 2;
            menu.activate();
            menuVisible = true;
        } else if (f == 5) {
            BattleField.active = false;
            BattleField.submitScores();
            if (BattleField.gameMode == 1 && BattleField.flagFired) {
                showMessage(1, 1);
            } else if (BattleField.gameMode == 2 && continues > 0) {
                // the tries ran out and endRound spent a continue: continue, or quit to the menu
                showMessage(1, 2);
            } else {
                showMessage(2, BattleField.gameMode);
            }
        } else if (f == 6) {
            showMessage(4, 2);
        } else if (f == 7) {
            BattleField.active = false;
            BattleField.submitScores();
            showMessage(5, 2);
        }
    }

    /** The new unlocks, when there are any, then the achievements earned. */
    private static void unlocks() {
        Device.releaseKeys();
        BattleField.finished = 0;
        // the achievements this run earned, so that their unlocks are listed now
        BattleField.checkAchievements(-1);
        if (BattleField.createMenu()) {
            screen = UNLOCKS;
        } else {
            achieved();
        }
    }

    /** Pop-ups of the achievements earned, then the main menu. */
    private static void achieved() {
        Device.releaseKeys();
        if (BattleField.hasPending()) {
            BattleField.achievementResult = 0;
            BattleField.refreshMenu(false);
            screen = ACHIEVED;
        } else {
            showMenu();
        }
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
        switch (screen) {
            case LOAD:
                if (BattleField.hintLines != null) {
                    BattleField.paintHint(g);
                }
                // the loading bar
                g.setColor(0xFFFFFF);
                g.fillRect(0, canvas.getHeight() - 4, canvas.getWidth() * loadStep / 13, 4);
                break;
            case NAG:
            case EXIT:
                if (nag.currentScreen != null) {
                    nag.currentScreen.paint(g);
                }
                break;
            case INTRO:
                BattleField.paintIntro(cut, g);
                break;
            case MENU:
            case SCORES:
            case STATS:
                box.paint(g);
                break;
            case MESSAGE:
                BattleField.paintMessage(message, g);
                break;
            case PLAY:
                GameRenderer.render(g);
                if (BattleField.paused) {
                    BattleField.gameScreen.paint(g, BattleField.dialogX, BattleField.dialogY);
                }
                break;
            case RESULT:
            case RANKS:
                BattleField.paintRanks(g, screen == RANKS);
                break;
            case UNLOCKS:
                BattleField.paintMenu(g);
                break;
            case ACHIEVED:
            case ACHIEVEMENTS:
                BattleField.paint(g, screen == ACHIEVEMENTS);
                break;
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

    /** The sine table, which the renderer's meshes are built with. */
    static void initRendererData() {
        BattleField.initSineTable();
    }

    // The parts call these back when what they show has changed; the canvas is drawn again.
    static void onLabelsLoaded() {
        Device.refresh();
    }

    static void finishText() {
        Device.refresh();
    }

    static void refresh() {
        Device.refresh();
    }

    static void onProgressAnimationDone() {
        Device.refresh();
    }

    static void onAchievementsUnlocked() {
        Device.refresh();
    }

    /** A new level of mode 2 is loaded: the renderer starts it afresh. */
    static void resetStage() {
        GameRenderer.reset();
    }

    /** The canvas: paints the screen shown and hands its keys on. */
    private static final class View extends Canvas {
        protected void paint(Graphics g) {
            synchronized (lock) {
                Game.paint(g);
            }
        }

        protected void keyPressed(int keyCode) {
            onKey(Device.getKeyCode(keyCode), 0);
        }

        protected void keyReleased(int keyCode) {
            onKey(Device.getKeyCode(keyCode), 1);
        }
    }
}
