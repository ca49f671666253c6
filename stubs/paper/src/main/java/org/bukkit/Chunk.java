// Stand-in for the Paper API: a 16x16 column of a world.
package org.bukkit;

public interface Chunk {
    World getWorld();
    int getX();
    int getZ();
}
