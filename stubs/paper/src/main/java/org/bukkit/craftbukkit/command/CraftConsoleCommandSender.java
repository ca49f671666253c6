// Stand-in for the Paper server: the console; what it receives goes to the server's output.
package org.bukkit.craftbukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.CraftServer;

public class CraftConsoleCommandSender implements ConsoleCommandSender {
    private final CraftServer server;

    public CraftConsoleCommandSender(CraftServer server) { this.server = server; }

    @Override public String getName() { return "CONSOLE"; }
    @Override public Server getServer() { return server; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean op) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
    /**
     * Every permission checks true here, even one whose default is false or not-op; in Bukkit the
     * console is an operator, so only permissions defaulting to true or op are granted.
     */
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isPermissionSet(String permission) { return true; }
    @Override public void sendMessage(String message) { sendMessage(LegacyComponentSerializer.legacySection().deserialize(message)); }
    @Override public void sendMessage(Component message) { server.deliver(this, message); }
}
