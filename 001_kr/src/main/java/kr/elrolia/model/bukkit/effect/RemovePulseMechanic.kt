package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/** Cancel each target's pulses (only the named one if [name] is set), with the end run enabled. */
class RemovePulseMechanic(private val name: String?) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        // Pulses are keyed by caster id, so this cancels the pulses each target cast.
        for (e in targets) PulseTracker.cancel(e.uniqueId, name, true)
    }
}
