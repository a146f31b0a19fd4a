/*
 * Checks MathUtil's fixed-point trigonometry after loadTables has run. A full turn is 4096 units
 * and 4096 also stands for 1, so sin(1024) is 4096. sin and cos are checked at the quarter turns,
 * at 30 degrees in each quadrant within 2 units, and angleOf is checked in all eight octants and
 * on the axes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MathUtilTest {
    @BeforeClass
    public static void load() {
        MathUtil.loadTables();
    }

    @Test
    public void sineAndCosineAtTheQuarterPointsAndInEveryQuadrant() {
        // -1024 and 5120 check that angles wrap: they give the same values as 3072 and 1024.
        int[] angles = {0, 1024, 2048, 3072, -1024, 4096 + 1024};
        int[] sines = {0, 4096, 0, -4096, -4096, 4096};
        int[] cosines = {4096, 0, -4096, 0, 0, 0};
        for (int i = 0; i < angles.length; i++) {
            assertEquals(sines[i], MathUtil.sin(angles[i]));
            assertEquals(cosines[i], MathUtil.cos(angles[i]));
        }
        // 30 degrees and its mirrors in the four quadrants.
        int a = 4096 / 12;
        int[][] quadrant = {{a, 2048, 3547}, {2048 - a, 2048, -3547}, {2048 + a, -2048, -3547}, {4096 - a, -2048, 3547}};
        for (int[] q : quadrant) {
            assertEquals(q[1], MathUtil.sin(q[0]), 2);
            assertEquals(q[2], MathUtil.cos(q[0]), 2);
        }
    }

    @Test
    public void angleOfInAllEightOctants() {
        // Vectors of slope 1/2 and 2 around the circle; atan(1/2) is 302 units.
        int[][] cases = {
            {2, 1, 302}, {1, 2, 1024 - 302}, {-1, 2, 1024 + 302}, {-2, 1, 2048 - 302},
            {-2, -1, 2048 + 302}, {-1, -2, 3072 - 302}, {1, -2, 3072 + 302}, {2, -1, 4096 - 302}
        };
        for (int[] c : cases) {
            assertEquals(c[2], MathUtil.angleOf(c[0], c[1]), 2);
        }
        assertEquals(1024, MathUtil.angleOf(0, 5));
        assertEquals(3072, MathUtil.angleOf(0, -5));
        // A 45-degree vector is expected to give exactly 510, not 512.
        assertEquals(510, MathUtil.angleOf(5, 5));
    }
}
