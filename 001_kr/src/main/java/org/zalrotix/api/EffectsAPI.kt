package org.zalrotix.api

import kr.elrolia.model.bukkit.effect.ConditionProvider
import kr.elrolia.model.bukkit.effect.ConditionRegistry
import kr.elrolia.model.bukkit.effect.EffectContext
import kr.elrolia.model.bukkit.effect.EffectParser
import kr.elrolia.model.bukkit.effect.EffectRegistry
import kr.elrolia.model.bukkit.effect.EffectRunner
import kr.elrolia.model.bukkit.effect.MechanicFactory
import kr.elrolia.model.bukkit.effect.MechanicProvider
import kr.elrolia.model.bukkit.effect.ParsedLine
import kr.elrolia.model.bukkit.effect.PlaceholderResolver
import kr.elrolia.model.bukkit.effect.Placeholders
import kr.elrolia.model.bukkit.effect.TargeterProvider
import kr.elrolia.model.bukkit.effect.Targeters
import kr.elrolia.model.bukkit.effect.TriggerRegistry

import org.bukkit.entity.Entity

/**
 * Public facade for extending and running effect mechanics.
 *
 * Backed by [MechanicFactory], [Targeters], [TriggerRegistry], [ConditionRegistry],
 * [Placeholders], [EffectRegistry], [EffectParser], and [EffectRunner].
 *
 * ## Usage
 *
 * ```kotlin
 * EffectsAPI.run("effects.bomb", caster, target)
 * ```
 */
object EffectsAPI {

    // ======================================================================
    // Registration
    // ======================================================================

    /** Register a mechanic under a single name. */
    fun registerMechanic(name: String, provider: MechanicProvider) =
        registerMechanic(listOf(name), provider)

    /** Register a mechanic under multiple names (aliases). */
    fun registerMechanic(names: Collection<String>, provider: MechanicProvider) {
        MechanicFactory.register(names, provider)
        // Called after the register step so the queued reparse sees the new names, letting configs
        // that use them parse. Repeated registrations share one pending reparse.
        NMEntitiesAPI.scheduleConfigReparse()
    }

    /** Register a targeter under a single name. */
    fun registerTargeter(name: String, provider: TargeterProvider) =
        registerTargeter(listOf(name), provider)

    /** Register a targeter under multiple names (aliases). */
    fun registerTargeter(names: Collection<String>, provider: TargeterProvider) {
        Targeters.register(names, provider)
        // Same reparse rule as mechanics, so configs naming this targeter are parsed again.
        NMEntitiesAPI.scheduleConfigReparse()
    }

    /** Register a trigger under a canonical name with optional aliases. */
    @JvmOverloads
    fun registerTrigger(canonical: String, aliases: Collection<String> = emptyList()) {
        TriggerRegistry.register(canonical, aliases)
        // Same reparse rule, so configs using the new trigger or its aliases parse again.
        NMEntitiesAPI.scheduleConfigReparse()
    }

    /** Register a condition under a single name. */
    fun registerCondition(name: String, provider: ConditionProvider) =
        registerCondition(listOf(name), provider)

    /** Register a condition under multiple names (aliases). */
    fun registerCondition(names: Collection<String>, provider: ConditionProvider) {
        ConditionRegistry.register(names, provider)
        // Same reparse rule, so configs naming this condition parse again.
        NMEntitiesAPI.scheduleConfigReparse()
    }

    /** Register a placeholder resolver under [prefix]. */
    fun registerPlaceholder(prefix: String, resolver: PlaceholderResolver) {
        // Unlike the other registrations, this does not schedule a config reparse.
        Placeholders.register(prefix, resolver)
    }

    // ======================================================================
    // Running
    // ======================================================================

    /** All registered effect ids. */
    fun ids(): Set<String> = EffectRegistry.ids()

    /** Parse a single effect line string, or `null` when it cannot be parsed. */
    fun parse(line: String): ParsedLine? = EffectParser.parse(line)

    /**
     * Run the effect registered under [effectId] with [caster] and optional [target].
     * Returns `true` if the effect was found and executed, `false` if the id is unknown.
     */
    @JvmOverloads
    fun run(effectId: String, caster: Entity, target: Entity? = null): Boolean {
        val ctx = EffectContext(caster, target)
        // The context is passed to resolve, so the lines may depend on caster and target. Null
        // means the id is unknown, and nothing runs.
        val lines = EffectRegistry.resolve(effectId, ctx) ?: return false
        EffectRunner.run(ctx, lines, null)
        // True only means the id resolved and the lines were handed to the runner, not that any
        // mechanic succeeded.
        return true
    }

    /**
     * Run pre-parsed [lines] directly (no effect-id lookup).
     */
    @JvmOverloads
    fun run(lines: List<ParsedLine>, caster: Entity, target: Entity? = null) {
        // No lookup happens here, so there is no false result. The context is built the same way
        // as for a run by id.
        EffectRunner.run(EffectContext(caster, target), lines, null)
    }
}
