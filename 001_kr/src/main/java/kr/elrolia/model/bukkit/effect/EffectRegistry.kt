package kr.elrolia.model.bukkit.effect

/**
 * 파싱된 이펙트를 id → 정의 맵으로 보관.
 *
 * 스냅샷 + @Volatile 스왑 → 리로드 중 레이스 시에도 읽기가 안 깨진다.
 */
object EffectRegistry {

    @Volatile
    private var effects: Map<String, EffectDefinition> = emptyMap()

    /** 전역 이펙트 맵 교체. */
    fun replaceAll(entries: Map<String, EffectDefinition>) {
        // Copying means later changes to the caller's map never reach readers, and the single
        // volatile write swaps the whole map at once.
        effects = LinkedHashMap(entries)
    }

    @Volatile
    private var local: Map<String, EffectDefinition> = emptyMap()

    /** 몹별 로컬 이펙트 맵(`몹id:이펙트id`) 교체. */
    fun replaceLocal(entries: Map<String, EffectDefinition>) {
        local = LinkedHashMap(entries)
    }

    /** id의 raw steps(파서 결과). 없으면 null. */
    fun get(id: String): List<ParsedLine>? = effects[id]?.lines

    /**
     * [ctx]에 대해 실제 실행할 steps를 결정한다.
     * - 정의가 없으면 null(no-op).
     * - 조건이 있는데 거짓이면 orElse id를 따라감(최대 [MAX_ELSE_DEPTH]).
     */
    fun resolve(id: String, ctx: EffectContext): List<ParsedLine>? =
        resolve(id, ctx, 0)

    private fun resolve(
        id: String,
        ctx: EffectContext,
        depth: Int,
    ): List<ParsedLine>? {
        // This bounds orElse chains such as a→b→a. Starting at depth 0, at most nine definitions
        // are checked.
        if (depth > MAX_ELSE_DEPTH) return null
        val def = definitionOf(id, ctx) ?: return null

        val cond = def.condition ?: return def.lines
        // A condition that throws counts as false, so the orElse path is taken.
        val passed = runCatching { cond.eval(ctx, null) }.getOrDefault(false)
        if (passed) return def.lines

        return def.orElse?.let { resolve(it, ctx, depth + 1) }
    }

    private fun definitionOf(
        id: String,
        ctx: EffectContext,
    ): EffectDefinition? {
        // A mob-local entry keyed "mobId:id" overrides the global definition with the same id.
        EffectEngine.mobId(ctx.mob)?.let { mobId ->
            local["$mobId:$id"]?.let { return it }
        }
        return effects[id]
    }

    /** 등록된 전역 이펙트 id 목록 (스냅샷 기준). */
    fun ids(): Set<String> = effects.keys

    private const val MAX_ELSE_DEPTH = 8
}
