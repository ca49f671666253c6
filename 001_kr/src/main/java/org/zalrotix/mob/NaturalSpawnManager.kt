/*
 * Turns the spawn entries of the effect folder into rules held in SpawnRuleRegistry, then spawns
 * their mobs, both on a timer and in place of vanilla spawns. load() reads the settings and rules
 * and applies the saved switches; register() starts a per-tick task and the event listener. Each
 * spawning round passes through the same steps: census() snapshots every tagged mob, check() tests
 * the conditions and caps against that snapshot, spawnPack() and spawnOne() create and tag mobs,
 * and the next census picks them up. The per-rule state in SpawnRuleRegistry (enabled, liveCount,
 * totalSpawned) is shared by the timer, the listener and the command ops, so register() must run
 * once before any of them is used.
 */
package org.zalrotix.mob

import java.io.File
import java.util.Random
import kotlin.math.cos
import kotlin.math.sin
import kr.elrolia.model.api.bukkit.BetterModelBukkit
import kr.elrolia.model.api.event.PluginEndReloadEvent
import kr.elrolia.model.bukkit.diagnostic.ConfigDiagnostics
import kr.elrolia.model.bukkit.effect.EffectContext
import kr.elrolia.model.bukkit.effect.EffectEngine
import kr.elrolia.model.bukkit.effect.EffectManager
import kr.elrolia.model.bukkit.effect.EffectRegistry
import kr.elrolia.model.bukkit.effect.EffectTrigger
import kr.elrolia.model.bukkit.effect.EffectTypes
import kr.elrolia.model.bukkit.effect.Suggest
import kr.elrolia.model.bukkit.license.LicenseLimits
import kr.elrolia.model.bukkit.mob.MobDefinition
import kr.elrolia.model.bukkit.mob.MobLevels
import kr.elrolia.model.bukkit.mob.MobRegistry
import kr.elrolia.model.bukkit.mob.MobSpawner
import kr.elrolia.model.bukkit.mob.NaturalSpawnSettings
import kr.elrolia.model.bukkit.mob.PackSize
import kr.elrolia.model.bukkit.mob.SpawnCondition
import kr.elrolia.model.bukkit.mob.SpawnConditionContext
import kr.elrolia.model.bukkit.mob.SpawnConditionResult
import kr.elrolia.model.bukkit.mob.SpawnConditions
import kr.elrolia.model.bukkit.mob.SpawnRule
import kr.elrolia.model.bukkit.mob.SpawnRuleOps
import kr.elrolia.model.bukkit.mob.SpawnRuleRegistry
import kr.elrolia.model.bukkit.mob.SpawnRuleResult
import kr.elrolia.model.bukkit.mob.SpawnRuleTag
import kr.elrolia.model.bukkit.mob.parsePackSize
import kr.elrolia.model.bukkit.npc.NpcRegistry
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.entity.CreatureSpawnEvent
import org.bukkit.plugin.Plugin

/**
 * Owns natural spawning: the `type: spawn` entries of `Effects/` become [SpawnRule]s (id
 * `<file>.<key>`, problems in the **SpawnRules** section; keys `mob`, `level`, `pack-size` (`3`,
 * `2-4`), `rate` (`0.25`, `25%`), `caps` {[CAP_KEYS]}, `conditions`, `replaces`, `effects`, `enabled`)
 * and `natural-spawns:` in `config.yml` the [NaturalSpawnSettings]. Every interval each enabled
 * rule that wins its rate tries one pack at a random spot near each player, within its conditions
 * and caps; a natural vanilla spawn of a type an enabled rule replaces (and whose conditions hold
 * there) is cancelled and one of the rule's mobs takes its place while the caps allow. Rules
 * switched on or off by command are remembered in [STATE_FILE].
 */
