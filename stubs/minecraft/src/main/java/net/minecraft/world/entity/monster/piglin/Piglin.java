// Stand-in for the Minecraft server's Piglin.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.Mob;

public class Piglin extends Mob {
    public boolean dancing;

    public boolean isDancing() { return dancing; }
}
