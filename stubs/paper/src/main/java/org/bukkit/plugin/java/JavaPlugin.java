// Stand-in for the Paper API: the base class of a plugin's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    /** Set by the loader around the main class's constructor, so fields may use the data folder. */
    static final ThreadLocal<Object[]> PENDING = new ThreadLocal<>();

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    private final URL base;
    private final Logger logger;
    private boolean enabled;

    protected JavaPlugin() {
        Object[] init = PENDING.get();
        if (init == null) throw new IllegalStateException("a JavaPlugin is made by the plugin loader only");
        description = (PluginDescriptionFile) init[0];
        dataFolder = (File) init[1];
        file = (File) init[2];
        base = (URL) init[3];
        logger = (Logger) init[4];
    }

    @Override public final String getName() { return description.getName(); }
    @Override public final Server getServer() { return Bukkit.getServer(); }
    @Override public Logger getLogger() { return logger; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final boolean isEnabled() { return enabled; }

    /** The plugin's jar (or, for a plugin on the class path, the folder or jar holding its plugin.yml). */
    protected File getFile() { return file; }

    final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    /** A file bundled with the plugin (beside its plugin.yml), or null. */
    @Override
    public InputStream getResource(String filename) {
        try {
            URL url = new URL(base, filename.replace('\\', '/'));
            return url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + file);
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + e);
        }
    }

    /** A command declared in this plugin's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        var command = getServer().getCommandMap().getCommand(getName().toLowerCase() + ":" + name.toLowerCase());
        return command instanceof PluginCommand pc && pc.getPlugin() == this ? pc : null;
    }

    @Override public void onLoad() {}
    @Override public void onEnable() {}
    @Override public void onDisable() {}

}
