// Stand-in for the Paper server: a chunk position of an in-memory world .
package org.bukkit.craftbukkit;

import org.bukkit.Chunk;
import org.bukkit.World;

public record CraftChunk(CraftWorld world, int x, int z) implements Chunk {
    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
}
