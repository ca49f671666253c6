// Stand-in for the Paper server: a mob with a target (hostile ones pick the nearest player) and animal breeding.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.inventory.ItemStack;

public class CraftMob extends CraftLivingEntity implements Mob {
    private LivingEntity target;
    /** Ticks of love mode left after being fed, and who fed it. */
    private int love;
    private Player lover;

    public CraftMob(CraftWorld world, EntityType type, Location at, UUID uuid) { super(world, type, at, uuid); removeWhenFarAway = type.isHostile(); }

    @Override public LivingEntity getTarget() { return target; }
    @Override public void setTarget(LivingEntity target) { this.target = target; }

    /** Asks listeners first (EntityTargetLivingEntityEvent); takes the (possibly changed) target unless cancelled. */
    public void retarget(LivingEntity to, EntityTargetEvent.TargetReason reason) {
        EntityTargetLivingEntityEvent event = new EntityTargetLivingEntityEvent(this, to, reason);
        if (event.callEvent()) target = event.getTarget();
    }

    @Override protected void onAttackedBy(LivingEntity attacker) {
        if (hasAI() && !type.isAnimal() && attacker != target) retarget(attacker, EntityTargetEvent.TargetReason.TARGET_ATTACKED_ENTITY);
    }

    @Override public void tick() {
        super.tick();
        if (!isValid()) return;
        if (removeWhenFarAway && !world.getPlayers().isEmpty() && world.getPlayers().stream().allMatch(p -> p.getLocation().distanceSquared(location) > 128 * 128)) { remove(); return; }
        if (!hasAI()) return;
        if (target != null && !target.isValid()) target = null;
        if (type.isHostile() && target == null && ticksLived % 10 == 0) {
            double range = getAttribute(Attribute.FOLLOW_RANGE).getValue();
            Player nearest = null;
            for (Player p : world.getPlayers()) {
                double d = p.getLocation().distanceSquared(location);
                if (d <= range * range && (nearest == null || d < nearest.getLocation().distanceSquared(location))) nearest = p;
            }
            if (nearest != null) retarget(nearest, EntityTargetEvent.TargetReason.CLOSEST_PLAYER);
        }
        if (love > 0 && --love > 0) breedNearby();
    }

    /** The food that puts an animal in love mode. */
    public Material breedingFood() {
        return switch (type) { case PIG -> Material.CARROT; case CHICKEN -> Material.WHEAT_SEEDS; case WOLF -> Material.BONE; default -> Material.WHEAT; };
    }

    /** Feeding (right-click with the food): love mode for 600 ticks; true when the item was taken. */
    public boolean feed(Player by, ItemStack item) {
        if (!type.isAnimal() || love > 0 || item == null || item.getType() != breedingFood()) return false;
        love = 600;
        lover = by;
        breedNearby();
        return true;
    }

    /** Two animals of one type in love within 8 blocks make a child (EntityBreedEvent first). */
    private void breedNearby() {
        for (Entity e : getNearbyEntities(8, 8, 8)) {
            if (!(e instanceof CraftMob other) || other.type != type || other.love <= 0 || !isValid()) continue;
            love = other.love = 0;
            CraftMob child = (CraftMob) CraftEntity.create(world, type, location);
            int exp = 1 + world.random().nextInt(7);
            EntityBreedEvent event = new EntityBreedEvent(child, this, other, exp);
            if (!event.callEvent()) return;
            world.addWithEvent(child, CreatureSpawnEvent.SpawnReason.BREEDING);
            if (event.getExperience() > 0) world.spawn(location, org.bukkit.entity.ExperienceOrb.class, o -> o.setExperience(event.getExperience()));
            return;
        }
    }
}
