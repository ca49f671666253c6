/*
 * Reads each draft file in NPCs/ into NpcRegistry and then calls NpcLive.sync, which respawns the
 * bodies. Commands go through edit or set, which rewrite the YAML and call load again, so the
 * files are the only stored record and the registry is rebuilt from them each time. Per-player
 * state lives in three concurrent maps: the selected placed id, players armed to select by
 * right-click, and the saved inventories of players in editor mode. Event handlers send
 * right-clicks on NPC bodies either to selection and editor tools or to the NPC's dialog and
 * effects.
 */
package kr.elrolia.model.bukkit.npc

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kr.elrolia.model.api.BetterModel
import kr.elrolia.model.api.bukkit.BetterModelBukkit
import kr.elrolia.model.api.event.PluginEndReloadEvent
import kr.elrolia.model.bukkit.diagnostic.ConfigDiagnostics
import kr.elrolia.model.bukkit.dialog.DialogRegistry
import kr.elrolia.model.bukkit.effect.EffectRegistry
import kr.elrolia.model.bukkit.license.LicenseLimits
import kr.elrolia.model.bukkit.util.toYaml
import kr.elrolia.model.util.info
import kr.elrolia.model.util.toComponent
import kr.elrolia.model.util.warn
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.server.PluginDisableEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.Plugin
import org.zalrotix.api.DialogsAPI
import org.zalrotix.api.EffectsAPI
import org.zalrotix.mob.boolOrNull
import org.zalrotix.mob.doubleOrNull

/**
 * Owns the NPC folder `NPCs/`: one file per draft (`NPCs/<draft>.yml`) with the draft's fields and its
 * placed copies under `placed:` (world, x, y, z, yaw, pitch plus any field the copy overrides). Every
 * command edits a file and [load]s again, so the registry and the live NPCs follow each change.
 * The free version loads [LicenseLimits.npcLimit] placed copies; the rest are refused and reported.
 */
class NpcManager(private val plugin: Plugin) : NpcOps, Listener {
    /**
     * Resolved once from the data folder; when it does not exist, listFiles returns null and load
     * sees no drafts, and edit creates it with mkdirs before its first save.
     */
    private val folder = File(plugin.dataFolder, FOLDER)

    /** Placed copies in the files at the last load, refused ones included: what a new copy counts against. */
    private var stored = 0
    /**
     * Player id to the placed id they last selected; load drops entries whose copy is gone, and a
     * placed rename rewrites them.
     */
    private val selections = ConcurrentHashMap<UUID, String>()
    /**
     * Players who ran armSelect: their next right-click on an NPC selects it and takes them out of
     * the set, and quitting takes them out too.
     */
    private val arming: MutableSet<UUID> = ConcurrentHashMap.newKeySet()

    /** The inventories of players in editor mode, given back when they leave it. */
    private val editors: MutableMap<UUID, List<ItemStack?>> = ConcurrentHashMap()

    /** Loads `NPCs/` now and after every reload, and starts the tick that moves the NPCs. */
    fun register() {
        load()
        val platform = BetterModelBukkit.platform()
        // One tick of delay and a one-tick period, so NpcLive.tick moves every body once per
        // server tick.
        platform.scheduler().globalTaskTimer(1L, 1L) { NpcLive.tick() }
        // The files are read again after each PluginEndReloadEvent, so read checks models against
        // the models loaded after that reload.
        platform.eventBus().subscribe(plugin, PluginEndReloadEvent::class.java) { load() }
    }

