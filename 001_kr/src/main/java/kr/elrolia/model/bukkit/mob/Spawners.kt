package kr.elrolia.model.bukkit.mob

import kr.elrolia.model.bukkit.effect.parseTicks

/**
 * Parses a spawner interval/limit/duration. Bare numeric values are taken as **seconds** (scaled to
 * ticks); anything else is routed through [parseTicks]. Returns `null` for anything unparseable so
 * the config loader can warn rather than throw.
 */
fun parseSpawnerTicks(raw: String): Int? {
    val s = raw.trim()
    // A bare number is in seconds at 20 ticks each and is truncated. For example, "1.5" gives 30
    // and "0.04" gives 0.
    s.toDoubleOrNull()?.let { return (it * 20).toInt() }
    return parseTicks(s)
}

/** Formats [ticks] as a short duration such as `45s`, `2m` or `2m 5s`. */
fun formatTicks(ticks: Int): String {
    if (ticks <= 0) return "now"
    // Integer division drops partial seconds. For example, 59 ticks shows "2s" and 2500 ticks is
    // 125 s, shown as "2m 5s".
    val seconds = ticks / 20
    return if (seconds < 60) "${seconds}s" else {
        val minutes = seconds / 60
        val rest = seconds % 60
        if (rest == 0) "${minutes}m" else "${minutes}m ${rest}s"
    }
}
