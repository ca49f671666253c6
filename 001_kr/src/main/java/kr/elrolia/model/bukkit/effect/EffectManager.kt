package kr.elrolia.model.bukkit.effect

import java.io.File
import kr.elrolia.model.api.bukkit.BetterModelBukkit
import kr.elrolia.model.api.event.PluginEndReloadEvent
import kr.elrolia.model.bukkit.diagnostic.ConfigDiagnostics
import kr.elrolia.model.bukkit.license.LicenseLimits
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin

/**
 * Owns `Effects/`: every `.yml` file in it, each top-level key one effect with the id
 * `<file>.<key>` (`effects.yml` → `effects.bomb`), into [EffectRegistry].
 *
 * An entry is a list of lines, or a section with `type` ([EffectTypes]; `spawn` entries are
 * natural spawn rules, read by their own loader), `lines`, an optional `condition` gating the
 * whole block and an optional `else`: the effect fired instead (a bare key means one in the same
 * file). A key written `<mob id>:<key>` is that mob's own `<file>.<key>`, run in its place when
 * that mob is the caster ([EffectRegistry.replaceLocal]). Problems go to the **Effects** section.
 * The free version loads effects, in file order, only while their lines fit what the mobs' lines
 * leave of [LicenseLimits.FREE_EFFECT_LINES].
 */
class EffectManager(
    private val plugin: Plugin,
) {
    val folder = File(plugin.dataFolder, FOLDER)

    /** Loads `Effects/` now and again after every reload. */
    fun register() {
        load()
        BetterModelBukkit.platform().eventBus().subscribe(plugin, PluginEndReloadEvent::class.java) {
            load()
        }
    }

    /** (Re)reads every file in `Effects/` and replaces the registry. */
    fun load() {
        val diagnostics = ConfigDiagnostics.open(SECTION, plugin.logger)
        // What the mobs' lines (noted by the mob loader) leave of the free budget.
        val left = LicenseLimits.globalEffectLineBudget()
        val budget = LicenseLimits.Budget(left, "effect lines", "Free version limit reached: ${LicenseLimits.FREE_EFFECT_LINES} effect lines (${LicenseLimits.FREE_EFFECT_LINES - left} used by mobs).")
        val effects = LinkedHashMap<String, EffectDefinition>()
        val local = LinkedHashMap<String, EffectDefinition>()
        val files = folder.listFiles().orEmpty().filter { it.isFile && it.extension in setOf("yml", "yaml") }.sortedBy { it.name }
        for (file in files) {
            val config = runCatching { YamlConfiguration().apply { load(file) } }.getOrNull()
            if (config == null) {
                diagnostics.error(file.name, null, "could not be read as YAML - no effects loaded from it", "check the file's indentation")
                continue
            }
            for (key in config.getKeys(false)) {
                val mob = key.substringBefore(':', "")
                val id = "${file.nameWithoutExtension}.${key.substringAfter(':')}"
                val name = "${file.nameWithoutExtension}.$key"
                val definition = parseDefinition(config.get(key), file.nameWithoutExtension, file.name, "effect '$name'", diagnostics) ?: continue
                if (!budget.take(name, definition.lines.size)) continue
                if (mob.isEmpty()) effects[id] = definition else local["$mob:$id"] = definition
            }
        }
        LicenseLimits.refused(SECTION, budget.lines())
        EffectRegistry.replaceAll(effects)
        EffectRegistry.replaceLocal(local)
        diagnostics.publish("Loaded ${effects.size} effect(s) and ${local.size} mob-local one(s) from $FOLDER/.")
    }

    companion object {
        /** The report section and the folder. */
        const val SECTION = "Effects"
        const val FOLDER = "Effects"

        private val KEYS = setOf("lines", "condition", "else")

        /**
         * One effect entry ([value]: a line list, a single line or a section); null for a
         * `type: spawn` entry or one that cannot be read, which is reported. A bare `else` key is
         * taken from the file [prefix].
         */
        fun parseDefinition(
            value: Any?,
            prefix: String,
            file: String,
            where: String,
            diagnostics: ConfigDiagnostics.Session,
        ): EffectDefinition? {
            val section = value as? ConfigurationSection
            if (section == null) {
                val lines = (value as? List<*>)?.map { it.toString() } ?: (value as? String)?.let { listOf(it) }
                if (lines == null) diagnostics.error(file, where, "is neither a list of lines nor a section - skipped", "write '- <mechanic> ... @targeter' lines under it")
                return lines?.let { EffectDefinition(parseLines(it, file, where, diagnostics)) }
            }
            val keys = section.getKeys(false)
            val type = EffectTypes.rawOf(keys) { section.get(it) }
            when (EffectTypes.canonical(type)) {
                EffectTypes.SPAWN -> return null
                null -> {
                    diagnostics.error(file, where, "unknown type '$type' - skipped", "known types: ${EffectTypes.NAMES.joinToString()}")
                    return null
                }
            }
            keys.filter { it !in KEYS && !it.equals(EffectTypes.KEY, true) }.forEach {
                diagnostics.warn(file, "$where -> $it", "unknown attribute '$it' - ignored", "an effect has: type, lines, condition, else")
            }
            val condition = section.getString("condition")?.let { raw ->
                ConditionParser.parse(raw) ?: run {
                    diagnostics.error(file, "$where -> condition", "condition '$raw' can't be read - effect skipped",
                        "e.g. 'health < 5 && isnight' or 'isbiome{is=plains,desert}'")
                    return null
                }
            }
            val orElse = section.getString("else")?.let { if ('.' in it) it else "$prefix.$it" }
            return EffectDefinition(parseLines(section.getStringList("lines"), file, where, diagnostics), condition, orElse)
        }

        /**
         * Parses [lines]; each unparseable one is reported with the parser's message and hint and
         * left out, each attribute a mechanic ignores is warned about.
         */
        fun parseLines(
            lines: List<String>,
            file: String,
            where: String,
            diagnostics: ConfigDiagnostics.Session,
        ): List<ParsedLine> = lines.mapIndexedNotNull { i, line ->
            when (val result = EffectParser.parseDetailed(line)) {
                is ParseResult.Success -> result.line.also { parsed ->
                    parsed.ignored?.let {
                        diagnostics.warn(file, "$where line ${i + 1}", "${it.describe()} - ignored", MechanicFactory.usage(it.mechanic)?.let { u -> "usage: $u" }, line)
                    }
                }
                is ParseResult.Failure -> {
                    diagnostics.error(file, "$where line ${i + 1}", "${result.message} - line skipped", result.hint, line)
                    null
                }
            }
        }
    }
}
