/*
 * Spawns one fireball per target, aimed from the casting mob's eye toward the target's body
 * centre, with the configured yield, fire setting, speed and shooter.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity
import org.bukkit.entity.Fireball
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.SmallFireball

/**
 * Launch a [Fireball] (or [SmallFireball]) from the mob's eye toward each target.
 */
class ShootFireballMechanic(
    private val yield: Float,
    private val incendiary: Boolean,
    private val velocity: Double,
    private val small: Boolean,
) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        // Non-living casters have no eye height, so 80% of their height is used; height 2.0 gives
        // a launch point 1.6 blocks up.
        val from = ctx.mob.location.add(0.0, (ctx.mob as? LivingEntity)?.eyeHeight ?: ctx.mob.height * 0.8, 0.0)
        for (t in targets) {
            val dir = t.location.add(0.0, t.height / 2, 0.0).toVector().subtract(from.toVector())
            // Skips a target within 0.01 blocks of the launch point, where normalizing would
            // divide by nearly zero.
            if (dir.lengthSquared() < 1e-4) continue
            dir.normalize()
            val cls = if (small) SmallFireball::class.java else Fireball::class.java
            from.world.spawn(from.clone().add(dir.clone().multiply(1.2)), cls) {
                // This mutates dir, which is fresh for each target, so later shots are not scaled
                // twice.
                it.direction = dir.multiply(velocity)
                it.yield = yield
                it.isIncendiary = incendiary
                (ctx.mob as? LivingEntity)?.let { s -> it.shooter = s }
            }
        }
    }
}
