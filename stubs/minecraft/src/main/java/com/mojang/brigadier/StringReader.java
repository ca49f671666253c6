// Stand-in for Mojang's brigadier: a cursor over a command line, as the entity-selector argument reads it.
package com.mojang.brigadier;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }

    /** Reads up to (not past) the first of {@code stops}, a space or the end. */
    public String readUntil(String stops) {
        int start = cursor;
        while (canRead() && peek() != ' ' && stops.indexOf(peek()) < 0) skip();
        return string.substring(start, cursor);
    }
}
