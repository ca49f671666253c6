package kr.elrolia.model.impl.fabric.entity

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.animal.goat.Goat
import net.minecraft.world.entity.animal.panda.Panda
import net.minecraft.world.entity.animal.wolf.Wolf
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** J31: the registered queries read the entity as it is when they are evaluated. */
class EntityQueriesTest {
    @Test
    fun `a query follows its entity's state`() {
        val wolf = Wolf()
        var entity: Entity = wolf
        val context = KeyframeRuntimeContext().also { registerEntityQueries(it) { entity } }
        assertEquals(0f, context.evaluate("is_interested"))
        wolf.interested = true
        assertEquals(1f, context.evaluate("is_interested"))
        // Riders are picked by whole index only.
        wolf.passengers += Wolf().apply { yBodyRot = 90f }
        assertEquals(90f, context.evaluate("rider_body_y_rotation", 0f))
        assertEquals(0f, context.evaluate("rider_body_y_rotation", 0.5f))
        // The supplier is asked again each time: another type reads 0 for a wolf-only flag.
        entity = Panda().apply { rolling = true }
        assertEquals(0f, context.evaluate("is_interested"))
        assertEquals(1f, context.evaluate("is_rolling"))
        // A goat reads as ramming while it remembers a ram target, whatever its variant.
        val goat = Goat().apply { screaming = true }
        entity = goat
        assertEquals(0f, context.evaluate("is_ram_attacking"))
        goat.brain.memories[MemoryModuleType.RAM_TARGET] = Vec3.ZERO
        assertEquals(1f, context.evaluate("is_ram_attacking"))
    }
}
