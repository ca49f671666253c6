package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

/**
 * The `@targeter` of a line: picks the entities its mechanic is aimed at, fresh on each run.
 */
fun interface Targeter {
    fun resolve(ctx: EffectContext): List<Entity>
}
