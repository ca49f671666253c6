// Stand-in for the Minecraft server's Axolotl.
package net.minecraft.world.entity.animal.axolotl;

import net.minecraft.world.entity.animal.Animal;

public class Axolotl extends Animal {
    public boolean playingDead;

    public boolean isPlayingDead() { return playingDead; }
}
