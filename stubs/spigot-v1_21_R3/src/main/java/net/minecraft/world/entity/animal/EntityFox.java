// Stand-in for a Spigot-mapped 1.21.4 server's EntityFox (obfuscated accessor names as the server has them).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Entity;

public class EntityFox extends Entity {
    public boolean interested;

    public boolean gw() { return interested; }
}
