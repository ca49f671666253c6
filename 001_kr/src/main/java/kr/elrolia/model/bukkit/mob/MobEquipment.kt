package kr.elrolia.model.bukkit.mob

import org.bukkit.entity.LivingEntity
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack

/**
 * What a mob wears and holds. [SLOTS] maps the slot names used in config to [EquipmentSlot]s.
 */
data class MobEquipment(
    /** Items keyed by the slot they go into. */
    val pieces: Map<EquipmentSlot, ItemStack>,
    /** Drop chance per slot; a slot missing here never drops. */
    val dropChances: Map<EquipmentSlot, Float> = emptyMap(),
) {
    /**
     * Only the pieces count, so drop chances alone still make this empty.
     */
    val isEmpty: Boolean get() = pieces.isEmpty()

    /** Writes the pieces onto [entity]. Does nothing when the entity has no equipment. */
    fun applyTo(entity: LivingEntity) {
        // Bukkit gives null for entities that have no equipment.
        val equipment = entity.equipment ?: return
        pieces.forEach { (slot, item) ->
            equipment.setItem(slot, item)
            // Slots without an explicit chance never drop.
            equipment.setDropChance(slot, dropChances[slot] ?: 0f)
        }
    }

    /**
     * linkedMapOf keeps insertion order, so iterating SLOTS lists the names as written, with each
     * alias right after its main name.
     */
    companion object {
        // Slot names accepted in config, with their aliases.
        val SLOTS: Map<String, EquipmentSlot> = linkedMapOf(
            "hand" to EquipmentSlot.HAND,
            "mainhand" to EquipmentSlot.HAND,
            "offhand" to EquipmentSlot.OFF_HAND,
            "head" to EquipmentSlot.HEAD,
            "helmet" to EquipmentSlot.HEAD,
            "chest" to EquipmentSlot.CHEST,
            "chestplate" to EquipmentSlot.CHEST,
            "legs" to EquipmentSlot.LEGS,
            "leggings" to EquipmentSlot.LEGS,
            "feet" to EquipmentSlot.FEET,
            "boots" to EquipmentSlot.FEET,
        )

        /** [name] in any case, with or without `_` and `-` -- `MainHand`, `main-hand`. Null when it is not a slot at all. */
        fun slot(name: String): EquipmentSlot? = SLOTS[normalize(name)]

        /**
         * For example, "Main_Hand" and "main-hand" both become "mainhand". Every key in SLOTS must
         * already be in this form, or it can never be matched.
         */
        fun normalize(key: String): String = key.lowercase().replace("_", "").replace("-", "")
    }
}
