package kr.elrolia.model.bukkit.dialog

/**
 * All parsed [DialogDefinition]s by id, replaced as a whole on every
 * [replaceAll]. Safe to read from any thread.
 */
object DialogRegistry {
    @Volatile private var dialogs: Map<String, DialogDefinition> = emptyMap()

    fun replaceAll(entries: Map<String, DialogDefinition>) {
        // Copied so later changes to the caller's map never reach readers, who see either the old
        // map or the new one whole.
        dialogs = LinkedHashMap(entries)
    }

    operator fun get(id: String): DialogDefinition? = dialogs[id]

    /**
     * Views of the map current at call time; a later replaceAll leaves them unchanged.
     */
    fun ids(): Set<String> = dialogs.keys
    fun all(): Collection<DialogDefinition> = dialogs.values
}
