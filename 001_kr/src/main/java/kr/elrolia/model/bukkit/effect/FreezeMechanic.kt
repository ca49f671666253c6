/*
 * Sets each target's freezeTicks to the fixed ticks value, replacing any existing count.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/**
 * 타겟의 freezeTicks 설정.
 */
class FreezeMechanic(
    private val ticks: Int,
) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        targets.forEach { it.freezeTicks = ticks }
    }
}
