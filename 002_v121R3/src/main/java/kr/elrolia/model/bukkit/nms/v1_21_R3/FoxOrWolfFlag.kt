/*
 * Feeds one boolean state to keyframe animations as 1 or 0, read through gw() on foxes and gJ() on
 * wolves.
 */
package kr.elrolia.model.bukkit.nms.v1_21_R3

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext

import net.minecraft.world.entity.animal.EntityFox
import net.minecraft.world.entity.animal.EntityWolf

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity

class FoxOrWolfFlag(private val entity: CraftEntity) : KeyframeRuntimeContext.FloatFunction0 {
    override fun get(): Float {
        // The when picks the getter by runtime type; any other entity counts as false, so the flag
        // reads 0.
        return if(when (val handle = entity.vanillaEntity) {
            is EntityFox -> handle.gw()
            is EntityWolf -> handle.gJ()
            else -> false
        }) 1F else 0F
    }
}
