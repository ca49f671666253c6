// Stand-in for the Minecraft server's Mth math helpers.
package net.minecraft.util;

public final class Mth {
    public static final float RAD_TO_DEG = (float) (180.0 / Math.PI);

    /** Wraps an angle into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360f;
        if (wrapped >= 180f) wrapped -= 360f;
        if (wrapped < -180f) wrapped += 360f;
        return wrapped;
    }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }
}
