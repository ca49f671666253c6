package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

// Reads the current numeric value, evaluates the equation with it and the world's game time,
// then stores the result.
class VariableMathMechanic(private val ref: VariableRef, private val equation: Expr) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        // Game time is read once, so every target sees the same value.
        val time = ctx.mob.world.gameTime.toDouble()
        // Each target's own old value feeds the equation independently.
        if (ref.scope == VarScope.TARGET) targets.forEach { target ->
            val old = VariableStore.number(ref, ctx, target)
            VariableStore.set(ref, ctx, target, equation.eval(old, time))
        } else {
            val old = VariableStore.number(ref, ctx, null)
            VariableStore.set(ref, ctx, null, equation.eval(old, time))
        }
    }
}
