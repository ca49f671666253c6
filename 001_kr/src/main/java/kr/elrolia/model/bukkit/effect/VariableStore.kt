package kr.elrolia.model.bukkit.effect

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.entity.Entity

/**
 * 효과 변수 저장소. 스코프별로 저장 위치가 다르다.
 *  - GLOBAL: 서버 전역
 *  - WORLD: 월드별
 *  - SKILL: 컨텍스트의 skillVars에 보관
 *  - CASTER/TARGET: 엔티티별 — UUID로 추적
 *
 * 값은 문자열/숫자 등의 객체.
 */
object VariableStore {

  private val global = ConcurrentHashMap<String, Any>()
  private val worlds = ConcurrentHashMap<UUID, MutableMap<String, Any>>()
  private val entities = ConcurrentHashMap<UUID, MutableMap<String, Any>>()

  /**
   * Returns null for CASTER without a mob or TARGET without a subject, so set and unset then do
   * nothing and get returns null.
   */
  private fun map(ref: VariableRef, ctx: EffectContext, subject: Entity?): MutableMap<String, Any>? = when (ref.scope) {
    VarScope.GLOBAL -> global
    // Creates an empty map even when only reading.
    VarScope.WORLD -> worlds.computeIfAbsent(ctx.location.world.uid) { ConcurrentHashMap() }
    VarScope.SKILL -> ctx.skillVars
    // CASTER and TARGET use the same per-UUID map, so a mob's caster variables are also its target
    // variables.
    VarScope.CASTER -> ctx.mobOrNull?.let { entities.computeIfAbsent(it.uniqueId) { ConcurrentHashMap() } }
    VarScope.TARGET -> subject?.let { entities.computeIfAbsent(it.uniqueId) { ConcurrentHashMap() } }
  }

  fun set(ref: VariableRef, ctx: EffectContext, subject: Entity?, value: Any) {
    map(ref, ctx, subject)?.put(ref.name, value)
  }

  fun get(ref: VariableRef, ctx: EffectContext, subject: Entity?): Any? =
    map(ref, ctx, subject)?.get(ref.name)

  fun unset(ref: VariableRef, ctx: EffectContext, subject: Entity?) {
    map(ref, ctx, subject)?.remove(ref.name)
  }

  /** 변수 값을 숫자로 읽는다. 숫자가 아니면 0.0. */
  fun number(ref: VariableRef, ctx: EffectContext, subject: Entity?): Double = when (val v = get(ref, ctx, subject)) {
    is Number -> v.toDouble()
    is String -> v.toDoubleOrNull() ?: 0.0
    else -> 0.0
  }

  /** 해당 엔티티의 변수를 모두 지운다. */
  fun clearEntity(id: UUID) {
    entities.remove(id)
  }
}
