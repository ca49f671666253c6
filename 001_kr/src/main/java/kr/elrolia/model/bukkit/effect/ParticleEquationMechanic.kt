/*
 * Draws a particle curve around each target's center(), offsetting it by the x, y and z
 * expressions, each evaluated with the parameter t and the world's game time.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.Particle
import org.bukkit.entity.Entity

/** Point by formula (x,y,z)(t). */
internal class ParticleEquationMechanic(
    private val particle: Particle,
    private val x: Expr, private val y: Expr, private val z: Expr,
    private val tMin: Double, private val tMax: Double, private val points: Int,
    private val data: Any? = null,
) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        targets.forEach { e ->
        val time = e.world.gameTime.toDouble()
        val c = e.center()
        for (i in 0 until points) {
            // t never reaches tMax; e.g. tMin 0, tMax 1, points 4 gives 0, 0.25, 0.5, 0.75.
            val t = tMin + (tMax - tMin) * i / points
            // Cloning keeps c fixed for the next sample.
            val loc = c.clone().add(x.eval(t, time), y.eval(t, time), z.eval(t, time))
            loc.spawn(particle, data)
        }
    }
    }
}
