// Stand-in for the Minecraft server's Creeper.
package net.minecraft.world.entity.monster;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

public class Creeper extends Mob {
    public boolean powered, ignited;
    /** Swell ticks now and at the previous tick, out of maxSwell; swellDir is -1, 0 or 1. */
    public int swell, oldSwell, maxSwell = 30, swellDir;

    public boolean isPowered() { return powered; }
    public boolean isIgnited() { return ignited; }
    public float getSwelling(float partialTick) { return Mth.lerp(partialTick, oldSwell, swell) / maxSwell; }
}
