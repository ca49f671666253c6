// Stand-in for the Paper API: legacy chat colour codes (only the one used).
package org.bukkit;

public enum ChatColor {
    RED('c');

    private final char code;
    ChatColor(char code) { this.code = code; }

    @Override public String toString() { return "\u00a7" + code; }
}
