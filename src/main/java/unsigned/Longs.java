/*
 * Signed three-way comparison of two longs, returning -1, 0 or 1.
 */
package unsigned;

public abstract class Longs {
    public static int compare(long left, long right) {
        return left < right ? -1 : left > right ? 1 : 0;
    }
}
