/*
 * Sets each target's fire ticks to a fixed count, overwriting any burn time it already had rather
 * than adding to it.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/**
 * [IgniteMechanic] — `IGNITE{duration=N}`.
 *
 * 대상을 [ticks]틱간 불붙인다 ([Entity.setFireTicks]).
 */
internal class IgniteMechanic(private val ticks: Int) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        for (e in targets) e.fireTicks = ticks
    }
}
