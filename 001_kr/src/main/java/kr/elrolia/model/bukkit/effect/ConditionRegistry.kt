package kr.elrolia.model.bukkit.effect

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.Keyed
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World
import org.bukkit.WorldType
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/**
 * The registry of named effect conditions.
 *
 * Each name maps to a [ConditionProvider] that turns an argument string into a
 * [Condition], or into null when the argument is missing or unusable.
 *
 * Conditions take keyed named arguments (see [ConditionArgs]), so a pack can write
 * `has{i=diamond a=2}` or `has{item=diamond amount=2}`.
 *
 * Names are matched case-insensitively.
 */
object ConditionRegistry {

    /**
     * Keys are always lowercase; register, get and has all lowercase the name.
     */
    private val custom = ConcurrentHashMap<String, ConditionProvider>()

    init {
        // The argument is ignored; these conditions take no options.
        register(listOf("isday", "day")) { _ ->
            Condition { ctx, t -> world(ctx, t).isDayTime }
        }
        register(listOf("isnight", "night")) { _ ->
            Condition { ctx, t -> !world(ctx, t).isDayTime }
        }
        register(listOf("raining", "israining")) { _ ->
            Condition { ctx, t -> world(ctx, t).hasStorm() }
        }
        register(listOf("thundering", "isthundering")) { _ ->
            Condition { ctx, t -> world(ctx, t).isThundering }
        }
        register(listOf("sneaking", "issneaking")) { _ ->
            Condition { _, t -> t is Player && t.isSneaking }
        }

        // -- place / biome / weather / terrain ----------------------------------------
        // These read a *location*: the subject's position when one is present, otherwise
        // the context's location. They resolve to keyed strings so pack code can match
        // one of several values at once.
        registerPlaceConditions()

        // -- entity inspection --------------------------------------------------------
        register(listOf("hasitem", "has")) { arg ->
            val a = ConditionArgs(arg)
            // An unknown or missing material makes the provider return null, so the condition is
            // rejected.
            val material = a.string("item", "i", "type", "material")?.let { Material.matchMaterial(it) }
                ?: return@register null
            // With no amount given, one matching item is enough.
            val amount = a.int("amount", "a", "n") ?: 1
            // Non-player subjects and a null subject are always false.
            Condition { _, t -> (t as? Player)?.inventory?.containsAtLeast(ItemStack(material), amount) == true }
        }
        register(listOf("holding")) { arg ->
            val a = ConditionArgs(arg)
            val material = a.string("item", "i", "type", "material")?.let { Material.matchMaterial(it) }
                ?: return@register null
            Condition { _, t -> (t as? Player)?.inventory?.itemInMainHand?.type == material }
        }
        register(listOf("haspermission", "hasperm", "permission")) { arg ->
            val perm = ConditionArgs(arg).string("perm", "permission", "p", "node")
                ?: return@register null
            // Non-player subjects and a null subject are always false.
            Condition { _, t -> (t as? Player)?.hasPermission(perm) == true }
        }

        // -- crowd awareness: how many players / mobs surround the action -------------
        registerMovementAndCrowdConditions()
    }

