/*
 * Starts the game twice and, at state 4, answers SOFT_RIGHT and then SOFT_LEFT; both reach state
 * 6, with soundOn true the first time, false the second, and selection 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void logosThenSoundPromptThenMenu() throws Exception {
        GameRunner.start();
        GameRunner.waitState(4);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitState(6);
        assertTrue(GameRunner.getBool("soundOn"));

        GameRunner.start();
        GameRunner.waitState(4);
        GameRunner.press(GameRunner.SOFT_LEFT);
        GameRunner.waitState(6);
        assertFalse(GameRunner.getBool("soundOn"));
        assertEquals(0, GameRunner.getInt("selection"));
    }
}
