// Stand-in for the Paper API: an entity picks (or drops) a target.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityTargetEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private Entity target;
    private final TargetReason reason;

    public EntityTargetEvent(Entity entity, Entity target, TargetReason reason) { super(entity); this.target = target; this.reason = reason; }

    public Entity getTarget() { return target; }
    public void setTarget(Entity target) { this.target = target; }
    public TargetReason getReason() { return reason; }

    /** Why the target changed. */
    public enum TargetReason { CLOSEST_PLAYER, TARGET_ATTACKED_ENTITY, TARGET_ATTACKED_NEARBY_ENTITY, FORGOT_TARGET, CUSTOM }
}
