/*
 * Exposes live Minecraft entity and player state to a keyframe animation runtime as named float
 * queries. Two private maps hold factories keyed by query name. Each factory takes a supplier for
 * the entity and returns a FloatFunction that calls that supplier on every evaluation, so values
 * follow the entity's current state rather than a snapshot taken at registration.
 * registerEntityQueries installs every entity entry into a KeyframeRuntimeContext;
 * registerPlayerQueries installs those same entries and then the player-only ones. Booleans become
 * 1 or 0 through flag, and a query on an entity of the wrong type returns a fallback value,
 * usually 0.
 */
package kr.elrolia.model.impl.fabric.entity

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext
import net.minecraft.server.level.ServerPlayer
import net.minecraft.util.Mth
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.Leashable
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.TamableAnimal
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ambient.Bat
import net.minecraft.world.entity.animal.Animal
import net.minecraft.world.entity.animal.allay.Allay
import net.minecraft.world.entity.animal.axolotl.Axolotl
import net.minecraft.world.entity.animal.equine.AbstractChestedHorse
import net.minecraft.world.entity.animal.equine.AbstractHorse
import net.minecraft.world.entity.animal.frog.Frog
import net.minecraft.world.entity.animal.goat.Goat
import net.minecraft.world.entity.animal.panda.Panda
import net.minecraft.world.entity.animal.sheep.Sheep
import net.minecraft.world.entity.animal.turtle.Turtle
import net.minecraft.world.entity.animal.wolf.Wolf
import net.minecraft.world.entity.boss.wither.WitherBoss
import net.minecraft.world.entity.monster.Creeper
import net.minecraft.world.entity.monster.ElderGuardian
import net.minecraft.world.entity.monster.EnderMan
import net.minecraft.world.entity.monster.Ravager
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob
import net.minecraft.world.entity.monster.illager.Evoker
import net.minecraft.world.entity.monster.piglin.Piglin
import net.minecraft.world.entity.monster.warden.Warden
import net.minecraft.world.entity.monster.zombie.ZombieVillager
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.raid.Raider
import net.minecraft.world.phys.Vec3

/**
 * Factories keyed by query name. Each one captures the supplier itself rather than an entity, so
 * every read re-fetches the entity. Type-specific entries use safe casts with a false or 0
 * fallback, so querying, say, a Panda field on a Creeper yields 0 instead of throwing. Both
 * "is_on_fire" and "is_onfire" read the same check.
 */
