/*
 * Holds two immutable strings, first and second, set once at construction.
 */
package app.update;

public final class NamePair {
    public final String first;
    public final String second;

    public NamePair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
