package kr.elrolia.model.bukkit.effect

import kr.elrolia.model.api.animation.AnimationIterator

/**
 * Parsed arguments handed to a [MechanicProvider] factory - a loose bag of named
 * attributes plus bare positional words, so each mechanic reads what it needs and
 * ignores the rest.
 */
@Suppress("TooManyFunctions")
class MechanicArgs(
    /** Bare words before any `=`, in order. */
    val positional: List<String>,
    /** The `key=value` attributes, by key. */
    private val attrs: Map<String, String>,
    /**
     * The key spelling the bundle actually wrote, by key, for reporting.
     * Missing entries fall back to the key itself.
     */
    private val written: Map<String, String> = emptyMap(),
) {
    /**
     * Keys a reader asked for, successfully or not. [unreadKeys] subtracts these, so
     * everything a mechanic factory looked at - on any code path - is thereby read.
     */
    private val asked = HashSet<String>()

    /** First non-null among [keys], unquoted. */
    fun string(vararg keys: String): String? {
        // All aliases are marked asked before the lookup, so a key that loses to an earlier alias
        // is not reported as unread.
        for (k in keys) asked += k.lowercase()
        // The first key in argument order wins; the lookup uses the key as given, not lowercased.
        for (k in keys) attrs[k]?.let { return it.unquote() }
        return null
    }

    /**
     * Attributes the factory never asked about, reported with the author's
     * original spelling.
     */
    fun unreadKeys(): List<String> = attrs.keys
        .filterNot { it in asked }
        .map { written[it] ?: it }

    /**
     * The value of [keys], or else all positional words joined by spaces;
     * null when that is blank.
     */
    fun text(vararg keys: String): String? =
        string(*keys) ?: positional.joinToString(" ").ifBlank { null }

    fun double(vararg keys: String): Double? = string(*keys)?.toDoubleOrNull()
    /**
     * Parsed as a double and truncated: "2.9" gives 2, "1e3" gives 1000.
     */
    fun int(vararg keys: String): Int? = string(*keys)?.toDoubleOrNull()?.toInt()
    /**
     * Any present value other than "true" (any case) or "1" is false, not null: "yes" gives false.
     */
    fun bool(vararg keys: String): Boolean? = string(*keys)?.let {
        it.equals("true", true) || it == "1"
    }

    /**
     * Tick count parsed by [parseTicks]. Null when absent or unparseable.
     */
    fun ticks(vararg keys: String): Int? = string(*keys)?.let(::parseTicks)

    /**
     * Effect-length read with the `forever` sentinel: `forever`, `infinite` or
     * `always` give 0. Otherwise the usual tick parse, falling back to [default].
     */
    fun duration(default: Int, vararg keys: String): Int {
        // When no key is present, the result is [default].
        val raw = string(*keys) ?: return default
        // The forever words match case-insensitively; a value that does not parse also falls back
        // to [default].
        return if (raw.lowercase() in FOREVER_WORDS) 0 else parseTicks(raw) ?: default
    }

    /** The `key=value` attributes with unquoted values; marks every key as read. */
    fun entries(): Map<String, String> {
        // Every attribute counts as read, so none shows up in unreadKeys().
        asked += attrs.keys
        return attrs.mapValues { it.value.unquote() }
    }

    /**
     * Playback mode from any of the spellings a bundle uses: `loop=true` /
     * `mode=loop`, `loop=false` / `type=play_once`, `loop=freeze` / `mode=freeze`
     * / `type=hold`. Null when unspecified so the caller's default survives.
     */
    fun animationType(): AnimationIterator.Type? = when (
        string("loop", "type", "mode")?.lowercase()
    ) {
        "loop", "true" -> AnimationIterator.Type.LOOP
        "play_once", "once", "false", "playonce" -> AnimationIterator.Type.PLAY_ONCE
        "freeze", "hold_on_last", "holdonlast", "hold" -> AnimationIterator.Type.HOLD_ON_LAST
        else -> null
    }

    private companion object {
        val FOREVER_WORDS = setOf("forever", "infinite", "always")
    }
}
