// Stand-in for the Paper server: item stacks. This in-memory server keeps Bukkit stacks only, so the server-side copy is a Bukkit copy.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.inventory.ItemStack;

public final class CraftItemStack {
    private CraftItemStack() {}

    public static ItemStack asNMSCopy(ItemStack item) { return item == null ? null : item.clone(); }
}
