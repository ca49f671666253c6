package org.zalrotix.api

import kr.elrolia.model.bukkit.mob.SpawnRuleRegistry
import kr.elrolia.model.bukkit.mob.SpawnRuleResult

import org.bukkit.Location

/**
 * Public facade for reading and driving natural spawn rules (`type: spawn` in `Effects/`).
 *
 * Backed by [SpawnRuleRegistry] and its ops from the `model.bukkit.mob` package.
 *
 * ## Usage
 *
 * ```kotlin
 * NaturalSpawnsAPI.setEnabled("effects.night_zombies", enabled = false)
 * NaturalSpawnsAPI.trigger("effects.night_zombies", player.location)
 * ```
 */
object NaturalSpawnsAPI {

    /** All loaded spawn rule ids. */
    fun ids(): Set<String> = SpawnRuleRegistry.ids()

    /** The live mob count for rule [id], or `0` when it has no state. */
    fun liveCount(id: String): Int = SpawnRuleRegistry.stateOrNull(id)?.liveCount ?: 0

    /** Whether rule [id] is enabled; rules start enabled, so a rule without state is. */
    fun isEnabled(id: String): Boolean = SpawnRuleRegistry.stateOrNull(id)?.enabled ?: true

    /**
     * Enable or disable the rule(s) matched by [selector].
     * Returns `true` on success, `false` on failure or when no ops are set.
     */
    fun setEnabled(selector: String, enabled: Boolean): Boolean =
        SpawnRuleRegistry.ops?.setEnabled(selector, enabled) is SpawnRuleResult.Success

    /** Spawn one pack of rule [id] near [location] now. Returns `true` on success. */
    fun trigger(id: String, location: Location): Boolean =
        SpawnRuleRegistry.ops?.trigger(id, location) {} is SpawnRuleResult.Success

    /**
     * Reset the rule(s) matched by [selector]; [killSpawned] also removes their live mobs.
     * Returns `true` on success.
     */
    @JvmOverloads
    fun reset(selector: String, killSpawned: Boolean = false): Boolean =
        SpawnRuleRegistry.ops?.reset(selector, killSpawned) is SpawnRuleResult.Success
}
