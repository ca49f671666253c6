// Stand-in for the Minecraft server's ElderGuardian.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.Mob;

public class ElderGuardian extends Mob {
}
