// Stand-in for the Paper API: a player is about to launch a projectile from an item.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Paper's event also lets listeners choose whether the item is consumed; this stub carries only
 * the item and the projectile.
 */
public class PlayerLaunchProjectileEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final ItemStack itemStack;
    private final Projectile projectile;

    public PlayerLaunchProjectileEvent(Player shooter, ItemStack itemStack, Projectile projectile) { super(shooter); this.itemStack = itemStack; this.projectile = projectile; }
    public ItemStack getItemStack() { return itemStack; }
    public Projectile getProjectile() { return projectile; }
}
