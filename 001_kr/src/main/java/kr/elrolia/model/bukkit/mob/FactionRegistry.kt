package kr.elrolia.model.bukkit.mob

import kr.elrolia.model.bukkit.effect.EffectEngine
import org.bukkit.entity.Entity
import org.bukkit.entity.Player

/**
 * The parsed, flattened faction-relations graph.
 *
 * Relations live in one volatile snapshot map keyed `"$from\u0000$to"`, replaced as a whole by
 * [replaceAll], so [relation] is a single volatile read plus a map lookup.
 *
 * Relations are **directional** and default conservatively:
 * - two identical factions are [FactionRelation.ALLY] without being declared,
 * - any other pair with no declared relation is [FactionRelation.NEUTRAL].
 */
object FactionRegistry {
    /** The built-in faction of players. */
    const val PLAYERS = "players"

    /**
     * The separator keeps pairs such as ("ab", "c") and ("a", "bc") on different keys, and lets
     * known() split a key back into its two names.
     */
    private const val SEPARATOR = "\u0000"

    /**
     * Readers on any thread see either the old map or the complete new one; the published map is
     * never changed afterwards.
     */
    @Volatile
    private var relations: Map<String, FactionRelation> = emptyMap()

    /**
     * Replaces every relation with [entries].
     *
     * @param entries `from faction → (to faction → relation)`. Only the declared directions are stored.
     */
    fun replaceAll(entries: Map<String, Map<String, FactionRelation>>) {
        // Built in a fresh map and published once, so relation() never sees a half-filled table.
        // Keys are lowercased, so entries differing only in case collapse and the last one
        // iterated wins.
        val flat = HashMap<String, FactionRelation>()
        for ((faction, others) in entries) {
            for ((other, relation) in others) {
                flat[key(faction, other)] = relation
            }
        }
        relations = flat
    }

    /**
     * Every faction that appears in at least one declared relation, sorted. [PLAYERS] surfaces here
     * only if a declaration involves it.
     */
    fun known(): Set<String> = relations.keys
        .flatMapTo(sortedSetOf()) { k ->
            k.split(SEPARATOR, limit = 2)
        }

    /**
     * The relation from [faction] to [other]. Same-name factions are [FactionRelation.ALLY]; everything
     * else without a declaration is [FactionRelation.NEUTRAL].
     */
    fun relation(faction: String?, other: String?): FactionRelation {
        // An entity with no faction is neutral to everything, including another entity with no
        // faction.
        if (faction == null || other == null) return FactionRelation.NEUTRAL
        val from = faction.lowercase()
        val to = other.lowercase()
        // A declared relation is checked before the same-name default, so a faction can be
        // declared ENEMY of itself.
        relations[key(from, to)]?.let { return it }
        return if (from == to) FactionRelation.ALLY else FactionRelation.NEUTRAL
    }

    /**
     * The faction [entity] belongs to.
     *
     * A runtime [FactionOverrides] claim always wins. Otherwise players are [PLAYERS], and an
     * engine-spawned mob resolves to its definition's [MobDefinition.faction]. Anything else belongs
     * to no faction.
     */
    fun of(entity: Entity): String? = FactionOverrides.get(entity) ?: when {
        entity is Player -> PLAYERS
        else -> EffectEngine.mobId(entity)?.let { id -> MobRegistry.get(id)?.faction }
    }

    /** The relation from [entity]'s faction to [other]'s faction. */
    fun relationBetween(entity: Entity, other: Entity): FactionRelation = relation(of(entity), of(other))

    /** Whether [entity] should treat [other] as an ally. */
    fun isAlly(entity: Entity, other: Entity): Boolean = relationBetween(entity, other) == FactionRelation.ALLY

    private fun key(faction: String, other: String): String = "${faction.lowercase()}$SEPARATOR${other.lowercase()}"
}
