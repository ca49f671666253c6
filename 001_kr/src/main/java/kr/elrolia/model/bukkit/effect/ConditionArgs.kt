package kr.elrolia.model.bukkit.effect

/**
 * The keyed arguments of a condition: `key=value` pairs split on `;` or whitespace, so
 * `has{i=diamond a=2}` and `x{percent=false;mana=103}` both read. Keys match case-insensitively;
 * a word without `=` is the bare value (`isbiome{plains}`).
 */
class ConditionArgs(raw: String?) {
    private val attrs = HashMap<String, String>()
    private var bare: String? = null

    init {
        for (chunk in raw.orEmpty().split(';', ' ', '\t', '\n').filter { it.isNotBlank() }) {
            val eq = chunk.indexOf('=')
            if (eq < 0) bare = bare ?: chunk.trim().unquote()
            else attrs[chunk.substring(0, eq).trim().lowercase()] = chunk.substring(eq + 1).trim().unquote()
        }
    }

    /** The value of the first present key among [keys]; keyed values only. */
    fun named(vararg keys: String): String? = keys.firstNotNullOfOrNull { attrs[it.lowercase()] }

    /** Like [named], falling back to the bare value. */
    fun string(vararg keys: String): String? = named(*keys) ?: bare

    fun double(vararg keys: String): Double? = string(*keys)?.toDoubleOrNull()

    /** Parsed as a double and truncated. */
    fun int(vararg keys: String): Int? = double(*keys)?.toInt()
}
