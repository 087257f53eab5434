import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HudTest {
    static final int BAR = 0xDC3C3C;

    /**
     * Counts bar-coloured pixels on row 310, from x 40 to 109. The count is 70 at full health.
     */
    static int barWidth() {
        int width = 0;
        for (int x = 40; x < 110; x++) {
            if (GameRunner.pixel(x, 310) == BAR) {
                width++;
            }
        }
        return width;
    }

    @Test
    public void healthBarDigitsAndClock() throws Exception {
        GameRunner.startLevelOne();
        GameRunner.waitUntil("the clock to count", () -> GameRunner.getInt("secs") >= 2);
        // The frame that closes the opening message draws nothing, so the bar shows a frame later.
        GameRunner.waitUntil("the full bar", () -> barWidth() == 70);
        GameRunner.set("health", 50);
        // 70 px stand for 100 health, so 50 health gives 35 px.
        GameRunner.waitUntil("the bar to shrink", () -> barWidth() == 35);
        // A lit segment of the lives digits gives the colour the other pixels are matched against.
        int lit = GameRunner.pixel(74, 2);
        assertNotEquals(0, lit);
        // lives 03: the tens digit has its upper left segment, the 3 has the middle and not that one
        assertEquals(lit, GameRunner.pixel(72, 4));
        assertNotEquals(lit, GameRunner.pixel(74, 6));
        assertEquals(lit, GameRunner.pixel(80, 6));
        assertNotEquals(lit, GameRunner.pixel(78, 4));
        assertTrue(GameRunner.getInt("lives") == 3);
    }
}
