// Stand-in for a Spigot-mapped 1.21.4 server's entity brain: memory values by type.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class Brain {
    public final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    /** Whether a value is remembered for the type. */
    public boolean a(MemoryModuleType<?> type) { return memories.get(type) != null; }
}
