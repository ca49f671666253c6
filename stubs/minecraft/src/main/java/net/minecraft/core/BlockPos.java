// Stand-in for the Minecraft server: a block position.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
