// Stand-in for the Paper API: a player dragged items across slots of an open view.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private final Map<Integer, ItemStack> newItems;

    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) { super(view); this.newItems = newItems; }
    public Set<Integer> getRawSlots() { return newItems.keySet(); }
}
