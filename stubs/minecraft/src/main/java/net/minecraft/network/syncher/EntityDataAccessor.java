// Stand-in for the Minecraft server's EntityDataAccessor: the key of one synched entity value.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {
}
