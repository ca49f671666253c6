package kr.elrolia.model.bukkit.effect

import kr.elrolia.model.bukkit.util.PLUGIN
import org.bukkit.entity.Entity

/**
 * 파싱된 이펙트를 실행한다. 스텝에 타깃터가 없으면 [inherited](트리거가 넘긴 대상)를 쓰고,
 * 그것마저 없으면 SELF 로 폴백한다.
 *
 * `delay=` 는 인접 스텝 사이에서 다룬다:
 * DelayMechanic 을 만나면 그 **이후** 스텝을 스케줄에 걸고 끝낸다 → 딜레이 후 다음 스텝부터
 * 이어진다.
 */
object EffectRunner {
    fun run(ctx: EffectContext, steps: List<ParsedLine>, inherited: List<Entity>?) = runFrom(ctx, steps, inherited, 0)

    private fun runFrom(
        ctx: EffectContext,
        steps: List<ParsedLine>,
        inherited: List<Entity>?,
        start: Int,
    ) {
        var i = start
        while (i < steps.size) {
            val step = steps[i]
            val mechanic = step.mechanic
            if (mechanic is DelayMechanic) {
                val next = i + 1
                if (next < steps.size) {
                    // Nothing is scheduled for a trailing delay. The callback resumes after the
                    // delay with the same context and targets.
                    PLUGIN.scheduler().taskLater(ctx.mob.location, mechanic.ticks) {
                        runFrom(ctx, steps, inherited, next)
                    }
                }
                return // 이후 스텝은 딜레이 콜백에서 이어간다
            }
            // `?:` falls back only on null, so an empty inherited list means no targets rather
            // than SELF.
            val targets = step.targeter?.resolve(ctx) ?: inherited ?: Targeters.SELF.resolve(ctx)
            mechanic.execute(ctx, targets)
            i++
        }
    }
}
