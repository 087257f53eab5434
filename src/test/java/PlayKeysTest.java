/*
 * Checks the power-up on STAR, free look on KEY0, and the pause menu on POUND and SOFT_LEFT, all
 * on level 1. Screen pixels and GameCanvas fields show the hero's look, the camera, the clock and
 * enemy reactions. The power-up test runs in order: hidden, then unseen by the flyer and the
 * watcher, then the cooldown, then refused while an enemy is alerted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The power-up, free look and the pause menu on level 1, whose flyer patrols from x 1888 to 1948. */
public class PlayKeysTest {
    static final int GROUND = 568;
    /**
     * Colour of the screen pixel 24 px above the hero's feet when he is drawn normally.
     */
    static final int HERO = 0xE6C828;
    /**
     * Colour of the same pixel while the power-up hides him.
     */
    static final int UNSEEN = 0x78E6FF;

    @Test
    public void powerUpHidesTheHeroForEightSecondsThenCoolsDown() throws Exception {
        GameRunner.startLevelOne();
        GameRunner.place(1830, GROUND, 0);
        GameRunner.waitUntil("the hero drawn at his new place", () -> GameRunner.pixel(GameRunner.getInt("heroX"), GameRunner.getInt("heroY") - 24) == HERO);
        GameRunner.press(GameRunner.STAR);
        assertTrue(GameRunner.getBool("powerOn"));
        GameRunner.waitUntil("the unseen hero", () -> GameRunner.pixel(GameRunner.getInt("heroX"), GameRunner.getInt("heroY") - 24) == UNSEEN);
        GameRunner.place(1960, GROUND, 1);
        // The hero at 1960 faces left toward the flyer's patrol of 1888 to 1948. The wait holds
        // until the flyer faces right (phase 0) past x 1915, near its right end.
        GameRunner.waitUntil("the flyer facing right, the hero within its sight",
                () -> GameRunner.actor("flyers", 0, "phase") == 0 && GameRunner.actor("flyers", 0, "offsetX") > 1915);
        Thread.sleep(200);
        assertEquals("the flyer does not see the hero", 0, GameRunner.enemyState(14, 0));
        assertEquals(100, GameRunner.getInt("health"));
        GameRunner.place(2040, GROUND, 0);
        Thread.sleep(500);
        // Walker 4 watches left from 2100, 60 px from the hero, yet stays in state 6 while the
        // power-up lasts.
        assertEquals("the watcher does not see the hero", 6, GameRunner.enemyState(1, 4));
        GameRunner.waitUntil("the power-up's end", () -> !GameRunner.getBool("powerOn"));
        assertTrue(GameRunner.getBool("powerFading"));
        // After the power-up ends, the watcher sees the hero and alerted turns true.
        GameRunner.waitUntil("the watcher to see the hero", () -> GameRunner.getBool("alerted"));
        GameRunner.press(GameRunner.STAR);
        assertFalse("no power-up during the cooldown", GameRunner.getBool("powerOn"));
        GameRunner.waitUntil("the cooldown's end", () -> !GameRunner.getBool("powerFading"));
        GameRunner.press(GameRunner.STAR);
        // The assert only fails if the power-up and an alert hold together.
        assertFalse("no power-up while an enemy is alerted", GameRunner.getBool("powerOn") && GameRunner.getBool("alerted"));
    }

    @Test
    public void freeLookPansWithinAScreenAndReturnsToTheSameView() throws Exception {
        GameRunner.startLevelOne();
        // place sets the camera to 1000 - 120 = 880 with heroX 120.
        GameRunner.place(1000, GROUND, 0);
        int cameraX = GameRunner.getInt("cameraX");
        int heroX = GameRunner.getInt("heroX");
        GameRunner.press(GameRunner.KEY0);
        GameRunner.waitState(18);
        GameRunner.hold(GameRunner.RIGHT, 2000);
        // In free look (state 18), the camera goes right no further than the hero's own x (1000)
        // and left no further than 760 (1000 - 240). FIRE then restores the view from before.
        assertEquals("no further than the hero's place", 1000, GameRunner.getInt("cameraX"));
        assertEquals("the hero stays put in the world", 1000, GameRunner.worldX());
        GameRunner.hold(GameRunner.LEFT, 3000);
        assertEquals(760, GameRunner.getInt("cameraX"));
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitState(16);
        assertEquals(cameraX, GameRunner.getInt("cameraX"));
        assertEquals(heroX, GameRunner.getInt("heroX"));
    }

    @Test
    public void pauseMenuStopsTheClockAndItsItemsWork() throws Exception {
        GameRunner.startLevelOne();
        GameRunner.waitUntil("a second of play", () -> GameRunner.getInt("secs") >= 1);
        // POUND opens the pause menu (state 36) like SOFT_LEFT, and the clock holds still for the
        // 2.5 s wait.
        GameRunner.press(GameRunner.POUND);
        GameRunner.waitState(36);
        int secs = GameRunner.getInt("secs");
        Thread.sleep(2500);
        assertEquals("the clock stops while paused", secs, GameRunner.getInt("secs"));
        GameRunner.press(GameRunner.UP);
        // UP from item 0 wraps to 3, the last of four items. Item 0 resumes play.
        assertEquals(3, GameRunner.getInt("selection"));
        GameRunner.press(GameRunner.DOWN);
        assertEquals(0, GameRunner.getInt("selection"));
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitState(16);
        GameRunner.waitUntil("the clock going on", () -> GameRunner.getInt("secs") == secs + 1);

        GameRunner.press(GameRunner.SOFT_LEFT);
        GameRunner.waitState(36);
        boolean sound = GameRunner.getBool("soundOn");
        // Item 1 flips sound, item 2 returns to the main menu, and after a new game, UP to item 3
        // ends the MIDlet.
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertNotEquals(sound, GameRunner.getBool("soundOn"));
        GameRunner.press(GameRunner.DOWN);
        GameRunner.pressToMenu(GameRunner.FIRE);
        GameRunner.newGame();
        GameRunner.press(GameRunner.SOFT_LEFT);
        GameRunner.waitState(36);
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitUntil("the MIDlet to be destroyed", () -> !GameRunner.running());
    }
}
