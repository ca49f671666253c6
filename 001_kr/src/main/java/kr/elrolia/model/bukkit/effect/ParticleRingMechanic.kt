/*
 * Spawns a flat circle of evenly spaced particles around each target's center(), at the same
 * height as that center.
 */
package kr.elrolia.model.bukkit.effect

import kotlin.math.cos
import kotlin.math.sin
import org.bukkit.Particle
import org.bukkit.entity.Entity

internal class ParticleRingMechanic(
    private val particle: Particle,
    private val radius: Double,
    private val points: Int,
    private val data: Any? = null,
) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        targets.forEach { t ->
            val c = t.center()
            for (i in 0 until points) {
                // Angles are evenly spaced around the full circle; points 4 gives 0, π/2, π and
                // 3π/2.
                val a = 2 * Math.PI * i / points
                // Cloning keeps c unchanged between points.
                c.clone().add(radius * cos(a), 0.0, radius * sin(a)).spawn(particle, data)
            }
        }
    }
}
