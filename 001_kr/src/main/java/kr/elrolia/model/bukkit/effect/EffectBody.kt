package kr.elrolia.model.bukkit.effect

/**
 * Reference to an effect body — exactly one of:
 *   - a registry **named reference**, or
 *   - an **inline** body (`{thunder{power=2}}`).
 *
 * The inline body's interior is a `;`-separated mechanic list, split via [EffectParser.splitTopLevel]
 * and parsed line by line with [EffectParser.parse]. Unbraced names NEVER fall back to inline — the
 * reference stays a reference.
 */
sealed interface EffectBody {

    /** The parsed lines for this body, or null when it cannot be resolved. */
    fun resolve(ctx: EffectContext): List<ParsedLine>?

    /** registry named reference, resolved through [EffectRegistry] on each call. */
    class Named(private val id: String) : EffectBody {
        // Looked up on every call, so a changed registry entry is seen at once; null means
        // unresolved.
        override fun resolve(ctx: EffectContext): List<ParsedLine>? = EffectRegistry.resolve(id, ctx)
    }

    /** inline body. [lines] fully parsed up front. */
    class Inline(private val lines: List<ParsedLine>) : EffectBody {
        /**
         * Returns the same pre-parsed list on every call, with no per-context work.
         */
        override fun resolve(ctx: EffectContext): List<ParsedLine> = lines
    }

    companion object {
        /** Parse a body value: braced ⇒ [Inline], bare ⇒ [Named]. Null when braced but malformed or empty. */
        fun parse(raw: String): EffectBody? {
            val s = raw.trim()
            if (!s.startsWith("{")) return Named(s)
            // An opening brace without a closing one is malformed and gives null.
            if (!s.endsWith("}")) return null
            // Splits only on top-level ';'. For example, "{a{x=1;y=2};b}" yields "a{x=1;y=2}" and
            // "b".
            val lines = EffectParser.splitTopLevel(s.substring(1, s.length - 1), ';')
                .mapNotNull { piece -> piece.trim().takeIf { it.isNotEmpty() }?.let { EffectParser.parse(it) ?: return null } }
            // A body with no lines, such as "{}" or "{ ; }", gives null rather than an empty
            // Inline.
            return lines.takeIf { it.isNotEmpty() }?.let(::Inline)
        }
    }
}
