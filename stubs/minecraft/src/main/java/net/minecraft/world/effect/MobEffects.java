// Stand-in for the Minecraft server's MobEffects registry (the effects the code reads).
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect LEVITATION = new MobEffect("levitation");
}
