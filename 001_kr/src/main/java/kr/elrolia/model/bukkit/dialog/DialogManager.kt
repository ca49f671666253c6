package kr.elrolia.model.bukkit.dialog

import java.io.File
import kr.elrolia.model.api.bukkit.BetterModelBukkit
import kr.elrolia.model.api.event.PluginEndReloadEvent
import kr.elrolia.model.bukkit.diagnostic.ConfigDiagnostics
import kr.elrolia.model.bukkit.effect.Condition
import kr.elrolia.model.bukkit.effect.ConditionParser
import kr.elrolia.model.bukkit.effect.EffectManager
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin

/**
 * Owns `Dialogs/`: every `.yml` file in it, each top-level key one [DialogDefinition] with the id
 * `<file>.<key>` (`shopkeeper.yml` → `shopkeeper.greeting`), into [DialogRegistry].
 *
 * A dialog has `start` (a node id or a list of them) and `nodes`; a node has `say`, `effects`,
 * `choices` (each `text`, `next`, `conditions`), `next`, `delay` (ticks) and `conditions`.
 * Problems, such as a `start`/`next` naming no node of the dialog, go to the **Dialogs** section.
 */
class DialogManager(
    private val plugin: Plugin,
) {
    val folder = File(plugin.dataFolder, FOLDER)

    /** Loads `Dialogs/` now and again after every reload. */
    fun register() {
        load()
        BetterModelBukkit.platform().eventBus().subscribe(plugin, PluginEndReloadEvent::class.java) {
            load()
        }
    }

    /** (Re)reads every file in `Dialogs/` and replaces the registry. */
    fun load() {
        val diagnostics = ConfigDiagnostics.open(SECTION, plugin.logger)
        val dialogs = LinkedHashMap<String, DialogDefinition>()
        val files = folder.listFiles().orEmpty().filter { it.isFile && it.extension in setOf("yml", "yaml") }.sortedBy { it.name }
        for (file in files) {
            // load() rather than loadConfiguration(), which would hide a YAML error behind an empty file.
            val read = runCatching { YamlConfiguration().apply { load(file) } }
            val config = read.getOrNull()
            if (config == null) {
                val line = read.exceptionOrNull()?.message?.let { Regex("line (\\d+)").findAll(it).lastOrNull()?.value }
                diagnostics.error(file.name, line, "could not be read as YAML - no dialogs loaded from it", "check the indentation, and quote text with : ? # or {")
                continue
            }
            for (key in config.getKeys(false)) {
                val id = "${file.nameWithoutExtension}.$key"
                read(id, config.getConfigurationSection(key), Problems(diagnostics, file.name, "dialog '$id'"))?.let { dialogs[id] = it }
            }
        }
        DialogRegistry.replaceAll(dialogs)
        diagnostics.publish("Loaded ${dialogs.size} dialog(s) from $FOLDER/.")
    }

    /** Reports into [diagnostics] for one [file], each place prefixed by [where]. */
    private class Problems(val diagnostics: ConfigDiagnostics.Session, val file: String, val where: String) {
        fun error(at: String?, message: String, hint: String? = null) =
            diagnostics.error(file, listOfNotNull(where, at).joinToString(" -> "), message, hint)
    }

    /** One dialog section; null (reported) when it has no section, no nodes or no start node left. */
    private fun read(id: String, section: ConfigurationSection?, p: Problems): DialogDefinition? {
        val nodesSection = section?.getConfigurationSection("nodes")
        if (nodesSection == null) {
            p.error(null, "has no 'nodes' section - skipped", "write 'start: first' and 'nodes:' with 'first: {say: [Hello]}' under it")
            return null
        }
        val nodes = LinkedHashMap<String, DialogNode>()
        for (key in nodesSection.getKeys(false)) {
            val node = nodesSection.getConfigurationSection(key)
            if (node == null) p.error("node '$key'", "not a section - skipped", "write 'say:', 'choices:' or 'next:' under it")
            else readNode(node, p, "node '$key'")?.let { nodes[key] = it }
        }
        // Pointers are checked once every node is read, so a node may name one written below it.
        nodes.forEach { (key, node) ->
            node.next?.let { check(it, nodes, p, "node '$key' -> next") }
            node.choices.forEachIndexed { i, c -> c.next?.let { check(it, nodes, p, "node '$key' -> choice ${i + 1}") } }
        }
        val start = strings(section.get("start")).filter { check(it, nodes, p, "start") }
        if (start.isEmpty()) {
            p.error("start", "no start node - skipped", "write 'start: <node>' (or a list: the first whose conditions pass plays)")
            return null
        }
        return DialogDefinition(id, start, nodes)
    }

    /** False (reported) when [next] names no node of the dialog. */
    private fun check(next: String, nodes: Map<String, DialogNode>, p: Problems, at: String): Boolean =
        (next in nodes).also { if (!it) p.error(at, "'$next' is no node of this dialog", "nodes: ${nodes.keys.joinToString()}") }

    private fun readNode(node: ConfigurationSection, p: Problems, at: String): DialogNode? {
        node.getKeys(false).filter { it !in NODE_KEYS }.forEach {
            p.diagnostics.warn(p.file, "${p.where} -> $at -> $it", "unknown attribute '$it' - ignored", "a node has: ${NODE_KEYS.joinToString()}")
        }
        val delay = node.get("delay")
        if (delay != null && (delay !is Number || delay.toLong() < 0)) p.error("$at -> delay", "'$delay' is not a number of ticks - 0 used")
        val choices = (node.getList("choices") ?: emptyList<Any>()).mapIndexedNotNull { i, raw ->
            val choice = raw as? Map<*, *>
            val text = choice?.get("text")?.toString()
            if (text == null) {
                p.error("$at -> choice ${i + 1}", "has no 'text' - skipped", "write '- {text: Yes, next: <node>}'")
                return@mapIndexedNotNull null
            }
            DialogChoice(text, choice["next"]?.toString(), conditions(choice["conditions"], p, "$at -> choice ${i + 1}") ?: return@mapIndexedNotNull null)
        }
        return DialogNode(
            say = strings(node.get("say")),
            effects = EffectManager.parseLines(strings(node.get("effects")), p.file, "${p.where} -> $at -> effects", p.diagnostics),
            choices = choices,
            next = node.getString("next"),
            delay = (delay as? Number)?.toLong()?.coerceAtLeast(0) ?: 0,
            conditions = conditions(node.get("conditions"), p, at) ?: return null,
        )
    }

    /** The parsed [raw] condition(s); null (reported) when one can't be read, leaving its owner out. */
    private fun conditions(raw: Any?, p: Problems, at: String): List<Condition>? = strings(raw).map {
        ConditionParser.parse(it) ?: run {
            p.error("$at -> conditions", "condition '$it' can't be read - left out", "e.g. 'health < 5 && isnight'")
            return null
        }
    }

    /** A lone value or a list, as strings. */
    private fun strings(raw: Any?): List<String> = when (raw) {
        null -> emptyList()
        is List<*> -> raw.filterNotNull().map { it.toString() }
        else -> listOf(raw.toString())
    }

    private companion object {
        /** The report section and the folder. */
        const val SECTION = "Dialogs"
        const val FOLDER = "Dialogs"
        val NODE_KEYS = listOf("say", "effects", "choices", "next", "delay", "conditions")
    }
}
