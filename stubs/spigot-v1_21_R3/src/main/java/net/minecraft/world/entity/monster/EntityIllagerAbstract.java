// Stand-in for a Spigot-mapped 1.21.4 server's EntityIllagerAbstract (obfuscated accessor names as the server has them).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Entity;

public class EntityIllagerAbstract extends Entity {
    /** Leads a raid (carries the banner). */
    public boolean captain;

    public boolean gv() { return captain; }
}
