/*
 * Adds a fixed amount to a numeric variable, reading the current value and writing it back through
 * VariableStore.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

// TARGET-scoped variables resolve per target; other scopes resolve subject-less.
class VariableAddMechanic(private val ref: VariableRef, private val amount: Double) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        if (ref.scope == VarScope.TARGET) targets.forEach {
            // Each target's value is read and written separately, so with three targets each one
            // gains the amount once.
            VariableStore.set(ref, ctx, it, VariableStore.number(ref, ctx, it) + amount)
        } else VariableStore.set(ref, ctx, null, VariableStore.number(ref, ctx, null) + amount)
    }
}