    /** (Re)reads every draft file into [NpcRegistry], reporting into the **NPCs** section, and respawns what changed. */
    fun load() {
        // Errors and warnings gather in this session and are published once, with the summary
        // line, at the end of load.
        val diagnostics = ConfigDiagnostics.open(SECTION, plugin.logger)
        val budget = LicenseLimits.Budget(LicenseLimits.npcLimit, "NPCs")
        // Insertion ordered, so drafts stay in the sorted file order.
        val drafts = linkedMapOf<String, NpcDefinition>()
        // Shared across all files, so a placed id already used in another draft's file is skipped
        // as well, which keeps placed ids unique over the whole folder.
        val seen = mutableSetOf<String>()
        // Counts every well-formed copy before the licence budget filters them.
        var found = 0
        // Sorting by name makes the result independent of directory order, including which copies
        // the budget keeps and which repeat of a placed id wins.
        for (file in folder.listFiles { f -> f.isFile && f.name.endsWith(".yml") }.orEmpty().sortedBy { it.name }) {
            val id = file.nameWithoutExtension
            // The file name is the draft id, so it must pass the same pattern as ids typed in
            // commands.
            if (!NpcRegistry.ID_PATTERN.matches(id)) {
                diagnostics.error(file.name, null, "'$id' is not a valid NPC id - skipped", "name the file with letters, digits, _ and - only")
                continue
            }
            // A file that does not parse is skipped on its own, and the other drafts still load.
            val yaml = runCatching { YamlConfiguration().apply { load(file) } }.getOrNull()
            if (yaml == null) {
                diagnostics.error(file.name, null, "could not be read as YAML - skipped", "check the file's indentation")
                continue
            }
            // read has already reported why a draft is unusable, so a null only skips the file.
            val draft = read(id, yaml, file.name, diagnostics) ?: continue
            val placed = yaml.getConfigurationSection("placed")
            val placements = placed?.getKeys(false).orEmpty().mapNotNull { pid ->
                val where = "npc '$id' -> placed -> $pid"
                // The assertion holds because the keys were taken from placed itself.
                val section = placed!!.getConfigurationSection(pid)
                when {
                    section == null -> diagnostics.error(file.name, where, "not a section - skipped", "give it world, x, y, z, yaw, pitch")
                    // Because of short-circuiting, an id that fails the pattern is never added to
                    // seen; a well-formed id seen before makes add return false.
                    !NpcRegistry.ID_PATTERN.matches(pid) || !seen.add(pid) ->
                        diagnostics.error(file.name, where, "invalid or repeated placed id - skipped", "placed ids are unique: letters, digits, _ and -")
                    else -> return@mapNotNull placement(pid, section, file.name, where, diagnostics)
                }
                // The error branches fall through to null, which mapNotNull drops.
                null
            }
            found += placements.size
            // Each copy asks the budget in turn, labelled draft: copy; refused copies stay out of
            // the registry but remain counted in found.
            drafts[id] = draft.copy(placements = placements.filter { budget.take("$id: ${it.id}") })
        }
        LicenseLimits.refused("npcs", budget.lines())
        // stored counts every copy in the files, refused ones included, so full refuses new copies
        // once the files hold npcLimit even if some of them did not load.
        stored = found
        // The registry is replaced before the selection prune and sync, because both read placed
        // ids from it.
        NpcRegistry.replaceAll(drafts)
        selections.values.removeIf { !NpcRegistry.isPlaced(it) }
        // sync compares the new registry with the live bodies and respawns only what differs.
        NpcLive.sync()
        diagnostics.publish("Loaded ${drafts.size} NPC(s), ${NpcRegistry.placedIds().size} placed.")
    }

    /**
     * A missing type means player and an invalid one skips the draft; an unloaded model only
     * warns, and the model name is still kept. Placements are added later by load through copy.
     */
    private fun read(id: String, y: ConfigurationSection, file: String, d: ConfigDiagnostics.Session): NpcDefinition? {
        val where = "npc '$id'"
        val type = y.getString("type", "player")!!
        val base = entityTypeOf(type) ?: run {
            d.error(file, "$where -> type", "'$type' is no entity type an NPC can be - skipped", "e.g. 'type: player' or 'type: villager'")
            return null
        }
        val model = y.getString("model")
        if (model != null && BetterModel.modelOrNull(model) == null) d.warn(file, "$where -> model", "model '$model' is not loaded - shown without it")
        fun flag(key: String, default: Boolean) = y.boolOrNull(key, d, file, where) ?: default
        // An absent key gives the default silently; a present value that of cannot map gives the
        // default plus a warning that names the rejected value.
        fun <T> choice(key: String, of: (String?) -> T?, default: T): T = y.getString(key)?.let { value ->
            of(value) ?: default.also { d.warn(file, "$where -> $key", "unknown $key '$value' - '$default' used") }
        } ?: default
        // A radius outside MIN_RADIUS..MAX_RADIUS becomes null instead of being clamped, so moving
        // falls back to NpcBehaviour.DEFAULT_RADIUS.
        val radius = y.doubleOrNull("radius", d, file, where)?.takeIf { it in NpcBehaviour.MIN_RADIUS..NpcBehaviour.MAX_RADIUS }
        // Positional arguments follow NpcDefinition's constructor order; placements stay empty
        // here.
        return NpcDefinition(
            id, base, model, y.getString("skin"), y.getString("display"),
            flag("nametag", true), flag("look", false), flag("follow", false), flag("glowing", false), flag("gravity", true),
            y.getString("dialog"), y.getStringList("effects"),
            choice("positioning", NpcPositioning::of, NpcPositioning.STATIC), choice("behaviour", NpcBehaviour::of, NpcBehaviour.NONE), radius,
        )
    }

