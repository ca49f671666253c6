/*
 * Sets the weather of the caster's world for the given duration and ignores the targets.
 */
package kr.elrolia.model.bukkit.effect

import org.bukkit.entity.Entity

class WeatherMechanic(type: String, private val duration: Int) : Mechanic {
  /**
   * Any type except "clear" (in any case) starts rain, so an unknown type such as "snow" also
   * gives rain; "thunder" or "storm" also sets thundering.
   */
  private val rain = !type.equals("clear", true)
  private val thunder = type.equals("thunder", true) || type.equals("storm", true)
  override fun execute(ctx: EffectContext, targets: List<Entity>) {
    val world = ctx.mob.world
    world.isStorm = rain
    world.isThundering = thunder
    world.weatherDuration = duration
  }
}
