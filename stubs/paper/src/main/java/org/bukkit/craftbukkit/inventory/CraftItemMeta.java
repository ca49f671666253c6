// Stand-in for the Paper server: in-memory item meta.
package org.bukkit.craftbukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class CraftItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Integer customModelData;
    private Boolean glint;
    private CraftPersistentDataContainer pdc = new CraftPersistentDataContainer();

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void lore(List<? extends Component> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
    /**
     * This value and the glint override are kept only for equals, hashCode, toString and isEmpty,
     * whereas Paper's ItemMeta also reads them back through getters.
     */
    @Override public void setCustomModelData(Integer data) { customModelData = data; }
    @Override public void setEnchantmentGlintOverride(Boolean override) { glint = override; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    public boolean isEmpty() { return displayName == null && lore == null && customModelData == null && glint == null && pdc.isEmpty(); }

    @Override public CraftItemMeta clone() {
        try { CraftItemMeta c = (CraftItemMeta) super.clone(); c.pdc = pdc.copy(); if (lore != null) c.lore = new ArrayList<>(lore); return c; }
        catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) {
        return o instanceof CraftItemMeta m && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore)
            && Objects.equals(m.customModelData, customModelData) && Objects.equals(m.glint, glint) && m.pdc.equals(pdc);
    }
    @Override public int hashCode() { return Objects.hash(displayName, lore, customModelData, glint, pdc); }
    @Override public String toString() { return "meta{name=" + displayName + ", lore=" + lore + ", cmd=" + customModelData + ", glint=" + glint + ", pdc=" + pdc.raw() + "}"; }
}
