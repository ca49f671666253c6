// Stand-in for the Minecraft server's AbstractCubeMob.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.Mob;

public class AbstractCubeMob extends Mob {
    public float squish, oSquish;
}
