/*
 * Checks the hero's moves on level 1: walking, crawling, ladders, ledges, the tree, jumps, the
 * rope and falls. Each test puts his feet at a map point with place, holds keys for set times, and
 * reads his world position and movement flags. Positions come from worldX and worldY, which add
 * the camera offset to the hero's screen position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Level 1 (m10.o): ground top at y 560, so the hero's feet stand at 568. */
public class MovingTest {
    static final int GROUND = 568;

    @Before
    public void play() throws Exception {
        // Every test starts from a fresh game, since start() ends any running game before starting
        // it again.
        GameRunner.startLevelOne();
    }

    @Test
    public void walksAndTheCameraFollows() throws Exception {
        // At x 60, place clamps the camera to 0, so heroX is 60 and the camera must have moved on
        // its own by the end.
        GameRunner.place(60, GROUND, 0);
        GameRunner.hold(GameRunner.RIGHT, 1000);
        assertTrue(GameRunner.worldX() > 150);
        assertTrue(GameRunner.getInt("cameraX") > 0);
        assertEquals(GROUND, GameRunner.worldY());
        int x = GameRunner.worldX();
        GameRunner.hold(GameRunner.LEFT, 500);
        assertTrue(GameRunner.worldX() < x);
    }

    @Test
    public void crawlsUnderTheLowCeilingAndStandsBeyondIt() throws Exception {
        GameRunner.place(360, GROUND, 0);
        GameRunner.hold(GameRunner.RIGHT, 600);
        // The ceiling begins near x 384. A standing hero holding right for 600 ms stays short of
        // it, while a crouching one gets in between 390 and 496.
        assertTrue("a standing hero is stopped by the low ceiling", GameRunner.worldX() < 384);
        GameRunner.press(GameRunner.DOWN);
        assertTrue(GameRunner.getBool("crouching"));
        GameRunner.hold(GameRunner.RIGHT, 1500);
        int x = GameRunner.worldX();
        assertTrue(x > 390 && x < 496);
        GameRunner.press(GameRunner.UP);
        // UP under the ceiling leaves the hero crouching. Past x 510 there is room, and UP stands
        // him up.
        assertTrue("no room to stand under the ceiling", GameRunner.getBool("crouching"));
        GameRunner.hold(GameRunner.RIGHT, 3000);
        assertTrue(GameRunner.worldX() > 510);
        GameRunner.press(GameRunner.UP);
        assertFalse(GameRunner.getBool("crouching"));
    }

    @Test
    public void climbsTheLadderUpAndDown() throws Exception {
        GameRunner.place(228, GROUND, 0);
        GameRunner.press(GameRunner.UP);
        assertTrue(GameRunner.getBool("climbing"));
        // Climbs in 200 ms steps until climbing turns false at the top, where the feet stand at
        // 248. waitUntil's 20 s limit bounds the loop.
        GameRunner.waitUntil("the top of the ladder", () -> {
            GameRunner.hold(GameRunner.UP, 200);
            return !GameRunner.getBool("climbing");
        });
        assertEquals(248, GameRunner.worldY());
        GameRunner.press(GameRunner.DOWN);
        assertTrue(GameRunner.getBool("climbing"));
        GameRunner.waitUntil("the foot of the ladder", () -> {
            GameRunner.hold(GameRunner.DOWN, 200);
            return !GameRunner.getBool("climbing");
        });
        assertEquals(GROUND, GameRunner.worldY());
    }

    @Test
    public void climbsTheLowLedge() throws Exception {
        GameRunner.place(560, GROUND, 0);
        GameRunner.press(GameRunner.UP);
        // The low ledge is 40 px above the floor (568 - 528), and climbing it carries the hero
        // right to x 576 or more.
        GameRunner.waitUntil("the hero on the ledge", () -> GameRunner.worldY() == 528);
        assertTrue(GameRunner.worldX() >= 576);
    }

