// Stand-in for the Minecraft server's WitherBoss.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.Mob;

public class WitherBoss extends Mob {
    public boolean powered;
    /** Pitch and yaw of the two side heads. */
    public final float[] headXRots = new float[2], headYRots = new float[2];

    public boolean isPowered() { return powered; }
}
