// Stand-in for the Paper API: a player is logging in and may be refused.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerLoginEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private Result result = Result.ALLOWED;

    public PlayerLoginEvent(Player player) { super(player); }
    public Result getResult() { return result; }
    public void setResult(Result result) { this.result = result; }

    /** Whether the login goes through. */
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }
}
