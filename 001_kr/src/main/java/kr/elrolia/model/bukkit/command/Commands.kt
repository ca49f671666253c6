package kr.elrolia.model.bukkit.command

import kr.elrolia.model.api.BetterModel
import kr.elrolia.model.bukkit.diagnostic.ConfigDiagnostics
import kr.elrolia.model.bukkit.dialog.DialogRegistry
import kr.elrolia.model.bukkit.effect.EffectRegistry
import kr.elrolia.model.bukkit.mob.MobRegistry
import kr.elrolia.model.bukkit.mob.SpawnRuleRegistry
import kr.elrolia.model.bukkit.mob.SpawnerRegistry
import kr.elrolia.model.bukkit.npc.NpcRegistry
import kr.elrolia.model.shaded.org.incendo.cloud.suggestion.SuggestionProvider
import net.kyori.adventure.audience.Audience

/**
 * The lambda runs on each suggestion request, so mobs registered after startup show up without
 * rebuilding the command.
 */
private val MOB_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> MobRegistry.ids() }

/** Kill filters: one `[id=...]` per mob, plus example radius, base and world filters. */
private val KILL_FILTER_SUGGESTION: SuggestionProvider<Audience> = SuggestionProvider.blockingStrings { _, _ ->
    MobRegistry.ids().map { "[id=$it]" } +
            listOf("[radius=50]", "[base=zombie]", "[world=world]")
}

/**
 * Read on each request, so spawners created with /spawner create appear in suggestions right away.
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
 * Read on each request, so rule changes show up in tab-completion without re-registering commands.
 */
private val SPAWN_RULE_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> SpawnRuleRegistry.ids() }

/** Rule ids plus `all`. */
private val SPAWN_RULE_TARGET_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> SpawnRuleRegistry.ids() + "all" }

/** Config sections known to [ConfigDiagnostics]. */
private val SECTION_SUGGESTION: SuggestionProvider<Audience> =
    SuggestionProvider.blockingStrings { _, _ -> ConfigDiagnostics.sections() }

/** Locations shown per diagnostic line before it wraps to a remainder count. */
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

/** Trait keys that apply to placed copies. */
private val PLACED_TRAIT_KEYS = setOf("positioning", "behaviour", "radius")

