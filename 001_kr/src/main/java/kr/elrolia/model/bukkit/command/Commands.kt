/*
 * Builds and registers the plugin's chat commands on a Paper server through the shaded cloud
 * command manager, and holds the handler for each command. startBukkitCommand creates the manager
 * and registers two roots: /nmentities (alias /nme), which carries the model, NPC, spawner and
 * spawn rule subcommands, and /npc, which puts the NPC verbs at top level. Each subcommand pairs a
 * builder function, which declares arguments, suggestions and sender type, with a handler that
 * reads those arguments back from the CommandContext by name, so the names in both places must
 * match. Handlers look entries up in shared registries such as MobRegistry, NpcRegistry and
 * SpawnerRegistry, pass changes to platform ops objects, and report through info and warn on the
 * sender's Audience.
 */
package kr.elrolia.model.bukkit.command

import kr.elrolia.model.api.BetterModel
import kr.elrolia.model.api.BetterModelPlatform
import kr.elrolia.model.api.animation.AnimationIterator
import kr.elrolia.model.api.animation.AnimationModifier
import kr.elrolia.model.api.tracker.EntityHideOption
import kr.elrolia.model.api.tracker.ModelScaler
import kr.elrolia.model.api.tracker.Tracker
import kr.elrolia.model.api.tracker.TrackerModifier
import kr.elrolia.model.bukkit.audience.AudiencePlayer
import kr.elrolia.model.bukkit.audience.AudienceSender
import kr.elrolia.model.bukkit.audience.BukkitAudience
import kr.elrolia.model.bukkit.diagnostic.ConfigDiagnostics
import kr.elrolia.model.bukkit.diagnostic.DiagnosticLevel
import kr.elrolia.model.bukkit.dialog.DialogRegistry
import kr.elrolia.model.bukkit.effect.EffectContext
import kr.elrolia.model.bukkit.effect.EffectRegistry
import kr.elrolia.model.bukkit.effect.EffectRunner
import kr.elrolia.model.bukkit.license.LicenseLimits
import kr.elrolia.model.bukkit.mob.MobFilter
import kr.elrolia.model.bukkit.mob.MobFilterResult
import kr.elrolia.model.bukkit.mob.MobKiller
import kr.elrolia.model.bukkit.mob.MobMenu
import kr.elrolia.model.bukkit.mob.MobRegistry
import kr.elrolia.model.bukkit.mob.MobSpawner
import kr.elrolia.model.bukkit.mob.SpawnRuleOps
import kr.elrolia.model.bukkit.mob.SpawnRuleRegistry
import kr.elrolia.model.bukkit.mob.SpawnRuleResult
import kr.elrolia.model.bukkit.mob.SpawnerDefinition
import kr.elrolia.model.bukkit.mob.SpawnerOps
import kr.elrolia.model.bukkit.mob.SpawnerRegistry
import kr.elrolia.model.bukkit.mob.SpawnerResult
import kr.elrolia.model.bukkit.mob.formatTicks
import kr.elrolia.model.bukkit.npc.NpcBehaviour
import kr.elrolia.model.bukkit.npc.NpcOps
import kr.elrolia.model.bukkit.npc.NpcPositioning
import kr.elrolia.model.bukkit.npc.NpcRegistry
import kr.elrolia.model.bukkit.npc.NpcResult
import kr.elrolia.model.bukkit.util.PLUGIN
import kr.elrolia.model.bukkit.util.toRegistry
import kr.elrolia.model.bukkit.util.toTracker
import kr.elrolia.model.bukkit.util.wrap
import kr.elrolia.model.command.CommandBuilder
import kr.elrolia.model.command.limb
import kr.elrolia.model.command.nullable
import kr.elrolia.model.command.nullableString
import kr.elrolia.model.command.register
import kr.elrolia.model.command.string
import kr.elrolia.model.shaded.org.incendo.cloud.Command
import kr.elrolia.model.shaded.org.incendo.cloud.SenderMapper
import kr.elrolia.model.shaded.org.incendo.cloud.bukkit.BukkitCommandMeta
import kr.elrolia.model.shaded.org.incendo.cloud.bukkit.CloudBukkitCapabilities
import kr.elrolia.model.shaded.org.incendo.cloud.bukkit.data.MultipleEntitySelector
import kr.elrolia.model.shaded.org.incendo.cloud.bukkit.parser.PlayerParser
import kr.elrolia.model.shaded.org.incendo.cloud.bukkit.parser.WorldParser
import kr.elrolia.model.shaded.org.incendo.cloud.bukkit.parser.location.LocationParser
import kr.elrolia.model.shaded.org.incendo.cloud.bukkit.parser.selector.MultipleEntitySelectorParser
import kr.elrolia.model.shaded.org.incendo.cloud.context.CommandContext
import kr.elrolia.model.shaded.org.incendo.cloud.description.Description
import kr.elrolia.model.shaded.org.incendo.cloud.execution.ExecutionCoordinator
import kr.elrolia.model.shaded.org.incendo.cloud.paper.LegacyPaperCommandManager
import kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.BooleanParser
import kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.DoubleParser
import kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.EnumParser
import kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser
import kr.elrolia.model.shaded.org.incendo.cloud.suggestion.SuggestionProvider
import kr.elrolia.model.util.PLATFORM
import kr.elrolia.model.util.emptyComponentOf
import kr.elrolia.model.util.handleException
import kr.elrolia.model.util.info
import kr.elrolia.model.util.toByteFormat
import kr.elrolia.model.util.toComponent
import kr.elrolia.model.util.toHoverEvent
import kr.elrolia.model.util.warn
import kr.elrolia.model.util.withComma
import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.ComponentLike
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.World
import org.bukkit.attribute.Attribute
import org.bukkit.block.BlockFace
import org.bukkit.entity.Player
import org.bukkit.util.Vector
import kotlin.math.floor

/**
 * Mob ids for tab completion. A blocking provider is called again on each completion request, so
 * the list follows whatever MobRegistry holds at that moment, including after a reload.
 */
private val MOB_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> MobRegistry.ids() }

/** Kill filters: one `[id=...]` per mob, plus example radius, base and world filters. */
private val KILL_FILTER_SUGGESTION: SuggestionProvider<Audience> = SuggestionProvider.blockingStrings { _, _ ->
    MobRegistry.ids().map { "[id=$it]" } +
            listOf("[radius=50]", "[base=zombie]", "[world=world]")
}

/**
 * Spawner ids, read from SpawnerRegistry on each completion request; used by the verbs that take
 * exactly one spawner.
 */
private val SPAWNER_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> SpawnerRegistry.ids() }

/** Spawner group names. */
private val SPAWNER_GROUP_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> SpawnerRegistry.groups() }

/** Spawner ids, groups and `all`. */
private val SPAWNER_TARGET_SUGGESTION: SuggestionProvider<Audience> = SuggestionProvider.blockingStrings { _, _ ->
    SpawnerRegistry.ids() + SpawnerRegistry.groups() + "all"
}

/** Limb keys known to BetterModel. */
private val LIMB_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> BetterModel.limbKeys() }

/** Effect ids, read from [EffectRegistry]. */
private val EFFECT_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> EffectRegistry.ids() }

/** Draft and placed NPC ids. */
private val NPC_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> NpcRegistry.ids() + NpcRegistry.placedIds() }

/** Draft ids only. */
private val NPC_DRAFT_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> NpcRegistry.ids() }

/** Placed-copy ids. */
private val NPC_PLACED_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> NpcRegistry.placedIds() }

/** Dialogs/ ids for /npc dialog, plus `none`. */
private val DIALOG_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> DialogRegistry.ids() + "none" }

/**
 * Rule ids only; used by info, test and trigger, which act on a single rule and have no `all`
 * form.
 */
private val SPAWN_RULE_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> SpawnRuleRegistry.ids() }

/** Rule ids plus `all`. */
private val SPAWN_RULE_TARGET_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> SpawnRuleRegistry.ids() + "all" }

/** Config sections known to [ConfigDiagnostics]. */
private val SECTION_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> ConfigDiagnostics.sections() }

/** Diagnostic lines shown per section in the overview, before the rest collapses into one hidden-count line. */
private const val DEBUG_PREVIEW = 5

/** Diagnostic lines shown per section before the rest collapses into one hidden-count line. */
private const val DEBUG_LIMIT = 40

/** `player` plus every loaded model key. */
private val TYPE_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> buildList { add("player"); addAll(BetterModel.modelKeys()) } }

/** Block range for resolving a targeted NPC. */
private const val NPC_TARGET_RANGE = 32

/** Fallback reach when the player has no server block interaction range to read. */
private const val DEFAULT_BLOCK_REACH = 4.5

/** Hint for the selection-targeting commands. */
private const val NPC_NO_TARGET = "Select an NPC first (/npc select) or pass its id."

/** Hint for the placed-copy verbs, where `[npc]` means a placed id. */
private const val NPC_NO_PLACED_TARGET = "Select a placed NPC first (/npc select, then right-click it) or pass its placed id."

/** Override keys that are per-placement traits; /npc list shows them as traits rather than as overrides. */
private val PLACED_TRAIT_KEYS = setOf("positioning", "behaviour", "radius")

