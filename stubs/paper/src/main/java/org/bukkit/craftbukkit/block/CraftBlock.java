// Stand-in for the Paper server: a block position of an in-memory world.
package org.bukkit.craftbukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.CraftWorld;

/**
 * A block here is only a world and coordinates, and every read or write goes straight to the
 * in-memory world.
 */
public record CraftBlock(CraftWorld world, int x, int y, int z) implements Block {
    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return world.dataAt(x, y, z).getMaterial(); }
    @Override public void setType(Material type) { world.setData(x, y, z, type.createBlockData()); }
    @Override public Block getRelative(BlockFace f) { return new CraftBlock(world, x + f.getModX(), y + f.getModY(), z + f.getModZ()); }
    @Override public boolean isPassable() { return !getType().isSolid(); }
    @Override public boolean isEmpty() { return getType().isAir(); }
    @Override public Biome getBiome() { return world.biomeAt(x, y, z); }
    @Override public byte getLightFromSky() { return (byte) world.skyLight(x, y, z); }
    @Override public byte getLightFromBlocks() { return (byte) world.blockLight(x, y, z); }
    @Override public byte getLightLevel() { return (byte) Math.max(getLightFromBlocks(), getLightFromSky() - world.skyDarken()); }
    @Override public String toString() { return "CraftBlock{" + world.getName() + "," + x + "," + y + "," + z + ",type=" + getType() + "}"; }
}
