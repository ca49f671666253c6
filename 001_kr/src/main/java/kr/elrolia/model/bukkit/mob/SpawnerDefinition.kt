package kr.elrolia.model.bukkit.mob

import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.entity.Entity

/**
 * One spawner, declared under a mob in `Mobs/` or in `Mobs/spawners.yml` ([source]): it spawns
 * [mob] around [origin] on its [timer] while [activation] and its [conditions] allow.
 */
class SpawnerDefinition(
    val id: String,
    val group: String,
    val mob: String,
    val origin: Origin,
    val spawn: Spawn,
    val timer: Timer,
    val activation: Activation,
    val leash: Leash,
    val conditions: List<SpawnCondition>,
    /** Mining its block switches it off. */
    val breakable: Boolean,
    /** Whether it starts switched on. */
    val enabled: Boolean,
    /** The file it was read from. */
    val source: String,
) {
    /** The id without the file or group prefix it was declared under. */
    val simpleName: String get() = id.substringAfterLast('.')

    /** Where it spawns: around [x] [y] [z] in [world], within [radius] across and [radiusY] up/down. */
    data class Origin(val world: String, val x: Double, val y: Double, val z: Double, val radius: Double, val radiusY: Double) {
        /** The centre, or null when [world] isn't loaded. */
        fun resolve(): Location? = Bukkit.getWorld(world)?.let { Location(it, x, y, z) }

        override fun toString(): String = "$world ${x.toInt()} ${y.toInt()} ${z.toInt()}"
    }

    /** Each cycle: [amount] mobs at [level], with [chance], while fewer than [max] are alive. */
    data class Spawn(
        val amount: Int,
        val max: Int,
        val level: Int,
        val chance: Double,
        val randomRotation: Boolean,
        /** The level grows with the world's difficulty. */
        val worldScaling: Boolean,
    )

    /** Ticks between cycles ([every]) and before the first ([warmup]); off = manual only. */
    data class Timer(val enabled: Boolean, val every: Int, val warmup: Int)

    /** Awake only with a player within [range], unless [checkForPlayers] is off. */
    data class Activation(val checkForPlayers: Boolean, val range: Double)

    /** A mob further than [range] from the origin is brought back; 0 = no leash. */
    data class Leash(val range: Double, val heal: Boolean, val resetThreat: Boolean)
}

/** A spawner's live state, kept across reloads. */
class SpawnerState(@Volatile var enabled: Boolean = true) {
    @Volatile var liveCount: Int = 0
    @Volatile var totalSpawned: Int = 0
    /** A player was in range at the last check. */
    @Volatile var awake: Boolean = false
    @Volatile var warmupRemaining: Int = 0
    @Volatile var cooldownRemaining: Int = 0
}

/** What the spawner timer reads from `config.yml`'s `spawners:` block. */
class SpawnerSettings(
    /** Off = no spawner runs on its timer (trigger still works). */
    val enabled: Boolean = true,
    /** Ticks between the player-range, alive-count and leash checks. */
    val checkInterval: Int = 20,
) {
    companion object {
        val DEFAULT = SpawnerSettings()
    }
}

/** Changes spawners and their files; set on [SpawnerRegistry.ops] by the start. */
interface SpawnerOps {
    /** A spawner [id] for [mob] at [location], in [group] (null for the default), written to `Mobs/spawners.yml`. */
    fun create(mob: String, id: String, group: String?, location: Location): SpawnerResult
    fun remove(id: String): SpawnerResult
    /** [selector] is an id, a group or `all`. */
    fun setEnabled(selector: String, enabled: Boolean): SpawnerResult
    /** Forgets the spawned mobs, removing them too with [kill]. */
    fun reset(selector: String, kill: Boolean): SpawnerResult
    /** Spawns one cycle now, telling [progress] what happens. */
    fun trigger(id: String, progress: ((String) -> Unit)?): SpawnerResult
    /** The spawner that spawned [entity], or null. */
    fun spawnerOf(entity: Entity): String?
}

sealed interface SpawnerResult {
    class Success(val message: String) : SpawnerResult
    class Failure(val message: String) : SpawnerResult
}