    private fun placement(pid: String, p: ConfigurationSection, file: String, where: String, d: ConfigDiagnostics.Session): Placement {
        // Position keys build the Position, known override keys become overrides, and anything
        // else only warns.
        val (known, unknown) = p.getKeys(false).filter { it !in POSITION_KEYS }.partition { it in OVERRIDE_KEYS }
        unknown.forEach { d.warn(file, "$where -> $it", "unknown field - ignored", "a copy may override: ${OVERRIDE_KEYS.joinToString()}") }
        // A missing world reads as world and missing numbers read as 0 through getDouble; yaw and
        // pitch are stored as doubles and narrowed to float.
        val position = Placement.Position(
            p.getString("world", "world")!!, p.getDouble("x"), p.getDouble("y"), p.getDouble("z"), p.getDouble("yaw").toFloat(), p.getDouble("pitch").toFloat(),
        )
        // Overrides stay as strings; withOverrides parses them and keeps the draft's value when
        // parsing fails.
        return Placement(pid, position, known.associateWith { p.getString(it)!! })
    }

    // ---- edits: each writes the draft's file, then reloads ----

    private fun edit(draft: String, message: String, change: (YamlConfiguration) -> Unit): NpcResult {
        val file = File(folder, "$draft.yml")
        // A missing file starts from empty YAML, which is how a brand-new draft is written.
        val yaml = if (file.isFile) file.toYaml() else YamlConfiguration()
        change(yaml)
        // mkdirs runs before save so the first NPC can be written even when the folder does not
        // exist yet.
        folder.mkdirs()
        yaml.save(file)
        // Reloading makes the registry and the live bodies follow the saved file before the
        // success message returns.
        load()
        return NpcResult.Success(message)
    }

    /**
     * Sets [fields] on a draft, or as overrides of one placed copy ([id] a placed id); an override
     * equal to the draft's own value is dropped.
     */
    private fun set(id: String, message: String, vararg fields: Pair<String, Any?>): NpcResult {
        // Unknown ids fail before any file is touched.
        val draft = draftIdOf(id) ?: return unknown(id)
        // A draft id writes top-level keys and a placed id writes under its section, for example
        // placed.guard-2.display for copy guard-2.
        val at = if (NpcRegistry.isDraft(id)) "" else "placed.$id."
        return edit(draft, message) { y ->
            fields.forEach { (key, value) -> y.set(at + key, value?.takeUnless { at.isNotEmpty() && it.toString() == y.getString(key) }) }
        }
    }

    /**
     * Writes a copy's six position keys; yaw and pitch are widened to double to match how
     * placement reads them back.
     */
    private fun YamlConfiguration.place(pid: String, at: Location) =
        listOf("world" to at.world.name, "x" to at.x, "y" to at.y, "z" to at.z, "yaw" to at.yaw.toDouble(), "pitch" to at.pitch.toDouble())
            .forEach { (key, value) -> set("placed.$pid.$key", value) }

    /**
     * A draft id maps to itself, a placed id to the draft whose file holds it, and anything else
     * to null.
     */
    private fun draftIdOf(id: String): String? = if (NpcRegistry.isDraft(id)) id else NpcRegistry.draftOf(id)?.id

    /** What [id] is: a draft, or a placed copy with its overrides. */
    private fun effective(id: String): NpcDefinition? =
        NpcRegistry.draft(id) ?: NpcRegistry.placement(id)?.let { NpcRegistry.draftOf(id)!!.withOverrides(it.overrides) }

    private fun unknown(id: String) = NpcResult.Failure("No NPC '$id' - /npc list shows the ids.")

    private fun notPlaced(id: String) = NpcResult.Failure("'$id' is not a placed NPC - this is set per placed copy (/npc list).")

