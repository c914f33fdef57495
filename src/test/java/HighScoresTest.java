/*
 * Inserts a score 1234 above table 0's best: the first insert ranks it 1 and the same score again
 * is refused with -1. A restart must read it back from the file records, and main menu item 7 must
 * show it first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {
    @Test
    public void aBetterScoreIsKeptAcrossStartsAndShown() throws Exception {
        Started.game();
        int best = HighScores.scores[0][0][0];
        assertEquals(1, HighScores.insertScore(0, new int[] {best + 1234}, null));
        assertEquals(-1, HighScores.insertScore(0, new int[] {best + 1234}, null));
        Started.restart();
        assertEquals(best + 1234, HighScores.scores[0][0][0]);

        Started.item(7);
        assertEquals(Game.SCORES, Game.screen);
        Started.press(53);
        assertEquals(HighScores.tableMeta[2], 0);
        assertEquals(HighScores.formatEntry(0, 0), "1. " + (best + 1234) + " ");
        Started.key(5, 3);
        assertEquals(Game.MENU, Game.screen);
    }
}
