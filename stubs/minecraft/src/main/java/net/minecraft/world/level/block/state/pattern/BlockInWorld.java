// Stand-in for the Minecraft server: a block at a position of a world, as block predicates test it.
package net.minecraft.world.level.block.state.pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public record BlockInWorld(LevelReader level, BlockPos pos, boolean loadChunks) {
}
