package kr.elrolia.model.bukkit.effect

import java.util.Locale

/**
 * Parses one effect line into a [ParsedLine]. Pure and stateless. Line grammar:
 *
 * ```
 * [+trigger] <mechanic[{attrs}]> [args...] [@targeter]
 * ```
 *
 * `+trigger` is optional; `~` and `#` work as trigger prefixes too. Quoted mechanic args and
 * `key=value` attributes in `{}` are kept intact, as are nested `{...}` bodies inside an attribute.
 */
object EffectParser {

    /** The prefixes that tag a token as a *trigger*. */
    val TRIGGER_PREFIXES = charArrayOf('+', '~', '#')

    /**
     * Parse a line. The success-only convenience over [parseDetailed], for call sites that only
     * want the line; a failure gives `null`.
     */
    fun parse(raw: String): ParsedLine? = (parseDetailed(raw) as? ParseResult.Success)?.line

    /**
     * Parse a line, explaining a failure instead of swallowing it. Each failure names the
     * offending piece and, where one is found, the closest valid spelling.
     */
    fun parseDetailed(raw: String): ParseResult {
        val tokens = tokenize(raw.trim())
        if (tokens.isEmpty()) return ParseResult.Failure("the line is empty")

        var trigger: String? = null
        var targeter: Targeter? = null
        val rest = ArrayList<String>()
        for (tok in tokens) {
            when {
                // first() cannot fail because tokenize never emits an empty token. Quotes are
                // already stripped, so a quoted argument starting with + ~ # or @ is still taken
                // as a trigger or targeter. A later trigger or targeter overrides an earlier one.
                tok.first() in TRIGGER_PREFIXES -> {
                    val name = tok.substring(1)
                    // Aliases are resolved here, so an unknown trigger fails at parse time.
                    trigger = TriggerRegistry.resolve(name)
                        ?: return ParseResult.Failure(
                            "unknown trigger '$tok'",
                            Suggest.didYouMean(name.removePrefix("on"), TriggerRegistry.names())
                                ?.let { "did you mean '+on${it.replaceFirstChar { c -> c.uppercase() }}'?" }
                                ?: "known triggers: ${TriggerRegistry.names().joinToString()}",
                        )
                }
                tok.startsWith("@") -> {
                    val spec = tok.substring(1)
                    targeter = Targeters.parse(spec)
                        ?: return Targeters.problem(spec).let { (reason, hint) -> ParseResult.Failure(reason, hint) }
                }
                else -> rest += tok
            }
        }
        if (rest.isEmpty()) {
            return ParseResult.Failure(
                "the line has no mechanic - only a trigger/targeter",
                "a line needs something to do, e.g. narrate \"hello\" +onSpawn @self",
            )
        }

        // Triggers and targeters may sit anywhere, so the first leftover token is the mechanic.
        // For example, `+onSpawn narrate "hi"` gives rest = [narrate, hi].
        val name = rest.first().substringBefore('{').lowercase()
        // Whitespace inside braces does not split tokens, so `narrate{a=1; b=2}` is one token and
        // must end with its closing brace.
        if ('{' in rest.first() && !rest.first().endsWith("}")) {
            return ParseResult.Failure("mechanic '$name' has an unclosed '{'",
                "an attribute block looks like $name{key=value;key=value}")
        }
        // Checked before building, so a misspelled name gets a suggestion rather than the generic
        // "rejected its arguments" failure.
        if (!MechanicFactory.knows(name)) {
            return ParseResult.Failure(
                "unknown mechanic '$name'",
                Suggest.didYouMean(name, MechanicFactory.names())?.let { "did you mean '$it'?" }
                    ?: "see docs/NMEntities.md for the mechanic list",
            )
        }
        val built = parseMechanic(rest.first(), rest.drop(1))
            ?: return ParseResult.Failure(
                "mechanic '$name' rejected its arguments - a required attribute is missing or has a bad value",
                MechanicFactory.usage(name)?.let { "usage: $it" },
            )
        val (mechanic, ignoredKeys) = built
        return ParseResult.Success(
            ParsedLine(
                mechanic, trigger, targeter,
                // Attributes the mechanic never read are reported, not failed.
                ignored = ignoredKeys.takeIf { it.isNotEmpty() }?.let { IgnoredAttributes(name, it) },
            ),
        )
    }

