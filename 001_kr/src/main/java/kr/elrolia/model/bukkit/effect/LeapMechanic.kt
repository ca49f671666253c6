package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/**
 * [LeapMechanic] — `LEAP{force=F}`.
 *
 * 시전자를 첫 대상 방향으로 도약시킨다. 수평 속도는 거리에 비례(`(0.35 + 0.12·dist) × F`),
 * 수직 초속도는 `(0.4 + 0.05·dist) × F`를 1.5로 클램프한다. 대상과 겹쳐 있으면
 * (거리 < 0.001) 방향을 정할 수 없으므로 발사하지 않는다.
 */
internal class LeapMechanic(private val velocity: Double) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        val hit = targets.firstOrNull() ?: return
        val dir = hit.location.toVector().subtract(ctx.mob.location.toVector())
        val dist = dir.length()
        if (dist < 0.001) return
        // This is the unit vector; its Y is replaced by v below.
        dir.multiply(1.0 / dist)
        // E.g. dist 10, F 1: horizontal 1.55, vertical 0.9; only vertical is capped.
        val h = (0.35 + dist * 0.12) * velocity
        val v = ((0.4 + dist * 0.05) * velocity).coerceAtMost(1.5)
        ctx.mob.velocity = dir.multiply(h).setY(v)
    }
}
