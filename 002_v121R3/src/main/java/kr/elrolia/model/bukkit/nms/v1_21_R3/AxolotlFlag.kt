/*
 * Feeds an Axolotl's gt() state to keyframe animations as a float: 1 when true, 0 otherwise.
 */
package kr.elrolia.model.bukkit.nms.v1_21_R3

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext

import net.minecraft.world.entity.animal.axolotl.Axolotl

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity

class AxolotlFlag(private val entity: CraftEntity) : KeyframeRuntimeContext.FloatFunction0 {
    override fun get(): Float {
        // Any entity that is not an Axolotl casts to null, and null never equals true, so it reads
        // as 0.
        return if ((entity.vanillaEntity as? Axolotl)?.gt() == true) 1F else 0F
    }
}