/** The `/npc` subcommand table: name, help text and argument builder. */
private val NPC_SUBCOMMANDS: List<NpcSub> = listOf(
    NpcSub("create", "Creates an NPC and spawns it where you're looking.") {
        // The name is a single word because it uses the plain string parser; the NPC is placed at
        // lookTargetLocation, so only a player can run this.
        required("name", StringParser.stringParser())
            .senderType(AudiencePlayer::class.java).handler(::npcCreate)
    },
    NpcSub("spawn", "Places another copy of a draft where you're looking; [placed_id] names it (auto: <draft>-<n>).") {
        // The draft suggestion lists draft ids only, because a copy is made from a draft. When
        // placed_id is left out, the handler passes null through to spawnInstance.
        required("npc", StringParser.stringParser(), NPC_DRAFT_SUGGESTION)
            .optional("placed_id", StringParser.stringParser())
            .senderType(AudiencePlayer::class.java).handler(::npcSpawn)
    },
    NpcSub("editor", "Toggles editor mode: your inventory is swapped for NPC tools - right-click a block to create one, right-click an NPC to select it.") {
        senderType(AudiencePlayer::class.java).handler(::npcEditor)
    },
    NpcSub("select", "Right-click an NPC after this to select it - commands then target it.") {
        senderType(AudiencePlayer::class.java).handler(::npcSelect)
    },
    NpcSub("deselect", "Clears your NPC selection.") {
        senderType(AudiencePlayer::class.java).handler(::npcDeselect)
    },
    NpcSub("id", "Reports your selected NPC and instance.") {
        senderType(AudiencePlayer::class.java).handler(::npcId)
    },
    NpcSub("remove", "Removes your selected copy, one placed copy by id, or a whole draft (and all its copies) by draft id.") {
        // No senderType here, so console can run it, but only with an id; without one, npcRemove
        // falls back to the player's own removeInstance call.
        optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcRemove)
    },
    NpcSub("rename", "Renames the selected NPC (or [npc]); its config follows.") {
        // The required value comes first and npc is optional after it. When npc is omitted
        // the command falls back to the current selection.
        required("new_name", StringParser.stringParser())
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcRename)
    },
    NpcSub("type", "Turns the selected NPC (or [npc]) into any entity type or loaded model.") {
        required("type", StringParser.stringParser(), TYPE_SUGGESTION)
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcType)
    },
    NpcSub("skin", "Sets the skin (player name) of the selected player-model NPC (or [npc]).") {
        required("skin", StringParser.stringParser())
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcSkin)
    },
    NpcSub("display", "Sets the display name of the selected NPC (or [npc]). Quote multi-word names.") {
        // The quoted parser lets a display name hold spaces when it is wrapped in quotes; an
        // unquoted value is read as one word.
        required("display", StringParser.quotedStringParser())
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcDisplay)
    },
    NpcSub("nametag", "Toggles (or with true/false sets) whether the selected NPC (or [npc]) shows its name above its head.") {
        // Leaving out enabled passes null to setNametag, which the help text treats as a toggle. A
        // true or false value sets the state.
        optional("enabled", BooleanParser.booleanParser())
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcNametag)
    },
    NpcSub("dialog", "Starts a Dialogs/ conversation when the selected NPC (or [npc]) is right-clicked; 'none' clears.") {
        // The suggestions add `none`; npcDialog turns `none` or `clear`, in any case, into null so
        // that setDialog clears the dialog.
        required("dialog", StringParser.stringParser(), DIALOG_SUGGESTION)
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcDialog)
    },
    NpcSub("addeffect", "Runs a named effect when the selected NPC (or [npc]) is right-clicked.") {
        required("effect", StringParser.stringParser(), EFFECT_SUGGESTION)
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcAddEffect)
    },
    NpcSub("removeeffect", "Stops a right-click effect on the selected NPC (or [npc]).") {
        required("effect", StringParser.stringParser(), EFFECT_SUGGESTION)
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcRemoveEffect)
    },
    NpcSub("look", "Toggles the selected NPC (or [npc]) looking at nearby players; off freezes its facing.") {
        // Takes no boolean, unlike nametag and follow, so each run flips the current state through
        // toggleLook.
        optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcLook)
    },
    NpcSub("follow", "Toggles (or with true/false sets) whether the selected NPC (or [npc]) walks toward the nearest player.") {
        optional("enabled", BooleanParser.booleanParser())
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcFollow)
    },
    NpcSub("positioning", "Sets your selected placed copy (or [npc]) static (immovable) or dynamic (pushable like a normal entity).") {
        // Suggests placed ids only, since positioning is a placed-copy trait (see
        // PLACED_TRAIT_KEYS).
        required("positioning", EnumParser.enumParser(NpcPositioning::class.java))
            .optional("npc", StringParser.stringParser(), NPC_PLACED_SUGGESTION)
            .handler(::npcPositioning)
    },
    NpcSub("behaviour", "Sets what your selected placed copy (or [npc]) does on its own: none, wandering <radius>, chaser <radius>, playerlike.") {
        // Arguments are positional, so a placed id can only follow a radius: "none foo" would try
        // to read foo as the radius and fail. The parser rejects radii outside 1..64 before the
        // handler runs; omitting the radius leaves the default to the handler.
        required("behaviour", EnumParser.enumParser(NpcBehaviour::class.java))
            .optional("radius", DoubleParser.doubleParser(NpcBehaviour.MIN_RADIUS, NpcBehaviour.MAX_RADIUS))
            .optional("npc", StringParser.stringParser(), NPC_PLACED_SUGGESTION)
            .handler(::npcBehaviour)
    },
    NpcSub("glowing", "Toggles the glow outline of the selected NPC (or [npc]).") {
        // A pure toggle, like look and gravity; there is no explicit on or off argument.
        optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcGlowing)
    },
    NpcSub("gravity", "Toggles gravity of the selected NPC (or [npc]); off floats it in place.") {
        optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcGravity)
    },
    NpcSub("list", "Lists every registered NPC and its instances.") {
        // Has no senderType and no target, so console can list NPCs too.
        handler(::npcList)
    },
    NpcSub("tp", "Teleports you to a placed NPC by id (or a draft's first copy, or your selection).") {
        // The greedy parser takes the rest of the input, so npc has to stay the last argument
        // here, and an id containing spaces is read as one value.
        optional("npc", StringParser.greedyStringParser(), NPC_SUGGESTION)
            .senderType(AudiencePlayer::class.java).handler(::npcTp)
    },
    NpcSub("tphere", "Teleports your selected NPC instance to you.") {
        // Has no npc argument; it acts only on the player's current selection through
        // teleportSelectedTo.
        senderType(AudiencePlayer::class.java).handler(::npcTphere)
    },
)

/** The spawner subcommand table: name, help text and argument builder. */
private val SPAWNER_SUBCOMMANDS: List<SpawnerSub> = listOf(
    SpawnerSub("list", "Lists every spawner, grouped, with what it's doing right now.") { spawnerGroupCommand(this) },
    SpawnerSub("info", "Shows one spawner in full: where, what, when, and its live state.") {
        // Each SpawnerSub entry is registered under the `spawner` literal by spawnerSubcommands,
        // and its lambda only forwards to the matching builder function further down.
        spawnerInfoCommand(this)
    },
    SpawnerSub("create", "Creates a spawner for a mob where you're standing (written to Mobs/spawners.yml).") {
        spawnerCreateCommand(this)
    },
    SpawnerSub("remove", "Deletes a spawner from its file. Mobs it already spawned are left alone.") {
        spawnerRemoveCommand(this)
    },
    SpawnerSub("enable", "Switches a spawner, a whole group, or all of them back on.") {
        spawnerEnableCommand(this)
    },
    SpawnerSub("disable", "Switches a spawner, a whole group, or all of them off (remembered across restarts).") {
        spawnerDisableCommand(this)
    },
    SpawnerSub("reset", "Clears timers and forgets tracked mobs; [kill] also removes the mobs it spawned.") {
        spawnerResetCommand(this)
    },
    SpawnerSub("trigger", "Runs one spawn cycle now, ignoring warmup, cooldown and chance.") {
        spawnerTriggerCommand(this)
    },
    SpawnerSub("tp", "Teleports you to a spawner.") {
        spawnerTpCommand(this)
    },
)

/** The spawn rule subcommand table: name, help text and argument builder. */
private val SPAWN_RULE_SUBCOMMANDS: List<SpawnRuleSub> = listOf(
    SpawnRuleSub("list", "Lists every natural spawn rule and what it has alive.") { spawnRuleListCommand(this) },
    SpawnRuleSub("info", "Shows one spawn rule in full: what it spawns, where it may, and its caps.") {
        spawnRuleInfoCommand(this)
    },
    SpawnRuleSub("test", "Says whether each rule would spawn where you're standing, and why not.") { spawnRuleTestCommand(this) },
    SpawnRuleSub("trigger", "Spawns a rule's pack where you're standing, ignoring its rate.") {
        spawnRuleTriggerCommand(this)
    },
    SpawnRuleSub("enable", "Switches a spawn rule, or all of them, back on.") {
        spawnRuleEnableCommand(this)
    },
    SpawnRuleSub("disable", "Switches a spawn rule, or all of them, off (remembered across restarts).") {
        spawnRuleDisableCommand(this)
    },
    SpawnRuleSub("reset", "Forgets a rule's tracked mobs; [kill] also removes them.") {
        spawnRuleResetCommand(this)
    },
)

/** How many kill breakdown entries are named before the rest are only counted. */
private const val KILL_BREAKDOWN_LIMIT = 10

/**
 * Message for a mob id that can't be used: the reason from [MobRegistry.disabledReason]
 * if the mob was disabled, otherwise a plain not-found message.
 */
private fun mobNotFound(id: String): String =
    MobRegistry.disabledReason(id)
        ?.let { "Mob '$id' is disabled: $it." }
        ?: "Unable to find this mob: $id"

/**
 * Drops the namespace for vanilla keys, so minecraft:zombie prints as `zombie`, while a key in any
 * other namespace prints in full as namespace:key.
 */
private fun keyString(key: NamespacedKey) = if (key.namespace == NamespacedKey.MINECRAFT) key.key else key.toString()

/**
 * Prints whole numbers without a trailing `.0`: 8.0 gives "8" and 2.5 gives "2.5". Infinities are
 * excluded because floor(Infinity) equals Infinity and toLong would clamp it; NaN fails the
 * equality check and prints as "NaN".
 */
private fun trimZero(value: Double): String =
    if (value == floor(value) && !value.isInfinite()) value.toLong().toString() else value.toString()

/**
 * Creates the command manager and registers every root command. It has to run once, while the
 * plugin enables, because each call builds a new manager.
 */
internal fun startBukkitCommand() {
    // The sender mapper wraps a Player as AudiencePlayer and any other sender as AudienceSender.
    // The reverse direction casts to BukkitAudience, so every Audience handed back to cloud must
    // be one of those wrappers.
    val manager = LegacyPaperCommandManager<Audience>(
        PLUGIN,
        ExecutionCoordinator.simpleCoordinator(),
        SenderMapper.create(
            { if (it is Player) AudiencePlayer(it) else AudienceSender(it) },
            { (it as BukkitAudience).sender }
        )
    )
    // Native Brigadier is preferred because it gives client-side argument parsing and number
    // hints; asynchronous completion is only the fallback when Brigadier is absent, and with
    // neither, completion stays synchronous.
    if (manager.hasCapability(CloudBukkitCapabilities.NATIVE_BRIGADIER)) {
        manager.registerBrigadier()
        manager.brigadierManager().setNativeNumberSuggestions(true)
    } else if (manager.hasCapability(CloudBukkitCapabilities.ASYNCHRONOUS_COMPLETION)) {
        manager.registerAsynchronousCompletions()
    }

    // Shared by both root commands.
    val descriptionMapper: (CommandBuilder, Command.Builder<Audience>) -> Command.Builder<Audience> = ::describeCommand

    // Registration order inside this block decides nothing about priority; it only lists the model
    // verbs, the nested `npc` tree, and the spawner and spawnrule trees under one root.
    manager.register("nmentities", "All-related command.", descriptionMapper, arrayOf("nme")) {
        startModelSubcommands(this, "nme")
        npcSubcommands(true)
        spawnerSubcommands()
        spawnRuleSubcommands()
    }

    // The same handlers are reached with a permission node and no aliases. Model subcommands whose
    // names clash with an NPC verb are dropped, and the NPC verbs sit directly under /npc.
    manager.register("npc", "Citizens-style NPC management (same as /nme npc).", descriptionMapper, arrayOf(), "nmentities.npc") {
        startModelSubcommands(this, "npc")
        npcSubcommands(false)
    }

    manager.command(manager.commandBuilder("whatever").commandDescription(Description.description("Temporary hot-swap test command.")).permission("nmentities.whatever")
        .handler(::whatever)
    )

}

