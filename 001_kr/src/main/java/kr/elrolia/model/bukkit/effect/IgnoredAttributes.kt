package kr.elrolia.model.bukkit.effect

/**
 * [IgnoredAttributes] — 한 메커닉 라인이 무시한 속성 키 집합.
 */
class IgnoredAttributes(
    val mechanic: String,
    val keys: List<String>,
) {
    /** 경고/디버그 표시용 한 줄 서술. */
    fun describe(): String = "mechanic '$mechanic' ignores ${keys.joinToString(", ") { "'$it'" }}"
}