private val entityQueries = mapOf<String, (() -> Entity) -> KeyframeRuntimeContext.FloatFunction>(
    "is_alive" to { entity -> flag { entity().isAlive } },
    "is_on_ground" to { entity -> flag { entity().onGround() } },
    "is_invisible" to { entity -> flag { entity().isInvisible } },
    "is_silent" to { entity -> flag { entity().isSilent } },
    "is_on_fire" to { entity -> flag { entity().isOnFire } },
    "is_onfire" to { entity -> flag { entity().isOnFire } },
    "is_fire_immune" to { entity -> flag { entity().fireImmune() } },
    "is_in_lava" to { entity -> flag { entity().isInLava } },
    "is_in_water" to { entity -> flag { entity().isInWater } },
    "is_in_water_or_rain" to { entity -> flag { entity().isInWaterOrRain } },
    "head_is_in_water" to { entity -> flag { entity().isUnderWater } },
    "is_swimming" to { entity -> flag { entity().isSwimming } },
    "is_crawling" to { entity -> flag { entity().isVisuallyCrawling } },
    "is_sneaking" to { entity -> flag { entity().isCrouching } },
    "is_sprinting" to { entity -> flag { entity().isSprinting } },
    "is_jumping" to { entity -> flag { (entity() as? LivingEntity)?.isJumping ?: false } },
    "is_wall_climbing" to { entity -> flag { (entity() as? LivingEntity)?.onClimbable() ?: false } },
    "is_gliding" to { entity -> flag { (entity() as? LivingEntity)?.isFallFlying ?: false } },
    "is_levitating" to { entity -> flag { (entity() as? LivingEntity)?.hasEffect(MobEffects.LEVITATION) ?: false } },
    "has_collision" to { entity -> flag { entity().isPushable } },
    "has_gravity" to { entity -> flag { !entity().isNoGravity } },
    "is_moving" to { entity -> flag { entity().knownSpeed.lengthSqr() > 0 } },
    "is_riding" to { entity -> flag { entity().vehicle != null } },
    "has_rider" to { entity -> flag { entity().passengers.isNotEmpty() } },
    "has_player_rider" to { entity -> flag { entity().passengers.any { passenger -> passenger is Player } } },
    "is_leashed" to { entity -> flag { (entity() as? Leashable)?.isLeashed ?: false } },
    "is_baby" to { entity -> flag { (entity() as? LivingEntity)?.isBaby ?: false } },
    "is_in_love" to { entity -> flag { (entity() as? Animal)?.isInLove ?: false } },
    "is_sleeping" to { entity -> flag { (entity() as? LivingEntity)?.isSleeping ?: false } },
    "is_sitting" to { entity -> flag { (entity() as? TamableAnimal)?.isInSittingPose ?: false } },
    "is_tamed" to { entity -> flag { (entity() as? TamableAnimal)?.isTame ?: false } },
    "has_owner" to { entity -> flag { (entity() as? TamableAnimal)?.owner != null } },
    "is_chested" to { entity -> flag { (entity() as? AbstractChestedHorse)?.hasChest() ?: false } },
    "is_saddled" to { entity -> flag { (entity() as? Mob)?.isSaddled ?: false } },
    "is_charged" to { entity -> flag { (entity() as? Creeper)?.isPowered ?: false } },
    "is_ignited" to { entity -> flag { (entity() as? Creeper)?.isIgnited ?: false } },
    "is_sheared" to { entity -> flag { (entity() as? Sheep)?.isSheared ?: false } },
    "is_carrying_block" to { entity -> flag { (entity() as? EnderMan)?.let { enderMan -> enderMan.carriedBlock != null } ?: false } },
    "is_casting" to { entity -> flag { (entity() as? Evoker)?.isCastingSpell ?: false } },
    "is_elder" to { entity -> flag { entity() is ElderGuardian } },
    "is_dancing" to { entity -> flag { (entity() as? Allay)?.isDancing ?: false } },
    "is_playing_dead" to { entity -> flag { (entity() as? Axolotl)?.isPlayingDead ?: false } },
    "is_resting" to { entity -> flag { (entity() as? Bat)?.isResting ?: false } },
    "is_bribed" to { entity -> flag { (entity() as? Piglin)?.isDancing ?: false } },
    "is_eating" to { entity -> flag { (entity() as? Panda)?.isEating ?: false } },
    "is_rolling" to { entity -> flag { (entity() as? Panda)?.isRolling ?: false } },
    "is_sneezing" to { entity -> flag { (entity() as? Panda)?.isSneezing ?: false } },
    "is_interested" to { entity -> flag { (entity() as? Wolf)?.isInterested ?: false } },
    "is_illager_captain" to { entity -> flag { (entity() as? Raider)?.isCaptain ?: false } },
    "is_stunned" to { entity -> flag { (entity() as? Ravager)?.let { ravager -> ravager.stunnedTick > 0 } ?: false } },
    "is_shield_powered" to { entity -> flag { (entity() as? WitherBoss)?.isPowered ?: false } },
    "is_transforming" to { entity -> flag { (entity() as? ZombieVillager)?.isConverting ?: false } },
    "is_pregnant" to { entity -> flag { (entity() as? Turtle)?.hasEgg() ?: false } },
    "is_laying_egg" to { entity -> flag { (entity() as? Turtle)?.isLayingEgg ?: false } },
    "is_croaking" to { entity -> flag { (entity() as? Frog)?.croakAnimationState?.isStarted ?: false } },
    "is_sniffing" to { entity -> flag { (entity() as? Warden)?.sniffAnimationState?.isStarted ?: false } },
    "is_digging" to { entity -> flag { (entity() as? Warden)?.diggingAnimationState?.isStarted ?: false } },
    "is_searching" to { entity -> flag { (entity() as? Warden)?.isSearching ?: false } },
    "is_emerging" to { entity -> flag { (entity() as? Warden)?.emergeAnimationState?.isStarted ?: false } },
    "is_roaring" to { entity -> flag { (entity() as? Warden)?.roarAnimationState?.isStarted ?: false } },
    "is_ram_attacking" to { entity -> flag { (entity() as? Goat)?.brain?.hasMemoryValue(MemoryModuleType.RAM_TARGET) ?: false } },
    "has_target" to { entity -> flag { (entity() as? Mob)?.target != null } },
    "blocking" to { entity -> flag { (entity() as? LivingEntity)?.isBlocking ?: false } },
    "is_using_item" to { entity -> flag { (entity() as? LivingEntity)?.isUsingItem ?: false } },
    "has_head_gear" to { entity -> flag { (entity() as? LivingEntity)?.hasItemInSlot(EquipmentSlot.HEAD) ?: false } },
    "equipment_count" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        // Non-living entities count as 0. Otherwise it counts only armor slots that hold an item.
        override fun get(): Float {
            val living = entity() as? LivingEntity ?: return 0f
            // Slots that are not armor are skipped even if filled; for example, a helmet and boots
            // plus a held sword give 2.
            return EquipmentSlot.VALUES.count {
                it.isArmor && living.hasItemInSlot(it)
            }.toFloat()
        }
    } },
    "health" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        // Non-living entities report 0 health.
        override fun get(): Float {
            return (entity() as? LivingEntity)?.health ?: 0f
        }
    } },
    "max_health" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            return (entity() as? LivingEntity)?.maxHealth ?: 0f
        }
    } },
    "death_ticks" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // Stays 0 for non-living entities; otherwise it is the entity's death tick counter as
            // a float.
            return (entity() as? LivingEntity)?.deathTime?.toFloat() ?: 0f
        }
    } },
    "hurt_time" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            return (entity() as? LivingEntity)?.hurtTime?.toFloat() ?: 0f
        }
    } },
    "item_in_use_duration" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // Divides ticks by 20 to give seconds, so 30 ticks of use read as 1.5; a non-living
            // entity reads 0.
            return ((entity() as? LivingEntity)?.ticksUsingItem ?: 0) / 20f
        }
    } },
    "model_scale" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // Non-living entities report 1 here, unlike most queries, which fall back to 0.
            return (entity() as? LivingEntity)?.scale ?: 1f
        }
    } },
    "body_y_rotation" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // Wrapped into the -180..180 range by bodyYawDegrees.
            return bodyYawDegrees(entity())
        }
    } },
    "ride_body_y_rotation" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // An entity that is not riding anything reads 0; otherwise the vehicle's body yaw is
            // used.
            val vehicle = entity().vehicle ?: return 0f
            return bodyYawDegrees(vehicle)
        }
    } },
    "position" to { entity -> object : KeyframeRuntimeContext.FloatFunction1 {
        override fun get(index: Float): Float {
            // Index 0, 1 and 2 select x, y and z of the current position; any other index gives 0.
            return component(entity().position(), index)
        }
    } },
    "position_delta" to { entity -> object : KeyframeRuntimeContext.FloatFunction1 {
        override fun get(index: Float): Float {
            // Components of knownSpeed, the same vector used by is_moving, ground_speed and
            // vertical_speed.
            return component(entity().knownSpeed, index)
        }
    } },
    "movement_direction" to { entity -> object : KeyframeRuntimeContext.FloatFunction1 {
        override fun get(index: Float): Float {
            // Unit-length direction of knownSpeed. Minecraft's Vec3.normalize returns the zero
            // vector for near-zero length, so a still entity reads 0 on every axis.
            return component(entity().knownSpeed.normalize(), index)
        }
    } },
    "head_x_rotation" to { entity -> object : KeyframeRuntimeContext.FloatFunction1 {
        override fun get(index: Float): Float {
            val living = entity() as? LivingEntity ?: return 0f
            // Index 0 is the entity's own pitch, unwrapped and not negated; indices 1 and 2 read a
            // Wither's two extra heads.
            if (index == 0f) return living.xRot
            val wither = living as? WitherBoss
            return when (index) {
                1f -> wither?.headXRots?.get(0) ?: 0f
                // Non-Wither entities and any index other than 0, 1 or 2 fall through to 0.
                2f -> wither?.headXRots?.get(1) ?: 0f
                else -> 0f
            }
        }
    } },
    "head_y_rotation" to { entity -> object : KeyframeRuntimeContext.FloatFunction1 {
        override fun get(index: Float): Float {
            val living = entity() as? LivingEntity ?: return 0f
            // Horses always report 0 head yaw, whatever the index.
            if (living is AbstractHorse) return 0f
            // The yaw is negated before wrapping; for example, yHeadRot 190 becomes -190, which
            // wraps to 170.
            return Mth.wrapDegrees(-(if (index == 0f) {
                living.yHeadRot
            } else {
                // These early returns leave get entirely with 0, skipping the negate-and-wrap
                // step, for non-Withers and for unknown indices.
                val wither = living as? WitherBoss ?: return 0f
                when (index) {
                    1f -> wither.headYRots.get(0)
                    2f -> wither.headYRots.get(1)
                    else -> return 0f
                }
            }))
        }
    } },
    "rider_body_y_rotation" to { entity -> object : KeyframeRuntimeContext.FloatFunction1 {
        override fun get(index: Float): Float {
            // The index picks a passenger slot through rider; an empty or invalid slot gives 0.
            return rider(entity(), index)?.let(::bodyYawDegrees) ?: 0f
        }
    } },
    "rider_head_x_rotation" to { entity -> object : KeyframeRuntimeContext.FloatFunction1 {
        override fun get(index: Float): Float {
            // Rider pitch is returned raw and is not wrapped, matching head_x_rotation.
            return (rider(entity(), index) as? LivingEntity)?.xRot ?: 0f
        }
    } },
    "rider_head_y_rotation" to { entity -> object : KeyframeRuntimeContext.FloatFunction1 {
        override fun get(index: Float): Float {
            return (rider(entity(), index) as? LivingEntity)?.let {
                // This return exits get, not just the let block, so a horse in the rider slot
                // gives 0.
                if (it is AbstractHorse) return 0f
                // Unlike head_y_rotation, the rider's yaw is wrapped but not negated.
                Mth.wrapDegrees(it.yHeadRot)
            } ?: 0.0f
        }
    } },
    "ground_speed" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // Horizontal length multiplied by 20, for example knownSpeed (0.3, 0, 0.4) has length
            // 0.5, giving 10.
            return (entity().knownSpeed.horizontalDistance() * 20).toFloat()
        }
    } },
    "vertical_speed" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // Vertical component scaled by the same factor of 20 as ground_speed, so sign is kept:
            // falling reads negative.
            return (entity().knownSpeed.y * 20).toFloat()
        }
    } },
    "current_squish_value" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // Current squish of a cube mob; previous_squish_value below reads the prior stored
            // value so the two can be blended.
            return (entity() as? AbstractCubeMob)?.squish ?: 0f
        }
    } },
    "previous_squish_value" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            return (entity() as? AbstractCubeMob)?.oSquish ?: 0f
        }
    } },
    "swell_amount" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // A partial tick of 1 asks for the swelling at the latest tick rather than an
            // interpolated one.
            return (entity() as? Creeper)?.getSwelling(1f) ?: 0f
        }
    } },
    "swelling_dir" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // The creeper's swell direction, converted straight to a float.
            return (entity() as? Creeper)?.swellDir?.toFloat() ?: 0f
        }
    } },
    "head_roll_angle" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // Converted from radians to degrees; non-wolves give 0, because 0 times the factor is
            // still 0.
            return ((entity() as? Wolf)?.getHeadRollAngle(1f) ?: 0f) * Mth.RAD_TO_DEG
        }
    } },
    "tail_angle" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // Also converted from radians to degrees.
            return ((entity() as? Wolf)?.tailAngle ?: 0f) * Mth.RAD_TO_DEG
        }
    } },
    "sit_amount" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // Partial tick 1 gives the latest-tick sit amount, as with the lie amount below.
            return (entity() as? Panda)?.getSitAmount(1f) ?: 0f
        }
    } },
    "lie_amount" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            return (entity() as? Panda)?.getLieOnBackAmount(1f) ?: 0f
        }
    } },
    "roll_counter" to { entity -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // The panda's roll counter as a float; other entities read 0.
            return (entity() as? Panda)?.rollCounter?.toFloat() ?: 0f
        }
    } },
)

