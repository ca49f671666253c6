package kr.elrolia.model.bukkit.mob

import kr.elrolia.model.api.bukkit.BetterModelBukkit
import kr.elrolia.model.api.bukkit.scheduler.BukkitModelScheduler
import kr.elrolia.model.bukkit.effect.EffectEngine
import org.bukkit.NamespacedKey
import org.bukkit.attribute.Attribute
import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.world.EntitiesLoadEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType

/**
 * Grows a mob into its `aging.grows-into` variant once its configured age is reached.
 *
 * Aging is real time: the moment of growth is an epoch millisecond timestamp stored in the entity's
 * PDC under [GROW_KEY], so it survives chunk unloads and restarts. [start] arms the timer at spawn,
 * and [onEntitiesLoad] reschedules mobs whose chunks load again.
 *
 * On growth the mob is replaced by the next variant at the same location; its health carries over
 * as the same fraction and its worn equipment fills the new mob's empty slots.
 */
object MobAgeing : Listener {

    /**
     * A string without a colon lands in the minecraft namespace. Renaming it orphans timestamps
     * already stored on entities.
     */
    private val GROW_KEY = NamespacedKey.fromString("nmentities_grow_at")!!

    private val scheduler: BukkitModelScheduler get() = BetterModelBukkit.platform().scheduler()

    /**
     * Starts [entity]'s growth timer, `aging.after` ticks from now. No-op for mobs without an
     * [MobDefinition.aging] block.
     */
    fun start(entity: Entity, mob: MobDefinition) {
        val aging = mob.aging ?: return
        // One tick is taken as 50 ms. For example, after = 24000 gives growAt = now + 1,200,000 ms
        // (20 minutes), and server lag does not slow it.
        val growAt = System.currentTimeMillis() + aging.after * 50L // ticks → ms
        entity.persistentDataContainer.set(GROW_KEY, PersistentDataType.LONG, growAt)
        schedule(entity, growAt)
    }

    /**
     * Scheduled tasks do not survive an unload or restart, so the stored timestamp re-arms the
     * timer whenever an entity loads.
     */
    @EventHandler
    fun onEntitiesLoad(event: EntitiesLoadEvent) {
        for (entity in event.entities) {
            val growAt = entity.persistentDataContainer.get(GROW_KEY, PersistentDataType.LONG) ?: continue
            schedule(entity, growAt)
        }
    }

    private fun schedule(entity: Entity, growAt: Long) {
        // An overdue timestamp gives a negative delay, which is clamped to one tick. With 120 ms
        // left the delay is 2 ticks, and with 30 ms left it is 0, raised to 1.
        val delay = ((growAt - System.currentTimeMillis()) / 50L).coerceAtLeast(1L)
        // Wait at the entity's location, then run the growth on the entity's own scheduler.
        scheduler.taskLater(entity.location, delay) {
            // The entity may have died or unloaded while waiting. An unloaded one is re-armed by
            // onEntitiesLoad.
            if (!entity.isValid) return@taskLater
            scheduler.entityTask(entity) { grow(entity) }
        }
    }

    private fun grow(entity: Entity) {
        val growAt = entity.persistentDataContainer.get(GROW_KEY, PersistentDataType.LONG) ?: return
        // Integer division truncates the delay, so the task can fire a few milliseconds before
        // growAt.
        if (System.currentTimeMillis() < growAt) { // woke up too early; wait for the rest
            schedule(entity, growAt)
            return
        }
        val id = EffectEngine.mobId(entity) ?: return
        val mob = MobRegistry.get(id) ?: return
        // If there is no growsInto, or its target is not registered, the mob stays as it is.
        val target = mob.aging?.growsInto ?: return
        val next = MobRegistry.get(target) ?: return

        // Carry live state across the replacement: health as a fraction of max health, and the
        // worn gear as copies, re-placed onto the new mob.
        val living = entity as? LivingEntity
        // Health and gear are read before remove(), while the old entity still holds them.
        val healthFraction = living?.let { old ->
            val max = old.getAttribute(Attribute.MAX_HEALTH)?.value ?: return@let null
            if (max > 0.0) (old.health / max).coerceIn(0.0, 1.0) else null
        }
        val gear = living?.equipment?.let { equipment ->
            EquipmentSlot.entries
                .mapNotNull { slot -> equipment.getItem(slot).takeUnless(ItemStack::isEmpty)?.let { slot to it.clone() } }
        } ?: emptyList()

        val location = entity.location
        entity.remove()
        val fresh = MobSpawner.spawn(next, location) ?: return
        (fresh as? LivingEntity)?.let { grown ->
            grown.equipment?.let { equipment ->
                // Only fill empty slots: a mob with its own armor keeps it.
                gear.forEach { (slot, item) ->
                    if (equipment.getItem(slot).isEmpty) equipment.setItem(slot, item)
                }
            }
            healthFraction?.let { fraction ->
                val max = grown.getAttribute(Attribute.MAX_HEALTH)?.value ?: return@let
                // The 0.1 floor stops a near-zero fraction from spawning the new mob dead.
                grown.health = (max * fraction).coerceIn(0.1, max)
            }
        }
    }
}