class NaturalSpawnManager(
    private val plugin: Plugin,
) : SpawnRuleOps, Listener {
    /**
     * The same folder the effect loader reads; load() keeps only the entries whose type resolves
     * to spawn.
     */
    val folder = File(plugin.dataFolder, EffectManager.FOLDER)
    /**
     * Written by setEnabled() and read back by saved() on every load, so command switches outlast
     * a reload.
     */
    private val stateFile = File(plugin.dataFolder, STATE_FILE)
    /**
     * One generator serves the rate rolls, the spot angle and distance, and the pack size.
     */
    private val random = Random()

    /** Loads the rules now and after every reload, starts the spawning and listens for vanilla spawns. */
    fun register() {
        // Loading comes first, so the first tick already sees the settings and rules.
        load()
        // Captured by the task; ++ticks makes the first tick 1, not 0.
        var ticks = 0L
        BetterModelBukkit.platform().scheduler().globalTaskTimer(1L, 1L) {
            // With an interval of 200, attempt() runs on ticks 200, 400 and so on, and census()
            // runs on the other ticks divisible by 20, which is about once a second; attempt()
            // takes its own census.
            val settings = SpawnRuleRegistry.settings
            // Read each tick, so a reload that retunes the interval takes effect at once.
            if (++ticks % settings.interval == 0L) attempt(settings) else if (ticks % 20 == 0L) census()
        }
        // This delivers CreatureSpawnEvent to onCreatureSpawn().
        plugin.server.pluginManager.registerEvents(this, plugin)
        // Rereading after a reload makes read() check mob ids against the freshly loaded mobs and
        // subtract the freshly loaded effect lines.
        BetterModelBukkit.platform().eventBus().subscribe(plugin, PluginEndReloadEvent::class.java) { load() }
    }

    /** (Re)reads `natural-spawns:` and every spawn entry, then the remembered switches. */
    fun load() {
        // Settings are replaced before the rules, so the later census() and check() calls use the
        // new distances.
        SpawnRuleRegistry.settings = loadSettings()
        // Warnings and errors gather in this session and are printed together by publish() at the
        // end.
        val diagnostics = ConfigDiagnostics.open(SECTION, plugin.logger)
        // Effect lines spend what the mobs and the effects (loaded first) left of the free budget.
        val spent = EffectRegistry.ids().sumOf { EffectRegistry.get(it)?.size ?: 0 }
        // The budget for spawn rules is what remains after the effects are subtracted, clamped at
        // 0. With 100 left and 30 spent, the rules may use 70 lines.
        val left = LicenseLimits.globalEffectLineBudget()
        val budget = LicenseLimits.Budget((left - spent).coerceAtLeast(0), "effect lines",
            "Free version limit reached: ${LicenseLimits.FREE_EFFECT_LINES} effect lines (${LicenseLimits.FREE_EFFECT_LINES - left} used by mobs, $spent by effects).")
        // Ids are the file name without its extension plus the key, so a.yml and a.yaml both yield
        // a.<key>. Sorted by name, a.yaml is read first, so the entry from a.yml overwrites it.
        val rules = LinkedHashMap<String, SpawnRule>()
        // A missing folder gives null from listFiles(), which becomes no files and no rules;
        // sorting keeps the load order stable.
        val files = folder.listFiles().orEmpty().filter { it.isFile && it.extension in setOf("yml", "yaml") }.sortedBy { it.name }
        for (file in files) {
            // An unreadable file is reported by the effect loader.
            val config = runCatching { YamlConfiguration().apply { load(file) } }.getOrNull() ?: continue
            for (key in config.getKeys(false)) {
                val section = config.getConfigurationSection(key) ?: continue
                // Entries of any other type belong to the effect loader and are skipped silently.
                if (EffectTypes.canonical(EffectTypes.rawOf(section.getKeys(false)) { section.get(it) }) != EffectTypes.SPAWN) continue
                val id = "${file.nameWithoutExtension}.$key"
                read(id, section, file.name, diagnostics, budget)?.let { rules[id] = it }
            }
        }
        LicenseLimits.refused("spawn rule effects", budget.lines())
        // stateOrNull() skips ids that are no longer loaded, so a switch for a removed rule stays
        // in the file but has no effect.
        SpawnRuleRegistry.replaceAll(rules)
        saved().forEach { (id, on) -> SpawnRuleRegistry.stateOrNull(id)?.enabled = on }
        // Refreshes the live counts from the mobs already in the worlds, because replacing the
        // rules may have reset their state.
        census()
        diagnostics.publish("Loaded ${rules.size} spawn rule(s) from ${EffectManager.FOLDER}/.")
    }

    /** One entry, or null when it names no usable mob or has a condition that can't be read. */
    private fun read(id: String, section: ConfigurationSection, file: String, diagnostics: ConfigDiagnostics.Session, budget: LicenseLimits.Budget): SpawnRule? {
        val where = "spawn rule '$id'"
        // Accepts either a YAML list or a single string; a missing key gives an empty list.
        fun list(key: String) = section.getStringList(key).ifEmpty { listOfNotNull(section.getString(key)) }
        fun warn(key: String, message: String, hint: String?) = diagnostics.warn(file, "$where -> $key", message, hint)
        /** A number in [range] or [default], reporting a bad value; `25%` reads as 0.25. */
        fun number(from: ConfigurationSection, key: String, default: Double, range: ClosedFloatingPointRange<Double>, hint: String): Double {
            val raw = from.get(key) ?: return default
            val text = raw.toString().trim()
            // "25%" strips to 25.0 and is divided to 0.25, while a YAML number is used as it is.
            // "150%" gives 1.5, which falls outside a 0..1 range and yields the default.
            val value = (raw as? Number)?.toDouble() ?: text.removeSuffix("%").toDoubleOrNull()?.let { if (text.endsWith('%')) it / 100 else it }
            if (value != null && value in range) return value
            // Keys under caps are reported as "caps -> <key>". A whole default prints without
            // decimals, so 16.0 shows as 16.
            warn(if (from === section) key else "caps -> $key", "'$raw' isn't a valid $key - ${if (default % 1 == 0.0) default.toInt() else default} used instead", hint)
            return default
        }
        // The type key itself is allowed in any letter case; every other unknown key warns with a
        // suggestion or the known list.
        for (key in section.getKeys(false)) if (key !in KEYS && !key.equals(EffectTypes.KEY, true)) {
            warn(key, "unknown key '$key' - ignored", Suggest.didYouMean(key, KEYS)?.let { "did you mean '$it'?" } ?: "known keys: ${KEYS.joinToString()}")
        }
        val mob = section.getString("mob")?.trim()
        // This only tests that the id is taken; check() tests again whether the mob is actually
        // loaded each time it spawns.
        if (mob == null || !MobRegistry.idTaken(mob)) {
            diagnostics.error(file, "$where -> mob", if (mob == null) "no mob - skipped" else "'$mob' isn't a mob in Mobs/ - skipped",
                mob?.let { Suggest.didYouMean(it, MobRegistry.ids()) }?.let { "did you mean '$it'?" } ?: "e.g. 'mob: ghoul'")
            return null
        }
        // Conditions are keyed by their source line, so a failure can name the line; a repeated
        // line collapses into one entry. One unreadable condition drops the whole rule.
        val conditions = LinkedHashMap<String, SpawnCondition>()
        for (line in list("conditions")) when (val result = SpawnConditions.parse(line)) {
            is SpawnConditionResult.Ok -> conditions[line] = result.condition
            is SpawnConditionResult.Error -> {
                diagnostics.error(file, "$where -> conditions", "${result.message} - rule skipped", result.hint, line)
                return null
            }
        }
        // A missing pack size is 1-1; an unreadable one is also 1-1, but with a warning.
        val pack = section.getString("pack-size")?.let { raw ->
            parsePackSize(raw) ?: PackSize(1, 1).also { warn("pack-size", "'$raw' isn't a pack size - 1 used instead", "e.g. 'pack-size: 3' or 'pack-size: 2-4'") }
        } ?: PackSize(1, 1)
        val caps = section.getConfigurationSection("caps")
        // A scalar caps value warns and leaves every cap at 0.
        if (caps == null && section.contains("caps")) warn("caps", "isn't a section - no caps", "e.g. 'caps: {per-chunk: 4, per-world: 40}'")
        caps?.getKeys(false)?.filter { it !in CAP_KEYS }?.forEach {
            warn("caps -> $it", "unknown cap '$it' - ignored", Suggest.didYouMean(it, CAP_KEYS)?.let { s -> "did you mean '$s'?" } ?: "caps: ${CAP_KEYS.joinToString()}")
        }
        // 0 means no limit, and that is also the result with no caps section or no such key.
        // Values are truncated, so 4.7 becomes 4.
        fun cap(key: String) = caps?.let { number(it, key, 0.0, 0.0..1e6, "a whole number of mobs, 0 for no limit") }?.toInt() ?: 0
        // Bare keys such as zombie for every living, spawnable type other than the player;
        // replaces entries are matched against these.
        val creatures = EntityType.entries.filter { it.isAlive && it.isSpawnable && it != EntityType.PLAYER }.map { it.key.key }
        val replaces = list("replaces").mapNotNull { raw ->
            raw.trim().lowercase().removePrefix("minecraft:").takeIf { it in creatures } ?: null.also {
                warn("replaces", "'$raw' isn't a creature type - ignored", Suggest.didYouMean(raw, creatures)?.let { "did you mean '$it'?" })
            }
        }
        // A missing enabled key gives true; a value that is not a boolean warns and also gives
        // true.
        val enabled = section.get("enabled")?.let { it as? Boolean ?: true.also { _ -> warn("enabled", "'$it' isn't true or false - the rule starts on", null) } } ?: true
        // Effect lines pass through budget.take() one at a time, numbered from 1, which decides
        // whether each line is kept.
        return SpawnRule(
            id = id,
            mob = mob,
            level = number(section, "level", 1.0, 1.0..1e6, "e.g. 'level: 3'").toInt(),
            pack = pack,
            rate = number(section, "rate", 1.0, 0.0..1.0, "a chance per try from 0 to 1, e.g. 'rate: 0.25' or 'rate: 25%'"),
            caps = SpawnRule.Caps(cap("per-chunk"), cap("nearby"), caps?.let { number(it, "nearby-radius", 16.0, 1.0..512.0, "blocks, e.g. 'nearby-radius: 32'") } ?: 16.0, cap("per-world"), cap("per-player")),
            conditions = conditions,
            replaces = replaces,
            effects = EffectManager.parseLines(list("effects"), file, "$where -> effects", diagnostics)
                .filterIndexed { i, _ -> budget.take("$id: effect line ${i + 1}") },
            enabled = enabled,
            source = "${EffectManager.FOLDER}/$file",
        )
    }

    /** `natural-spawns:` of `config.yml`, defaulted per key. */
    private fun loadSettings(): NaturalSpawnSettings {
        val d = NaturalSpawnSettings.DEFAULT
        val file = File(plugin.dataFolder, "config.yml")
        // Without a config.yml, every setting keeps its default.
        val config = if (file.isFile) YamlConfiguration.loadConfiguration(file) else return d
        // The max distance is kept at least 1 above the min: a min of 24 with a max of 10 gives a
        // max of 25.
        val min = config.getDouble("natural-spawns.min-distance", d.minDistance).coerceAtLeast(0.0)
        return NaturalSpawnSettings(
            config.getBoolean("natural-spawns.enabled", d.enabled),
            config.getLong("natural-spawns.interval", d.interval).coerceIn(1L, 72000L),
            min,
            config.getDouble("natural-spawns.max-distance", d.maxDistance).coerceAtLeast(min + 1),
        )
    }

    /** One round: near each player, every enabled rule that wins its rate tries a pack at a random spot. */
    private fun attempt(settings: NaturalSpawnSettings) {
        // Taken even when spawning is off, to keep the live counts fresh. It is taken again after
        // each successful pack, so later caps in the round see the new mobs.
        var census = census()
        if (!settings.enabled) return
        for (player in Bukkit.getOnlinePlayers()) {
            // Online players that are NPC entities get no spawns.
            if (NpcRegistry.ops?.npcIdOf(player) != null) continue
            for (rule in SpawnRuleRegistry.all()) {
                // nextDouble() lies in [0,1), so a rate of 1.0 always passes, 0 never does, and
                // 0.25 passes when the roll is below 0.25.
                if (!SpawnRuleRegistry.state(rule.id).enabled || random.nextDouble() >= rule.rate) continue
                // Each rule picks its own spot for each player.
                val spot = spot(player.location, settings) ?: continue
                val (reason, room) = check(rule, spot, player.location, census)
                if (reason == null && spawnPack(rule, spot, room).isNotEmpty()) census = census()
            }
        }
    }

    /** An open spot on the ground [NaturalSpawnSettings.minDistance] to max blocks across from [centre], or null. */
    private fun spot(centre: Location, settings: NaturalSpawnSettings): Location? {
        val angle = random.nextDouble() * 2 * Math.PI
        val distance = settings.minDistance + random.nextDouble() * (settings.maxDistance - settings.minDistance)
        // The spot is centred in its block: x 10.3 plus an offset of 5.9 floors to 16, giving
        // 16.5.
        val x = Math.floor(centre.x + cos(angle) * distance) + 0.5
        val z = Math.floor(centre.z + sin(angle) * distance) + 0.5
        // Up to 8 blocks above or below the player's feet: two open blocks on a solid one.
        return (8 downTo -8).map { Location(centre.world, x, centre.blockY + it.toDouble(), z) }.firstOrNull {
            it.block.isPassable && it.clone().add(0.0, 1.0, 0.0).block.isPassable && it.clone().subtract(0.0, 1.0, 0.0).block.type.isSolid
        }
    }

    /** Every live mob a rule spawned; refreshes each rule's live count. */
    private fun census(): SpawnCensus {
        // Scans every entity in every loaded world. Only valid entities that carry a rule tag are
        // kept, together with their world and coordinates, so cap queries need no further entity
        // lookups.
        val entries = Bukkit.getWorlds().flatMap { world ->
            world.entities.mapNotNull { e -> SpawnRuleTag.of(e)?.takeIf { e.isValid }?.let { SpawnCensus.Entry(it, world.uid, e.location.x, e.location.y, e.location.z) } }
        }
        // Overwrites the counts that spawnOne() increments; a rule with no mobs gets 0.
        SpawnRuleRegistry.all().forEach { rule -> SpawnRuleRegistry.state(rule.id).liveCount = entries.count { it.ruleId == rule.id } }
        return SpawnCensus(entries)
    }

    /** What the conditions read at [at]: players and other living mobs within the max distance. */
    private fun context(at: Location): SpawnConditionContext {
        val r = SpawnRuleRegistry.settings.maxDistance
        // The player count is taken at once, while the mob count is passed as a function and is
        // counted only when it is called. Both use a cube of half-size max-distance.
        return SpawnConditionContext(at, at.world.getNearbyEntities(at, r, r, r).count { it is Player }) {
            at.world.getNearbyEntities(at, r, r, r).count { it is LivingEntity && it !is Player }
        }
    }

    /**
     * Why [rule] can't spawn at [at] (null when it can), and how many mobs its caps leave room for;
     * the per-player cap counts its mobs within the max distance of [around].
     */
    private fun check(rule: SpawnRule, at: Location, around: Location, census: SpawnCensus): Pair<String?, Int> {
        // Checks run in order (mob loaded, then conditions in file order, then caps) and stop at
        // the first failure, which comes with a room of 0.
        if (MobRegistry[rule.mob] == null) return "its mob '${rule.mob}' isn't loaded (${MobRegistry.disabledReason(rule.mob) ?: "not in Mobs/"})" to 0
        val context = context(at)
        rule.conditions.entries.firstOrNull { !it.value.test(context) }?.let { return "condition '${it.key}' fails here" to 0 }
        val c = rule.caps
        val world = at.world.uid
        // Caps of 0 are filtered out before their counts run, so unset caps cost no lookup. shr 4
        // gives chunk coordinates, so block -17 falls in chunk -2.
        val caps = listOf(
            Triple("in this chunk", c.perChunk) { census.inChunk(rule.id, world, at.blockX shr 4, at.blockZ shr 4) },
            Triple("within ${c.nearbyRadius.toInt()} blocks", c.nearby) { census.near(rule.id, at, c.nearbyRadius) },
            Triple("in this world", c.perWorld) { census.inWorld(rule.id, world) },
            Triple("around this player", c.perPlayer) { census.near(rule.id, around, SpawnRuleRegistry.settings.maxDistance) },
        ).filter { it.second > 0 }.map { (what, cap, count) -> Triple(what, cap, count()) }
        caps.firstOrNull { it.third >= it.second }?.let { (what, cap, count) -> return "cap reached: $count/$cap $what" to 0 }
        // The room is the smallest gap left: per-chunk 4 with 3 counted and per-world 40 with 10
        // counted gives 1. With no caps the room is Int.MAX_VALUE.
        return null to (caps.minOfOrNull { it.second - it.third } ?: Int.MAX_VALUE)
    }

    /** A pack of [rule] at [at], no bigger than [room]; what spawned. */
    private fun spawnPack(rule: SpawnRule, at: Location, room: Int): List<Entity> {
        // The mob may have been unloaded since check() ran.
        val mob = MobRegistry[rule.mob] ?: return emptyList()
        // The size is uniform in min..max, then limited by the room: a pack of 2-4 with a room of
        // 1 spawns 1.
        val size = (rule.pack.min + random.nextInt(rule.pack.max - rule.pack.min + 1)).coerceAtMost(room)
        // Every mob goes to the same spot; a refused or cancelled spawn is dropped, so the list
        // can be shorter than the size.
        return (1..size).mapNotNull { spawnOne(rule, mob, at) }
    }

    /** One mob of [rule]: tagged with the rule and its level, its effects run. */
    private fun spawnOne(rule: SpawnRule, mob: MobDefinition, at: Location): Entity? = MobSpawner.spawn(mob, at)?.also { entity ->
        SpawnRuleTag.tag(entity, rule.id)
        MobLevels.tag(entity, rule.level)
        EffectEngine.fire(EffectTrigger.ON_SPAWN, EffectContext(entity, null), rule.effects)
        // liveCount is bumped so the count is right before the next census; totalSpawned is
        // cleared only by reset().
        SpawnRuleRegistry.state(rule.id).run { liveCount++; totalSpawned++ }
    }

    /** A natural spawn of a replaced type: the first enabled rule whose conditions hold there takes it over. */
    @EventHandler(ignoreCancelled = true)
    fun onCreatureSpawn(event: CreatureSpawnEvent) {
        // Only natural spawns qualify, and the handler returns early when no rule replaces
        // anything.
        if (event.spawnReason != CreatureSpawnEvent.SpawnReason.NATURAL || !SpawnRuleRegistry.hasReplacements()) return
        val at = event.location
        val context = context(at)
        // A rule with no condition counts as passing, because only an explicit false rejects it.
        val rule = SpawnRuleRegistry.replacing(event.entity.type.key.key).firstOrNull {
            SpawnRuleRegistry.state(it.id).enabled && MobRegistry[it.mob] != null && it.condition?.test(context) != false
        } ?: return
        // The vanilla mob is cancelled before the caps are checked, so at a cap the spawn simply
        // does not happen. The replacement is a single mob, with the spawn spot standing in for
        // the player position.
        event.isCancelled = true
        if (check(rule, at, at, census()).first == null) spawnOne(rule, MobRegistry[rule.mob]!!, at)
    }

    /**
     * One line per rule, preceded by a notice when natural spawning is off. A switched-off rule is
     * reported as such even if check() would also fail.
     */
    override fun explain(location: Location, rule: String?): List<String> {
        val rules = if (rule == null) SpawnRuleRegistry.all().toList() else listOfNotNull(SpawnRuleRegistry[rule])
        if (rules.isEmpty()) return listOf(if (rule == null) "no spawn rules are loaded" else "unknown spawn rule '$rule'")
        val census = census()
        val off = if (SpawnRuleRegistry.settings.enabled) emptyList() else listOf("natural spawning is off (natural-spawns.enabled in config.yml)")
        return off + rules.map { r ->
            val (reason, room) = check(r, location, location, census)
            when {
                !SpawnRuleRegistry.state(r.id).enabled -> "${r.id}: no - it is switched off"
                reason != null -> "${r.id}: no - $reason"
                else -> "${r.id}: yes - a pack of ${r.pack} ${r.mob}, ${(r.rate * 100).toInt()}% per try" + if (room < r.pack.max) " (caps leave room for $room)" else ""
            }
        }
    }

    /**
     * Skips the rate roll, the rule's switch and the global setting; only the conditions and caps
     * apply. progress is called once for each mob spawned.
     */
    override fun trigger(rule: String, location: Location, progress: (String) -> Unit): SpawnRuleResult {
        val r = SpawnRuleRegistry[rule] ?: return SpawnRuleResult.Failure("Unknown spawn rule '$rule'.")
        val (reason, room) = check(r, location, location, census())
        if (reason != null) return SpawnRuleResult.Failure("'$rule' can't spawn here: $reason.")
        val spawned = spawnPack(r, location, room)
        spawned.forEach { progress("Spawned ${r.mob} at ${it.location.blockX} ${it.location.blockY} ${it.location.blockZ}.") }
        return if (spawned.isEmpty()) SpawnRuleResult.Failure("'$rule' spawned nothing - the spawn was cancelled.")
        else SpawnRuleResult.Success("Spawned a pack of ${spawned.size} ${r.mob} for '$rule'.")
    }

    /**
     * The selector may match several rules. The saved map is merged and the whole file rewritten,
     * so switches for other rules are kept.
     */
    override fun setEnabled(selector: String, enabled: Boolean): SpawnRuleResult {
        val rules = SpawnRuleRegistry.resolve(selector)
        if (rules.isEmpty()) return SpawnRuleResult.Failure("Unknown spawn rule '$selector'.")
        val saved = saved().toMutableMap()
        rules.forEach { SpawnRuleRegistry.state(it.id).enabled = enabled; saved[it.id] = enabled }
        YamlConfiguration().apply {
            set("enabled", saved.filterValues { it }.keys.toList())
            set("disabled", saved.filterValues { !it }.keys.toList())
        }.save(stateFile)
        val what = if (rules.size == 1) "Spawn rule '${rules[0].id}' is" else "${rules.size} spawn rules are"
        return SpawnRuleResult.Success("$what now ${if (enabled) "on" else "off"}.")
    }

    /**
     * Without kill, the mobs only lose their tag: they live on but no longer count toward caps or
     * the census.
     */
    override fun reset(selector: String, kill: Boolean): SpawnRuleResult {
        val ids = SpawnRuleRegistry.resolve(selector).map { it.id }.toSet()
        if (ids.isEmpty()) return SpawnRuleResult.Failure("Unknown spawn rule '$selector'.")
        val mobs = Bukkit.getWorlds().flatMap { it.entities }.filter { SpawnRuleTag.of(it) in ids }
        mobs.forEach { if (kill) it.remove() else SpawnRuleTag.clear(it) }
        // Both counters are cleared for every matched rule, including rules that had no mobs.
        ids.forEach { SpawnRuleRegistry.state(it).run { liveCount = 0; totalSpawned = 0 } }
        val what = if (ids.size == 1) "'${ids.first()}'" else "${ids.size} spawn rules"
        return SpawnRuleResult.Success("Reset $what: ${mobs.size} mob(s) ${if (kill) "removed" else "forgotten, left alive"}.")
    }

    /** The switches set by command, by rule id. */
    private fun saved(): Map<String, Boolean> {
        // With no file, there are no switches and the rules keep their loaded state.
        if (!stateFile.isFile) return emptyMap()
        val yaml = YamlConfiguration.loadConfiguration(stateFile)
        // In the merged map the disabled entries are added last, so an id in both lists ends up
        // false.
        return yaml.getStringList("enabled").associateWith { true } + yaml.getStringList("disabled").associateWith { false }
    }

    private companion object {
        const val SECTION = "SpawnRules"
        const val STATE_FILE = "spawnrules-state.yml"
        /**
         * These drive both the unknown-key warnings and the did-you-mean suggestions in read().
         */
        val KEYS = listOf("mob", "level", "pack-size", "rate", "caps", "conditions", "replaces", "effects", "enabled")
        val CAP_KEYS = listOf("per-chunk", "nearby", "nearby-radius", "per-world", "per-player")
    }
}
