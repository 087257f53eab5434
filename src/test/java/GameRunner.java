import java.lang.reflect.Field;

import java.awt.image.BufferedImage;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs uMIDlet in MicroEmulator headless, as the start command runs the jar, presses keys through
 * the host's display and reads GameCanvas's static fields through the MIDlet's class loader.
 */
public final class GameRunner {
    /**
     * Negative codes are the device's soft and arrow keys. STAR, POUND and KEY0 are the character
     * codes of '*', '#' and '0'.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static final int STAR = 42, POUND = 35, KEY0 = 48;

    private GameRunner() {
    }

    /**
     * Starts the MIDlet on the built classes and resources with a memory record store. A later
     * call ends the running game first and starts it again in the same emulator, on the same
     * record store.
     */
    public static void start() throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            // A 240 by 320 screen. place centres the camera on those sizes, and pixel reads from
            // this screen.
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", "target/classes", "uMIDlet"});
        } else {
            if (running()) {
                set("exitRequested", true);
                waitUntil("the game to end", () -> !running());
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitUntil("the MIDlet to start", GameRunner::running);
    }

    /** Starts the game and answers the sound prompt with no, which gives the main menu. */
    public static void startToMenu() throws Exception {
        start();
        waitState(4);
        pressToMenu(SOFT_LEFT);
    }

    /**
     * Presses the key that leads to the main menu and waits until the menu has begun a frame after
     * its first: that one loads the menu and its music and clears the keys, so a key pressed during
     * it is lost. The states that lead there leave timer alone, and the menu counts it from 0.
     */
    public static void pressToMenu(int key) throws Exception {
        int before = getInt("timer");
        press(key);
        // The check timer != before stops a count left over from before the press from passing as
        // the menu's own.
        waitUntil("the main menu's second frame", () -> getInt("state") == 6 && getInt("timer") >= 2 && getInt("timer") != before);
    }

    /** Steps the main menu to the item and picks it with fire. */
    public static void pick(int item) throws Exception {
        // The menu wraps at both ends, so stepping right reaches any item in range.
        while (getInt("selection") != item) {
            press(RIGHT);
        }
        press(FIRE);
    }

    /** Starts a new game and plays past the story pages and level 1's opening message. */
    public static void startLevelOne() throws Exception {
        startToMenu();
        newGame();
    }

    /** Picks the menu's first item and plays past the story pages and level 1's opening message. */
    public static void newGame() throws Exception {
        pick(0);
        waitState(12);
        // One fire per story page. State 12 lasts until the last page is passed.
        while (getInt("state") == 12) {
            press(FIRE);
        }
        toPlay();
    }

    /** Waits for play, reading past any message box, the level's opening message included. */
    public static void toPlay() throws Exception {
        waitUntil("play", () -> {
            if (getInt("state") == 26) {
                // Fire is pressed on each poll, so a row of message boxes is read through.
                press(FIRE);
            }
            return getInt("state") == 16 && ((int[]) get("mapEvents"))[0] == 0;
        });
    }

    /**
     * Puts the hero's feet at a point of the map through the pause menu, so that no frame runs
     * while the camera and the hero are moved.
     */
    public static void place(int worldX, int worldY, int facing) throws Exception {
        toPlay();
        press(SOFT_LEFT);
        waitState(36);
        // Centres the hero across 240 px and puts his feet at y 248 of 320, clamped to the map.
        // For example, worldX 60 gives cameraX 0 and heroX 60, and worldX 2260 on a 2400 px map
        // gives cameraX 2140 and heroX 120.
        int cameraX = Math.max(0, Math.min(worldX - 120, getInt("mapWidth") - 240));
        int cameraY = Math.max(0, Math.min(worldY - 248, getInt("mapHeight") - 320));
        set("cameraX", cameraX);
        set("cameraY", cameraY);
        set("heroX", worldX - cameraX);
        set("heroY", worldY - cameraY);
        set("facing", facing);
        Object hero = get("hero");
        // The sprite's animation follows the new facing, which is passed as the animation index.
        hero.getClass().getMethod("setAnimation", int.class).invoke(hero, facing);
        // Fire resumes play from the pause menu.
        press(FIRE);
        waitState(16);
    }

    /** A field of an Actor in one of GameCanvas's arrays, such as walkers. */
    public static int actor(String array, int index, String field) throws Exception {
        Object actor = ((Object[]) get(array))[index];
        // Actor fields are read with getField, so they must be public.
        return actor.getClass().getField(field).getInt(actor);
    }

    public static int enemyState(int type, int index) throws Exception {
        // Indexed first by enemy type, then by the enemy's index in its array.
        return ((int[][]) get("enemyState"))[type][index];
    }

    public static int worldX() throws Exception {
        // heroX and heroY are screen positions, and the camera adds the map offset.
        return getInt("cameraX") + getInt("heroX");
    }

    public static int worldY() throws Exception {
        return getInt("cameraY") + getInt("heroY");
    }

    /** The colour of a pixel on the emulator's screen, as 0xRRGGBB. */
    public static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // Drops the alpha byte.
        return ((BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** Starts the game with the levels up to levelNo unlocked, and starts that level from level select. */
    public static void startLevel(int levelNo) throws Exception {
        startToMenu();
        set("unlockedLevels", levelNo);
        selectLevel(levelNo);
    }

    /** Goes from play to the main menu through the pause menu, then starts a level from level select. */
    public static void selectLevel(int levelNo) throws Exception {
        if (getInt("state") != 6) {
            press(SOFT_LEFT);
            waitState(36);
            // Two downs from the first pause item reach the main menu item.
            press(DOWN);
            press(DOWN);
            pressToMenu(FIRE);
        }
        pick(1);
        waitState(13);
        while (getInt("selection") != levelNo) {
            press(DOWN);
        }
        press(FIRE);
        // levelNo counts from 0.
        waitUntil("level " + (levelNo + 1), () -> getInt("state") == 16 && getInt("levelNo") == levelNo);
        toPlay();
    }

    public static boolean running() {
        // Only the game's own class counts, so no other MIDlet in the emulator is taken for it.
        return midlet() != null && "uMIDlet".equals(midlet().getClass().getName());
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    private static Field field(String name) throws Exception {
        // GameCanvas is loaded through the MIDlet's class loader, where the game's classes live.
        // setAccessible opens its private static fields.
        Field field = midlet().getClass().getClassLoader().loadClass("GameCanvas").getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    public static int getInt(String name) throws Exception {
        // Reading through Number lets byte, short and int fields be read alike.
        return ((Number) get(name)).intValue();
    }

    public static boolean getBool(String name) throws Exception {
        return (Boolean) get(name);
    }

    public static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /** Holds the key down over a few 50 ms frames, then lets it go. */
    public static void press(int key) throws Exception {
        // 150 ms covers three 50 ms frames.
        hold(key, 150);
    }

    public static void hold(int key, long millis) throws Exception {
        keyDown(key);
        Thread.sleep(millis);
        keyUp(key);
        // Gives the game a few frames to act on the release before the caller reads its fields.
        Thread.sleep(120);
    }

    /** Puts a key down and returns at once, for a key held while the test goes on; keyUp lets it go. */
    public static void keyDown(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public static void keyUp(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    public static void waitState(int state) throws Exception {
        waitUntil("state " + state, () -> getInt("state") == state);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitUntil(String what, Condition condition) throws Exception {
        // Each wait gives up after 20 s, polling every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // The state is read only while the game runs, since field needs a current MIDlet.
                throw new AssertionError("timed out waiting for " + what + (running() ? " (state " + getInt("state") + ")" : ""));
            }
            Thread.sleep(20);
        }
    }
}
