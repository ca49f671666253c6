package kr.elrolia.model.bukkit.effect

import kr.elrolia.model.bukkit.util.PLUGIN
import org.bukkit.entity.Entity

/**
 * A running pulse of the caster in [ctx], listed in [PulseTracker] while it runs: [body] runs on
 * [targets] every [interval] ticks until [duration] ticks have passed (0 = until cancelled), then
 * [end] runs once. A pulse cancelled early runs [end] only when asked; one whose caster is gone
 * stops without it.
 */
class ActivePulse(
    val name: String?,
    private val ctx: EffectContext,
    private val targets: List<Entity>,
    private val body: EffectBody,
    private val end: EffectBody?,
    private val interval: Int,
    private val duration: Int,
) {
    @Volatile
    private var done = false
    private var elapsed = 0

    fun start() {
        PulseTracker.add(ctx.mob.uniqueId, this)
        tick()
    }

    private fun tick() {
        if (done) return
        if (!ctx.mob.isValid) return cancel(false)
        body.resolve(ctx)?.let { EffectRunner.run(ctx, it, targets) }
        elapsed += interval
        if (duration in 1..elapsed) return cancel(true)
        PLUGIN.scheduler().taskLater(ctx.mob.location, interval.toLong()) { tick() }
    }

    /** Stops the pulse (once); with [runEnd] its end body runs. */
    fun cancel(runEnd: Boolean) {
        if (done) return
        done = true
        PulseTracker.remove(ctx.mob.uniqueId, this)
        if (runEnd) end?.resolve(ctx)?.let { EffectRunner.run(ctx, it, targets) }
    }
}
