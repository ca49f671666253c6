package kr.elrolia.model.bukkit.effect

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor

import kr.elrolia.model.bukkit.mob.MobLevels

import org.bukkit.Location
import org.bukkit.entity.Entity

/**
 * Expands `<...>` tokens in any string that flows through the effect system.
 *
 * The optional [subject] is the current mech target, so the *same* string (e.g. a message)
 * expands differently per recipient: `<target.name>` / `<target.uuid>` / `<target.level>` resolve
 * against whoever the current target is.
 *
 * Built-in tokens (case-insensitive): `<target.name>`, `<target.uuid>`, `<target.level>` (of
 * [subject]), `<player.name>`, `<level>`/`<caster.level>`, `<caster.name>`, `<var.ID>`,
 * `<scope.var.ID>`. Add more via [register].
 */
object Placeholders {

    /**
     * The body excludes angle brackets, so in `<a<b>` only `<b>` is a token, and `<>` stays
     * literal.
     */
    private val TOKEN = Regex("<([^<>]+)>")
    private val custom = ConcurrentHashMap<String, PlaceholderResolver>()

    /**
     * Expand placeholders in [raw]. Tokens that resolve to nothing expand to an empty string.
     */
    fun apply(raw: String, ctx: EffectContext, subject: Entity?): String {
        if (!raw.contains('<')) return raw // fast-path: nothing to do
        return TOKEN.replace(raw) { m -> resolve(m.groupValues[1], ctx, subject) ?: "" }
    }

    /**
     * Register a resolver for `<prefix>` / `<prefix.args>` tokens. Overwrites an existing resolver
     * of the same (case-insensitive) prefix.
     */
    fun register(prefix: String, resolver: PlaceholderResolver) {
        custom[prefix.lowercase()] = resolver
    }

    /** Resolve the inner token text (between `<` and `>`), or null if it isn't one we know. */
    private fun resolve(body: String, ctx: EffectContext, subject: Entity?): String? {
        // Exact built-in bodies are checked before registered resolvers, so those tokens can't be
        // overridden; other `target.*` bodies still reach a `target` resolver.
        when (body.lowercase()) {
            "target.name" -> return subject?.name
            "target.uuid" -> return subject?.uniqueId?.toString()
            "target.level" -> return subject?.let { MobLevels.of(it).toString() }
            "player.name" -> return subject?.name
            "level", "caster.level" -> return ctx.mobOrNull?.let { MobLevels.of(it).toString() }
            "caster.name" -> return ctx.mobOrNull?.name
        }
        // <var.ID> / <x.var.ID>: bare `var.…` means the caster's variable (self-scope)
        VAR.matchEntire("<$body>")?.let {
            val scope = it.groupValues[1].ifEmpty { "caster" }
            val v = VariableStore.get(VariableRef.parse("$scope.${it.groupValues[2]}"), ctx, subject)
            // A matched variable token never reaches a registered resolver; no value expands to
            // empty.
            return v?.let(::format) ?: ""
        }
        // generic `prefix.args` → registered resolver for that prefix
        val dot = body.indexOf('.')
        // Only the first dot splits: `a.b.c` gives prefix `a` and args `b.c`.
        val prefix = if (dot >= 0) body.substring(0, dot) else body
        val args = if (dot >= 0) body.substring(dot + 1) else null
        // An unregistered prefix yields null, which expands to an empty string.
        return custom[prefix.lowercase()]?.resolve(args, ctx, subject)
    }

    // optional scope before `var.`; a bare `var.ID` is the self-scope
    private val VAR = Regex("<(?:([a-zA-Z]+)\\.)?var\\.([a-zA-Z0-9_]+)>")

    /**
     * Whole doubles drop the fraction (3.0 gives "3", 2.5 stays "2.5"); a Location prints floored
     * block coordinates.
     */
    private fun format(v: Any): String = when (v) {
        is Double -> if (v.isFinite() && v == floor(v)) v.toLong().toString() else v.toString()
        is Location -> "${v.blockX},${v.blockY},${v.blockZ}"
        else -> v.toString()
    }
}
