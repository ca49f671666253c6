package kr.elrolia.model.bukkit.mob

import org.bukkit.NamespacedKey
import org.bukkit.entity.Entity
import org.bukkit.persistence.PersistentDataType

/**
 * Tags each spawned entity with the id of the [SpawnRule] that produced it.
 * Reads/writes the plain [NamespacedKey] via the PDC API only — no NMS.
 */
internal object SpawnRuleTag {

    /**
     * With no namespace given, the key resolves to minecraft:nmentities_spawnrule. The literal is
     * valid, so the !! does not throw.
     */
    private val KEY: NamespacedKey = NamespacedKey.fromString("nmentities_spawnrule")!!

    /** Stamp [entity] with [ruleId]. */
    fun tag(entity: Entity, ruleId: String) {
        // This overwrites any earlier tag, and the id is stored with the entity's persistent data.
        entity.persistentDataContainer.set(KEY, PersistentDataType.STRING, ruleId)
    }

    /** Removes [entity]'s tag, so no rule counts it any more. */
    fun clear(entity: Entity) = entity.persistentDataContainer.remove(KEY)

    /** The spawn-rule id carried by [entity], or null if it was not tagged. */
    fun of(entity: Entity): String? = entity.persistentDataContainer.get(KEY, PersistentDataType.STRING)
}
