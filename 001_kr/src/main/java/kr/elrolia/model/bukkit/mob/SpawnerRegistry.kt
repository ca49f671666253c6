/*
 * Keeps spawner definitions and a separate per-id state map, both filled by replaceAll and read by
 * the lookup methods. state creates a default entry for any id on demand, while stateOrNull only
 * reads.
 */
package kr.elrolia.model.bukkit.mob

import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe store of loaded [SpawnerDefinition]s and their runtime [SpawnerState], keyed by id.
 * [replaceAll] swaps the whole set; ids dropped by a reload are removed and a re-added
 * id keeps its existing enabled state.
 */
internal object SpawnerRegistry {

    @Volatile
    var settings: SpawnerSettings = SpawnerSettings.DEFAULT

    @Volatile
    var ops: SpawnerOps? = null

    @Volatile
    private var spawners: Map<String, SpawnerDefinition> = emptyMap()

    private val states: ConcurrentHashMap<String, SpawnerState> = ConcurrentHashMap()

    fun replaceAll(entries: Map<String, SpawnerDefinition>) {
        spawners = LinkedHashMap(entries)
        states.keys.retainAll(entries.keys)
        for ((id, definition) in entries) {
            states.computeIfAbsent(id) { SpawnerState(definition.enabled) }
        }
    }

    operator fun get(id: String): SpawnerDefinition? = spawners[id]

    fun ids(): Set<String> = spawners.keys

    fun all(): Collection<SpawnerDefinition> = spawners.values

    /**
     * Group names are deduplicated case-sensitively, while inGroup matches them ignoring case.
     */
    fun groups(): Set<String> = spawners.values.map { it.group }.toSet()

    fun inGroup(group: String): List<SpawnerDefinition> =
        spawners.values.filter { it.group.equals(group, ignoreCase = true) }

    fun resolve(selector: String): List<SpawnerDefinition> = when {
        selector == "*" || selector.equals("all", ignoreCase = true) -> all().toList()
        // An exact id wins over a group of the same name; otherwise "group:x" and bare "x" both
        // select group x, and an unknown selector yields an empty list.
        spawners.containsKey(selector) -> listOf(spawners.getValue(selector))
        else -> inGroup(selector.removePrefix("group:"))
    }

    /**
     * An entry inserted here for an unknown id stays until the next replaceAll prunes it.
     */
    fun state(id: String): SpawnerState = states.computeIfAbsent(id) { SpawnerState() }

    fun stateOrNull(id: String): SpawnerState? = states[id]

    fun disabledIds(): Set<String> = states.filterValues { !it.enabled }.keys

    fun clear() {
        spawners = emptyMap()
        states.clear()
    }
}
