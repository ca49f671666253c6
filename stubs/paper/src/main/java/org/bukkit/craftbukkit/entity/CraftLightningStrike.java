// Stand-in for the Paper server: a lightning bolt, gone after a few ticks.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;

public class CraftLightningStrike extends CraftEntity implements LightningStrike {
    public CraftLightningStrike(CraftWorld world, Location at, UUID uuid) { super(world, EntityType.LIGHTNING_BOLT, at, uuid); setGravity(false); }
    @Override public void tick() { if (++ticksLived > 2) remove(); }
}
