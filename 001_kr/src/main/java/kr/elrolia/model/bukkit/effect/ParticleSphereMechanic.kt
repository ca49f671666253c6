/*
 * Draws a sphere of particles around each target's mid-height, placing the points along a
 * golden-angle spiral.
 */
package kr.elrolia.model.bukkit.effect

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import org.bukkit.Particle
import org.bukkit.entity.Entity

class ParticleSphereMechanic(
    private val particle: Particle,
    private val radius: Double,
    private val points: Int,
    private val data: Any? = null,
) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        for (t in targets) {
            val c = t.center()
            // golden-angle spiral spreads the points evenly over the sphere
            val golden = PI * (3 - sqrt(5.0))
            for (i in 0 until points) {
                // y steps evenly from 1 down to -1; with points = 5 it takes 1, 0.5, 0, -0.5, -1.
                val y = 1 - (i / (points - 1.0)) * 2
                val r = sqrt(1 - y * y)
                val theta = golden * i
                // Clone so that each offset starts from the center instead of adding to the
                // previous point.
                c.clone().add(radius * cos(theta) * r, radius * y, radius * sin(theta) * r).spawn(particle, data)
            }
        }
    }
}
