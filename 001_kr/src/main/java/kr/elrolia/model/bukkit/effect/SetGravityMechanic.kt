/*
 * Turns gravity on or off for every target entity, whatever its type.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

class SetGravityMechanic(private val gravity: Boolean) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        for (e in targets) e.setGravity(gravity)
    }
}
