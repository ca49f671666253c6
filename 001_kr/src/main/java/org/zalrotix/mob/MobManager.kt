package org.zalrotix.mob

import kr.elrolia.model.bukkit.diagnostic.ConfigDiagnostics
import org.bukkit.configuration.ConfigurationSection

/** A numeric option, or `null` after warning for a value it can't read. */
internal fun ConfigurationSection.doubleOrNull(
    path: String,
    diagnostics: ConfigDiagnostics.Session,
    fileName: String,
    where: String,
): Double? {
    val raw = this[path] ?: return null
    // YAML numbers arrive as Number. Quoted text such as " 20 " is trimmed and parsed. A missing
    // path returns null without a warning.
    return (raw as? Number)?.toDouble()
        ?: raw.toString().trim().toDoubleOrNull()
        ?: run {
            diagnostics.warn(
                fileName,
                "$where -> $path",
                "'$raw' isn't a number - ignored, the vanilla default is used instead",
                "write a plain number, e.g. '$path: 20'",
            )
            null
        }
}

/** A boolean option, or `null` after warning for a value it can't read. */
internal fun ConfigurationSection.boolOrNull(
    path: String,
    diagnostics: ConfigDiagnostics.Session,
    fileName: String,
    where: String,
): Boolean? {
    val raw = this[path] ?: return null
    // Text values yes/no/on/off and true/false are accepted in any case. A missing path returns
    // null silently.
    return (raw as? Boolean)
        ?: when (raw.toString().trim().lowercase()) {
            "true", "yes", "on" -> true

            "false", "no", "off" -> false

            else -> null
        }
        ?: run {
            diagnostics.warn(
                fileName,
                "$where -> $path",
                "'$raw' isn't a yes/no value - ignored, the vanilla default is used instead",
                "write true or false, e.g. '$path: true'",
            )
            null
        }
}
