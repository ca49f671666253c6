// Stand-in for the Paper API: the name, lore and data of an item.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends PersistentDataHolder, Cloneable {
    boolean hasDisplayName();
    Component displayName();
    void displayName(Component name);
    boolean hasLore();
    List<Component> lore();
    void lore(List<? extends Component> lore);
    void setCustomModelData(Integer data);
    void setEnchantmentGlintOverride(Boolean override);
    ItemMeta clone();
}
