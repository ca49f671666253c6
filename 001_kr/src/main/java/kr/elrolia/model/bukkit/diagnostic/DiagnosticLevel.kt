package kr.elrolia.model.bukkit.diagnostic

/** How serious a [Diagnostic] is. */
public enum class DiagnosticLevel {
    /** The entry could not be used as written. */
    ERROR,

    /** The entry was used, with a default or a guess in place of what was written. */
    WARN,
}
