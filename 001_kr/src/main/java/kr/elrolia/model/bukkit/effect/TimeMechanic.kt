/*
 * Sets the casting mob's world clock to a fixed time, ignoring targets.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

class TimeMechanic(
    private val time: Long
) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        ctx.mob.world.time = time
    }
}
