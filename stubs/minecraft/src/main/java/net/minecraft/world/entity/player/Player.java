// Stand-in for the Minecraft server's Player.
package net.minecraft.world.entity.player;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Avatar;

public class Player extends Avatar {
    public static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION = Avatar.DATA_PLAYER_MODE_CUSTOMISATION;
    public int experienceLevel;
}
