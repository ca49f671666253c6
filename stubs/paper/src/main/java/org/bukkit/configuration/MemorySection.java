// Stand-in for the Paper API: an in-memory configuration section (ordered keys, nested sections, comments).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    /** Comments by key of this section. */
    protected final Map<String, List<String>> comments = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String path, name;

    protected MemorySection() { parent = null; path = ""; name = ""; }
    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent; this.name = name;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    @Override public String getName() { return name; }

    /** The section holding the last segment of the path (created when asked), or null. */
    private MemorySection holder(String path, boolean create) {
        MemorySection s = this;
        int i;
        // The path separator is fixed at '.' here, whereas Bukkit takes it from the
        // configuration's options, where '.' is only the default.
        while ((i = path.indexOf('.')) >= 0) {
            String key = path.substring(0, i);
            path = path.substring(i + 1);
            Object next = s.map.get(key);
            if (!(next instanceof MemorySection)) {
                if (!create) return null;
                next = new MemorySection(s, key);
                s.map.put(key, next);
            }
            s = (MemorySection) next;
        }
        return s;
    }
    private static String last(String path) { return path.substring(path.lastIndexOf('.') + 1); }

    @Override public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }
    @Override public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), e.getValue());
            if (deep && e.getValue() instanceof MemorySection s)
                s.getValues(true).forEach((k, v) -> out.put(e.getKey() + "." + k, v));
        }
        return out;
    }
    @Override public boolean contains(String path) { return get(path) != null; }
    @Override public boolean isSet(String path) { return contains(path); }
    @Override public Object get(String path) { return get(path, null); }
    @Override public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection s = holder(path, false);
        Object v = s == null ? null : s.map.get(last(path));
        return v == null ? def : v;
    }

    /** Null removes; a section or map becomes a new section holding a copy of its values. */
    @Override public void set(String path, Object value) {
        MemorySection s = holder(path, value != null);
        if (s == null) return;
        String key = last(path);
        // Removing a value leaves its comments in place, since they are kept apart from the
        // values; in Bukkit the comments belong to the entry and go with it when it is removed.
        if (value == null) { s.map.remove(key); return; }
        if (value instanceof ConfigurationSection c) value = c.getValues(false);
        if (value instanceof Map<?, ?> m) {
            MemorySection child = new MemorySection(s, key);
            s.map.put(key, child);
            m.forEach((k, v) -> child.set(String.valueOf(k), v));
        } else s.map.put(key, value);
    }
    @Override public ConfigurationSection createSection(String path) {
        MemorySection s = holder(path, true);
        MemorySection child = new MemorySection(s, last(path));
        s.map.put(last(path), child);
        return child;
    }
    @Override public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection c ? c : null; }

    @Override public String getString(String path) { return getString(path, null); }
    @Override public String getString(String path, String def) { Object v = get(path); return v != null ? v.toString() : def; }
    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    @Override public long getLong(String path) { return getLong(path, 0); }
    @Override public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    @Override public double getDouble(String path) { return getDouble(path, 0); }
    @Override public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    @Override public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }
    /** The list's strings and primitives as text; empty when the path holds no list. */
    @Override public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
        return out;
    }

    @Override public List<String> getComments(String path) {
        MemorySection s = holder(path, false);
        List<String> c = s == null ? null : s.comments.get(last(path));
        return c == null ? List.of() : new ArrayList<>(c);
    }
    @Override public void setComments(String path, List<String> lines) {
        // Comments are stored even when nothing is set at the path, and missing sections along it
        // are created; Bukkit sets comments only on a path that already holds a value.
        MemorySection s = holder(path, true);
        if (lines == null || lines.isEmpty()) s.comments.remove(last(path)); else s.comments.put(last(path), new ArrayList<>(lines));
    }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + path + "', keys=" + new LinkedHashSet<>(map.keySet()) + "]"; }
}
