package kr.elrolia.model.bukkit.effect

import org.bukkit.attribute.Attribute
import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity

/**
 * Boolean expression grammar:
 *
 *   expr   := or
 *   or     := and   ( '||' and )*
 *   and    := unary ( '&&' unary )*
 *   unary  := '!' unary | '(' expr ')' | comparison
 *   compare := function | operand ( op operand )?     // bare operand = truthiness
 *
 * A function is a registered condition name, optionally followed by `{args}` or `[args]`.
 *
 * Operands ([operandOf]): numbers, var.<name> or <prefix>.var.<name> variable references,
 * skylight/blocklight/height/y/chance/random/time/daytime/light/moonphase/health/maxhealth/
 * spawndistance/distancefromspawn. Any token that is not a number, a variable or a built-in
 * resolves as a string LITERAL.
 *
 * Numeric compare when both sides are numeric; otherwise ==/!= compare as case-insensitive strings.
 *
 * Malformed input returns null.
 */
object ConditionParser {

    /**
     * Two-character operators come first so that ">=" is not read as ">" followed by a stray "=".
     */
    private val COMPARATORS = listOf(">=", "<=", "==", "!=", ">", "<")

    /**
     * Any exception during parsing, such as a failed require or a provider rejection, becomes a
     * null result.
     */
    fun parse(src: String): Condition? = runCatching {
        val parser = Parser(src)
        val expression = parser.parseOr()
        // Rejects leftovers such as "a b", where only "a" would otherwise be used.
        require(parser.atEnd) { "unexpected trailing input" }
        expression
    }.getOrNull()

    private class Parser(private val s: String) {
        private var i = 0

        val atEnd: Boolean
            get() {
                skip()
                return i >= s.length
            }

        private fun skip() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        private fun take(token: String): Boolean {
            skip()
            if (!s.startsWith(token, i)) return false
            i += token.length
            return true
        }

        // Calls parseAnd, so && binds tighter than ||. Chains fold left, and || skips the right
        // side once the left is true.
        fun parseOr(): Condition {
            var a = parseAnd()
            while (take("||")) {
                val l = a
                val r = parseAnd()
                a = Condition { c, t -> l.eval(c, t) || r.eval(c, t) }
            }
            return a
        }

        private fun parseAnd(): Condition {
            var a = parseUnary()
            while (take("&&")) {
                val l = a
                val r = parseUnary()
                a = Condition { c, t -> l.eval(c, t) && r.eval(c, t) }
            }
            return a
        }

        private fun parseUnary(): Condition {
            skip()
            // Excludes "!=" so that the inequality comparator is never taken as negation.
            if (s.startsWith("!", i) && !s.startsWith("!=", i)) {
                i++
                val inner = parseUnary()
                return Condition { c, t -> !inner.eval(c, t) }
            }
            if (take("(")) {
                val inner = parseOr()
                require(take(")")) { "expected ')'" }
                return inner
            }
            return parseComparison()
        }

        private fun parseComparison(): Condition {
            // Tries a registered condition first. On a miss the position is restored and the same
            // text is read as an operand.
            conditionFunction()?.let { return it }
            val left = operand()
            val op = comparator() ?: return Condition { c, t -> truthy(left.resolve(c, t)) }
            val right = operand()
            return Condition { c, t -> compare(left.resolve(c, t), op, right.resolve(c, t)) }
        }

        private fun conditionFunction(): Condition? {
            skip()
            val save = i
            val start = i
            while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_')) i++
            if (i == start) return null
            val name = s.substring(start, i)
            var arg: String? = null
            if (i < s.length && (s[i] == '{' || s[i] == '[')) {
                val close = if (s[i] == '{') '}' else ']'
                val argStart = i + 1
                var depth = 0
                // One depth counter covers both bracket kinds, so "f{a[b]}" ends just after the
                // final '}'.
                do {
                    when {
                        s[i] == '{' || s[i] == '[' -> depth++
                        s[i] == '}' || s[i] == ']' -> depth--
                    }
                    i++
                } while (i < s.length && depth > 0)
                // Unbalanced brackets rewind, so the text is read as an operand instead.
                if (depth != 0) {
                    i = save
                    return null
                }
                arg = s.substring(argStart, i - 1)
                // The last bracket must match the opener. "f{a]" balances to depth 0 but is still
                // rejected here.
                if (s.getOrNull(i - 1) != close) {
                    i = save
                    return null
                }
            } else {
                skip()
                // A registered bare name followed by a comparator is an operand. For example,
                // "health > 5" compares values even if a "health" condition exists.
                if (!ConditionRegistry.has(name) || COMPARATORS.any { s.startsWith(it, i) }) {
                    i = save
                    return null
                }
            }
            val provider = ConditionRegistry.get(name) ?: run {
                i = save
                return null
            }
            // A provider that returns null fails the whole parse. It does not fall back to an
            // operand.
            return provider.create(arg) ?: throw IllegalArgumentException("invalid condition '$name'")
        }

