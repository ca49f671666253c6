// Stand-in for the Minecraft server's Panda.
package net.minecraft.world.entity.animal.panda;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.Animal;

public class Panda extends Animal {
    /**
     * These are plain fields here, where Minecraft's panda keeps them in synched entity data.
     */
    public boolean eating, rolling, sneezing;
    public int rollCounter;
    /** Current and previous-tick amounts, 0 to 1. */
    public float sitAmount, sitAmountO, lieOnBackAmount, lieOnBackAmountO;

    public boolean isEating() { return eating; }
    public boolean isRolling() { return rolling; }
    public boolean isSneezing() { return sneezing; }
    public float getSitAmount(float partialTick) { return Mth.lerp(partialTick, sitAmountO, sitAmount); }
    public float getLieOnBackAmount(float partialTick) { return Mth.lerp(partialTick, lieOnBackAmountO, lieOnBackAmount); }
}