private fun whatever(context: CommandContext<Audience>) {
    info(context.sender(), "whatever v1")
}

/**
 * With nested true, every NPC verb goes under an `npc` literal (for /nme npc <verb>); with false,
 * each verb becomes its own top-level entry of the current root. Each entry is passed to create
 * once, with its own description.
 */
private fun CommandBuilder.npcSubcommands(nested: Boolean) = NPC_SUBCOMMANDS.forEach { sub ->
    if (nested) create("npc", sub.description, arrayOf()) { sub.create(literal(sub.name)) }
    else create(sub.name, sub.description, arrayOf()) { sub.create(this) }
}

// nmentities spawner ...
private fun CommandBuilder.spawnerSubcommands() = SPAWNER_SUBCOMMANDS.forEach { sub ->
    create("spawner", sub.description, arrayOf("spawners")) { sub.create(literal(sub.name)) }
}

/**
 * Returns the platform's spawner ops, or warns and returns null when the platform supplies none.
 * Callers stop there, so a missing ops object yields exactly one warning and no further output.
 */
private fun spawnerOps(audience: Audience): SpawnerOps? {
    val ops = SpawnerRegistry.ops
    if (ops == null) warn(audience, "Spawner commands are not available on this platform.")
    return ops
}

/**
 * Success messages go out as info and failures as warn. The when is exhaustive over the two result
 * types, so a new result subtype will not compile until it is handled here.
 */
private fun Audience.send(result: SpawnerResult) = when (result) {
    is SpawnerResult.Success -> info(this, result.message)
    is SpawnerResult.Failure -> warn(this, result.message)
}

/**
 * Builds the short status shown in list and info. The order of the checks matters: a disabled
 * spawner is just "off", and a full one reports "full" before any sleep or timer state. For
 * example, with max 5, 5 alive and the timer enabled, the result is "5/5 alive, full" even while
 * warmup is still running.
 */
private fun spawnerStatus(definition: SpawnerDefinition): String {
    val state = SpawnerRegistry.state(definition.id)
    if (!state.enabled) return "off"
    val alive = "${state.liveCount}/${definition.spawn.max} alive"
    return when {
        !definition.timer.enabled -> "$alive, manual only"
        state.liveCount >= definition.spawn.max -> "$alive, full"
        !state.awake -> "$alive, asleep"
        state.warmupRemaining > 0 -> "$alive, warming up (${formatTicks(state.warmupRemaining)})"
        else -> "$alive, next ${formatTicks(state.cooldownRemaining)}"
    }
}

/**
 * With no group, lists every spawner; with a group, lists only that group's members. An unknown
 * group reaches the empty branch and gets the group-specific message.
 */
private fun spawnerList(context: CommandContext<Audience>) {
    val audience = context.sender()
    val group = context.optional<String>("group").orElse(null)
    val spawners = if (group == null) SpawnerRegistry.all().toList() else SpawnerRegistry.inGroup(group)
    if (spawners.isEmpty()) {
        info(audience, if (group != null) "No spawners in group '$group'."
        else "No spawners are configured. Create one with /nme spawner create <mob>, or declare one under a mob in Mobs/.")
        return
    }
    // groupBy keeps the order in which each group first appears in the list, so groups print in
    // registry order, not sorted.
    val byGroup = spawners.groupBy { it.group }
    info(audience, "${spawners.size} spawner(s) in ${byGroup.size} group(s):")
    byGroup.forEach { (groupId, members) ->
        info(audience, "- $groupId (${members.size})")
        members.forEach { info(audience, "    ${it.simpleName} - ${it.mob} @ ${it.origin} [${spawnerStatus(it)}]") }
    }
}

/**
 * Reads only SpawnerRegistry and never the ops object, so info still works on platforms where
 * spawnerOps is null.
 */
private fun spawnerInfo(context: CommandContext<Audience>) {
    val audience = context.sender()
    val id = context["spawner"] as String
    val definition = SpawnerRegistry[id]
    if (definition == null) {
        warn(audience, "Unknown spawner '$id'.")
        return
    }
    val state = SpawnerRegistry.state(id)
    val origin = definition.origin
    info(audience, "Spawner '${id}' (group ${definition.group}, from ${definition.source})")
    info(audience, "  mob: ${definition.mob}")
    // The radius suffix appears only when either radius is positive; for example, radius 6.0 and
    // radiusY 2.0 print as "(radius 6, y 2)".
    info(audience, "  at: $origin${if (origin.radius > 0 || origin.radiusY > 0) " (radius ${trimZero(origin.radius)}, y ${trimZero(origin.radiusY)})" else ""}")
    // Chance is shown only below 1.0 and is truncated by toInt, so 0.125 prints as "12%".
    info(audience, "  spawn: ${definition.spawn.amount} per cycle, max ${definition.spawn.max}, level ${definition.spawn.level}" +
            (if (definition.spawn.chance < 1.0) ", chance ${(definition.spawn.chance * 100).toInt()}%" else "") +
            (if (definition.spawn.randomRotation) ", random rotation" else "") +
            (if (definition.spawn.worldScaling) ", world-scaled level" else ""))
    info(audience, if (definition.timer.enabled) "  timer: every ${formatTicks(definition.timer.every)}" +
            (if (definition.timer.warmup > 0) ", warmup ${formatTicks(definition.timer.warmup)}" else "")
    else "  timer: off - only /nme spawner trigger, the spawner mechanic or the API spawn from it")
    info(audience, if (definition.activation.checkForPlayers) "  activation: a player within ${trimZero(definition.activation.range)} blocks"
    else "  activation: always on (no player check)")
    if (definition.leash.range > 0) {
        info(audience, "  leash: ${trimZero(definition.leash.range)} blocks" +
                (if (definition.leash.heal) ", heals on return" else "") +
                (if (definition.leash.resetThreat) ", forgets its target" else ""))
    }
    if (definition.conditions.isNotEmpty()) info(audience, "  conditions: ${definition.conditions.size} (all must pass)")
    if (definition.breakable) info(audience, "  breakable: mining its block switches it off")
    info(audience, "  state: ${spawnerStatus(definition)}, ${state.totalSpawned} spawned since restart")
}

/**
 * The id defaults to the mob name and the group to null, which is passed to create unchanged. The
 * spawner is placed at the player's current location, hence the player-only sender type.
 */
private fun spawnerCreate(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val ops = spawnerOps(audience) ?: return
    val player = audience.sender
    ops.create(
        context["mob"] as String,
        context.optional<String>("id").orElse(context["mob"] as String),
        context.optional<String>("group").orElse(null),
        player.location
    ).also { audience.send(it) }
}

/**
 * If spawnerOps returns null, the safe-call chain stops and the only output is the availability
 * warning.
 */
private fun spawnerRemove(context: CommandContext<Audience>) {
    val audience = context.sender()
    spawnerOps(audience)?.remove(context["spawner"] as String)?.let { audience.send(it) }
}

/**
 * The argument can be an id, a group or `all` (see SPAWNER_TARGET_SUGGESTION); setEnabled receives
 * the raw string and resolves it.
 */
private fun spawnerEnable(context: CommandContext<Audience>) {
    val audience = context.sender()
    spawnerOps(audience)?.setEnabled(context["spawner"] as String, true)?.let { audience.send(it) }
}

private fun spawnerDisable(context: CommandContext<Audience>) {
    val audience = context.sender()
    spawnerOps(audience)?.setEnabled(context["spawner"] as String, false)?.let { audience.send(it) }
}

/**
 * kill defaults to false when left out, so a plain reset keeps the mobs already spawned.
 */
private fun spawnerReset(context: CommandContext<Audience>) {
    val audience = context.sender()
    spawnerOps(audience)
        ?.reset(
            context["spawner"] as String,
            context.optional<Boolean>("kill").orElse(false)
        )
        ?.let { audience.send(it) }
}

/**
 * Lines reported while the cycle runs go straight to the sender as info, and the final result is
 * sent after trigger returns.
 */
private fun spawnerTrigger(context: CommandContext<Audience>) {
    val audience = context.sender()
    spawnerOps(audience)?.trigger(context["spawner"] as String) { info(audience, it) }?.let { audience.send(it) }
}

// nmentities spawnrule ...
private fun CommandBuilder.spawnRuleSubcommands() = SPAWN_RULE_SUBCOMMANDS.forEach { sub ->
    create("spawnrule", sub.description, arrayOf("spawnrules", "naturalspawn")) { spawnRuleSubcommand(sub, this) }
}

/**
 * Same pattern as spawnerOps: warns once and returns null when spawn rules have no ops on this
 * platform.
 */
private fun spawnRuleOps(audience: Audience): SpawnRuleOps? {
    val ops = SpawnRuleRegistry.ops
    if (ops == null) warn(audience, "Spawn rule commands are not available on this platform.")
    return ops
}

private fun Audience.send(result: SpawnRuleResult) = when (result) {
    is SpawnRuleResult.Success -> info(this, result.message)
    is SpawnRuleResult.Failure -> warn(this, result.message)
}

/**
 * Reads SpawnRuleRegistry directly, so listing works even where spawnRuleOps would be null.
 */
private fun spawnRuleList(context: CommandContext<Audience>) {
    val audience = context.sender()
    val rules = SpawnRuleRegistry.all().toList()
    if (rules.isEmpty()) {
        audience.info("No natural spawn rules are configured. Add one in Effects/ with 'type: spawn'.")
        return
    }
    audience.info("${rules.size} spawn rule(s):")
    rules.forEach { rule ->
        val state = SpawnRuleRegistry.state(rule.id)
        // A disabled rule shows "off" in place of its live count.
        val status = if (!state.enabled) "off" else "${state.liveCount} alive"
        val replaces = if (rule.replaces.isEmpty()) "" else ", replaces ${rule.replaces.joinToString()}"
        // The rate is stored as a fraction and is truncated after scaling, so 0.125 prints as
        // "12%".
        audience.info("- ${rule.id} → ${rule.mob} ($status, rate ${(rule.rate * 100).toInt()}%$replaces)")
    }
}

/**
 * Like spawnerInfo, this needs only the registry and not the ops object.
 */
