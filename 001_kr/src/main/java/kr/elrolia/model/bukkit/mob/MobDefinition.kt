package kr.elrolia.model.bukkit.mob

import kr.elrolia.model.bukkit.effect.ParsedLine
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.attribute.Attribute
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType
import org.bukkit.entity.LivingEntity

/**
 * One declared mob, read from its file in `Mobs/`: the vanilla [base] it is built on, an optional
 * [model], and the stats [MobFields] shows. A null stat leaves the base entity's own value.
 */
class MobDefinition internal constructor(
    val id: String,
    val base: EntityType,
    val display: String? = null,
    val model: String? = null,
    val health: Double? = null,
    val damage: Double? = null,
    val armor: Double? = null,
    val speed: Double? = null,
    /** Multiplies the model's size, or the vanilla scale of a mob without a model. */
    val scale: Double? = null,
    val glowing: Boolean? = null,
    val gravity: Boolean? = null,
    val invulnerable: Boolean? = null,
    val persistent: Boolean? = null,
    val nameVisible: Boolean? = null,
    val ai: Boolean? = null,
    val silent: Boolean? = null,
    val collidable: Boolean? = null,
    val invisible: Boolean? = null,
    val canPickUpItems: Boolean? = null,
    val knockbackResistance: Double? = null,
    val followRange: Double? = null,
    val attackKnockback: Double? = null,
    val faction: String? = null,
    /** The mob two of these breed. */
    val child: String? = null,
    val aging: Aging? = null,
    val equipment: MobEquipment? = null,
    /** The mob's own effect lines, fired by its triggers. */
    internal val effects: List<ParsedLine> = emptyList(),
) {
    /** `aging:` - after [after] ticks the mob turns into [growsInto]. */
    data class Aging(val growsInto: String?, val after: Long)

    /** Puts every set stat onto a freshly spawned [entity]. */
    fun applyTo(entity: Entity) {
        display?.let { entity.customName(LEGACY.deserialize(it)) }
        // The name shows by default once there is one.
        (nameVisible ?: display?.let { true })?.let { entity.isCustomNameVisible = it }
        glowing?.let { entity.isGlowing = it }
        gravity?.let { entity.setGravity(it) }
        invulnerable?.let { entity.isInvulnerable = it }
        silent?.let { entity.isSilent = it }
        val living = entity as? LivingEntity ?: return
        fun attribute(attribute: Attribute, value: Double?) {
            if (value != null) living.getAttribute(attribute)?.baseValue = value
        }
        attribute(Attribute.MAX_HEALTH, health)
        health?.let { living.health = it.coerceAtMost(living.getAttribute(Attribute.MAX_HEALTH)?.value ?: it) }
        attribute(Attribute.ATTACK_DAMAGE, damage)
        attribute(Attribute.ARMOR, armor)
        attribute(Attribute.MOVEMENT_SPEED, speed)
        attribute(Attribute.KNOCKBACK_RESISTANCE, knockbackResistance)
        attribute(Attribute.FOLLOW_RANGE, followRange)
        attribute(Attribute.ATTACK_KNOCKBACK, attackKnockback)
        persistent?.let { living.removeWhenFarAway = !it }
        ai?.let { living.setAI(it) }
        collidable?.let { living.isCollidable = it }
        invisible?.let { living.isInvisible = it }
        canPickUpItems?.let { living.canPickupItems = it }
        equipment?.applyTo(living)
    }

    private companion object {
        val LEGACY: LegacyComponentSerializer = LegacyComponentSerializer.legacyAmpersand()
    }
}