    /**
     * The id must match the pattern and be free both in the registry and as a file name, so a
     * draft file that was skipped at load still blocks its name.
     */
    private fun badId(id: String): NpcResult? = when {
        !NpcRegistry.ID_PATTERN.matches(id) -> NpcResult.Failure("'$id' is not a valid NPC id - use letters, digits, _ and -.")
        NpcRegistry.idTaken(id) || File(folder, "$id.yml").exists() -> NpcResult.Failure("The NPC id '$id' is taken.")
        else -> null
    }

    /** The free-version refusal once the files hold as many copies as the licence allows. */
    private fun full(): NpcResult? = if (stored < LicenseLimits.npcLimit) null
    else NpcResult.Failure("Free version limit reached: ${LicenseLimits.FREE_NPCS} NPCs - buy a license to place more.")

    /** The first free `<draft>-<n>`. */
    private fun nextId(draft: String): String {
        // Copies already in the draft's file count as taken even when they are not in the
        // registry, such as copies the budget refused.
        val inFile = File(folder, "$draft.yml").takeIf { it.isFile }?.toYaml()?.getConfigurationSection("placed")?.getKeys(false).orEmpty()
        // Counts up from 1: with guard-1 and guard-2 taken, the result is guard-3.
        return generateSequence(1) { it + 1 }.map { "$draft-$it" }.first { !NpcRegistry.idTaken(it) && it !in inFile }
    }

    private fun onOff(on: Boolean) = if (on) "on" else "off"

    /**
     * The name is checked as a new draft id and against the limit; its first copy is named by
     * nextId, so draft guard gets guard-1.
     */
    override fun create(player: Player, name: String, location: Location): NpcResult {
        (badId(name) ?: full())?.let { return it }
        val pid = nextId(name)
        // badId has ruled out an existing file, so edit starts from empty YAML, writes DEFAULTS
        // and the position, and the player's selection is set after the reload.
        return edit(name, "Created NPC '$name', placed as '$pid' (selected).") { y ->
            DEFAULTS.forEach { (key, value) -> y.set(key, value) }
            y.place(pid, location)
        }.also { selections[player.uniqueId] = pid }
    }

    override fun spawnInstance(player: Player, npc: String, location: Location, placedId: String?): NpcResult {
        if (!NpcRegistry.isDraft(npc)) return NpcResult.Failure("No NPC draft '$npc' - /npc list shows the drafts.")
        (placedId?.let(::badId) ?: full())?.let { return it }
        val pid = placedId ?: nextId(npc)
        return edit(npc, "Placed '$pid', a copy of '$npc' (selected).") { it.place(pid, location) }.also { selections[player.uniqueId] = pid }
    }

    override fun toggleEditor(player: Player): NpcResult {
        // A second call while in editor mode only restores the saved inventory.
        if (giveBack(player)) return NpcResult.Success("Editor off - your inventory is back.")
        val inventory = player.inventory
        // Clones are saved so the stored list does not change along with the live inventory.
        editors[player.uniqueId] = (0 until inventory.size).map { inventory.getItem(it)?.clone() }
        inventory.clear()
        // Each tool's hotbar slot is its enum ordinal.
        Tool.entries.forEachIndexed { slot, tool ->
            inventory.setItem(slot, ItemStack(tool.material).apply { editMeta { it.displayName(tool.label.toComponent(NamedTextColor.GOLD)) } })
        }
        return NpcResult.Success("Editor on - right-click an NPC with a tool (${Tool.entries.joinToString { it.label }}); /npc editor gives your inventory back.")
    }

    private fun giveBack(player: Player): Boolean {
        // Returns false when the player is not in editor mode, leaving their inventory untouched.
        val saved = editors.remove(player.uniqueId) ?: return false
        player.inventory.clear()
        // Every saved slot is set again, nulls included, which empties slots that were empty
        // before.
        saved.forEachIndexed { slot, item -> player.inventory.setItem(slot, item) }
        return true
    }

    override fun armSelect(player: Player): NpcResult {
        arming += player.uniqueId
        return NpcResult.Success("Right-click an NPC to select it.")
    }

    override fun deselect(player: Player): NpcResult {
        // Deselecting also cancels a pending armSelect.
        arming -= player.uniqueId
        val was = selections.remove(player.uniqueId) ?: return NpcResult.Failure("You have no NPC selected.")
        return NpcResult.Success("Deselected '$was'.")
    }