/** The `/npc` subcommand table: name, help text and argument builder. */
private val NPC_SUBCOMMANDS: List<NpcSub> = listOf(
    NpcSub("create", "Creates an NPC and spawns it where you're looking.") {
        // A quoted string parser, so a multi-word id must be wrapped in quotes; an unquoted id is
        // read as a single word.
        required("id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.quotedStringParser())
    },
    NpcSub("spawn", "Places another copy of a draft where you're looking; [placed_id] names it (auto: <draft>-<n>).") {
        required("draft_id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), NPC_DRAFT_SUGGESTION)
            .optional("placed_id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser())
    },
    NpcSub("editor", "Toggles editor mode: your inventory is swapped for NPC tools - right-click a block to create one, right-click an NPC to select it.") { this },
    NpcSub("select", "Right-click an NPC after this to select it - commands then target it.") { this },
    NpcSub("deselect", "Clears your NPC selection.") { this },
    NpcSub("id", "Reports your selected NPC and instance.") { this },
    NpcSub("remove", "Removes your selected copy, one placed copy by id, or a whole draft (and all its copies) by draft id.") {
        // Suggests both draft and placed ids because remove takes either. A draft id removes the
        // draft with all its copies; with no id the selection is used.
        optional("id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SuggestionProvider.blockingStrings { _, _ -> NpcRegistry.ids() + NpcRegistry.placedIds() })
    },
    NpcSub("rename", "Renames the selected NPC (or [npc]); its config follows.") {
        // The required value comes first and npc_id is optional after it. When npc_id is omitted
        // the command falls back to the current selection.
        required("name", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser())
            .optional("npc_id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), NPC_SUGGESTION)
    },
    NpcSub("type", "Turns the selected NPC (or [npc]) into any entity type or loaded model.") {
        // Suggests "player" plus loaded model keys, but any string passes the parser, including
        // entity type names that are not suggested.
        required("entity", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), TYPE_SUGGESTION)
            .optional("npc_id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), NPC_SUGGESTION)
    },
    NpcSub("skin", "Sets the skin (player name) of the selected player-model NPC (or [npc]).") {
        required("name", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser())
            .optional("npc_id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), NPC_SUGGESTION)
    },
    NpcSub("display", "Sets the display name of the selected NPC (or [npc]). Quote multi-word names.") {
        // Quoted so a display name with spaces fits in one argument; npc_id after it is an
        // ordinary single word.
        required("name", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.quotedStringParser())
            .optional("npc_id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), NPC_SUGGESTION)
    },
    NpcSub("nametag", "Toggles (or with true/false sets) whether the selected NPC (or [npc]) shows its name above its head.") {
        // This is a plain string, not a boolean parser, so any word is accepted here and only
        // true/false are suggested; the handler decides what a value means, and leaving it out
        // toggles.
        optional("on", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SuggestionProvider.blockingStrings { _, _ -> listOf("true", "false") })
            .optional("npc_id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), NPC_SUGGESTION)
    },
    NpcSub("dialog", "Starts a Dialogs/ conversation when the selected NPC (or [npc]) is right-clicked; 'none' clears.") {
        // "none" is suggested next to the dialog ids and clears the dialog instead of naming one.
        required("dialog", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), DIALOG_SUGGESTION)
            .optional("npc_id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), NPC_SUGGESTION)
    },
    NpcSub("addeffect", "Runs a named effect when the selected NPC (or [npc]) is right-clicked.") {
        // Effect ids come from EffectRegistry; the parser still accepts an id that is not listed.
        required("effect", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), EFFECT_SUGGESTION)
            .optional("npc_id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), NPC_SUGGESTION)
    },
    NpcSub("removeeffect", "Stops a right-click effect on the selected NPC (or [npc]).") {
        // Uses the full effect id list rather than only the effects already attached to this NPC.
        required("effect", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), EFFECT_SUGGESTION)
            .optional("npc_id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), NPC_SUGGESTION)
    },
    NpcSub("look", "Toggles the selected NPC (or [npc]) looking at nearby players; off freezes its facing.") {
        optional("npc_id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), NPC_SUGGESTION)
    },
    NpcSub("follow", "Toggles (or with true/false sets) whether the selected NPC (or [npc]) walks toward the nearest player.") {
        // Same shape as nametag: any string passes the parser, true/false are only suggestions,
        // and omitting it toggles.
        optional("on", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SuggestionProvider.blockingStrings { _, _ -> listOf("true", "false") })
            .optional("npc_id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), NPC_SUGGESTION)
    },
    NpcSub("positioning", "Sets your selected placed copy (or [npc]) static (immovable) or dynamic (pushable like a normal entity).") {
        // Suggests placed ids only, since positioning is a placed-copy trait (see
        // PLACED_TRAIT_KEYS). static and dynamic are only suggestions; the parser itself accepts
        // any word.
        required("mode", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SuggestionProvider.blockingStrings { _, _ -> listOf("static", "dynamic") })
            .optional("placed_id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), NPC_PLACED_SUGGESTION)
    },
    NpcSub("behaviour", "Sets what your selected placed copy (or [npc]) does on its own: none, wandering <radius>, chaser <radius>, playerlike.") {
        // Arguments are positional, so a placed_id can only follow a radius: "none foo" would try
        // to read foo as the radius and fail. The parser rejects radii outside 2..64 before the
        // handler runs; omitting the radius leaves the default to the handler.
        required("mode", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SuggestionProvider.blockingStrings { _, _ -> listOf("none", "wandering", "chaser", "playerlike") })
            .optional("radius", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.IntegerParser.integerParser(2, 64))
            .optional("placed_id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), NPC_PLACED_SUGGESTION)
    },
    NpcSub("glowing", "Toggles the glow outline of the selected NPC (or [npc]).") { this },
    NpcSub("gravity", "Toggles gravity of the selected NPC (or [npc]); off floats it in place.") { this },
    NpcSub("list", "Lists every registered NPC and its instances.") { this },
    NpcSub("tp", "Teleports you to a placed NPC by id (or a draft's first copy, or your selection).") {
        // The greedy parser takes the rest of the input, so npc_id has to stay the last argument
        // here, and an id containing spaces is read as one value.
        optional("npc_id", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.greedyStringParser(), NPC_SUGGESTION)
    },
    NpcSub("tphere", "Teleports your selected NPC instance to you.") { this },
)

/** The spawner subcommand table: name, help text and argument builder. */
private val SPAWNER_SUBCOMMANDS: List<SpawnerSub> = listOf(
    SpawnerSub("list", "Lists every spawner, grouped, with what it's doing right now.") { this },
    SpawnerSub("info", "Shows one spawner in full: where, what, when, and its live state.") {
        // Spawner ids only; groups and "all" are not valid for info.
        required("spawner", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SPAWNER_SUGGESTION)
    },
    SpawnerSub("create", "Creates a spawner for a mob where you're standing (written to Mobs/spawners.yml).") {
        required("mob", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), MOB_SUGGESTION)
    },
    SpawnerSub("remove", "Deletes a spawner from its file. Mobs it already spawned are left alone.") {
        // Only the spawner entry is deleted; the help text says mobs it already spawned are left
        // alone.
        required("spawner", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SPAWNER_SUGGESTION)
    },
    SpawnerSub("enable", "Switches a spawner, a whole group, or all of them back on.") {
        // The target may be a spawner id, a group name or "all"; the handler decides which of
        // these it matches.
        required("target", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SPAWNER_TARGET_SUGGESTION)
    },
    SpawnerSub("disable", "Switches a spawner, a whole group, or all of them off (remembered across restarts).") {
        // Same target forms as enable. The help text says the off state is kept across restarts.
        required("target", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SPAWNER_TARGET_SUGGESTION)
    },
    SpawnerSub("reset", "Clears timers and forgets tracked mobs; [kill] also removes the mobs it spawned.") {
        // Only the word "kill" is suggested, but any string is accepted; without it timers and
        // tracking are cleared and spawned mobs stay.
        required("target", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SPAWNER_TARGET_SUGGESTION)
            .optional("kill", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SuggestionProvider.blockingStrings { _, _ -> listOf("kill") })
    },
    SpawnerSub("trigger", "Runs one spawn cycle now, ignoring warmup, cooldown and chance.") {
        // A single spawner id only, because trigger runs one spawn cycle for one spawner.
        required("spawner", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SPAWNER_SUGGESTION)
    },
    SpawnerSub("tp", "Teleports you to a spawner.") {
        required("spawner", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SPAWNER_SUGGESTION)
    },
)

/** The spawn rule subcommand table: name, help text and argument builder. */
private val SPAWN_RULE_SUBCOMMANDS: List<SpawnRuleSub> = listOf(
    SpawnRuleSub("list", "Lists every natural spawn rule and what it has alive.") { this },
    SpawnRuleSub("info", "Shows one spawn rule in full: what it spawns, where it may, and its caps.") {
        required("rule", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SPAWN_RULE_SUGGESTION)
    },
    SpawnRuleSub("test", "Says whether each rule would spawn where you're standing, and why not.") { this },
    SpawnRuleSub("trigger", "Spawns a rule's pack where you're standing, ignoring its rate.") {
        // Spawns at the sender's position, so this needs a player sender rather than the console.
        required("rule", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SPAWN_RULE_SUGGESTION)
    },
    SpawnRuleSub("enable", "Switches a spawn rule, or all of them, back on.") {
        // Rule ids or "all"; spawn rules have no groups, unlike spawners.
        required("target", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SPAWN_RULE_TARGET_SUGGESTION)
    },
    SpawnRuleSub("disable", "Switches a spawn rule, or all of them, off (remembered across restarts).") {
        required("target", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SPAWN_RULE_TARGET_SUGGESTION)
    },
    SpawnRuleSub("reset", "Forgets a rule's tracked mobs; [kill] also removes them.") {
        // As with spawner reset: "kill" is a suggested word, not a flag, and omitting it only
        // forgets the tracked mobs.
        required("target", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SPAWN_RULE_TARGET_SUGGESTION)
            .optional("kill", kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser.stringParser(), SuggestionProvider.blockingStrings { _, _ -> listOf("kill") })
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
