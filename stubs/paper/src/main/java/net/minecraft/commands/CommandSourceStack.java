// Stand-in for the Minecraft server: who runs a command and from where (a player at its place, the console at the first world's spawn).
package net.minecraft.commands;

import net.minecraft.server.MinecraftServer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.entity.CraftEntity;

public class CommandSourceStack {
    public final CraftEntity entity;
    public final Location position;

    public CommandSourceStack(CommandSender sender) {
        entity = sender instanceof CraftEntity e ? e : null;
        position = entity != null ? entity.getLocation() : Bukkit.getWorlds().get(0).getSpawnLocation();
    }

    public MinecraftServer getServer() { return MinecraftServer.getServer(); }
}
