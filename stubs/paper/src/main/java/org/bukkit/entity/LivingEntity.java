// Stand-in for the Paper API: an entity with health, attributes, effects and equipment.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;

/**
 * Health and damage are declared here directly, while Paper's LivingEntity inherits them from
 * Damageable and also extends ProjectileSource.
 */
public interface LivingEntity extends Entity, Attributable {
    double getHealth();
    void setHealth(double health);
    void damage(double amount);
    void damage(double amount, Entity source);
    Player getKiller();
    double getEyeHeight();
    Location getEyeLocation();
    Block getTargetBlockExact(int maxDistance);
    EntityEquipment getEquipment();
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    RayTraceResult rayTraceBlocks(double maxDistance);
    boolean getRemoveWhenFarAway();
    void setRemoveWhenFarAway(boolean remove);
    boolean isCollidable();
    void setCollidable(boolean collidable);
    boolean getCanPickupItems();
    void setCanPickupItems(boolean pickup);
    void setAI(boolean ai);
}
