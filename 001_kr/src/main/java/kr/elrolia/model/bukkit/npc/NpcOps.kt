package kr.elrolia.model.bukkit.npc

import org.bukkit.Location
import org.bukkit.entity.Entity
import org.bukkit.entity.Player

/**
 * What the NPC commands do, set on [NpcRegistry.ops] by the plugin's start. `id` parameters take a
 * draft or a placed id; `placedId` parameters a placed id only. Every refusal is a [NpcResult.Failure]
 * that says why.
 */
interface NpcOps {
    /** A new draft named [name] with one copy at [location]. */
    fun create(player: Player, name: String, location: Location): NpcResult
    /** A new copy of draft [npc] at [location]; [placedId] null picks `<draft>-<n>`. */
    fun spawnInstance(player: Player, npc: String, location: Location, placedId: String?): NpcResult
    /** Swaps the player's inventory for the NPC tools, or gives it back. */
    fun toggleEditor(player: Player): NpcResult
    /** The player's next right-click on an NPC selects it. */
    fun armSelect(player: Player): NpcResult
    fun deselect(player: Player): NpcResult
    fun selectionOf(player: Player): Selection?
    /** Removes a whole draft, or one copy when [id] is a placed id. */
    fun removeDefinition(id: String): NpcResult
    /** Removes the copy the player has selected. */
    fun removeInstance(player: Player): NpcResult
    fun rename(id: String, newName: String): NpcResult
    /** An entity type or a loaded model. */
    fun setType(id: String, type: String): NpcResult
    fun setSkin(id: String, skin: String): NpcResult
    fun setDisplay(id: String, display: String): NpcResult
    /** [enabled] null flips the current value; so for [setFollow]. */
    fun setNametag(id: String, enabled: Boolean?): NpcResult
    /** [dialog] null clears it. */
    fun setDialog(id: String, dialog: String?): NpcResult
    fun addEffect(id: String, effect: String): NpcResult
    fun removeEffect(id: String, effect: String): NpcResult
    fun toggleLook(id: String): NpcResult
    fun setFollow(id: String, enabled: Boolean?): NpcResult
    fun setPositioning(placedId: String, positioning: NpcPositioning): NpcResult
    /** [radius] null keeps the current one (or the default). */
    fun setBehaviour(placedId: String, behaviour: NpcBehaviour, radius: Double?): NpcResult
    fun toggleGlowing(id: String): NpcResult
    fun toggleGravity(id: String): NpcResult
    /** Where the NPC [id] (null: the player's selection) stands, or null. */
    fun locationOf(player: Player, id: String?): Location?
    /** Moves the player's selected copy to [location]. */
    fun teleportSelectedTo(player: Player, location: Location): NpcResult
    /** The placed id of a live NPC entity, or null for any other entity. */
    fun npcIdOf(entity: Entity): String?

    /** The copy a player has selected. */
    data class Selection(val placedId: String)
}

/** The answer to an NPC command: [message] is told to the sender. */
sealed interface NpcResult {
    val message: String

    data class Success(override val message: String) : NpcResult
    data class Failure(override val message: String) : NpcResult
}
