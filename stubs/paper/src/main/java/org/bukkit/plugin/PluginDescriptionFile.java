// Stand-in for the Paper API: the contents of a plugin's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> map;

    public PluginDescriptionFile(InputStream in) {
        Object loaded = new Yaml().load(in);
        // Bukkit throws InvalidDescriptionException for a bad plugin.yml; this stub throws
        // IllegalArgumentException.
        if (!(loaded instanceof Map<?, ?> m)) throw new IllegalArgumentException("plugin.yml is not a map");
        map = new LinkedHashMap<>();
        m.forEach((k, v) -> map.put(String.valueOf(k), v));
        for (String key : new String[] {"name", "version", "main"})
            if (map.get(key) == null) throw new IllegalArgumentException("plugin.yml has no " + key);
    }

    /**
     * Returned as written; Bukkit rejects names outside letters, digits, space, underscore, dot
     * and hyphen, and turns spaces into underscores.
     */
    public String getName() { return String.valueOf(map.get("name")); }
    public String getVersion() { return String.valueOf(map.get("version")); }
    public String getMain() { return String.valueOf(map.get("main")); }
    public String getFullName() { return getName() + " v" + getVersion(); }
    public List<String> getDepend() { return list("depend"); }
    public List<String> getSoftDepend() { return list("softdepend"); }

    /** Command name to its properties (description, aliases, permission, usage). */
    public Map<String, Map<String, Object>> getCommands() { return sections("commands"); }

    /** Permission name to its properties (description, default, children). */
    public Map<String, Map<String, Object>> getPermissions() { return sections("permissions"); }

    private List<String> list(String key) {
        Object v = map.get(key);
        List<String> out = new ArrayList<>();
        if (v instanceof List<?> l) l.forEach(e -> out.add(String.valueOf(e)));
        else if (v != null) out.add(String.valueOf(v));
        return out;
    }

    private Map<String, Map<String, Object>> sections(String key) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (map.get(key) instanceof Map<?, ?> m) m.forEach((k, v) -> {
            Map<String, Object> props = new LinkedHashMap<>();
            if (v instanceof Map<?, ?> p) p.forEach((pk, pv) -> props.put(String.valueOf(pk), pv));
            out.put(String.valueOf(k), props);
        });
        return out;
    }
}
