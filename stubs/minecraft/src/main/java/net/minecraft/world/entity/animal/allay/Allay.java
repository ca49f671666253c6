// Stand-in for the Minecraft server's Allay.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.world.entity.Mob;

public class Allay extends Mob {
    public boolean dancing;

    public boolean isDancing() { return dancing; }
}
