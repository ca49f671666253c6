/*
 * Feeds an EntityWither's gt() state to keyframe animations as a float: 1 when true, 0 otherwise.
 */
package kr.elrolia.model.bukkit.nms.v1_21_R3

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext

import net.minecraft.world.entity.boss.wither.EntityWither

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity

class WitherFlag(private val entity: CraftEntity) : KeyframeRuntimeContext.FloatFunction0 {
    override fun get(): Float {
        // The value is worked out again on each get() call; non-withers give 0.
        return if ((entity.vanillaEntity as? EntityWither)?.gt() == true) 1F else 0F
    }
}
