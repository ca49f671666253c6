package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/**
 * 불을 끈다 — 타겟의 fireTicks를 0으로.
 */
object ExtinguishMechanic : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        // Setting zero ends burning at once, whatever time was left.
        targets.forEach { it.fireTicks = 0 }
    }
}
