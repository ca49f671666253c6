/*
 * Deletes every non-player target from the world; players are never removed.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity
import org.bukkit.entity.Player

object RemoveMechanic : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        for (e in targets) if (e !is Player) e.remove()
    }
}
