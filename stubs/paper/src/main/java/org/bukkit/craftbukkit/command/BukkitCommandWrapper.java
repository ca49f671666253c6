// Stand-in for the Paper server: a Bukkit command seen as a brigadier command. Only its presence is probed (command frameworks check for brigadier).
package org.bukkit.craftbukkit.command;

public class BukkitCommandWrapper {
}
