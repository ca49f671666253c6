/*
 * Compiles one condition line into either an Ok predicate over a SpawnConditionContext or an Error
 * carrying a reason and a hint. parse matches the line against LINE, then tries the flag table,
 * the numeric table and the name table, in that order. Each table holds closures that read the
 * world, block or nearby counts only when the predicate runs, so one parsed result can be reused
 * across spawn attempts. A leading "!" inverts whichever predicate is built, and names() supplies
 * the candidates that Suggest uses for misspelled subjects.
 */
package kr.elrolia.model.bukkit.mob

import kr.elrolia.model.bukkit.effect.Suggest
import org.bukkit.Keyed

/**
 * Compiles one-line spawn conditions into predicates over a spawn location: a comparison
 * (`light <= 7`, `biome == desert, badlands`) or a bare flag (`night` / `!raining`).
 * An unknown subject names the nearest real one ("did you mean…?"), a bad shape spells out the form.
 */
internal object SpawnConditions {

    // optional negation, key, an optional operator, and the value (empty for a bare flag).
    private val LINE = Regex("""^\s*(!?)\s*([A-Za-z_][A-Za-z_0-9]*)\s*(>=|<=|==|!=|=|>|<)?\s*(.*?)\s*$""")

    /**
     * Boolean subjects. "spawnable" needs both the block and the one above it to be passable, and
     * "ground" needs a solid block one below.
     */
    private val FLAGS: Map<String, (SpawnConditionContext) -> Boolean> = mapOf(
        "day" to { it.location.world.isDayTime },
        "night" to { !it.location.world.isDayTime },
        "raining" to { it.location.world.hasStorm() },
        "thundering" to { it.location.world.isThundering },
        "clear" to { !it.location.world.hasStorm() && !it.location.world.isThundering },
        "spawnable" to { it.location.block.isPassable && it.location.clone().add(0.0, 1.0, 0.0).block.isPassable },
        "ground" to { it.location.clone().subtract(0.0, 1.0, 0.0).block.type.isSolid },
    )

    /**
     * Numeric subjects, read fresh on every evaluation. "random" and "chance" draw a new value in
     * [0,1) on each check, so "chance < 0.3" passes about 30% of checks. Moon phase is whole days
     * modulo 8: fullTime 50000 gives 50000/24000 = 2, so phase 2.
     */
    private val NUMBERS: Map<String, (SpawnConditionContext) -> Double> = mapOf(
        "y" to { it.location.y },
        "height" to { it.location.y },
        "light" to { it.location.block.lightLevel.toDouble() },
        "blocklight" to { it.location.block.lightFromBlocks.toDouble() },
        "skylight" to { it.location.block.lightFromSky.toDouble() },
        "time" to { it.location.world.time.toDouble() },
        "players" to { it.playersNearby.toDouble() },
        "mobs" to { it.mobsNearby.toDouble() },
        "moonphase" to { (it.location.world.fullTime / 24000L % 8L).toDouble() },
        "random" to { Math.random() },
        "chance" to { Math.random() },
        "distancefromspawn" to {
            // Distance is horizontal only and ignores y. An offset of dx 3, dz 4 gives 5.
            val spawn = it.location.world.spawnLocation
            kotlin.math.hypot(it.location.x - spawn.x, it.location.z - spawn.z)
        },
    )

    /**
     * Name subjects compared as lowercased strings. "blockbelow" and "onblock" read the same
     * block.
     */
    private val NAMES: Map<String, (SpawnConditionContext) -> String> = mapOf(
        "biome" to { keyOf(it.location.block.biome) },
        "world" to { it.location.world.name.lowercase() },
        "block" to { keyOf(it.location.block.type) },
        "blockbelow" to { keyOf(it.location.clone().subtract(0.0, 1.0, 0.0).block.type) },
        "onblock" to { keyOf(it.location.clone().subtract(0.0, 1.0, 0.0).block.type) },
    )

    /** Every subject it understands, for a "did you mean?" suggestion when one is misspelled. */
    fun names(): Set<String> = (FLAGS.keys + NUMBERS.keys + NAMES.keys).toSortedSet()