    /**
     * Movement and crowd predicates. The radius conditions count nearby entities within
     * `r` of the subject's location and compare the count with the `a=` matcher.
     */
    private fun registerMovementAndCrowdConditions() {
        // True when the subject (or the context's mob) moves horizontally faster than `speed`.
        register(listOf("moving", "ismoving")) { arg ->
            val a = ConditionArgs(arg)
            val speed = a.double("speed", "amount", "a", "s") ?: 0.02
            Condition { ctx, t ->
                val target = t ?: ctx.mobOrNull
                if (target == null) false
                else {
                    val v = target.velocity
                    // Only horizontal speed counts, so falling or jumping alone never makes this
                    // true. Example: velocity (0.03, -0.5, 0.04) gives 0.05, which is above the
                    // 0.02 default.
                    kotlin.math.hypot(v.x, v.z) > speed
                }
            }
        }

        // n players within r. Tunable with `a=`.
        register(listOf("playersinradius", "pir", "playerinradius")) { arg ->
            val a = ConditionArgs(arg)
            // The radius is required; without it the condition is rejected.
            val r = a.double("r", "radius") ?: return@register null
            val amount = amountMatcher(a.named("a", "amount", "n"))
            Condition { ctx, t -> amount(nearby(at(ctx, t), r).count { it is Player }) }
        }

        // n mobs within r.
        // Optional `t=` narrows to the given mob ids or entity types; default: all living non-players.
        register(listOf("mobsinradius", "mir", "mobinradius", "entitiesinradius", "eir")) { arg ->
            val a = ConditionArgs(arg)
            // The radius is required; without it the condition is rejected.
            val r = a.double("r", "radius") ?: return@register null
            val amount = amountMatcher(a.named("a", "amount", "n"))
            // Absent means any living non-player. A value made only of commas gives an empty set,
            // which matches no mob.
            val types = a.named("types", "type", "t", "m", "mobs")
                ?.split(',')?.map { it.trim().lowercase() }?.filter { it.isNotEmpty() }?.toSet()
            Condition { ctx, t ->
                amount(
                    nearby(at(ctx, t), r).count { e ->
                        e !is Player && e is org.bukkit.entity.LivingEntity && (types == null || EffectEngine.mobId(e)?.lowercase() in types || e.type.name.lowercase() in types)
                    }
                )
            }
        }
    }

    /** Entities within a cube of [r] blocks around [loc]. */
    private fun nearby(loc: Location, r: Double): Collection<Entity> =
        loc.world.getNearbyEntities(loc, r, r, r)

    /**
     * Spatial and environmental predicates. Each family reads a keyed value off the
     * appropriate [Location] ([at]) or [World] ([world]) and exposes it through
     * [anyOf], which builds an "is any of the listed values present?" check.
     */
    private fun registerPlaceConditions() {
        // -- biome --------------------------------------------------------------------
        // Value is the namespaced key, e.g. `minecraft:plains`.
        register(listOf("isbiome", "biome")) { arg ->
            anyOf(arg) { ctx, t -> keyOf(at(ctx, t).block.biome) }
        }

        // -- world --------------------------------------------------------------------
        register(listOf("isworld", "world")) { arg ->
            anyOf(arg) { ctx, t -> world(ctx, t).name.lowercase() }
        }

        // -- blocks -------------------------------------------------------------------
        // `isblock` looks at the block the location is *in*; `isblockbelow` looks at the
        // block directly *under* it (one block down). Values are materials, e.g.
        // `grass_block`, or full keys, e.g. `minecraft:grass_block`.
        register(listOf("isblock", "block")) { arg ->
            anyOf(arg) { ctx, t -> keyOf(at(ctx, t).block.type) }
        }
        register(listOf("isblockbelow", "blockbelow", "ison", "onblock")) { arg ->
            anyOf(arg) { ctx, t -> keyOf(below(at(ctx, t)).block.type) }
        }

        // -- weather & time -----------------------------------------------------------
        // Weather returns "clear", "rain", or "thunder". Time returns "dawn", "dusk",
        // "night" or "day".
        register(listOf("isweather", "weather")) { arg ->
            anyOf(arg) { ctx, t ->
                val w = world(ctx, t)
                // Thunder is tested before storm, so a thundering world reports "thunder" rather
                // than "rain".
                when {
                    w.isThundering -> "thunder"
                    w.hasStorm() -> "rain"
                    else -> "clear"
                }
            }
        }
        register(listOf("istime", "timeofday")) { arg ->
            anyOf(arg) { ctx, t ->
                val time = world(ctx, t).time
                // The first matching branch wins, so tick 13000 is "dusk", not "night"; 1001 to
                // 11999 falls through to "day" (e.g. 6000 -> "day").
                when {
                    time in 0..1000 -> "dawn"
                    time in 12000..13000 -> "dusk"
                    time in 13000 until 24000 -> "night"
                    else -> "day"
                }
            }
        }

        // -- world type ---------------------------------------------------------------
        register(listOf("isworldtype", "worldtype")) { arg ->
            anyOf(arg) { ctx, t -> world(ctx, t).worldType?.name?.lowercase() ?: "normal" }
        }
        // A null world type never equals FLAT, so this is false then, while isworldtype reports
        // "normal".
        register(listOf("isflat", "flatworld")) { _ ->
            Condition { ctx, t -> world(ctx, t).worldType == WorldType.FLAT }
        }

        // -- standing on something ----------------------------------------------------
        // True when the block under the location is solid.
        register(listOf("isground", "onground")) { _ ->
            Condition { ctx, t -> below(at(ctx, t)).block.type.isSolid }
        }
        // Feet block is passable AND the block above it is passable too.
        register(listOf("isspawnable", "spawnable")) { _ ->
            Condition { ctx, t ->
                val l = at(ctx, t)
                val feet = l.block
                // clone() keeps add() from moving l itself, because Location.add changes the
                // receiver.
                feet.isPassable && l.clone().add(0.0, 1.0, 0.0).block.isPassable
            }
        }
    }

