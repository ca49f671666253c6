/*
 * Subtracts a fixed amount from a stored variable and writes the result back, once per target
 * entity for TARGET scope and otherwise once.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

class VariableSubtractMechanic(private val ref: VariableRef, private val amount: Double) : Mechanic {
  override fun execute(ctx: EffectContext, targets: List<Entity>) {
    // A missing or non-numeric value reads as 0.0, so subtracting 2 from it stores -2.0.
    if (ref.scope == VarScope.TARGET) targets.forEach { VariableStore.set(ref, ctx, it, VariableStore.number(ref, ctx, it) - amount) }
    else VariableStore.set(ref, ctx, null, VariableStore.number(ref, ctx, null) - amount)
  }
}