private fun spawnRuleInfo(context: CommandContext<Audience>) {
    val audience = context.sender()
    val id = context.get<String>("rule")
    val rule = SpawnRuleRegistry[id]
    if (rule == null) {
        audience.warn("Unknown spawn rule '$id'.")
        return
    }
    val state = SpawnRuleRegistry.state(id)
    audience.info("Spawn rule '$id' (${rule.source})")
    // The level is printed only above 1, so a level 1 rule shows just the mob.
    audience.info("- spawns: ${rule.mob}${if (rule.level > 1) " at level ${rule.level}" else ""}")
    audience.info("- pack: ${rule.pack}, rate: ${(rule.rate * 100).toInt()}%")
    // Each cap is printed only when positive. A zero chunk cap or world cap is written out as "no
    // ... cap", while a zero nearby cap or player cap is simply omitted.
    audience.info(
        "- caps: ${if (rule.caps.perChunk > 0) "${rule.caps.perChunk}/chunk" else "no chunk cap"}" +
                (if (rule.caps.nearby > 0) ", ${rule.caps.nearby} within ${rule.caps.nearbyRadius.toInt()} blocks" else "") +
                (if (rule.caps.perWorld > 0) ", ${rule.caps.perWorld}/world" else ", no world cap") +
                (if (rule.caps.perPlayer > 0) ", ${rule.caps.perPlayer}/player" else "")
    )
    // Only says whether a condition exists; evaluating it needs a location, which the test verb
    // supplies.
    audience.info(
        "- conditions: ${if (rule.condition == null) "none (anywhere the caps allow)" else "set - use /nme spawnrule test to try them here"}"
    )
    if (rule.replaces.isNotEmpty()) {
        audience.info("- replaces natural: ${rule.replaces.joinToString()}")
    }
    if (rule.effects.isNotEmpty()) {
        audience.info("- runs ${rule.effects.size} effect line(s) on each spawn")
    }
    audience.info("- live: ${state.liveCount} alive, ${state.totalSpawned} spawned since restart, ${if (state.enabled) "on" else "OFF"}")
}

/**
 * The player's location is the place tested. The rule filter is null when no rule is named and is
 * passed to explain as it is; each returned line is printed with a dash.
 */
private fun spawnRuleTest(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val ops = spawnRuleOps(audience) ?: return
    val only = context.optional<String>("rule").orElse(null)
    audience.info("At your feet:")
    ops.explain(audience.sender.location, only).forEach { audience.info("- $it") }
}

/**
 * Spawns at the player's feet; progress lines from trigger are sent as info before the final
 * result.
 */
private fun spawnRuleTrigger(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val ops = spawnRuleOps(audience) ?: return
    audience.send(ops.trigger(context.get("rule"), audience.sender.location) { audience.info(it) })
}

/**
 * The rule argument can also be `all`, as the target suggestion offers.
 */
private fun spawnRuleEnable(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = spawnRuleOps(audience) ?: return
    audience.send(ops.setEnabled(context.get("rule"), true))
}

private fun spawnRuleDisable(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = spawnRuleOps(audience) ?: return
    audience.send(ops.setEnabled(context.get("rule"), false))
}

/**
 * kill defaults to false, so a plain reset only forgets the tracked mobs.
 */
private fun spawnRuleReset(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = spawnRuleOps(audience) ?: return
    audience.send(ops.reset(context.get("rule"), context.optional<Boolean>("kill").orElse(false)))
}

/**
 * Does not need spawner ops: the definition comes from the registry and its origin is resolved to
 * a Location.
 */
private fun spawnerTp(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val id = context.get<String>("spawner")
    val definition = SpawnerRegistry[id]
    if (definition == null) {
        audience.warn("Unknown spawner '$id'.")
        return
    }
    // A null from resolve is reported as the origin's world not being loaded, and no teleport
    // happens.
    val location = definition.origin.resolve() ?: run {
        audience.warn("World '${definition.origin.world}' isn't loaded.")
        return
    }
    audience.sender.teleport(location)
    audience.info("Teleported to spawner '$id'.")
}

/**
 * Looks up the mob's model name, then asks each selected entity's registry for the tracker of that
 * model to hide it from the given player. Entities without a registry or without that tracker are
 * skipped silently.
 */
private fun hide(context: CommandContext<Audience>) {
    val sender = context.sender()
    val id = context.get<String>("mob")
    val mob = MobRegistry[id]
    if (mob == null) {
        sender.warn(mobNotFound(id))
        return
    }
    val modelName = mob.model ?: run {
        sender.warn("Mob '$id' has no model, so there is nothing to hide.")
        return
    }
    val player = context.get<Player>("player").wrap()
    // Becomes true if at least one hide call returns true, so the warning appears only when no
    // entity was affected.
    var success = false
    context.get<MultipleEntitySelector>("entities").values().forEach { entity ->
        if (entity.toRegistry()?.tracker(modelName)?.hide(player) == true) success = true
    }
    if (!success) sender.warn("Failed to hide any of provided entities.")
}

/**
 * Mirror of hide: same lookup and the same any-success rule, but calls show on each tracker.
 */
private fun show(context: CommandContext<Audience>) {
    val sender = context.sender()
    val id = context.get<String>("mob")
    val mob = MobRegistry[id]
    if (mob == null) {
        sender.warn(mobNotFound(id))
        return
    }
    val modelName = mob.model ?: run {
        sender.warn("Mob '$id' has no model, so there is nothing to show.")
        return
    }
    val player = context.get<Player>("player").wrap()
    var success = false
    context.get<MultipleEntitySelector>("entities").values().forEach { entity ->
        if (entity.toRegistry()?.tracker(modelName)?.show(player) == true) success = true
    }
    if (!success) sender.warn("Failed to show any of provided entities.")
}

/**
 * Attaches the mob's model to the sender's own player entity. Three lookups can stop it: unknown
 * mob, a mob with no model, or a model that is not loaded.
 */
private fun disguise(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val player = audience.sender
    val id = context.get<String>("mob")
    val mob = MobRegistry[id]
    if (mob == null) {
        audience.warn(mobNotFound(id))
        return
    }
    val modelName = mob.model ?: run {
        audience.warn("Mob '$id' has no model, so it can't be disguised as.")
        return
    }
    val renderer = BetterModel.modelOrNull(modelName) ?: run {
        audience.warn("Mob '$id' references a model that isn't loaded: $modelName")
        return
    }
    // scaling defaults to true, which makes the model follow the entity's scale; false uses the
    // default scaler.
    val scaler = if (context.getOrDefault<Boolean>("scaling", true)) ModelScaler.entity()
    else ModelScaler.defaultScaler()
    renderer.getOrCreate(player.wrap(), TrackerModifier.DEFAULT) {
        it.scaler(scaler)
    }
}

/**
 * With a model name, closes just that tracker on the player; without one, closes the player's
 * whole registry, which removes every model on it.
 */
private fun undisguise(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val player = audience.sender
    val model = context.optional<String>("model").orElse(null)
    if (model != null) {
        // The warning runs only when the lookup itself gives null, meaning the player has no such
        // tracker.
        player.toTracker(model)?.close() ?: run {
            audience.warn("Cannot find this model to undisguise: $model")
        }
    } else {
        player.toRegistry()?.close() ?: run {
            audience.warn("Cannot find any model to undisguise")
        }
    }
}

/**
 * Mobs with no model pass the model check and are spawned as their base entity; only a model that
 * is named but not loaded is refused.
 */
private fun spawn(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val player = audience.sender
    val id = context.get<String>("mob")
    val mob = MobRegistry[id]
    if (mob == null) {
        audience.warn(mobNotFound(id))
        return
    }
    val modelName = mob.model
    if (modelName != null && BetterModel.modelOrNull(modelName) == null) {
        audience.warn("Mob '$id' references a model that isn't loaded: $modelName")
        return
    }
    val scale = context.optional<Double>("scale").orElse(1.0)
    // An explicit location wins. A parsed location with no world gets the player's world before
    // spawning.
    val loc = context.optional<Location>("location").orElse(null) ?: player.location
    if (loc.world == null) loc.world = player.world
    // A null from MobSpawner.spawn means spawning was blocked, for example by another plugin
    // cancelling it.
    MobSpawner.spawn(mob, loc, scale) ?: audience.warn("Entity spawning has been blocked.")
}

private fun spawnLook(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val player = audience.sender
    val id = context.get<String>("mob")
    val mob = MobRegistry[id]
    if (mob == null) {
        audience.warn(mobNotFound(id))
        return
    }
    val modelName = mob.model
    if (modelName != null && BetterModel.modelOrNull(modelName) == null) {
        audience.warn("Mob '$id' references a model that isn't loaded: $modelName")
        return
    }
    val scale = context.optional<Double>("scale").orElse(1.0)
    // Reach comes from the player's block interaction range attribute when the server has one,
    // otherwise from DEFAULT_BLOCK_REACH (4.5).
    val reach = player.getAttribute(Attribute.BLOCK_INTERACTION_RANGE)?.value ?: DEFAULT_BLOCK_REACH
    val result = player.rayTraceBlocks(reach)
    val hit = result?.hitBlock
    if (result == null || hit == null) {
        // Both a miss and a hit without a block lead here; the reach is printed to one decimal,
        // for example "4.5 blocks".
        audience.warn("Look at a block within reach (%.1f blocks) to spawn '$id' on it.".format(reach))
        return
    }
    // Spawn centered on the block adjacent to the face that was hit
    val location = hit.getRelative(result.hitBlockFace ?: BlockFace.UP).location.add(0.5, 0.0, 0.5)
    MobSpawner.spawn(mob, location, scale) ?: audience.warn("Entity spawning has been blocked.")
}

/**
 * Unlike spawn and spawnlook, this needs no player, so console and command blocks can use it, and
 * the world and coordinates must all be given.
 */
private fun spawnAt(context: CommandContext<Audience>) {
    val sender = context.sender()
    val id = context.get<String>("mob")
    val def = MobRegistry.get(id)
    if (def == null) {
        sender.warn(mobNotFound(id))
        return
    }

    // Refuse mobs whose model isn't loaded.
    val modelName = def.model
    if (modelName != null && BetterModel.modelOrNull(modelName) == null) {
        sender.warn("Mob '$id' references a model that isn't loaded: $modelName")
        return
    }

    val world = context.get<World>("world")
    val location = Location(
        world,
        context.get<Number>("x").toDouble(),
        context.get<Number>("y").toDouble(),
        context.get<Number>("z").toDouble(),
    )
    // Scale arrives as a Number from the bounded double parser and defaults to 1.0 when left out.
    val scale = context.optional<Number>("scale").orElse(null)?.toDouble() ?: 1.0

    // Spawning runs in a task scheduled for the target location instead of inline in the command,
    // and the sender is told the outcome from inside that task.
    PLUGIN.scheduler().task(location) {
        // Load the chunk before spawning into it.
        world.getChunkAt(location)

        // spawn() returns null when spawning was blocked.
        MobSpawner.spawn(def, location, scale)
            ?.let {
                // Block coordinates are floored, so x = -0.5 reports as -1 and x = 10.7 as 10.
                sender.info("Spawned '$id' at ${world.name} ${location.blockX} ${location.blockY} ${location.blockZ}.")
            }
            ?: sender.warn("Entity spawning has been blocked.")
    }
}

/**
 * Parses the optional filter text first; a parse failure only warns, and nothing is removed.
 */
