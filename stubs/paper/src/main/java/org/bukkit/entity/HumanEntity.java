// Stand-in for the Paper API: a player-like entity with an inventory.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, org.bukkit.inventory.InventoryHolder {
    PlayerInventory getInventory();
    int getFoodLevel();
    void setFoodLevel(int level);
    InventoryView getOpenInventory();
    InventoryView openInventory(Inventory inventory);
    void openInventory(InventoryView view);
    void closeInventory();
}
