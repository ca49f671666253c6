package kr.elrolia.model.bukkit.effect

/**
 * Result of parsing a line.
 * - [Success] - the line is parsed into a [ParsedLine].
 * - [Failure] - the line could not be parsed; [Failure.hint] is an optional hint.
 */
sealed interface ParseResult {
    class Success(val line: ParsedLine) : ParseResult
    /**
     * The message is required. The hint defaults to null when there is nothing to suggest.
     */
    class Failure(val message: String, val hint: String? = null) : ParseResult
}
