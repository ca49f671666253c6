package kr.elrolia.model.bukkit.effect

/**
 * A parsed action line.
 *
 * [trigger] == null - the line has no trigger of its own.
 */
class ParsedLine(
    val mechanic: Mechanic,
    val trigger: String?,
    val targeter: Targeter?,
    /** null = the line is clean. */
    val ignored: IgnoredAttributes? = null,
)
