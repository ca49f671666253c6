// Stand-in for the Paper API: the typed keys of a persistent data container.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    Class<C> getComplexType();

    PersistentDataType<String, String> STRING = new Primitive<>(String.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);

    /** A type stored as itself. */
    record Primitive<T>(Class<T> type) implements PersistentDataType<T, T> {
        public Class<T> getComplexType() { return type; }
    }
}
