// Stand-in for a Spigot-mapped 1.21.4 server's EntityBat (obfuscated accessor names as the server has them).
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.Entity;

public class EntityBat extends Entity {
    public boolean resting;

    public boolean p() { return resting; }
}
