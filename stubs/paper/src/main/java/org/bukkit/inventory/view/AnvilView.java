// Stand-in for the Paper API: an open anvil screen with its rename field.
package org.bukkit.inventory.view;

import org.bukkit.inventory.InventoryView;

public interface AnvilView extends InventoryView {
    String getRenameText();
    int getRepairCost();
    void setRepairCost(int cost);
}
