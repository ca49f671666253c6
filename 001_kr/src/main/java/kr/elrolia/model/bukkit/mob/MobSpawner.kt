package kr.elrolia.model.bukkit.mob

import kr.elrolia.model.api.BetterModel
import kr.elrolia.model.api.tracker.ModelScaler
import kr.elrolia.model.api.tracker.TrackerModifier
import kr.elrolia.model.bukkit.effect.EffectContext
import kr.elrolia.model.bukkit.effect.EffectEngine
import kr.elrolia.model.bukkit.effect.EffectTrigger
import kr.elrolia.model.bukkit.util.wrap
import kr.elrolia.model.bukkit.util.spawnBase
import org.bukkit.Location
import org.bukkit.attribute.Attribute
import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import org.zalrotix.api.event.NMEntitiesMobSpawnEvent

object MobSpawner {
    /**
     * spawns the mob at [location], or null if the base type can't spawn there, its model isn't loaded,
     * or the spawn event is cancelled.
     * [scaleMultiplier] (default 1.0) stacks on top of the mob's authored `scale`, whether or not a model is attached.
     */
    fun spawn(mob: MobDefinition, location: Location, scaleMultiplier: Double = 1.0): Entity? {
        // Resolved before spawning, so an unloaded model returns null with no entity to clean up.
        val model = mob.model?.let {
            BetterModel.modelOrNull(it) ?: return null
        }
        val world = location.world ?: return null
        // the vanilla carrier; the flag tells it whether a model will be attached.
        val entity = world.spawnBase(location, mob.base, model != null) ?: return null
        // Configured and tagged before the event fires, so listeners receive the finished entity.
        mob.applyTo(entity)
        EffectEngine.tag(entity, mob.id)
        // cancellable — a cancelled spawn must not tick ages, attach a model, or run onSpawn effects.
        if (!NMEntitiesMobSpawnEvent(mob, entity).callEvent()) {
            // The carrier is already in the world, so it must be removed.
            entity.remove()
            return null
        }
        // A missing authored scale counts as 1.0; e.g. scale 2.0 times scaleMultiplier 0.5 gives
        // 1.0, leaving a modelless mob's attribute untouched.
        val multiplier = (mob.scale ?: 1.0) * scaleMultiplier
        if (model != null) {
            model.create(entity.wrap(), TrackerModifier.DEFAULT) { tracker ->
                tracker.scaler(ModelScaler.entity().multiply(multiplier.toFloat()))
            }
        } else if (multiplier != 1.0) {
            // modelless mobs are plain vanilla entities — apply the multiplier to the vanilla scale attribute instead.
            (entity as? LivingEntity)?.getAttribute(Attribute.SCALE)?.baseValue = multiplier
        }
        MobAgeing.start(entity, mob)
        EffectEngine.fire(EffectTrigger.ON_SPAWN, EffectContext(entity, null), mob.effects)
        return entity
    }
}
