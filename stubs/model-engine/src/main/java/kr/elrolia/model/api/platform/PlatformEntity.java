// Stand-in for the model engine's entity wrapper.
package kr.elrolia.model.api.platform;

import org.bukkit.entity.Entity;

/** An entity as the engine holds it; two wrappers of one entity are equal. */
public class PlatformEntity {
    private final Entity entity;

    public PlatformEntity(Entity entity) { this.entity = entity; }

    public Entity unwarp() { return entity; }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlatformEntity other && other.entity.getUniqueId().equals(entity.getUniqueId());
    }

    @Override
    public int hashCode() { return entity.getUniqueId().hashCode(); }
}