private fun killAll(context: CommandContext<Audience>) {
    val sender = context.sender()
    when (val result = MobFilter.parse(context.optional<String>("filter").orElse(null))) {
        is MobFilterResult.Failure -> sender.warn(result.message)
        is MobFilterResult.Success -> {
            val filter = result.filter
            // Console and command blocks have no location, so origin is null for them.
            val player = (sender as? AudiencePlayer)?.sender
            val origin = player?.location
            // radius= needs an in-game sender to measure from.
            if (filter.radius != null && origin == null) {
                sender.warn("radius= measures from whoever ran the command - run it in game, or narrow it with world= instead.")
                return
            }
            // The filter and origin go to MobKiller; the report carries a total, a count per mob
            // id, and the worlds that could not be read.
            val report = MobKiller.killAll(filter, origin)
            val scope = filter.describe().let { if (it.isEmpty()) "" else " matching $it" }
            if (report.total == 0) {
                sender.info("No spawned mobs$scope.")
            } else {
                sender.info("Removed ${report.total} mob(s)$scope.")
                // Ids are sorted by count, highest first, and only the first KILL_BREAKDOWN_LIMIT
                // are named. With 13 different ids, 10 lines print and then "and 3 more mob
                // id(s)".
                report.perMob.entries.sortedByDescending { it.value }.take(KILL_BREAKDOWN_LIMIT).forEach { (id, count) ->
                    sender.info("- $id x$count")
                }
                if (report.perMob.size > KILL_BREAKDOWN_LIMIT) sender.info("- and ${report.perMob.size - KILL_BREAKDOWN_LIMIT} more mob id(s)")
            }
            // This warning is sent whether or not anything was removed, because mobs in those
            // worlds were not checked at all.
            if (report.unreachableWorlds.isNotEmpty()) {
                sender.warn("Couldn't read ${report.unreachableWorlds.joinToString()} from here, so anything there was left alone. Run it in game with [radius=...].")
            }
        }
    }
}

private fun version(context: CommandContext<Audience>) {
    context.sender().info("NMEntities ${PLATFORM.semver()}")
}

/**
 * The edition line depends only on LicenseLimits.isLicensed at the time the command runs.
 */
private fun about(context: CommandContext<Audience>) {
    val sender = context.sender()
    val licensed = LicenseLimits.isLicensed()
    sender.info(
        emptyComponentOf(),
        "NMEntities ${PLATFORM.semver()}".toComponent(NamedTextColor.YELLOW),
        if (licensed) "Premium version - no limits.".toComponent(NamedTextColor.GREEN)
        else "Free version - up to 12 entities, 3 NPCs and 40 effect lines.".toComponent(NamedTextColor.RED),
        "Copyright © 2026 Acme Studio. All rights reserved.".toComponent(NamedTextColor.GRAY),
        emptyComponentOf(),
    )
    // The reload hint is shown only to unlicensed copies that had something refused.
    if (!licensed && LicenseLimits.anyRefused()) {
        sender.warn("Some of your configuration isn't loading - run /nme reload to see what.".toComponent(NamedTextColor.RED))
    }
}

/**
 * Refuses early in three cases: already licensed, no activator in this build, or a key that is
 * blank after trimming. None of them schedules work.
 */
private fun activate(context: CommandContext<Audience>) {
    val sender = context.sender()
    if (LicenseLimits.isLicensed()) {
        sender.info("This copy is already the premium version - nothing to activate.")
        return
    }
    val activator = LicenseLimits.activator
    if (activator == null) {
        sender.warn("Activation isn't available on this server build.")
        return
    }
    val key = context.get<String>("key").trim()
    if (key.isEmpty()) {
        sender.warn("Type your license key: /nme activate <key>")
        return
    }
    // The key check and the reload run off the main thread.
    PLATFORM.scheduler().asyncTask {
        sender.info("Checking your license key...")
        if (!activator.activate(key)) {
            sender.warn(
                emptyComponentOf(),
                "That key didn't work.".toComponent(NamedTextColor.RED),
                "Check it is exactly as issued - no spaces, and the whole thing.".toComponent(NamedTextColor.GRAY),
                "If it is right, it may have expired or be in use on too many servers.".toComponent(NamedTextColor.GRAY),
                "The console shows exactly what the licence service said.".toComponent(NamedTextColor.GRAY),
                "Nothing was saved, so your existing setup is untouched.".toComponent(NamedTextColor.GRAY),
                emptyComponentOf(),
            )
            // Leaves only the async task; a failed activation never reaches the reload.
            return@asyncTask
        }
        sender.info(
            emptyComponentOf(),
            "License accepted - NMEntities is now the premium version.".toComponent(NamedTextColor.GREEN),
            "Your key is saved, so this survives a restart.".toComponent(NamedTextColor.GRAY),
            "Reloading so everything the free version held back can load...".toComponent(NamedTextColor.GRAY),
            emptyComponentOf(),
        )
        // The reload outcome decides the last message: a reload already running, a failure, or
        // success.
        when (PLATFORM.reload(sender)) {
            is BetterModelPlatform.ReloadResult.OnReload -> {
                sender.warn("A reload was already running - run /nme reload when it finishes.")
            }
            is BetterModelPlatform.ReloadResult.Failure -> {
                sender.warn("Activated, but the reload failed - see the console, then run /nme reload.")
            }
            is BetterModelPlatform.ReloadResult.Success -> {
                sender.info("Everything is loaded. Enjoy.".toComponent(NamedTextColor.GREEN))
            }
        }
    }
}
/**
 * Opens the mob menu for the sending player; the sender type ensures that player exists.
 */
private fun gui(context: CommandContext<AudiencePlayer>) {
    MobMenu.open(context.sender().sender)
}

/**
 * Runs the effect once with the sender as caster and no target. An unknown id only warns.
 */
private fun effectStart(context: CommandContext<AudiencePlayer>) {
    val sender = context.sender()
    val player = sender.sender
    val id = context.get<String>("effect")
    val effect = EffectRegistry.get(id)
    if (effect == null) {
        sender.warn("Unable to find this effect: $id")
        return
    }
    // The player who ran the command is the caster.
    EffectRunner.run(EffectContext(player, null), effect, null)
    sender.info("Running effect '$id' with you as the caster.")
}
/**
 * NPC results follow the same rule as spawner results: success as info, failure as warn.
 */
private fun Audience.send(result: NpcResult) {
    when (result) {
        is NpcResult.Success -> info(result.message)
        is NpcResult.Failure -> warn(result.message)
    }
}

/** The ops behind the registry, or a warning when NPCs are not supported on this platform. */
private fun npcOps(audience: Audience): NpcOps? =
    NpcRegistry.ops ?: run {
        // Every NPC handler returns right after this warning, so a platform without NPC support
        // gives one message per command.
        audience.warn("NPC commands are not available on this platform.")
        null
    }

/**
 * Where NPC commands place a print: on top of the block the player looks at (within 32 blocks),
 * or five blocks ahead along their view, turned to face them.
 */
private fun lookTargetLocation(player: Player): Location {
    // Prefer the block the player is looking at.
    val ahead = player.getTargetBlockExact(NPC_TARGET_RANGE)
    // The target block's corner plus (0.5, 1.0, 0.5) is the centre of its top face.
    // Player.location gives a copy, so add changes only the copy and not the player.
    val location = (ahead?.location?.add(0.5, 1.0, 0.5)
        ?: player.location.add(player.location.direction.multiply(5.0)))
    // Point it at the player, so the print's front reads as facing them.
    location.yaw = player.location.yaw + 180f
    location.pitch = 0f
    return location
}

/**
 * The NPC a command targets: the `npc` argument if given, otherwise the placed id of the
 * sender's current selection. Null when neither exists.
 */
private fun CommandContext<out Audience>.targetNpcId(ops: NpcOps): String? {
    // An explicit npc argument always wins, even when the sender has a selection.
    optional<String>("npc").orElse(null)?.let { return it }
    // Console and other non-player senders have no selection, so without an argument they get null
    // and the caller shows NPC_NO_TARGET.
    val player = (sender() as? AudiencePlayer)?.sender ?: return null
    return ops.selectionOf(player)?.placedId
}

/**
 * The draft is made with the given name at the block the player looks at, or five blocks ahead
 * when no block is in range.
 */
private fun npcCreate(context: CommandContext<AudiencePlayer>) {
    val sender = context.sender()
    val ops = npcOps(sender) ?: return
    val player = sender.sender
    sender.send(ops.create(player, context.get<String>("name"), lookTargetLocation(player)))
}

/**
 * placedId is null when not given, and spawnInstance picks the name as the help text describes.
 */
private fun npcSpawn(context: CommandContext<AudiencePlayer>) {
    val sender = context.sender()
    val ops = npcOps(sender) ?: return
    val player = sender.sender
    val npc = context.get<String>("npc")
    val placedId = context.optional<String>("placed_id").orElse(null)
    sender.send(ops.spawnInstance(player, npc, lookTargetLocation(player), placedId))
}

private fun npcEditor(context: CommandContext<AudiencePlayer>) {
    val sender = context.sender()
    val ops = npcOps(sender) ?: return
    // Toggles the NPC editor for the player.
    sender.send(ops.toggleEditor(sender.sender))
}

/**
 * Only arms the selection; the NPC is chosen later by the player's right-click, handled outside
 * this command.
 */
private fun npcSelect(context: CommandContext<AudiencePlayer>) {
    val sender = context.sender()
    val ops = npcOps(sender) ?: return
    sender.send(ops.armSelect(sender.sender))
}

private fun npcDeselect(context: CommandContext<AudiencePlayer>) {
    val sender = context.sender()
    val ops = npcOps(sender) ?: return
    sender.send(ops.deselect(sender.sender))
}

/**
 * Reports from the player's own selection only; there is no id argument here.
 */
private fun npcId(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val selection = ops.selectionOf(audience.sender)
    if (selection == null) {
        audience.warn("You have no NPC selected - /npc select, then right-click one.")
        return
    }
    // The placed NPC id, plus the draft it is a copy of, if any.
    val draft = NpcRegistry.draftOf(selection.placedId)?.id
    audience.info(
      "Selected placed NPC '${selection.placedId}'" +
        (if (draft != null) " (a copy of draft '$draft')" else "") +
        ".",
    )
  }

/**
 * A given id always goes to removeDefinition, which receives the raw string whether it names a
 * draft or a placed copy. Without an id, a player goes through removeInstance and console is
 * refused.
 */
private fun npcRemove(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val name = context.optional<String>("npc").orElse(null)
    if (name != null) {
      audience.send(ops.removeDefinition(name))
      return
    }
    val player = audience as? AudiencePlayer
    val entity = player?.sender
    if (entity != null) {
      audience.send(ops.removeInstance(entity))
      return
    }
    audience.warn("Console must pass an NPC id: /npc remove <npc>")
  }

private fun npcRename(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn(NPC_NO_TARGET)
      return
    }
    // The new name comes from the required argument, and the target from the explicit id or the
    // selection.
    audience.send(ops.rename(id, context.get("new_name")))
  }

private fun npcType(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn(NPC_NO_TARGET)
      return
    }
    // The type string, `player` or a loaded model key, is passed through unchecked; setType
    // decides whether it is valid.
    audience.send(ops.setType(id, context.get("type")))
  }

