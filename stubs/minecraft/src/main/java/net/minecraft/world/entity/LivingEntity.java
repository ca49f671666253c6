// Stand-in for the Minecraft server's LivingEntity: health, pose, effects, equipment and rotations.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.Brain;

public class LivingEntity extends Entity {
    public boolean jumping, climbing, fallFlying, baby, sleeping, blocking;
    public float health = 20f, maxHealth = 20f, scale = 1f;
    public int deathTime, hurtTime;
    /** Ticks the item in use has been used; 0 when none is in use. */
    public int ticksUsingItem;
    public float yBodyRot, yHeadRot;
    public final Set<MobEffect> effects = new HashSet<>();
    /** Item id per filled slot. */
    public final Map<EquipmentSlot, String> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Brain brain = new Brain();

    @Override public boolean isAlive() { return super.isAlive() && health > 0; }
    @Override public boolean isPushable() { return isAlive() && !isSpectator() && !climbing; }
    public boolean isJumping() { return jumping; }
    public boolean onClimbable() { return climbing; }
    public boolean isFallFlying() { return fallFlying; }
    public boolean isBaby() { return baby; }
    /**
     * This is a plain field here, where Minecraft checks whether a sleeping position is set.
     */
    public boolean isSleeping() { return sleeping; }
    public boolean isBlocking() { return blocking; }
    /**
     * Minecraft reads an entity-data flag for this, but here only the tick count decides.
     */
    public boolean isUsingItem() { return ticksUsingItem > 0; }
    public boolean hasEffect(MobEffect effect) { return effects.contains(effect); }
    public boolean hasItemInSlot(EquipmentSlot slot) { return equipment.containsKey(slot); }
    public Brain getBrain() { return brain; }
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }
}
