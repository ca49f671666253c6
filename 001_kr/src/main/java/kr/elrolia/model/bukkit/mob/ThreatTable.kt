package kr.elrolia.model.bukkit.mob

import org.bukkit.Bukkit
import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-mob aggro table keyed on entity UUID. The top entry is whoever the mob should
 * attack; threat decays so old grudges fade unless reinforced.
 */
class ThreatTable {

  private val entries = ConcurrentHashMap<UUID, Double>()

  /** Add [amount] of threat from [source]. Negative amounts subtract; the result never drops below zero. */
  fun add(source: Entity, amount: Double) {
    // compute updates the key atomically; a zero result keeps the entry until decay removes it.
    entries.compute(source.uniqueId) { _, current ->
      ((current ?: 0.0) + amount).coerceAtLeast(0.0)
    }
  }

  /** Hard-set a source's threat, clamped to zero or more. */
  fun set(source: Entity, amount: Double) {
    entries[source.uniqueId] = amount.coerceAtLeast(0.0)
  }

  fun of(source: Entity): Double = entries[source.uniqueId] ?: 0.0

  fun remove(source: Entity) {
    entries.remove(source.uniqueId)
  }

  fun remove(source: UUID) {
    entries.remove(source)
  }

  fun clear() {
    entries.clear()
  }

  fun isEmpty(): Boolean = entries.isEmpty()

  /** Sorted highest → lowest, resolving UUIDs to live entities (entries without a valid entity are skipped). */
  fun ranked(): List<Pair<Entity, Double>> {
    val out = ArrayList<Pair<Entity, Double>>(entries.size)
    for ((uuid, threat) in entries) {
      // Unlike top, this leaves unresolved or invalid entries in the table.
      val entity: Entity = Bukkit.getEntity(uuid) ?: continue
      if (!entity.isValid) continue
      out.add(entity to threat)
    }
    out.sortByDescending { it.second }
    return out
  }

  /** Highest-threat entity still valid and within [range] of [owner], or null. Prunes stale entries. */
  fun top(owner: Entity, range: Double): LivingEntity? {
    var best: LivingEntity? = null
    // Starting at zero means zero-threat entries never win; on a tie, the first entry iterated
    // stays.
    var bestThreat = 0.0
    val rangeSquared = range * range
    val iterator = entries.entries.iterator()
    while (iterator.hasNext()) {
      val (uuid, threat) = iterator.next()
      val entity = Bukkit.getEntity(uuid)
      // Out-of-range or other-world sources are deleted, not just skipped, so their threat is
      // lost.
      if (entity == null || !entity.isValid || entity.world != owner.world
        || entity.location.distanceSquared(owner.location) > rangeSquared) {
        iterator.remove()
        continue
      }
      if (entity is LivingEntity && threat > 0.0 && threat > bestThreat) {
        bestThreat = threat
        best = entity
      }
    }
    return best
  }

  /**
   * Multiply all threat by (1 - [fraction]) and drop anything below [FORGET_BELOW].
   * Returns true if the table still has anything worth tracking.
   */
  fun decay(fraction: Double): Boolean {
    // The negated test makes NaN, zero and negative fractions all leave threat unchanged.
    if (!(fraction > 0.0)) return entries.isNotEmpty()
    // A fraction of 0.05 keeps 0.95, so 10.0 becomes 9.5; a fraction of 1 or more empties the
    // table.
    val keep = (1.0 - fraction).coerceIn(0.0, 1.0)
    val iterator = entries.entries.iterator()
    while (iterator.hasNext()) {
      val entry = iterator.next()
      val next = entry.value * keep
      // For example, 0.0105 at keep 0.95 becomes about 0.00998 and is removed.
      if (next < FORGET_BELOW) {
        iterator.remove()
      } else {
        entry.setValue(next)
      }
    }
    return entries.isNotEmpty()
  }

  private companion object {
    /** Below this a grudge is treated as fully decayed and removed. */
    const val FORGET_BELOW = 0.01
  }
}
