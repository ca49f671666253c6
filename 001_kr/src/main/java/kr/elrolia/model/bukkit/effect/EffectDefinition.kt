package kr.elrolia.model.bukkit.effect

/**
 * A parsed effect block: the [lines], plus an optional [condition] that gates the *whole* block
 * and an optional [orElse] line to fire when it fails.
 */
class EffectDefinition(
    val lines: List<ParsedLine>,
    /** Optional gate over the whole block, or null. */
    val condition: Condition? = null,
    /** Single line fired instead of [lines] when [condition] is false, or null. */
    val orElse: String? = null,
)
