// Stand-in for the Paper API: where an entity wears or holds an item.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY }
