// Stand-in for a Spigot-mapped 1.21.4 server's EntityDolphin (obfuscated accessor names as the server has them).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Entity;

public class EntityDolphin extends Entity {
    public boolean moving;

    public boolean t() { return moving; }
}
