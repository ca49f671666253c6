// Stand-in for a Spigot-mapped 1.21.4 server's EntityRavager (obfuscated accessor names as the server has them).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Entity;

public class EntityRavager extends Entity {
    /** Stun ticks left. */
    public int ci;
}
