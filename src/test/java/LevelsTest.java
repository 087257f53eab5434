/*
 * Loads each of the eight levels from level select. The hero is re-placed through the pause menu
 * at the spot where the level started him. The test then checks that he neither falls nor sinks
 * within 300 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LevelsTest {
    @Test
    public void everyLevelLoadsWithTheHeroOnTheFloor() throws Exception {
        GameRunner.startToMenu();
        // Unlocking 7 lets selectLevel reach every index from 0 to 7.
        GameRunner.set("unlockedLevels", 7);
        for (int level = 0; level < 8; level++) {
            GameRunner.selectLevel(level);
            GameRunner.place(GameRunner.worldX(), GameRunner.worldY(), GameRunner.getInt("facing"));
            int y = GameRunner.worldY();
            Thread.sleep(300);
            assertEquals("level " + (level + 1), y, GameRunner.worldY());
            assertFalse(GameRunner.getBool("falling"));
            // Level index 3 is the fourth level.
            if (level == 3) {
                // the start marker stands near the right edge: the camera clamp keeps the hero on it
                assertEquals(604, GameRunner.worldX());
                assertEquals(1, GameRunner.getInt("facing"));
            }
        }
    }
}
