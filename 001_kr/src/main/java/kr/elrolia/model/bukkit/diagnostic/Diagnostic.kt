package kr.elrolia.model.bukkit.diagnostic

/**
 * One configuration problem found while reading.
 *
 * It names the file, the part of that file the problem is about, what is wrong, the offending
 * value when there is one, and how to fix it.
 *
 * @property level how serious the problem is
 * @property section section of readers that found it
 * @property file resource file the problem is in
 * @property where which entry, slot, or key the problem is about
 * @property message what is wrong
 * @property hint how to fix it, when the fix is not obvious from the message
 * @property snippet value read from the file that caused the problem. Long values are shortened
 *   when the problem is printed to the log ([snippetShort]) but kept whole here
 */
public class Diagnostic(
    public val level: DiagnosticLevel,
    public val section: String,
    public val file: String,
    public val where: String?,
    public val message: String,
    public val hint: String? = null,
    public val snippet: String? = null,
) {
    private companion object {
        /**
         * Longest snippet printed in full to the log; longer ones are truncated.
         */
        const val SNIPPET_MAX = 160

        /**
         * For example, a 200-char value prints as its first 160 chars followed by "... (200
         * chars)".
         */
        fun shorten(value: String): String =
            if (value.length <= SNIPPET_MAX) value
            else "${value.take(SNIPPET_MAX)}... (${value.length} chars)"
    }

    /** The problem's headline, with its location, without the hint or snippet. */
    public fun headline(): String {
        // This gives "section/file -> where: message", and the arrow part is left out when where
        // is null.
        val location = buildString {
            append(section)
            append('/')
            append(file)
            if (where != null) append(" -> ").append(where)
        }
        return "$location: $message"
    }

    /** The snippet, shortened for the console. */
    public fun snippetShort(): String? = snippet?.let { shorten(it) }

    /** The problem as the lines printed to the log. */
    public fun lines(): List<String> = buildList {
        add(headline())
        // The snippet and hint go on their own indented lines, and each is omitted when null.
        snippetShort()?.let { add("  line: $it") }
        hint?.let { add("  hint: $it") }
    }
}
