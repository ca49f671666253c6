/*
 * Turns an EntityRavager's ci counter into a float of 1 or 0 for keyframe animations.
 */
package kr.elrolia.model.bukkit.nms.v1_21_R3

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext

import net.minecraft.world.entity.monster.EntityRavager

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity

class RavagerFlag(private val entity: CraftEntity) : KeyframeRuntimeContext.FloatFunction0 {
    override fun get(): Float {
        // Only a positive ci gives 1: for example, ci = 5 gives 1, while ci = 0, a negative value
        // or a non-ravager gives 0.
        return if ((entity.vanillaEntity as? EntityRavager)?.ci?.let { it > 0 } == true) 1F else 0F
    }
}
