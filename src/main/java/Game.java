/*
 * The MIDlet the host starts. startApp creates the game's canvas, sets up the 3D view for its size
 * and starts the loop thread, which steps the game once per 25 ms and repaints. Keys reach the game
 * as (id, type) pairs: type 0 press, 1 release, 3 command; the phone's arrows and fire are handed on
 * as the keypad codes '2' 50, '8' 56, '4' 52, '6' 54 and '5' 53.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet implements Runnable {
    public static Game midlet;
    /** The game's canvas, the one screen every part draws on. */
    static Canvas canvas;
    /** Frames painted so far. */
    static int frames;
    private static boolean running;

    protected void startApp() {
        if (midlet != null) {
            return;
        }
        midlet = this;
        canvas = new View();
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
        Scene3D.init(canvas.getWidth(), canvas.getHeight());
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

    /** One 25 ms step of the screen shown. */
    private static void step() {
    }

    /** A key or command: type 0 press, 1 release, 3 command. */
    static void onKey(int id, int type) {
    }

    private static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        frames++;
    }

    /** The canvas: paints the screen shown and hands its keys on. */
    private static final class View extends Canvas {
        protected void paint(Graphics g) {
            Game.paint(g);
        }

        protected void keyPressed(int keyCode) {
            onKey(key(keyCode), 0);
        }

        protected void keyReleased(int keyCode) {
            onKey(key(keyCode), 1);
        }

        /** Keypad codes stay; the arrows and fire become '2', '8', '4', '6' and '5'. */
        private int key(int keyCode) {
            if (keyCode >= 48 && keyCode <= 57) {
                return keyCode;
            }
            switch (getGameAction(keyCode)) {
                case UP: return 50;
                case DOWN: return 56;
                case LEFT: return 52;
                case RIGHT: return 54;
                case FIRE: return 53;
            }
            return keyCode;
        }
    }
}