    /**
     * A selection whose copy has gone yields null here, although its entry may remain until the
     * next load.
     */
    override fun selectionOf(player: Player): NpcOps.Selection? =
        selections[player.uniqueId]?.takeIf(NpcRegistry::isPlaced)?.let(NpcOps::Selection)

    override fun removeDefinition(id: String): NpcResult = when {
        NpcRegistry.isDraft(id) -> {
            // The count is taken before the delete, since load removes the draft from the
            // registry.
            val copies = NpcRegistry.draft(id)!!.placements.size
            // Deleting the draft's file removes the draft and every copy it holds in one step.
            File(folder, "$id.yml").delete()
            load()
            NpcResult.Success("Removed NPC '$id' and its $copies placed copies.")
        }
        // Setting the section to null deletes the copy's whole entry.
        NpcRegistry.isPlaced(id) -> edit(draftIdOf(id)!!, "Removed placed NPC '$id'.") { it.set("placed.$id", null) }
        else -> unknown(id)
    }

    override fun removeInstance(player: Player): NpcResult =
        selectionOf(player)?.let { removeDefinition(it.placedId) } ?: NpcResult.Failure("You have no placed NPC selected - /npc select, or pass an id.")

    override fun rename(id: String, newName: String): NpcResult {
        badId(newName)?.let { return it }
        return when {
            NpcRegistry.isDraft(id) -> {
                // Copies keep their own placed ids when their draft is renamed.
                File(folder, "$id.yml").renameTo(File(folder, "$newName.yml"))
                load()
                NpcResult.Success("Renamed NPC '$id' to '$newName' ($FOLDER/$newName.yml).")
            }
            NpcRegistry.isPlaced(id) -> {
                // Selections are rewritten before edit runs load, because load's prune would
                // otherwise drop those pointing at the old id.
                selections.replaceAll { _, selected -> if (selected == id) newName else selected }
                edit(draftIdOf(id)!!, "Renamed placed NPC '$id' to '$newName'.") { y ->
                    y.set("placed.$newName", y.getConfigurationSection("placed.$id"))
                    y.set("placed.$id", null)
                }
            }
            else -> unknown(id)
        }
    }

    override fun setType(id: String, type: String): NpcResult {
        val base = entityTypeOf(type)
        return when {
            // A name that is an entity type wins over a model name and clears the model; on a copy
            // this only removes its own model override, so a model on the draft still shows.
            base != null -> set(id, "'$id' is now a ${base.name.lowercase()}.", "type" to base.name.lowercase(), "model" to null)
            BetterModel.modelOrNull(type) != null -> set(id, "'$id' now shows model '$type'.", "model" to type)
            else -> NpcResult.Failure("'$type' is neither an entity type nor a loaded model.")
        }
    }

    /**
     * SKIN accepts 3 to 16 letters, digits or underscores.
     */
    override fun setSkin(id: String, skin: String): NpcResult =
        if (!SKIN.matches(skin)) NpcResult.Failure("'$skin' is not a player name (3-16 letters, digits or _).")
        else set(id, "Skin of '$id' set to '$skin'.", "skin" to skin)

    override fun setDisplay(id: String, display: String): NpcResult = set(id, "Display name of '$id' set to '$display'.", "display" to display)

    override fun setNametag(id: String, enabled: Boolean?): NpcResult {
        // A null enabled toggles the value that id currently shows, overrides included.
        val on = enabled ?: !(effective(id) ?: return unknown(id)).nametag
        return set(id, "Nametag of '$id' ${onOff(on)}.", "nametag" to on)
    }

    override fun setDialog(id: String, dialog: String?): NpcResult = when {
        // A dialog must exist in DialogRegistry before it is written.
        dialog != null && DialogRegistry.get(dialog) == null -> NpcResult.Failure("No dialog '$dialog' in Dialogs/.")
        dialog == null -> set(id, "Dialog of '$id' cleared.", "dialog" to null)
        else -> set(id, "'$id' starts dialog '$dialog' on right-click.", "dialog" to dialog)
    }

