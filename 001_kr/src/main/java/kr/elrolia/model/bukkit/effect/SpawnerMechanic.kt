package kr.elrolia.model.bukkit.effect

import kr.elrolia.model.bukkit.mob.SpawnerRegistry
import org.bukkit.entity.Entity

/** Activate / enable / disable / reset a spawner by id from a script. `action` may be `activate`/`trigger`/`spawn`, `enable`/`on`, `disable`/`off`, `reset`, `clear`/`resetkill`. */
class SpawnerMechanic(private val id: String, private val action: String) : Mechanic {
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        // With no spawner ops registered, the mechanic does nothing.
        val ops = SpawnerRegistry.ops ?: return
        // Case-insensitive match; unknown actions are ignored. Reset passes false, clear passes
        // true.
        when (action.lowercase()) {
            "activate", "trigger", "spawn" -> ops.trigger(id, null)
            "enable", "on" -> ops.setEnabled(id, true)
            "disable", "off" -> ops.setEnabled(id, false)
            "reset" -> ops.reset(id, false)
            "clear", "resetkill" -> ops.reset(id, true)
            else -> {}
        }
    }
}
