/*
 * Prints entity queries for a rolling panda carrying a player and for a charged, burning, swelling
 * creeper, then player queries for that player. Each entity gets its own context whose supplier
 * returns it, and the player queries use a separate context.
 */
package kr.elrolia.model.impl.fabric.entity

import com.mojang.authlib.GameProfile
import java.util.UUID
import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext
import net.minecraft.server.MinecraftServer
import net.minecraft.server.level.ClientInformation
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.animal.panda.Panda
import net.minecraft.world.entity.monster.Creeper
import net.minecraft.world.phys.Vec3

/** Builds a few entities in different states, registers the queries and prints what they read. */
fun main() {
    // With yaw 0 and pitch -80, Entity.getDirection gives SOUTH and getNearestViewDirection gives
    // UP, since the look vector's vertical part, about 0.98, beats its horizontal part, about
    // 0.17.
    val player = ServerPlayer(MinecraftServer.getServer(), ServerLevel(), GameProfile(UUID.randomUUID(), "Steve"), ClientInformation.createDefault())
        .apply { setXRot(-80f); experienceLevel = 7 }
    val panda = Panda().apply { rolling = true; knownSpeed = Vec3(0.1, 0.0, 0.0); passengers += player }
    // swell equals oldSwell, so Creeper.getSwelling is 15 / 30 = 0.5 at any partial tick, and 40
    // fire ticks without fire immunity make isOnFire true.
    val creeper = Creeper().apply { powered = true; swell = 15; oldSwell = 15; remainingFireTicks = 40 }
    for ((name, entity) in listOf("panda" to panda, "creeper" to creeper)) {
        val context = KeyframeRuntimeContext().also { registerEntityQueries(it) { entity } }
        println("$name: " + listOf("is_rolling", "has_player_rider", "ground_speed", "is_charged", "is_on_fire", "swell_amount")
            .joinToString { "$it=${context.evaluate(it)}" })
    }
    val context = KeyframeRuntimeContext().also { registerPlayerQueries(it) { player } }
    println("player: " + listOf("player_level", "cardinal_facing", "cardinal_facing_2d").joinToString { "$it=${context.evaluate(it)}" })
}
