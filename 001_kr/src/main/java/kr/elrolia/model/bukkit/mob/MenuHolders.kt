package kr.elrolia.model.bukkit.mob

import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder

/** The [MobMenu] grid: which [page] of which [filter] it shows. */
class MobMenuHolder(val page: Int, val filter: String?) : InventoryHolder {
    private val contents: Inventory = Bukkit.createInventory(
        this, MobMenu.SIZE, Component.text(if (filter == null) "Entities" else "Entities - '$filter'"),
    )

    override fun getInventory(): Inventory = contents
}

/**
 * The [MobEditor] of [mobId] at field [page]; [listPage] and [filter] are the grid "back" returns to.
 */
class MobEditorHolder(
    val mobId: String,
    val page: Int,
    val listPage: Int,
    val filter: String?,
    title: String,
) : InventoryHolder {
    private val contents: Inventory = Bukkit.createInventory(this, MobEditor.SIZE, Component.text(title))

    override fun getInventory(): Inventory = contents
}

/** The [EquipmentEditor] of [mobId]; [selected] is the gear slot the next item click fills. */
class EquipmentHolder(
    val mobId: String,
    val page: Int,
    val listPage: Int,
    val filter: String?,
    title: String,
) : InventoryHolder {
    var selected: EquipmentSlot? = null

    private val contents: Inventory = Bukkit.createInventory(this, EquipmentEditor.SIZE, Component.text(title))

    override fun getInventory(): Inventory = contents
}
