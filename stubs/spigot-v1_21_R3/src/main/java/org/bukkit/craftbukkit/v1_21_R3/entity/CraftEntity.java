// Stand-in for a Spigot-mapped 1.21.4 server's CraftEntity: the Bukkit view of a vanilla entity.
package org.bukkit.craftbukkit.v1_21_R3.entity;

import net.minecraft.world.entity.Entity;

public class CraftEntity {
    private final Entity vanillaEntity;

    public CraftEntity(Entity vanillaEntity) { this.vanillaEntity = vanillaEntity; }

    public Entity getVanillaEntity() { return vanillaEntity; }
}
