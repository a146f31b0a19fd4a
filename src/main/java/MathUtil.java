import java.util.Random;

final class MathUtil
{
    private static short[] sineTable = null;
    private static byte[] arcTable = null;
    private static Random random = new Random();
    private static int arcScale = 512;

    public static void loadTables()
    {
        byte[] tmp;

        Game.loadDataFile("/math", true);
        Game.setDataStream(tmp = Game.readFileBytes(0, false));
        sineTable = Game.readShorts();
        Game.closeStream();
        Game.setDataStream(tmp = Game.readFileBytes(1, false));
        arcTable = Game.readBytes();
        Game.closeStream();
        Game.setDataStream(tmp = Game.readFileBytes(2, false));
        Game.readBytes();
        Game.closeStream();
        Game.closeArchive();
    }

    /**
     * Angles use 4096 units per full turn. Any int is first wrapped into [0, 4096), so -1 becomes
     * 4095.
     */
    public static int sin(int i)
    {
        while(i < 0)
        {
            i += 4096;
        }
        while(i >= 4096)
        {
            i -= 4096;
        }
        int j = 1;
        // For the second half turn, sin(a + 2048) = -sin(a), so only [0, 2048) needs the table.
        if(i >= 2048)
        {
            j = -1;
            i -= 2048;
        }
        if(i >= 1024)
        {
            // Mirrors across a quarter turn, so i ends in [0, 1024] and sineTable needs 1025
            // entries.
            i = 2048 - i;
        }
        return j * sineTable[1024 - i];
    }

    /**
     * Cosine is read straight from sineTable, so the table is indexed by cosine order: entry 0 is
     * the peak.
     */
    public static int cos(int i)
    {
        while(i < 0)
        {
            i += 4096;
        }
        while(i >= 4096)
        {
            i -= 4096;
        }
        int j = 1;
        // cos(4096 - a) = cos(a), which folds the range to [0, 2048].
        if(i > 2048)
        {
            i = 4096 - i;
        }
        // cos(2048 - a) = -cos(a); for example i = 1500 reads entry 548 and negates it.
        if(i > 1024)
        {
            j = -1;
            i = 2048 - i;
        }
        return j * sineTable[i];
    }

    public static int angleOf(int i, int j)
    {
        // Angle of the vector (i, j), 4096 units per full turn.
        if(i == 0)
        {
            if(j >= 0)
            {
                return 1024;
            }
            else
            {
                return 3072;
            }
        }
        if(i > 0)
        {
            if(j >= 0)
            {
                if(i >= j)
                {
                    // The smaller component over the larger, scaled by arcScale, lies in [0, 512],
                    // so arcTable needs 513 entries. A table byte is doubled, so one octant spans
                    // up to 510 units.
                    int factor = j * arcScale / i;
                    return (arcTable[factor] & 0xFF) << 1;
                }
                int factor = i * arcScale / j;
                return 1024 - ((arcTable[factor] & 0xFF) << 1);
            }
            int flippedY = -j;
            if(i >= flippedY)
            {
                int factor = flippedY * arcScale / i;
                return 4096 - ((arcTable[factor] & 0xFF) << 1);
            }
            int factor = i * arcScale / flippedY;
            return 3072 + ((arcTable[factor] & 0xFF) << 1);
        }
        int absX = -i;
        if(j >= 0)
        {
            if(absX >= j)
            {
                int factor = j * arcScale / absX;
                return 2048 - ((arcTable[factor] & 0xFF) << 1);
            }
            int factor = absX * arcScale / j;
            return 1024 + ((arcTable[factor] & 0xFF) << 1);
        }
        int flippedY = -j;
        if(absX >= flippedY)
        {
            int factor = flippedY * arcScale / absX;
            return 2048 + ((arcTable[factor] & 0xFF) << 1);
        }
        int factor = absX * arcScale / flippedY;
        return 3072 - ((arcTable[factor] & 0xFF) << 1);
    }

    /**
     * k is scaled by 10 and then divided by 1024, so k = 100 gives about 98% of the way from i to
     * j.
     */
    static int lerp(int i, int j, int k)
    {
        return i + (((j - i) * (k * 10)) >> 10);
    }

    static int interpolate(int k1, int l1, int i2, int i3, int i4)
    {
        if(i2 == i4)
        {
            return i2;
        }
        if(k1 > l1)
        {
            int j2 = k1;
            k1 = l1;
            l1 = j2;
            i3 = i2 + (i4 - i3);
        }
        // The long cast makes only k1 a long; the product (l1 - k1) * (i3 - i2) is still computed
        // in int and can overflow.
        return (int)((long)k1 + (l1 - k1) * (i3 - i2) / (i4 - i2));
    }

    static int divideByFour(int i, int j, int k)
    {
        long l = i;
        return (int)(l >> 2);
    }

    /**
     * The remainder of a signed value can be negative, so it is mirrored. The result lies in
     * (-max, max) before the sign flip, and max must be nonzero.
     */
    public static int randomBelow(int max)
    {
        int rand;
        if((rand = random.nextInt() % max) < 0)
        {
            return -rand;
        }
        else
        {
            return rand;
        }
    }

    public static int randomRange(int min, int max)
    {
        // Random number between a minimum and maximum, both inclusive.
        if(max < min)
        {
            return randomRange(max, min);
        }

        // Masking the sign bit keeps the remainder non-negative. Arguments given in the wrong
        // order are swapped first.
        return (random.nextInt() & 0x7fffffff) % (max - min + 1) + min;
    }

    public static int rgb(int r, int g, int b)
    {
        // The red channel is always full.
        return (255 << 16) + (g << 8) + b;
    }

    public MathUtil()
    {
    }
}
