/*
 * Writes one fixed value into a variable through VariableStore.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/**
 * Store a value in a variable (see [VarScope]).
 */
class SetVariableMechanic(private val ref: VariableRef, private val value: Any) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        // TARGET scope writes once per target, so an empty list writes nothing; other scopes write
        // once with a null entity.
        if (ref.scope == VarScope.TARGET) {
            for (e in targets) VariableStore.set(ref, ctx, e, value)
        } else {
            VariableStore.set(ref, ctx, null, value)
        }
    }
}