    override fun addEffect(id: String, effect: String): NpcResult {
        // Effects are draft-only: a placed id resolves to its draft, and the list is written at
        // top level for all copies.
        val draft = draftIdOf(id)?.let(NpcRegistry::draft) ?: return unknown(id)
        return when (effect) {
            !in EffectRegistry.ids() -> NpcResult.Failure("No effect '$effect'.")
            in draft.effects -> NpcResult.Failure("'${draft.id}' already runs '$effect'.")
            else -> set(draft.id, "'${draft.id}' runs effect '$effect' on right-click.", "effects" to draft.effects + effect)
        }
    }

    override fun removeEffect(id: String, effect: String): NpcResult {
        val draft = draftIdOf(id)?.let(NpcRegistry::draft) ?: return unknown(id)
        if (effect !in draft.effects) return NpcResult.Failure("'${draft.id}' does not run '$effect'.")
        return set(draft.id, "'${draft.id}' no longer runs '$effect'.", "effects" to draft.effects - effect)
    }

    override fun toggleLook(id: String): NpcResult {
        val on = !(effective(id) ?: return unknown(id)).look
        return set(id, "Looking at players ${onOff(on)} for '$id'.", "look" to on)
    }

    override fun setFollow(id: String, enabled: Boolean?): NpcResult {
        val on = enabled ?: !(effective(id) ?: return unknown(id)).follow
        return set(id, "Following players ${onOff(on)} for '$id'.", "follow" to on)
    }

    /**
     * Positioning is written only as a copy's override.
     */
    override fun setPositioning(placedId: String, positioning: NpcPositioning): NpcResult =
        if (!NpcRegistry.isPlaced(placedId)) notPlaced(placedId)
        else set(placedId, "'$placedId' is now ${positioning.key}.", "positioning" to positioning.key)

    override fun setBehaviour(placedId: String, behaviour: NpcBehaviour, radius: Double?): NpcResult {
        if (!NpcRegistry.isPlaced(placedId)) return notPlaced(placedId)
        if (radius != null && radius !in NpcBehaviour.MIN_RADIUS..NpcBehaviour.MAX_RADIUS) {
            return NpcResult.Failure("The radius must be between ${NpcBehaviour.MIN_RADIUS} and ${NpcBehaviour.MAX_RADIUS} blocks.")
        }
        // PLAYERLIKE always uses its fixed radius; radius-using behaviours take the given radius,
        // else the current one, else DEFAULT_RADIUS; others write null, deleting the radius key.
        val r = when {
            behaviour == NpcBehaviour.PLAYERLIKE -> NpcBehaviour.PLAYERLIKE_RADIUS
            behaviour.usesRadius -> radius ?: effective(placedId)?.behaviourRadius ?: NpcBehaviour.DEFAULT_RADIUS
            else -> null
        }
        return set(placedId, "'$placedId' behaviour: ${behaviour.key}${r?.let { " within $it blocks" } ?: ""}.", "behaviour" to behaviour.key, "radius" to r)
    }

    override fun toggleGlowing(id: String): NpcResult {
        val on = !(effective(id) ?: return unknown(id)).glowing
        return set(id, "Glowing ${onOff(on)} for '$id'.", "glowing" to on)
    }

    override fun toggleGravity(id: String): NpcResult {
        val on = !(effective(id) ?: return unknown(id)).gravity
        return set(id, "Gravity ${onOff(on)} for '$id'.", "gravity" to on)
    }

    override fun locationOf(player: Player, id: String?): Location? {
        // No id means the selection; a draft id means its first copy; the answer is the live
        // body's location, or null without a body.
        val pid = when {
            id == null -> selectionOf(player)?.placedId
            NpcRegistry.isPlaced(id) -> id
            else -> NpcRegistry.draft(id)?.placements?.firstOrNull()?.id
        } ?: return null
        return NpcLive.location(pid)
    }

    override fun teleportSelectedTo(player: Player, location: Location): NpcResult {
        val pid = selectionOf(player)?.placedId ?: return NpcResult.Failure("You have no placed NPC selected - /npc select first.")
        // The player's location becomes the copy's stored position, and load then syncs the live
        // NPCs.
        return edit(draftIdOf(pid)!!, "Moved '$pid' to you.") { it.place(pid, location) }
    }

    override fun npcIdOf(entity: Entity): String? = NpcLive.placedIdOf(entity)

    // ---- live side ----

