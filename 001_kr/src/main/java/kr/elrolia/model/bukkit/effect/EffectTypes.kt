package kr.elrolia.model.bukkit.effect

/**
 * 이펙트 `type=` 분기 이름.
 *
 * - [FUNCTION]: mechanic steps(기본값). 값이 없거나 비어 있으면 이쪽.
 * - [SPAWN]: 스폰 규칙.
 */
object EffectTypes {
    /** 타입을 지정하는 키 이름. 대소문자 무관. */
    const val KEY = "type"

    /**
     * "effect" is also in FUNCTION_NAMES, so canonical(FUNCTION) returns FUNCTION.
     */
    const val FUNCTION = "effect"
    const val SPAWN = "spawn"

    /**
     * These sets hold lowercase names only, because input is lowercased before lookup.
     */
    private val FUNCTION_NAMES = setOf("effect", "function", "skill", "lines")
    private val SPAWN_NAMES = setOf("spawn", "spawnrule", "naturalspawn")

    /** 알려진 type 이름 전체(별칭 포함). 소문자, 정렬됨. */
    val NAMES: Set<String> = (FUNCTION_NAMES + SPAWN_NAMES).toSortedSet()

    /**
     * [raw] 값을 canonical type 이름으로 정규화한다 ([FUNCTION] 또는 [SPAWN]).
     * 값이 없으면([raw]=null/빈값) 기본값 [FUNCTION]. 알 수 없는 이름은 null.
     */
    fun canonical(raw: String?): String? {
        // Null, empty and whitespace-only input all become FUNCTION.
        val s = raw?.trim()?.lowercase().orEmpty()
        if (s.isEmpty()) return FUNCTION
        // Unknown names return null, which keeps them apart from a missing type.
        return when {
            s in FUNCTION_NAMES -> FUNCTION
            s in SPAWN_NAMES -> SPAWN
            else -> null
        }
    }

    /**
     * [keys]에서 대소문자 무관하게 type 키를 찾아 [get]으로 얻은 raw 값을 문자열로 돌려준다.
     */
    fun rawOf(keys: Collection<String>, get: (String) -> Any?): String? =
        keys.firstOrNull { it.equals(KEY, ignoreCase = true) }?.let(get)?.toString()
}
