/*
 * Prints four entity flags for three hand-built entities. Each entity is wrapped in a CraftEntity
 * and gets its own KeyframeRuntimeContext with the flags registered against that wrapper; then
 * each flag name is evaluated in that context.
 */
package kr.elrolia.model.bukkit.nms.v1_21_R3

import kr.elrolia.model.api.animation.keyframe.KeyframeRuntimeContext
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.animal.EntityPanda
import net.minecraft.world.entity.animal.frog.Frog
import net.minecraft.world.entity.monster.EntityRavager
import org.bukkit.craftbukkit.v1_21_R3.entity.CraftEntity

/** Builds a few entities in different states, registers the flags and prints what they read. */
fun main() {
    val entities = listOf(
        "panda" to EntityPanda().apply { sneezing = true },
        "ravager" to EntityRavager().apply { ci = 5; visuallyCrawling = true },
        "frog" to Frog().apply { brain.memories[MemoryModuleType.Y] = Unit },
    )
    for ((name, entity) in entities) {
        val context = KeyframeRuntimeContext().also { registerEntityFlags(it, CraftEntity(entity)) }
        // Output is one line per entity, its four name=value pairs joined by joinToString's
        // default comma and space.
        println("$name: " + listOf("is_sneezing", "is_stunned", "is_pregnant", "is_crawling").joinToString { "$it=${context.evaluate(it)}" })
    }
}
