// Stand-in for the Paper API: a YAML configuration (snakeyaml), keeping the comment lines above keys.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;

public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        LoaderOptions load = new LoaderOptions();
        load.setProcessComments(true);
        DumperOptions dump = new DumperOptions();
        dump.setProcessComments(true);
        dump.setIndent(2);
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setWidth(Integer.MAX_VALUE);
        return new Yaml(new org.yaml.snakeyaml.constructor.SafeConstructor(load), new org.yaml.snakeyaml.representer.Representer(dump), dump, load);
    }

    /** A config from the file; unreadable text or a read failure is logged and leaves the config empty. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        // A missing file is also logged as an error here, whereas Bukkit skips a missing file
        // without logging and returns an empty config.
        try { c.load(file); } catch (Exception e) { Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e); }
        return c;
    }
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try { c.load(reader); } catch (Exception e) { Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e); }
        return c;
    }

    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        Node root;
        try {
            data = yaml().load(contents);
            root = yaml().compose(new StringReader(contents));
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.", null);
        map.clear();
        comments.clear();
        if (data != null) ((Map<?, ?>) data).forEach((k, v) -> set(String.valueOf(k), v));
        if (root instanceof MappingNode m) readComments(m, "");
    }

    private void readComments(MappingNode node, String prefix) {
        for (NodeTuple t : node.getValue()) {
            if (!(t.getKeyNode() instanceof ScalarNode k)) continue;
            String path = prefix + k.getValue();
            List<String> lines = new ArrayList<>();
            if (k.getBlockComments() != null) for (CommentLine c : k.getBlockComments())
                lines.add(c.getCommentType() == CommentType.BLANK_LINE ? null : c.getValue().startsWith(" ") ? c.getValue().substring(1) : c.getValue());
            if (!lines.isEmpty()) setComments(path, lines);
            if (t.getValueNode() instanceof MappingNode m) readComments(m, path + ".");
        }
    }

    @Override public String saveToString() {
        Yaml y = yaml();
        Node root = y.represent(plain(this));
        if (root instanceof MappingNode m) writeComments(m, this);
        StringWriter w = new StringWriter();
        y.serialize(root, w);
        String s = w.toString();
        return s.equals("{}\n") ? "" : s;
    }

    private static Map<String, Object> plain(ConfigurationSection s) {
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        s.getValues(false).forEach((k, v) -> out.put(k, v instanceof ConfigurationSection c ? plain(c) : v));
        return out;
    }

    private static void writeComments(MappingNode node, ConfigurationSection section) {
        for (NodeTuple t : node.getValue()) {
            if (!(t.getKeyNode() instanceof ScalarNode k)) continue;
            List<CommentLine> lines = new ArrayList<>();
            for (String c : section.getComments(k.getValue()))
                lines.add(c == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                    : new CommentLine(null, null, c.isEmpty() ? "" : " " + c, CommentType.BLOCK));
            if (!lines.isEmpty()) k.setBlockComments(lines);
            if (t.getValueNode() instanceof MappingNode m && section.getConfigurationSection(k.getValue()) != null)
                writeComments(m, section.getConfigurationSection(k.getValue()));
        }
    }
}
