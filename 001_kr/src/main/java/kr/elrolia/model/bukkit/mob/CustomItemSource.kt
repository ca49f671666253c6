/*
 * Contract for a named custom-item provider that reports availability, builds items by id, and
 * maps an item back to its id.
 */
package kr.elrolia.model.bukkit.mob

import org.bukkit.inventory.ItemStack

interface CustomItemSource {
    val id: String

    val displayName: String
        get() = id.replaceFirstChar { it.uppercase() }

    fun isAvailable(): Boolean

    fun item(itemId: String): ItemStack?

    fun idOf(item: ItemStack): String?

    fun ids(): Collection<String> = emptyList()
}