    // -- location resolution ---------------------------------------------------------

    /** The location to interrogate: the subject's position, else the context's location. */
    private fun at(ctx: EffectContext, subject: Entity?): Location =
        subject?.location ?: ctx.location

    /**
     * The world is taken from the resolved location, so it follows the subject when one is
     * present.
     */
    private fun world(ctx: EffectContext, subject: Entity?): World =
        at(ctx, subject).world

    /** The location one block below [loc]. */
    private fun below(loc: Location): Location =
        loc.clone().subtract(0.0, 1.0, 0.0)

    /**
     * Normalizes a [Keyed] (biome, material & friends) to its lowercase namespaced key,
     * or any other value to its lowercase string form.
     */
    private fun keyOf(value: Any): String =
        if (value is Keyed) {
            // Lowercased "namespace:key" form, e.g. "minecraft:plains", which anyOf splits on the
            // last colon.
            value.key.toString().lowercase()
        } else value.toString().lowercase()

    /**
     * Builds a predicate that is true when the resolved value is contained in the
     * comma-separated value list in `is=` / `value=` / `name=` / `type=`. Tokens without a
     * namespace are matched against the resolved value's bare name so `cow` matches
     * `minecraft:cow`; fully qualified `ns:key` tokens only match a fully qualified
     * value.
     */
    private fun anyOf(arg: String?, read: (EffectContext, Entity?) -> String): Condition? {
        val a = ConditionArgs(arg)
        val raw = a.string("is", "value", "name", "type") ?: return null
        // Empty tokens are dropped, so "a,,b" gives {a, b}.
        val wanted = raw.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toHashSet()
        // A list made only of commas or blanks leaves the condition unusable.
        if (wanted.isEmpty()) return null
        // Tokens are split once at build time so each check does two set lookups.
        val qualified = wanted.filter { ':' in it }.toHashSet()
        val bare = wanted.filter { ':' !in it }.toHashSet()
        return Condition { ctx, t ->
            val actual = read(ctx, t)
            when {
                // Qualified tokens match only a value with the same namespace and key.
                actual in qualified -> true
                // Bare tokens are compared with the text after the last colon, so "plains" matches
                // "minecraft:plains". A value with no colon, such as a world name, is compared
                // whole.
                actual.substringAfterLast(':') in bare -> true
                else -> false
            }
        }
    }

    /** Registers [provider] under every given name. */
    fun register(names: Collection<String>, provider: ConditionProvider) {
        // Keys are stored lowercase, and a later registration under the same name replaces the
        // earlier one.
        for (n in names) custom[n.lowercase()] = provider
    }

    /**
     * Lookup lowercases too, so "IsDay" finds "isday".
     */
    operator fun get(name: String): ConditionProvider? = custom[name.lowercase()]

    fun has(name: String): Boolean = custom.containsKey(name.lowercase())

    fun names(): Set<String> = custom.keys.toSortedSet()
}
