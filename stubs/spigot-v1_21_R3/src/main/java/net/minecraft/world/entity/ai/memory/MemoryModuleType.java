// Stand-in for a Spigot-mapped 1.21.4 server's MemoryModuleType (obfuscated constant names as the server has them).
package net.minecraft.world.entity.ai.memory;

public record MemoryModuleType<U>(String name) {
    /** Set while a frog carries spawn. */
    public static final MemoryModuleType<Object> Y = new MemoryModuleType<>("is_pregnant");
}