        private fun comparator(): String? {
            skip()
            for (op in COMPARATORS) if (s.startsWith(op, i)) {
                i += op.length
                return op
            }
            return null
        }

        private fun operand(): Operand {
            skip()
            val start = i
            // Operands stop at whitespace or an operator character, so "a==b" splits into "a",
            // "==", "b".
            while (i < s.length && !s[i].isWhitespace() && !s.substring(i, i + 1).let { it in "&|<>=!()" }) i++
            require(i > start) { "expected a value" }
            return operandOf(s.substring(start, i))
        }
    }

    /**
     * Location the environment values sample from: the condition subject's location when there is
     * a subject, else the context location.
     */
    private fun place(ctx: EffectContext, subject: Entity?) = subject?.location ?: ctx.location

    /** Resolve an operand token to a value provider evaluated at each call. */
    private fun operandOf(token: String): Operand {
        // Numbers are checked before variables and built-ins, so "5" is never a literal.
        token.toDoubleOrNull()?.let { n -> return Operand { _, _ -> n } }
        varRef(token.lowercase())?.let { ref -> return Operand { c, t -> VariableStore.get(ref, c, t) } }
        return when (token.lowercase()) {
            "blocklight" -> Operand { c, t -> place(c, t).block.lightFromBlocks.toDouble() }
            "skylight" -> Operand { c, t -> place(c, t).block.lightFromSky.toDouble() }
            "daytime" -> Operand { c, t -> place(c, t).world.time.toDouble() }
            "height", "y" -> Operand { c, t -> place(c, t).y }
            "chance", "random" -> Operand { _, _ -> Math.random() }
            "moonphase" -> Operand { c, t -> (place(c, t).world.fullTime / 24000 % 8).toDouble() }
            "time" -> Operand { c, _ -> c.location.world.gameTime.toDouble() }
            "health" -> Operand { c, _ -> (c.mobOrNull as? LivingEntity)?.health ?: 0.0 }
            "maxhealth" -> Operand { c, _ -> (c.mobOrNull as? LivingEntity)?.let { it.getAttribute(Attribute.MAX_HEALTH)?.value ?: it.health } ?: 0.0 }
            "light" -> Operand { c, t -> place(c, t).block.lightLevel.toDouble() }
            "spawndistance", "distancefromspawn" -> Operand { c, t ->
                val l = place(c, t); val sp = l.world.spawnLocation
                // Horizontal distance only, with y ignored. For example, dx 3 and dz 4 give 5.0.
                kotlin.math.hypot(l.x - sp.x, l.z - sp.z)
            }
            else -> Operand { _, _ -> token } // literal string
        }
    }

    /** Recognise a var.<name> token (with an optional target prefix, then re-joined for VariableRef). */
    private fun varRef(token: String): VariableRef? = when {
        // "var.hp" gives "hp", and "caster.var.hp" gives "caster.hp".
        token.startsWith("var.") -> VariableRef.parse(token.substring(4))
        ".var." in token -> VariableRef.parse(token.substringBefore(".var.") + "." + token.substringAfter(".var."))
        else -> null
    }

    /**
     * The string "0" is truthy here. Only empty strings and "false" in any case count as false.
     */
    private fun truthy(v: Any?): Boolean = when (v) {
        null -> false
        is Number -> v.toDouble() != 0.0
        is String -> v.isNotEmpty() && !v.equals("false", true)
        else -> true
    }

    /**
     * Numeric compare when both sides are numeric; otherwise compare case-insensitive exact strings
     * for `==`/`!=`. Any other comparator on the non-numeric path is false.
     */
    private fun compare(l: Any?, op: String, r: Any?): Boolean {
        // Null counts as 0, so an unset variable compared against 5 still uses the numeric path.
        val ln = numeric(l)
        val rn = numeric(r)
        if (ln != null && rn != null) {
            return when (op) {
                ">" -> ln > rn
                "<" -> ln < rn
                ">=" -> ln >= rn
                "<=" -> ln <= rn
                "==" -> ln == rn
                else -> ln != rn
            }
        }
        val ls = text(l)
        val rs = text(r)
        return when (op) {
            "==" -> ls.equals(rs, true)
            "!=" -> !ls.equals(rs, true)
            else -> false
        }
    }

    // Null counts as 0; a non-numeric side returns null so compare() falls back to the string match.
    private fun numeric(v: Any?): Double? = when (v) {
        is Number -> v.toDouble()
        null -> 0.0
        is String -> v.toDoubleOrNull()
        else -> null
    }

    /**
     * Whole doubles lose ".0", so 3.0 prints as "3" and matches the literal "3"
     * case-insensitively.
     */
    private fun text(v: Any?): String = when (v) {
        null -> ""
        is Double -> if (v.isFinite() && v == kotlin.math.floor(v)) v.toLong().toString() else v.toString()
        else -> v.toString()
    }
}
