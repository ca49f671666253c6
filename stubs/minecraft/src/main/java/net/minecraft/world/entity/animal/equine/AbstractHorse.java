// Stand-in for the Minecraft server's AbstractHorse.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.animal.Animal;

public class AbstractHorse extends Animal {
}