    @Test
    public void hangsFromTheHighLedgeThenPullsUpOrDrops() throws Exception {
        GameRunner.place(700, GROUND, 0);
        GameRunner.press(GameRunner.UP);
        // From x 700, UP hangs from the high ledge, and a second UP pulls up to 488, 80 px above
        // the floor. The second place puts him back on the floor for the drop with DOWN.
        assertTrue("hanging", GameRunner.getBool("hanging"));
        GameRunner.press(GameRunner.UP);
        GameRunner.waitUntil("the hero on top", () -> GameRunner.worldY() == 488);
        GameRunner.place(700, GROUND, 0);
        GameRunner.press(GameRunner.UP);
        assertTrue(GameRunner.getBool("hanging"));
        GameRunner.press(GameRunner.DOWN);
        GameRunner.waitUntil("the hero back on the ground", () -> GameRunner.worldY() == GROUND && !GameRunner.getBool("falling"));
        assertFalse(GameRunner.getBool("hanging"));
    }

    @Test
    public void hidesInTheTree() throws Exception {
        // UP at x 920 enters the tree and DOWN leaves it.
        GameRunner.place(920, GROUND, 0);
        GameRunner.press(GameRunner.UP);
        assertTrue(GameRunner.getBool("inTree"));
        GameRunner.press(GameRunner.DOWN);
        assertFalse(GameRunner.getBool("inTree"));
    }

    @Test
    public void jumpsAcrossOpenGround() throws Exception {
        GameRunner.place(60, GROUND, 0);
        // A jump from x 60 must land back on the floor beyond x 130.
        GameRunner.press(GameRunner.UP);
        GameRunner.waitUntil("the landing", () -> !GameRunner.getBool("jumping"));
        assertEquals(GROUND, GameRunner.worldY());
        assertTrue(GameRunner.worldX() > 130);
    }

    @Test
    public void grabsTheRopeWhenWalkingOffTheLedgeAndClimbsDown() throws Exception {
        // The feet at 248 stand on the upper floor, and facing left (1) the hero walks off its
        // edge onto the rope.
        GameRunner.place(200, 248, 1);
        GameRunner.hold(GameRunner.LEFT, 600);
        GameRunner.waitUntil("the hero on the rope", () -> GameRunner.getBool("onRope"));
        int y = GameRunner.worldY();
        GameRunner.press(GameRunner.DOWN);
        assertTrue(GameRunner.worldY() > y);
    }

    @Test
    public void aFallDeeperThan180PixelsCosts100Health() throws Exception {
        // Walking right off the upper floor at 248 drops the hero 320 px to 568, deeper than 180,
        // which takes all 100 health. The wait also ends if the state leaves play (16).
        GameRunner.place(260, 248, 0);
        GameRunner.hold(GameRunner.RIGHT, 400);
        GameRunner.waitUntil("the landing", () -> GameRunner.worldY() == GROUND || GameRunner.getInt("state") != 16);
        assertEquals(0, GameRunner.getInt("health"));
    }

    @Test
    public void aJumpToTheRightSlidesOnlyWhileThereIsFloorAhead() throws Exception {
        // Jumping right from the ledge top at (590, 528) lands on the floor at exactly x 694.
        GameRunner.place(590, 528, 0);
        GameRunner.press(GameRunner.UP);
        GameRunner.waitUntil("the landing below the ledge", () -> GameRunner.worldY() == GROUND && !GameRunner.getBool("falling"));
        assertEquals(694, GameRunner.worldX());
    }

    @Test
    public void aJumpOffTheMapsRightEndFallsOffTheMap() throws Exception {
        // place clamps the camera to 2260 - 120 = 2140. The game then moves it to 2160, the right
        // edge of the 2400 px map less the 240 px screen.
        GameRunner.place(2260, GROUND, 0);
        GameRunner.waitUntil("the camera at the map's right edge", () -> GameRunner.getInt("cameraX") == 2160);
        // UP stays down, so the hero keeps jumping until the fall off the map empties his health
        // or 20 s pass.
        GameRunner.keyDown(GameRunner.UP);
        // The jump's end pushes the hero 20 px on; a frame later the camera is clamped anyway, so
        // it is read every millisecond.
        int maxCameraX = 0;
        long end = System.currentTimeMillis() + 20000;
        while (GameRunner.getInt("health") != 0 && System.currentTimeMillis() < end) {
            maxCameraX = Math.max(maxCameraX, GameRunner.getInt("cameraX"));
            Thread.sleep(1);
        }
        GameRunner.keyUp(GameRunner.UP);
        assertEquals("the fall off the map", 0, GameRunner.getInt("health"));
        assertEquals("the camera stays within the map", 2160, maxCameraX);
    }
}
