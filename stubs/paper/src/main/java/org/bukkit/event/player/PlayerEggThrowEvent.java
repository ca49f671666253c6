// Stand-in for the Paper API: a thrown egg landed and may hatch.
package org.bukkit.event.player;

import org.bukkit.entity.Egg;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerEggThrowEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private final Egg egg;
    private boolean hatching;
    /**
     * Final here, as is numHatches: Paper also offers setHatchingType and setNumHatches, so
     * listeners here can only toggle hatching.
     */
    private final EntityType hatchType;
    private final byte numHatches;

    public PlayerEggThrowEvent(Player player, Egg egg, boolean hatching, byte numHatches, EntityType hatchType) {
        super(player); this.egg = egg; this.hatching = hatching; this.numHatches = numHatches; this.hatchType = hatchType;
    }
    public Egg getEgg() { return egg; }
    public boolean isHatching() { return hatching; }
    public void setHatching(boolean hatching) { this.hatching = hatching; }
    public EntityType getHatchingType() { return hatchType; }
    public byte getNumHatches() { return numHatches; }
}
