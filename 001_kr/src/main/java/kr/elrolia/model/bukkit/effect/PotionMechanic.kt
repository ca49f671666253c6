/*
 * Applies one configured potion effect to each living target and ignores non-living entities.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import org.bukkit.potion.PotionEffect
import org.bukkit.potion.PotionEffectType

class PotionMechanic(
    private val type: PotionEffectType,
    private val duration: Int,
    private val amplifier: Int,
) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        for (e in targets) {
            // duration is in ticks, as PotionEffect counts it, and amplifier 0 means level I.
            if (e is LivingEntity) e.addPotionEffect(PotionEffect(type, duration, amplifier))
        }
    }
}
