import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Transform;

import org.junit.Test;

public class BattleTest {
    /** Starts game mode m from the main menu and confirms its briefing. */
    static void play(int mode) throws Exception {
        Started.item(mode - 1);
        assertEquals(Game.MESSAGE, Game.screen);
        Started.press(53);
        assertEquals(Game.PLAY, Game.screen);
        dismissHint();
    }

    /** A mode's first board may open its one-time hint dialog, which pauses play until fire. */
    static void dismissHint() throws Exception {
        Thread.sleep(100);
        if (BattleField.paused) {
            Started.press(53);
        }
    }

    /** Leaves play through the in-game menu. */
    static void quit() throws Exception {
        Started.key(9, 3);
        Started.waitFor("the in-game menu", () -> Game.menuVisible);
        Started.press(56);
        Started.press(53);
        assertEquals(Game.MENU, Game.screen);
    }

    @Test
    public void theHintDialogPausesPlayAndResumesOnItsKey() throws Exception {
        // mode 4's first board shows its hint once per installation
        boolean[] shown = Started.field(BattleField.class, "keyStates");
        shown[27] = false;
        Started.item(3);
        Started.press(53);
        assertEquals(Game.PLAY, Game.screen);
        Started.waitFor("the hint", () -> BattleField.paused);
        int time = BattleField.stateTimer;
        Thread.sleep(200);
        assertEquals(time, BattleField.stateTimer);
        Started.key(9, 3);
        assertEquals(false, Game.menuVisible);
        Started.press(53);
        assertEquals(false, BattleField.paused);
        quit();
    }

    @Test
    public void theRendererDrawsThePaddleWhereBattleFieldMovedIt() throws Exception {
        play(1);
        float[] before = paddle();
        Started.key(54, 0);
        Thread.sleep(500);
        Started.key(54, 1);
        float[] after = paddle();
        // the paddle's node is drawn at the paddle's centre, and further right on the screen
        assertEquals(after[2], after[0], 0.5f);
        assertTrue(after[0] > before[0]);
        assertTrue(after[1] > before[1]);
        quit();
    }

    /** The paddle node's x as GameRenderer.render drew it, its x on the screen and BattleField's x. */
    private static float[] paddle() throws Exception {
        Thread.sleep(200);
        synchronized (Started.<Object>field(Game.class, "lock")) {
            float[] m = new float[16];
            Transform transform = Started.field(MeshNode.class, GameRenderer.skidNode, "transform");
            transform.get(m);
            float[] point = {m[3], m[7], m[11], 1};
            Scene3D.projectPoint(point);
            int[] row = BattleField.gridCells[0];
            return new float[] {m[3], point[0], (row[4] + row[14] / 2) * 0.277f};
        }
    }
}
