/*
 * Maps the bY() state of the wrapped vanilla entity to 1 or 0 for keyframe animations.
 */
package kr.elrolia.model.bukkit.nms.v1_21_R3

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity

class EntityFlag(private val entity: CraftEntity) : KeyframeRuntimeContext.FloatFunction0 {
    override fun get(): Float {
        // No cast is made here, so every entity type gets a value.
        return if (entity.vanillaEntity.bY()) 1F else 0F
    }
}
