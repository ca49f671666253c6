package org.zalrotix.api

import kr.elrolia.model.bukkit.util.PLUGIN

/**
 * Umbrella entry point for the API surface.
 *
 * Obtain sub-APIs via the accessors:
 * - [effects] → [EffectsAPI]
 * - [mobs] → [MobsAPI]
 * - [spawners] → [SpawnersAPI]
 * - [naturalSpawns] → [NaturalSpawnsAPI]
 * - [npcs] → [NpcsAPI]
 * - [dialogs] → [DialogsAPI]
 */
object NMEntitiesAPI {

    /** Return the [EffectsAPI] facade for registering and running effect mechanics. */
    @JvmStatic
    fun effects(): EffectsAPI = EffectsAPI

    /** Return the [MobsAPI] facade. */
    @JvmStatic
    fun mobs(): MobsAPI = MobsAPI

    /** Return the [SpawnersAPI] facade for reading and driving spawner definitions. */
    @JvmStatic
    fun spawners(): SpawnersAPI = SpawnersAPI

    /** Return the [NaturalSpawnsAPI] facade. */
    @JvmStatic
    fun naturalSpawns(): NaturalSpawnsAPI = NaturalSpawnsAPI

    /** Return the [NpcsAPI] facade for reading NPC definitions. */
    @JvmStatic
    fun npcs(): NpcsAPI = NpcsAPI

    /** Return the [DialogsAPI] facade for reading and driving dialogs. */
    @JvmStatic
    fun dialogs(): DialogsAPI = DialogsAPI

    // ===== Config reloader bridge =====
    //
    // Routine run after API registrations so configs are reparsed with the new entries.

    @JvmStatic
    @Volatile
    var configReloader: Runnable? = null

    /**
     * Coalesces reload requests: while a reparse is pending, further registrations
     * do not schedule another; the flag is cleared when the scheduled task runs.
     */
    private var reparseScheduled = false

    /** Schedule a single config reparse on the global scheduler, if a reloader is set. */
    internal fun scheduleConfigReparse() {
        // Without a reloader, registrations never reparse. The reloader is captured now, so a
        // later change to configReloader does not alter a task that is already queued.
        val reloader = configReloader ?: return
        // Registrations made before the queued task runs fold into that one reparse, so
        // registering several mechanics in a row reparses once.
        if (reparseScheduled) return
        reparseScheduled = true
        PLUGIN.scheduler().globalTask {
            // Cleared before the reloader runs, so a registration made during or after the reparse
            // schedules a new one instead of being dropped.
            reparseScheduled = false
            reloader.run()
        }
    }
}
