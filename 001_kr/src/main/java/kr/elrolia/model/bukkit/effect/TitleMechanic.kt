/*
 * Shows each player target a title and subtitle, with placeholders filled in for that viewer;
 * non-player targets are skipped.
 */
package kr.elrolia.model.bukkit.effect

import java.time.Duration

import net.kyori.adventure.title.Title

import org.bukkit.entity.Entity
import org.bukkit.entity.Player

class TitleMechanic(
    private val title: String,
    private val subtitle: String,
    fadeIn: Int,
    stay: Int,
    fadeOut: Int,
) : Mechanic {
    /**
     * The timings are built once at construction because they don't depend on the context.
     */
    private val times = Title.Times.times(ticks(fadeIn), ticks(stay), ticks(fadeOut))
    override fun execute(ctx: EffectContext, targets: List<Entity>) {
        targets.forEach {
            if (it is Player) it.showTitle(
                Title.title(
                    legacy(Placeholders.apply(title, ctx, it)),
                    legacy(Placeholders.apply(subtitle, ctx, it)),
                    times
                )
            )
        }
    }

    /**
     * Converts ticks to a duration at 50 ms per tick, so 20 ticks become 1000 ms.
     */
    private fun ticks(value: Int) = Duration.ofMillis(value.toLong() * 50)
}
