/*
 * Empties the casting mob's threat table if one exists, and ignores the targets list.
 */
package kr.elrolia.model.bukkit.effect

import kr.elrolia.model.bukkit.mob.ThreatTracker

import org.bukkit.entity.Entity

object ThreatClearMechanic : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        ThreatTracker.tableOrNull(ctx.mob)?.clear()
    }
}
