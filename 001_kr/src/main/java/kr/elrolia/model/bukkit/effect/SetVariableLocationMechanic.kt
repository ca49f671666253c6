package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/** Store a location variable: each target's location, falling back to the first target's or the mob's. */
class SetVariableLocationMechanic(private val ref: VariableRef) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        // Target scope stores one location per target entity.
        if (ref.scope == VarScope.TARGET) {
            for (e in targets) {
                val loc = e?.location ?: targets.firstOrNull()?.location ?: ctx.mob.location
                // A clone is stored, so later edits to the location don't change the variable.
                VariableStore.set(ref, ctx, e, loc.clone())
            }
        } else {
            // Other scopes store one value: the first target's location, or the mob's when there
            // are none.
            val loc = targets.firstOrNull()?.location ?: ctx.mob.location
            VariableStore.set(ref, ctx, null, loc.clone())
        }
    }
}
