// Stand-in for the Paper server: an in-memory living entity (health, attributes, effects, equipment, damage and death).
package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.inventory.CraftEntityEquipment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class CraftLivingEntity extends CraftEntity implements LivingEntity {
    private final Map<Attribute, CraftAttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final CraftEntityEquipment equipment = new CraftEntityEquipment();
    private double health;
    private boolean ai = true, collidable = true, canPickupItems;
    protected boolean removeWhenFarAway;
    private Player killer;

    public CraftLivingEntity(CraftWorld world, EntityType type, Location at, UUID uuid) {
        super(world, type, at, uuid);
        attribute(Attribute.MAX_HEALTH, type.maxHealth());
        attribute(Attribute.ARMOR, 0);
        attribute(Attribute.KNOCKBACK_RESISTANCE, 0);
        // Every non-player type gets movement speed 0.25 here, while Paper gives each type its own
        // base speed.
        attribute(Attribute.MOVEMENT_SPEED, type == EntityType.PLAYER ? 0.1 : 0.25);
        attribute(Attribute.SCALE, 1);
        if (type == EntityType.PLAYER) { attribute(Attribute.ATTACK_DAMAGE, 1); attribute(Attribute.BLOCK_INTERACTION_RANGE, 4.5); }
        if (type.getEntityClass() == org.bukkit.entity.Mob.class) { attribute(Attribute.FOLLOW_RANGE, type.isHostile() ? 35 : 16); attribute(Attribute.ATTACK_KNOCKBACK, 0); }
        // All hostile types hit for 3 here, while attack damage differs per type in Paper.
        if (type.isHostile() || type == EntityType.WOLF) attribute(Attribute.ATTACK_DAMAGE, type == EntityType.WOLF ? 4 : 3);
        health = type.maxHealth();
    }

    private void attribute(Attribute a, double value) {
        attributes.put(a, new CraftAttributeInstance(a, value, a == Attribute.MAX_HEALTH ? max -> health = Math.min(health, max) : v -> {}));
    }

    @Override public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }
    public double getMaxHealth() { return attributes.get(Attribute.MAX_HEALTH).getValue(); }
    @Override public double getHealth() { return health; }
    @Override public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + "(" + health + ")");
        this.health = health;
        if (health == 0 && isValid()) die();
    }
    @Override public Player getKiller() { return killer; }
    @Override public double getEyeHeight() { return type == EntityType.PLAYER ? 1.62 : getHeight() * 0.85; }
    @Override public Location getEyeLocation() { return location.clone().add(0, getEyeHeight(), 0); }
    @Override public EntityEquipment getEquipment() { return equipment; }
    public boolean hasAI() { return ai; }
    @Override public boolean getRemoveWhenFarAway() { return removeWhenFarAway; }
    @Override public void setRemoveWhenFarAway(boolean remove) { removeWhenFarAway = remove; }
    @Override public boolean isCollidable() { return collidable; }
    @Override public void setCollidable(boolean collidable) { this.collidable = collidable; }
    @Override public boolean getCanPickupItems() { return canPickupItems; }
    @Override public void setCanPickupItems(boolean pickup) { canPickupItems = pickup; }
    @Override public void setAI(boolean ai) { this.ai = ai; }

    @Override public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    @Override public void damage(double amount) { damage(amount, null); }
    @Override public void damage(double amount, Entity source) {
        damage(amount, source, source instanceof Projectile ? EntityDamageEvent.DamageCause.PROJECTILE : source != null ? EntityDamageEvent.DamageCause.ENTITY_ATTACK : EntityDamageEvent.DamageCause.CUSTOM);
    }
    /** Fires the damage event; unless cancelled takes the final damage, remembers a player killer and dies at 0. */
    public void damage(double amount, Entity source, EntityDamageEvent.DamageCause cause) {
        // No hurt cooldown is checked, so every hit lands, unlike Paper, where an entity still in
        // its no-damage ticks ignores weaker hits.
        if (!isValid() || isInvulnerable() && cause != EntityDamageEvent.DamageCause.KILL) return;
        Entity attacker = source instanceof Projectile p && p.getShooter() != null ? p.getShooter() : source;
        EntityDamageEvent event = source != null ? new EntityDamageByEntityEvent(source, this, cause, amount) : new EntityDamageEvent(this, cause, amount);
        if (!event.callEvent()) return;
        if (attacker instanceof Player p) killer = p;
        health = Math.max(0, health - event.getFinalDamage());
        if (attacker instanceof LivingEntity l && l != this) onAttackedBy(l);
        if (health <= 0) die();
    }

    /** Called after damage from a living attacker went through. */
    protected void onAttackedBy(LivingEntity attacker) {}

    /** Death: EntityDeathEvent with the drops and experience, then the drops land and the entity goes. */
    public void die() {
        // Only equipment drops here; Paper also adds the drops from the entity's loot table.
        List<ItemStack> drops = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack i = equipment.getItem(slot);
            if (!i.isEmpty() && world.random().nextFloat() < equipment.getDropChance(slot)) drops.add(i);
        }
        int exp = type.isHostile() ? 5 : type.isAnimal() ? 1 + world.random().nextInt(3) : 0;
        EntityDeathEvent event = new EntityDeathEvent(this, drops, exp);
        event.callEvent();
        Location at = getLocation();
        for (ItemStack i : event.getDrops()) world.dropItemNaturally(at, i);
        if (event.getDroppedExp() > 0) world.spawn(at, ExperienceOrb.class, o -> o.setExperience(event.getDroppedExp()));
        remove();
    }

    @Override public void tick() {
        super.tick();
        // Effects only count down here; unlike in Paper, none of them acts on the entity.
        effects.replaceAll((t, e) -> e.getDuration() < 0 ? e : new PotionEffect(t, e.getDuration() - 1, e.getAmplifier(), e.isAmbient(), e.hasParticles()));
        effects.values().removeIf(e -> e.getDuration() == 0);
    }

    @Override public Block getTargetBlockExact(int maxDistance) {
        RayTraceResult r = rayTraceBlocks(maxDistance);
        return r == null ? null : r.getHitBlock();
    }

    /** Walks the blocks along the line of sight (voxel by voxel) to the first solid one. */
    @Override public RayTraceResult rayTraceBlocks(double maxDistance) {
        Location eye = getEyeLocation();
        Vector d = eye.getDirection();
        int x = eye.getBlockX(), y = eye.getBlockY(), z = eye.getBlockZ();
        int sx = (int) Math.signum(d.getX()), sy = (int) Math.signum(d.getY()), sz = (int) Math.signum(d.getZ());
        double tx = boundary(eye.getX(), d.getX()), ty = boundary(eye.getY(), d.getY()), tz = boundary(eye.getZ(), d.getZ());
        double dx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.getX()), dy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.getY()), dz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.getZ());
        BlockFace face = null;
        double t = 0;
        while (t <= maxDistance) {
            // Any solid material counts as a full cube and every other block is passed through,
            // while Paper traces against each block's actual shape.
            if (world.dataAt(x, y, z).getMaterial().isSolid())
                return new RayTraceResult(world.getBlockAt(x, y, z), face);
            if (tx <= ty && tx <= tz) { t = tx; tx += dx; x += sx; face = sx > 0 ? BlockFace.WEST : BlockFace.EAST; }
            else if (ty <= tz) { t = ty; ty += dy; y += sy; face = sy > 0 ? BlockFace.DOWN : BlockFace.UP; }
            else { t = tz; tz += dz; z += sz; face = sz > 0 ? BlockFace.NORTH : BlockFace.SOUTH; }
        }
        return null;
    }

    private static double boundary(double p, double d) {
        if (d == 0) return Double.MAX_VALUE;
        double f = p - Math.floor(p);
        return (d > 0 ? 1 - f : f) / Math.abs(d);
    }
}
