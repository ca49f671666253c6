// Stand-in for the Paper server: gives a command sender's vanilla command source (for entity selectors).
package org.bukkit.craftbukkit.command;

import net.minecraft.commands.CommandSourceStack;
import org.bukkit.command.CommandSender;

public final class VanillaCommandWrapper {
    private VanillaCommandWrapper() {}

    public static CommandSourceStack getListener(CommandSender sender) { return new CommandSourceStack(sender); }
}
