// Stand-in for the Paper server: the in-memory server behind Bukkit (plugins, commands, scheduler, ticks, output).
package org.bukkit.craftbukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.craftbukkit.command.CraftConsoleCommandSender;
import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;

public final class CraftServer implements Server {
    private final File folder;
    private final Thread primaryThread = Thread.currentThread();
    private final Consumer<String> out;
    private final Logger logger;
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final CraftScheduler scheduler = new CraftScheduler();
    private final SimplePluginManager pluginManager;
    private final CraftConsoleCommandSender console = new CraftConsoleCommandSender(this);
    private final List<CraftWorld> worlds = new CopyOnWriteArrayList<>();
    private Consumer<Object[]> deliveries = d -> {};
    private long tick;

    /** A server on the given folder; every line anyone receives goes to {@code out} as "[recipient] text". */
    public CraftServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        this.logger = logger(null);
        this.pluginManager = new SimplePluginManager(logger, this::logger, commandMap);
        Bukkit.setServer(this);
    }

    /** A logger whose records the console receives, prefixed with "[name]" when a name is given. */
    public Logger logger(String name) {
        Logger l = new Logger(name == null ? "Minecraft" : name, null) {};
        l.setUseParentHandlers(false);
        Formatter text = new SimpleFormatter();
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String level = r.getLevel().intValue() >= Level.SEVERE.intValue() ? "ERROR " : r.getLevel().intValue() >= Level.WARNING.intValue() ? "WARN " : "";
                String line = level + (name == null ? "" : "[" + name + "] ") + text.formatMessage(r);
                if (r.getThrown() != null) {
                    line += (line.isEmpty() ? "" : ": ") + r.getThrown();
                    r.getThrown().printStackTrace();
                }
                print("console", line);
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return l;
    }

    private synchronized void print(String recipient, String text) {
        for (String line : text.split("\n", -1)) out.accept("[" + recipient + "] " + line);
    }

    /** Shows a message a sender received; the host also hears of it (to keep players' clickable lines). */
    public void deliver(CommandSender recipient, Component message) {
        print(recipient instanceof ConsoleCommandSender ? "console" : recipient.getName(), PlainTextComponentSerializer.plainText().serialize(message));
        deliveries.accept(new Object[] {recipient, message});
    }

    /** Called with {recipient, component} for every delivered message. */
    public void onDeliver(Consumer<Object[]> listener) { deliveries = listener; }

    /** A permission by plugin.yml default: the console holds every one; undeclared ones are for operators. */
    public boolean hasPermission(CommandSender sender, String permission) {
        // The console passes every check here, even for a permission whose plugin.yml default is
        // false; on Paper the console counts as an operator, so such a permission is denied to it.
        return sender instanceof ConsoleCommandSender || pluginManager.permissionDefault(permission, sender.isOp());
    }

    /**
     * The sender is ignored, so any permission a plugin declares counts as set for everyone; on
     * Paper it counts only when it was granted to that sender or its default applies to that
     * sender.
     */
    public boolean isPermissionSet(CommandSender sender, String permission) { return pluginManager.isPermissionDeclared(permission); }

    /** Loads and enables the plugins in {@code <folder>/plugins/} (and on the class path, if asked). */
    public void loadPlugins(boolean classPath) {
        for (Plugin p : pluginManager.loadPlugins(new File(folder, "plugins"), classPath)) pluginManager.enablePlugin(p);
    }

    public void addWorld(CraftWorld world) { worlds.add(world); }

    /** One server tick: due tasks run, then every world ticks. */
    public void tick() {
        scheduler.mainThreadHeartbeat(++tick);
        for (CraftWorld w : worlds) w.tick();
    }

    public long getCurrentTick() { return tick; }

    public void shutdown() {
        pluginManager.disablePlugins();
    }

    public File getFolder() { return folder; }

    @Override public String getName() { return "Paper"; }
    /** The game version, "1.21.4" unless system property paper.minecraft names another (tests pick the NMS version so). */
    private static String minecraft() { return System.getProperty("paper.minecraft", "1.21.4"); }

    @Override public String getVersion() { return minecraft() + "-R0.1-SNAPSHOT (MC: " + minecraft() + ")"; }
    @Override public String getBukkitVersion() { return minecraft() + "-R0.1-SNAPSHOT"; }
    @Override public String getMinecraftVersion() { return minecraft(); }
    @Override public Logger getLogger() { return logger; }
    @Override public SimplePluginManager getPluginManager() { return pluginManager; }
    @Override public CraftScheduler getScheduler() { return scheduler; }
    @Override public SimpleCommandMap getCommandMap() { return commandMap; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == primaryThread; }

    @Override public List<World> getWorlds() { return new ArrayList<>(worlds); }
    @Override public World getWorld(String name) { return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null); }
    @Override public World getWorld(UUID uid) { return worlds.stream().filter(w -> w.getUID().equals(uid)).findFirst().orElse(null); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return worlds.stream().flatMap(w -> w.getPlayers().stream()).filter(Player::isOnline).toList(); }
    @Override public Player getPlayer(UUID uuid) { return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null); }
    @Override public Player getPlayerExact(String name) { return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    @Override public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new CraftInventory(owner, size, title); }
    @Override public Inventory createInventory(InventoryHolder owner, InventoryType type, Component title) { return new CraftInventory(owner, type, type.getDefaultSize(), title); }

    @Override
    public Entity getEntity(UUID uuid) {
        for (CraftWorld w : worlds) {
            CraftEntity e = w.entity(uuid);
            if (e != null) return e;
        }
        return null;
    }

    /** The online player with that exact name, else the one whose name starts with it (if only one does). */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ROOT);
        List<? extends Player> found = getOnlinePlayers().stream().filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(lower)).toList();
        // When several names start with the text, this gives null, whereas Bukkit picks the player
        // whose name length is closest to the text's length.
        return found.size() == 1 ? found.get(0) : null;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            if (commandMap.dispatch(sender, commandLine)) return true;
        } catch (CommandException e) {
            logger.log(Level.SEVERE, "Command exception: " + commandLine, e.getCause());
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            return false;
        }
        sender.sendMessage("§cUnknown command: " + commandLine.split(" ")[0]);
        return false;
    }
}
