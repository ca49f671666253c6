// Stand-in for the Paper API: an entity picks a living target.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

public class EntityTargetLivingEntityEvent extends EntityTargetEvent {
    public EntityTargetLivingEntityEvent(Entity entity, LivingEntity target, TargetReason reason) { super(entity, target, reason); }

    @Override public LivingEntity getTarget() { return (LivingEntity) super.getTarget(); }
    /** Only a living target (or none) is accepted. */
    @Override public void setTarget(Entity target) {
        if (target == null || target instanceof LivingEntity) super.setTarget(target);
    }
}
