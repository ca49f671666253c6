/*
 * Strips every active potion effect from each living target; other entities are skipped.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity

object PotionClearMechanic : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        for (e in targets) {
            if (e is LivingEntity) {
                for (p in e.activePotionEffects) e.removePotionEffect(p.type)
            }
        }
    }
}