private fun npcSkin(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn(NPC_NO_TARGET)
      return
    }
    // The skin name goes straight to setSkin; whether the NPC is a player model is checked there.
    audience.send(ops.setSkin(id, context.get("skin")))
  }

private fun npcDisplay(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn(NPC_NO_TARGET)
      return
    }
    // The display value has already been unquoted by the quoted string parser.
    audience.send(ops.setDisplay(id, context.get("display")))
  }

private fun npcNametag(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn(NPC_NO_TARGET)
      return
    }
    // null means no value was given and is passed on, so setNametag can toggle instead of set.
    audience.send(ops.setNametag(id, context.optional<Boolean>("enabled").orElse(null)))
  }

private fun npcDialog(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn(NPC_NO_TARGET)
      return
    }
    // `none` and `clear` are matched without case, so NONE and Clear also clear the dialog.
    val dialog = context
      .get<String>("dialog")
      .let { if (it.equals("none", true) || it.equals("clear", true)) null else it }
    audience.send(ops.setDialog(id, dialog))
  }

private fun npcAddEffect(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn(NPC_NO_TARGET)
      return
    }
    // The effect id is passed on without a registry check; addEffect decides whether it exists.
    audience.send(ops.addEffect(id, context.get("effect")))
  }

private fun npcRemoveEffect(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn(NPC_NO_TARGET)
      return
    }
    audience.send(ops.removeEffect(id, context.get("effect")))
  }

private fun npcLook(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn(NPC_NO_TARGET)
      return
    }
    // Has no argument beyond the target; each call flips the look state.
    audience.send(ops.toggleLook(id))
  }

private fun npcFollow(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn(NPC_NO_TARGET)
      return
    }
    // As with nametag, null passes through to mean toggle.
    audience.send(ops.setFollow(id, context.optional<Boolean>("enabled").orElse(null)))
  }

/**
 * Resolves the placed NPC a placed-NPC command edits: an explicit id, else the NPC the sender has selected
 * (`/npc select`). Console has no selection and must pass an id.
 */
private fun CommandContext<out Audience>.targetPlacedId(ops: NpcOps): String? =
    optional<String>("npc").orElse(null)
      ?: (sender() as? AudiencePlayer)?.sender?.let { ops.selectionOf(it)?.placedId }

private fun npcPositioning(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetPlacedId(ops)
    if (id == null) {
      audience.warn(NPC_NO_PLACED_TARGET)
      return
    }
    // positioning is already an NpcPositioning, because the enum parser rejected any other value.
    audience.send(ops.setPositioning(id, context.get("positioning")))
  }

private fun npcBehaviour(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetPlacedId(ops)
    if (id == null) {
      audience.warn(NPC_NO_PLACED_TARGET)
      return
    }
    // A radius outside the parser's range never gets here; a missing radius arrives as null so
    // setBehaviour can apply its own default.
    audience.send(ops.setBehaviour(id, context.get("behaviour"), context.optional<Double>("radius").orElse(null)))
  }

private fun npcGlowing(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn(NPC_NO_TARGET)
      return
    }
    // Flips the glow outline through toggleGlowing; there is no explicit on or off form.
    audience.send(ops.toggleGlowing(id))
  }

private fun npcGravity(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn(NPC_NO_TARGET)
      return
    }
    // Flips gravity through toggleGravity; there is no explicit on or off form.
    audience.send(ops.toggleGravity(id))
  }

/**
 * Prints each draft with its draft-level flags, then one indented line per placed copy showing
 * position, traits and extra override keys.
 */
private fun npcList(context: CommandContext<Audience>) {
    val audience = context.sender()
    val definitions = NpcRegistry.all()
    if (definitions.isEmpty()) {
      audience.info("No NPCs are registered. Create one with /npc create <name>.")
      return
    }
    // The placed count is read separately from NpcRegistry.placedIds, so it covers every placed id
    // the registry reports, not a sum over the drafts.
    audience.info("${definitions.size} draft(s), ${NpcRegistry.placedIds().size} placed:")
    for (npc in definitions) {
      // Draft-level features, comma-separated: model / skin / no-nametag / look / follow / glowing / no-gravity / effects.
      val parts = buildList {
        npc.model?.let { add("model $it") }
        npc.skin?.let { add("skin $it") }
        // Flags appear only when they differ from the usual state: nametag and gravity are printed
        // when off, look, follow and glowing when on.
        if (!npc.nametag) add("no-nametag")
        if (npc.look) add("look")
        if (npc.follow) add("follow")
        if (npc.glowing) add("glowing")
        if (!npc.gravity) add("no-gravity")
        // Effects are joined with commas and no spaces, for example effects[heal,sparkle].
        if (npc.effects.isNotEmpty()) add("effects[${npc.effects.joinToString(",")}]")
      }.joinToString(", ")
      val flags = if (parts.isEmpty()) "" else ", $parts"
      // The base type goes through keyString, so vanilla types show without the minecraft: prefix.
      audience.info("- draft ${npc.id} (${keyString(npc.base.key)}$flags) - ${npc.placements.size} placed")
      if (npc.placements.isEmpty()) audience.info("    (not placed - /npc spawn ${npc.id})")
      // One line per placement, with its own traits and overrides.
      for (placed in npc.placements) {
        val loc = placed.location
        // toInt truncates toward zero, so x = -3.7 prints as -3, not the block coordinate -4.
        val position = "${loc.world} ${loc.x.toInt()}, ${loc.y.toInt()}, ${loc.z.toInt()}"
        // Effective settings (the draft with this placement's overrides) -> the trait flags.
        val effective = npc.withOverrides(placed.overrides)
        val traits = buildList {
          // STATIC is the default and stays hidden; only dynamic positioning is printed.
          if (effective.positioning != NpcPositioning.STATIC) add(effective.positioning.key)
          if (effective.behaviour != NpcBehaviour.NONE) {
            // The radius is shown only when it is set and positive: wandering with radius 8.0
            // prints as "wandering r=8".
            val r = effective.behaviourRadius?.takeIf { it > 0 }
            add("${effective.behaviour.key}${r?.let { " r=${trimZero(it)}" } ?: ""}")
          }
        }.joinToString(", ")
        val traitsTag = if (traits.isEmpty()) "" else " ($traits)"
        // Overrides this placement carries, by key, minus the trait keys shown above.
        val carried = placed.overrides.keys.filterNot { it in PLACED_TRAIT_KEYS }
        val overrideTag = if (carried.isNotEmpty()) " [overrides: ${carried.joinToString(",")}]" else ""
        audience.info("    ${placed.id} @ $position$traitsTag$overrideTag")
      }
    }
  }

/**
 * A null id makes locationOf use the player's selection, and a null location gives a message that
 * depends on whether an id was passed.
 */
private fun npcTp(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val player = audience.sender
    val id = context.nullable<String>("npc")
    val location = ops.locationOf(player, id) ?: run {
        audience.warn(
            if (id != null) "NPC '$id' has no placed instance to teleport to."
            else NPC_NO_TARGET
        )
        return
    }
    player.teleport(location)
    // The id is added to the message only when one was typed.
    audience.info("Teleported to NPC${id?.let { " '$it'" } ?: ""}.")
}

/**
 * Moves the selected copy to the player's current location; without a selection, the failure comes
 * back from teleportSelectedTo.
 */
private fun npcTphere(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val player = audience.sender
    audience.send(ops.teleportSelectedTo(player, player.location))
}

private fun hotswap(context: CommandContext<Audience>) {
    val audience = context.sender()
    // Reads a jar manifest attribute; only the exact string "true" counts as a dev jar, and a
    // missing attribute counts as a release jar.
    if (PLUGIN.attributes().getValue("Relocation-Disabled") == "true") {
        audience.info("Dev jar - classes can be hot-swapped while the server runs.")
    } else {
        audience.warn("Release jar - relocated, so IDE hot-swap won't work. Rebuild with -PdevJar.")
    }
}

/**
 * The reload runs on an async task, so the command returns at once and every message arrives later
 * from that task.
 */
private fun reload(context: CommandContext<Audience>) {
    val audience = context.sender()
    PLATFORM.scheduler().asyncTask {
        audience.info("Start reloading. please wait...")
        // OnReload means a reload is already running and nothing new was done.
        when (val result = PLATFORM.reload(audience)) {
            is BetterModelPlatform.ReloadResult.OnReload -> audience.warn("NMEntities is still on reload!")
            is BetterModelPlatform.ReloadResult.Success -> {
                audience.info(
                    emptyComponentOf(),
                    "Reload completed. (${result.totalTime().withComma()}ms)".toComponent(NamedTextColor.GREEN),
                    "Assets reload time - ${result.assetsTime().withComma()}ms".toComponent {
                        // The detail text appears only on hover, while the timing stays visible in
                        // the line.
                        reloadConfigHover(this)
                    },
                    "Packing time - ${result.packingTime().withComma()}ms".toComponent {
                        reloadPackHover(this)
                    },
                    "${BetterModel.models().size.withComma()} of models are loaded successfully. (${result.length().toByteFormat()})".toComponent(NamedTextColor.YELLOW),
                    (if (result.packResult().changed()) "${result.packResult().size().withComma()} of files are zipped." else "Zipping is skipped due to the same result.").toComponent(NamedTextColor.YELLOW),
                    emptyComponentOf()
                )
                // Disabled mobs are listed as id (reason) in one warning, and only when there is
                // at least one.
                MobRegistry.disabled().takeIf { it.isNotEmpty() }?.let { disabled ->
                    audience.warn("${disabled.size} mob(s) disabled: ${disabled.entries.joinToString { "${it.key} (${it.value})" }} - see the console for details.")
                }
                val errors = ConfigDiagnostics.errorCount()
                val warnings = ConfigDiagnostics.warningCount()
                // Only counts are shown here; the details come from /nme debug.
                if (errors + warnings > 0) {
                    audience.warn("$errors config error(s) and $warnings warning(s) - run /nme debug to see what failed and why.")
                }
                // Any license notice lines are shown in red after a successful reload; with none,
                // nothing is printed.
                for (line in LicenseLimits.notice()) {
                    audience.warn(line.toComponent(NamedTextColor.RED))
                }
            }
            is BetterModelPlatform.ReloadResult.Failure -> {
                audience.warn(
                    emptyComponentOf(),
                    "Reload failed.".toComponent(),
                    "Please read the log to find the problem.".toComponent(),
                    emptyComponentOf()
                )
                // Passes the throwable to the shared exception handler after telling the sender to
                // check the log.
                result.throwable().handleException("Reload failed.")
            }
        }
    }
}

/**
 * Builds the whole report as one list of lines and sends it in a single info call at the end, so
 * the output comes out as one block.
 */
