// Stand-in for the Paper API: the server as plugins see it.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getVersion();
    String getBukkitVersion();
    /** "1.21.4". A default here, not declared by CraftServer: cloud finds no version by reflection and picks its parsers that need no brigadier. */
    default String getMinecraftVersion() { return getBukkitVersion().substring(0, getBukkitVersion().indexOf('-')); }
    Logger getLogger();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    CommandMap getCommandMap();
    ConsoleCommandSender getConsoleSender();
    boolean isPrimaryThread();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    List<World> getWorlds();
    World getWorld(String name);
    World getWorld(UUID uid);
    Entity getEntity(UUID uuid);
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    Player getPlayer(UUID uuid);
    Player getPlayerExact(String name);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    Inventory createInventory(InventoryHolder owner, InventoryType type, Component title);
}
