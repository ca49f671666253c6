// Stand-in for the Paper API: where a ray hit.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public record RayTraceResult(Block getHitBlock, BlockFace getHitBlockFace) {}
