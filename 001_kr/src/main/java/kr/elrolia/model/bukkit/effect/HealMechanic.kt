package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity

/**
 * [HealMechanic] — `HEAL{hp=N}`.
 *
 * 생존 대상의 체력을 [amount]만큼 회복한다 (0 이상, 최대 체력 이하로 클램프).
 */
internal class HealMechanic(private val amount: Double) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        for (e in targets) {
            if (e !is LivingEntity) continue
            // Negative amounts drain health but stop at 0; e.g. 18 + 5 at max 20 gives 20.
            e.health = (e.health + amount).coerceIn(0.0, e.maxHealth())
        }
    }
}
