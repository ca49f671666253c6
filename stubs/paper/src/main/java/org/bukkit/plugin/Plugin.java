// Stand-in for the Paper API: a loaded plugin.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;

/**
 * Unlike Bukkit's Plugin, this does not extend TabExecutor and has no getConfig.
 */
public interface Plugin {
    String getName();
    Server getServer();
    Logger getLogger();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    boolean isEnabled();
    InputStream getResource(String filename);
    void saveResource(String resourcePath, boolean replace);
    void onLoad();
    void onEnable();
    void onDisable();
}
