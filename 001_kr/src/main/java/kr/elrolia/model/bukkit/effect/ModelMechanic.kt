package kr.elrolia.model.bukkit.effect

import kr.elrolia.model.api.BetterModel
import kr.elrolia.model.api.tracker.TrackerModifier
import kr.elrolia.model.bukkit.util.wrap
import kr.elrolia.model.bukkit.util.toRegistry
import org.bukkit.entity.Entity

/**
 * Creates [model] on each target, or removes it from the target's tracker registry when [remove] is set.
 */
internal class ModelMechanic(private val model: String, private val remove: Boolean) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        for (e: Entity in targets) {
            if (remove) {
                // An entity with no registry does nothing.
                e.toRegistry()?.remove(model)
            } else {
                // An unknown model name does nothing.
                BetterModel.modelOrNull(model)?.create(e.wrap(), TrackerModifier.DEFAULT)
            }
        }
    }
}
