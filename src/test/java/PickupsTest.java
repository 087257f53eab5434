/*
 * Checks pickups and map objects: level 1's gem, key, door and book, a message object on level 2,
 * and the book and closing tree on later levels. Each test sets the hero near the object with
 * place, walks into it, and reads the resulting message section, counters or level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupsTest {
    static final int GROUND = 568;

    @Test
    public void gemsGiveALifeAndTheKeyOpensTheDoor() throws Exception {
        GameRunner.startLevelOne();
        GameRunner.place(1690, GROUND, 0);
        // Walking right from 1690 reaches the locked door, whose message is section 8. Once the
        // message is closed, the hero stands short of x 1716.
        GameRunner.hold(GameRunner.RIGHT, 400);
        GameRunner.waitState(26);
        assertEquals("the door needs the key", 8, GameRunner.getInt("messageSection"));
        GameRunner.toPlay();
        assertTrue(GameRunner.worldX() < 1716);

        GameRunner.place(1470, GROUND, 0);
        // From 1470 the walk right picks up the gem and the key before the door, so the door lets
        // him past x 1740. The gem raises lives from 3 to 4.
        GameRunner.waitUntil("the door passed", () -> {
            GameRunner.hold(GameRunner.RIGHT, 300);
            return GameRunner.worldX() > 1740;
        });
        assertEquals(4, GameRunner.getInt("lives"));
        assertEquals(1, GameRunner.getInt("gemCount"));
        assertTrue(GameRunner.getBool("hasKey"));
        assertFalse("the door used up the key icon", GameRunner.getBool("keyShown"));
    }

    @Test
    public void messageObjectsShowTheirTextOnce() throws Exception {
        GameRunner.startToMenu();
        // Unlocking 1 makes level select offer the second level, reached with a single DOWN.
        GameRunner.set("unlockedLevels", 1);
        GameRunner.pick(1);
        GameRunner.waitState(13);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitState(26);
        assertEquals("level 2's opening message", 13, GameRunner.getInt("messageSection"));
        GameRunner.toPlay();
        // Walking right from x 140 on the second level's floor (feet at 408) reaches the object
        // that shows section 15.
        GameRunner.place(140, 408, 0);
        GameRunner.hold(GameRunner.RIGHT, 300);
        GameRunner.waitState(26);
        assertEquals(15, GameRunner.getInt("messageSection"));
        GameRunner.press(GameRunner.UP);
        assertEquals("up from the first page wraps", GameRunner.getInt("pageCount") - 1, GameRunner.getInt("scroll"));
        GameRunner.toPlay();
        // Once its message is read, the object's state reads 19. Walking right again over the same
        // spot opens no message and play stays in state 16.
        assertEquals(19, GameRunner.enemyState(7, 0));
        GameRunner.hold(GameRunner.RIGHT, 300);
        assertEquals(16, GameRunner.getInt("state"));
    }

    @Test
    public void theBookEndsTheLevel() throws Exception {
        GameRunner.startLevelOne();
        // At (90, 248) facing left, the walk left reaches level 1's book, which moves play to
        // level index 1.
        GameRunner.place(90, 248, 1);
        GameRunner.hold(GameRunner.LEFT, 600);
        GameRunner.waitUntil("level 2", () -> GameRunner.getInt("levelNo") == 1);
    }

    @Test
    public void theMirroredBookIsDrawnWhileTheViewScrolls() throws Exception {
        GameRunner.startLevel(4);
        // place sets the camera to 900 - 120 = 780, so holding LEFT scrolls the view below 720.
        GameRunner.place(900, 448, 1);
        GameRunner.keyDown(GameRunner.LEFT);
        GameRunner.waitUntil("the view to scroll", () -> GameRunner.getInt("cameraX") < 720);
        // paused while the view scrolls, the screen keeps the last frame of play
        GameRunner.keyDown(GameRunner.SOFT_LEFT);
        GameRunner.waitState(36);
        GameRunner.keyUp(GameRunner.SOFT_LEFT);
        GameRunner.keyUp(GameRunner.LEFT);
        int cameraX = GameRunner.getInt("cameraX");
        // With the camera between 672 and 720, the screen x 912 - cameraX falls between 193 and
        // 239. Map x 912 lies inside the book's span.
        assertTrue(cameraX < 720 && cameraX > 672);
        // the book (948, 420) covers x 908 to 947 and y 388 to 437 of the map
        assertEquals("the book on the screen", 0xFAFAE6, GameRunner.pixel(912 - cameraX, 232));
    }

    @Test
    public void theTreeShowsTheClosingMessageThenEndsTheLevel() throws Exception {
        GameRunner.startLevel(6);
        GameRunner.place(520, 448, 0);
        GameRunner.hold(GameRunner.RIGHT, 300);
        GameRunner.waitState(26);
        assertEquals(21, GameRunner.getInt("messageSection"));
        // Keeps pressing FIRE through the message's pages until state 34, where levelDone is set.
        GameRunner.waitUntil("the level's end", () -> {
            GameRunner.press(GameRunner.FIRE);
            return GameRunner.getInt("state") == 34;
        });
        assertTrue(GameRunner.getBool("levelDone"));
    }
}
