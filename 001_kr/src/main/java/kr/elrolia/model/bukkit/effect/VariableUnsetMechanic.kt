/*
 * Removes a stored variable, once per target entity for TARGET scope and otherwise once with no
 * subject.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

class VariableUnsetMechanic(private val ref: VariableRef) : Mechanic {
  override fun execute(ctx: EffectContext, targets: List<Entity>) {
    if (ref.scope == VarScope.TARGET) targets.forEach { VariableStore.unset(ref, ctx, it) }
    else VariableStore.unset(ref, ctx, null)
  }
}
