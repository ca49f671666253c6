// Stand-in for the Paper API: a namespace:key identifier.
package org.bukkit;


public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private final String namespace, key;

    /**
     * Bukkit also requires namespace:key to be under 256 characters; this stub does not check the
     * length.
     */
    public NamespacedKey(String namespace, String key) {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+"))
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        this.namespace = namespace; this.key = key;
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    /** Parses "ns:key" or "key" (minecraft namespace); null when malformed. */
    public static NamespacedKey fromString(String s) {
        // Bukkit throws IllegalArgumentException for null or empty input; this stub returns null.
        if (s == null || s.isEmpty()) return null;
        int i = s.indexOf(':');
        try {
            return i < 0 ? minecraft(s) : new NamespacedKey(i == 0 ? MINECRAFT : s.substring(0, i), s.substring(i + 1));
        } catch (IllegalArgumentException e) { return null; }
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    public String asString() { return namespace + ":" + key; }
    @Override public boolean equals(Object o) { return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key); }
    @Override public int hashCode() { return asString().hashCode(); }
    @Override public String toString() { return asString(); }
}
