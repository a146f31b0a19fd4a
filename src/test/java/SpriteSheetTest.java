import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {
    @BeforeClass
    public static void load() {
        Emulator.loadGame();
    }

    private static SpriteSheet raw(int resource) {
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadData(Game.readResource(resource, false), 0);
        return sheet;
    }

    @Test
    public void loadDataReadsTheShippedHitSheet() {
        SpriteSheet sheet = raw(5);
        assertEquals(3, sheet.frameCount);
        assertEquals(16, sheet.glyphWidths[2]);
        assertEquals(-8, sheet.getOffsetX(2, 0));
        assertEquals(2, sheet.getSeqLength(0));
        assertEquals(1, sheet.getGlyphId(0, 1));
    }

    @Test
    public void everyShippedCompressionDecodesToItsSolidColour() {
        // 25840 (font 0), 10225 (font 1), 22258 (hit sheet), 22018 (icons): each frame is one
        // opaque colour over its whole area.
        int[] resources = {0, 2, 5, 7};
        for (int r = 0; r < resources.length; r++) {
            SpriteSheet sheet = raw(resources[r]);
            int[] pixels = sheet.decodePixels(0);
            int area = (sheet.glyphWidths[0] & 0xFF) * (sheet.glyphHeights[0] & 0xFF);
            assertTrue((pixels[0] & 0xFF000000) == 0xFF000000);
            for (int p = 0; p < area; p++) {
                assertEquals(pixels[0], pixels[p]);
            }
        }
        assertEquals(0xFFF8FCF8, raw(0).decodePixels(0)[0]);
    }

    @Test
    public void measureStringWrapsAtSpacesAndMeasureLinesGivesWidths() {
        SpriteSheet font = Game.fonts[0];
        // Wide glyphs advance 6, narrow ones and the space 3.
        font.measureLines("ABCD");
        assertEquals(24, SpriteSheet.maxLineWidth);
        font.measureLines("AB\nil");
        assertEquals(12, SpriteSheet.maxLineWidth);
        assertEquals(8 + 3 + 8, SpriteSheet.lineY);
        short[] lines = font.measureString("AAAA BBBB CCCC", 40);
        assertEquals(3, lines[0]);
        assertEquals(5, lines[1]);
        assertEquals(14, lines[5]);
        assertEquals(24, lines[6]);
        assertEquals(1, font.measureString("AAAA BBBB", 100)[0]);
    }
}