/**
 * Player-only factories, built the same way as entityQueries but typed to ServerPlayer, so they
 * need no casts.
 */
private val playerQueries = mapOf<String, (() -> ServerPlayer) -> KeyframeRuntimeContext.FloatFunction>(
    "is_spectator" to { player -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // Written out instead of using flag, but it produces the same 1 or 0.
            return if (player().isSpectator) 1f else 0f
        }
    } },
    "player_level" to { player -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // Experience level as a float.
            return player().experienceLevel.toFloat()
        }
    } },
    "cardinal_facing" to { player -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // The facing direction's 3D data value; cardinal_player_facing below computes exactly
            // the same thing.
            return player().nearestViewDirection.get3DDataValue().toFloat()
        }
    } },
    "cardinal_player_facing" to { player -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            return player().nearestViewDirection.get3DDataValue().toFloat()
        }
    } },
    "cardinal_facing_2d" to { player -> object : KeyframeRuntimeContext.FloatFunction0 {
        override fun get(): Float {
            // Uses the entity's horizontal direction instead of nearestViewDirection, encoded with
            // the same 3D data value.
            return player().direction.get3DDataValue().toFloat()
        }
    } },
)

/**
 * Calls each factory once with the supplier and stores the resulting function under its key.
 * Nothing is evaluated until the runtime reads a query.
 */
