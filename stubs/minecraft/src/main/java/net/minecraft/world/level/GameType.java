// Stand-in for the Minecraft server's GameType (game mode).
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, SPECTATOR
}
