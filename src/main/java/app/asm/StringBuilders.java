/*
 * Creates a StringBuilder already holding the given prefix, ready for more appends.
 */
package app.asm;

public final class StringBuilders {
    public static StringBuilder newStringBuilder(String prefix) {
        return new StringBuilder().append(prefix);
    }
}
