/*
 * Feeds an EntityBat's p() state to keyframe animations as a float: 1 when true, 0 otherwise.
 */
package kr.elrolia.model.bukkit.nms.v1_21_R3

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext

import net.minecraft.world.entity.ambient.EntityBat

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity

class BatFlag(private val entity: CraftEntity) : KeyframeRuntimeContext.FloatFunction0 {
    override fun get(): Float {
        // The state is read again on each get(), so a change shows at the next evaluation;
        // non-bats give 0.
        return if ((entity.vanillaEntity as? EntityBat)?.p() == true) 1F else 0F
    }
}
