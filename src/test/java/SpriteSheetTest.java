/*
 * Checks SpriteSheet against the shipped resources and against one hand-built byte array: how
 * loadData reads the data, pixel decoding, text measuring and wrapping, frame bounds, and drawing
 * to the static canvas. raw loads a resource into a fresh sheet that nothing else uses. The text
 * tests use the font already loaded in Game.fonts. measureLines reports through the static
 * maxLineWidth and lineY, so the tests read them right after each call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {
    @BeforeClass
    public static void load() {
        Emulator.loadGame();
    }

    private static SpriteSheet raw(int resource) {
        SpriteSheet sheet = new SpriteSheet();
        // The raw resource bytes are read from offset 0 into a new sheet.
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
            // Widths and heights are masked with 0xFF, so sizes above 127 are read as unsigned.
            int area = (sheet.glyphWidths[0] & 0xFF) * (sheet.glyphHeights[0] & 0xFF);
            // The first pixel must be fully opaque, and every pixel in the frame's area must equal
            // it.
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
        // Four wide glyphs of 6 give 24.
        assertEquals(24, SpriteSheet.maxLineWidth);
        font.measureLines("AB\nil");
        // "AB" is 12 and "il" is 6, so the wider line, 12, is kept.
        assertEquals(12, SpriteSheet.maxLineWidth);
        // lineY after two lines is an 8-pixel line, a 3-pixel gap and another 8.
        assertEquals(8 + 3 + 8, SpriteSheet.lineY);
        short[] lines = font.measureString("AAAA BBBB CCCC", 40);
        // At width 40 each 24-pixel word needs its own line, because a word, a space and the next
        // word come to 51. Element 0 is the line count 3, element 1 is 5, the index just past the
        // first space, and elements 5 and 6 hold 14 and 24, equal to the text length and one
        // word's width.
        assertEquals(3, lines[0]);
        assertEquals(5, lines[1]);
        assertEquals(14, lines[5]);
        assertEquals(24, lines[6]);
        assertEquals(1, font.measureString("AAAA BBBB", 100)[0]);
    }

    @Test
    public void framesAreMeasuredByTheirSequenceFrameAndPosition() {
        SpriteSheet sheet = raw(5);
        assertEquals(16, sheet.getFrameHeight(2, 0));
        assertEquals(12, sheet.getFrameHeight(1, 0));
        int[] box = new int[4];
        sheet.getBounds(box, 2, 100, 50, 0);
        // Frame 2 is 16 high, with offset -8 at (100, 50): left is 100 - 8 = 92 and bottom is 50 +
        // 8 = 58.
        assertEquals(92, box[0]);
        assertEquals(58, box[3]);
        sheet.getBoundsTransformed(box, 1, 0, 100, 50, 0);
        // The transformed frame 1 is 12 high, giving 100 - 6 = 94 and 50 + 6 = 56.
        assertEquals(94, box[0]);
        assertEquals(56, box[3]);
    }

    @Test
    public void animationsLongerThan127FramesKeepTheStartsOfTheNextOnes() {
        // No glyphs, frames or sequences; 201 animation frames, then lengths 200 and 1.
        byte[] data = new byte[10 + 2 + 201 * 5 + 2 + 2 + 4];
        // 201, and the length 200 below, do not fit a signed byte (they would read as -55 and
        // -56), so both must be read unsigned.
        data[10] = (byte) 201;
        // The byte at 12 + 200 must come back as the glyph of sequence 1's first frame, so
        // sequence 1 has to start at animation frame 200, after the 200 frames of sequence 0.
        data[12 + 200] = 7;
        int at = 12 + 201 * 5;
        data[at] = 2;
        data[at + 2] = (byte) 200;
        data[at + 3] = 1;
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadData(data, 0);
        assertEquals(200, sheet.getSeqLength(0));
        assertEquals(7, sheet.getGlyphId(1, 0));
    }

    @Test
    public void drawLinesWithMinusOneDrawsEveryLine() {
        Image image = Image.createImage(128, 40);
        SpriteSheet.canvas = image.getGraphics();
        // A black background means any non-black pixel counts as drawn.
        SpriteSheet.canvas.setColor(0);
        SpriteSheet.canvas.fillRect(0, 0, 128, 40);
        SpriteSheet font = Game.fonts[0];
        font.drawLines("AAAA BBBB", font.measureString("AAAA BBBB", 30), 0, 0, 0, -1, 0);
        // The second line starts 8 + 3 below the first.
        int[] row = new int[128];
        int lit = 0;
        // Rows from 11 down hold only the second line, so a lit pixel there shows that -1 drew
        // past the first line.
        for (int y = 11; y < 40; y++) {
            image.getRGB(row, 0, 128, 0, y, 128, 1);
            for (int x = 0; x < 128; x++) {
                lit += (row[x] & 0xFFFFFF) != 0 ? 1 : 0;
            }
        }
        assertTrue(lit > 0);
    }
}
