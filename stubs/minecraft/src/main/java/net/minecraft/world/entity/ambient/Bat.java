// Stand-in for the Minecraft server's Bat.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.Mob;

public class Bat extends Mob {
    public boolean resting;

    public boolean isResting() { return resting; }
}
