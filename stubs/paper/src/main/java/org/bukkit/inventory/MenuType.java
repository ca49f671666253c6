// Stand-in for the Paper API: kinds of menu a player can be shown.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.craftbukkit.inventory.CraftAnvilView;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.view.AnvilView;

public interface MenuType {
    Typed<AnvilView> ANVIL = (player, title) -> new CraftAnvilView(player, title);

    /** A menu type that creates views of type V. */
    interface Typed<V extends InventoryView> extends MenuType {
        V create(HumanEntity player, Component title);
    }
}
