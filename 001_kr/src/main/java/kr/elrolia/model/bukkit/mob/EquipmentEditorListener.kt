/*
 * Keeps players from moving items in an equipment editor and passes each click on to
 * EquipmentEditor.click.
 */
package kr.elrolia.model.bukkit.mob

import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryDragEvent

class EquipmentEditorListener : Listener {

    @EventHandler
    fun onClick(event: InventoryClickEvent) {
        // Every click in the editor is cancelled first, including hotbar-key swaps, which are then
        // dropped.
        val holder = event.inventory.holder as? EquipmentHolder ?: return
        event.isCancelled = true
        val player = event.whoClicked as? Player ?: return
        // Clicks outside the window have no clicked inventory, so they count as own-inventory
        // clicks with no item.
        val top = event.clickedInventory == event.inventory
        // No swapping with the hotbar while an editor is open either.
        if (event.hotbarButton >= 0) return
        EquipmentEditor.click(player, holder, event.currentItem, event.isLeftClick, !top)
    }

    @EventHandler
    fun onDrag(event: InventoryDragEvent) {
        if (event.inventory.holder is EquipmentHolder) event.isCancelled = true
    }
}
