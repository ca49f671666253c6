package kr.elrolia.model.bukkit.mob

import org.bukkit.entity.EntityType
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack

/** Writes a mob's file in `Mobs/` and reloads it; set on [MobRegistry.ops] by the start. */
interface MobOps {
    /** Declares a new mob [id] built on [base]. */
    fun create(id: String, base: EntityType): MobResult

    /** Sets field [key] (a [MobFields] key) to a parsed [value], or clears it with null. */
    fun setField(id: String, key: String, value: Any?): MobResult

    /** Puts [item] in [slot] (null empties it); a null [chance] keeps the slot's drop chance. */
    fun setEquipment(id: String, slot: EquipmentSlot, item: ItemStack?, chance: Float?): MobResult
}

/** What a [MobOps] change did, worded for the player. */
sealed interface MobResult {
    class Success(val message: String) : MobResult
    class Failure(val message: String) : MobResult
}
