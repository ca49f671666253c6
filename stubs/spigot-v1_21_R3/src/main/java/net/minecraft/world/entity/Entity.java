// Stand-in for a Spigot-mapped 1.21.4 server's Entity (obfuscated accessor names as the server has them).
package net.minecraft.world.entity;

public class Entity {
    /** In the swimming pose out of water. */
    public boolean visuallyCrawling;

    public boolean bY() { return visuallyCrawling; }
}
