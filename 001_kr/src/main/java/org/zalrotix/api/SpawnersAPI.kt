package org.zalrotix.api

import kr.elrolia.model.bukkit.mob.MobLevels
import kr.elrolia.model.bukkit.mob.SpawnerDefinition
import kr.elrolia.model.bukkit.mob.SpawnerOps
import kr.elrolia.model.bukkit.mob.SpawnerRegistry
import kr.elrolia.model.bukkit.mob.SpawnerResult

import org.bukkit.entity.Entity

/**
 * Public facade for reading and driving spawner definitions.
 *
 * Backed by [SpawnerRegistry] + [SpawnerOps] from
 * `kr.elrolia.model.bukkit.mob.SpawnerRegistry`.
 *
 * ## Usage
 * ```kotlin
 * SpawnersAPI.trigger("boss_gate")
 * println("Live spawner mobs: ${SpawnersAPI.liveCount("boss_gate")}")
 * SpawnersAPI.setEnabled("boss_gate", enabled = false)
 * ```
 */
object SpawnersAPI {

    /** All registered spawner ids. */
    fun ids(): Set<String> = SpawnerRegistry.ids()

    /** Fetch a definition by id, or `null` if unknown. */
    fun get(id: String): SpawnerDefinition? = SpawnerRegistry.get(id)

    /** All registered spawner definitions. */
    fun all(): Collection<SpawnerDefinition> = SpawnerRegistry.all()

    /** All spawner group names. */
    fun groups(): Set<String> = SpawnerRegistry.groups()

    /** All spawner definitions belonging to [group]. */
    fun inGroup(group: String): List<SpawnerDefinition> = SpawnerRegistry.inGroup(group)

    /** The live mob count for spawner [id], or `0` when it has no state. */
    fun liveCount(id: String): Int = SpawnerRegistry.stateOrNull(id)?.liveCount ?: 0

    /** Whether spawner [id] is currently enabled. Returns `false` when it has no state. */
    fun isEnabled(id: String): Boolean = SpawnerRegistry.stateOrNull(id)?.enabled ?: false

    /**
     * Enable or disable the spawner(s) matched by [selector].
     * Returns `true` on success, `false` on failure or when no ops are set.
     */
    fun setEnabled(selector: String, enabled: Boolean): Boolean =
        SpawnerRegistry.ops?.setEnabled(selector, enabled) is SpawnerResult.Success

    /**
     * Immediately trigger spawner [id]. Returns `true` on success.
     */
    fun trigger(id: String): Boolean =
        SpawnerRegistry.ops?.trigger(id, null) is SpawnerResult.Success

    /**
     * Reset the spawner(s) matched by [selector].
     * [killSpawned] is passed on to the bridge ops. Returns `true` on success.
     */
    @JvmOverloads
    fun reset(selector: String, killSpawned: Boolean = false): Boolean =
        SpawnerRegistry.ops?.reset(selector, killSpawned) is SpawnerResult.Success

    /**
     * Return the spawner id that produced [entity], or `null` when the entity is not
     * tracked by the bridge ops. Delegates to [SpawnerOps.spawnerOf].
     */
    fun spawnerOf(entity: Entity): String? = SpawnerRegistry.ops?.spawnerOf(entity)

    /**
     * Return the level of [entity] as tracked by the mob-level system.
     */
    fun levelOf(entity: Entity): Int = MobLevels.of(entity)
}