    private fun parseMechanic(token: String, positional: List<String>): Pair<Mechanic, List<String>>? {
        val brace = token.indexOf('{')
        val name = (if (brace >= 0) token.substring(0, brace) else token).lowercase()
        // removeSuffix drops only one trailing brace, so nested bodies keep theirs: `m{x={y=1}}`
        // gives the body `x={y=1}`.
        val attrBody = if (brace >= 0) token.substring(brace + 1).removeSuffix("}") else null
        val attrs = attrBody?.let { parseAttributes(it) } ?: emptyMap()
        // The attribute names as written ride along next to the lowercased keys.
        val spellings = attrBody?.let { attributeSpellings(it) } ?: emptyMap()
        val args = MechanicArgs(positional, attrs, spellings)
        // Build first, then report: the keys left unread are the ones the mechanic ignored.
        val built = MechanicFactory.create(name, args) ?: return null
        return built to args.unreadKeys()
    }

    /**
     * `key=value;key=value`, with a value allowed to itself be a nested `{...}` body.
     *
     * Splits on **top-level** `;` only — a `;` inside a nested `{...}` belongs to the nested block.
     * Keys are trimmed and lowercased; values (and any nested body) are trimmed. Chunks without
     * `=` are skipped.
     */
    private fun parseAttributes(body: String): Map<String, String> =
        splitTopLevel(body, ';').mapNotNull { chunk ->
            val eq = chunk.indexOf('=')
            // Splits at the first '=', so `k=a=b` maps k to "a=b". A repeated key keeps its last
            // value.
            if (eq < 0) null else chunk.substring(0, eq).trim().lowercase() to chunk.substring(eq + 1).trim()
        }.toMap()

    /**
     * The attribute names as *written*, keyed by their lowercase form.
     *
     * Splits the body the same way as [parseAttributes]; a repeated name keeps whichever
     * occurrence was read last.
     */
    private fun attributeSpellings(body: String): Map<String, String> =
        splitTopLevel(body, ';').mapNotNull { chunk ->
            val eq = chunk.indexOf('=')
            // Same chunking and '=' rule as parseAttributes, so both maps share the same keys.
            if (eq < 0) null
            else chunk.substring(0, eq).trim().let { it.lowercase() to it }
        }.toMap()

    /**
     * Split [body] on [separator], but only the instances that sit at top level — i.e. not inside
     * a nested `{...}` block. A nested `{` raises a depth counter and its matching `}` lowers it; while
     * depth > 0 every char (separators included) is kept as-is, so nested blocks survive intact.
     * Depth is clamped at 0 to stay robust on unbalanced input.
     */
    internal fun splitTopLevel(body: String, separator: Char): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var depth = 0
        for (ch in body) {
            when {
                ch == '{' -> { depth++; cur.append(ch) }
                ch == '}' -> { if (depth > 0) depth--; cur.append(ch) }
                ch == separator && depth == 0 -> { out += cur.toString(); cur.clear() }
                else -> cur.append(ch)
            }
        }
        // The last piece is always added. A trailing separator or an empty body therefore yields
        // an empty chunk, which callers drop because it has no '='. For example, "a=1;b={c=2;d=3}"
        // splits into ["a=1", "b={c=2;d=3}"].
        out += cur.toString()
        return out
    }

    /**
     * Whitespace tokenizer whose whitespace is ignored inside both `"..."` quotes and `{...}` braces
     * (a nested mechanic body like `modifyStat{key=x;...}` can't break the whitespace split). Quote
     * characters are dropped; braces are kept in the token.
     */
    private fun tokenize(s: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var inQuotes = false
        var depth = 0
        for (ch in s) {
            when {
                // The quote toggles state but is never appended. An empty `""` makes no token, and
                // an unclosed quote keeps the rest of the line in one token. Braces still count
                // depth inside quotes.
                ch == '"' -> { inQuotes = !inQuotes; }
                ch == '{' -> { depth++; cur.append(ch) }
                ch == '}' -> { if (depth > 0) depth--; cur.append(ch) }
                ch.isWhitespace() && !inQuotes && depth == 0 -> {
                    // Consecutive spaces make no empty token, which is what keeps tok.first() safe
                    // in parseDetailed.
                    if (cur.isNotEmpty()) { out += cur.toString(); cur.clear() }
                }
                else -> cur.append(ch)
            }
        }
        if (cur.isNotEmpty()) out += cur.toString()
        return out
    }
}
