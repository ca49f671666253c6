// Stand-in for the Minecraft server's EnderMan.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Mob;

public class EnderMan extends Mob {
    /** Id of the carried block, or null. */
    public String carriedBlock;
}
