/*
 * Checks that a new game opens the story pages, that key 0 leaves them for level 1, and the
 * starting values. Those are a 2400 px wide map, 100 health and 3 lives.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void fourStoryPagesThenLevelOne() throws Exception {
        GameRunner.startToMenu();
        GameRunner.pick(0);
        GameRunner.waitState(12);
        // Each RIGHT steps the story page in selection from 0 up. After three presses, the fourth
        // page is still showing in state 12.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, GameRunner.getInt("selection"));
            GameRunner.press(GameRunner.RIGHT);
        }
        assertEquals(12, GameRunner.getInt("state"));
        GameRunner.press(GameRunner.KEY0);
        // Play may open with level 1's message box (state 26), so either state ends the wait.
        GameRunner.waitUntil("play on level 1", () -> GameRunner.getInt("state") == 16 || GameRunner.getInt("state") == 26);
        assertEquals(0, GameRunner.getInt("levelNo"));
        assertEquals(2400, GameRunner.getInt("mapWidth"));
        assertEquals(100, GameRunner.getInt("health"));
        assertEquals(3, GameRunner.getInt("lives"));
    }
}
