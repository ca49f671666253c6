package kr.elrolia.model.bukkit.mob

/** a gate evaluated against the spawn location. */
fun interface SpawnCondition {
    /** true to allow the spawn. */
    fun test(context: SpawnConditionContext): Boolean
}
