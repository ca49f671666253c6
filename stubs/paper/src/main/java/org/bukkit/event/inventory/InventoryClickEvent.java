// Stand-in for the Paper API: a player clicked a slot of an open view.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private final int rawSlot, whichSlot, hotbarKey;
    private final ClickType click;
    private ItemStack current;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, int hotbarKey) {
        super(view);
        this.rawSlot = rawSlot; this.click = click; this.hotbarKey = hotbarKey;
        this.whichSlot = rawSlot < 0 ? rawSlot : view.convertSlot(rawSlot);
        // The item is read once and cached; Paper's getCurrentItem reads the view on each call, so
        // later slot changes show there but not here.
        this.current = rawSlot < 0 ? null : view.getItem(rawSlot);
    }

    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return whichSlot; }
    public ClickType getClick() { return click; }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    /** The hotbar key pressed (0-8), or -1. */
    public int getHotbarButton() { return hotbarKey; }
    /** The inventory of the clicked slot, or null outside the view. */
    public Inventory getClickedInventory() { return rawSlot < 0 ? null : transaction.getInventory(rawSlot); }
    public ItemStack getCurrentItem() { return current; }
    public void setCurrentItem(ItemStack item) { current = item; if (rawSlot >= 0) transaction.setItem(rawSlot, item); }
}
