// Stand-in for the Minecraft server's Avatar: a player-shaped entity (skin layers).
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;

public class Avatar extends LivingEntity {
    /** Bit mask of the shown skin layers. */
    public static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION = new EntityDataAccessor<>(17);
}
