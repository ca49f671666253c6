// Stand-in for the Paper server: a dropped item stack lying in the world.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * The item keeps its own copy of the stack, empty at first, and reads return copies.
 */
public class CraftItem extends CraftEntity implements Item {
    private ItemStack stack = ItemStack.empty();

    public CraftItem(CraftWorld world, Location at, UUID uuid) { super(world, EntityType.ITEM, at, uuid); }
    @Override public ItemStack getItemStack() { return stack.clone(); }
    public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    @Override public String getName() { return customName() != null ? super.getName() : title(stack.getType().name()); }
}
