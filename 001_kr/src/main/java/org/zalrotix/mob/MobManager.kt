/*
 * Reads mob definitions from every YAML file under the mob folder, apart from the top-level
 * spawners file, checks each section field by field with warnings into one diagnostics session,
 * and publishes the results into MobRegistry. load builds fresh maps on each run and swaps them in
 * only at the end, so the registry never holds a half-read folder. read turns one section into a
 * MobDefinition, with readEquipment and itemOf handling the equipment block. The MobOps edits all
 * go through edit, which saves the file, runs load again and reports whether the mob came back
 * loaded.
 */
package org.zalrotix.mob

import java.io.File
import kr.elrolia.model.api.BetterModel
import kr.elrolia.model.api.bukkit.BetterModelBukkit
import kr.elrolia.model.api.event.PluginEndReloadEvent
import kr.elrolia.model.bukkit.diagnostic.ConfigDiagnostics
import kr.elrolia.model.bukkit.effect.EffectManager
import kr.elrolia.model.bukkit.effect.Suggest
import kr.elrolia.model.bukkit.effect.parseTicks
import kr.elrolia.model.bukkit.license.LicenseLimits
import kr.elrolia.model.bukkit.mob.CustomItems
import kr.elrolia.model.bukkit.mob.FieldParse
import kr.elrolia.model.bukkit.mob.MobDefinition
import kr.elrolia.model.bukkit.mob.MobEquipment
import kr.elrolia.model.bukkit.mob.MobFieldKind
import kr.elrolia.model.bukkit.mob.MobFields
import kr.elrolia.model.bukkit.mob.MobOps
import kr.elrolia.model.bukkit.mob.MobRegistry
import kr.elrolia.model.bukkit.mob.MobResult
import org.bukkit.Material
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.EntityType
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.Plugin

/** A numeric option, or `null` after warning for a value it can't read. */
internal fun ConfigurationSection.doubleOrNull(
    path: String,
    diagnostics: ConfigDiagnostics.Session,
    fileName: String,
    where: String,
): Double? {
    // A missing key returns null without a warning, so an unset option quietly keeps the default.
    val raw = this[path] ?: return null
    // A YAML number is used as is; anything else is trimmed and parsed as text, so a quoted '20'
    // still reads as 20.0.
    return (raw as? Number)?.toDouble()
        ?: raw.toString().trim().toDoubleOrNull()
        ?: run {
            // Reached only when neither form parses, e.g. 'fast'; the caller gets null and falls
            // back to the default.
            diagnostics.warn(
                fileName,
                "$where -> $path",
                "'$raw' isn't a number - ignored, the vanilla default is used instead",
                "write a plain number, e.g. '$path: 20'",
            )
            null
        }
}

/** A boolean option, or `null` after warning for a value it can't read. */
internal fun ConfigurationSection.boolOrNull(
    path: String,
    diagnostics: ConfigDiagnostics.Session,
    fileName: String,
    where: String,
): Boolean? {
    val raw = this[path] ?: return null
    // A real YAML boolean is taken first, then true/yes/on or false/no/off after trimming and
    // lowercasing, so ' On ' reads as true.
    return (raw as? Boolean)
        ?: when (raw.toString().trim().lowercase()) {
            "true", "yes", "on" -> true

            "false", "no", "off" -> false

            else -> null
        }
        ?: run {
            // Any other text, e.g. 'maybe', warns and yields null.
            diagnostics.warn(
                fileName,
                "$where -> $path",
                "'$raw' isn't a yes/no value - ignored, the vanilla default is used instead",
                "write true or false, e.g. '$path: true'",
            )
            null
        }
}

/**
 * Owns the `Mobs/` folder: every file's top-level keys are mobs (`spawners.yml` belongs to the
 * spawners), each read into a [MobDefinition] under the [MobFields] keys and published into
 * [MobRegistry]; a mob whose model isn't loaded is disabled with its reason, and the free version
 * loads at most [LicenseLimits.FREE_MOBS]. As [MobOps] it writes a mob's file and reloads it.
 */
