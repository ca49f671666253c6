/*
 * Feeds one boolean state to keyframe animations as 1 or 0, read through p() on turtles and
 * eb().a(MemoryModuleType.Y) on frogs.
 */
package kr.elrolia.model.bukkit.nms.v1_21_R3

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext

import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.animal.EntityTurtle
import net.minecraft.world.entity.animal.frog.Frog

import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity

class TurtleOrFrogFlag(private val entity: CraftEntity) : KeyframeRuntimeContext.FloatFunction0 {
    override fun get(): Float {
        // Typing the handle as Entity lets the when test both unrelated subclasses; any other type
        // yields false and so 0.
        return if(when (val handle : Entity = entity.vanillaEntity) {
            is EntityTurtle -> handle.p()
            is Frog -> handle.eb().a(MemoryModuleType.Y)
            else -> false
        }) 1F else 0F
    }
}
