/*
 * Drives the main menu's help, credits, sound and exit items from the menu that startToMenu
 * reaches. Each test reads selection, scroll and state after its keys, whose presses each last 150
 * ms plus a 120 ms pause.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void mainMenuWrapsAtBothEnds() throws Exception {
        GameRunner.startToMenu();
        // LEFT from item 0 wraps to 5, the last of six items. RIGHT from there wraps back to 0.
        GameRunner.press(GameRunner.LEFT);
        assertEquals(5, GameRunner.getInt("selection"));
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(0, GameRunner.getInt("selection"));
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(1, GameRunner.getInt("selection"));
    }

    @Test
    public void helpPagesWrapAndRightSoftGoesBack() throws Exception {
        GameRunner.startToMenu();
        // Item 3 opens help (state 8). FIRE and SOFT_LEFT each step one page on and UP one page
        // back. Both ends wrap: UP from page 0 gives pageCount - 1, and DOWN from there gives 0.
        GameRunner.pick(3);
        GameRunner.waitState(8);
        int pages = GameRunner.getInt("pageCount");
        assertTrue("help has several pages", pages >= 2);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(1, GameRunner.getInt("scroll"));
        GameRunner.press(GameRunner.UP);
        assertEquals(0, GameRunner.getInt("scroll"));
        GameRunner.press(GameRunner.UP);
        assertEquals(pages - 1, GameRunner.getInt("scroll"));
        GameRunner.press(GameRunner.DOWN);
        assertEquals(0, GameRunner.getInt("scroll"));
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertEquals(1, GameRunner.getInt("scroll"));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitState(6);
    }

    @Test
    public void creditsShowAndRightSoftGoesBack() throws Exception {
        GameRunner.startToMenu();
        GameRunner.pick(4);
        GameRunner.waitState(10);
        assertTrue("credits text loaded", GameRunner.getInt("textLength") > 0);
        // FIRE leaves the credits up; only SOFT_RIGHT returns to the menu (state 6).
        GameRunner.press(GameRunner.FIRE);
        assertEquals(10, GameRunner.getInt("state"));
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitState(6);
    }

    @Test
    public void soundItemFlipsSound() throws Exception {
        GameRunner.startToMenu();
        // startToMenu answered the sound prompt with no, so the fire in pick is the first flip and
        // turns sound on. The second flip turns it off, leaves currentSound at -1 and keeps the
        // menu up.
        GameRunner.pick(2);
        assertTrue(GameRunner.getBool("soundOn"));
        GameRunner.press(GameRunner.FIRE);
        assertFalse(GameRunner.getBool("soundOn"));
        assertEquals(-1, GameRunner.getInt("currentSound"));
        assertEquals(6, GameRunner.getInt("state"));
    }

    @Test
    public void exitEndsTheGame() throws Exception {
        GameRunner.startToMenu();
        GameRunner.pick(5);
        // Item 5 destroys the MIDlet, so running() turns false.
        GameRunner.waitUntil("the MIDlet to be destroyed", () -> !GameRunner.running());
    }
}
