/*
 * Reads spawner declarations from the YAML files under the Mobs folder into definitions, publishes
 * them to the registry, and runs them from a timer that fires every tick. tick() moves each
 * spawner through sleeping, warmup and cooldown, then calls cycle(), which places mobs at random
 * points from spot() and tags each one with its spawner id under KEY. That tag lets onLoad count
 * the mobs again when they reload. On check ticks, count() and leash() keep the alive map current.
 * The SpawnerOps methods edit the YAML and then call save(), which reloads, so the registry always
 * matches the disk. The on/off switches persist through saveStates() and are read back only for
 * ids that are new to a load. register() must run once before anything else.
 */
package org.zalrotix.mob

import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kr.elrolia.model.api.bukkit.BetterModelBukkit
import kr.elrolia.model.api.event.PluginEndReloadEvent
import kr.elrolia.model.bukkit.diagnostic.ConfigDiagnostics
import kr.elrolia.model.bukkit.effect.Suggest
import kr.elrolia.model.bukkit.mob.MobLevels
import kr.elrolia.model.bukkit.mob.MobRegistry
import kr.elrolia.model.bukkit.mob.MobSpawner
import kr.elrolia.model.bukkit.mob.SpawnConditionContext
import kr.elrolia.model.bukkit.mob.SpawnConditionResult
import kr.elrolia.model.bukkit.mob.SpawnConditions
import kr.elrolia.model.bukkit.mob.SpawnerDefinition
import kr.elrolia.model.bukkit.mob.SpawnerOps
import kr.elrolia.model.bukkit.mob.SpawnerRegistry
import kr.elrolia.model.bukkit.mob.SpawnerResult
import kr.elrolia.model.bukkit.mob.SpawnerSettings
import kr.elrolia.model.bukkit.mob.ThreatTracker
import kr.elrolia.model.bukkit.mob.parseSpawnerTicks
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.attribute.Attribute
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Mob
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.world.EntitiesLoadEvent
import org.bukkit.persistence.PersistentDataType
import org.bukkit.plugin.Plugin

/**
 * Owns the spawners: the top-level keys of `Mobs/spawners.yml` (group `default` unless set) and the
 * `spawners:` block of any mob in `Mobs/` (ids `<mob>.<key>`, group = the mob), read into
 * [SpawnerDefinition]s and published into [SpawnerRegistry]. Runs their timer, leash and breakable
 * blocks, and as [SpawnerOps] changes them; who is on or off is kept in `spawner-states.yml`.
 *
 * A spawner's keys: `mob` (spawners.yml only), `group`, `location: <world> <x> <y> <z>`, `radius`,
 * `radius-y`, `amount`, `max`, `level`, `chance` (0.5 or 50%), `random-rotation`, `world-scaling`,
 * `timer`, `every`, `warmup` (a bare number is seconds), `check-for-players`, `activation-range`,
 * `leash-range`, `leash-heal`, `leash-reset-threat`, `conditions`, `breakable`, `enabled`.
 */
