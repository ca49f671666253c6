/*
 * Reports 1 when the wrapped entity is an EntityPanda whose gt() is true, and 0 otherwise, read
 * fresh on every evaluation.
 */
package kr.elrolia.model.bukkit.nms.v1_21_R3

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext

import net.minecraft.world.entity.animal.EntityPanda

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity

class PandaEatingFlag(private val entity: CraftEntity) : KeyframeRuntimeContext.FloatFunction0 {
    override fun get(): Float {
        // Non-panda entities give 0; 1 only when gt() returns true.
        return if ((entity.vanillaEntity as? EntityPanda)?.gt() == true) 1F else 0F
    }
}
