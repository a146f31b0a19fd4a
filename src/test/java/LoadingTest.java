/*
 * Checks, after the shared one-time load, that all eight car types get usable stats and that the
 * effect, icon and overlay sprites, the sprite metrics and the string table are in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoadingTest {
    @BeforeClass
    public static void load() {
        Emulator.loadGame();
    }

    @Test
    public void everyCarTypeLoadsDrivableStats() {
        Game.gameMode = 0;
        Game.player = new RaceCar(0, 0, 0);
        // Types 0 to 7 are each built and passed through loadCarStats(true). Every one must report
        // a positive top speed, 13 track widths and more than 200 km/h.
        for (int type = 0; type < 8; type++) {
            RaceCar car = new RaceCar(0, type, 0);
            car.loadCarStats(true);
            assertTrue(car.topSpeed > 0);
            assertEquals(13, car.trackWidths.length);
            assertTrue(car.getTopSpeedKmh() > 200);
        }
    }

    @Test
    public void effectsAndSpritesAreLoaded() {
        assertNotNull(EffectManager.effectSprites.imageCache[0][8]);
        assertEquals(2, EffectManager.iconSprites.pageCount);
        assertNotNull(Game.overlaySprites);
        assertEquals(4, Game.spriteMetrics.length);
        assertEquals(8, Game.iconImageBase - Game.primaryImageBase);
        assertEquals("FINAL LAP", Game.getString(137));
    }
}
