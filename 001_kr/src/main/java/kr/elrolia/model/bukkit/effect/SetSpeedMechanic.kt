/*
 * Sets the base movement speed of living targets to a fixed value.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.attribute.Attribute
import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity

/** Set the movement-speed base on living targets. */
class SetSpeedMechanic(private val speed: Double) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        // Targets whose movement-speed attribute is null are skipped, as are non-living ones.
        for (e in targets) if (e is LivingEntity) e.getAttribute(Attribute.MOVEMENT_SPEED)?.baseValue = speed
    }
}
