// Stand-in for the Paper API: a command block as a command sender (cloud checks senders against it).
package org.bukkit.command;

import org.bukkit.block.Block;

public interface BlockCommandSender extends CommandSender {
    Block getBlock();
}
