// Stand-in for the Minecraft server's Entity: the state the queries and fake players read and set.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    /** Set by the server: makes the Bukkit view of an entity the first time it is asked for. */
    public static Function<Entity, Object> bukkitEntityFactory = entity -> null;

    /**
     * Only DISCARDED here; the server's RemovalReason also has KILLED, UNLOADED_TO_CHUNK,
     * UNLOADED_WITH_PLAYER and CHANGED_DIMENSION.
     */
    public enum RemovalReason { DISCARDED }

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final SynchedEntityData entityData = new SynchedEntityData();
    private Object bukkitEntity;
    public RemovalReason removalReason;
    public double x, y, z;
    private float yRot, xRot;
    public boolean onGround, invisible, silent, fireImmune, inLava, inWater, inRain, underWater;
    public boolean swimming, crouching, sprinting, noGravity;
    public int remainingFireTicks;
    /** Movement over the last tick. */
    public Vec3 knownSpeed = Vec3.ZERO;
    public Entity vehicle;
    public final List<Entity> passengers = new ArrayList<>();

    public int getId() { return id; }
    public SynchedEntityData getEntityData() { return entityData; }

    public Object getBukkitEntity() {
        if (bukkitEntity == null) bukkitEntity = bukkitEntityFactory.apply(this);
        return bukkitEntity;
    }

    public boolean isAlive() { return removalReason == null; }
    public boolean onGround() { return onGround; }
    public boolean isInvisible() { return invisible; }
    public boolean isSilent() { return silent; }
    public boolean fireImmune() { return fireImmune; }
    public boolean isOnFire() { return !fireImmune && remainingFireTicks > 0; }
    public boolean isInLava() { return inLava; }
    public boolean isInWater() { return inWater; }
    public boolean isInWaterOrRain() { return inWater || inRain; }
    public boolean isUnderWater() { return underWater; }
    public boolean isSwimming() { return swimming; }
    /** In the swimming pose out of water. */
    public boolean isVisuallyCrawling() { return swimming && !inWater; }
    public boolean isCrouching() { return crouching; }
    public boolean isSprinting() { return sprinting; }
    public boolean isPushable() { return false; }
    public boolean isNoGravity() { return noGravity; }
    public boolean isSpectator() { return false; }

    public Vec3 position() { return new Vec3(x, y, z); }
    public float getYRot() { return yRot; }
    /**
     * setYRot and setXRot store any float here, NaN and infinity included, while the server's
     * Entity refuses a non-finite rotation and keeps the old one.
     */
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }

    /** The horizontal facing of the yaw (0 = south, 90 = west). */
    public Direction getDirection() {
        return new Direction[] {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[(int) Math.floor(yRot / 90.0 + 0.5) & 3];
    }

    /** The axis direction nearest to where the entity looks. */
    public Direction getNearestViewDirection() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(yRot);
        double lx = -Math.sin(yaw) * Math.cos(pitch), ly = -Math.sin(pitch), lz = Math.cos(yaw) * Math.cos(pitch);
        if (Math.abs(ly) >= Math.abs(lx) && Math.abs(ly) >= Math.abs(lz)) return ly > 0 ? Direction.UP : Direction.DOWN;
        if (Math.abs(lx) >= Math.abs(lz)) return lx > 0 ? Direction.EAST : Direction.WEST;
        return lz > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
