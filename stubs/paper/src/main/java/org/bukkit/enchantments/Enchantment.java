// Stand-in for the Paper API: item enchantments (looked up by key).
package org.bukkit.enchantments;

import java.util.Arrays;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Enchantment implements Keyed {
    PROTECTION, SHARPNESS, EFFICIENCY, UNBREAKING, MENDING;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase()); }
    public static Enchantment getByKey(NamespacedKey key) { return Arrays.stream(values()).filter(e -> e.getKey().equals(key)).findFirst().orElse(null); }
}