    fun parse(raw: String): SpawnConditionResult {
        val m = LINE.matchEntire(raw.trim())
            ?: return SpawnConditionResult.Error(
                "condition '$raw' isn't in the form 'key' or 'key <op> value'",
                "e.g. 'night', '!raining', 'light <= 7', 'biome == desert'"
            )
        val (neg, rawKey, rawOp, rawValue) = m.destructured
        val key = rawKey.lowercase()
        val negate = neg == "!"
        // "=" is turned into "==" so that the later checks only ever see "==".
        val op = rawOp.ifEmpty { null }?.let { if (it == "=") "==" else it }

        val flag = FLAGS[key]
        // A flag matches when the comparison is to true/false (either form); otherwise a bare word is a flag.
        if (flag != null && (op == null || rawValue.lowercase() in setOf("true", "false"))) {
            if (op != null && op != "==" && op != "!=") return badOperator(key, op)
            // Example: "!raining == false" gives equals("true") false; false == (op is "==") is
            // false; false != negate (true) is true. So on is true, and the condition passes while
            // it is raining.
            val on = if (op == null) !negate else (rawValue.equals("true", true) == (op == "==")) != negate
            return SpawnConditionResult.Ok { flag(it) == on }
        }

        if (op == null) {
            // With no operator, a numeric or name key gets a form example, and an unrecognised key
            // gets a suggestion or the full list.
            val reason = if (key !in NUMBERS && key !in NAMES) "unknown spawn condition '$key'"
                         else "condition '$key' needs a comparison"
            val hint = when {
                key in NUMBERS -> "e.g. '$key >= 1'"
                key in NAMES -> "e.g. '$key == desert'"
                else -> Suggest.didYouMean(key, names())?.let { "did you mean '$it'?" }
                    ?: "known conditions: ${names().joinToString()}"
            }
            return SpawnConditionResult.Error(reason, hint)
        }

        val number = NUMBERS[key]
        if (number != null) {
            val target = rawValue.toDoubleOrNull()
                ?: return SpawnConditionResult.Error(
                    "condition '$key' needs a number, but got '$rawValue'", "e.g. '$key $op 7'"
                )
            val cmp = comparator(op) ?: return badOperator(key, op)
            // Doubles are compared exactly for "==". Negation flips the result, so "!light <= 7"
            // passes only when light is above 7.
            return SpawnConditionResult.Ok { cmp(number(it), target) != negate }
        }

        val name = NAMES[key]
        if (name != null) {
            if (op != "==" && op != "!=") {
                return SpawnConditionResult.Error(
                    "condition '$key' can only be compared with '==' or '!=' (it's a name, not a number)",
                    "e.g. '$key == desert' or '$key != ocean'"
                )
            }
            if (rawValue.isEmpty()) {
                return SpawnConditionResult.Error("condition '$key' has nothing to compare against", "e.g. '$key == desert, badlands'")
            }
            // Example: "Desert, , minecraft:Badlands" becomes {desert, minecraft:badlands}. A
            // value made only of commas leaves the set empty.
            val values = rawValue.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
            // A qualified value ("minecraft:desert") matches the full key; a bare one matches the part after the namespace.
            val qualified = values.filterTo(HashSet()) { ':' in it }
            val bare = values.filterTo(HashSet()) { ':' !in it }
            val equals = op == "=="
            // Example: actual "minecraft:desert" against bare "desert" matches after the namespace
            // is dropped. With "!=" the match makes the condition false.
            return SpawnConditionResult.Ok {
                val actual = name(it)
                (actual in qualified || actual.substringAfterLast(':') in bare) == equals != negate
            }
        }

        // Reached only when the key has an operator but is in none of the three tables.
        return unknown(key)
    }

    /**
     * A hint passed in by the caller takes priority over the suggestion, which in turn takes
     * priority over the full list.
     */
    private fun unknown(key: String, hint: String? = null): SpawnConditionResult.Error =
        SpawnConditionResult.Error(
            "unknown spawn condition '$key'",
            hint ?: Suggest.didYouMean(key, names())?.let { "did you mean '$it'?" } ?: "known conditions: ${names().joinToString()}"
        )

    private fun badOperator(key: String, op: String): SpawnConditionResult.Error =
        SpawnConditionResult.Error("condition '$key' doesn't understand '$op'", "use one of: >= <= == != > <")

    /**
     * Maps each operator token to its numeric test; any other token gives null.
     */
    private fun comparator(op: String): ((Double, Double) -> Boolean)? = when (op) {
        ">=" -> { a, b -> a >= b }
        "<=" -> { a, b -> a <= b }
        ">" -> { a, b -> a > b }
        "<" -> { a, b -> a < b }
        "==" -> { a, b -> a == b }
        "!=" -> { a, b -> a != b }
        else -> null
    }

    // Keyed values (Biome, Material) render to their lowercased namespaced key, anything else to its lowercased string.
    private fun keyOf(value: Any): String = if (value is Keyed) value.key.toString().lowercase() else value.toString().lowercase()
}
