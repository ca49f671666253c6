// Stand-in for the Paper API: anything that can run a command and receive messages.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;

public interface CommandSender extends Audience {
    String getName();
    Server getServer();
    boolean isOp();
    void setOp(boolean op);
    boolean hasPermission(String permission);
    boolean isPermissionSet(String permission);
    void sendMessage(String message);
    default void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    @Override void sendMessage(Component message);
    default Component name() { return Component.text(getName()); }
}
