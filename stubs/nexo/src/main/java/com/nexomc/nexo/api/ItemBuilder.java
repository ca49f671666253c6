// Stand-in for the Nexo item plugin: one item from items.yml, built into a tagged ItemStack.
package com.nexomc.nexo.api;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class ItemBuilder {
    private final String id;
    private final Material material;
    private final String name;

    ItemBuilder(String id, Material material, String name) {
        this.id = id;
        this.material = material;
        this.name = name;
    }

    /** A new stack of this item, its id stored in the item's data. */
    public ItemStack build() {
        ItemStack item = new ItemStack(material);
        item.editMeta(meta -> {
            if (name != null) meta.displayName(Component.text(name));
            meta.getPersistentDataContainer().set(NexoItems.ID_KEY, PersistentDataType.STRING, id);
        });
        return item;
    }
}
