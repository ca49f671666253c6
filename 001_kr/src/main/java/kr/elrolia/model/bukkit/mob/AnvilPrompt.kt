package kr.elrolia.model.bukkit.mob

import kr.elrolia.model.bukkit.util.PLUGIN
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.inventory.PrepareAnvilEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.MenuType
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Asks a player for one line of text in an anvil: the typed text's problem shows in the result
 * slot, taking a valid result accepts it, closing the anvil cancels.
 */
object AnvilPrompt : Listener {

    private const val RESULT_SLOT = 2

    private class Session(
        val inventory: Inventory,
        var text: String,
        val problem: (String) -> String?,
        val onCancel: (Player) -> Unit,
        val onAccept: (Player, String) -> Unit,
        val result: (String) -> Component,
        val icon: Material,
    )

    private val sessions = ConcurrentHashMap<UUID, Session>()

    /**
     * Opens an anvil titled [title] whose field starts as [initial]. [problem] says why a text
     * can't be used (null when it can), [result] names the result for a usable one.
     */
    fun open(
        player: Player,
        title: String,
        initial: String = "",
        icon: Material = Material.PAPER,
        problem: (String) -> String? = { null },
        onCancel: (Player) -> Unit = {},
        onAccept: (Player, String) -> Unit,
        result: (String) -> Component = { Component.text(it) },
    ) {
        val view = MenuType.ANVIL.create(player, Component.text(title))
        // The field starts as the name of the item in the first slot.
        view.topInventory.setItem(0, named(icon, Component.text(initial)))
        sessions[player.uniqueId] = Session(view.topInventory, initial, problem, onCancel, onAccept, result, icon)
        player.openInventory(view)
    }

    private fun named(material: Material, name: Component): ItemStack =
        ItemStack(material).apply { editMeta { it.displayName(MobIcons.noItalic(name)) } }

    @EventHandler
    fun onPrepare(event: PrepareAnvilEvent) {
        val session = sessions[event.view.player.uniqueId]?.takeIf { it.inventory == event.inventory } ?: return
        val text = event.view.renameText.orEmpty()
        session.text = text
        event.view.repairCost = 0
        val problem = session.problem(text)
        event.result = if (problem != null) named(Material.BARRIER, Component.text(problem, NamedTextColor.RED))
        else named(session.icon, session.result(text))
    }

    @EventHandler
    fun onClick(event: InventoryClickEvent) {
        val player = event.whoClicked as? Player ?: return
        val session = sessions[player.uniqueId]?.takeIf { it.inventory == event.inventory } ?: return
        // Nothing moves in or out of a prompt.
        event.isCancelled = true
        if (event.rawSlot != RESULT_SLOT || session.problem(session.text) != null) return
        sessions.remove(player.uniqueId)
        session.inventory.clear()
        later(player) {
            player.closeInventory()
            session.onAccept(player, session.text)
        }
    }

    @EventHandler
    fun onClose(event: InventoryCloseEvent) {
        val player = event.player as? Player ?: return
        val session = sessions[player.uniqueId]?.takeIf { it.inventory == event.inventory } ?: return
        sessions.remove(player.uniqueId)
        // Cleared first, so the anvil hands nothing back.
        session.inventory.clear()
        later(player) { session.onCancel(player) }
    }

    private fun later(player: Player, block: () -> Unit) {
        PLUGIN.scheduler().taskLater(player.location, 1L) { if (player.isValid && player.isOnline) block() }
    }
}
