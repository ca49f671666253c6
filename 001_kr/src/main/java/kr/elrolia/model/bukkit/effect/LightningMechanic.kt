package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/**
 * [LightningMechanic] — `LIGHTNING` / `LIGHTNING{visual=true}`.
 *
 * [real]이면 실제 번개를, 아니면 비주얼 전용 번개([strikeLightningEffect])를 대상 위치에 친다.
 */
internal class LightningMechanic(private val real: Boolean) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        for (e in targets) {
            // Real strikes can damage and ignite; the effect variant is only visual.
            if (real) e.world.strikeLightning(e.location)
            else e.world.strikeLightningEffect(e.location)
        }
    }
}
