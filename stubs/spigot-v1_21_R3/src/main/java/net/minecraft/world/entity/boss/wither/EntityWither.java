// Stand-in for a Spigot-mapped 1.21.4 server's EntityWither (obfuscated accessor names as the server has them).
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.Entity;

public class EntityWither extends Entity {
    /** The half-health shield. */
    public boolean powered;

    public boolean gt() { return powered; }
}
