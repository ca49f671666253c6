// Stand-in for the Paper server: an open anvil: slots 0 and 1 are inputs, 2 the result; the rename field is typed by the host.
package org.bukkit.craftbukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.view.AnvilView;

public class CraftAnvilView extends CraftInventoryView implements AnvilView {
    private String renameText;
    private int repairCost;

    public CraftAnvilView(HumanEntity player, Component title) { super(player, new CraftInventory(null, InventoryType.ANVIL, 3, title), title); }

    @Override public String getRenameText() { return renameText; }
    public void setRenameText(String text) { renameText = text; }
    @Override public int getRepairCost() { return repairCost; }
    @Override public void setRepairCost(int cost) { repairCost = cost; }
}
