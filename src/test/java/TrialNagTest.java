/*
 * Checks the trial limit kept in record "pc". Each restart adds one to its first byte. A start
 * past the limit from setting 12 shows nag screen 1, whose confirm stays put and whose exit closes
 * the program. Main menu item 8 leaves through the exit message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TrialNagTest {
    @Test
    public void runsAreCountedAcrossStartsAndThePastLimitMessageCloses() throws Exception {
        Started.game();
        int runs = Device.readRecord("pc")[0];
        Started.restart();
        assertEquals(runs + 1, Device.readRecord("pc")[0]);
        assertEquals(0, Game.nag.screenIndex);

        // the next start is past the run limit of the settings
        Device.writeRecord("pc", new byte[] {(byte) Integer.parseInt(Device.getSetting(12))});
        Started.restart();
        assertEquals(1, Game.nag.screenIndex);
        Started.waitFor("the limit message", () -> Game.nag.currentScreen != null);
        // its confirm does not lead on, its exit action closes the program
        Started.key(1, 3);
        assertEquals(Game.NAG, Game.screen);
        Started.key(6, 3);
        Started.waitFor("the program to close", () -> !Game.running);
        
        // Resetting the count to 0, as Started.menu does for a new install, keeps later starts
        // below the limit.
        Device.writeRecord("pc", new byte[] {0});
    }

    @Test
    public void leavingGoesThroughTheExitMessage() throws Exception {
        Started.item(8);
        assertEquals(Game.EXIT, Game.screen);
        Started.waitFor("the exit message", () -> Game.nag.currentScreen != null);
        Started.key(5, 3);
        Started.waitFor("the program to close", () -> !Game.running);
    }
}
