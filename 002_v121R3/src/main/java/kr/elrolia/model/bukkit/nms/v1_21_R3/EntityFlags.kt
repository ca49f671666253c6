package kr.elrolia.model.bukkit.nms.v1_21_R3

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity

/**
 * Each flag under the query name 003_entity's Molangs.kt gives the same state. A flag reads 0 for an
 * entity of another type, so every flag is registered whatever the entity is.
 */
private val entityFlags = mapOf<String, (CraftEntity) -> KeyframeRuntimeContext.FloatFunction>(
    "is_crawling" to ::EntityFlag,
    "is_playing_dead" to ::AxolotlFlag,
    "is_resting" to ::BatFlag,
    "is_moving" to ::DolphinFlag,
    "is_interested" to ::FoxOrWolfFlag,
    "is_illager_captain" to ::IllagerFlag,
    "is_eating" to ::PandaEatingFlag,
    "is_rolling" to ::PandaRollingFlag,
    "is_sneezing" to ::PandaSneezingFlag,
    "is_stunned" to ::RavagerFlag,
    "is_pregnant" to ::TurtleOrFrogFlag,
    "is_shield_powered" to ::WitherFlag,
    "is_transforming" to ::ZombieFlag,
)

/**
 * The flags hold the entity, not a snapshot, so each evaluation reads its state at that moment.
 */
fun registerEntityFlags(context: KeyframeRuntimeContext, entity: CraftEntity) {
    entityFlags.forEach { (key, flag) ->
        context.set(key, flag(entity))
    }
}
