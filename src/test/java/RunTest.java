import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A run of mode 1 lost by play, and the chain that follows it back to the menu. */
public class RunTest {
    /** The total score when the run began and when it ended. */
    static int before, after;

    static void loseRun() throws Exception {
        loseRun(1);
    }

    /** Plays a mode and loses its last ball. */
    static void loseRun(int mode) throws Exception {
        BattleTest.play(mode);
        before = BattleField.getTotalScore();
        loseLastBall();
        after = BattleField.getTotalScore();
    }

    /** Plays on with one ball left and keeps the paddle out of the ball's way until play ends. */
    static void loseLastBall() throws Exception {
        BattleField.attemptsLeft = 1;
        Started.press(53);
        // the ball hits bricks first, then the paddle moves away from it
        Thread.sleep(3000);
        int held = 0;
        long end = System.currentTimeMillis() + 60000;
        while (Game.screen == Game.PLAY && System.currentTimeMillis() < end) {
            int[] ball = BattleField.balls[BattleField.firstActiveBall()];
            if (BattleField.paused || ball[1] == 17 || ball[1] == 18) {
                // a one-time hint pauses play until fire and lets go of the keys; a held ball waits for fire
                Game.onKey(held, 1);
                Started.press(53);
                held = 0;
            }
            int[] paddle = BattleField.paddles[0];
            int away = ball[4] < paddle[4] + paddle[14] / 2 ? 54 : 52;
            if (away != held) {
                if (held != 0) {
                    Game.onKey(held, 1);
                }
                Game.onKey(away, 0);
                held = away;
            }
            Thread.sleep(50);
        }
        Game.onKey(held, 1);
        assertEquals(Game.MESSAGE, Game.screen);
    }

    /** Confirms the end-of-run message: the rank path follows. */
    static void confirm() throws Exception {
        Started.press(53);
        assertEquals(Game.RESULT, Game.screen);
    }

    /** Leaves the rank path, the unlocks and the achievement pop-ups with fire. */
    static void toMenu() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Game.screen != Game.MENU && System.currentTimeMillis() < end) {
            Started.press(53);
        }
        assertEquals(Game.MENU, Game.screen);
    }

    @Test
    public void losingTheLastBallEndsTheRunWithCode5AndItsMessage() throws Exception {
        loseRun();
        assertEquals(5, BattleField.fadeFrames);
        assertFalse(BattleField.active);
        assertEquals(2, (int) Started.<Integer>field(Game.class, "messageSubtype"));
        Object[] message = Started.field(Game.class, "message");
        assertTrue(((String[]) message[3]).length > 0);
        confirm();
        toMenu();
    }

    @Test
    public void theEndMessageAndTheModesTableShowTheRunsPointsAndBonus() throws Exception {
        BattleTest.play(1);
        // the bonus counts the special bricks broken, which a short run may miss
        BattleField.specialBricksBroken = 2;
        loseLastBall();
        assertTrue(BattleField.currentScore > 0 && BattleField.specialBricksBroken > 0);
        java.lang.reflect.Method format = BattleField.class.getDeclaredMethod("formatNumber", int.class);
        format.setAccessible(true);
        Object[] message = Started.field(Game.class, "message");
        String shown = String.join(" ", (String[]) message[3]);
        assertTrue(shown, shown.contains("" + format.invoke(null, BattleField.currentScore)));
        assertTrue(shown, shown.contains("" + format.invoke(null, BattleField.specialBricksBroken)));
        assertTrue(HighScores.scores[2][0][0] >= BattleField.currentScore);
        confirm();
        toMenu();
    }

    @Test
    public void modeTwoOutOfTriesOffersAContinueAtTheRoundReached() throws Exception {
        loseRun(2);
        assertEquals(1, (int) Started.<Integer>field(Game.class, "messageSubtype"));
        assertEquals(2, Game.continues);
        int round = BattleField.bestLevel;
        Started.press(53);
        assertEquals(Game.PLAY, Game.screen);
        assertEquals(round, BattleField.bestLevel);
        assertEquals(5, BattleField.attemptsLeft);
        assertEquals(0, BattleField.currentScore);
        BattleTest.dismissHint();
        loseLastBall();
        // the continue's quit command leaves to the menu
        Started.key(13, 3);
        assertEquals(Game.MENU, Game.screen);
    }

    @Test
    public void theRankPathCountsTheRunsPoints() throws Exception {
        loseRun();
        assertTrue(after > before);
        confirm();
        Started.waitFor("the count", () -> BattleField.result != 0 || animState() == 6);
        assertEquals(after, (int) Started.<Integer>field(BattleField.class, "progress"));
        toMenu();
    }

    @Test
    public void aRunsScoreReachesItsTableAndTheStatisticsPage() throws Exception {
        loseRun();
        assertTrue(HighScores.scores[0][0][0] >= after);
        assertTrue(BattleField.killCount > 0);
        confirm();
        toMenu();
        Started.item(6);
        assertEquals(Game.STATS, Game.screen);
        String[] lines = Started.field(GameScreen.class, Game.box, "texts");
        assertEquals(Device.format(Device.getText(446), new String[] {Integer.toString(BattleField.killCount)}), lines[7]);
        Started.key(5, 3);
        assertEquals(Game.MENU, Game.screen);
    }

    @Test
    public void anEarnedAchievementPopsUpOnceAndShowsAsEarned() throws Exception {
        // the first rank is reached at 5000 points
        BattleField.achievedFlags[0] = 0;
        BattleField.scoreTotal = 5000;
        loseRun();
        confirm();
        Started.waitFor("the pop-ups", () -> {
            if (Game.screen != Game.ACHIEVED && Game.screen != Game.MENU) {
                Game.onKey(53, 0);
            }
            return Game.screen == Game.ACHIEVED || Game.screen == Game.MENU;
        });
        assertEquals(Game.ACHIEVED, Game.screen);
        assertEquals(1, BattleField.achievedFlags[0]);
        toMenu();
        assertEquals(-1, BattleField.checkAchievements(-1));
        assertFalse(BattleField.hasPending());
        Started.item(5);
        assertEquals(Game.ACHIEVEMENTS, Game.screen);
        Started.key(5, 3);
        assertEquals(Game.MENU, Game.screen);
    }

    @Test
    public void progressSavedByAFinishedRunIsThereAfterARestart() throws Exception {
        loseRun();
        int kills = BattleField.killCount;
        assertTrue(kills > 0);
        // a restarted phone starts with empty fields, which the start reads back
        BattleField.scoreTotal = 0;
        BattleField.currentScore = 0;
        BattleField.killCount = 0;
        Started.restart();
        assertEquals(after, BattleField.scoreTotal);
        assertEquals(kills, BattleField.killCount);
    }

    private static int animState() throws Exception {
        return Started.<Integer>field(BattleField.class, "animState");
    }
}
