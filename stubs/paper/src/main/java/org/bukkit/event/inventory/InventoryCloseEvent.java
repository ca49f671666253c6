// Stand-in for the Paper API: a player closed an open view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    /**
     * Paper's close event also carries a close reason, which this stub lacks.
     */
    public InventoryCloseEvent(InventoryView view) { super(view); }
    public HumanEntity getPlayer() { return transaction.getPlayer(); }
}
