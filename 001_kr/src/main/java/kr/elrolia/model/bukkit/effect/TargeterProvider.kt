package kr.elrolia.model.bukkit.effect

/**
 * Creates a [Targeter] for one `@name{args}` occurrence, selected by name through [Targeters].
 *
 * [create] receives the raw text between the braces (read it with [ConditionArgs]), or null for a
 * bare `@name`. Returning null rejects the line.
 */
fun interface TargeterProvider {
    fun create(args: String?): Targeter?
}
