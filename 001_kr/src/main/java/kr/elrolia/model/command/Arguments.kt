package kr.elrolia.model.command

import kr.elrolia.model.api.BetterModel
import kr.elrolia.model.shaded.org.incendo.cloud.context.CommandContext

/** The value of the required argument [name]. */
fun CommandContext<*>.string(name: String): String = get(name)

/** The value of the optional argument [name], or null when it was not given. */
fun <T : Any> CommandContext<*>.nullable(name: String): T? = optional<T>(name).orElse(null)

/** The value of the optional argument [name], or [default] when it was not given. */
fun <T : Any> CommandContext<*>.nullable(name: String, default: T): T = optional<T>(name).orElse(default)

/** [block] applied to the string argument [name] when it was given (e.g. while suggesting a later one), else null. */
inline fun <R> nullableString(context: CommandContext<*>, name: String, block: (String) -> R?): R? =
    context.optional<String>(name).orElse(null)?.let(block)

/** The limb model named by the argument [name]; [orElse] gets the name when no such limb is loaded. */
inline fun CommandContext<*>.limb(name: String, orElse: (String) -> Nothing) =
    string(name).let { BetterModel.limbOrNull(it) ?: orElse(it) }
