package kr.elrolia.model.bukkit.audience

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * A command sender seen as an Adventure audience: every message goes to the wrapped [sender].
 */
public sealed class BukkitAudience : Audience {
    /** The Bukkit sender behind this audience. */
    public abstract val sender: CommandSender

    override fun sendMessage(message: Component): Unit = sender.sendMessage(message)
}

/** A player who ran a command. */
public class AudiencePlayer(override val sender: Player) : BukkitAudience()

/** Any other sender (the console, a command block). */
public class AudienceSender(override val sender: CommandSender) : BukkitAudience()
