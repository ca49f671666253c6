// Stand-in for the Minecraft server's Animal.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Mob;

public class Animal extends Mob {
    /** Ticks of love mode left. */
    public int inLove;

    public boolean isInLove() { return inLove > 0; }
}
