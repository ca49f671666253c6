package kr.elrolia.model.bukkit.effect

import org.bukkit.NamespacedKey
import org.bukkit.entity.Entity
import org.bukkit.persistence.PersistentDataType

/**
 * Front door for firing an effect block and for tagging spawned mobs with their mob id.
 */
object EffectEngine {
    /** The persistent-data key that holds the mob id a mob was spawned as. */
    private val MOB_KEY: NamespacedKey = NamespacedKey.fromString("nmentities_mob")!!

    /** Stamp [entity] with the mob id it was spawned as. */
    fun tag(entity: Entity, mobId: String) = entity.persistentDataContainer.set(MOB_KEY, PersistentDataType.STRING, mobId)

    /** Read the mob id [entity] was spawned as, or `null` if it carries no tag. */
    fun mobId(entity: Entity): String? = entity.persistentDataContainer.get(MOB_KEY, PersistentDataType.STRING)

    /**
     * Run every line whose trigger matches [triggerKey], with [ctx]. A line without a trigger
     * counts as `spawn`.
     */
    fun fire(triggerKey: String, ctx: EffectContext, lines: List<ParsedLine>) {
        // Matching is exact string equality against the canonical name the parser resolved. A line
        // with no trigger runs only for "spawn", never for any other key.
        EffectRunner.run(ctx, lines.filter { (it.trigger ?: TriggerRegistry.DEFAULT) == triggerKey }, null)
    }

    /**
     * Delegates to the string overload so both entry points share the same "spawn" default.
     */
    fun fire(trigger: EffectTrigger, ctx: EffectContext, lines: List<ParsedLine>) = fire(trigger.key, ctx, lines)
}
