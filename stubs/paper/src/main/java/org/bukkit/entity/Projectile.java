// Stand-in for the Paper API: a thrown or shot entity.
package org.bukkit.entity;

public interface Projectile extends Entity {
    Entity getShooter();
    void setShooter(Entity shooter);
}
