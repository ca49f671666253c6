/*
 * Drops an item stack of the set material and amount at every target's location.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.Material
import org.bukkit.entity.Entity
import org.bukkit.inventory.ItemStack

class DropItemMechanic(private val material: Material, private val amount: Int) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) = targets.forEach {
        // A new ItemStack per target keeps the drops from sharing one stack.
        it.world.dropItemNaturally(it.location, ItemStack(material, amount))
    }
}