class MobManager(
    private val plugin: Plugin,
) : MobOps {
    val folder = File(plugin.dataFolder, FOLDER)

    /** The file each loaded or disabled mob was read from. */
    private var files: Map<String, File> = emptyMap()

    /** Loads `Mobs/` now and again after every reload. */
    fun register() {
        // Runs once at registration, then again on every PluginEndReloadEvent.
        load()
        BetterModelBukkit.platform().eventBus().subscribe(plugin, PluginEndReloadEvent::class.java) {
            load()
        }
    }

    /** (Re)reads every mob file, reporting into the **Mobs** section. */
    fun load() {
        // Each load opens a new session, and publish at the end reports only this run's findings.
        val diagnostics = ConfigDiagnostics.open(SECTION, plugin.logger)
        // Creates the folder, so the walk below and create's file writes find it in place.
        folder.mkdirs()
        // Linked maps keep the order of sorted file paths and then key order within each file.
        val mobs = linkedMapOf<String, MobDefinition>()
        val disabled = linkedMapOf<String, String>()
        val from = linkedMapOf<String, File>()
        // Both budgets start empty on every load: one counts admitted mobs, the other counts
        // effect lines.
        val budget = LicenseLimits.Budget(LicenseLimits.mobLimit, "entities")
        val lineBudget = LicenseLimits.Budget(LicenseLimits.effectLineLimit, "effect lines")
        // The walk goes into subfolders. Only the spawners file directly in the folder is left
        // out. Sorting by path makes duplicate handling stable: if a.yml and b.yml both declare
        // 'boss', the copy in b.yml is the one reported.
        val files = folder.walkTopDown()
            .filter { it.isFile && it.extension in setOf("yml", "yaml") && it != File(folder, SPAWNERS_FILE) }
            .sortedBy { it.path }
        for (file in files) {
            // A forward-slash path relative to the folder, e.g. 'bosses/dragon.yml', used as the
            // file label in every message.
            val name = file.relativeTo(folder).invariantSeparatorsPath
            // A file that fails to parse is skipped whole. The other files still load.
            val config = runCatching { YamlConfiguration().apply { load(file) } }.getOrNull()
            if (config == null) {
                diagnostics.error(name, null, "could not be read as YAML - no mobs loaded from it", "check the file's indentation")
                continue
            }
            for (id in config.getKeys(false)) {
                val section = config.getConfigurationSection(id)
                // The checks run in order: the section shape, then the id pattern, then
                // duplicates. The first one that fails decides the message.
                when {
                    section == null -> diagnostics.error(name, "mob '$id'", "not a config section - skipped", "write '$id:' then indent 'base: zombie' under it")
                    !MobRegistry.ID_PATTERN.matches(id) -> diagnostics.error(name, "mob '$id'", "the id has characters an id can't use - skipped", "use letters, digits, '_', '.' and '-'")
                    id in from -> diagnostics.error(name, "mob '$id'", "already declared in ${from[id]?.name} - skipped", "give one of them another id")
                    else -> {
                        // The id is recorded before it is read, so a mob later dropped for a bad
                        // base still claims its id and its file. That blocks later duplicates and
                        // lets setField find the file.
                        from[id] = file
                        // A mob whose model isn't loaded is disabled without spending budget. A
                        // mob with no model skips that check and goes straight to the budget.
                        read(id, section, diagnostics, name, lineBudget) { model ->
                            if (model != null && BetterModel.modelOrNull(model) == null) {
                                disabled[id] = "its model '$model' isn't loaded"
                                diagnostics.error(name, "mob '$id' -> model", "model '$model' isn't loaded - the mob is disabled", "put $model.bbmodel in models/ and reload")
                                false
                            } else {
                                // When the budget refuses the id, the mob is recorded as disabled
                                // with the free-version reason.
                                budget.take(id).also { if (!it) disabled[id] = "the free version loads at most ${LicenseLimits.FREE_MOBS} entities" }
                            }
                        }?.let { mobs[id] = it }
                    }
                }
            }
        }
        // Growth and breeding targets may be declared in any file, so they are checked last.
        for (mob in mobs.values) {
            // Both references are checked only after all files are read, since the target may sit
            // in a later file.
            for ((what, target) in listOf("child" to mob.child, "aging.grows-into" to mob.aging?.growsInto)) {
                // A target that is disabled still counts as declared, so it raises no warning.
                if (target != null && target !in mobs && target !in disabled) {
                    // Suggestions come only from loaded mob ids.
                    diagnostics.warn(from[mob.id]?.relativeTo(folder)?.invariantSeparatorsPath.orEmpty(), "mob '${mob.id}' -> $what", "'$target' isn't a declared mob", Suggest.didYouMean(target, mobs.keys)?.let { "did you mean '$it'?" })
                }
            }
        }
        // Replaced whole on each load. setField and setEquipment look files up here.
        this.files = from
        LicenseLimits.refused("mobs", budget.lines())
        LicenseLimits.refused("mob effects", lineBudget.lines())
        // The refused lines above are reported once per load, after every file is read.
        LicenseLimits.noteMobEffectLines(lineBudget.spent)
        // A single replace puts the loaded mobs and the disabled reasons into the registry
        // together.
        MobRegistry.replaceAll(mobs, disabled)
        // e.g. 'Loaded 12 mob(s), 2 disabled.'
        diagnostics.publish("Loaded ${mobs.size} mob(s)" + (if (disabled.isEmpty()) "." else ", ${disabled.size} disabled."))
    }

    /**
     * One mob's section, or null when it has no usable base or [admit] (given its model) refuses
     * it; only an admitted mob's effect lines are charged to [lineBudget].
     */
    private fun read(
        id: String,
        section: ConfigurationSection,
        diagnostics: ConfigDiagnostics.Session,
        file: String,
        lineBudget: LicenseLimits.Budget,
        admit: (model: String?) -> Boolean,
    ): MobDefinition? {
        val where = "mob '$id'"
        // Keys are checked only by their first segment, so 'aging' with nested keys passes as one
        // known key.
        for (key in section.getKeys(false)) {
            if (key !in KNOWN_KEYS) {
                diagnostics.warn(file, "$where -> $key", "unknown key '$key' - ignored",
                    Suggest.didYouMean(key, KNOWN_KEYS)?.let { "did you mean '$it'?" } ?: "known keys: ${KNOWN_KEYS.joinToString()}")
            }
        }
        // 'baseentity' is read as another spelling of 'base' when 'base' is absent.
        val baseName = section.getString("base") ?: section.getString("baseentity")
        // Only a successful parse that yields an EntityType counts. Anything else leaves base
        // null.
        val base = baseName?.let { (MobFields["base"]?.parse(it) as? FieldParse.Ok)?.value as? EntityType }
        if (base == null) {
            // The message tells a missing base apart from an unreadable one.
            diagnostics.error(file, "$where -> base", if (baseName == null) "no base entity - skipped" else "'$baseName' isn't an entity type that can be spawned - skipped", "e.g. 'base: zombie'")
            return null
        }
        // Holds only the fields that are present and valid. An absent field stays out, and
        // MobDefinition gets null for it.
        val values = HashMap<String, Any>()
        for (field in MobFields.ALL) {
            // The base was handled above, so it is skipped here.
            if (!section.contains(field.key) || field.key == "base") continue
            val value: Any? = when (val kind = field.kind) {
                is MobFieldKind.Decimal -> section.doubleOrNull(field.key, diagnostics, file, where)?.let { number ->
                    number.takeIf { it in kind.min..kind.max } ?: run {
                        // The range is inclusive at both ends. For example, with min 0 and max
                        // 1024, a value of 2000 warns and is dropped.
                        diagnostics.warn(file, "$where -> ${field.key}", "$number is outside ${kind.min} to ${kind.max} - ignored", field.description)
                        null
                    }
                }
                MobFieldKind.Toggle -> section.boolOrNull(field.key, diagnostics, file, where)
                // A blank string is treated as if the key were absent.
                MobFieldKind.Text, MobFieldKind.Model -> section.getString(field.key)?.trim()?.takeIf(String::isNotEmpty)
                MobFieldKind.Duration -> section.getString(field.key)?.let { raw ->
                    parseTicks(raw)?.takeIf { it > 0 }?.toLong() ?: run {
                        diagnostics.warn(file, "$where -> ${field.key}", "'$raw' isn't a duration - ignored", "e.g. '${field.key}: 20m' (30s, 20m, 1.5h)")
                        null
                    }
                }
                // These kinds produce no value in this loop.
                MobFieldKind.Base, MobFieldKind.Screen -> null
            }
            if (value != null) values[field.key] = value
        }
        // admit runs before the aging check and effect parsing. A refused mob gives no aging
        // warning and is charged no effect lines.
        if (!admit(values["model"] as String?)) return null
        val growsInto = values["aging.grows-into"] as String?
        val after = values["aging.after"] as Long?
        if ((growsInto == null) != (after == null)) {
            // With only one of the pair set, aging is dropped, because the definition below needs
            // both.
            diagnostics.warn(file, "$where -> aging", "aging needs both 'grows-into' and 'after' - ignored", "e.g. 'aging: {grows-into: adult_$id, after: 20m}'")
        }
        val effects = EffectManager.parseLines(section.getStringList("effects"), file, "$where -> effects", diagnostics)
            .filterIndexed { i, _ -> lineBudget.take("$id: effect line ${i + 1}") }
        // Each cast matches the type stored for that field's kind above.
        return MobDefinition(
            id = id,
            base = base,
            display = values["display"] as String?,
            model = values["model"] as String?,
            health = values["health"] as Double?,
            damage = values["damage"] as Double?,
            armor = values["armor"] as Double?,
            speed = values["speed"] as Double?,
            scale = values["scale"] as Double?,
            glowing = values["glowing"] as Boolean?,
            gravity = values["gravity"] as Boolean?,
            invulnerable = values["invulnerable"] as Boolean?,
            persistent = values["persistent"] as Boolean?,
            nameVisible = values["name-visible"] as Boolean?,
            ai = values["ai"] as Boolean?,
            silent = values["silent"] as Boolean?,
            collidable = values["collidable"] as Boolean?,
            invisible = values["invisible"] as Boolean?,
            canPickUpItems = values["can-pick-up-items"] as Boolean?,
            knockbackResistance = values["knockback-resistance"] as Double?,
            followRange = values["follow-range"] as Double?,
            attackKnockback = values["attack-knockback"] as Double?,
            faction = values["faction"] as String?,
            child = values["child"] as String?,
            aging = if (growsInto != null && after != null) MobDefinition.Aging(growsInto, after) else null,
            equipment = section.getConfigurationSection("equipment")?.let { readEquipment(it, diagnostics, file, where) },
            effects = effects,
        )
    }

    /** `equipment:` - a slot name to an item (`diamond_sword`, `nexo:ruby_blade`) or `{item, amount, drop-chance}`. */
    private fun readEquipment(
        section: ConfigurationSection,
        diagnostics: ConfigDiagnostics.Session,
        file: String,
        where: String,
    ): MobEquipment {
        // Both maps are keyed by slot, so a later key naming the same slot overwrites an earlier
        // one.
        val pieces = linkedMapOf<EquipmentSlot, ItemStack>()
        val chances = linkedMapOf<EquipmentSlot, Float>()
        for (key in section.getKeys(false)) {
            val slot = MobEquipment.slot(key) ?: run {
                diagnostics.warn(file, "$where -> equipment -> $key", "'$key' isn't an equipment slot - ignored", "use one of: ${MobEquipment.SLOTS.keys.joinToString()}")
                null
            } ?: continue
            val piece = section.getConfigurationSection(key)
            // The item comes from a nested 'item' key or from a plain string value. A key with
            // neither is skipped without a warning.
            val ref = piece?.getString("item") ?: section.getString(key) ?: continue
            val item = itemOf(ref) ?: run {
                diagnostics.warn(file, "$where -> equipment -> $key", "no item '$ref' - slot left empty", "a material such as 'iron_helmet', or 'nexo:<item id>' with Nexo installed")
                null
            } ?: continue
            // The amount is clamped to between 1 and the item's stack limit, so 'amount: 99' on a
            // sword gives 1. The plain-string form always gives 1.
            item.amount = piece?.getInt("amount", 1)?.coerceIn(1, item.maxStackSize) ?: 1
            pieces[slot] = item
            // Stored only when given, clamped to 0..1. For example, 1.5 becomes 1.0.
            piece?.doubleOrNull("drop-chance", diagnostics, file, "$where -> equipment -> $key")?.let { chances[slot] = it.toFloat().coerceIn(0f, 1f) }
        }
        return MobEquipment(pieces, chances)
    }

    /** A custom item `source:id` from a registered source, else a material. */
    private fun itemOf(ref: String): ItemStack? {
        // The text before the first colon, or empty if there is none. For 'nexo:ruby_blade' the
        // source is 'nexo' and the id is 'ruby_blade'.
        val source = ref.substringBefore(':', "")
        // A prefix that isn't a registered source falls through to the material lookup.
        if (source.isNotEmpty() && CustomItems.isRegistered(source)) return CustomItems.item(source, ref.substringAfter(':'))
        // Only materials that are items and not air are accepted.
        return Material.matchMaterial(ref)?.takeIf { it.isItem && !it.isAir }?.let(::ItemStack)
    }

    override fun create(id: String, base: EntityType): MobResult {
        if (!MobRegistry.ID_PATTERN.matches(id)) return MobResult.Failure("'$id' has characters an id can't use.")
        // Checking files as well catches ids that are declared but didn't load.
        if (MobRegistry.idTaken(id) || id in files) return MobResult.Failure("'$id' is already taken.")
        val file = File(folder, "$id.yml")
        if (file.exists()) return MobResult.Failure("Mobs/${file.name} already exists.")
        // edit returns null once the new mob has loaded, which becomes the success message.
        return edit(id, file) { it.set("base", base.name.lowercase()) }
            ?: MobResult.Success("Created entity '$id' in Mobs/${file.name}.")
    }

    override fun setField(id: String, key: String, value: Any?): MobResult {
        val field = MobFields[key] ?: return MobResult.Failure("'$key' isn't a mob field.")
        val file = files[id] ?: return MobResult.Failure("'$id' isn't declared in Mobs/.")
        return edit(id, file) { section ->
            // The field's other spelling goes either way, so it can't shadow the new value.
            if (field.clearKey != key) section.set(field.clearKey, null)
            // An EntityType is stored as its lowercase name. A null value removes the key.
            section.set(key, when (value) {
                is EntityType -> value.name.lowercase()
                else -> value
            })
        } ?: MobResult.Success(if (value == null) "${field.label} of '$id' is back to the default." else "${field.label} of '$id' set to ${MobRegistry[id]?.let(field::textOf) ?: value}.")
    }

    override fun setEquipment(id: String, slot: EquipmentSlot, item: ItemStack?, chance: Float?): MobResult {
        val file = files[id] ?: return MobResult.Failure("'$id' isn't declared in Mobs/.")
        // The current drop chance is kept, so swapping the item without giving a chance leaves the
        // chance unchanged.
        val keep = MobRegistry[id]?.equipment?.dropChances?.get(slot)
        // The slot's first name in SLOTS is the one written below.
        val name = MobEquipment.SLOTS.entries.first { it.value == slot }.key
        return edit(id, file) { section ->
            // Every spelling of the slot goes, then the slot is written under its first name.
            section.getConfigurationSection("equipment")?.getKeys(false)
                ?.filter { MobEquipment.slot(it) == slot }?.forEach { section.set("equipment.$it", null) }
            if (item != null) {
                // A custom item is written as 'source:id'. Otherwise the material's lowercase name
                // is used.
                val ref = CustomItems.identify(item)?.let { "${it.source.id}:${it.itemId}" } ?: item.type.name.lowercase()
                section.set("equipment.$name.item", ref)
                // The amount is written only above 1, which matches readEquipment's default.
                if (item.amount > 1) section.set("equipment.$name.amount", item.amount)
                (chance ?: keep)?.let { section.set("equipment.$name.drop-chance", it.toString().toDouble()) }
            } else if (section.getConfigurationSection("equipment")?.getKeys(false)?.isEmpty() == true) {
                // Emptying the last slot removes the whole 'equipment' block.
                section.set("equipment", null)
            }
        } ?: MobResult.Success(when {
            item == null -> "Emptied the $name slot of '$id'."
            // e.g. a chance of 0.25 reads as '25%'.
            chance != null -> "The $name of '$id' now drops ${(chance * 100).toInt()}% of the time."
            else -> "Put ${item.type.name.lowercase()} in the $name slot of '$id'."
        })
    }

    /**
     * Edits [id]'s section of [file], saves and reloads; a failure, or null when the mob loaded.
     */
    private fun edit(id: String, file: File, change: (ConfigurationSection) -> Unit): MobResult? {
        // A missing file starts as an empty config, which is how create writes a new file.
        val config = if (file.exists()) YamlConfiguration.loadConfiguration(file) else YamlConfiguration()
        change(config.getConfigurationSection(id) ?: config.createSection(id))
        // A failed save returns before reloading, so the registry still holds the previous load.
        runCatching { config.save(file) }.onFailure {
            return MobResult.Failure("Couldn't write Mobs/${file.name}: ${it.message}")
        }
        // Reloads the whole folder, not just this file, so cross-file checks and budgets are
        // applied again.
        load()
        // A disabled reason is reported first. A mob that is neither loaded nor disabled, e.g. one
        // with no base, gets the generic failure.
        return MobRegistry.disabledReason(id)?.let { MobResult.Failure("Saved, but '$id' is disabled: $it.") }
            ?: if (MobRegistry[id] == null) MobResult.Failure("Saved, but '$id' didn't load - run /nme debug to see why.") else null
    }

    private companion object {
        /** The report section for `Mobs/`. */
        const val SECTION = "Mobs"
        const val FOLDER = "Mobs"
        /**
         * Compared only against a file directly inside the folder.
         */
        const val SPAWNERS_FILE = "spawners.yml"

        /** Section keys other than [MobFields]' own; nested `aging.*` keys count under `aging`. */
        val KNOWN_KEYS: List<String> = MobFields.ALL.map { it.key.substringBefore('.') }.distinct() +
            listOf("baseentity", "effects", "spawners")
    }
}
