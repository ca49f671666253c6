/*
 * Launches each target horizontally away from the casting mob, with a fixed upward speed.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

class ThrowMechanic(private val velocity: Double, private val velocityY: Double) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        val origin = ctx.mob.location.toVector()
        targets.forEach {
            val dir = it.location.toVector().subtract(origin).setY(0.0)
            // A target almost directly above or below the mob keeps a near-zero direction, so it
            // gets little more than the vertical push.
            if (dir.lengthSquared() > 1.0E-4) dir.normalize()
            it.velocity = dir.multiply(velocity).setY(velocityY)
        }
    }
}
