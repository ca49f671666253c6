package org.zalrotix.api

import kr.elrolia.model.bukkit.dialog.DialogDefinition
import kr.elrolia.model.bukkit.dialog.DialogRegistry
import kr.elrolia.model.bukkit.dialog.DialogSessions

import org.bukkit.entity.Entity
import org.bukkit.entity.Player

/**
 * Public facade for reading and driving dialogs.
 *
 * Backed by [DialogRegistry] + [DialogSessions] from the `model.bukkit.dialog` package.
 *
 * ## Usage
 *
 * ```kotlin
 * DialogsAPI.start(player, "shopkeeper.greeting")   // open a dialog
 * DialogsAPI.end(player)                             // close the active session
 * DialogsAPI.isInDialog(player)                      // check for live session
 * ```
 */
object DialogsAPI {

    /** All registered dialog ids. */
    fun ids(): Set<String> = DialogRegistry.ids()

    /** Fetch a dialog definition by id, or `null` if not registered. */
    fun get(id: String): DialogDefinition? = DialogRegistry.get(id)

    /**
     * Open a dialog for [player].
     * [npc] is the entity associated with the dialog.
     * [npcName] is the displayed speaker name; defaults to [npc]`?.name` or the dialog id.
     *
     * Returns the result of starting the session,
     * or `false` if [dialogId] is not registered.
     */
    @JvmOverloads
    fun start(
        player: Player,
        dialogId: String,
        npc: Entity? = null,
        npcName: String? = null,
    ): Boolean {
        // An unknown id returns false before any session call, so a session already open stays as
        // it is.
        val def = DialogRegistry.get(dialogId) ?: return false
        // Name precedence is npcName, then the entity name, then the id. For example, start(p,
        // "shop.greet") with no npc shows "shop.greet".
        val resolvedName = npcName ?: npc?.name ?: dialogId
        return DialogSessions.start(player, def, npc, resolvedName)
    }

    /** Close the player's active dialog session. */
    fun end(player: Player) {
        // Sessions are ended by UUID.
        DialogSessions.end(player.uniqueId)
    }

    /** Return `true` when [player] has an active dialog session. */
    fun isInDialog(player: Player): Boolean = DialogSessions.isActive(player)
}
