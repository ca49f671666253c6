package kr.elrolia.model.bukkit.nms.v1_21_R3

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext

import net.minecraft.world.entity.animal.EntityPanda

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity

class PandaRollingFlag(private val entity: CraftEntity) : KeyframeRuntimeContext.FloatFunction0 {
    override fun get(): Float {
        // Same panda check as PandaEatingFlag but reads gE(); non-pandas give 0.
        return if ((entity.vanillaEntity as? EntityPanda)?.gE() == true) 1F else 0F
    }
}
