package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/**
 * An action fired by the effect engine.
 */
fun interface Mechanic {
    /**
     * @param context where the effect is playing, what it is attached to, and which entities it targets
     * @param targets the entities this mechanic is aimed at
     */
    fun execute(context: EffectContext, targets: List<Entity>)
}
