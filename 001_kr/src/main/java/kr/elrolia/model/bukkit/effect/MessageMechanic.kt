package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity
import org.bukkit.entity.Player

/** Sends each targeted player a legacy-formatted chat line. */
class MessageMechanic(private val message: String) : Mechanic {
    /**
     * Only players receive the message. Other targets are ignored.
     */
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        // Placeholders resolve separately for each recipient.
        targets.forEach { if (it is Player) it.sendMessage(legacy(Placeholders.apply(message, ctx, it))) }
    }
}
