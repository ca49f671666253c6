package kr.elrolia.model.bukkit.effect

import kr.elrolia.model.bukkit.util.PLUGIN
import org.bukkit.entity.Entity

/**
 * [LoopMechanic] — `LOOP{body=…,times=N,interval=T}`.
 *
 * [body]를 [times]회 반복한다. [interval]이 0 이하이면 즉시 연속 실행하고,
 * 양수면 [interval]틱마다 한 번씩 예약한다 — 시전자가 그사이 소멸하면 남은 횟수를
 * 중단한다. 본문은 [EffectBody.resolve]로 해석한 줄만 돌린다.
 */
internal class LoopMechanic(
    private val body: EffectBody,
    times: Int,
    private val interval: Int,
) : Mechanic {
    /** 반복 횟수를 1..1000으로 클램프 — 무한 루프 가드. */
    private val times = times.coerceIn(1, 1000)

    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        val steps = body.resolve(ctx) ?: return
        if (interval <= 0) {
            // An interval of zero or less runs every iteration within this call.
            repeat(this.times) { EffectRunner.run(ctx, steps, targets) }
        } else {
            iterate(ctx, steps, targets, this.times)
        }
    }

    /** 반복 1회 후 남으면 interval틱 뒤 자신을 재예약한다. */
    private fun iterate(ctx: EffectContext, steps: List<ParsedLine>, targets: List<Entity>, remaining: Int) {
        // Checked before every run, so a caster that dies stops all remaining iterations.
        if (!ctx.mob.isValid) return
        EffectRunner.run(ctx, steps, targets)
        if (remaining > 1) {
            // Runs spread over time: with times 3, runs happen now, after interval, and after
            // twice interval.
            PLUGIN.scheduler().taskLater(ctx.mob.location, interval.toLong()) {
                iterate(ctx, steps, targets, remaining - 1)
            }
        }
    }
}
