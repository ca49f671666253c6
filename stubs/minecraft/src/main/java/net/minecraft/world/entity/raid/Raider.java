// Stand-in for the Minecraft server's Raider.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.Mob;

public class Raider extends Mob {
    public boolean captain;

    public boolean isCaptain() { return captain; }
}
