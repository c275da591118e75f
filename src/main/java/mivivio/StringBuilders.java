/*
 * Returns a new StringBuilder holding the given text; null appends "null".
 */
package mivivio;

public final class StringBuilders {
    public static StringBuilder create(String string) {
        return new StringBuilder().append(string);
    }
}
