/*
 * Checks that launching the game sets the midlet and leaves its canvas shown.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletStartsAndPaintsItsCanvas() throws Exception {
        Started.game();
        assertNotNull(Game.midlet);
        assertTrue(Game.canvas.isShown());
    }
}
