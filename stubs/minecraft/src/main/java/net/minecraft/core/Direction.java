// Stand-in for the Minecraft server's Direction: the six block faces, by 3D data value.
package net.minecraft.core;

public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    public int get3DDataValue() { return ordinal(); }
}
