/*
 * Stuns targets for a number of ticks: players get strong slowness and jump boost, while mobs lose
 * AI and momentum until a delayed task restores it. Other entities are left alone.
 */
package kr.elrolia.model.bukkit.effect

import kr.elrolia.model.bukkit.util.PLUGIN
import org.bukkit.entity.Entity
import org.bukkit.entity.Mob
import org.bukkit.entity.Player
import org.bukkit.potion.PotionEffect
import org.bukkit.potion.PotionEffectType
import org.bukkit.util.Vector

class StunMechanic(private val ticks: Int) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        for (e in targets) {
            when (e) {
                is Player -> {
                    e.addPotionEffect(PotionEffect(PotionEffectType.SLOWNESS, ticks, 250, false, false))
                    e.addPotionEffect(PotionEffect(PotionEffectType.JUMP_BOOST, ticks, 128, false, false))
                }
                is Mob -> {
                    e.setAI(false)
                    e.velocity = Vector(0.0, 0.0, 0.0)
                    // The isValid check skips mobs that died or were removed during the stun; AI
                    // is turned back on even if something else disabled it meanwhile.
                    PLUGIN.scheduler().taskLater(e.location, ticks.toLong()) { if (e.isValid) e.setAI(true) }
                }
                else -> {}
            }
        }
    }
}
