// Stand-in for the Paper API: an open screen: a top inventory over the player's own.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    InventoryType getType();
    Component title();
    /** The inventory a raw slot number belongs to (top first, then the player's). */
    Inventory getInventory(int rawSlot);
    int convertSlot(int rawSlot);
    int countSlots();
    ItemStack getItem(int rawSlot);
    void setItem(int rawSlot, ItemStack item);
}
