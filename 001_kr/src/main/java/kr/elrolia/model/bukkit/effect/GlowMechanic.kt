package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/**
 * [GlowMechanic] — `GLOW` (또는 `unglow`).
 *
 * 대상의 발광 테두리를 켜거나 끈다 ([setGlowing]).
 *
 * @property glowing `true`면 발광, `false`(`unglow`)면 해제.
 */
internal class GlowMechanic(private val glowing: Boolean) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        // Assigns rather than toggles: running it twice leaves the same glow state.
        for (e in targets) e.isGlowing = glowing
    }
}
