/*
 * Turns a text formula into an `Expr` by recursive descent, yielding a tree of closures that is
 * evaluated later with a `t` and a `time` value. A single cursor is shared by every parser method;
 * `peek` skips whitespace and returns `END` at the end of input. Precedence runs from `expr` (`+
 * -`) through `term` (`* / %`) and `power` (`^`) to `unary` and `primary`. Each level consumes its
 * operator character and then wraps the already-compiled children in a new closure. `compile`
 * turns any parse failure into null.
 */
package kr.elrolia.model.bukkit.effect

import kotlin.math.atan
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * A tiny zero-dependency math expression compiler.
 *
 * Grammar: `+ - * / %` (% is truncated remainder), `^` (power, right-assoc),
 * parentheses, unary `+ -`, numeric literals, the constants `pi e tau`, and the
 * variables `t` (alias `value`) and `time`. Functions: `sin cos tan asin acos atan
 * sinh cosh tanh sqrt cbrt abs exp ln log log2 floor ceil round sign`.
 *
 * Compiles to a tree of closures.
 */
internal object MathExpr {

    /** Compiles [src] into an [Expr], or null if it does not parse. */
    fun compile(src: String): Expr? = try {
        Parser(src).parse()
    } catch (@Suppress("TooGenericExceptionCaught") t: Throwable) {
        null
    }

    @Suppress("TooManyFunctions")
    private class Parser(private val s: String) {
        /**
         * `peek` moves this cursor past whitespace but never past the character it returns, so
         * every caller must increment it itself.
         */
        private var i = 0

        fun parse(): Expr {
            val e = expr()
            // `expr` stops at the first character it cannot use. For `1 2` it stops at `2`, and
            // this line rejects the leftover input.
            if (peek() != END) throw IllegalArgumentException("unexpected '${s[i]}'")
            return e
        }

        private fun peek(): Char {
            while (i < s.length && s[i].isWhitespace()) i++
            return if (i < s.length) s[i] else END
        }

        private fun expr(): Expr {
            var a = term()
            // The loop folds to the left, so `8-3-2` builds `(8-3)-2 = 3`. Copying `a` into `l`
            // makes each closure capture the previous tree rather than the reassigned variable.
            while (true) {
                when (peek()) {
                    '+' -> { i++; val b = term(); val l = a; a = Expr { t, time -> l.eval(t, time) + b.eval(t, time) } }
                    '-' -> { i++; val b = term(); val l = a; a = Expr { t, time -> l.eval(t, time) - b.eval(t, time) } }
                    else -> return a
                }
            }
        }

        private fun term(): Expr {
            var a = power()
            while (true) {
                when (peek()) {
                    '*' -> { i++; val b = power(); val l = a; a = Expr { t, time -> l.eval(t, time) * b.eval(t, time) } }
                    '/' -> { i++; val b = power(); val l = a; a = Expr { t, time -> l.eval(t, time) / b.eval(t, time) } }
                    '%' -> { i++; val b = power(); val l = a; a = Expr { t, time -> l.eval(t, time) % b.eval(t, time) } }
                    else -> return a
                }
            }
        }

        private fun power(): Expr {
            val a = unary()
            // The exponent is parsed by recursing into `power`, so `2^3^2` is `2^(3^2) = 512`. The
            // base comes from `unary`, so `-2^2` evaluates as `(-2)^2 = 4`.
            if (peek() != '^') return a
            i++
            val b = power()
            return Expr { t, time -> a.eval(t, time).pow(b.eval(t, time)) }
        }

        private fun unary(): Expr = when (peek()) {
            '-' -> { i++; val a = unary(); Expr { t, time -> -a.eval(t, time) } }
            '+' -> { i++; unary() }
            else -> primary()
        }

        private fun primary(): Expr {
            val c = peek()
            if (c == '(') {
                i++
                val e = expr()
                if (peek() != ')') throw IllegalArgumentException("expected ')'")
                i++
                return e
            }
            // A leading dot is allowed, so `.5` is a valid literal.
            if (c.isDigit() || c == '.') return number()
            if (c.isLetter() || c == '_') return identifier()
            throw IllegalStateException("unexpected '$c'")
        }

        private fun number(): Expr {
            val start = i
            // Digits and dots are consumed greedily, with no exponent form. For `1e3`, only `1` is
            // read and the trailing `e3` makes `parse` fail.
            while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
            val v = s.substring(start, i).toDouble()
            return Expr { _, _ -> v }
        }

        private fun identifier(): Expr {
            val start = i
            while (i < s.length && (s[i].isLetterOrDigit() || s[i] == '_')) i++
            val name = s.substring(start, i).lowercase()
            // Names are lowercased before lookup, so `PI` and `Sin(x)` both resolve. A name
            // followed by `(` is treated as a function call.
            if (peek() != '(') return variable(name)
            i++
            val arg = expr()
            if (peek() != ')') throw IllegalArgumentException("expected ')'")
            i++
            val fn = FUNCTIONS[name] ?: throw IllegalStateException("unknown function '$name'")
            return Expr { t, time -> fn(arg.eval(t, time)) }
        }

        private fun variable(name: String): Expr = when (name) {
            "t", "value" -> Expr { t, _ -> t }
            "time" -> Expr { _, time -> time }
            "pi" -> Expr { _, _ -> kotlin.math.PI }
            "tau" -> Expr { _, _ -> 2 * kotlin.math.PI }
            "e" -> Expr { _, _ -> kotlin.math.E }
            else -> throw IllegalStateException("unknown variable '$name'")
        }
    }

    private val FUNCTIONS: Map<String, (Double) -> Double> = mapOf(
        "sin" to { x: Double -> sin(x) },
        "cos" to { x: Double -> cos(x) },
        "tan" to { x: Double -> tan(x) },
        "asin" to { x: Double -> kotlin.math.asin(x) },
        "acos" to { x: Double -> kotlin.math.acos(x) },
        "atan" to { x: Double -> atan(x) },
        "sinh" to { x: Double -> kotlin.math.sinh(x) },
        "cosh" to { x: Double -> kotlin.math.cosh(x) },
        "tanh" to { x: Double -> kotlin.math.tanh(x) },
        "sqrt" to { x: Double -> sqrt(x) },
        "cbrt" to { x: Double -> kotlin.math.cbrt(x) },
        "abs" to { x: Double -> kotlin.math.abs(x) },
        "exp" to { x: Double -> exp(x) },
        "ln" to { x: Double -> ln(x) },
        "log" to { x: Double -> log10(x) },
        "log2" to { x: Double -> log2(x) },
        "floor" to { x: Double -> floor(x) },
        "ceil" to { x: Double -> ceil(x) },
        "round" to { x: Double -> kotlin.math.round(x) },
        "sign" to { x: Double -> kotlin.math.sign(x) },
    )

    /**
     * `peek` returns this sentinel once the input is exhausted.
     */
    private const val END = '\u0000'
}
