// Stand-in for the Paper API: a player clicked (here: right-clicked a block) with one hand.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    /**
     * A plain flag in this stub; Paper's setCancelled instead denies use of both the clicked block
     * and the item in hand.
     */
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    private final Action action;
    private final Block block;
    private final EquipmentSlot hand;

    public PlayerInteractEvent(Player who, Action action, Block block, EquipmentSlot hand) { super(who); this.action = action; this.block = block; this.hand = hand; }
    public Action getAction() { return action; }
    public Block getClickedBlock() { return block; }
    public EquipmentSlot getHand() { return hand; }
}
