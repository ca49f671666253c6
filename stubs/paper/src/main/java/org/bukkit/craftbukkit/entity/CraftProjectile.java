// Stand-in for the Paper server: a projectile that flies by its velocity and hits blocks and living entities.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Projectile;

public abstract class CraftProjectile extends CraftEntity implements Projectile {
    private Entity shooter;

    public CraftProjectile(CraftWorld world, EntityType type, Location at, UUID uuid) { super(world, type, at, uuid); }
    @Override public Entity getShooter() { return shooter; }
    @Override public void setShooter(Entity shooter) { this.shooter = shooter; }

    @Override public void tick() {
        super.tick();
        if (!isValid()) return;
        for (Entity e : getNearbyEntities(getWidth() / 2, getHeight() / 2, getWidth() / 2))
            if (e instanceof LivingEntity l && e != shooter) { onHit(l, getLocation()); return; }
        if (ticksLived > 200) remove();
    }
    @Override protected void onHitBlock(Location at) { onHit(null, at); }

    /** The projectile hit an entity (or, with null, a block) at the place: its effect, then it goes. */
    protected abstract void onHit(LivingEntity hit, Location at);
}
