package kr.elrolia.model.bukkit.mob

import org.bukkit.entity.Entity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Factions set on single live entities by a mechanic; they win over the mob's own until death. */
object FactionOverrides {

    private val factions = ConcurrentHashMap<UUID, String>()

    fun set(entity: Entity, faction: String) {
        factions[entity.uniqueId] = faction.lowercase()
    }

    fun get(entity: Entity): String? = factions[entity.uniqueId]

    fun clear(uuid: UUID) {
        factions.remove(uuid)
    }
}
