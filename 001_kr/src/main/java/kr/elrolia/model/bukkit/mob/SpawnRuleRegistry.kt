package kr.elrolia.model.bukkit.mob

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe store of loaded [SpawnRule]s for the natural-spawning pipeline, with a pre-built
 * reverse index from vanilla mob id to the rules that replace it. [replaceAll] swaps the file rules
 * and drops the runtime [SpawnRuleState] of ids that are no longer present.
 */
internal object SpawnRuleRegistry {

    @Volatile
    var settings: NaturalSpawnSettings = NaturalSpawnSettings.DEFAULT

    @Volatile
    var ops: SpawnRuleOps? = null

    // The full effective set (file rules + contributions) the policy and gate read.
    @Volatile
    private var rules: Map<String, SpawnRule> = emptyMap()

    // File-sourced rules only — the base for contributions. Contributions always merge over THESE,
    // never over each other.
    @Volatile
    private var fileRules: Map<String, SpawnRule> = emptyMap()

    // The currently-applied contributed layer, replaced wholesale by the latest snapshot.
    @Volatile
    private var contributed: Map<String, SpawnRule> = emptyMap()

    private val states: ConcurrentHashMap<String, SpawnRuleState> = ConcurrentHashMap()

    // vanilla id -> rules replacing it. Pre-built so the gate never scans every rule.
    @Volatile
    private var byReplaced: Map<String, List<SpawnRule>> = emptyMap()

    /**
     * The caller's map is copied, so later changes to it do not reach the registry. The
     * contributed layer is kept and re-merged.
     */
    fun replaceAll(entries: Map<String, SpawnRule>) {
        fileRules = LinkedHashMap(entries)
        rebuild()
    }

    /**
     * Replaces the contributed layer wholesale and rebuilds the effective set over the file rules.
     */
    fun contribute(entries: Map<String, SpawnRule>) {
        contributed = LinkedHashMap(entries)
        rebuild()
    }

    /** Merge the file rules and contributed rules and rebuild the effective set + index. */
    private fun rebuild() {
        // Contributed rules go in first and file rules are put over them. On a shared id the file
        // rule replaces the contributed one.
        val merged = LinkedHashMap(contributed)
        merged.putAll(fileRules) // a file rule sharing a contributed id wins
        rules = merged
        // States of vanished ids are dropped. Surviving ids keep their runtime enabled flag, and
        // only new ids are seeded from rule.enabled.
        states.keys.retainAll(merged.keys)
        for ((id, rule) in merged) {
            states.computeIfAbsent(id) { SpawnRuleState(rule.enabled) }
        }
        // Keys are stored exactly as written in replaces. replacing() lower-cases its lookup, so
        // entries are expected in lower case.
        byReplaced = merged.values.asSequence()
            .flatMap { rule -> rule.replaces.asSequence().map { it to rule } }
            .groupBy({ it.first }, { it.second })
    }

    operator fun get(id: String): SpawnRule? = rules[id]

    fun ids(): Set<String> = rules.keys

    fun all(): Collection<SpawnRule> = rules.values

    /** Rules that declare [type] in their `replaces` list (the replacement fast path). */
    fun replacing(type: String): List<SpawnRule> = byReplaced[type.lowercase(Locale.ROOT)] ?: emptyList()

    fun hasReplacements(): Boolean = byReplaced.isNotEmpty()

    /**
     * An unknown id gets a default state that stays until the next rebuild drops it.
     */
    fun state(id: String): SpawnRuleState = states.computeIfAbsent(id) { SpawnRuleState() }

    fun stateOrNull(id: String): SpawnRuleState? = states[id]

    fun disabledIds(): Set<String> = states.filterValues { !it.enabled }.keys

    /**
     * "*" or "all" in any case returns every rule. Anything else is an exact id, giving an empty
     * list when unknown.
     */
    fun resolve(selector: String): List<SpawnRule> =
        if (selector == "*" || selector.equals("all", ignoreCase = true)) all().toList()
        else listOfNotNull(rules[selector])

    fun clear() {
        rules = emptyMap()
        fileRules = emptyMap()
        contributed = emptyMap()
        byReplaced = emptyMap()
        states.clear()
    }
}
