package kr.elrolia.model.bukkit.mob

import kr.elrolia.model.bukkit.effect.EffectEngine
import kr.elrolia.model.bukkit.npc.NpcRegistry
import kr.elrolia.model.bukkit.util.PLUGIN
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.World
import org.bukkit.entity.Entity

/**
 * Removes batches of server-side mobs that match a filter.
 *
 * Scans the loaded entities only. It never wakes anything up: a mob inside an unloaded chunk
 * simply isn't there.
 */
object MobKiller {

    /**
     * Kill every matching mob.
     */
    fun killAll(filter: MobFilter, origin: Location?): MobKillReport {
        val unreachable = mutableListOf<String>()
        val perMob = mutableMapOf<String, Int>()
        var killed = 0

        // Checks run in this order: non-custom mobs are skipped first, then NPCs, then the filter.
        // With no NPC ops registered, the NPC check passes everything.
        candidates(filter, origin, unreachable).forEach { entity ->
            // Never kill our own NPCs.
            val mobId = EffectEngine.mobId(entity) ?: return@forEach
            if (NpcRegistry.ops?.npcIdOf(entity) != null) return@forEach
            if (!filter.matches(entity, mobId, origin)) return@forEach
            // Counts are taken when removal is queued, so the report includes mobs whose removal
            // has not run yet.
            killed++
            perMob[mobId] = (perMob[mobId] ?: 0) + 1
            PLUGIN.scheduler().entityTask(entity) { entity.remove() }
        }

        return MobKillReport(killed, perMob, unreachable)
    }

    /**
     * A world is not guaranteed to answer the entity list and can throw, so we try: a world
     * we cannot read is counted as unreachable and the sweep goes to the others.
     */
    private fun candidates(
        filter: MobFilter,
        origin: Location?,
        unreachable: MutableList<String>,
    ): List<Entity> {
        val radius = filter.radius
        // Without both a radius and an origin, the radius is ignored and every selected world is
        // scanned in full.
        if (radius == null || origin == null) {
            return worlds(filter).flatMap { world ->
                runCatching { world.entities.toList() }
                    .getOrElse { unreachable.add(world.name); emptyList() }
            }
        }
        // An origin with no world yields nothing and is not reported as unreachable.
        val centre = origin.world ?: return emptyList()
        return runCatching {
            // Searches a box reaching radius blocks from the origin along each axis, not a sphere.
            centre.getNearbyEntities(origin, radius, radius, radius).toList()
        }.getOrElse { unreachable.add(centre.name); emptyList() }
    }

    /**
     * World names that are not loaded are dropped silently and not reported as unreachable.
     */
    private fun worlds(filter: MobFilter): List<World> =
        if (filter.worlds.isEmpty()) Bukkit.getWorlds()
        else filter.worlds.mapNotNull(Bukkit::getWorld)
}
