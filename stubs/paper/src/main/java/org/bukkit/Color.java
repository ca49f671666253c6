// Stand-in for the Paper API: an RGB colour.
package org.bukkit;

/**
 * Bukkit's Color also offers channel getters, alpha and more constants, which are absent here.
 */
public final class Color {
    public static final Color RED = new Color(0xFF0000);
    private final int rgb;

    private Color(int rgb) { this.rgb = rgb; }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(rgb);
    }
    public static Color fromRGB(int r, int g, int b) {
        if ((r | g | b) >> 8 != 0) throw new IllegalArgumentException("Colour component out of range: " + r + "," + g + "," + b);
        return new Color(r << 16 | g << 8 | b);
    }
    @Override public boolean equals(Object o) { return o instanceof Color c && c.rgb == rgb; }
    @Override public int hashCode() { return rgb; }
    @Override public String toString() { return "Color:[rgb0x" + Integer.toHexString(rgb).toUpperCase() + "]"; }
}
