package org.zalrotix.mob

import java.util.UUID
import org.bukkit.Location
import kotlin.math.floor

class SpawnCensus(
    private val entries: List<Entry>,
) {
    /** How many entries of `ruleId` exist in `world`. */
    fun inWorld(
        ruleId: String,
        world: UUID,
    ): Int = entries.count { it.ruleId == ruleId && it.world == world }

    /** How many entries of `ruleId` stand in chunk [chunkX], [chunkZ] of `world`. */
    fun inChunk(ruleId: String, world: UUID, chunkX: Int, chunkZ: Int): Int =
        entries.count { it.ruleId == ruleId && it.world == world && floor(it.x).toInt() shr 4 == chunkX && floor(it.z).toInt() shr 4 == chunkZ }

    /** How many of `ruleId`'s entries sit within `range` of `location`. */
    fun near(
        ruleId: String,
        location: Location,
        range: Double,
    ): Int {
        // A location with no world counts as zero matches.
        val world = location.world?.uid ?: return 0
        // Squared distances are compared to avoid a square root. Range 4 gives 16, and a point
        // exactly 4 away still counts.
        val rangeSquared = range * range
        return entries.count { e ->
            e.ruleId == ruleId && e.world == world &&
                (e.x - location.x).let { dx -> (e.y - location.y).let { dy -> (e.z - location.z).let { dz -> dx * dx + dy * dy + dz * dz } } } <=
                rangeSquared
        }
    }

    class Entry(
        val ruleId: String,
        val world: UUID,
        val x: Double,
        val y: Double,
        val z: Double,
    )
}
