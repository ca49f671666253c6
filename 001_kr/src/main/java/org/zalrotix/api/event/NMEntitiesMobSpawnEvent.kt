package org.zalrotix.api.event

import kr.elrolia.model.bukkit.mob.MobDefinition
import org.bukkit.entity.Entity
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.HandlerList

/**
 * Fired when a mob has been spawned and configured, before its model, ageing and spawn effects
 * start. Cancelling it removes [entity] again.
 *
 * @property mob definition the mob was spawned from
 * @property entity the spawned vanilla carrier
 */
class NMEntitiesMobSpawnEvent(val mob: MobDefinition, val entity: Entity) : Event(), Cancellable {

    private var cancelled = false

    override fun isCancelled(): Boolean = cancelled

    override fun setCancelled(cancel: Boolean) {
        cancelled = cancel
    }

    override fun getHandlers(): HandlerList = HANDLERS

    companion object {
        private val HANDLERS = HandlerList()

        @JvmStatic
        fun getHandlerList(): HandlerList = HANDLERS
    }
}
