package org.zalrotix.api

import kr.elrolia.model.bukkit.effect.EffectEngine
import kr.elrolia.model.bukkit.mob.MobDefinition
import kr.elrolia.model.bukkit.mob.MobRegistry
import kr.elrolia.model.bukkit.mob.MobSpawner

import org.bukkit.Location
import org.bukkit.entity.Entity

/**
 * Public facade for reading mob definitions and spawning them.
 *
 * Backed by [MobRegistry] and [MobSpawner] from the `model.bukkit.mob` package.
 *
 * ## Usage
 *
 * ```kotlin
 * MobsAPI.spawn("skeleton_king", location)   // spawned entity, or null when refused
 * MobsAPI.mobId(entity)                      // the mob id an entity was spawned as
 * ```
 */
object MobsAPI {

    /** All loaded mob ids. */
    fun ids(): Set<String> = MobRegistry.ids()

    /** Fetch a definition by id, or `null` when not loaded. */
    fun get(id: String): MobDefinition? = MobRegistry.get(id)

    /** All loaded mob definitions. */
    fun all(): Collection<MobDefinition> = MobRegistry.all()

    /** Why mob [id] was disabled, or `null` when it is loaded or unknown. */
    fun disabledReason(id: String): String? = MobRegistry.disabledReason(id)

    /**
     * Spawn mob [id] at [location], its authored scale multiplied by [scale].
     * Returns `null` when the id is unknown or the spawn was refused or cancelled.
     */
    @JvmOverloads
    fun spawn(id: String, location: Location, scale: Double = 1.0): Entity? =
        MobRegistry.get(id)?.let { MobSpawner.spawn(it, location, scale) }

    /** Return the mob id [entity] was spawned as, or `null` for any other entity. */
    fun mobId(entity: Entity): String? = EffectEngine.mobId(entity)
}
