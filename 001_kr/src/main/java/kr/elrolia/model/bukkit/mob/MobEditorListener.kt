package kr.elrolia.model.bukkit.mob

import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryDragEvent

/**
 * The whole editor is one big chest, so wiring it up is two handlers: cancel every click inside the
 * grid, and route it by the clicked item.
 */
class MobEditorListener : Listener {

    @EventHandler
    fun onClick(event: InventoryClickEvent) {
        val holder = event.inventory.holder as? MobEditorHolder ?: return
        val fromTop = event.clickedInventory === event.inventory
        // A shift-click in the player's own inventory would move the item into the editor grid, so
        // it is blocked too. Other clicks below the grid go through.
        val shiftIntoTop = !fromTop && event.isShiftClick
        if (!fromTop && !shiftIntoTop) return

        event.isCancelled = true
        // A blocked shift-click is not an editor action.
        if (!fromTop) return
        MobEditor.click((event.whoClicked as? Player) ?: return, holder, event.currentItem, event.isLeftClick)
    }

    @EventHandler
    fun onDrag(event: InventoryDragEvent) {
        if (event.inventory.holder !is MobEditorHolder) return
        // Raw slots under the editor's size are in the editor grid, so a drag touching any of
        // them is cancelled.
        if (event.rawSlots.any { it < MobEditor.SIZE }) event.isCancelled = true
    }
}
