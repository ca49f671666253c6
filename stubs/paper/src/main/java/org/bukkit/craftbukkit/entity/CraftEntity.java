// Stand-in for the Paper server: an in-memory entity (position, motion, flags, name, data).
package org.bukkit.craftbukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class CraftEntity implements Entity {
    /** Entity ids count from 1 on each server. */
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static Server idServer;
    private static synchronized int nextId() {
        // Ids start again from 1 whenever Bukkit.getServer() returns another server, so two
        // servers in one JVM reuse ids; vanilla keeps a single counter for the whole process.
        if (idServer != Bukkit.getServer()) { idServer = Bukkit.getServer(); NEXT_ID.set(0); }
        return NEXT_ID.incrementAndGet();
    }

    protected final EntityType type;
    private final int id = nextId();
    private final UUID uuid;
    protected CraftWorld world;
    protected Location location;
    protected Vector velocity = new Vector();
    private final CraftPersistentDataContainer pdc = new CraftPersistentDataContainer();
    private Component customName;
    private boolean invisible, customNameVisible, glowing, gravity = true, silent, invulnerable, dead;
    private int fireTicks, freezeTicks;
    protected int ticksLived;

    public CraftEntity(CraftWorld world, EntityType type, Location location, UUID uuid) {
        this.world = world; this.type = type; this.location = location.clone(); this.uuid = uuid;
        this.location.setWorld(world);
    }

    /** A new entity of the type (not yet in the world). */
    public static CraftEntity create(CraftWorld world, EntityType type, Location at) {
        // The UUID takes its 128 bits straight from the world's seeded random, so its version and
        // variant bits are not those of a random UUID, and runs with the same seed give the same
        // ids.
        UUID id = new UUID(world.random().nextLong(), world.random().nextLong());
        return switch (type) {
            case ITEM -> new CraftItem(world, at, id);
            case EXPERIENCE_ORB -> new CraftExperienceOrb(world, at, id);
            case EGG -> new CraftEgg(world, at, id);
            case FIREBALL -> new CraftFireball(world, type, at, id);
            case SMALL_FIREBALL -> new CraftSmallFireball(world, at, id);
            case LIGHTNING_BOLT -> new CraftLightningStrike(world, at, id);
            case ARMOR_STAND -> new CraftLivingEntity(world, type, at, id);
            default -> new CraftMob(world, type, at, id);
        };
    }

    @Override public int getEntityId() { return id; }
    @Override public UUID getUniqueId() { return uuid; }
    /** This in-memory server's entities are their own handles (what an entity selector hands back). */
    public CraftEntity getBukkitEntity() { return this; }
    @Override public EntityType getType() { return type; }
    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public boolean teleport(Location l) {
        if (l.getWorld() instanceof CraftWorld to && to != world && isValid()) { world.removeEntity(this); world = to; to.addEntity(this); }
        location = l.clone();
        location.setWorld(world);
        return true;
    }
    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector v) { velocity = v.clone(); }
    @Override public boolean isOnGround() { return location.getY() - Math.floor(location.getY()) < 1e-6 && below().isSolid(); }
    private org.bukkit.Material below() { return world.dataAt(location.getBlockX(), location.getBlockY() - 1, location.getBlockZ()).getMaterial(); }
    @Override public double getHeight() { return type.height(); }
    public double getWidth() { return type.width(); }
    @Override public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(world.getNearbyEntities(location, x, y, z));
        out.remove(this);
        return out;
    }
    @Override public boolean isValid() { return !dead && world.entity(uuid) == this; }
    @Override public void remove() { dead = true; world.removeEntity(this); }

    @Override public Component customName() { return customName; }
    @Override public void customName(Component name) { customName = name; }
    @Override public boolean isCustomNameVisible() { return customNameVisible; }
    @Override public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    @Override public boolean isInvisible() { return invisible; }
    @Override public void setInvisible(boolean invisible) { this.invisible = invisible; }
    @Override public boolean isGlowing() { return glowing; }
    @Override public void setGlowing(boolean glowing) { this.glowing = glowing; }
    @Override public boolean hasGravity() { return gravity; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    @Override public boolean isSilent() { return silent; }
    @Override public void setSilent(boolean silent) { this.silent = silent; }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public int getFreezeTicks() { return freezeTicks; }
    @Override public void setFreezeTicks(int ticks) { freezeTicks = Math.max(0, Math.min(ticks, 140)); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    // ---- CommandSender: a plain entity hears nothing and holds only default permissions ----

    /** The custom name, else the type's name ("Armor Stand"). */
    @Override public String getName() { return customName != null ? PlainTextComponentSerializer.plainText().serialize(customName) : title(type.name()); }

    /** "ARMOR_STAND" -> "Armor Stand". */
    static String title(String constant) {
        StringBuilder b = new StringBuilder();
        for (String w : constant.toLowerCase(Locale.ROOT).split("_")) b.append(b.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return b.toString();
    }
    @Override public Server getServer() { return Bukkit.getServer(); }
    @Override public boolean isOp() { return false; }
    @Override public void setOp(boolean op) { throw new UnsupportedOperationException("An entity cannot be op"); }
    @Override public boolean hasPermission(String permission) { return ((CraftServer) Bukkit.getServer()).hasPermission(this, permission); }
    @Override public boolean isPermissionSet(String permission) { return ((CraftServer) Bukkit.getServer()).isPermissionSet(this, permission); }
    @Override public void sendMessage(String message) {}
    @Override public void sendMessage(Component message) {}

    /** One tick: burning, freezing and simple falling/sliding motion. */
    public void tick() {
        ticksLived++;
        if (fireTicks > 0 && --fireTicks % 20 == 0 && this instanceof LivingEntity l) ((CraftLivingEntity) l).damage(1, null, EntityDamageEvent.DamageCause.FIRE_TICK);
        if (!isValid()) return;
        move();
    }

    /** Applies velocity and gravity; stops on the top of a solid block. */
    protected void move() {
        boolean ground = isOnGround();
        if (ground && velocity.lengthSquared() < 1e-6) { velocity = new Vector(); return; }
        if (gravity && !ground) velocity.setY(velocity.getY() - 0.08);
        Location next = location.clone().add(velocity);
        if (world.dataAt(next.getBlockX(), next.getBlockY(), next.getBlockZ()).getMaterial().isSolid()) {
            if (velocity.getY() < 0) next.setY(Math.floor(next.getY()) + 1);
            onHitBlock(next);
            velocity = new Vector(velocity.getX() * 0.6, 0, velocity.getZ() * 0.6);
            if (velocity.lengthSquared() < 1e-4) velocity = new Vector();
        } else if (gravity) velocity.setY(velocity.getY() * 0.98);
        location = next;
    }

    /** Called when the motion runs into a solid block at the given place. */
    protected void onHitBlock(Location at) {}

    /** Host: " key=value" for each persistent data entry. */
    public String describeTags() {
        StringBuilder b = new StringBuilder();
        pdc.raw().forEach((k, v) -> b.append(' ').append(k.getNamespace().equals(org.bukkit.NamespacedKey.MINECRAFT) ? k.getKey() : k.toString()).append('=').append(v));
        return b.toString();
    }

    @Override public String toString() { return getClass().getSimpleName() + "{id=" + id + ",type=" + type + ",name=" + getName() + "}"; }
}
