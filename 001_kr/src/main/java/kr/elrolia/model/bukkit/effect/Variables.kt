package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/** 텍스트에서 변수 값을 타입별로 해석 */
fun parseVariableValue(raw: String, type: String?): Any = when (type?.lowercase()) {
  "double", "number", "float" -> raw.toDoubleOrNull() ?: 0.0
  "integer", "int" -> raw.toDoubleOrNull() ?: 0.0
  "string", "text", "str" -> raw
  // Untyped values become a Double when they parse, so "5" is stored as 5.0; otherwise the raw
  // string is kept.
  null -> raw.toDoubleOrNull() ?: raw
  else -> raw.toDoubleOrNull() ?: raw
}

/**
 * 이 기믹이 적용될 "대상(엔티티)"을 결정한다.
 *  - CASTER/SKILL/GLOBAL/WORLD는 엔티티가 없다 → subject = null (단 1회 실행)
 *  - TARGET는 매칭된 각 대상마다 1회 실행
 */
private inline fun subjects(ref: VariableRef, targets: List<Entity>, action: (Entity?) -> Unit) {
  if (ref.scope == VarScope.TARGET) targets.forEach { action(it) } else action(null)
}
