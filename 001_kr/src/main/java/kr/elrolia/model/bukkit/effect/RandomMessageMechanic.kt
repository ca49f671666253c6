/*
 * Picks one message at random per run and sends it to each player target, expanding placeholders
 * for each recipient.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity
import org.bukkit.entity.Player

class RandomMessageMechanic(private val messages: List<String>) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        val msg = messages.random()
        for (e in targets) {
            if (e is Player) e.sendMessage(legacy(Placeholders.apply(msg, ctx, e)))
        }
    }
}
