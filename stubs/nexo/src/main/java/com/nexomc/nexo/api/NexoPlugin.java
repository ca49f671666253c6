// Stand-in for the Nexo item plugin: loads its items from items.yml in its data folder.
package com.nexomc.nexo.api;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NexoPlugin extends JavaPlugin {
    /** Reads every top-level key of items.yml as an item: material (default STONE), name. */
    @Override
    public void onEnable() {
        File file = new File(getDataFolder(), "items.yml");
        YamlConfiguration yaml = file.isFile() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        Map<String, ItemBuilder> items = new LinkedHashMap<>();
        for (String id : yaml.getKeys(false)) {
            ConfigurationSection section = yaml.getConfigurationSection(id);
            if (section == null) continue;
            Material material = Material.matchMaterial(section.getString("material", "STONE"));
            if (material == null) {
                getLogger().warning("Item " + id + ": unknown material " + section.getString("material") + " - skipped.");
                continue;
            }
            items.put(id, new ItemBuilder(id, material, section.getString("name")));
        }
        NexoItems.items = items;
        getLogger().info("Loaded " + items.size() + " item(s).");
    }
}
