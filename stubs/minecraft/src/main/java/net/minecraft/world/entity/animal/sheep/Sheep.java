// Stand-in for the Minecraft server's Sheep.
package net.minecraft.world.entity.animal.sheep;

import net.minecraft.world.entity.animal.Animal;

public class Sheep extends Animal {
    public boolean sheared;

    public boolean isSheared() { return sheared; }
}
