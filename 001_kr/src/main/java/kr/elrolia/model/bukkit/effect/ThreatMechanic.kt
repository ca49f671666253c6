/*
 * Raises or overwrites the casting mob's threat toward each target by a fixed amount.
 */
package kr.elrolia.model.bukkit.effect

import kr.elrolia.model.bukkit.mob.ThreatTracker

import org.bukkit.entity.Entity

class ThreatMechanic(private val amount: Double, private val set: Boolean) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        val table = ThreatTracker.tableOf(ctx.mob)
        targets.forEach {
            // The mob itself is skipped, so it never gains threat against itself.
            if (it.uniqueId != ctx.mob.uniqueId) {
                if (set) table.set(it, amount) else table.add(it, amount)
            }
        }
    }
}
