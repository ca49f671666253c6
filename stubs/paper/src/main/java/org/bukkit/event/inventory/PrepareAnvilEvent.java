// Stand-in for the Paper API: an anvil's result is about to be shown (after the field changed).
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

public class PrepareAnvilEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private ItemStack result;

    public PrepareAnvilEvent(AnvilView view, ItemStack result) { super(view); this.result = result; }
    @Override public AnvilView getView() { return (AnvilView) transaction; }
    public ItemStack getResult() { return result; }
    public void setResult(ItemStack result) { this.result = result; }
}
