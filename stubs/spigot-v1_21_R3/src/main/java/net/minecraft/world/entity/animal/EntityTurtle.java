// Stand-in for a Spigot-mapped 1.21.4 server's EntityTurtle (obfuscated accessor names as the server has them).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Entity;

public class EntityTurtle extends Entity {
    public boolean hasEgg;

    public boolean p() { return hasEgg; }
}
