// Stand-in for the Minecraft server's Frog.
package net.minecraft.world.entity.animal.frog;

import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.animal.Animal;

public class Frog extends Animal {
    public final AnimationState croakAnimationState = new AnimationState();
}
