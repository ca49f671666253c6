package kr.elrolia.model.bukkit.effect

import java.util.concurrent.ConcurrentHashMap
import kr.elrolia.model.bukkit.mob.ThreatTracker
import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Mob
import org.bukkit.entity.Player

/**
 * The targeter table: `@name` (case-insensitive) to its [TargeterProvider], with a usage line
 * for the parser's hint. Built in: `@self`, `@trigger` (the entity that fired the line),
 * `@target` (the caster's current target), `@threattable` (everyone on the caster's threat
 * table, most threat first) and `@playersinradius` / `@mobsinradius` / `@entitiesinradius`
 * `{r=N}` around the context's location, the caster excluded.
 */
object Targeters {
    /** The caster itself; a line without a targeter and without inherited targets falls back to it. */
    val SELF = Targeter { listOfNotNull(it.mobOrNull) }

    private val providers = ConcurrentHashMap<String, TargeterProvider>()
    private val usages = ConcurrentHashMap<String, String>()

    init {
        entry("self,caster,mob", "@self") { SELF }
        entry("trigger", "@trigger") { Targeter { listOfNotNull(it.trigger) } }
        entry("target", "@target") { Targeter { listOfNotNull((it.mobOrNull as? Mob)?.target) } }
        entry("threattable,threat", "@threattable") {
            Targeter { ctx -> ctx.mobOrNull?.let { ThreatTracker.tableOrNull(it) }?.ranked()?.map { it.first }.orEmpty() }
        }
        entry("playersinradius,pir", "@playersinradius{r=10}") { radius(it) { e -> e is Player } }
        entry("mobsinradius,mir", "@mobsinradius{r=10}") { radius(it) { e -> e is LivingEntity && e !is Player } }
        entry("entitiesinradius,eir", "@entitiesinradius{r=10}") { radius(it) { e -> e is LivingEntity } }
    }

    private fun entry(names: String, usage: String, provider: TargeterProvider) {
        val all = names.split(',')
        register(all, provider)
        all.forEach { usages[it] = usage }
    }

    /** Living entities passing [test] within `r` of the context's location, the caster excluded. */
    private fun radius(arg: String?, test: (Entity) -> Boolean): Targeter? {
        val r = ConditionArgs(arg).double("r", "radius") ?: return null
        return Targeter { ctx ->
            ctx.location.world.getNearbyEntities(ctx.location, r, r, r).filter { it != ctx.mobOrNull && test(it) }
        }
    }

    /** Registers [provider] under every name (lowercased); a later registration replaces an earlier one. */
    fun register(names: Collection<String>, provider: TargeterProvider) {
        for (n in names) providers[n.lowercase()] = provider
    }

    /** The targeter for a spec after the `@` (`self`, `pir{r=5}`), or null when unknown or rejected. */
    fun parse(spec: String): Targeter? {
        val brace = spec.indexOf('{')
        if (brace >= 0 && !spec.endsWith("}")) return null
        val name = (if (brace < 0) spec else spec.substring(0, brace)).lowercase()
        val arg = if (brace < 0) null else spec.substring(brace + 1, spec.length - 1)
        return runCatching { providers[name]?.create(arg) }.getOrNull()
    }

    /** Why [parse] refused [spec], and a hint: the closest name or the usage line. */
    fun problem(spec: String): Pair<String, String?> {
        val name = spec.substringBefore('{').lowercase()
        if (!providers.containsKey(name)) {
            return "unknown targeter '@$name'" to (Suggest.didYouMean(name, providers.keys)?.let { "did you mean '@$it'?" }
                ?: "known targeters: ${providers.keys.sorted().joinToString { "@$it" }}")
        }
        return "targeter '@$name' rejected its arguments" to usages[name]?.let { "usage: $it" }
    }
}
