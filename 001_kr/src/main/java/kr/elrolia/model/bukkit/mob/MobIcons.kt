package kr.elrolia.model.bukkit.mob

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType

/**
 * The one look every GUI shares: no italics, and a marker the click handler
 * reads back to know what was pressed.
 *
 * The action is carried in the item's persistent data.
 */
internal object MobIcons {

    /** Stored on every interactive slot so the click handler knows which button was pressed. */
    val ACTION_KEY: NamespacedKey = NamespacedKey.fromString("nmentities_menu_action")!!

    /** The default custom model data for icons. */
    const val MODEL_DATA = 777

    /** Material name used for Back / Cancel. */
    const val BACK_MATERIAL_NAME = "CREEPER_BANNER_PATTERN"

    /**
     * Builds a fresh stack. With a null action no marker is written, so actionOf returns null and
     * a click on it does nothing.
     */
    fun icon(
        material: Material,
        name: Component,
        lore: List<Component> = emptyList(),
        action: String? = null,
        glint: Boolean = false,
        customModelData: Int = MODEL_DATA,
    ): ItemStack = ItemStack(material).apply {
        // editMeta writes the changed meta back to the stack.
        editMeta { meta ->
            meta.displayName(noItalic(name))
            // An empty list leaves lore unset rather than writing an empty lore.
            if (lore.isNotEmpty()) meta.lore(lore.map(::noItalic))
            meta.setCustomModelData(customModelData)
            // With glint false no override is set, so the material keeps its default shine.
            if (glint) meta.setEnchantmentGlintOverride(true)
            if (action != null) {
                meta.persistentDataContainer.set(ACTION_KEY, PersistentDataType.STRING, action)
            }
        }
    }

    /**
     * Make any item into an action button without losing what it was — a mob's own head stays
     * the mob's own head, and we only add a name if it has none and a panel of lore under
     * whatever it already carries.
     */
    fun stamp(
        item: ItemStack,
        fallbackName: Component,
        lore: List<Component> = emptyList(),
        action: String? = null,
    ): ItemStack =
        item.clone().apply {
            // Works on the clone, so the caller's item is never changed.
            editMeta { meta ->
                if (!meta.hasDisplayName()) meta.displayName(noItalic(fallbackName))
                val existing = meta.lore().orEmpty()
                // For example, 2 existing lines plus 3 new ones give 6 lines: the old 2, one blank
                // spacer, then the 3 new.
                val panel = if (existing.isEmpty()) lore
                else existing + listOf(Component.empty()) + lore
                // When both lists are empty the lore is left alone. Existing lore is re-written
                // without italics too.
                if (panel.isNotEmpty()) meta.lore(panel.map(::noItalic))
                if (action != null) {
                    meta.persistentDataContainer.set(ACTION_KEY, PersistentDataType.STRING, action)
                }
            }
        }

    /**
     * Returns null for a null item, an item with no meta, or an item that has no marker.
     */
    fun actionOf(item: ItemStack?): String? =
        item?.itemMeta?.persistentDataContainer?.get(ACTION_KEY, PersistentDataType.STRING)

    /**
     * Item names and lore render italic unless italic is set false explicitly.
     */
    fun noItalic(component: Component): Component =
        component.decoration(TextDecoration.ITALIC, false)
}
