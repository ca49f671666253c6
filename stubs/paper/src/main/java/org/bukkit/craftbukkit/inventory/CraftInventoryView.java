// Stand-in for the Paper server: an open view: raw slots 0..top-1 are the top inventory, then the player's 27 storage and 9 hotbar slots.
package org.bukkit.craftbukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class CraftInventoryView implements InventoryView {
    protected final HumanEntity player;
    protected final Inventory top;
    private final Component title;

    public CraftInventoryView(HumanEntity player, Inventory top, Component title) { this.player = player; this.top = top; this.title = title; }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return player.getInventory(); }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public InventoryType getType() { return top.getType(); }
    @Override public Component title() { return title; }
    @Override public int countSlots() { return top.getSize() + 36; }
    @Override public Inventory getInventory(int raw) { return raw < 0 || raw >= countSlots() ? null : raw < top.getSize() ? top : getBottomInventory(); }
    /** Raw slot to the slot of its own inventory (the player's storage 9-35 comes before its hotbar 0-8). */
    @Override public int convertSlot(int raw) {
        if (raw < top.getSize()) return raw;
        int s = raw - top.getSize();
        return s < 27 ? s + 9 : s - 27;
    }
    @Override public ItemStack getItem(int raw) { Inventory i = getInventory(raw); return i == null ? null : i.getItem(convertSlot(raw)); }
    @Override public void setItem(int raw, ItemStack item) { Inventory i = getInventory(raw); if (i != null) i.setItem(convertSlot(raw), item); }
}
