// Stand-in for the Paper API: an active potion effect (type, ticks, amplifier).
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;
    private final boolean ambient, particles;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this(type, duration, amplifier, false, true); }
    /**
     * Paper rejects a null type with an IllegalArgumentException, but this stub accepts null.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this.type = type; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.particles = particles;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean hasParticles() { return particles; }
    @Override public String toString() { return type.getKey().getKey() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : ""); }
}