class SpawnerManager(
    private val plugin: Plugin,
) : SpawnerOps, Listener {
    /**
     * Root of the recursive scan in load(); the states file sits outside it, so the scan never
     * reads that file as spawner YAML.
     */
    val folder = File(plugin.dataFolder, "Mobs")
    /**
     * The only file whose top-level keys are spawners; create() writes new entries here.
     */
    private val spawnersFile = File(folder, FILE_NAME)
    private val statesFile = File(plugin.dataFolder, STATES_FILE)

    /** Where each spawner is declared: its file and its path in that file. */
    private var declared: Map<String, Pair<File, String>> = emptyMap()

    /** The mobs each spawner spawned that are still counted. */
    private val alive = HashMap<String, MutableSet<Entity>>()
    /**
     * Counts timer ticks; a tick is a check tick when this count is a multiple of the check
     * interval, e.g. with interval 20 that is ticks 20, 40, 60 and so on.
     */
    private var ticks = 0L

    /** Starts afresh (switches from [STATES_FILE]), loads now and after every reload, and runs the timer. */
    fun register() {
        // Emptying the registry first leaves load() with no known ids, so at startup every loaded
        // spawner takes its saved on/off switch.
        SpawnerRegistry.clear()
        // Set before load() so the registry can reach these operations as soon as definitions
        // appear.
        SpawnerRegistry.ops = this
        load()
        Bukkit.getPluginManager().registerEvents(this, plugin)
        // Runs tick() after one tick and then every tick; the check interval is applied inside
        // tick(), not here.
        BetterModelBukkit.platform().scheduler().globalTaskTimer(1L, 1L) { tick() }
        // Every finished plugin reload re-reads the spawners and the settings.
        BetterModelBukkit.platform().eventBus().subscribe(plugin, PluginEndReloadEvent::class.java) { load() }
    }

    /** (Re)reads every spawner, reporting into the **Spawners** section; a new id takes its saved switch. */
    fun load() {
        // The settings are replaced first, so the next tick already uses the new check interval
        // and the new global switch.
        SpawnerRegistry.settings = loadSettings()
        // Errors and warnings collect in this session and are reported together by publish() at
        // the end.
        val diagnostics = ConfigDiagnostics.open(SECTION, plugin.logger)
        // Linked maps keep declaration order, and the files are sorted by path, so when two files
        // declare one id the first path in sort order wins.
        val spawners = linkedMapOf<String, SpawnerDefinition>()
        val where = linkedMapOf<String, Pair<File, String>>()
        val files = folder.walkTopDown().filter { it.isFile && it.extension in setOf("yml", "yaml") }.sortedBy { it.path }
        for (file in files) {
            // The forward-slash path used in every message, e.g. "Mobs/undead/zombie.yml".
            val name = "Mobs/" + file.relativeTo(folder).invariantSeparatorsPath
            val own = file == spawnersFile
            // Mob files that don't read are the mob loader's to report.
            val config = runCatching { YamlConfiguration().apply { load(file) } }.getOrNull() ?: run {
                // Only spawners.yml reports a read error here; a mob file that fails to read is
                // skipped without a message.
                if (own) diagnostics.error(name, null, "could not be read as YAML - no spawners loaded from it", "check the file's indentation")
                null
            } ?: continue
            // Each entry is (id, path in file, owning mob). In spawners.yml that is (gate, gate,
            // null); in a mob file, zombie: spawners: gate: gives ("zombie.gate",
            // "zombie.spawners.gate", "zombie").
            val entries = if (own) config.getKeys(false).map { Triple(it, it, null) } else config.getKeys(false).flatMap { mob ->
                val block = config.getConfigurationSection("$mob.spawners")
                // A spawners key that is present but is a plain value or a list, not a section, is
                // reported; a mob without the key stays silent.
                if (block == null && config.contains("$mob.spawners")) diagnostics.error(name, "mob '$mob' -> spawners", "not a config section - ignored", "write 'spawners:' then indent 'gate: {location: world 0 -60 0}' under it")
                // A mob with no spawners block contributes nothing.
                block?.getKeys(false).orEmpty().map { Triple("$mob.$it", "$mob.spawners.$it", mob) }
            }
            for ((id, path, mob) in entries) {
                val section = config.getConfigurationSection(path)
                when {
                    section == null -> diagnostics.error(name, "spawner '$id'", "not a config section - skipped", "write '${id.substringAfterLast('.')}:' then indent 'location: world 0 -60 0' under it")
                    // Only the part after the last dot is checked, because a mob-file id always
                    // contains a dot from its mob name.
                    !ID.matches(id.substringAfterLast('.')) -> diagnostics.error(name, "spawner '$id'", "the id has characters an id can't use - skipped", "use letters, digits, '_' and '-'")
                    // The message names only the first file's name, not its subfolder.
                    id in where -> diagnostics.error(name, "spawner '$id'", "already declared in Mobs/${where.getValue(id).first.name} - skipped", "give one of them another id")
                    else -> read(id, section, mob, name, diagnostics)?.let { spawners[id] = it; where[id] = file to path }
                }
            }
        }
        // These are the ids from before the reload; only ids outside this set take a switch from
        // the states file.
        val known = SpawnerRegistry.ids().toSet()
        SpawnerRegistry.replaceAll(spawners)
        val saved = savedStates()
        // An id missing from the states file keeps whatever state the registry gives it.
        for (id in spawners.keys - known) saved[id]?.let { SpawnerRegistry.state(id).enabled = it }
        // Drops tracked mobs of spawners that no longer exist, so tick() and leash() stop touching
        // them.
        alive.keys.retainAll(spawners.keys)
        declared = where
        diagnostics.publish("Loaded ${spawners.size} spawner(s).")
    }

    /** One spawner's section, or null when it has no mob or location; other bad values fall back to defaults. */
    private fun read(id: String, s: ConfigurationSection, owner: String?, file: String, d: ConfigDiagnostics.Session): SpawnerDefinition? {
        val where = "spawner '$id'"
        // Anything outside KEYS is reported. In a mob file, "mob" also counts as unknown, because
        // the mob that owns the block decides what spawns.
        for (key in s.getKeys(false)) if (key !in KEYS || (owner != null && key == "mob")) {
            d.warn(file, "$where -> $key", "unknown key '$key' - ignored", Suggest.didYouMean(key, KEYS)?.let { "did you mean '$it'?" } ?: "known keys: ${KEYS.joinToString()}")
        }
        // A missing mob is the only fatal error besides the location; most other keys fall back to
        // defaults.
        val mob = owner ?: s.getString("mob") ?: run {
            d.error(file, where, "no mob - skipped", "e.g. 'mob: zombie_knight'")
            return null
        }
        // An unloaded mob only warns; the definition still loads, and cycle() reports it when it
        // runs.
        if (MobRegistry[mob] == null) d.warn(file, "$where -> mob", "'$mob' isn't a loaded mob - nothing spawns until it is", Suggest.didYouMean(mob, MobRegistry.ids())?.let { "did you mean '$it'?" })
        val raw = s.getString("location")
        // "world 10 -60 5" splits into four tokens, giving xyz [10.0, -60.0, 5.0]. "world 10 x 5"
        // gives only two numbers, and "world 1 2 3 4" gives five tokens; both are rejected.
        val at = raw?.trim()?.split(Regex("\\s+")).orEmpty()
        val xyz = at.drop(1).mapNotNull(String::toDoubleOrNull)
        if (at.size != 4 || xyz.size != 3) {
            d.error(file, "$where -> location", if (raw == null) "no location - skipped" else "'$raw' isn't '<world> <x> <y> <z>' - skipped", "e.g. 'location: world 10 -60 5'")
            return null
        }
        // An unloaded world only warns; tick() treats an origin that doesn't resolve as asleep.
        if (Bukkit.getWorld(at[0]) == null) d.warn(file, "$where -> location", "world '${at[0]}' isn't loaded - the spawner sleeps until it is", null)

        // Accepts a YAML number or text, where a trailing % divides by 100. For chance, "50%"
        // gives 0.5, while "150%" gives 1.5, which falls outside 0..1, so the default 1.0 is used
        // with a warning. A bare 50 is also out of range.
        fun num(key: String, def: Double, min: Double = 0.0, max: Double = 1e6): Double {
            val value = s[key] ?: return def
            val text = value.toString().trim()
            return ((value as? Number)?.toDouble() ?: text.removeSuffix("%").trim().toDoubleOrNull()?.let { if (text.endsWith('%')) it / 100 else it })
                ?.takeIf { it in min..max } ?: def.also { d.warn(file, "$where -> $key", "'$value' isn't a number from ${plain(min)} to ${plain(max)} - ${plain(def)} is used", "e.g. '$key: ${plain(def)}'") }
        }
        // Takes a real boolean or yes/no/on/off text in any case; anything else keeps the default
        // and warns.
        fun flag(key: String, def: Boolean): Boolean {
            val value = s[key] ?: return def
            return value as? Boolean ?: when (value.toString().trim().lowercase()) {
                "true", "yes", "on" -> true
                "false", "no", "off" -> false
                else -> def.also { d.warn(file, "$where -> $key", "'$value' isn't a yes/no value - $def is used", "write true or false, e.g. '$key: $def'") }
            }
        }
        // A result below min, or one that doesn't parse, falls back to the default. The warning
        // shows the default in whole seconds, e.g. 600 ticks shows as "30s".
        fun ticks(key: String, def: Int, min: Int): Int {
            val value = s.getString(key) ?: return def
            return parseSpawnerTicks(value)?.takeIf { it >= min } ?: def.also { d.warn(file, "$where -> $key", "'$value' isn't a duration - ${def / 20}s is used", "e.g. '$key: 30s' (a bare number is seconds)") }
        }

        // conditions may be a list of lines or a single line.
        val lines = (s["conditions"] as? List<*>)?.map { it.toString() } ?: listOfNotNull(s.getString("conditions"))
        // A condition line that fails to parse is dropped with an error, but the spawner still
        // loads with the conditions that did parse.
        val conditions = lines.mapNotNull { line ->
            when (val result = SpawnConditions.parse(line)) {
                is SpawnConditionResult.Ok -> result.condition
                is SpawnConditionResult.Error -> null.also { d.error(file, "$where -> conditions", "${result.message} - ignored", result.hint) }
            }
        }
        // amount, max and level are read as decimals and truncated, so "2.7" gives 2. The group
        // falls back from the explicit key to the owning mob to "default". Timer defaults are 600
        // ticks between cycles and no warmup.
        return SpawnerDefinition(
            id = id,
            group = s.getString("group") ?: owner ?: DEFAULT_GROUP,
            mob = mob,
            origin = SpawnerDefinition.Origin(at[0], xyz[0], xyz[1], xyz[2], num("radius", 3.0), num("radius-y", 0.0)),
            spawn = SpawnerDefinition.Spawn(
                num("amount", 1.0, 1.0, 100.0).toInt(), num("max", 4.0, 1.0, 1000.0).toInt(), num("level", 1.0, 1.0, 1000.0).toInt(),
                num("chance", 1.0, 0.0, 1.0), flag("random-rotation", true), flag("world-scaling", false),
            ),
            timer = SpawnerDefinition.Timer(flag("timer", true), ticks("every", 600, 1), ticks("warmup", 0, 0)),
            activation = SpawnerDefinition.Activation(flag("check-for-players", true), num("activation-range", 16.0, 1.0)),
            leash = SpawnerDefinition.Leash(num("leash-range", 0.0), flag("leash-heal", false), flag("leash-reset-threat", false)),
            conditions = conditions,
            breakable = flag("breakable", false),
            enabled = flag("enabled", true),
            source = file,
        )
    }

    /** `config.yml`'s `spawners:` block, defaulted per key. */
    private fun loadSettings(): SpawnerSettings {
        val file = File(plugin.dataFolder, "config.yml")
        // A missing or unreadable config.yml gives the default settings.
        if (!file.isFile) return SpawnerSettings.DEFAULT
        val config = runCatching { YamlConfiguration.loadConfiguration(file) }.getOrNull() ?: return SpawnerSettings.DEFAULT
        val defaults = SpawnerSettings.DEFAULT
        // check-interval is clamped to 1..200, so 0 becomes 1 (every tick is a check) and 500
        // becomes 200.
        return SpawnerSettings(
            config.getBoolean("spawners.enabled", defaults.enabled),
            config.getInt("spawners.check-interval", defaults.checkInterval).coerceIn(1, 200),
        )
    }

    /**
     * Every tick: each spawner that is on, awake (checked every check interval unless it doesn't
     * check for players), past its warmup and cooldown, below its max and passing its chance runs a
     * cycle; on check ticks the alive counts are refreshed and strays leashed back.
     */
    private fun tick() {
        val settings = SpawnerRegistry.settings
        // Pre-increment, so the first check tick is the one whose count equals the interval.
        val check = ++ticks % settings.checkInterval == 0L
        for (def in SpawnerRegistry.all()) {
            val state = SpawnerRegistry.state(def.id)
            // Counting and leashing run before the on/off test, so the mobs of spawners that are
            // switched off are still tracked and leashed.
            if (check) {
                count(def)
                leash(def)
            }
            if (!settings.enabled || !state.enabled || !def.timer.enabled) continue
            // A spawner that ignores players re-evaluates every tick, since only its world
            // matters. The others notice an arriving player up to one check interval late.
            if (check || !def.activation.checkForPlayers) {
                // An origin that doesn't resolve makes the spawner asleep.
                val awake = def.origin.resolve()?.let { !def.activation.checkForPlayers || playersNear(it, def.activation.range) > 0 } ?: false
                // Waking up starts the warmup over.
                if (awake && !state.awake) {
                    // Only the change from asleep to awake restarts the warmup; a spawner that
                    // stays awake keeps its countdowns.
                    state.warmupRemaining = def.timer.warmup
                    state.cooldownRemaining = 0
                }
                state.awake = awake
            }
            when {
                // While asleep, warmup and cooldown stay frozen.
                !state.awake -> {}
                // The warmup runs out before any cooldown counts, so the first cycle fires on the
                // tick after the warmup reaches zero.
                state.warmupRemaining > 0 -> state.warmupRemaining--
                state.cooldownRemaining > 0 -> state.cooldownRemaining--
                else -> {
                    // Minus one makes cycles exactly every "every" ticks apart. With 600: set to
                    // 599 at tick T, it reaches 0 at T+599, and the next cycle fires at T+600. A
                    // failed chance roll still starts the cooldown.
                    state.cooldownRemaining = def.timer.every - 1
                    // Math.random() lies in [0, 1), so a chance of 1.0 always spawns and 0.0 never
                    // does.
                    if (Math.random() < def.spawn.chance) cycle(def, null)
                }
            }
        }
    }

    /** Forgets [def]'s dead or unloaded mobs; its live count. */
    private fun count(def: SpawnerDefinition): Int {
        // A spawner with no tracked set reads as zero alive.
        val mobs = alive[def.id] ?: return 0.also { SpawnerRegistry.state(def.id).liveCount = 0 }
        // Entities that are dead or no longer loaded stop counting toward max.
        mobs.removeIf { !it.isValid }
        return mobs.size.also { SpawnerRegistry.state(def.id).liveCount = it }
    }

    /** Spawns up to [def]'s amount (within its max), each at a random spot passing its conditions; how many spawned. */
    private fun cycle(def: SpawnerDefinition, progress: ((String) -> Unit)?): Int {
        // progress is non-null only for trigger(), which shows the reasons to the caller; timed
        // cycles fail silently.
        val mob = MobRegistry[def.mob] ?: return 0.also { progress?.invoke("Mob '${def.mob}' isn't loaded.") }
        val centre = def.origin.resolve() ?: return 0.also { progress?.invoke("World '${def.origin.world}' isn't loaded.") }
        // The world's difficulty adds 0 (easy) to 2 (hard) levels.
        val level = def.spawn.level + if (def.spawn.worldScaling) (centre.world.difficulty.ordinal - 1).coerceAtLeast(0) else 0
        // New mobs join the same set that count(), leash() and reset() read.
        val mobs = alive.getOrPut(def.id) { LinkedHashSet() }
        var spawned = 0
        // Tries at most the room left under max: amount 3, max 4 and 2 alive gives 2 attempts. A
        // full or overfull spawner gets zero attempts.
        repeat(minOf(def.spawn.amount, def.spawn.max - count(def))) {
            // The sequence is lazy, so spots are drawn only until one passes; with no conditions
            // the first spot is taken. Up to SPOT_TRIES spots are tried.
            val spot = (1..SPOT_TRIES).asSequence().map { spot(def, centre) }.firstOrNull { spot ->
                def.conditions.isEmpty() || SpawnConditionContext(spot, playersNear(spot, NEARBY)) {
                    // The mob count uses a box reaching NEARBY blocks each way, whereas the player
                    // count uses a sphere.
                    spot.world.getNearbyEntities(spot, NEARBY, NEARBY, NEARBY).count { it !is Player }
                }.testAll(def.conditions)
            } ?: run {
                progress?.invoke("  no spot within its radius passed its conditions")
                // A failed attempt skips only this mob; the loop goes on to the next one.
                return@repeat
            }
            val entity = MobSpawner.spawn(mob, spot) ?: run {
                progress?.invoke("  the spawn at ${spot.blockX} ${spot.blockY} ${spot.blockZ} was refused")
                return@repeat
            }
            // The tag lets onLoad and spawnerOf() link the entity back to this spawner after chunk
            // reloads or restarts.
            entity.persistentDataContainer.set(KEY, PersistentDataType.STRING, def.id)
            MobLevels.tag(entity, level)
            mobs += entity
            spawned++
            progress?.invoke("  + ${mob.id} (level $level) at ${spot.blockX} ${spot.blockY} ${spot.blockZ}")
        }
        // Runs even when nothing spawned, so liveCount is refreshed either way.
        SpawnerRegistry.state(def.id).apply {
            totalSpawned += spawned
            liveCount = mobs.size
        }
        return spawned
    }

    /** A random spot within [def]'s radius of [centre], facing a random way if it rotates. */
    private fun spot(def: SpawnerDefinition, centre: Location): Location {
        val angle = Math.random() * 2 * Math.PI
        // The square root spreads spots evenly over the disc's area; without it they would crowd
        // the centre. With radius 3, a draw of 0.25 gives a distance of 1.5.
        val distance = def.origin.radius * sqrt(Math.random())
        // The height offset is uniform within ±radius-y; the default 0 keeps the centre's height.
        return centre.clone().add(cos(angle) * distance, (Math.random() * 2 - 1) * def.origin.radiusY, sin(angle) * distance)
            .also { if (def.spawn.randomRotation) it.yaw = (Math.random() * 360 - 180).toFloat() }
    }

    /**
     * Compares squared distances against range², counting only players in the same world.
     */
    private fun playersNear(at: Location, range: Double): Int =
        at.world.players.count { it.location.distanceSquared(at) <= range * range }

    /** Brings [def]'s mobs further than its leash range back within its radius, healed / target cleared if set. */
    private fun leash(def: SpawnerDefinition) {
        val range = def.leash.range
        // An unloaded origin skips leashing altogether.
        val centre = def.origin.resolve() ?: return
        // The default leash range of 0 turns leashing off.
        if (range <= 0) return
        // tick() calls count() first, so invalid entities have already been dropped from this set.
        for (entity in alive[def.id].orEmpty()) {
            // A mob in another world counts as a stray and is teleported back.
            if (entity.world == centre.world && entity.location.distanceSquared(centre) <= range * range) continue
            // Strays land at a fresh random spot inside the spawn radius, not at the exact centre.
            entity.teleport(spot(def, centre))
            // Healed to the current value of the max-health attribute.
            if (def.leash.heal && entity is LivingEntity) entity.getAttribute(Attribute.MAX_HEALTH)?.let { entity.health = it.value }
            if (def.leash.resetThreat) {
                ThreatTracker.forget(entity.uniqueId)
                (entity as? Mob)?.target = null
            }
        }
    }

    /** Mining the block at a breakable spawner's origin switches it off. */
    @EventHandler(ignoreCancelled = true)
    fun onBreak(event: BlockBreakEvent) {
        val block = event.block
        // Matches block coordinates, so every breakable spawner whose origin lies in that block is
        // switched off. The break itself still goes ahead.
        val hit = SpawnerRegistry.all().filter { def ->
            def.breakable && def.origin.resolve()?.let { it.world == block.world && it.blockX == block.x && it.blockY == block.y && it.blockZ == block.z } == true
        }
        if (hit.isEmpty()) return
        hit.forEach { SpawnerRegistry.state(it.id).enabled = false }
        // States are written only when a spawner was actually hit.
        saveStates()
    }

    /** Mobs a spawner spawned before their chunk unloaded (or a restart) count again when they load. */
    @EventHandler
    fun onLoad(event: EntitiesLoadEvent) {
        for (entity in event.entities) {
            // A tag naming a spawner that no longer exists is ignored, so removed spawners never
            // collect their old mobs.
            val id = spawnerOf(entity)?.takeIf { SpawnerRegistry[it] != null } ?: continue
            // The set ignores an entity that is added twice.
            alive.getOrPut(id) { LinkedHashSet() } += entity
        }
    }

    override fun create(mob: String, id: String, group: String?, location: Location): SpawnerResult {
        if (MobRegistry[mob] == null) return SpawnerResult.Failure("Unknown mob '$mob'." + (Suggest.didYouMean(mob, MobRegistry.ids())?.let { " Did you mean '$it'?" } ?: ""))
        if (!ID.matches(id)) return SpawnerResult.Failure("'$id' has characters a spawner id can't use (letters, digits, '_' and '-').")
        // declared also holds ids that are written in files but not loaded into the registry.
        if (id in declared || SpawnerRegistry[id] != null) return SpawnerResult.Failure("Spawner '$id' already exists.")
        val config = if (spawnersFile.isFile) YamlConfiguration.loadConfiguration(spawnersFile) else YamlConfiguration()
        // Catches an entry that exists in the file but was skipped on load, for example because of
        // a bad section.
        if (config.contains(id)) return SpawnerResult.Failure("Mobs/$FILE_NAME already has an entry '$id'.")
        // Only mob, group and location are written; every other key takes its default on reload.
        config.createSection(id).apply {
            set("mob", mob)
            group?.let { set("group", it) }
            set("location", "${location.world.name} ${plain(location.x)} ${plain(location.y)} ${plain(location.z)}")
        }
        // save() reloads, so on success the registry should now hold the new id.
        save(config, spawnersFile)?.let { return it }
        // The reload can still skip the entry, for example if its location line doesn't parse.
        val def = SpawnerRegistry[id] ?: return SpawnerResult.Failure("Saved, but '$id' didn't load - run /nme debug $SECTION to see why.")
        return SpawnerResult.Success("Created spawner '$id' for $mob at ${def.origin} in Mobs/$FILE_NAME.")
    }

    override fun remove(id: String): SpawnerResult {
        // declared gives both the file and the path, so removal works for entries in spawners.yml
        // and in mob files alike.
        val (file, path) = declared[id] ?: return unknown(id)
        val config = YamlConfiguration.loadConfiguration(file)
        // Setting a path to null deletes that key; in a mob file only that one spawner goes, and
        // the mob stays.
        config.set(path, null)
        save(config, file)?.let { return it }
        alive.remove(id)
        // The states file is rewritten from the reloaded registry, so the removed id drops out of
        // it.
        saveStates()
        return SpawnerResult.Success("Removed spawner '$id' from Mobs/${file.relativeTo(folder).invariantSeparatorsPath}; the mobs it spawned stay.")
    }

    override fun setEnabled(selector: String, enabled: Boolean): SpawnerResult {
        // The selector may match several spawners; an empty match returns an error with
        // suggestions.
        val targets = SpawnerRegistry.resolve(selector).ifEmpty { return unknown(selector) }
        for (def in targets) SpawnerRegistry.state(def.id).apply {
            // Switched back on, it wakes (and warms up) afresh.
            if (enabled && !this.enabled) awake = false
            this.enabled = enabled
        }
        // The switch survives restarts through the states file.
        saveStates()
        val word = if (enabled) "on" else "off"
        return SpawnerResult.Success(if (targets.size == 1) "Spawner '${targets[0].id}' is $word." else "Switched $word ${targets.size} spawners.")
    }

    override fun reset(selector: String, kill: Boolean): SpawnerResult {
        val targets = SpawnerRegistry.resolve(selector).ifEmpty { return unknown(selector) }
        var killed = 0
        for (def in targets) {
            // Only runtime state is cleared; the on/off switch and the states file are left as
            // they are.
            SpawnerRegistry.state(def.id).apply {
                awake = false
                warmupRemaining = 0
                cooldownRemaining = 0
                liveCount = 0
            }
            // Forgotten mobs lose their tag, so they aren't counted again when they reload.
            alive.remove(def.id)?.filter { it.isValid }?.forEach {
                if (kill) it.remove().also { killed++ } else it.persistentDataContainer.remove(KEY)
            }
        }
        return SpawnerResult.Success("Reset ${if (targets.size == 1) "spawner '${targets[0].id}'" else "${targets.size} spawners"}" +
            if (kill) ", removed $killed mob(s)." else ".")
    }

    override fun trigger(id: String, progress: ((String) -> Unit)?): SpawnerResult {
        // The global switch, the timer flag, the warmup, the cooldown and the chance roll are all
        // bypassed; conditions still apply to each spot.
        val def = SpawnerRegistry[id] ?: return unknown(id)
        if (!SpawnerRegistry.state(id).enabled) return SpawnerResult.Failure("Spawner '$id' is off - /nme spawner enable $id first.")
        // Counting first clears out dead mobs, so the full check sees the true number alive.
        val live = count(def)
        if (live >= def.spawn.max) return SpawnerResult.Failure("Spawner '$id' is full ($live/${def.spawn.max} alive).")
        progress?.invoke("Spawning up to ${minOf(def.spawn.amount, def.spawn.max - live)} ${def.mob} around ${def.origin}:")
        // The cooldown is untouched, so the timer keeps its own schedule.
        val spawned = cycle(def, progress)
        return if (spawned == 0) SpawnerResult.Failure("Nothing spawned from '$id'.")
        else SpawnerResult.Success("Spawned $spawned from '$id' (${count(def)}/${def.spawn.max} alive).")
    }

    /**
     * The tag may name a spawner that has since been removed.
     */
    override fun spawnerOf(entity: Entity): String? = entity.persistentDataContainer.get(KEY, PersistentDataType.STRING)

    /**
     * Suggestions draw on both spawner ids and group names, matching what resolve() accepts.
     */
    private fun unknown(selector: String): SpawnerResult.Failure = SpawnerResult.Failure("No spawner or group '$selector'." +
        (Suggest.didYouMean(selector, SpawnerRegistry.ids() + SpawnerRegistry.groups())?.let { " Did you mean '$it'?" } ?: ""))

    /** Saves [config] to [file] and reloads; a failure, or null when saved. */
    private fun save(config: YamlConfiguration, file: File): SpawnerResult? {
        // On a write failure nothing reloads, so the registry keeps its old state.
        runCatching { config.save(file) }.onFailure { return SpawnerResult.Failure("Couldn't write ${file.name}: ${it.message}") }
        // Reloads every file, not just the one written.
        load()
        return null
    }

    /** Which spawners are on and off, as `enabled:` / `disabled:` id lists. */
    private fun saveStates() {
        val config = YamlConfiguration()
        // Each loaded id is written under exactly one of the two lists.
        val (on, off) = SpawnerRegistry.ids().partition { SpawnerRegistry.state(it).enabled }
        config.set("enabled", on)
        config.set("disabled", off)
        // A write failure is only logged, so the in-memory switches stay until the next successful
        // save.
        runCatching { config.save(statesFile) }.onFailure { plugin.logger.warning("Couldn't write $STATES_FILE: ${it.message}") }
    }

    private fun savedStates(): Map<String, Boolean> {
        if (!statesFile.isFile) return emptyMap()
        val config = YamlConfiguration.loadConfiguration(statesFile)
        // An id found in both lists ends up off, because the disabled map is added last.
        return config.getStringList("enabled").associateWith { true } + config.getStringList("disabled").associateWith { false }
    }

    /**
     * Whole numbers print without decimals and others with one decimal and a dot, e.g. 3.0 gives
     * "3" and 2.5 gives "2.5".
     */
    private fun plain(value: Double): String = if (value % 1.0 == 0.0) value.toLong().toString() else "%.1f".format(java.util.Locale.ROOT, value)

    private companion object {
        // Names both the diagnostics section and the debug target shown in create()'s error.
        const val SECTION = "Spawners"
        const val FILE_NAME = "spawners.yml"
        const val STATES_FILE = "spawner-states.yml"
        const val DEFAULT_GROUP = "default"
        // How many random spots one spawn attempt may try before it gives up.
        const val SPOT_TRIES = 5
        /** Blocks around a spot in which conditions count players and mobs. */
        const val NEARBY = 16.0
        // Spawner ids may contain only letters, digits, underscores and hyphens.
        val ID = Regex("[A-Za-z0-9_-]+")
        // Parsed without a namespace, so it resolves in the minecraft namespace.
        val KEY: NamespacedKey = NamespacedKey.fromString("nmentities_spawner")!!
        // Both the accepted keys and the list for suggestions; a key read in read() but missing
        // here would warn as unknown.
        val KEYS = listOf(
            "mob", "group", "location", "radius", "radius-y", "amount", "max", "level", "chance", "random-rotation",
            "world-scaling", "timer", "every", "warmup", "check-for-players", "activation-range", "leash-range",
            "leash-heal", "leash-reset-threat", "conditions", "breakable", "enabled",
        )
    }
}
