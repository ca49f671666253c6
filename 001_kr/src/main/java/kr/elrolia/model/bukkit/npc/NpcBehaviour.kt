package kr.elrolia.model.bukkit.npc

/**
 * AI given to a placed NPC. [usesRadius] tells whether the behaviour takes a [NpcDefinition.behaviourRadius]
 * parameter.
 */
enum class NpcBehaviour(val usesRadius: Boolean) {
    /** Stand still. */
    NONE(false),

    /** A bounded random walk inside the radius. */
    WANDERING(true),

    /** Chases a target within the radius. */
    CHASER(true),

    /** An NPC created from a player's skin. Radius unused. */
    PLAYERLIKE(false);

    /** Stable lower-case id of this behaviour. */
    val key: String get() = name.lowercase()

    /**
     * Bounds are in blocks; DEFAULT_RADIUS 8.0 and PLAYERLIKE_RADIUS 5.0 both fall inside
     * 1.0..64.0.
     */
    companion object {
        /** Default spawn radius (blocks). */
        const val DEFAULT_RADIUS = 8.0
        /** Spawn radius seeded into a new [PLAYERLIKE] NPC's placement. */
        const val PLAYERLIKE_RADIUS = 5.0
        // Smallest radius a behaviour that uses one may take.
        const val MIN_RADIUS = 1.0
        // Largest radius a behaviour that uses one may take.
        const val MAX_RADIUS = 64.0

        /** Case-insensitive lookup by name; null when unknown. */
        fun of(name: String?): NpcBehaviour? = entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
