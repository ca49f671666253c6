// Stand-in for the Minecraft server's Wolf.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.TamableAnimal;

public class Wolf extends TamableAnimal {
    public boolean interested;
    /** Radians; the head roll also at the previous tick. */
    public float tailAngle, headRollAngle, headRollAngleO;

    public boolean isInterested() { return interested; }
    public float getHeadRollAngle(float partialTick) { return Mth.lerp(partialTick, headRollAngleO, headRollAngle); }
}
