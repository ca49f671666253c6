// Stand-in for the Paper API: two parents bred a child.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityBreedEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final LivingEntity mother, father;
    private int experience;

    public EntityBreedEvent(LivingEntity child, LivingEntity mother, LivingEntity father, int experience) {
        super(child); this.mother = mother; this.father = father; this.experience = experience;
    }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public LivingEntity getMother() { return mother; }
    public LivingEntity getFather() { return father; }
    public int getExperience() { return experience; }
    /**
     * A negative value is accepted here, whereas Paper rejects experience below zero with an
     * IllegalArgumentException.
     */
    public void setExperience(int experience) { this.experience = experience; }
}
