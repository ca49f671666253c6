package kr.elrolia.model.bukkit.mob

import kr.elrolia.model.api.BetterModel
import kr.elrolia.model.bukkit.effect.parseTicks
import org.bukkit.Material
import org.bukkit.entity.EntityType

/**
 * One mob property as the editor shows it: its config [key], [label] and [icon], how a typed value
 * is read ([kind]), what an unset one falls back to ([markLabel]) and what it does ([description]).
 */
class MobField(
    val key: String,
    val label: String,
    val icon: Material,
    val kind: MobFieldKind,
    val markLabel: String,
    val description: String,
    /** Can't be cleared: every mob needs one. */
    val required: Boolean = false,
    /** The config key a clear removes as well, for a field also written under another name. */
    val clearKey: String = key,
    private val read: (MobDefinition) -> Any?,
) {
    val opensScreen: Boolean get() = kind == MobFieldKind.Screen

    /** Set by typing or toggling; a screen field is edited on its own screen. */
    val editable: Boolean get() = !opensScreen

    val modelData: Int get() = MenuIcons.modelDataOf(key)

    /** The mob's own value, or null when unset. */
    fun valueOf(mob: MobDefinition): Any? = read(mob)

    /** The value as shown, whole numbers without ".0". */
    fun textOf(mob: MobDefinition): String? = when (val value = read(mob)) {
        null -> null
        is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
        else -> value.toString()
    }

    /** What the anvil starts with: the current value, or nothing. */
    fun promptText(mob: MobDefinition): String = textOf(mob).orEmpty()

    /** Reads typed [text] as this field's kind. */
    fun parse(text: String): FieldParse {
        val raw = text.trim()
        if (raw.isEmpty()) return FieldParse.Invalid("Type a value for $label.")
        return when (val kind = kind) {
            MobFieldKind.Text -> FieldParse.Ok(raw)
            MobFieldKind.Base -> EntityType.entries
                .firstOrNull { it.isSpawnable && it.name.equals(raw.removePrefix("minecraft:").replace('-', '_'), true) }
                ?.let { FieldParse.Ok(it) }
                ?: FieldParse.Invalid("'$raw' isn't an entity type that can be spawned.")
            MobFieldKind.Model -> if (BetterModel.modelOrNull(raw) != null) FieldParse.Ok(raw)
                else FieldParse.Invalid("No model named '$raw' is loaded - put $raw.bbmodel in models/.")
            is MobFieldKind.Decimal -> raw.toDoubleOrNull()?.takeIf { it in kind.min..kind.max }?.let { FieldParse.Ok(it) }
                ?: FieldParse.Invalid("$label must be a number from ${kind.min} to ${kind.max}.")
            MobFieldKind.Toggle -> when (raw.lowercase()) {
                "true", "yes", "on" -> FieldParse.Ok(true)
                "false", "no", "off" -> FieldParse.Ok(false)
                else -> FieldParse.Invalid("$label is on or off.")
            }
            MobFieldKind.Duration -> parseTicks(raw)?.takeIf { it > 0 }?.let { FieldParse.Ok(it.toLong()) }
                ?: FieldParse.Invalid("'$raw' isn't a duration - e.g. 30s, 20m, 1.5h.")
            MobFieldKind.Screen -> FieldParse.Invalid("$label is set on its own screen.")
        }
    }
}

/** How a [MobField]'s value is typed and read. */
sealed interface MobFieldKind {
    data object Text : MobFieldKind
    data object Base : MobFieldKind
    data object Model : MobFieldKind
    data object Toggle : MobFieldKind
    /** Ticks, typed as a duration. */
    data object Duration : MobFieldKind
    data object Screen : MobFieldKind
    data class Decimal(val min: Double, val max: Double) : MobFieldKind
}

/** A typed value read by [MobField.parse]. */
sealed interface FieldParse {
    class Ok(val value: Any) : FieldParse
    class Invalid(val reason: String) : FieldParse
}
