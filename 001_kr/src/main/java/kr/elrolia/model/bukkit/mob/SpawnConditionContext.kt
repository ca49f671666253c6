package kr.elrolia.model.bukkit.mob

import org.bukkit.Location

/**
 * the evaluation context for a spawn at a single location — the candidate [location], the count of players nearby
 * and a lazily-computed count of mobs nearby (counted at most once).
 */
class SpawnConditionContext(
    /** the candidate spawn location. */
    val location: Location,
    /** players near the location. */
    val playersNearby: Int,
    private val mobCounter: () -> Int,
) {
    /**
     * null means not yet counted; a count of 0 is cached as 0, so mobCounter runs at most once per
     * context.
     */
    private var mobs: Int? = null

    /** mobs near the location — counted at most once. */
    val mobsNearby: Int
        get() = mobs ?: mobCounter().also { mobs = it }

    /** true if all [conditions] pass against this context. */
    fun testAll(conditions: List<SpawnCondition>) = conditions.all { it.test(this) }
}
