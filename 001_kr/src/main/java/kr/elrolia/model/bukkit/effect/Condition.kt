package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/**
 * A parsed boolean test ([ConditionParser], [ConditionRegistry]).
 */
fun interface Condition {
    /**
     * @param ctx the effect being run
     * @param target the subject being tested (a mechanic's first target), or null for the context alone
     */
    fun eval(ctx: EffectContext, target: Entity?): Boolean
}
