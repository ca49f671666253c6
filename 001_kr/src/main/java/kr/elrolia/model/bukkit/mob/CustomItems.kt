/*
 * Keeps a case-insensitive registry of item sources and sends lookups only to sources that report
 * available; any exception thrown by a source becomes null or unavailable.
 */
package kr.elrolia.model.bukkit.mob

import org.bukkit.inventory.ItemStack

object CustomItems {
    @Volatile
    private var sources: List<CustomItemSource> = emptyList()

    fun register(source: CustomItemSource) {
        // Registering an id again, in any letter case, replaces the earlier source and moves it to
        // the end.
        sources = sources.filterNot { it.id.equals(source.id, true) } + source
    }

    fun clear() {
        sources = emptyList()
    }

    fun available(): List<CustomItemSource> = sources.filter { runCatching { it.isAvailable() }.getOrDefault(false) }

    fun get(id: String): CustomItemSource? = available().firstOrNull { it.id.equals(id, true) }

    fun isRegistered(id: String): Boolean = sources.any { it.id.equals(id, true) }

    fun item(sourceId: String, itemId: String): ItemStack? {
        return runCatching { get(sourceId)?.item(itemId) }.getOrNull()
    }

    fun identify(item: ItemStack): CustomItemRef? {
        for (source in available()) {
            val id = runCatching { source.idOf(item) }.getOrNull()
            // Sources are tried in registration order, and the first non-blank id wins.
            if (!id.isNullOrBlank()) return CustomItemRef(source, id)
        }
        return null
    }
}
