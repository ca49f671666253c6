// Stand-in for the Minecraft server: a readable world. Nothing here reads one; command frameworks probe for the type.
package net.minecraft.world.level;

public interface LevelReader {
}
