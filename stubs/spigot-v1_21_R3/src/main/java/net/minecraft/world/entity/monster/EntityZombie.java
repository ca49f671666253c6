// Stand-in for a Spigot-mapped 1.21.4 server's EntityZombie (obfuscated accessor names as the server has them).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Entity;

public class EntityZombie extends Entity {
    public boolean converting;

    public boolean gy() { return converting; }
}
