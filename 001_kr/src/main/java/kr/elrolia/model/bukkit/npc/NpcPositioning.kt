package kr.elrolia.model.bukkit.npc

/**
 * Where a placement's NPC stands, declared per [Placement].
 *
 * - [STATIC]: stays at its home cell.
 * - [DYNAMIC]: may move around.
 */
enum class NpcPositioning {
    /**
     * Declaration order fixes the order of entries, which of() searches.
     */
    STATIC, DYNAMIC;

    /** Stable lower-case id of this positioning. */
    val key: String get() = name.lowercase()

    /**
     * of() returns null instead of throwing as valueOf does, so callers pick their own fallback.
     */
    companion object {
        /** Case-insensitive lookup by name; null when unknown. */
        fun of(name: String?): NpcPositioning? = entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
