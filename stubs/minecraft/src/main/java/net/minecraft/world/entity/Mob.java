// Stand-in for the Minecraft server's Mob: target, saddle and leash.
package net.minecraft.world.entity;

public class Mob extends LivingEntity implements Leashable {
    public LivingEntity target;
    public boolean saddled, leashed;

    public boolean isSaddled() { return saddled; }
    @Override public boolean isLeashed() { return leashed; }
}
