// Stand-in for the Paper API: a player left.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    /**
     * Carries no quit message, unlike Paper's event.
     */
    public PlayerQuitEvent(Player player) { super(player); }
}
