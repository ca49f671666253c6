// Stand-in for the Paper API: an entity is about to take damage.
package org.bukkit.event.entity;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) { super(damagee); this.cause = cause; this.damage = damage; }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    /** The damage after armour: each point takes 4% off, less against heavy hits, at most 80%. */
    public double getFinalDamage() {
        // Paper sums the modifiers the server set; this stub applies armour alone, ignoring
        // toughness: armour 10 against 8 damage gives max(2, 6) = 6, so 8 × 0.76 = 6.08.
        AttributeInstance a = entity instanceof LivingEntity l ? l.getAttribute(Attribute.ARMOR) : null;
        double armor = a == null ? 0 : a.getValue();
        return damage * (1 - Math.min(20, Math.max(armor / 5, armor - damage / 2)) / 25);
    }

    /** Why an entity took damage. */
    public enum DamageCause { ENTITY_ATTACK, PROJECTILE, ENTITY_EXPLOSION, BLOCK_EXPLOSION, FALL, FIRE, FIRE_TICK, LIGHTNING, MAGIC, FREEZE, KILL, CUSTOM }
}
