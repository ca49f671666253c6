// Stand-in for the Paper API: a living entity is about to appear, with the reason.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntitySpawnEvent {
    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) { super(entity); this.reason = reason; }
    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public SpawnReason getSpawnReason() { return reason; }

    /** Why a creature spawned. */
    public enum SpawnReason { NATURAL, SPAWNER, EGG, BREEDING, CUSTOM, DEFAULT }
}
