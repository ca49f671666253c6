package kr.elrolia.model.bukkit.mob

import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Mob
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Server-wide store of per-mob [ThreatTable]s. [add] accumulates threat from a
 * source against a mob; [tickMob] decays a mob's table and keeps the engine's
 * attack target on the highest-threat source.
 *
 * State is kept in memory only.
 */
object ThreatTracker {

  private val tables = ConcurrentHashMap<UUID, ThreatTable>()

  /**
   * Volatile so a replaced settings object is seen by every thread reading it.
   */
  @Volatile
  var settings: ThreatSettings = ThreatSettings.DEFAULT

  fun tableOf(mob: Entity): ThreatTable = tables.computeIfAbsent(mob.uniqueId) { ThreatTable() }

  fun tableOrNull(mob: Entity): ThreatTable? = tables[mob.uniqueId]

  /**
   * Record [amount] threat from [source] against [mob]. Skips self-threat and
   * allies. No-op when threat is disabled.
   */
  fun add(mob: Entity, source: Entity, amount: Double) {
    // Zero amounts return early so no empty table is created for the mob.
    if (!settings.enabled || amount == 0.0) return
    if (mob.uniqueId == source.uniqueId) return
    // Checked before tableOf, so allies never cause a table to exist.
    if (FactionRegistry.isAlly(mob, source)) return
    tableOf(mob).add(source, amount)
  }

  /**
   * Drop every trace of [uuid] — both its own table and any grudge others hold
   * against it.
   */
  fun forget(uuid: UUID) {
    tables.remove(uuid)
    for (table in tables.values) {
      table.remove(uuid)
    }
  }

  /** Snapshot of every mob UUID that currently has a table. */
  fun trackedMobs(): Set<UUID> = tables.keys.toSet()

  /**
   * Advance one entity's decay + retarget. Returns true if it still has threat (so
   * the caller can keep ticking it), false if the table expired and was dropped.
   * Safe to call for any mob, tracked or not.
   */
  fun tickMob(mob: Entity): Boolean {
    // A plain lookup, not tableOf, so ticking an untracked mob creates nothing.
    val table = tables[mob.uniqueId] ?: return false
    if (!mob.isValid) {
      tables.remove(mob.uniqueId)
      return false
    }
    // An emptied table is dropped; a later add recreates it.
    if (!table.decay(settings.decayPerTick)) {
      tables.remove(mob.uniqueId)
      return false
    }
    val target = table.top(mob, settings.forgetRange)
    // With no source in range, or an ally on top (threat set by a mechanic, or a faction changed since), the mob keeps its target.
    if (mob is Mob && target != null && !FactionRegistry.isAlly(mob, target)) {
      val current = mob.target
      if (current == null || current.uniqueId != target.uniqueId) {
        mob.target = target
      }
    }
    return true
  }

  /** Stop tracking a mob without forgetting grudges others hold against it. */
  fun untrack(uuid: UUID) {
    tables.remove(uuid)
  }

  fun clear() {
    tables.clear()
  }
}
