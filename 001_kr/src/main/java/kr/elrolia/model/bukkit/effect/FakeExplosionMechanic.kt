package kr.elrolia.model.bukkit.effect

import org.bukkit.Particle
import org.bukkit.entity.Entity

/**
 * 파괴·대미지 없는 가짜 폭발 — 대상 위치에 폭발 파티클과 폭발음만 낸다.
 * 대상 몸 높이의 절반 위에서 연출한다.
 */
object FakeExplosionMechanic : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        targets.forEach {
            // Adding half the height puts a 1.8-tall target's effect 0.9 blocks above its feet.
            val loc = it.location.add(0.0, it.height / 2, 0.0)
            it.world.spawnParticle(Particle.EXPLOSION_EMITTER, loc, 1)
            it.world.playSound(loc, "entity.generic.explode", 2f, 1f)
        }
    }
}
