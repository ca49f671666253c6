/*
 * Feeds an EntityIllagerAbstract's gv() state to keyframe animations as 1 or 0, and so covers
 * every subclass of that type.
 */
package kr.elrolia.model.bukkit.nms.v1_21_R3

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext

import net.minecraft.world.entity.monster.EntityIllagerAbstract

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity

class IllagerFlag(private val entity: CraftEntity) : KeyframeRuntimeContext.FloatFunction0 {
    override fun get(): Float {
        // Entities outside that type hierarchy cast to null and read as 0.
        return if ((entity.vanillaEntity as? EntityIllagerAbstract)?.gv() == true) 1F else 0F
    }
}
