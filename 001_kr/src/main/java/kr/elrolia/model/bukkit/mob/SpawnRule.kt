package kr.elrolia.model.bukkit.mob

import kr.elrolia.model.bukkit.effect.ParsedLine
import org.bukkit.Location

/**
 * A natural spawn rule, a `type: spawn` entry in `Effects/` ([source]): near players it spawns packs
 * of [mob] at a [rate] while its [condition] and [caps] allow, and stands in for the vanilla mobs
 * it [replaces].
 */
class SpawnRule internal constructor(
    val id: String,
    val mob: String,
    val level: Int,
    val pack: PackSize,
    /** Chance per attempt, 0 to 1. */
    val rate: Double,
    val caps: Caps,
    /** Its condition lines, each as written with what it compiled to. */
    val conditions: Map<String, SpawnCondition>,
    /** Vanilla mob ids, lower case. */
    val replaces: List<String>,
    /** Lines run on each spawned mob. */
    internal val effects: List<ParsedLine>,
    val enabled: Boolean,
    val source: String,
) {
    /** All its condition lines together, or null for none. */
    val condition: SpawnCondition? = if (conditions.isEmpty()) null else SpawnCondition { c -> conditions.values.all { it.test(c) } }

    /** Limits on live mobs of this rule; 0 = no limit. */
    data class Caps(val perChunk: Int, val nearby: Int, val nearbyRadius: Double, val perWorld: Int, val perPlayer: Int)
}

/** How many mobs one spawn brings: [min] to [max] inclusive. */
data class PackSize(val min: Int, val max: Int) {
    override fun toString(): String = if (min == max) "$min" else "$min-$max"
}

/** A rule's live state, kept across reloads. */
class SpawnRuleState(@Volatile var enabled: Boolean = true) {
    @Volatile var liveCount: Int = 0
    @Volatile var totalSpawned: Int = 0
}

/**
 * What natural spawning reads from `config.yml` (`natural-spawns:`): whether it runs, the ticks
 * between attempts, and how far from a player ([minDistance] to [maxDistance] blocks) packs appear;
 * [maxDistance] is also the reach of the `players`/`mobs` conditions and of the per-player cap.
 */
data class NaturalSpawnSettings(val enabled: Boolean = true, val interval: Long = 200, val minDistance: Double = 24.0, val maxDistance: Double = 48.0) {
    companion object {
        val DEFAULT = NaturalSpawnSettings()
    }
}

/** Probes and changes spawn rules; set on [SpawnRuleRegistry.ops] by the start. */
interface SpawnRuleOps {
    /** Why each rule (or only [rule]) would or wouldn't spawn at [location]. */
    fun explain(location: Location, rule: String?): List<String>
    /** Spawns one pack of [rule] at [location] now, telling [progress] what happens. */
    fun trigger(rule: String, location: Location, progress: (String) -> Unit): SpawnRuleResult
    /** [selector] is an id or `all`. */
    fun setEnabled(selector: String, enabled: Boolean): SpawnRuleResult
    /** Forgets the rule's mobs, removing them too with [kill]. */
    fun reset(selector: String, kill: Boolean): SpawnRuleResult
}

sealed interface SpawnRuleResult {
    class Success(val message: String) : SpawnRuleResult
    class Failure(val message: String) : SpawnRuleResult
}