private fun debug(context: CommandContext<Audience>) {
    val audience = context.sender()
    val reports = ConfigDiagnostics.reports()
    if (reports.isEmpty()) {
        audience.warn("Nothing has been loaded yet - run /nme reload first.")
        return
    }
    val filter = context.nullable<String>("section")
    // Section names match without case; without a filter, every report is included.
    val selected = filter?.let { name -> reports.filter { it.name.equals(name, true) } } ?: reports
    if (selected.isEmpty()) {
        // Lists the known section names so a mistyped name can be corrected.
        audience.warn("Unknown section '$filter'. Known sections: ${reports.joinToString(transform = ::debugSectionName)}")
        return
    }
    val lines = mutableListOf<ComponentLike>()
    lines.add(emptyComponentOf())
    lines.add("------ NMEntities config report ------".toComponent(NamedTextColor.GRAY))
    for (report in selected) {
        lines.add(emptyComponentOf())
        // The summary line is red when the section has any error, otherwise green, warnings
        // included.
        lines.add("${report.name}: ${report.summary}".toComponent(if (report.errors > 0) NamedTextColor.RED else NamedTextColor.GREEN))
        if (report.problems.isEmpty()) {
            lines.add("  no problems.".toComponent(NamedTextColor.GRAY))
            continue
        }
        lines.add("  ${report.errors} error(s), ${report.warnings} warning(s)".toComponent(NamedTextColor.YELLOW))
        // A filtered report shows more problems per section than the overview.
        val shown = if (filter == null) DEBUG_PREVIEW else DEBUG_LIMIT
        for (problem in report.problems.take(shown)) {
            val color = if (problem.level == DiagnosticLevel.ERROR) NamedTextColor.RED else NamedTextColor.YELLOW
            lines.add("  ${problem.file}${problem.where?.let { " -> $it" } ?: ""}".toComponent(color))
            lines.add("    ${problem.message}".toComponent(NamedTextColor.WHITE))
            // The snippet and hint lines are added only when the problem has them.
            problem.snippetShort()?.let {
                lines.add("    line: $it".toComponent(NamedTextColor.GRAY))
            }
            problem.hint?.let {
                lines.add("    hint: $it".toComponent(NamedTextColor.AQUA))
            }
        }
        // Negative when a section has fewer problems than the limit, which is why only a positive
        // count adds the extra line. For example, 12 problems in the overview show 5 and then
        // "...and 7 more".
        val hidden = report.problems.size - shown
        if (hidden > 0) {
            lines.add(
                (if (filter == null) "  ...and $hidden more - /nme debug ${report.name}"
                else "  ...and $hidden more - see the console for the full list").toComponent(NamedTextColor.GRAY)
            )
        }
    }
    lines.add(emptyComponentOf())
    audience.info(*lines.toTypedArray())
}

/**
 * Plays an animation from a limb on the sender's own player entity and closes the tracker again
 * when it ends or cannot start.
 */
private fun play(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val player = audience.sender
    // The lambda's return leaves play itself, so an unknown limb stops the command after the
    // warning.
    val limb = context.limb("limb") {
        audience.warn("Unable to find this limb: $it")
        return
    }
    val animation = context.string("animation").let {
        limb.animation(it).orElse(null) ?: run {
            audience.warn("Unable to find this animation: $it")
            return
        }
    }
    // loop_type defaults to PLAY_ONCE when left out.
    val loopType = context.nullable("loop_type", AnimationIterator.Type.PLAY_ONCE)
    // The entity stays hidden unless "hide" is explicitly false.
    val hide = context.nullable<Boolean>("hide") != false
    limb.getOrCreate(player.wrap(), TrackerModifier.DEFAULT) {
        it.hideOption(if (hide) EntityHideOption.DEFAULT else EntityHideOption.FALSE)
    }.run {
        // animate's last argument closes the tracker when the animation finishes; a false return
        // means it never started, so the tracker is closed at once.
        if (!animate(animation, AnimationModifier(0, 0, loopType)) { close() }) close()
    }
}

/**
 * Spawns the mob's model alone, not the mob, for one player, plays one animation once, and closes
 * it afterwards.
 */
private fun test(context: CommandContext<Audience>) {
    val audience = context.sender()
    val mob = context.get<String>("mob")
    // Each `return warn(...)` sends the warning and leaves test in a single expression.
    val def = MobRegistry.get(mob)
        ?: return warn(
            audience,
            mobNotFound(mob)
        )
    val rendererName = def.model
        ?: return warn(
            audience,
            "Mob '$mob' has no model, so there is nothing to test."
        )
    val renderer = BetterModel.modelOrNull(rendererName)
    if (renderer == null) {
        warn(
            audience,
            "Mob '$mob' references a model that isn't loaded: $rendererName"
        )
        return
    }
    val animation = context.get<String>("animation")
    val blueprintAnimation = renderer.animation(animation).orElse(null) ?: return warn(
        audience,
        "Unable to find this animation: $animation"
    )
    // The target player is the argument when given, otherwise the sender when the sender is a
    // player; console without a player argument is refused.
    val player = context.optional<Player>("player").orElse(null) ?: (audience as? AudiencePlayer)?.sender ?: return warn(
        audience,
        "Unable to find target player."
    )
    // Without a location, place the model 10 blocks in front of the player, turned to face them
    val location = context.optional<Location>("location").orElse(null) ?: player.location.apply {
        // Rotates the forward offset by the yaw. A player at yaw 90 gets an offset of (-10, 0, 0),
        // and the yaw then becomes 270, so the model faces back toward the player.
        add(Vector(0, 0, 10).rotateAroundY(-Math.toRadians(yaw.toDouble())))
        yaw += 180
    }
    renderer.create(
        location.wrap()
    ).apply {
        // The model is created at the location and spawned for the target player, then closed by
        // the animation's end callback.
        spawn(player.wrap())
        animate(blueprintAnimation, AnimationModifier(0, 0, AnimationIterator.Type.PLAY_ONCE)) {
            close()
        }
    }
}

/**
 * Copies the subcommand's text description into Bukkit command metadata, so the Bukkit help shows
 * it.
 */
private fun describeCommand(builder: CommandBuilder, command: Command.Builder<Audience>): Command.Builder<Audience> = command.meta(
    BukkitCommandMeta.BUKKIT_DESCRIPTION, builder.info.description.textDescription()
)

private fun reloadCommand(create: Command.Builder<Audience>): Command.Builder<Audience> = create.handler { context -> reload(context) }

private fun debugCommand(create: Command.Builder<Audience>): Command.Builder<Audience> = create.optional(
    "section", StringParser.stringParser(), SECTION_SUGGESTION
).handler { context -> debug(context) }

private fun hotswapCommand(create: Command.Builder<Audience>): Command.Builder<Audience> = create.handler { context -> hotswap(context) }

/**
 * Scale is limited to 0.0625..16 by the parser; senderType comes after the arguments, and the
 * handler then receives an AudiencePlayer context.
 */
private fun spawnCommand(create: Command.Builder<Audience>): Command.Builder<AudiencePlayer> = create
    .required("mob", StringParser.stringParser(), MOB_SUGGESTION)
    .optional("scale", DoubleParser.doubleParser(0.0625, 16.0))
    .optional("location", LocationParser.locationParser())
    .senderType(AudiencePlayer::class.java)
    .handler { context -> spawn(context) }

/**
 * The coordinates have no bounds; only scale is limited, to the same 0.0625..16 range as spawn.
 */
private fun spawnAtCommand(create: Command.Builder<Audience>): Command.Builder<Audience> = create
    .required("mob", StringParser.stringParser(), MOB_SUGGESTION)
    .required("world", WorldParser.worldParser())
    .required("x", DoubleParser.doubleParser())
    .required("y", DoubleParser.doubleParser())
    .required("z", DoubleParser.doubleParser())
    .optional("scale", DoubleParser.doubleParser(0.0625, 16.0))
    .handler { context -> spawnAt(context) }

/**
 * The greedy parser takes the rest of the line, so a filter with spaces is read as one value.
 */
private fun killAllCommand(create: Command.Builder<Audience>): Command.Builder<Audience> = create.optional(
    "filter", StringParser.greedyStringParser(), KILL_FILTER_SUGGESTION
).handler { context -> killAll(context) }

private fun spawnLookCommand(create: Command.Builder<Audience>): Command.Builder<AudiencePlayer> = create
    .required("mob", StringParser.stringParser(), MOB_SUGGESTION)
    .optional("scale", DoubleParser.doubleParser(0.0625, 16.0))
    .senderType(AudiencePlayer::class.java)
    .handler { context -> spawnLook(context) }

/**
 * Null when the mob is unknown, has no model, or its model is not loaded; the test suggestions
 * turn null into an empty set.
 */
private fun mobAnimations(mob: String): Set<String>? = MobRegistry.get(mob)?.model?.let { model ->
    BetterModel.modelOrNull(
        model
    )
}?.animations()?.keys

/**
 * The animation suggestions depend on the mob argument typed before them; nullableString yields
 * null until that argument exists.
 */
private fun testCommand(create: Command.Builder<Audience>): Command.Builder<Audience> = create
    .required("mob", StringParser.stringParser(), MOB_SUGGESTION)
    .required(
        "animation",
        StringParser.stringParser(),
        SuggestionProvider.blockingStrings { ctx, _ ->
            nullableString(ctx, "mob") { mobAnimations(it) } ?: emptySet()
        }
    ).optional(
        "player",
        PlayerParser.playerParser()
    ).optional(
        "location",
        LocationParser.locationParser()
    ).handler { context -> test(context) }

private fun disguiseCommand(create: Command.Builder<Audience>): Command.Builder<AudiencePlayer> = create
    .required("mob", StringParser.stringParser(), MOB_SUGGESTION)
    .optional("scaling", BooleanParser.booleanParser())
    .senderType(AudiencePlayer::class.java)
    .handler { context -> disguise(context) }

/**
 * senderType comes before the optional model argument, so the suggestion lambda can read
 * ctx.sender().sender as a player and list that player's tracker names.
 */
private fun undisguiseCommand(create: Command.Builder<Audience>): Command.Builder<AudiencePlayer> = create
    .senderType(AudiencePlayer::class.java)
    .optional(
        "model",
        StringParser.stringParser(),
        SuggestionProvider.blockingStrings { ctx, _ ->
            ctx.sender()
                .sender.toRegistry()
                ?.trackers()?.map(Tracker::name) ?: emptyList()
        }
    ).handler { context -> undisguise(context) }

/**
 * Null for an unknown limb, which gives empty suggestions.
 */
private fun limbAnimations(limb: String): Set<String>? = BetterModel.limbOrNull(
    limb
)?.animations()?.keys

private fun playCommand(create: Command.Builder<Audience>): Command.Builder<AudiencePlayer> = create
    .required("limb", StringParser.stringParser(), LIMB_SUGGESTION)
    .required(
        "animation",
        StringParser.stringParser(),
        SuggestionProvider.blockingStrings { ctx, _ ->
            nullableString(ctx, "limb") { limbAnimations(it) } ?: emptySet()
        }
    ).optional(
        "loop_type",
        EnumParser.enumParser(
            AnimationIterator.Type::class.java
        )
    ).optional(
        "hide",
        BooleanParser.booleanParser()
    ).senderType(AudiencePlayer::class.java).handler { context -> play(context) }