    /** Right-click: selects (after /npc select, or with an editor tool), else starts the NPC's dialog and runs its effects. */
    @EventHandler
    fun onInteract(event: PlayerInteractEntityEvent) {
        // Clicks on entities without the key are left alone.
        val pid = npcIdOf(event.rightClicked) ?: return
        event.isCancelled = true
        // The event is cancelled for both hands but acted on only for the main hand, so one click
        // acts once.
        if (event.hand != EquipmentSlot.HAND) return
        val player = event.player
        // Removing the player from arming both tests for and uses up a pending select.
        if (arming.remove(player.uniqueId) || player.uniqueId in editors) {
            selections[player.uniqueId] = pid
            // Tools count only in editor mode; an armed player holding a stick outside it just
            // selects.
            val tool = Tool.entries.firstOrNull { it.material == player.inventory.itemInMainHand.type }?.takeIf { player.uniqueId in editors }
            when (val result = tool?.use?.invoke(this, pid) ?: NpcResult.Success("Selected NPC '$pid'.")) {
                is NpcResult.Success -> player.info(result.message)
                is NpcResult.Failure -> player.warn(result.message)
            }
            return
        }
        // Dialog and effects come from the definition as this copy sees it, overrides included.
        val npc = effective(pid) ?: return
        npc.dialog?.let { DialogsAPI.start(player, it, event.rightClicked, npc.display ?: npc.id) }
        npc.effects.forEach { EffectsAPI.run(it, event.rightClicked, player) }
    }

    /** Editor mode: right-clicking a block creates an NPC on it facing the player, auto-named `npc-<n>` like copies are. */
    @EventHandler
    fun onBlockClick(event: PlayerInteractEvent) {
        val player = event.player
        // Only right-clicks on a block by a player in editor mode act here.
        if (event.action != Action.RIGHT_CLICK_BLOCK || player.uniqueId !in editors) return
        event.isCancelled = true
        if (event.hand != EquipmentSlot.HAND) return
        // The top centre of the clicked block, with yaw turned 180 degrees so the NPC faces the
        // player.
        val at = event.clickedBlock!!.location.add(0.5, 1.0, 0.5).apply { yaw = player.location.yaw + 180f }
        // The first npc-n that passes badId; create can still fail on the licence limit.
        val result = create(player, generateSequence(1) { it + 1 }.map { "npc-$it" }.first { badId(it) == null }, at)
        if (result is NpcResult.Success) player.info(result.message) else player.warn(result.message)
    }

    @EventHandler
    fun onJoin(event: PlayerJoinEvent) = NpcLive.showTo(event.player)

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        // Quitting restores the inventory so no editor tools stay with the player; the selection
        // is kept.
        giveBack(event.player)
        arming -= event.player.uniqueId
    }

    @EventHandler
    fun onDisable(event: PluginDisableEvent) {
        if (event.plugin != plugin) return
        // Online editors get their inventories back before the bodies are despawned.
        editors.keys.mapNotNull { plugin.server.getPlayer(it) }.forEach(::giveBack)
        NpcLive.clear()
    }

    /** The editor's tools, in hotbar order: what right-clicking an NPC with each does. */
    private enum class Tool(val material: Material, val label: String, val use: NpcManager.(String) -> NpcResult) {
        SELECT(Material.STICK, "Select", { NpcResult.Success("Selected NPC '$it'.") }),
        LOOK(Material.SPYGLASS, "Toggle look", { toggleLook(it) }),
        GLOWING(Material.GLOWSTONE_DUST, "Toggle glowing", { toggleGlowing(it) }),
        GRAVITY(Material.FEATHER, "Toggle gravity", { toggleGravity(it) }),
        /**
         * Called with a placed id, so it removes only the clicked copy, never the draft.
         */
        REMOVE(Material.BARRIER, "Remove copy", { removeDefinition(it) }),
    }

    private companion object {
        const val FOLDER = "NPCs"
        const val SECTION = "NPCs"
        val SKIN = Regex("[A-Za-z0-9_]{3,16}")
        val POSITION_KEYS = setOf("world", "x", "y", "z", "yaw", "pitch")
        val OVERRIDE_KEYS = setOf("type", "model", "skin", "display", "nametag", "look", "follow", "glowing", "gravity", "dialog", "positioning", "behaviour", "radius")

        /** The fields a new draft is written with. */
        val DEFAULTS = listOf(
            "type" to "player", "nametag" to true, "look" to false, "follow" to false, "glowing" to false, "gravity" to true,
            "positioning" to "static", "behaviour" to "none",
        )
    }
}
