package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/**
 * Delay node carrying its length in [ticks]. Executing it does nothing by itself.
 */
class DelayMechanic(val ticks: Long) : Mechanic {
    /**
     * A no-op. Only ticks carries meaning for this node.
     */
    override fun execute(ctx: EffectContext, targets: List<Entity>) = Unit
}
