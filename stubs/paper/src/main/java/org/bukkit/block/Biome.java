// Stand-in for the Paper API: the biomes the plugin, its configs and its tests name.
package org.bukkit.block;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum Biome implements Keyed {
    PLAINS, FOREST, DESERT, TAIGA, SWAMP, OCEAN, SNOWY_PLAINS, NETHER_WASTES, THE_END;

    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
}
