package kr.elrolia.model.bukkit.nms.v1_21_R3

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.animal.frog.Frog
import net.minecraft.world.entity.monster.EntityRavager
import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** J30: each flag is registered under its query name and reads 1/0 from the entity as it is now. */
class EntityFlagsTest {
    @Test
    fun `a flag follows its entity's state`() {
        val ravager = EntityRavager()
        val context = KeyframeRuntimeContext().also { registerEntityFlags(it, CraftEntity(ravager)) }
        assertEquals(0f, context.evaluate("is_stunned"))
        ravager.ci = 5
        assertEquals(1f, context.evaluate("is_stunned"))
        // A ravager is neither a turtle nor a frog.
        assertEquals(0f, context.evaluate("is_pregnant"))

        val frog = Frog()
        val frogContext = KeyframeRuntimeContext().also { registerEntityFlags(it, CraftEntity(frog)) }
        assertEquals(0f, frogContext.evaluate("is_pregnant"))
        frog.brain.memories[MemoryModuleType.Y] = Unit
        assertEquals(1f, frogContext.evaluate("is_pregnant"))
    }
}
