/*
 * Spawns one particle burst at the half-height point of each target's location.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.Particle
import org.bukkit.entity.Entity

/** A particle burst at the target's mid-height. */
internal class ParticleMechanic(
    private val particle: Particle,
    private val count: Int, private val offsetX: Double, private val offsetY: Double,
    private val speed: Double, private val data: Any? = null,
) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        targets.forEach { t ->
            runCatching {
                // offsetX sets the spread on both the X and Z axes, and offsetY sets the vertical
                // spread.
                t.world.spawnParticle(
                    particle, t.location.add(0.0, t.height / 2, 0.0),
                    count, offsetX, offsetY, offsetX, speed, data,
                )
            }
        }
    }
}
