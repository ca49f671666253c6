package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

// A TARGET-scoped op repeats per target; other scopes resolve one subject-less value.
// `+`/`-` read the current number then write, `u` unsets, anything else assigns the value.
class VarMechanic(
    private val ops: List<VarOp>,
) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        for (o in ops) {
            // Ops run in list order, so later ops see earlier writes; with no targets a TARGET op
            // does nothing.
            if (o.ref.scope == VarScope.TARGET) targets.forEach { applyOp(o, ctx, it) } else applyOp(o, ctx, null)
        }
    }

    private fun applyOp(o: VarOp, ctx: EffectContext, subject: Entity?) {
        // `+` and `-` expect a Double value, other assignments a non-null one; `u` ignores value.
        when (o.op) {
            '+' -> VariableStore.set(o.ref, ctx, subject, VariableStore.number(o.ref, ctx, subject) + o.value as Double)
            '-' -> VariableStore.set(o.ref, ctx, subject, VariableStore.number(o.ref, ctx, subject) - o.value as Double)
            'u' -> VariableStore.unset(o.ref, ctx, subject)
            else -> VariableStore.set(o.ref, ctx, subject, o.value!!)
        }
    }
}
