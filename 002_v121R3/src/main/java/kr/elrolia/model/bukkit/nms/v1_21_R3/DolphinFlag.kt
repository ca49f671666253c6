/*
 * Feeds an EntityDolphin's t() state to keyframe animations as a float: 1 when true, 0 otherwise.
 */
package kr.elrolia.model.bukkit.nms.v1_21_R3

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext

import net.minecraft.world.entity.animal.EntityDolphin

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity

class DolphinFlag(private val entity: CraftEntity) : KeyframeRuntimeContext.FloatFunction0 {
    override fun get(): Float {
        // Non-dolphin entities cast to null, and null never equals true, so they read as 0.
        return if ((entity.vanillaEntity as? EntityDolphin)?.t() == true) 1F else 0F
    }
}
