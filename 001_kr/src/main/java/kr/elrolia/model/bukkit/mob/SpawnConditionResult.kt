package kr.elrolia.model.bukkit.mob

/** the outcome of building a [SpawnCondition]. */
sealed interface SpawnConditionResult {
    /** a successfully built condition. */
    class Ok(val condition: SpawnCondition) : SpawnConditionResult
    /** a malformed condition block. */
    class Error(val message: String, val hint: String? = null) : SpawnConditionResult
}
