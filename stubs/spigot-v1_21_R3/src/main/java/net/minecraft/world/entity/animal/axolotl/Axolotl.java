// Stand-in for a Spigot-mapped 1.21.4 server's Axolotl (obfuscated accessor names as the server has them).
package net.minecraft.world.entity.animal.axolotl;

import net.minecraft.world.entity.Entity;

public class Axolotl extends Entity {
    public boolean playingDead;

    public boolean gt() { return playingDead; }
}
