// Stand-in for a Spigot-mapped 1.21.4 server's Frog (obfuscated accessor names as the server has them).
package net.minecraft.world.entity.animal.frog;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.Brain;

public class Frog extends Entity {
    public final Brain brain = new Brain();

    public Brain eb() { return brain; }
}
