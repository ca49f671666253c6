/*
 * Copies a variable to another reference, then unsets the source; if the source is missing,
 * neither reference changes.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

// Moves a variable's value to another reference and unsets the source.
class VariableMoveMechanic(private val from: VariableRef, private val to: VariableRef) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        // For a TARGET scope, only the first target is used as the subject; with no targets the
        // subject is null.
        val subjFrom = if (from.scope == VarScope.TARGET) targets.firstOrNull() else null
        val subjTo = if (to.scope == VarScope.TARGET) targets.firstOrNull() else null
        val value = VariableStore.get(from, ctx, subjFrom) ?: return
        VariableStore.set(to, ctx, subjTo, value)
        VariableStore.unset(from, ctx, subjFrom)
    }
}
