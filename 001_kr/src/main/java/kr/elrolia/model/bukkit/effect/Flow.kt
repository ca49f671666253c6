/*
 * Builds a predicate over a count from an amount string, trying a range, then a comparison prefix,
 * then a bare minimum, and falling back to at least one.
 */
package kr.elrolia.model.bukkit.effect

/** `amount=` 문법: `"2"` → ≥2, `"2to5"`, `">=1"`/`">1"`/`"<3"` 등 비교형. 값이 없거나 파싱 실패는 ≥1. */
fun amountMatcher(raw: String?): (Int) -> Boolean {
    val s = raw?.trim()?.replace(" ", "") ?: return { it >= 1 }
    Regex("^(-?\\d+)to(-?\\d+)$", RegexOption.IGNORE_CASE).find(s)?.let {
        val lo = it.groupValues[1].toInt()
        val hi = it.groupValues[2].toInt()
        // Bounds may be given in either order, so "5to2" matches 2 through 5.
        val min = minOf(lo, hi)
        val max = maxOf(lo, hi)
        return { n -> n in min..max }
    }
    // Two-character operators are checked first so ">=3" is not read as ">" followed by "=3".
    for (op in listOf(">=", "<=", "==", "!=", ">", "<")) {
        if (s.startsWith(op)) {
            val n = s.removePrefix(op).toIntOrNull() ?: return { it >= 1 }
            return when (op) {
                ">=" -> { n2 -> n2 >= n }
                "<=" -> { n2 -> n2 <= n }
                ">" -> { n2 -> n2 > n }
                "<" -> { n2 -> n2 < n }
                "==" -> { n2 -> n2 == n }
                else -> { n2 -> n2 != n }
            }
        }
    }
    // 접두 연산자 없는 bare 정수는 "최소 개수"로 취급한다(`amount=2` = 2개 이상).
    s.toIntOrNull()?.let { n -> return { it >= n } }
    return { it >= 1 }
}
