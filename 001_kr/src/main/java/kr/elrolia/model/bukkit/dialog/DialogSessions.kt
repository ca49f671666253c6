package kr.elrolia.model.bukkit.dialog

import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kr.elrolia.model.bukkit.effect.EffectContext
import kr.elrolia.model.bukkit.effect.EffectRunner
import kr.elrolia.model.bukkit.effect.Placeholders
import kr.elrolia.model.bukkit.util.PLUGIN
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.ClickCallback
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.event.HoverEvent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.entity.Entity
import org.bukkit.entity.Player

/**
 * Conversation state: which dialog a player is in (plus the NPC they are talking to,
 * if any), and a per-node nonce that cancels clicks/timers belonging to a stale
 * node. One active chain per player.
 */
object DialogSessions {
    /**
     * Squared block distance (8 blocks) within which a player may answer
     * a conversation. Checked when a choice is clicked, so walking off in
     * the middle of a chain ends it instead of letting a click cross the map.
     */
    private const val MAX_TALK_DISTANCE_SQ = 64.0

    private val sessions = ConcurrentHashMap<UUID, Session>()

    // Chat-component click events and scheduled timers cannot be cancelled once
    // issued, so [nonce] is embedded in every scheduled step / choice handler and
    // compared on arrival — a stale callback (after end, another start, or advancing)
    // finds a mismatch and does nothing.
    private class Session(
        val playerId: UUID,
        val npc: Entity?,
        val npcName: String,
        val dialog: DialogDefinition,
    ) {
        var nonce: Int = 0
    }

    fun isActive(player: Player): Boolean = sessions.containsKey(player.uniqueId)

    /**
     * Start [dialog] for [player], optionally anchored to [npc]. The first start
     * node whose conditions pass is chosen. Returns `false` if no entry node is
     * available.
     */
    fun start(player: Player, dialog: DialogDefinition, npc: Entity?, npcName: String): Boolean {
        val ctx = context(npc, player)
        val entry = dialog.start.firstOrNull { id ->
            val node = dialog.nodes[id]
            node != null && node.conditions.all { it.eval(ctx, player) }
        } ?: return false

        val session = Session(player.uniqueId, npc, npcName, dialog)
        // Replacing an existing session makes every pending click and timer of the old one fail
        // the identity check in play and choose.
        sessions[player.uniqueId] = session
        play(session, player, entry)
        return true
    }

    fun end(playerId: UUID) {
        // Only removes the entry. Pending callbacks are not cancelled; they find no matching
        // session and do nothing.
        sessions.remove(playerId)
    }

    private fun context(npc: Entity?, player: Player): EffectContext {
        // Without an NPC the player is both the source and the target of placeholders and effects.
        return EffectContext(npc ?: player, player)
    }

    private fun play(session: Session, player: Player, nodeId: String) {
        // Identity check: a new session for the same player is a different object, so an old chain
        // stops here.
        if (sessions[session.playerId] !== session) return // state changed (ended / restarted)
        if (!player.isOnline) {
            end(session.playerId); return
        }

        val node = session.dialog.nodes[nodeId]
        if (node == null) {
            end(session.playerId); return
        }

        // Bumped before choices and timers are issued, so every link and timer from the previous
        // node becomes stale.
        session.nonce++
        val nonce = session.nonce
        val ctx = context(session.npc, player)
        val prefix = legacy("&8[&r${session.npcName}&8]&f ")

        for (line in node.say) {
            player.sendMessage(prefix.append(legacy(Placeholders.apply(line, ctx, player))))
        }
        if (node.effects.isNotEmpty()) {
            EffectRunner.run(ctx, node.effects, listOf<Player>(player))
        }

        // Choice conditions are checked only when shown, not again on click.
        val visible = node.choices.filter { choice -> choice.conditions.all { it.eval(ctx, player) } }
        if (visible.isNotEmpty()) {
            visible.forEachIndexed { index, choice ->
                player.sendMessage(choiceComponent(session, player, choice, index, nonce, ctx))
            }
            // When any choice is visible, next and delay are ignored; the chain waits for a click.
            return
        }

        val next = node.next
        if (next == null) {
            end(session.playerId); return
        }

        // Schedule the continuation at the NPC if it is still valid, otherwise at the player.
        val anchor = (if (session.npc != null && session.npc.isValid) session.npc else player)
        PLUGIN.scheduler().taskLater(anchor.location, node.delay) {
            // Both checks are needed: identity catches a restart, and the nonce catches advancing
            // within the same session.
            if (sessions[session.playerId] === session && session.nonce == nonce) {
                play(session, player, next)
            }
        }
    }

    private fun choiceComponent(
        session: Session,
        player: Player,
        choice: DialogChoice,
        index: Int,
        nonce: Int,
        ctx: EffectContext,
    ): Component {
        val text = legacy(Placeholders.apply(choice.text, ctx, player))
            .colorIfAbsent(NamedTextColor.YELLOW)
        return Component.text("   ${index + 1} ❯ ", NamedTextColor.DARK_GRAY)
            .append(text)
            .hoverEvent(HoverEvent.showText(Component.text("Click to answer", NamedTextColor.GRAY)))
            .clickEvent(
                ClickEvent.callback(
                    { _ ->
                        // Do the actual world/state work inside the player's own scheduler context.
                        PLUGIN.scheduler().task(player.location) { choose(session, player, choice, nonce) }
                    },
                    ClickCallback.Options.builder().uses(1).lifetime(CHOICE_LIFETIME).build(),
                ),
            )
    }

    private fun choose(session: Session, player: Player, choice: DialogChoice, nonce: Int) {
        if (sessions[session.playerId] !== session || session.nonce != nonce) return
        if (!player.isOnline) {
            end(session.playerId); return
        }
        val anchor = session.npc
        // Example: an NPC 9 blocks away gives 81 > 64, so the click ends the chain, while 8 blocks
        // (64) still counts. Another world or a despawned NPC also ends it.
        if (anchor != null && (!anchor.isValid || anchor.world != player.world ||
                anchor.location.distanceSquared(player.location) > MAX_TALK_DISTANCE_SQ)) {
            player.sendMessage(Component.text("You are too far away to keep talking.", NamedTextColor.GRAY))
            end(session.playerId)
            return
        }
        // Echo the chosen answer.
        val ctx = context(session.npc, player)
        player.sendMessage(
            Component.text("You ❯ ", NamedTextColor.DARK_GRAY)
                .append(legacy(Placeholders.apply(choice.text, ctx, player)).colorIfAbsent(NamedTextColor.GRAY)),
        )
        val next = choice.next
        if (next == null) {
            end(session.playerId); return
        }
        play(session, player, next)
    }

    private fun legacy(str: String): Component = LegacyComponentSerializer.legacyAmpersand().deserialize(str)

    /**
     * How long a choice link stays clickable.
     */
    private val CHOICE_LIFETIME = Duration.ofMinutes(2)
}
