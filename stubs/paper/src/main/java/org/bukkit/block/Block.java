// Stand-in for the Paper API: one block position in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Material getType();
    void setType(Material type);
    Block getRelative(BlockFace face);
    boolean isPassable();
    boolean isEmpty();
    Biome getBiome();
    byte getLightLevel();
    byte getLightFromSky();
    byte getLightFromBlocks();
}
