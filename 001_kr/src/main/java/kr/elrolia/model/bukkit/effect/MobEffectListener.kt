package kr.elrolia.model.bukkit.effect

import kr.elrolia.model.bukkit.mob.FactionOverrides
import kr.elrolia.model.bukkit.mob.FactionRegistry
import kr.elrolia.model.bukkit.mob.MobRegistry
import kr.elrolia.model.bukkit.mob.ThreatTracker
import org.bukkit.entity.Entity
import org.bukkit.event.Cancellable
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.entity.EntityDeathEvent
import org.bukkit.event.entity.EntityTargetLivingEntityEvent
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.inventory.EquipmentSlot

/** Vanilla bukkit events → [EffectTrigger] dispatch. One listener for all triggers. */
class MobEffectListener : Listener {
    @EventHandler(ignoreCancelled = true)
    fun onDamage(event: EntityDamageEvent) {
        // Only entity-on-entity damage has an attacker. Fall, fire and other environment damage
        // give null, so it adds no threat and fires no ON_ATTACK.
        val attacker = (event as? EntityDamageByEntityEvent)?.damager
        /** Threat from the attacker. */
        if (attacker != null) ThreatTracker.add(event.entity, attacker, event.finalDamage)

        // ON_HURT on the victim fires before ON_ATTACK on the attacker. Both receive the damage
        // event as the context event.
        fireMob(event.entity, EffectTrigger.ON_HURT, attacker, event)
        if (attacker != null) {
            fireMob(attacker, EffectTrigger.ON_ATTACK, event.entity, event)
        }
    }

    @EventHandler
    fun onDeath(event: EntityDeathEvent) {
        // Effects fire before the cleanup below, so ON_DEATH effects still see this entity's
        // variables, pulses and threat table.
        fireMob(event.entity, EffectTrigger.ON_DEATH, event.entity.killer)
        /** Clear the pulse scheduler and the entity's variables. */
        PulseTracker.cancel(event.entity.uniqueId, null, false)
        VariableStore.clearEntity(event.entity.uniqueId)
        /** Clear the threat table and dynamic faction. */
        ThreatTracker.forget(event.entity.uniqueId)
        FactionOverrides.clear(event.entity.uniqueId)
    }

    /** Friendly fire block + re-targeting by threat. */
    @EventHandler(ignoreCancelled = true)
    fun onTarget(event: EntityTargetLivingEntityEvent) {
        // A null target means the mob is dropping its target, so there is nothing to check.
        val target = event.target ?: return
        val mob = event.entity

        /** Ally block. */
        if (FactionRegistry.isAlly(mob, target)) {
            // Cancelling keeps the mob's current target instead of letting it switch to an ally.
            event.isCancelled = true
            return
        }

        /** Switch to the top-threat entity within the forget range if it has more threat than the current target. */
        val table = ThreatTracker.tableOrNull(mob) ?: return
        val top = table.top(mob, ThreatTracker.settings.forgetRange) ?: return
        // Threat must be strictly greater, so a tie keeps the current target.
        if (top.uniqueId != target.uniqueId && table.of(top) > table.of(target)) {
            event.target = top
        }
    }

    @EventHandler(ignoreCancelled = true)
    fun onInteract(event: PlayerInteractEntityEvent) {
        // This event fires once per hand, so only the main hand is used and a click triggers
        // ON_INTERACT once.
        if (event.hand != EquipmentSlot.HAND) return
        fireMob(event.rightClicked, EffectTrigger.ON_INTERACT, event.player, event)
    }

    /** Fires the effects of the entity's mob definition for the given trigger. */
    private fun fireMob(entity: Entity, trigger: EffectTrigger, other: Entity?, event: Cancellable? = null) {
        // Entities with no mob id, no registered definition or no effects are ignored.
        val id = EffectEngine.mobId(entity) ?: return
        val mob = MobRegistry.get(id) ?: return
        if (mob.effects.isEmpty()) return
        EffectEngine.fire(trigger, EffectContext(entity, other, cancellable = event), mob.effects)
    }
}
