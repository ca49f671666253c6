package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/** A value operand of a mechanic. */
internal fun interface Operand {
    /** Resolves the value for the context and target; may be null. */
    fun resolve(ctx: EffectContext, target: Entity?): Any?
}
