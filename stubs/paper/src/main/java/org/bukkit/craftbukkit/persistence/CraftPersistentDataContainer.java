// Stand-in for the Paper server: an in-memory persistent data container.
package org.bukkit.craftbukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class CraftPersistentDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (!type.getComplexType().isInstance(value)) throw new IllegalArgumentException("Not a " + type.getComplexType().getSimpleName() + ": " + value);
        // The complex value is stored as given, whereas Paper stores type.toPrimitive(value) and
        // rebuilds it with fromPrimitive on get. Here, get and has therefore match by complex
        // type, so a value set as BOOLEAN reads back as BYTE only on Paper.
        values.put(key, value);
    }
    @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getComplexType().isInstance(v)) throw new IllegalArgumentException("The value at " + key + " is not a " + type.getComplexType().getSimpleName());
        return type.getComplexType().cast(v);
    }
    @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) { return type.getComplexType().isInstance(values.get(key)); }
    @Override public boolean has(NamespacedKey key) { return values.containsKey(key); }
    @Override public void remove(NamespacedKey key) { values.remove(key); }
    @Override public boolean isEmpty() { return values.isEmpty(); }

    /** A deep-enough copy: the stored values are immutable. */
    public CraftPersistentDataContainer copy() { CraftPersistentDataContainer c = new CraftPersistentDataContainer(); c.values.putAll(values); return c; }
    public Map<NamespacedKey, Object> raw() { return values; }
    @Override public boolean equals(Object o) { return o instanceof CraftPersistentDataContainer c && c.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}
