package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/**
 * 각 타겟 위치에서 폭발을 일으킨다.
 * [power] 세기, [fire] 발화 여부, [breakBlocks] 블록 파괴 여부, 폭발 주체는 이펙트의 몹.
 */
class ExplosionMechanic(
    private val power: Float,
    private val fire: Boolean,
    private val breakBlocks: Boolean,
) : Mechanic {

    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        targets.forEach {
            // The mob is passed as the source entity of each explosion.
            it.world.createExplosion(it.location, power, fire, breakBlocks, ctx.mob)
        }
    }
}
