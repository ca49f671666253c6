// Stand-in for the Minecraft server's SynchedEntityData: an entity's values by accessor.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

    public <T> void set(EntityDataAccessor<T> accessor, T value) { values.put(accessor, value); }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) { return (T) values.get(accessor); }
}
