// Stand-in for the Nexo item plugin's item API (com.nexomc.nexo.api.NexoItems).
package com.nexomc.nexo.api;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import java.util.Map;
import java.util.Set;

public final class NexoItems {
    static final NamespacedKey ID_KEY = new NamespacedKey("nexo", "id");
    static volatile Map<String, ItemBuilder> items = Map.of();

    private NexoItems() {
    }

    /** The item with this id, or null. */
    public static ItemBuilder itemFromId(String id) {
        return items.get(id);
    }

    /** The id of a Nexo item, or null for any other item. */
    public static String idFromItem(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer().get(ID_KEY, PersistentDataType.STRING);
    }

    /** Every item id. */
    public static Set<String> itemNames() {
        return items.keySet();
    }
}
