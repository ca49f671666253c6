/*
 * Spirals particles upward from each target's location, with every point rising a little higher
 * and turning further around a circle of the given radius.
 */
package kr.elrolia.model.bukkit.effect

import kotlin.math.cos
import kotlin.math.sin
import org.bukkit.Particle
import org.bukkit.entity.Entity

internal class ParticleHelixMechanic(
    private val particle: Particle,
    private val radius: Double,
    private val height: Double,
    private val points: Int,
    private val turns: Double,
    private val data: Any? = null,
) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        targets.forEach { t ->
        val base = t.location
        for (i in 0 until points) {
            // ratio covers [0, 1), so the top point is never drawn; e.g. points 4 and turns 1 give
            // angles 0, π/2, π, 3π/2 at heights 0, 0.25, 0.5 and 0.75 of height.
            val ratio = i.toDouble() / points
            val a = turns * 2 * Math.PI * ratio
            // Each point is a fresh clone of base.
            val loc = base.clone().add(radius * cos(a), height * ratio, radius * sin(a))
            loc.spawn(particle, data)
        }
    }
    }
}
