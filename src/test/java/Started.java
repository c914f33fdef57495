import java.io.File;
import java.nio.file.Files;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's Headless launcher, as the program itself runs. Records are
 * kept in files under a fresh home folder, so that a restarted program finds them.
 */
final class Started {
    private Started() {
    }

    static synchronized void game() throws Exception {
        if (Game.midlet != null && !Game.running) {
            Game.midlet = null;
            Game.frames = 0;
        }
        if (Game.midlet == null) {
            if (System.getProperty("game.home") == null) {
                File home = Files.createTempDirectory("game-home").toFile();
                System.setProperty("game.home", home.getPath());
                System.setProperty("user.home", home.getPath());
                System.setProperty("java.awt.headless", "true");
            }
            Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Game"});
        }
        waitFor("the loading", () -> Game.frames > 0 && Game.screen != Game.LOAD);
    }

    /** Ends the running program and starts it again. */
    static synchronized void restart() throws Exception {
        if (Game.midlet != null) {
            Game.midlet.destroyApp(true);
            Thread.sleep(100);
        }
        Game.midlet = null;
        Game.frames = 0;
        game();
    }

    /** Starts the program if it is not running and goes past the trial message to the main menu. */
    static void menu() throws Exception {
        game();
        if (Game.screen != Game.NAG && Game.screen != Game.MENU) {
            // a test that failed left the program elsewhere: start afresh, as a new install
            Device.writeRecord("pc", new byte[] {0});
            restart();
        }
        if (Game.screen == Game.NAG) {
            waitFor("the trial message", () -> Game.nag.currentScreen != null);
            key(1, 3);
            // the intro's command skips it
            waitFor("the intro", () -> Game.screen == Game.INTRO);
            key(14, 3);
        }
        waitFor("the main menu", () -> Game.screen == Game.MENU);
    }

    /** Chooses the main menu's item at index: down that many times, then fire. */
    static void item(int index) throws Exception {
        menu();
        for (int i = 0; i < index; i++) {
            press(56);
        }
        press(53);
    }

    /** Hands a key or command to the program as its canvas does and lets it step. */
    static void key(int id, int type) throws InterruptedException {
        Game.onKey(id, type);
        Thread.sleep(100);
    }

    /** A press and release of a key. */
    static void press(int key) throws InterruptedException {
        key(key, 0);
        key(key, 1);
    }

    /** A private static field of the program's, as the test reads it. */
    @SuppressWarnings("unchecked")
    static <T> T field(Class<?> owner, String name) throws Exception {
        return field(owner, null, name);
    }

    /** A private field of an object of the program's. */
    @SuppressWarnings("unchecked")
    static <T> T field(Class<?> owner, Object object, String name) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, condition, 20000);
    }

    static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
