// Stand-in for the Paper server: block data holding the material (the blocks used have no properties).
package org.bukkit.craftbukkit.block;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public final class CraftBlockData implements BlockData {
    private final Material material;

    public CraftBlockData(Material material) { this.material = material; }
    @Override public Material getMaterial() { return material; }
    @Override public String getAsString() { return material.getKey().toString(); }
    @Override public CraftBlockData clone() { return this; }
    @Override public boolean equals(Object o) { return o instanceof CraftBlockData d && d.material == material; }
    @Override public int hashCode() { return material.hashCode(); }
    @Override public String toString() { return "CraftBlockData{" + getAsString() + "}"; }
}
