// Stand-in for the Paper API: lookups of keyed game objects.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.potion.PotionEffectType;

public interface Registry<T extends Keyed> extends Iterable<T> {
    T get(NamespacedKey key);

    Registry<PotionEffectType> MOB_EFFECT = new SimpleRegistry<>(PotionEffectType.values());

    /** A fixed registry over the given values. */
    final class SimpleRegistry<T extends Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> byKey = new LinkedHashMap<>();
        public SimpleRegistry(T[] values) { for (T t : values) byKey.put(t.getKey(), t); }
        @Override public T get(NamespacedKey key) { return byKey.get(key); }
        @Override public Iterator<T> iterator() { return byKey.values().iterator(); }
    }
}
