// Stand-in for the Minecraft server's Goat.
package net.minecraft.world.entity.animal.goat;

import net.minecraft.world.entity.animal.Animal;

public class Goat extends Animal {
    public boolean screaming;

    public boolean isScreamingGoat() { return screaming; }
}
