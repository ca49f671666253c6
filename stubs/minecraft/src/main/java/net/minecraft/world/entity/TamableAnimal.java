// Stand-in for the Minecraft server's TamableAnimal.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;

public class TamableAnimal extends Animal {
    /**
     * Minecraft keeps these flags in synched data.
     */
    public boolean tame, inSittingPose;
    public LivingEntity owner;

    public boolean isTame() { return tame; }
    public boolean isInSittingPose() { return inSittingPose; }
}
