package kr.elrolia.model.bukkit.mob

import org.bukkit.Location
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType

/**
 * Which spawned mobs `killall` removes: `[id=…]`, `[radius=…]`, `[base=…]`, `[world=…]`, combined
 * with commas or side by side (`[id=orc,radius=30]`, `[id=orc][world=nether]`). A repeated key
 * widens that key (`[id=orc,id=goblin]`); different keys must all match. Empty matches every mob.
 */
class MobFilter(
    val ids: Set<String> = emptySet(),
    /** Blocks from the sender, or null for anywhere. */
    val radius: Double? = null,
    val bases: Set<EntityType> = emptySet(),
    /** World names; empty for every world. */
    val worlds: Set<String> = emptySet(),
) {
    fun matches(entity: Entity, mobId: String, origin: Location?): Boolean =
        (ids.isEmpty() || mobId in ids) &&
            (bases.isEmpty() || entity.type in bases) &&
            (worlds.isEmpty() || worlds.any { it.equals(entity.world.name, true) }) &&
            (radius == null || origin == null ||
                (entity.world == origin.world && entity.location.distanceSquared(origin) <= radius * radius))

    /** The filter as typed, in canonical form; empty for no filter. */
    fun describe(): String = buildList {
        ids.forEach { add("id=$it") }
        radius?.let { add("radius=${if (it % 1.0 == 0.0) it.toLong().toString() else it.toString()}") }
        bases.forEach { add("base=${it.name.lowercase()}") }
        worlds.forEach { add("world=$it") }
    }.let { if (it.isEmpty()) "" else it.joinToString(",", "[", "]") }

    companion object {
        private val KEYS = listOf("id", "radius", "base", "world")

        /** Reads [raw]; null or blank is no filter. */
        fun parse(raw: String?): MobFilterResult {
            val text = raw?.trim().orEmpty()
            if (text.isEmpty()) return MobFilterResult.Success(MobFilter())
            if (!text.startsWith("[") || !text.endsWith("]")) {
                return MobFilterResult.Failure("Write the filter in brackets, e.g. [id=zombie], [radius=20] or [id=zombie,world=world].")
            }
            val ids = linkedSetOf<String>()
            val bases = linkedSetOf<EntityType>()
            val worlds = linkedSetOf<String>()
            var radius: Double? = null
            val entries = text.removePrefix("[").removeSuffix("]").split("][", ",").map(String::trim)
            for (entry in entries) {
                val key = entry.substringBefore('=', "").trim().lowercase()
                val value = entry.substringAfter('=', "").trim()
                if (key !in KEYS) {
                    return MobFilterResult.Failure(
                        if (key.isEmpty()) "'$entry' isn't key=value - use ${KEYS.joinToString()}."
                        else "Unknown filter key '$key' - use ${KEYS.joinToString()}.",
                    )
                }
                if (value.isEmpty()) return MobFilterResult.Failure("'$key=' needs a value, e.g. [$key=${example(key)}].")
                when (key) {
                    "id" -> ids += value
                    "world" -> worlds += value
                    "radius" -> radius = value.toDoubleOrNull()?.takeIf { it > 0 && it.isFinite() }
                        ?: return MobFilterResult.Failure("radius must be a positive number of blocks, not '$value'.")
                    "base" -> bases += EntityType.entries
                        .firstOrNull { it.name.equals(value.removePrefix("minecraft:").replace('-', '_'), true) }
                        ?: return MobFilterResult.Failure("'$value' isn't an entity type, e.g. [base=zombie].")
                }
            }
            return MobFilterResult.Success(MobFilter(ids, radius, bases, worlds))
        }

        private fun example(key: String) = when (key) {
            "radius" -> "50"
            "base" -> "zombie"
            "world" -> "world"
            else -> "my_mob"
        }
    }
}

/** A parsed [MobFilter], or why it was refused. */
sealed interface MobFilterResult {
    class Success(val filter: MobFilter) : MobFilterResult
    class Failure(val message: String) : MobFilterResult
}

/** What `killall` removed: [total], per mob id, and the worlds it couldn't read. */
class MobKillReport(val total: Int, val perMob: Map<String, Int>, val unreachableWorlds: List<String>)
