// Stand-in for the Paper API: a stack of items with meta.
package org.bukkit.inventory;

import java.util.function.Consumer;
import org.bukkit.Material;
import org.bukkit.craftbukkit.inventory.CraftItemMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;

public class ItemStack implements Cloneable, PersistentDataHolder {
    private Material type;
    private int amount;
    private CraftItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * Taken from the material alone; Bukkit's first uses a max stack size set in the item meta.
     */
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    /** A copy of the meta, or null for air. */
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new CraftItemMeta() : meta.clone(); }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }
    public boolean setItemMeta(ItemMeta meta) { if (type.isAir()) return false; this.meta = meta == null ? null : ((CraftItemMeta) meta).clone(); return true; }
    /** Edits the meta in place; false for air. */
    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        ItemMeta m = getItemMeta();
        if (m == null) return false;
        consumer.accept(m);
        return setItemMeta(m);
    }
    @Override public PersistentDataContainer getPersistentDataContainer() { ItemMeta m = getItemMeta(); return m == null ? null : m.getPersistentDataContainer(); }

    /** Same type and meta, any amount. */
    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && java.util.Objects.equals(hasItemMeta() ? meta : null, o.hasItemMeta() ? o.meta : null);
    }
    @Override public ItemStack clone() {
        try { ItemStack c = (ItemStack) super.clone(); if (meta != null) c.meta = meta.clone(); return c; }
        catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override public int hashCode() { return java.util.Objects.hash(type, amount, hasItemMeta() ? meta : null); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }
}
