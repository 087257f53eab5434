/*
 * Checks level 1's combat through GameRunner. Each test reaches play and uses place to set the
 * hero at a chosen map point and facing. It then presses keys or waits while reading GameCanvas's
 * static fields and the walkers, flyers and runners arrays. Walker states are read with enemyState
 * type 1 and the same index as in walkers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1's walkers: 0 guards facing left at x 1060, 4 watches left at 2100, 5 watches right at 2148. */
public class FightingTest {
    static final int GROUND = 568;

    @Test
    public void fireAttacksWithItsSoundAndKnocksOutAGuard() throws Exception {
        GameRunner.start();
        GameRunner.waitState(4);
        // SOFT_RIGHT answers the sound prompt the other way from startToMenu's SOFT_LEFT. The
        // currentSound assert below needs the attack's sound to be recorded.
        GameRunner.pressToMenu(GameRunner.SOFT_RIGHT);
        GameRunner.newGame();
        // The hero stands 20 px left of guard 0 (x 1060) and faces right (0), toward it.
        GameRunner.place(1040, GROUND, 0);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(1, GameRunner.getInt("currentSound"));
        assertEquals(0, GameRunner.actor("walkers", 0, "hitPoints"));
        GameRunner.waitUntil("the guard gone", () -> GameRunner.enemyState(1, 0) == 19);
    }

    @Test
    public void aHitFromBehindKnocksOut() throws Exception {
        GameRunner.startLevelOne();
        // Facing right at 2128, the hero stands 20 px behind walker 5, which watches right from
        // 2148.
        GameRunner.place(2128, GROUND, 0);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(0, GameRunner.actor("walkers", 5, "hitPoints"));
        assertEquals(7, GameRunner.enemyState(1, 5));
    }

    @Test
    public void hiddenInTheTreeTheHeroIsNotSeenAndAFaceOnHitTakesFourPoints() throws Exception {
        GameRunner.startLevelOne();
        GameRunner.place(940, GROUND, 0);
        GameRunner.press(GameRunner.UP);
        assertTrue(GameRunner.getBool("inTree"));
        // Waits for walker 1's return leg (phase 1) to bring it to x 968 or less, within reach
        // below the tree. Its state 0 shows it has not noticed the hero.
        GameRunner.waitUntil("the patrol coming back under the tree",
                () -> GameRunner.actor("walkers", 1, "phase") == 1 && GameRunner.actor("walkers", 1, "offsetX") <= 968);
        assertEquals(0, GameRunner.enemyState(1, 1));
        GameRunner.press(GameRunner.FIRE);
        assertEquals(6, GameRunner.actor("walkers", 1, "hitPoints"));
        assertEquals(7, GameRunner.enemyState(1, 1));
    }

    @Test
    public void aWalkerSeesChasesAndStrikes() throws Exception {
        GameRunner.startLevelOne();
        // Walker 4 watches left from 2100, so the hero stands 70 px in front of it.
        GameRunner.place(2030, GROUND, 0);
        GameRunner.waitUntil("the watcher to chase", () -> GameRunner.enemyState(1, 4) == 3);
        assertTrue(GameRunner.getBool("alerted"));
        // A health of 70 is 30 below the 100 a new game starts with.
        GameRunner.waitUntil("the strike", () -> GameRunner.getInt("health") == 70);
    }

    @Test
    public void aBatSwoopsAndBites() throws Exception {
        GameRunner.startLevelOne();
        int bat = GameRunner.actor("flyers", 0, "offsetX");
        // The hero stands 30 px right of the bat's current x and faces left (1), toward it.
        GameRunner.place(bat + 30, GROUND, 1);
        GameRunner.waitUntil("the bite", () -> GameRunner.getInt("health") == 90);
    }

    @Test
    public void aRunnerStrikesAndPushes() throws Exception {
        // Level index 1 is the second level, whose floor puts the feet at y 408. The hero stands
        // 50 px left of runner 1, facing it, and the strike costs 35 of his 100 health.
        GameRunner.startLevel(1);
        int runner = GameRunner.actor("runners", 1, "offsetX");
        GameRunner.place(runner - 50, 408, 0);
        GameRunner.waitUntil("the strike", () -> GameRunner.getInt("health") == 65);
    }

    @Test
    public void breakingTheStonePansToTheExitAndBack() throws Exception {
        GameRunner.startLevelOne();
        GameRunner.place(1788, GROUND, 0);
        // With place's clamp on the 2400 px map, this reads 1788 - 120 = 1668. It is kept to check
        // the camera's return.
        int cameraX = GameRunner.getInt("cameraX");
        GameRunner.press(GameRunner.FIRE);
        // In state 24 the exit is open and the camera has panned to under 20, the map's left end.
        // Each waitState polls every 20 ms, so states 24, 30 and 16 must each last long enough to
        // be seen, in that order.
        GameRunner.waitState(24);
        assertTrue(GameRunner.getBool("exitOpen"));
        assertTrue(GameRunner.getInt("cameraX") < 20);
        GameRunner.waitState(30);
        GameRunner.waitState(16);
        // Back in play, the camera must sit within 5 px of where it was before the pan.
        assertTrue(Math.abs(GameRunner.getInt("cameraX") - cameraX) < 5);
    }
}
