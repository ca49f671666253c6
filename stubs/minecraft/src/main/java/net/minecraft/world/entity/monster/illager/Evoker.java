// Stand-in for the Minecraft server's Evoker.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.raid.Raider;

public class Evoker extends Raider {
    public boolean castingSpell;

    public boolean isCastingSpell() { return castingSpell; }
}
