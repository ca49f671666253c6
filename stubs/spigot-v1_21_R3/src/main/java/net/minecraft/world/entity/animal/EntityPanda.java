// Stand-in for a Spigot-mapped 1.21.4 server's EntityPanda (obfuscated accessor names as the server has them).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Entity;

public class EntityPanda extends Entity {
    public boolean eating, rolling, sneezing;

    public boolean gt() { return eating; }
    public boolean gE() { return rolling; }
    public boolean t() { return sneezing; }
}
