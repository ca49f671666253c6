/*
 * Adds the configured amount to the food level of each player target, ignoring other entities.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity
import org.bukkit.entity.Player

/**
 * 플레이어의 배고픔 회복(음수면 감소), 0~20으로 제한
 */
class FeedMechanic(
    private val amount: Int,
) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        targets.filterIsInstance<Player>().forEach {
            // Clamped to the 0..20 range, so a level of 18 plus 5 gives 20.
            it.foodLevel = (it.foodLevel + amount).coerceIn(0, 20)
        }
    }
}
