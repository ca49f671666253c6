// Stand-in for the Paper API: kinds of inventory with their default sizes.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), PLAYER(41), ANVIL(3), CRAFTING(5);

    private final int size;
    InventoryType(int size) { this.size = size; }
    public int getDefaultSize() { return size; }
}
