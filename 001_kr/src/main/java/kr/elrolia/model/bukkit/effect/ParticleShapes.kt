/*
 * Shared particle helpers: spawn one motionless particle at a location, and find an entity's
 * mid-height point.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.Location
import org.bukkit.Particle
import org.bukkit.entity.Entity

internal fun Location.spawn(particle: Particle, data: Any?) {
    world.spawnParticle(particle, this, 1, 0.0, 0.0, 0.0, 0.0, data)
}

internal fun Entity.center() = location.add(0.0, height / 2, 0.0)
