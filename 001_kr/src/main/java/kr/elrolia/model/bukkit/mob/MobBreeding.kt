package kr.elrolia.model.bukkit.mob

import kr.elrolia.model.api.bukkit.BetterModelBukkit
import kr.elrolia.model.api.bukkit.scheduler.BukkitModelScheduler
import kr.elrolia.model.bukkit.effect.EffectEngine
import org.bukkit.entity.ExperienceOrb
import org.bukkit.entity.LivingEntity
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityBreedEvent

/**
 * Makes engine mobs breed their own kind.
 *
 * When two mobs of the same engine id breed, the vanilla child is cancelled and the configured
 * [MobDefinition.child] is spawned at that spot instead, along with the breeding experience.
 *
 * Only engine↔engine pairs of the same id breed engine children; other parents fall through to vanilla.
 */
object MobBreeding : Listener {

    private val scheduler: BukkitModelScheduler get() = BetterModelBukkit.platform().scheduler()

    /**
     * HIGH priority runs after lower-priority listeners, and the handler is skipped if one of them
     * already cancelled the breed.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    fun onBreed(event: EntityBreedEvent) {
        val child = childFor(event.mother, event.father) ?: return
        val location = event.entity.location
        // Location and experience are read now, because the deferred task runs after the event is
        // finished.
        val experience = event.experience

        // Cancel first, spawn after: the vanilla child never appears.
        event.isCancelled = true
        // The spawn runs as a scheduled task at the location, not inside the event handler.
        scheduler.task(location) {
            MobSpawner.spawn(child, location) ?: return@task
            // The orb is spawned only if the child spawned, and zero experience spawns no orb.
            if (experience > 0) location.world?.spawn(location, ExperienceOrb::class.java) {
                it.experience = experience
            }
        }
    }

    /** The engine child mob bred by [mother] and [father] of the same engine mob, or null otherwise. */
    private fun childFor(mother: LivingEntity, father: LivingEntity): MobDefinition? {
        val id = EffectEngine.mobId(mother) ?: return null
        // The mother must already be an engine mob; here the father must carry the same id.
        if (EffectEngine.mobId(father) != id) return null
        return MobRegistry.get(id)?.child?.let { MobRegistry.get(it) }
    }
}
