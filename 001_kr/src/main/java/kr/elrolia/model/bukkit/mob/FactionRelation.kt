package kr.elrolia.model.bukkit.mob

/**
 * How one [faction](MobDefinition.faction) regards another (parsed into [FactionRegistry]).
 *
 * Relations are directional: `zombies → villagers` and `villagers → zombies` are stored separately.
 *
 * Same-name factions are always [ALLY]: a faction does not fight itself by default.
 */
enum class FactionRelation {
    /** Allied. */
    ALLY,

    /** No relation. */
    NEUTRAL,

    /** Hostile. */
    ENEMY;

    /**
     * lowercase() is locale-invariant, so "ALLY" parses the same on any server locale. Unknown
     * words give null rather than falling back to NEUTRAL.
     */
    companion object {
        /**
         * Parses a relation keyword, case-insensitively, with friendly aliases.
         *
         * @return the relation, or `null` if [name] is not a relation keyword.
         */
        fun parse(name: String): FactionRelation? = when (name.lowercase()) {
            "ally", "allies", "friend", "friendly" -> ALLY
            "neutral" -> NEUTRAL
            "enemy", "enemies", "hostile" -> ENEMY
            else -> null
        }
    }
}
