package org.zalrotix.mob

import java.io.File
import kr.elrolia.model.api.bukkit.BetterModelBukkit
import kr.elrolia.model.api.event.PluginEndReloadEvent
import kr.elrolia.model.bukkit.diagnostic.ConfigDiagnostics
import kr.elrolia.model.bukkit.mob.FactionRegistry
import kr.elrolia.model.bukkit.mob.FactionRelation
import kr.elrolia.model.bukkit.mob.ThreatSettings
import kr.elrolia.model.bukkit.mob.ThreatTracker
import org.bukkit.Bukkit
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin

private const val THREAT_ENABLED_PATH = "threat.enabled"

private const val THREAT_RETARGET_INTERVAL_PATH = "threat.retarget-interval"

private const val THREAT_DECAY_PER_SECOND_PATH = "threat.decay-per-second"

private const val THREAT_FORGET_RANGE_PATH = "threat.forget-range"

/**
 * Owns `factions.yml` and the shared [ThreatTracker] tick that drives every tracked mob.
 *
 * ### `factions.yml`: who fights whom
 * A two-level map of faction -> {ally | neutral | enemy} -> factions. Without the file, factions
 * are allied with themselves and neutral to everything else.
 *
 * Faction names and the factions they relate to are stored lowercased.
 *
 * ### One global task, not one per mob
 * A single global repeating task runs every tick; on the ticks the retarget interval lands on it
 * hands each tracked mob to the scheduler's entity task for that mob.
 */
class FactionManager(
    private val plugin: Plugin,
) {
    val factionsFile = File(plugin.dataFolder, FILE_NAME)

    /**
     * Loads `factions.yml` and the threat tuning now and again after every reload, and starts the
     * global tick.
     */
    fun register() {
        load()
        startTicker()
        BetterModelBukkit.platform().eventBus().subscribe(plugin, PluginEndReloadEvent::class.java) {
            load()
        }
    }

    /**
     * (Re)loads `factions.yml` and the `threat:` settings, reporting into the **Factions** section.
     *
     * On a missing or unreadable `factions.yml` the relations are cleared and the session is still
     * published.
     */
    fun load() {
        // Threat settings load first, so the early returns below for a missing or unreadable
        // factions.yml still pick up retuned threat values.
        ThreatTracker.settings = loadThreatSettings()

        val diagnostics = ConfigDiagnostics.open(SECTION, plugin.logger)
        if (!factionsFile.isFile) {
            // Relations are cleared rather than left alone, so deleting factions.yml and reloading
            // drops the old relations.
            FactionRegistry.replaceAll(emptyMap())
            diagnostics.publish(
                "No factions.yml - factions default to allied with themselves, neutral to everything else.",
            )
            return
        }

        // Any exception while loading counts as unreadable and goes to the error path below.
        val config = runCatching { YamlConfiguration().apply { load(factionsFile) } }.getOrNull()
        if (config == null) {
            diagnostics.error(
                FILE_NAME,
                null,
                "could not be read as YAML - no relations loaded",
                "check the file's indentation",
            )
            // An unreadable file also clears relations instead of keeping the previous load.
            FactionRegistry.replaceAll(emptyMap())
            diagnostics.publish("Loaded 0 faction(s).")
            return
        }

        // A linked map keeps factions in file order.
        val relations = linkedMapOf<String, MutableMap<String, FactionRelation>>()
        for (faction in config.getKeys(false)) {
            val section = config.getConfigurationSection(faction)
            if (section == null) {
                diagnostics.error(
                    FILE_NAME,
                    "faction '$faction'",
                    "not a config section - skipped",
                    "write '$faction:' then indent 'enemy: [other]' under it",
                )
                continue
            }

            // Names are lowercased here, so sections "Orcs" and "orcs" merge into one entry.
            val mine = relations.getOrPut(faction.lowercase()) { linkedMapOf() }
            for (key in section.getKeys(false)) {
                val relation = FactionRelation.parse(key)
                if (relation == null) {
                    diagnostics.error(
                        FILE_NAME,
                        "faction '$faction' -> $key",
                        "unknown relation '$key' - ignored",
                        "expected one of: ally, neutral, enemy",
                    )
                    continue
                }
                // Accept both a list and a lone string.
                val others = section.getStringList(key).ifEmpty { listOfNotNull(section.get(key) as? String) }
                if (others.isEmpty()) {
                    diagnostics.warn(
                        FILE_NAME,
                        "faction '$faction' -> $key",
                        "no factions listed - nothing to relate to",
                        "e.g. '$key: [villagers, players]'",
                    )
                    continue
                }
                // A faction listed under two relations keeps the one read last, e.g. ally then
                // enemy ends as enemy.
                for (other in others) mine[other.lowercase()] = relation

            }
        }
        FactionRegistry.replaceAll(relations)
        diagnostics.publish("Loaded ${relations.size} faction(s) from $FILE_NAME.")
    }

    /** The `threat:` block of `config.yml`, defaulted per key. */
    private fun loadThreatSettings(): ThreatSettings {
        val configFile = File(plugin.dataFolder, "config.yml")
        if (!configFile.isFile) return ThreatSettings.DEFAULT
        val config = runCatching { YamlConfiguration.loadConfiguration(configFile) }.getOrNull()
            ?: return ThreatSettings.DEFAULT
        val defaults = ThreatSettings.DEFAULT
        // Interval is clamped to 1..200 ticks, so the ticker's modulo never divides by zero. Decay
        // is clamped to 0..1 and forget range to at least 1.
        return ThreatSettings(
            enabled = config.getBoolean(THREAT_ENABLED_PATH, defaults.enabled),
            retargetInterval = config.getLong(THREAT_RETARGET_INTERVAL_PATH, defaults.retargetInterval)
                .coerceIn(1L, 200L),
            decayPerSecond = config.getDouble(THREAT_DECAY_PER_SECOND_PATH, defaults.decayPerSecond)
                .coerceIn(0.0, 1.0),
            forgetRange = config.getDouble(THREAT_FORGET_RANGE_PATH, defaults.forgetRange).coerceAtLeast(1.0),
        )
    }

    /**
     * One global repeating task that, every [ThreatSettings.retargetInterval] ticks, hands each
     * tracked mob off through the per-entity scheduler (see the class doc).
     */
    private fun startTicker() {
        val scheduler = BetterModelBukkit.platform().scheduler()
        // The counter lives out here and the tick reads the current settings each period, so a
        // reload that retunes the interval takes effect on the next tick.
        var tickCounter = 0L
        scheduler.globalTaskTimer(1L, TICKER_PERIOD) {
            val settings = ThreatTracker.settings
            // The counter is not reset on reload. With interval 20 the task fires on ticks 20, 40
            // and so on. If the interval changes to 30 at tick 45, the next run is tick 60.
            val firesNow = ++tickCounter % settings.retargetInterval == 0L
            if (!settings.enabled || !firesNow) return@globalTaskTimer
            for (uuid in ThreatTracker.trackedMobs()) {
                // A mob that can't be found here, for example because it was removed, is untracked
                // instead of ticked.
                val body = Bukkit.getEntity(uuid)
                if (body == null) {
                    ThreatTracker.untrack(uuid)
                    continue
                }
                // Each mob is ticked through its own entity task.
                scheduler.entityTask(body) { ThreatTracker.tickMob(body) }
            }
        }
    }

    private companion object {
        /** The report section for `factions.yml`. */
        const val SECTION = "Factions"
        const val FILE_NAME = "factions.yml"

        /** Global ticker period - every tick; retargeting is throttled by the retarget interval. */
        const val TICKER_PERIOD = 1L
    }
}
