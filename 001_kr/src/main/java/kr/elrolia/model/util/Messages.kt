package kr.elrolia.model.util

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.ComponentLike
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.event.HoverEvent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextColor

/** This text as a plain component, optionally in [color]. */
public fun String.toComponent(color: TextColor? = null): Component = Component.text(this, color)

/** This text as a component styled by [block]. */
public fun String.toComponent(block: TextComponent.Builder.() -> Unit): Component =
    Component.text().content(this).apply(block).build()

/** An empty component: sent as an empty line. */
public fun emptyComponentOf(): Component = Component.empty()

/** A hover event that shows this component. */
public fun Component.toHoverEvent(): HoverEvent<Component> = HoverEvent.showText(this)

/** Sends each of [messages] as its own line. */
public fun Audience.info(vararg messages: ComponentLike) {
    messages.forEach { sendMessage(it) }
}

/** Sends [message] as one line. */
public fun Audience.info(message: String): Unit = info(message.toComponent())

/** Sends [message] to [audience]. */
@JvmName("infoTo")
public fun info(audience: Audience, message: String): Unit = audience.info(message)

/** Sends each of [messages] as its own line, red where they have no colour of their own. */
public fun Audience.warn(vararg messages: ComponentLike) {
    messages.forEach { sendMessage(it.asComponent().colorIfAbsent(NamedTextColor.RED)) }
}

/** Sends [message] as one red line. */
public fun Audience.warn(message: String): Unit = warn(message.toComponent())

/** Sends [message] to [audience] as a red line. */
@JvmName("warnTo")
public fun warn(audience: Audience, message: String): Unit = audience.warn(message)

/** This number with thousands separators: 1234567 gives "1,234,567". */
public fun Number.withComma(): String = "%,d".format(toLong())

/** This byte count in the largest unit that keeps it at 1 or more: 1536 gives "1.5 KB". */
public fun Long.toByteFormat(): String {
    var value = toDouble()
    val units = listOf("B", "KB", "MB", "GB")
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return if (unit == 0) "$this B" else "%.1f %s".format(value, units[unit])
}
