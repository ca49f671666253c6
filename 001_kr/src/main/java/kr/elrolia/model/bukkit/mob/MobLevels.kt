package kr.elrolia.model.bukkit.mob

import org.bukkit.NamespacedKey
import org.bukkit.entity.Entity
import org.bukkit.persistence.PersistentDataType

/**
 * The level a mob was born with, kept in the entity's persistent data.
 */
internal object MobLevels {

    private val KEY = NamespacedKey.fromString("nmentities_level")!!

    fun tag(entity: Entity, level: Int) {
        // Levels below 1 are stored as 1.
        entity.persistentDataContainer.set(KEY, PersistentDataType.INTEGER, level.coerceAtLeast(1))
    }

    /**
     * An untagged entity reads as level 1.
     */
    fun of(entity: Entity): Int =
        entity.persistentDataContainer.get(KEY, PersistentDataType.INTEGER) ?: 1
}
