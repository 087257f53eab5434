/*
 * Checks the moving parts of levels 5, 3, 4 and 6: rising water, a lift, a sliding platform and
 * tiles that switch on and off. Each test first waits for a field, an actor offset or a tile to
 * reach a known value, so the hero meets the moving part at a known phase. It then checks world
 * position, health or the drawn pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WaterAndPlatformsTest {
    @Test
    public void waterRisesOnLevelSixAndDrainsHealthBelowItsSurface() throws Exception {
        GameRunner.startLevel(5);
        assertTrue(GameRunner.getBool("hasWater"));
        GameRunner.waitUntil("the water to rise", () -> GameRunner.getInt("waterLevel") >= 4);
        assertEquals(100, GameRunner.getInt("health"));
        // With waterTicks forced to 340, the hero is expected to end up under water soon after.
        GameRunner.set("waterTicks", 340);
        GameRunner.waitUntil("the hero under water", () -> GameRunner.getBool("underwater"));
        GameRunner.waitUntil("health draining", () -> GameRunner.getInt("health") < 90);
        // The pixel at 120, 290 must be 0x143CC8 once water covers it.
        assertEquals("the waves drawn", 0x143CC8, GameRunner.pixel(120, 290));
        GameRunner.place(120, 768, 0);
        int health = GameRunner.getInt("health");
        Thread.sleep(300);
        assertFalse(GameRunner.getBool("underwater"));
        // At y 768 the hero is out of the water, and health does not drop from the value just
        // read.
        assertEquals(health, GameRunner.getInt("health"));
    }

    @Test
    public void aLiftCarriesTheHeroUpAndWaitsAtTheTop() throws Exception {
        GameRunner.startLevel(3);
        GameRunner.waitUntil("the lift at the bottom", () -> GameRunner.actor("portalSprites", 0, "offsetY") == 604);
        // The hero stays 4 below the lift's offsetY as it rises 160: 608 when the lift is at 604,
        // 448 when it is at 444.
        GameRunner.place(300, 608, 0);
        GameRunner.waitUntil("the lift at the top", () -> GameRunner.actor("portalSprites", 0, "offsetY") == 444);
        assertTrue(GameRunner.getBool("onPortal"));
        assertEquals(0, GameRunner.getInt("portalIndex"));
        assertEquals(448, GameRunner.worldY());
        GameRunner.hold(GameRunner.RIGHT, 600);
        assertTrue(GameRunner.worldX() > 340);
        // Walking right must pass x 340 while y stays 448, so the upper floor has to meet the
        // lift's top.
        assertEquals("off onto the upper floor", 448, GameRunner.worldY());
    }

    @Test
    public void aPlatformCarriesTheHeroAcrossThePit() throws Exception {
        GameRunner.startLevel(4);
        GameRunner.waitUntil("the platform at the left", () -> GameRunner.actor("portalSprites", 2, "offsetX") == 524);
        GameRunner.place(524, 448, 0);
        GameRunner.waitUntil("the platform at the right", () -> GameRunner.actor("portalSprites", 2, "offsetX") == 764);
        // Placed on the platform at its left end, 524, the hero rides the 240 to 764 with y kept
        // at 448.
        assertEquals(764, GameRunner.worldX());
        assertEquals(448, GameRunner.worldY());
    }

    @Test
    public void signsTurnTheirAreaIntoFloorAndBack() throws Exception {
        GameRunner.startLevel(6);
        // Waiting through 5, 0 and 5 starts the walk just after the tiles return.
        GameRunner.waitUntil("the signs as floor", () -> ((byte[][]) GameRunner.get("tileGrid"))[30][55] == 5);
        GameRunner.waitUntil("the signs gone", () -> ((byte[][]) GameRunner.get("tileGrid"))[30][55] == 0);
        GameRunner.waitUntil("the signs back", () -> ((byte[][]) GameRunner.get("tileGrid"))[30][55] == 5);
        GameRunner.place(190, 448, 0);
        GameRunner.hold(GameRunner.RIGHT, 2000);
        // The test relies on the sign tiles staying floor while the hero walks past x 440 at y
        // 448.
        assertTrue(GameRunner.worldX() > 440);
        assertEquals(448, GameRunner.worldY());
    }
}
