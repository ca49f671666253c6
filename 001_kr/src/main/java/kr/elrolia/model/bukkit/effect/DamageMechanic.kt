/*
 * Deals fixed damage to each target, with ctx.mob as the damage source.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity

class DamageMechanic(private val amount: Double) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        // Targets that are not a LivingEntity are skipped silently.
        targets.forEach { (it as? LivingEntity)?.damage(amount, ctx.mob) }
    }
}
