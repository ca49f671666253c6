package kr.elrolia.model.bukkit.effect

/**
 * Factory for one parsed boolean [Condition], selected by condition id through [ConditionRegistry.get].
 *
 * [create] is called at parse time with the raw inner argument string between `{`/`}` or `[`/`]` (e.g. for
 * `stathasmana{percent=false;mana=103}` it receives `percent=false;mana=103`, for a bare `isarmored`
 * it receives null). Returning null marks the condition as invalid and parsing fails.
 */
fun interface ConditionProvider {
    /**
     * Called once per occurrence during parsing. Returning null or throwing makes
     * ConditionParser.parse return null.
     */
    fun create(args: String?): Condition?
}
