// Stand-in for the Minecraft server's ZombieVillager.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.Mob;

public class ZombieVillager extends Mob {
    public boolean converting;

    public boolean isConverting() { return converting; }
}