private fun guiCommand(create: Command.Builder<Audience>): Command.Builder<AudiencePlayer> = create
    .senderType(AudiencePlayer::class.java)
    .handler { context -> gui(context) }

/**
 * Adds a `start` literal, so the full form is /nme effect start <effect>.
 */
private fun effectCommand(create: Command.Builder<Audience>): Command.Builder<AudiencePlayer> = create
    .literal("start")
    .required("effect", StringParser.stringParser(), EFFECT_SUGGESTION)
    .senderType(AudiencePlayer::class.java)
    .handler { context -> effectStart(context) }

/**
 * All three arguments are required; the entity selector can match many entities at once.
 */
private fun hideCommand(create: Command.Builder<Audience>): Command.Builder<Audience> = create
    .required("mob", StringParser.stringParser(), MOB_SUGGESTION)
    .required("player", PlayerParser.playerParser())
    .required(
        "entities",
        MultipleEntitySelectorParser.multipleEntitySelectorParser()
    ).handler { context -> hide(context) }

private fun showCommand(create: Command.Builder<Audience>): Command.Builder<Audience> = create
    .required("mob", StringParser.stringParser(), MOB_SUGGESTION)
    .required("player", PlayerParser.playerParser())
    .required(
        "entities",
        MultipleEntitySelectorParser.multipleEntitySelectorParser()
    ).handler { context -> show(context) }

private fun versionCommand(create: Command.Builder<Audience>): Command.Builder<Audience> = create.handler { context -> version(context) }

private fun aboutCommand(create: Command.Builder<Audience>): Command.Builder<Audience> = create.handler { context -> about(context) }

/**
 * The key is a single word, because it uses the plain string parser.
 */
private fun activateCommand(create: Command.Builder<Audience>): Command.Builder<Audience> = create
    .required(
        "key",
        StringParser.stringParser()
    ).handler { context -> activate(context) }

/**
 * Registers the model subcommands under the root [builder] is for, each with its own builder. Under
 * `/npc` ([prefix] `npc`) a name an NPC subcommand has (spawn) stays the NPC's.
 */
private fun startModelSubcommands(builder: CommandBuilder, prefix: String) {
    // Under /nme nothing is filtered. Under /npc, spawn is the only model verb whose name matches
    // an NPC verb, so it is skipped there together with its alias.
    val taken = if (prefix == "npc") NPC_SUBCOMMANDS.map { it.name } else emptyList()
    // Wraps builder.create with the name check so the calls below need no condition of their own.
    fun create(name: String, description: String, aliases: Array<String>, block: Command.Builder<Audience>.() -> Command.Builder<out Audience>) {
        if (name !in taken) builder.create(name, description, aliases, block)
    }
    create("reload", "Reloads NMEntities.", arrayOf("re", "rl")) {
        reloadCommand(this)
    }
    create(
        "debug",
        "Shows what failed to load, with the file, line and reason.",
        arrayOf("diagnose", "problems"),
    ) {
        debugCommand(this)
    }
    create("hotswap", "Says whether this jar's classes can be hot-swapped from the IDE.", arrayOf()) {
        hotswapCommand(this)
    }
    create("spawn", "Spawns a registered mob (its base entity wrapped with its model).", arrayOf("s")) {
        spawnCommand(this)
    }
    create(
        "spawnat",
        "Spawns a registered mob at exact coordinates. Works from console, command blocks and plugins.",
        arrayOf("sa"),
    ) {
        spawnAtCommand(this)
    }
    create(
        "killall",
        "Removes every mob NMEntities spawned; [filter] narrows it, e.g. [id=my_mob,radius=50].",
        arrayOf("ka"),
    ) {
        killAllCommand(this)
    }
    create("spawnlook", "Spawns a registered mob on the block you're looking at.", arrayOf("sl")) {
        spawnLookCommand(this)
    }
    create("test", "Tests a registered mob's model animation to specific player", arrayOf("t")) {
        testCommand(this)
    }
    create("disguise", "Disguises self as a registered mob's model.", arrayOf("d")) {
        disguiseCommand(this)
    }
    create("undisguise", "Undisguises self.", arrayOf("ud")) {
        undisguiseCommand(this)
    }
    create("play", "Plays player animation", arrayOf("p")) {
        playCommand(this)
    }
    create("gui", "Opens the Entities menu - an egg for every registered mob.", arrayOf("menu")) {
        guiCommand(this)
    }
    create(
        "effect",
        "Manually runs a named effect with yourself as the caster.",
        arrayOf("e"),
    ) {
        effectCommand(this)
    }
    create("hide", "Hides some entities from target player.", arrayOf()) {
        hideCommand(this)
    }
    create("show", "Shows some entities to target player.", arrayOf()) {
        showCommand(this)
    }
    create("version", "Checks NMEntities's version", arrayOf("v")) {
        versionCommand(this)
    }
    create("about", "Shows the version, the edition this copy is running, and who made it.", arrayOf()) {
        aboutCommand(this)
    }
    create("activate", "Unlocks the premium version by entering your license key.", arrayOf()) {
        activateCommand(this)
    }
}

/**
 * create returns Command.Builder<out Audience> because senderType changes the builder's sender
 * type, so one entry can narrow to players and another keep Audience.
 */
private class NpcSub(val name: String, val description: String, val create: Command.Builder<Audience>.() -> Command.Builder<out Audience>)
/**
 * Same shape as NpcSub, for the spawner subcommand table.
 */
private class SpawnerSub(val name: String, val description: String, val create: Command.Builder<Audience>.() -> Command.Builder<out Audience>)
/**
 * Same shape as NpcSub, for the spawn rule subcommand table.
 */
private class SpawnRuleSub(val name: String, val description: String, val create: Command.Builder<Audience>.() -> Command.Builder<out Audience>)

/**
 * The optional group narrows the list and gets group-name suggestions.
 */
private fun spawnerGroupCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .optional("group", StringParser.stringParser(), SPAWNER_GROUP_SUGGESTION)
    .handler(::spawnerList)

private fun spawnerInfoCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .required("spawner", StringParser.stringParser(), SPAWNER_SUGGESTION)
    .handler(::spawnerInfo)

/**
 * senderType comes last here, after the arguments, so spawnerCreate receives a player context and
 * can use the player's location.
 */
private fun spawnerCreateCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .required("mob", StringParser.stringParser(), MOB_SUGGESTION)
    .optional("id", StringParser.stringParser())
    .optional("group", StringParser.stringParser(), SPAWNER_GROUP_SUGGESTION)
    .senderType(AudiencePlayer::class.java)
    .handler(::spawnerCreate)

private fun spawnerRemoveCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .required("spawner", StringParser.stringParser(), SPAWNER_SUGGESTION)
    .handler(::spawnerRemove)

/**
 * Uses the target suggestion, which also offers group names and `all`.
 */
private fun spawnerEnableCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .required("spawner", StringParser.stringParser(), SPAWNER_TARGET_SUGGESTION)
    .handler(::spawnerEnable)

private fun spawnerDisableCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .required("spawner", StringParser.stringParser(), SPAWNER_TARGET_SUGGESTION)
    .handler(::spawnerDisable)

private fun spawnerResetCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .required("spawner", StringParser.stringParser(), SPAWNER_TARGET_SUGGESTION)
    .optional("kill", BooleanParser.booleanParser())
    .handler(::spawnerReset)

/**
 * Takes a single spawner id only, with no group or `all` suggestions.
 */
private fun spawnerTriggerCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .required("spawner", StringParser.stringParser(), SPAWNER_SUGGESTION)
    .handler(::spawnerTrigger)

/**
 * Player-only, because the handler teleports the sender.
 */
private fun spawnerTpCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .required("spawner", StringParser.stringParser(), SPAWNER_SUGGESTION)
    .senderType(AudiencePlayer::class.java)
    .handler(::spawnerTp)

// Adds the sub's literal to the builder, then lets the sub configure the rest.
private fun spawnRuleSubcommand(
    sub: SpawnRuleSub,
    spawnRule: Command.Builder<Audience>,
) = sub.create.invoke(spawnRule.literal(sub.name))

private fun spawnRuleListCommand(spawnRuleSub: Command.Builder<Audience>) = spawnRuleSub.handler(::spawnRuleList)

private fun spawnRuleInfoCommand(spawnRuleSub: Command.Builder<Audience>) = spawnRuleSub
    .required("rule", StringParser.stringParser(), SPAWN_RULE_SUGGESTION)
    .handler(::spawnRuleInfo)

/**
 * The rule is optional here, unlike the other rule verbs, so one test can explain every rule at
 * once.
 */
private fun spawnRuleTestCommand(spawnRuleSub: Command.Builder<Audience>) = spawnRuleSub
    .optional("rule", StringParser.stringParser(), SPAWN_RULE_SUGGESTION)
    .senderType(AudiencePlayer::class.java)
    .handler(::spawnRuleTest)

private fun spawnRuleTriggerCommand(spawnRuleSub: Command.Builder<Audience>) = spawnRuleSub
    .required("rule", StringParser.stringParser(), SPAWN_RULE_SUGGESTION)
    .senderType(AudiencePlayer::class.java)
    .handler(::spawnRuleTrigger)

private fun spawnRuleEnableCommand(spawnRuleSub: Command.Builder<Audience>) = spawnRuleSub
    .required("rule", StringParser.stringParser(), SPAWN_RULE_TARGET_SUGGESTION)
    .handler(::spawnRuleEnable)

private fun spawnRuleDisableCommand(spawnRuleSub: Command.Builder<Audience>) = spawnRuleSub
    .required("rule", StringParser.stringParser(), SPAWN_RULE_TARGET_SUGGESTION)
    .handler(::spawnRuleDisable)

/**
 * The optional kill flag defaults to false in spawnRuleReset.
 */
private fun spawnRuleResetCommand(spawnRuleSub: Command.Builder<Audience>) = spawnRuleSub
    .required("rule", StringParser.stringParser(), SPAWN_RULE_TARGET_SUGGESTION)
    .optional("kill", BooleanParser.booleanParser())
    .handler(::spawnRuleReset)

/**
 * Grey text with a hover explanation for the assets timing line of the reload report.
 */
private fun reloadConfigHover(builder: TextComponent.Builder) {
    builder.color(NamedTextColor.GRAY)
    builder.hoverEvent("Reading all config and model.".toComponent().toHoverEvent())
}

/**
 * Grey text with a hover explanation for the packing timing line of the reload report.
 */
private fun reloadPackHover(builder: TextComponent.Builder) {
    builder.color(NamedTextColor.GRAY)
    builder.hoverEvent("Packing all model to resource pack.".toComponent().toHoverEvent())
}

/**
 * Used as the joinToString transform when debug lists the known section names.
 */
private fun debugSectionName(report: ConfigDiagnostics.SectionReport): CharSequence = report.name
