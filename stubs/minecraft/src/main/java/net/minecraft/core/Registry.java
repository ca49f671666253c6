// Stand-in for the Minecraft server's registries. Nothing here reads one; command frameworks probe for the type.
package net.minecraft.core;

public interface Registry<T> {
}
