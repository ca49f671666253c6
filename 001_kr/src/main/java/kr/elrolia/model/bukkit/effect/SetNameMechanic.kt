package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/** Change the custom name of targets. Supports placeholders via [Placeholders]. */
class SetNameMechanic(private val name: String) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        for (e in targets) {
            // Placeholders resolve separately for each target, and the name is made visible.
            e.customName(legacy(Placeholders.apply(name, ctx, e)))
            e.isCustomNameVisible = true
        }
    }
}
