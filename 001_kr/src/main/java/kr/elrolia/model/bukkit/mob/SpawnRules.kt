package kr.elrolia.model.bukkit.mob

/**
 * Parses a `pack-size` value. Accepts a fixed count (`"3"`) or an inclusive range (`"2-4"`).
 * Returns `null` for anything unparseable or non-positive so the config loader can warn rather than
 * throw.
 */
fun parsePackSize(raw: String): PackSize? {
    val s = raw.trim()
    s.toIntOrNull()?.let { return if (it < 1) null else PackSize(it, it) }
    // Starting at index 1 keeps a leading minus with the minimum. For example, "-2-4" splits into
    // -2 and 4, then fails min < 1.
    val dash = s.indexOf('-', startIndex = 1)
    if (dash < 0) return null
    val min = s.substring(0, dash).trim().toIntOrNull() ?: return null
    val max = s.substring(dash + 1).trim().toIntOrNull() ?: return null
    return if (min < 1 || max < min) null else PackSize(min, max)
}
