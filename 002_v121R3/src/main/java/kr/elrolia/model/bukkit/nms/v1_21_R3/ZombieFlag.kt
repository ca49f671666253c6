/*
 * Feeds an EntityZombie's gy() state to keyframe animations as a float: 1 when true, 0 otherwise.
 */
package kr.elrolia.model.bukkit.nms.v1_21_R3

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext

import net.minecraft.world.entity.monster.EntityZombie

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity

class ZombieFlag(private val entity: CraftEntity) : KeyframeRuntimeContext.FloatFunction0 {
    override fun get(): Float {
        // Subclasses of EntityZombie also pass the cast; all other entities read as 0.
        return if ((entity.vanillaEntity as? EntityZombie)?.gy() == true) 1F else 0F
    }
}
