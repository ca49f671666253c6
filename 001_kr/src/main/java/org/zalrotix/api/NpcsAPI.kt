package org.zalrotix.api

import kr.elrolia.model.bukkit.npc.NpcDefinition
import kr.elrolia.model.bukkit.npc.NpcOps
import kr.elrolia.model.bukkit.npc.NpcRegistry

import org.bukkit.entity.Entity

/**
 * Public facade for reading and querying NPC definitions.
 *
 * Backed by [NpcRegistry] and [NpcOps] from the `model.bukkit.npc` package.
 *
 * ## Usage
 *
 * ```kotlin
 * NpcsAPI.ids()                          // all registered NPC ids
 * NpcsAPI.isNpc(entity)                  // true when the ops report an NPC id for entity
 * ```
 *
 * For bridge-level operations the raw [NpcOps] instance is exposed via [ops].
 */
object NpcsAPI {

    /** All registered NPC ids. */
    fun ids(): Set<String> = NpcRegistry.ids()

    /** Fetch a definition by id, or `null` when not registered. */
    fun get(id: String): NpcDefinition? = NpcRegistry.get(id)

    /** All registered NPC definitions. */
    fun all(): Collection<NpcDefinition> = NpcRegistry.all()

    /**
     * Raw bridge ops instance, or `null` when none is set.
     */
    fun ops(): NpcOps? = NpcRegistry.ops

    /**
     * Return the NPC id for [entity], or `null` when the entity is not an NPC or no ops are set.
     * Delegates to [NpcOps.npcIdOf].
     */
    fun npcId(entity: Entity): String? = NpcRegistry.ops?.npcIdOf(entity)

    /** Return `true` when [entity] is an NPC entity recognized by the bridge ops. */
    fun isNpc(entity: Entity): Boolean = npcId(entity) != null
}
