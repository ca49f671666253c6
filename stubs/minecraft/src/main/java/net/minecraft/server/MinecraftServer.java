// Stand-in for the Minecraft server object: one per process.
package net.minecraft.server;

public class MinecraftServer {
    private static final MinecraftServer SERVER = new MinecraftServer();

    public static MinecraftServer getServer() { return SERVER; }
}
