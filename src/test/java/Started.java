import org.microemu.app.Headless;

/** Starts the game once in MicroEmulator's Headless launcher, as the program itself runs. */
final class Started {
    private Started() {
    }

    static synchronized void game() throws Exception {
        if (Game.midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "Game"});
        }
        waitFor("the first frame", () -> Game.frames > 0);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
