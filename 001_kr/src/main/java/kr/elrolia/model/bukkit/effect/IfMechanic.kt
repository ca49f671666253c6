package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/**
 * [IfMechanic] — `IF{...}`.
 *
 * [condition]을 첫 대상으로 평가해 참이면 [thenBody]를, 거짓이고 [elseBody]가 존재하면 그것을
 * [EffectRunner]에 위임한다.
 *
 * 본문 해석은 실행 시점에 [EffectBody.resolve]로 이루어진다.
 */
internal class IfMechanic(
    private val condition: Condition,
    private val thenBody: EffectBody,
    private val elseBody: EffectBody?,
) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        // The condition sees only the first target, or null when targets is empty; a missing else
        // body or null resolve does nothing.
        val branch = (if (condition.eval(ctx, targets.firstOrNull())) thenBody else elseBody) ?: return
        EffectRunner.run(ctx, branch.resolve(ctx) ?: return, targets)
    }
}
