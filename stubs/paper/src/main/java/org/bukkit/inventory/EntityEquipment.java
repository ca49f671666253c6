// Stand-in for the Paper API: what a living entity wears and holds.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItem(EquipmentSlot slot);
    void setItem(EquipmentSlot slot, ItemStack item);
    float getDropChance(EquipmentSlot slot);
    void setDropChance(EquipmentSlot slot, float chance);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    void clear();
}
