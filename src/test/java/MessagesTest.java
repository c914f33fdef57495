/*
 * Follows two message flows through the running program. After a restart, dismissing the trial
 * message starts the intro, which must last over 20 seconds before the menu returns. Main menu
 * item 1 opens a mode-2 briefing whose lines must finish typing before fire starts play, and the
 * in-game menu then leads back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessagesTest {
    @Test
    public void theIntroRunsToItsEndAndGivesWayToTheMenu() throws Exception {
        Started.restart();
        Started.waitFor("the trial message", () -> Game.nag.currentScreen != null);
        Started.key(1, 3);
        Started.waitFor("the intro", () -> Game.screen == Game.INTRO);
        long start = System.currentTimeMillis();
        Started.waitFor("the end of the intro", () -> Game.screen != Game.INTRO, 60000);
        assertEquals(Game.MENU, Game.screen);
        // its clock runs 25 s of scene time
        assertTrue(System.currentTimeMillis() - start > 20000);
    }

    @Test
    public void aBriefingIsTypedOutAndItsConfirmStartsTheMode() throws Exception {
        Started.item(1);
        assertEquals(Game.MESSAGE, Game.screen);
        assertEquals(2, BattleField.gameMode);
        Object[] message = Started.field(Game.class, "message");
        String[] lines = (String[]) message[3];
        int[] state = (int[]) message[4];
        assertTrue(lines.length > 0);
        // The wait takes state[7] reaching the line count as the text being fully typed.
        Started.waitFor("the text typed out", () -> state[7] >= lines.length);
        Started.press(53);
        assertEquals(Game.PLAY, Game.screen);
        assertEquals(2, BattleField.gameMode);
        assertTrue(BattleField.active);
        BattleTest.dismissHint();
        Started.key(9, 3);
        Started.waitFor("the in-game menu", () -> Game.menuVisible);
        // Down once, then fire, picks the in-game menu's second entry.
        Started.press(56);
        Started.press(53);
        assertEquals(Game.MENU, Game.screen);
    }
}
