package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/** Nested effect: expand another effect and run it on the same targets. */
class RunMechanic(private val effectId: String) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        // An id that doesn't resolve does nothing; the nested effect reuses this context.
        EffectRegistry.resolve(effectId, ctx)?.let { EffectRunner.run(ctx, it, targets) }
    }
}
