// Stand-in for the Paper server: an in-memory inventory (chest-like with a holder and title, or an anvil).
package org.bukkit.craftbukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import net.kyori.adventure.text.Component;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class CraftInventory implements Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final Component title;
    protected final ItemStack[] items;

    public CraftInventory(InventoryHolder holder, int size, Component title) { this(holder, InventoryType.CHEST, size, title); }
    public CraftInventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        if (type == InventoryType.CHEST && (size < 9 || size > 54 || size % 9 != 0)) throw new IllegalArgumentException("Chest size must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        this.holder = holder; this.type = type; this.title = title; this.items = new ItemStack[size];
    }

    public Component title() { return title; }
    @Override public int getSize() { return items.length; }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, ItemStack item) { items[index] = item == null || item.isEmpty() ? null : item.clone(); }
    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(items).iterator(); }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public void clear(int index) { items[index] = null; }
    @Override public boolean isEmpty() { for (ItemStack i : items) if (i != null) return false; return true; }
    /** The slots addItem fills (all of them here; a player's storage only). */
    protected int storageSize() { return items.length; }

    /** Tops up similar stacks first, then empty slots; what does not fit comes back by argument index. */
    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            ItemStack item = add[a];
            // Each stack is capped at its item's own maximum only, whereas Bukkit also caps it at
            // the inventory's maximum stack size; a null argument fails here with a
            // NullPointerException, whereas Bukkit checks each stack first and throws
            // IllegalArgumentException.
            int amount = item.getAmount(), max = item.getMaxStackSize();
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                if (items[i] == null || !items[i].isSimilar(item) || items[i].getAmount() >= max) continue;
                int put = Math.min(amount, max - items[i].getAmount());
                items[i].setAmount(items[i].getAmount() + put);
                amount -= put;
            }
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                if (items[i] != null) continue;
                int put = Math.min(amount, max);
                items[i] = item.clone();
                items[i].setAmount(put);
                amount -= put;
            }
            if (amount > 0) { ItemStack rest = item.clone(); rest.setAmount(amount); left.put(a, rest); }
        }
        return left;
    }
    @Override public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        if (amount <= 0) return true;
        int n = 0;
        for (ItemStack i : items) if (i != null && i.isSimilar(item)) n += i.getAmount();
        return n >= amount;
    }
}
