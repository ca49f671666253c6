// Stand-in for the Minecraft server's Ravager.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.raid.Raider;

public class Ravager extends Raider {
    public int stunnedTick;
}
