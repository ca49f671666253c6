// Stand-in for the Paper API: the entity types the plugin, its configs and its tests name, with their size and health.
package org.bukkit.entity;

import java.util.Locale;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public enum EntityType implements Keyed {
    PLAYER(Player.class, 0.6, 1.8, 20, 0), PIG(Mob.class, 0.9, 0.9, 10, 1), COW(Mob.class, 0.9, 1.4, 10, 1),
    SHEEP(Mob.class, 0.9, 1.3, 8, 1), CHICKEN(Mob.class, 0.4, 0.7, 4, 1), WOLF(Mob.class, 0.6, 0.85, 8, 1),
    HORSE(Mob.class, 1.3965, 1.6, 22, 1), VILLAGER(Mob.class, 0.6, 1.95, 20, 0), ZOMBIE(Mob.class, 0.6, 1.95, 20, 2),
    HUSK(Mob.class, 0.6, 1.95, 20, 2), SKELETON(Mob.class, 0.6, 1.99, 20, 2), CREEPER(Mob.class, 0.6, 1.7, 20, 2),
    SPIDER(Mob.class, 1.4, 0.9, 16, 2), ARMOR_STAND(LivingEntity.class, 0.5, 1.975, 20, 0),
    ITEM(Item.class, 0.25, 0.25, 0, 0), EXPERIENCE_ORB(ExperienceOrb.class, 0.5, 0.5, 0, 0), EGG(Egg.class, 0.25, 0.25, 0, 0),
    FIREBALL(Fireball.class, 1, 1, 0, 0), SMALL_FIREBALL(SmallFireball.class, 0.3125, 0.3125, 0, 0),
    LIGHTNING_BOLT(LightningStrike.class, 0, 0, 0, 0);

    private final Class<? extends Entity> entityClass;
    private final double width, height, maxHealth;
    /** 0 none, 1 animal (breeds), 2 hostile (targets players). */
    private final int kind;

    EntityType(Class<? extends Entity> entityClass, double width, double height, double maxHealth, int kind) {
        this.entityClass = entityClass; this.width = width; this.height = height; this.maxHealth = maxHealth; this.kind = kind;
    }

    public Class<? extends Entity> getEntityClass() { return entityClass; }
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }
    public boolean isAlive() { return LivingEntity.class.isAssignableFrom(entityClass); }
    public boolean isSpawnable() { return this != PLAYER && this != ITEM && this != LIGHTNING_BOLT; }
    /**
     * Paper's EntityType has no width, height, maxHealth, isAnimal or isHostile; this stub adds
     * them, fixed per constant.
     */
    public double width() { return width; }
    public double height() { return height; }
    public double maxHealth() { return maxHealth; }
    public boolean isAnimal() { return kind == 1; }
    public boolean isHostile() { return kind == 2; }
}
