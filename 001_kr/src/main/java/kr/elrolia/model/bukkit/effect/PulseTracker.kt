package kr.elrolia.model.bukkit.effect

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of [ActivePulse]s, keyed by the caster's entity id, so they can be cancelled later.
 */
object PulseTracker {

    private val active = ConcurrentHashMap<UUID, MutableList<ActivePulse>>()

    fun add(id: UUID, pulse: ActivePulse) {
        // Each per-caster list is a plain mutable list, so every read and write locks on it. The map
        // entry is locked too, so remove can't drop the list between its lookup and this add.
        active.compute(id) { _, list -> (list ?: mutableListOf()).also { synchronized(it) { it += pulse } } }
    }

    fun remove(id: UUID, pulse: ActivePulse) {
        active.computeIfPresent(id) { _, list ->
            synchronized(list) {
                list.remove(pulse)
                // Dropping an emptied list keeps the map from holding an entry per past caster.
                list.takeIf { it.isNotEmpty() }
            }
        }
    }

    /**
     * Cancel [id]'s running pulses (only those named [name] if set, else all), passing [runEnd]
     * to each pulse's cancel.
     */
    fun cancel(id: UUID, name: String?, runEnd: Boolean) {
        val list = active[id] ?: return
        // Copy under the lock and cancel outside it, so cancel runs without holding the list lock.
        val pulses = synchronized(list) { list.toList() }.filter { name == null || it.name == name }
        pulses.forEach { it.cancel(runEnd) }
    }
}
