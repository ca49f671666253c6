// Stand-in for the Minecraft server's MemoryModuleType.
package net.minecraft.world.entity.ai.memory;

public record MemoryModuleType<U>(String name) {
    /** Set while a goat rams its target. */
    public static final MemoryModuleType<Object> RAM_TARGET = new MemoryModuleType<>("ram_target");
}
