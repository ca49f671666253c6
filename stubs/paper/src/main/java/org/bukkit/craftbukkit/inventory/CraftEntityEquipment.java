// Stand-in for the Paper server: a mob's worn and held items with their drop chances.
package org.bukkit.craftbukkit.inventory;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class CraftEntityEquipment implements EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    /** Never null: an empty slot gives an empty stack (a copy, as on Paper). */
    @Override public ItemStack getItem(EquipmentSlot slot) { ItemStack i = items.get(slot); return i == null ? ItemStack.empty() : i.clone(); }
    @Override public void setItem(EquipmentSlot slot, ItemStack item) {
        if (item == null || item.isEmpty()) items.remove(slot); else items.put(slot, item.clone());
    }
    @Override public float getDropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.085f); }
    @Override public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(EquipmentSlot.HAND, item); }
    @Override public void clear() { items.clear(); }
}
