/*
 * Records the given faction for every target through FactionOverrides, whatever its entity type.
 */
package kr.elrolia.model.bukkit.effect

import kr.elrolia.model.bukkit.mob.FactionOverrides
import org.bukkit.entity.Entity

class SetFactionMechanic(private val faction: String) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        for (e in targets) FactionOverrides.set(e, faction)
    }
}
