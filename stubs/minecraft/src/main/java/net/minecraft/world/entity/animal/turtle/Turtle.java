// Stand-in for the Minecraft server's Turtle.
package net.minecraft.world.entity.animal.turtle;

import net.minecraft.world.entity.animal.Animal;

public class Turtle extends Animal {
    public boolean hasEgg, layingEgg;

    public boolean hasEgg() { return hasEgg; }
    public boolean isLayingEgg() { return layingEgg; }
}
