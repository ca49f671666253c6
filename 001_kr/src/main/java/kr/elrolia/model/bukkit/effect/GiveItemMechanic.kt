/*
 * Gives each player among the targets a new stack of the configured material and amount through
 * inventory.addItem, skipping targets that are not players.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.Material
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/**
 * 플레이어 인벤토리에 아이템 지급
 */
class GiveItemMechanic(
    private val material: Material,
    private val amount: Int,
) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        targets.filterIsInstance<Player>().forEach {
            it.inventory.addItem(ItemStack(material, amount))
        }
    }
}
