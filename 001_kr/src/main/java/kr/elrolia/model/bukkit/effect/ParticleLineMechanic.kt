/*
 * Draws a straight particle line from the caster's center() to each target's center().
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.Particle
import org.bukkit.entity.Entity

/** A line from the caster to the target. */
internal class ParticleLineMechanic(
    private val particle: Particle,
    private val points: Int,
    private val data: Any? = null,
) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        val from = ctx.mob.center()
        targets.forEach { t ->
            val step = t.center().toVector().subtract(from.toVector()).multiply(1.0 / points)
            // Each target's walk starts from a fresh copy of the caster's center, leaving from
            // unchanged.
            val cur = from.clone()
            // The inclusive range spawns points+1 particles, so both endpoints are drawn; points 4
            // gives five.
            for (i in 0..points) {
                cur.spawn(particle, data)
                cur.add(step)
            }
        }
    }
}
