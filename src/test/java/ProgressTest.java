/*
 * Drives the game through GameRunner's static helpers and checks its progress rules. A finished
 * level raises unlockedLevels, and a later start still reads it. The level menu wraps its
 * selection and refuses entry 1 while it is locked. Index 7 leads back to state 6, and losing
 * every life leads to state 35. Swapping the display to another screen during play holds the game
 * in state 1. Fields are read and written by name, and the tests mostly wait on conditions rather
 * than fixed delays.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class ProgressTest {
    static final int GROUND = 568;

    @Test
    public void aFinishedLevelIsSavedAndTheNextRunReadsIt() throws Exception {
        GameRunner.startLevelOne();
        assertEquals(0, GameRunner.getInt("unlockedLevels"));
        // waitUntil only passes once levelNo goes from 0 to 1, so this placement and the held LEFT
        // must carry the hero to the end of the first level.
        GameRunner.place(90, 248, 1);
        GameRunner.hold(GameRunner.LEFT, 600);
        GameRunner.waitUntil("level 2", () -> GameRunner.getInt("levelNo") == 1);
        assertEquals(1, GameRunner.getInt("unlockedLevels"));

        // start() begins a new run, so finding 1 here shows the unlock outlived the run that
        // earned it.
        GameRunner.start();
        GameRunner.waitState(4);
        assertEquals("the second run reads the save", 1, GameRunner.getInt("unlockedLevels"));
        GameRunner.pressToMenu(GameRunner.SOFT_LEFT);
        // Selecting entry 1 works only because the first half of the test unlocked it.
        GameRunner.selectLevel(1);
        assertEquals(1, GameRunner.getInt("levelNo"));
    }

    @Test
    public void levelSelectWrapsAndLocksTheLevelsNotYetReached() throws Exception {
        GameRunner.startToMenu();
        GameRunner.pick(1);
        GameRunner.waitState(13);
        // UP gives 7, then the first DOWN wraps 7 to 0 and the second gives 1.
        GameRunner.press(GameRunner.UP);
        assertEquals(7, GameRunner.getInt("selection"));
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(1, GameRunner.getInt("selection"));
        GameRunner.press(GameRunner.FIRE);
        // After 300 ms, FIRE on the locked entry must have left state at 13.
        Thread.sleep(300);
        assertEquals("level 2 is locked", 13, GameRunner.getInt("state"));
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.SOFT_LEFT);
        // Both 16 and 26 are accepted as the level being under way, here and in the lives test.
        GameRunner.waitUntil("level 1", () -> GameRunner.getInt("state") == 16 || GameRunner.getInt("state") == 26);
        assertEquals(0, GameRunner.getInt("levelNo"));
    }

    @Test
    public void afterTheEighthLevelTheMainMenuComesBack() throws Exception {
        GameRunner.startLevel(7);
        GameRunner.place(330, 312, 0);
        GameRunner.hold(GameRunner.RIGHT, 300);
        GameRunner.waitState(6);
    }

    /**
     * Returns once state leaves 16, so callers must already be in state 16, or it returns at once.
     */
    static void fallToDeath() throws Exception {
        GameRunner.place(260, 248, 0);
        GameRunner.hold(GameRunner.RIGHT, 400);
        GameRunner.waitUntil("the death", () -> GameRunner.getInt("state") != 16);
    }

    @Test
    public void losingEveryLifeAsksToContinue() throws Exception {
        GameRunner.startLevelOne();
        fallToDeath();
        GameRunner.waitUntil("the level again", () -> GameRunner.getInt("state") == 16 || GameRunner.getInt("state") == 26);
        // Each death costs one life, 2 and then 1, and health comes back as 100.
        assertEquals(2, GameRunner.getInt("lives"));
        assertEquals(100, GameRunner.getInt("health"));
        fallToDeath();
        GameRunner.waitUntil("the level again", () -> GameRunner.getInt("state") == 16 || GameRunner.getInt("state") == 26);
        assertEquals(1, GameRunner.getInt("lives"));
        fallToDeath();
        // The third death leads to state 35; FIRE there resumes play, while DOWN then FIRE ends in
        // state 6.
        GameRunner.waitState(35);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitUntil("the level again", () -> GameRunner.getInt("state") == 16 || GameRunner.getInt("state") == 26);
        fallToDeath();
        GameRunner.waitState(35);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitState(6);
    }

    @Test
    public void anInterruptionDuringPlayComesBackToThePauseMenu() throws Exception {
        GameRunner.startLevelOne();
        GameRunner.waitUntil("a second of play", () -> GameRunner.getInt("secs") >= 1);
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Object canvas = display.getCurrent();
        // Putting a Form in front of the canvas should move the game to state 1; secs is read
        // there so it can be checked later.
        display.setCurrent(new Form("call"));
        GameRunner.waitState(1);
        int secs = GameRunner.getInt("secs");
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        Thread.sleep(1500);
        // Bringing the canvas back does not resume play: the state is still 1 after 1.5 s.
        assertEquals(1, GameRunner.getInt("state"));
        GameRunner.press(GameRunner.KEY0 + 5);
        GameRunner.waitState(36);
        // After the key at KEY0 + 5 leads to state 36, secs must still equal the value read during
        // the interruption.
        assertEquals(secs, GameRunner.getInt("secs"));
    }
}
