/*
 * Switches AI on or off for each target that is a Mob; other entities are skipped.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity
import org.bukkit.entity.Mob

class SetAiMechanic(private val ai: Boolean) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        for (e in targets) if (e is Mob) e.setAI(ai)
    }
}
