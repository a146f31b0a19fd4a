/*
 * Fixed-point trigonometry and random helpers. Angles use 4096 units per turn. sin and cos reduce
 * the angle by symmetry and read sineTable, and angleOf picks an octant and reads arcTable, so
 * loadTables must run before any of them. The random helpers share one Random.
 */
import java.util.Random;

final class MathUtil
{
    private static short[] sineTable = null;
    private static byte[] arcTable = null;
    private static Random random = new Random();
    private static int arcScale = 512;

    public static void loadTables()
    {
        // Entries 0, 1 and 2 of the /math archive are read in that order, each between
        // setDataStream and closeStream; entry 2 is read and discarded.
        Game.loadDataFile("/math", true);
        Game.setDataStream(Game.readFileBytes(0, false));
        sineTable = Game.readShorts();
        Game.closeStream();
        Game.setDataStream(Game.readFileBytes(1, false));
        arcTable = Game.readBytes();
        Game.closeStream();
        Game.setDataStream(Game.readFileBytes(2, false));
        Game.readBytes();
        Game.closeStream();
        Game.closeArchive();
    }

    public static int sin(int angle)
    {
        // Brings angle into [0, 4096) however many turns it is off.
        while(angle < 0)
        {
            angle += 4096;
        }
        while(angle >= 4096)
        {
            angle -= 4096;
        }
        int sign = 1;
        if(angle >= 2048)
        {
            // sin(a + 2048) = -sin(a).
            sign = -1;
            angle -= 2048;
        }
        if(angle >= 1024)
        {
            // Mirrors across a quarter turn, so angle ends in [0, 1024] and sineTable needs 1025
            // entries.
            angle = 2048 - angle;
        }
        // Entry i holds the sine of 1024 - i, so angle 0 reads entry 1024; sin(3000) becomes -1
        // times entry 72.
        return sign * sineTable[1024 - angle];
    }

    public static int cos(int angle)
    {
        while(angle < 0)
        {
            angle += 4096;
        }
        while(angle >= 4096)
        {
            angle -= 4096;
        }
        int sign = 1;
        if(angle > 2048)
        {
            // cos(4096 - a) = cos(a); 3000 becomes 1096, and the step below then gives -1 times
            // entry 952.
            angle = 4096 - angle;
        }
        // cos(2048 - a) = -cos(a); for example angle = 1500 reads entry 548 and negates it.
        if(angle > 1024)
        {
            sign = -1;
            angle = 2048 - angle;
        }
        return sign * sineTable[angle];
    }

    public static int angleOf(int x, int y)
    {
        // Angle of the vector (x, y), 4096 units per full turn.
        if(x == 0)
        {
            // Vertical vectors: a non-negative y gives 1024 and a negative y gives 3072, so (0, 0)
            // also gives 1024.
            if(y >= 0)
            {
                return 1024;
            }
            else
            {
                return 3072;
            }
        }
        if(x > 0)
        {
            if(y >= 0)
            {
                // In each octant the smaller component over the larger, times 512, indexes
                // arcTable, so indices run from 0 to 512. Bytes are read unsigned and doubled;
                // (10, 5) reads index 256 and returns twice that entry.
                if(x >= y)
                {
                    int factor = y * arcScale / x;
                    return (arcTable[factor] & 0xFF) << 1;
                }
                // Above the diagonal the table angle is measured back from 1024; (5, 10) gives
                // 1024 minus twice entry 256.
                int factor = x * arcScale / y;
                return 1024 - ((arcTable[factor] & 0xFF) << 1);
            }
            int flippedY = -y;
            if(x >= flippedY)
            {
                int factor = flippedY * arcScale / x;
                return 4096 - ((arcTable[factor] & 0xFF) << 1);
            }
            int factor = x * arcScale / flippedY;
            return 3072 + ((arcTable[factor] & 0xFF) << 1);
        }
        int absX = -x;
        if(y >= 0)
        {
            if(absX >= y)
            {
                int factor = y * arcScale / absX;
                return 2048 - ((arcTable[factor] & 0xFF) << 1);
            }
            int factor = absX * arcScale / y;
            return 1024 + ((arcTable[factor] & 0xFF) << 1);
        }
        int flippedY = -y;
        if(absX >= flippedY)
        {
            int factor = flippedY * arcScale / absX;
            return 2048 + ((arcTable[factor] & 0xFF) << 1);
        }
        int factor = absX * arcScale / flippedY;
        return 3072 - ((arcTable[factor] & 0xFF) << 1);
    }

    /**
     * rate is scaled by 10 and then divided by 1024, so rate = 100 gives about 98% of the way to
     * to.
     */
    static int lerp(int from, int to, int rate)
    {
        // lerp(0, 100, 50) gives 50000 >> 10 = 48.
        return from + (((to - from) * (rate * 10)) >> 10);
    }

    static int interpolate(int from, int to, int start, int at, int end)
    {
        // Keeps the division below from seeing a zero span.
        if(start == end)
        {
            return start;
        }
        if(from > to)
        {
            // Swapping the ends and mirroring at gives the same line: from 10 to 0 over 0..10 at 2
            // becomes 0 to 10 at 8, which gives 8 either way.
            int swap = from;
            from = to;
            to = swap;
            at = start + (end - at);
        }
        // The product (to - from) * (at - start) is computed in int and can overflow.
        return from + (to - from) * (at - start) / (end - start);
    }

    static int divideByFour(int value, int j, int k)
    {
        // The arithmetic shift rounds down, so -5 gives -2.
        return value >> 2;
    }

    public static int randomBelow(int max)
    {
        int rand;
        // Java's % keeps the dividend's sign, so a negative remainder is negated; nextInt -7 with
        // max 5 gives 2, and results run from 0 to max - 1.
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

        // Clearing the sign bit keeps the remainder non-negative; min 5 and max 7 give a span of 3
        // and results from 5 to 7.
        return (random.nextInt() & 0x7fffffff) % (max - min + 1) + min;
    }

    public static int rgb(int r, int g, int b)
    {
        // The red channel is always full.
        return (255 << 16) + (g << 8) + b;
    }
}
