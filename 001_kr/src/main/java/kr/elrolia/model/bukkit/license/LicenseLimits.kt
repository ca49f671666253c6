package kr.elrolia.model.bukkit.license

import java.util.concurrent.ConcurrentHashMap

/**
 * The licence's resource gate. While unlicensed the plugin runs as the **FREE** build: it
 * allows at most [FREE_MOBS] entities, [FREE_NPCS] NPCs and [FREE_EFFECT_LINES] effect-model
 * lines. A valid licence lifts those caps.
 */
public object LicenseLimits {
    /** Free-version cap on live models. */
    public const val FREE_MOBS: Int = 12

    /** Free-version cap on loaded NPCs. */
    public const val FREE_NPCS: Int = 3

    /** Free-version cap on total loaded effect-model lines. */
    public const val FREE_EFFECT_LINES: Int = 40

    @Volatile private var licensedState: Boolean = false

    /**
     * The activation hook used when a key is supplied; `null` until a validator registers itself.
     */
    @Volatile
    public var activator: LicenseActivator? = null

    /** Whether a valid licence unlocked the full build. */
    public fun isLicensed(): Boolean = licensedState

    /** Updates the licensed state; called after a key is validated. */
    public fun licensed(value: Boolean) {
        // Setting false again does not restore refusals cleared here.
        licensedState = value
        // Unlocked: refusals from the FREE run no longer apply.
        if (value) refusals.clear()
    }

    /** Currently allowed mob spawns. */
    public val mobLimit: Int get() = if (licensedState) Int.MAX_VALUE else FREE_MOBS

    /** Currently allowed NPC loads. */
    public val npcLimit: Int get() = if (licensedState) Int.MAX_VALUE else FREE_NPCS

    /** Currently allowed total effect-model lines. */
    public val effectLineLimit: Int get() = if (licensedState) Int.MAX_VALUE else FREE_EFFECT_LINES

    @Volatile private var mobEffectLines: Int = 0

    /**
     * Records how many effect-model lines the currently spawned mobs use, so the NPC/effect side
     * spends only the **remaining** [effectLineLimit] budget.
     */
    public fun noteMobEffectLines(count: Int) {
        // Overwrites rather than adds, so count must be the total for all mobs now live, not a
        // delta.
        mobEffectLines = count
    }

    /**
     * Effect-model lines the NPC/effect side may still draw on the global free budget - the
     * free total minus what live mobs spend. Unlimited when licensed.
     */
    public fun globalEffectLineBudget(): Int =
        if (licensedState) Int.MAX_VALUE else (FREE_EFFECT_LINES - mobEffectLines).coerceAtLeast(0)

    /*
     * Refused lines recorded per category (mobs, NPCs, effects).
     */
    private val refusals = ConcurrentHashMap<String, List<String>>()

    /**
     * Records the lines [section] refused. An empty list clears the section.
     */
    public fun refused(section: String, lines: List<String>) {
        // Each call replaces the section's earlier list instead of appending to it.
        if (lines.isEmpty()) refusals.remove(section) else refusals[section] = lines
    }

    /** True while any refusal is recorded. */
    public fun anyRefused(): Boolean = refusals.isNotEmpty()

    /** Every recorded refusal line, ordered by category name. */
    public fun report(): List<String> = refusals.entries
        .sortedBy { it.key }
        .flatMap { it.value }

    /**
     * The notice lines: the FREE banner plus refusals while unlicensed, empty otherwise or when
     * nothing was refused.
     */
    public fun notice(): List<String> {
        // The banner shows only when something was actually refused, not merely while unlicensed.
        if (isLicensed() || refusals.isEmpty()) return emptyList()
        return listOf(
            "NMEntities is running the FREE version: up to $FREE_MOBS entities, $FREE_NPCS NPCs and $FREE_EFFECT_LINES effect lines."
        ) + report()
    }

    /** Clears every refusal and the recorded mob effect-line usage. */
    public fun clear() {
        // Leaves licensedState untouched; only per-run usage is reset.
        refusals.clear()
        mobEffectLines = 0
    }

    /**
     * A cap for an owner. [take] spends units and decides allow/refuse; refused names collect
     * in input order and [lines] renders the owner's entry for the refusal report.
     */
    public class Budget(
        private val limit: Int,
        private val what: String,
        private val headline: String? = null,
    ) {
        private var used = 0
        private val refused = mutableListOf<String>()

        /** Spends [cost] of the budget for [name]; false (no charge, name recorded) once exhausted. */
        public fun take(name: String, cost: Int = 1): Boolean {
            // A refused take charges nothing, so a later smaller cost can still fit: with limit 12
            // and 10 used, cost 3 is refused but cost 2 is then allowed.
            if (used + cost <= limit) {
                used += cost
                return true
            }
            refused += name
            return false
        }

        /** Units spent so far. */
        public val spent: Int get() = used

        /** The refusal entry: one headline, then one indented line per refused name. */
        public fun lines(): List<String> {
            if (refused.isEmpty()) return emptyList()
            // With limit 12 and what "entities", two refusals give "Free version limit reached: 12
            // entities. 2 not loaded - buy a license to load them."
            val head = headline ?: "Free version limit reached: $limit $what."
            return listOf("$head ${refused.size} not loaded - buy a license to load ${if (refused.size == 1) "it" else "them"}.") +
                refused.map { "  not loaded: $it" }
        }
    }
}
