package kr.elrolia.model.bukkit.compatibility.nexo

import com.nexomc.nexo.api.NexoItems
import kr.elrolia.model.bukkit.mob.CustomItemSource
import org.bukkit.Bukkit
import org.bukkit.inventory.ItemStack

/**
 * Custom item source backed by Nexo's public API.
 *
 * The source is only available when the Nexo plugin is enabled and its API classes can be loaded.
 * Any failure inside Nexo is swallowed and reported as a missing item.
 */
public class NexoItemSource : CustomItemSource {

    /**
     * Cached once per class load, so a Nexo jar added later is not seen until this class is loaded
     * again.
     */
    private companion object {
        // Checked before any NexoItems call, so the API is never touched when Nexo is absent.
        val CLASSES_PRESENT: Boolean = runCatching {
            Class.forName("com.nexomc.nexo.api.NexoItems")
            true
        }.getOrElse { false }
    }

    override val id: String get() = "nexo"
    override val displayName: String get() = "Nexo"

    /**
     * Both checks must pass: an enabled plugin whose API classes fail to load still counts as
     * unavailable.
     */
    override fun isAvailable(): Boolean = Bukkit.getPluginManager().getPlugin("Nexo")?.isEnabled == true &&
            CLASSES_PRESENT

    /**
     * Any Nexo failure becomes null, so callers cannot tell an unknown id from an API error.
     */
    override fun item(itemId: String): ItemStack? = runCatching {
        NexoItems.itemFromId(itemId)?.build()
    }.getOrNull()

    override fun idOf(item: ItemStack): String? = runCatching {
        NexoItems.idFromItem(item)
    }.getOrNull()

    /**
     * A failing Nexo call yields an empty list instead of throwing.
     */
    override fun ids(): Collection<String> = runCatching {
        NexoItems.itemNames().toList()
    }.getOrElse { emptyList() }
}