fun registerEntityQueries(context: KeyframeRuntimeContext, entity: () -> Entity) {
    entityQueries.forEach { (key, value) ->
        context.set(key, value(entity))
    }
}

fun registerPlayerQueries(context: KeyframeRuntimeContext, player: () -> ServerPlayer) {
    // A ServerPlayer is an Entity, so the same supplier first registers every entity query, and
    // then the player entries are added on top.
    registerEntityQueries(context, player)
    playerQueries.forEach { (key, value) ->
        context.set(key, value(player))
    }
}

/**
 * Uses body yaw for living entities and plain yaw for anything else, then wraps the result to
 * -180..180; for example, 270 becomes -90.
 */
private fun bodyYawDegrees(entity: Entity): Float {
    return Mth.wrapDegrees(if (entity is LivingEntity) {
        entity.yBodyRot
    } else {
        entity.yRot
    })
}

/**
 * The index is compared as an exact float, so 0.5 or -1 falls into the 0 branch.
 */
private fun component(vec: Vec3, index: Float): Float {
    return when (index) {
        0f -> vec.x.toFloat()
        1f -> vec.y.toFloat()
        2f -> vec.z.toFloat()
        else -> 0f
    }
}

// Only whole-number indices address a passenger slot.
private fun rider(entity: Entity, index: Float): Entity? {
    // toInt truncates toward zero, so 1.5 becomes slot 1 before the check below.
    val slot = index.toInt()
    // 1.5 gives slot 1, but 1.0 is not equal to 1.5, so the call returns null.
    if (index != slot.toFloat()) return null
    // A slot past the end gives null rather than throwing; for example, index 2 with two
    // passengers.
    return entity.passengers.getOrNull(slot)
}

/**
 * crossinline lets the lambda be captured inside the object. state runs on every get, so the flag
 * follows live entity state.
 */
private inline fun flag(crossinline state: () -> Boolean) = object : KeyframeRuntimeContext.FloatFunction0 {
    override fun get(): Float {
        return if (state()) 1f else 0f
    }
}
