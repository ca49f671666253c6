// Stand-in for the Paper server: a small fireball: burns what it hits, no explosion.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.SmallFireball;

public class CraftSmallFireball extends CraftFireball implements SmallFireball {
    public CraftSmallFireball(CraftWorld world, Location at, UUID uuid) { super(world, EntityType.SMALL_FIREBALL, at, uuid); }

    @Override protected void onHit(LivingEntity hit, Location at) {
        if (hit != null) { hit.damage(5, this); if (isIncendiary()) hit.setFireTicks(Math.max(hit.getFireTicks(), 100)); }
        remove();
    }
}
