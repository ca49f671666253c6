// Stand-in for the Minecraft server's AbstractChestedHorse.
package net.minecraft.world.entity.animal.equine;

public class AbstractChestedHorse extends AbstractHorse {
    public boolean chest;

    public boolean hasChest() { return chest; }
}
