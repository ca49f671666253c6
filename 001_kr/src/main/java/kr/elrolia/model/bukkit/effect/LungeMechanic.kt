package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/**
 * [LungeMechanic] — `LUNGE{velocity=V, velocity-y=Vy}`.
 *
 * 시전자를 첫 타겟 방향으로 돌진시킨다: 속도 벡터를 `dir * V + (0, Vy, 0)`으로 대입
 * (누적 아님)한다. 대상과 겹쳐 있으면 방향을 정할 수 없으므로 돌진하지 않는다.
 */
internal class LungeMechanic(
    private val velocity: Double,
    private val velocityY: Double,
) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        val hit = targets.firstOrNull() ?: return
        val dir = hit.location.toVector().subtract(ctx.mob.location.toVector())
        if (dir.lengthSquared() < 1.0e-4) return
        // normalize() changes dir itself, so multiply below scales the unit vector by V.
        val dirY = dir.normalize().y
        // Y adds the direction's vertical part to the flat Vy boost.
        ctx.mob.velocity = dir.multiply(velocity).setY(dirY * velocity + velocityY)
    }
}
