/*
 * Sets each target's velocity to a fixed vector, or adds that vector to its current velocity when
 * add is true.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity
import org.bukkit.util.Vector

class VelocityMechanic(x: Double, y: Double, z: Double, private val add: Boolean) : Mechanic {
  private val v = Vector(x, y, z)
  override fun execute(ctx: EffectContext, targets: List<Entity>) {
    targets.forEach {
      // Cloning v gives each entity its own copy of the shared vector.
      it.velocity = if (add) it.velocity.clone().add(v) else v.clone()
    }
  }
}
