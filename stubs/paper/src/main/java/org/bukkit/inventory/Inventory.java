// Stand-in for the Paper API: slots of item stacks.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.event.inventory.InventoryType;

/**
 * Lacks Bukkit's getContents, first and remove methods.
 */
public interface Inventory extends Iterable<ItemStack> {
    int getSize();
    InventoryType getType();
    InventoryHolder getHolder();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    boolean containsAtLeast(ItemStack item, int amount);
    void clear();
    void clear(int index);
    boolean isEmpty();
}
