// Stand-in for the Paper server: a player's inventory: 0-8 hotbar, 9-35 storage, 36-39 boots..helmet, 40 off hand.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class CraftPlayerInventory extends CraftInventory implements PlayerInventory, EntityEquipment {
    private final HumanEntity owner;
    /**
     * The main hand is fixed at hotbar slot 0, whereas on Paper it follows the player's selected
     * hotbar slot.
     */
    private final int held = 0;

    public CraftPlayerInventory(HumanEntity owner) { super(null, InventoryType.PLAYER, 41, null); this.owner = owner; }

    @Override public HumanEntity getHolder() { return owner; }
    @Override protected int storageSize() { return 36; }
    private int index(EquipmentSlot slot) {
        return switch (slot) { case HAND -> held; case OFF_HAND -> 40; case FEET -> 36; case LEGS -> 37; case CHEST -> 38; case HEAD -> 39; case BODY -> -1; };
    }
    @Override public ItemStack getItem(EquipmentSlot slot) { int i = index(slot); ItemStack s = i < 0 ? null : getItem(i); return s == null ? ItemStack.empty() : s.clone(); }
    @Override public void setItem(EquipmentSlot slot, ItemStack item) { int i = index(slot); if (i >= 0) setItem(i, item); }
    @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
    /** A player drops everything it wears on death, so every chance is 1. */
    @Override public float getDropChance(EquipmentSlot slot) { return 1; }
    @Override public void setDropChance(EquipmentSlot slot, float chance) { throw new IllegalArgumentException("Cannot set drop chance for a player"); }
}
