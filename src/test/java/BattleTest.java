import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    public void aLaunchedBallHitsABrickAndRaisesTheScore() throws Exception {
        play(1);
        int score = BattleField.getTotalScore();
        Started.press(53);
        Started.waitFor("a brick hit", () -> BattleField.getTotalScore() > score);
        quit();
    }

    @Test
    public void aClearedBoardMovesToTheNext() throws Exception {
        play(2);
        int level = BattleField.bestLevel;
        Started.waitFor("the board", () -> BattleField.cellInfo[BattleField.currentIndex][2] > 0);
        // every brick of the board is destroyed as a ball destroys it
        java.lang.reflect.Method attack = BattleField.class.getDeclaredMethod("attackCell", int.class, int.class,
                int.class, boolean.class);
        attack.setAccessible(true);
        synchronized (Started.<Object>field(Game.class, "lock")) {
            int[] group = BattleField.cellInfo[BattleField.currentIndex];
            for (int i = group[7]; i < group[7] + group[1]; i++) {
                attack.invoke(null, 5, i, 0, true);
            }
        }
        Started.waitFor("the next board", () -> BattleField.bestLevel == level + 1
                && BattleField.cellInfo[BattleField.currentIndex][2] > 0, 30000);
        quit();
    }

    @Test
    public void key9OpensTheInGameMenuAndResumeReturns() throws Exception {
        play(1);
        Started.key(9, 3);
        Started.waitFor("the in-game menu", () -> Game.menuVisible);
        // while the menu is shown the paddle keeps still
        int x = BattleField.paddles[0][4];
        Started.key(54, 0);
        Started.key(54, 1);
        assertEquals(x, BattleField.paddles[0][4]);
        Started.press(53);
        assertFalse(Game.menuVisible);
        assertEquals(Game.PLAY, Game.screen);
        Started.key(54, 0);
        Started.waitFor("the paddle to move", () -> BattleField.paddles[0][4] != x);
        Started.key(54, 1);
        quit();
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

    @Test
    public void aBallFallingStraightOntoABoxHitsItsTopEdge() throws Exception {
        Started.menu();
        java.lang.reflect.Method slide = BattleField.class.getDeclaredMethod("slideAgainstWalls", int[].class,
                int[].class, int.class, boolean.class);
        slide.setAccessible(true);
        int[] box = new int[24];
        box[4] = 1000;
        box[5] = 1000;
        box[14] = 400;
        box[15] = 100;
        int[] ball = new int[24];
        ball[4] = 1200;
        ball[5] = 900;
        ball[7] = 100;
        ball[13] = 20;
        synchronized (Started.<Object>field(Game.class, "lock")) {
            // an earlier sideways probe left a vertical-edge crossing inside the box
            int[] points = Started.field(BattleField.class, "pathPoints");
            points[0] = 1300;
            points[1] = 1050;
            assertTrue((Boolean) slide.invoke(null, ball, box, 1024, false));
        }
        // the lower probe, 10 below the centre, meets the top edge right under the ball
        assertEquals(1200, ball[17]);
        assertEquals(990, ball[18]);
        assertTrue(ball[20] < 0);
    }

    @Test
    public void everyPropertyOfALevelIsRead() throws Exception {
        Started.menu();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        // lead byte, level 0 at offset 0, an empty 1x1 board and two properties
        out.write(0);
        out.writeInt(0);
        out.write(new byte[] {1, 1, 0});
        out.writeShort(2);
        // the first with two row flags, the second with none
        out.write(new byte[] {0, 3, 0});
        out.writeShort(100);
        out.writeShort(5);
        out.write(2);
        out.write(new byte[] {0, 0, 99, 0, 0, 99});
        out.write(new byte[] {0, 7, 0});
        out.writeShort(200);
        out.writeShort(6);
        out.write(0);
        synchronized (Started.<Object>field(Game.class, "lock")) {
            // row 0 is the board that the next mode loads afresh
            BattleField.loadTiles(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())),
                    0, 0, 0, 0);
            assertEquals(7, GameRenderer.levelCounter);
            assertEquals(200, BattleField.hitThreshold);
        }
    }

    @Test
    public void pointsOnOneLineOfSightMeetOnOnePixel() throws Exception {
        play(1);
        float[] near = {100, 50, -1000, 1};
        float[] far = {500, 250, -5000, 1};
        synchronized (Started.<Object>field(Game.class, "lock")) {
            // from the camera's own space to the world, then onto the screen
            Transform camera = Started.field(Scene3D.class, "cameraTransform");
            camera.transform(near);
            camera.transform(far);
            Scene3D.projectPoint(near);
            Scene3D.projectPoint(far);
        }
        assertEquals(near[0], far[0], 0.5f);
        assertEquals(near[1], far[1], 0.5f);
        quit();
    }

    @Test
    public void theFlashWaveRaisesEachBrickByItsOwnOffset() throws Exception {
        play(1);
        // the board's bricks rise into place first
        Started.waitFor("the board", () -> Started.<Integer>field(GameRenderer.class, "effectState") != 2);
        int count;
        int[] bricks;
        synchronized (Started.<Object>field(Game.class, "lock")) {
            // a wave 800 out from the centre passes most of the board's bricks
            BattleField.eventPhase = 800;
            GameRenderer.render(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
            BattleField.eventPhase = 0;
            count = Started.field(GameRenderer.class, "billboardCount");
            bricks = Started.<int[]>field(GameRenderer.class, "visibleVertices").clone();
        }
        assertTrue(count > 20);
        for (int k = 0; k < count; k += 5) {
            // the highest brick rests at 100 and the wave lifts it by up to 20
            assertTrue(bricks[k + 2] <= 120);
        }
        quit();
    }

    @Test
    public void theClimbToTheNextScreenSendsUpLightsThatAreDrawn() throws Exception {
        play(1);
        synchronized (Started.<Object>field(Game.class, "lock")) {
            int state = BattleField.state;
            BattleField.state = 14;
            for (int i = 0; i < 5; i++) {
                GameRenderer.updateEffectsTimer(25);
            }
            BattleField.state = state;
            boolean drawn = false;
            for (int[] light : Started.<int[][]>field(GameRenderer.class, "lights")) {
                // render draws the lights of types 2, 3 and 5
                drawn |= light[10] > 0 && (light[11] & 0xff) == 3;
            }
            assertTrue(drawn);
        }
        quit();
    }

    /** The paddle node's x as GameRenderer.render drew it, its x on the screen and BattleField's x. */
    private static float[] paddle() throws Exception {
        Thread.sleep(200);
        synchronized (Started.<Object>field(Game.class, "lock")) {
            float[] m = new float[16];
            Transform transform = Started.field(MeshNode.class, GameRenderer.paddleNode, "transform");
            transform.get(m);
            float[] point = {m[3], m[7], m[11], 1};
            Scene3D.projectPoint(point);
            int[] row = BattleField.paddles[0];
            return new float[] {m[3], point[0], (row[4] + row[14] / 2) * 0.277f};
        }
    }
}
