// Stand-in for the Paper server: a fireball flying along its direction; explodes where it hits.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;

public class CraftFireball extends CraftProjectile implements Fireball {
    private float yield = 1;
    private boolean incendiary;

    public CraftFireball(CraftWorld world, EntityType type, Location at, UUID uuid) { super(world, type, at, uuid); setGravity(false); }

    /**
     * Direction is just the velocity here, while Paper's fireball keeps a separate acceleration
     * vector next to its velocity.
     */
    @Override public Vector getDirection() { return getVelocity(); }
    @Override public void setDirection(Vector direction) { setVelocity(direction); }
    @Override public float getYield() { return yield; }
    @Override public void setYield(float yield) { this.yield = yield; }
    @Override public boolean isIncendiary() { return incendiary; }
    @Override public void setIncendiary(boolean incendiary) { this.incendiary = incendiary; }

    @Override protected void onHit(LivingEntity hit, Location at) {
        if (hit != null) hit.damage(6, this);
        world.createExplosion(at, yield, incendiary, true, getShooter());
        remove();
    }
}
