// Stand-in for a Spigot-mapped 1.21.4 server's EntityWolf (obfuscated accessor names as the server has them).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Entity;

public class EntityWolf extends Entity {
    public boolean interested;

    public boolean gJ() { return interested; }
}
