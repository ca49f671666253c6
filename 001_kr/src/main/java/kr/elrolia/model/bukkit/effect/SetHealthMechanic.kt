package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity

/** Health to a fixed value (clamped between 0 and the entity's max). */
class SetHealthMechanic(private val amount: Double) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        // Clamped into 0..max, so 50 on a max of 20 becomes 20.
        for (e in targets) if (e is LivingEntity) e.health = amount.coerceIn(0.0, e.maxHealth())
    }
}
