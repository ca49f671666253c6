// Stand-in for the Paper API: a fireball.
package org.bukkit.entity;

public interface Fireball extends Projectile {
    org.bukkit.util.Vector getDirection();
    void setDirection(org.bukkit.util.Vector direction);
    float getYield();
    void setYield(float yield);
    boolean isIncendiary();
    void setIncendiary(boolean incendiary);
}
