/*
 * Plays a named sound at each target's location, in that target's world.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

class SoundMechanic(private val sound: String, private val volume: Float, private val pitch: Float) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        for (e in targets) e.world.playSound(e.location, sound, volume, pitch)
    }
}
