/*
 * Subtracts one from a value, throwing NullPointerException when it is zero.
 */
package pattern;

public final class IndexUtil {

    public static int decrement(int value) {
        if (value == 0) {
            throw new NullPointerException();
        }
        return value - 1;
    }
}
