/*
 * Launches each target away from or toward the caster, with a capped upward lift.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

class PushMechanic(private val strength: Double, private val away: Boolean) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        val origin = ctx.mob.location.toVector()
        for (t in targets) {
            val dir = if (away) {
                t.location.toVector().subtract(origin)
            } else {
                origin.clone().subtract(t.location.toVector())
            }
            // Normalizing a near-zero vector would give NaN, so below this threshold the tiny
            // horizontal push is left as is.
            if (dir.lengthSquared() > 1e-4) dir.normalize()
            // Lift is strength capped at 0.5, so strength 2 gives y 0.5.
            t.velocity = dir.multiply(strength).setY(strength.coerceAtMost(0.5))
        }
    }
}
