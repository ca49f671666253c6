package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Mob

/** Make the cast's mob target the first target. No-op when the cast has no mob; clears the target when the first target isn't living. */
object SetTargetMechanic : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        // A caster that isn't a Mob cannot hold a target.
        val mob = ctx.mob as? Mob ?: return
        // Later targets are ignored; an empty list clears the target.
        mob.target = targets.firstOrNull() as? LivingEntity
    }
}
