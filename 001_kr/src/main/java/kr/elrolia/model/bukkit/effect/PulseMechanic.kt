package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/**
 * `PULSE{name=N;body=…;end=…;interval=T;duration=D}`: starts an [ActivePulse] on the caster,
 * replacing its running pulse of the same name; `REMOVEPULSE{name=N}` ends it.
 */
class PulseMechanic(
    private val name: String?,
    private val body: EffectBody,
    private val end: EffectBody?,
    private val interval: Int,
    private val duration: Int,
) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        name?.let { PulseTracker.cancel(ctx.mob.uniqueId, it, false) }
        ActivePulse(name, ctx, targets, body, end, interval.coerceAtLeast(1), duration).start()
    }
}
