// Stand-in for the Minecraft server's Leashable: an entity that can be leashed.
package net.minecraft.world.entity;

public interface Leashable {
    boolean isLeashed();
}
