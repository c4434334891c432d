import java.util.Random;

/**
 * Additional utility functions.
 */
public class Util
{
    private static Random rnd = new Random();

    /**
     * Returns a random integer from min (inclusive) up to max (exclusive).
     */
    public static int getRandomInt(int min, int max)
    {
        // Returning early avoids a modulo by zero.
        if (min == max)
            return min;
        // The unsigned shift clears the sign bit, so the remainder is never negative. For example,
        // min 0 and max 7 give 0 to 6.
        return min + (rnd.nextInt() >>> 1) % (max - min);
    }
}
