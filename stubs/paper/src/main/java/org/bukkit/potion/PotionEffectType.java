// Stand-in for the Paper API: the kinds of potion effect.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public final class PotionEffectType implements Keyed {
    private static final List<PotionEffectType> ALL = new ArrayList<>();
    /**
     * Only these 24 types exist here, and Paper has more, so values() returns fewer.
     */
    public static final PotionEffectType SPEED = of("speed"), SLOWNESS = of("slowness"), HASTE = of("haste"),
        MINING_FATIGUE = of("mining_fatigue"), STRENGTH = of("strength"), INSTANT_HEALTH = of("instant_health"),
        INSTANT_DAMAGE = of("instant_damage"), JUMP_BOOST = of("jump_boost"), NAUSEA = of("nausea"),
        REGENERATION = of("regeneration"), RESISTANCE = of("resistance"), FIRE_RESISTANCE = of("fire_resistance"),
        WATER_BREATHING = of("water_breathing"), INVISIBILITY = of("invisibility"), BLINDNESS = of("blindness"),
        NIGHT_VISION = of("night_vision"), HUNGER = of("hunger"), WEAKNESS = of("weakness"), POISON = of("poison"),
        WITHER = of("wither"), ABSORPTION = of("absorption"), SATURATION = of("saturation"), GLOWING = of("glowing"),
        LEVITATION = of("levitation");

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) { this.key = key; }
    private static PotionEffectType of(String key) { PotionEffectType t = new PotionEffectType(NamespacedKey.minecraft(key)); ALL.add(t); return t; }

    public static PotionEffectType[] values() { return ALL.toArray(new PotionEffectType[0]); }
    @Override public NamespacedKey getKey() { return key; }
    /**
     * Returns the upper-cased key, such as SLOWNESS, where Paper returns legacy names for some
     * types, such as SLOW.
     */
    public String getName() { return key.getKey().toUpperCase(); }
    @Override public String toString() { return "PotionEffectType[" + key + "]"; }
}
