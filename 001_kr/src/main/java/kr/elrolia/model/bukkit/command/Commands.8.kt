package kr.elrolia.model.bukkit.command

import kr.elrolia.model.bukkit.audience.AudiencePlayer
import kr.elrolia.model.bukkit.npc.NpcBehaviour
import kr.elrolia.model.bukkit.npc.NpcPositioning
import kr.elrolia.model.command.CommandBuilder
import kr.elrolia.model.shaded.org.incendo.cloud.Command
import kr.elrolia.model.shaded.org.incendo.cloud.context.CommandContext
import kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.BooleanParser
import kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.DoubleParser
import kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.EnumParser
import kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.FloatParser
import kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.IntegerParser
import kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser
import kr.elrolia.model.shaded.org.incendo.cloud.suggestion.Suggestion
import kr.elrolia.model.shaded.org.incendo.cloud.suggestion.SuggestionProvider

import net.kyori.adventure.audience.Audience
import org.bukkit.entity.Player

/**
 * These providers run on each completion request, so suggestions follow the current registrations
 * rather than a list taken at startup.
 */
private val EFFECT_SUGGESTION: SuggestionProvider<Audience> = SuggestionProvider.blocking { _, _ ->
    CommandTree.effects().map(Suggestion::suggestion)
}

private val NPC_SUGGESTION: SuggestionProvider<Audience> = SuggestionProvider.blocking { _, _ ->
    CommandTree.npcs().map(Suggestion::suggestion)
}

private val NPC_DRAFT_SUGGESTION: SuggestionProvider<Audience> = SuggestionProvider.blocking { _, _ ->
    CommandTree.npcDrafts().map(Suggestion::suggestion)
}

/**
 * Only placed NPCs are offered here. The positioning, behaviour and tp subcommands use this
 * provider, while the others offer every NPC.
 */
private val NPC_PLACED_SUGGESTION: SuggestionProvider<Audience> = SuggestionProvider.blocking { _, _ ->
    Npcs.placedIds().map(Suggestion::suggestion)
}

private val DIALOG_SUGGESTION: SuggestionProvider<Audience> = SuggestionProvider.blocking { _, _ ->
    Dialog.all().map { Suggestion.suggestion(it.id()) }
}

private val TYPE_SUGGESTION: SuggestionProvider<Audience> = SuggestionProvider.blocking { _, _ ->
    CommandTree.types().map(Suggestion::suggestion)
}

internal fun startBukkitCommand(register: (CommandBuilder.() -> Unit) -> Unit) {
    register {
        create("reload", "Reloads NMEntities.", arrayOf("re", "rl")) {
            handler {
                ReloadTask(null).execute()
            }
        }
        create(
            "debug",
            "Shows what failed to load, with the file, line and reason.",
            arrayOf("diagnose", "problems"),
        ) {
            handler { c -> debugCommand(c) }
        }
        create("hotswap", "Says whether this jar's classes can be hot-swapped from the IDE.", arrayOf()) {
            handler { c ->
                c.sender().sendMessage(
                    if (Agent.available) "HotSwap agent active - IDE recompiles are applied when the jar reloads."
                    else "HotSwap agent off - IDE recompiles are NOT applied; restart the server to pick up code changes."
                )
            }
        }
        create("spawn", "Spawns a registered mob (its base entity wrapped with its model).", arrayOf("s")) {
            // Pitch is limited to -90..90 while yaw is unbounded.
            required("entity", StringParser.stringParser()).optional("id", StringParser.stringParser())
                .optional("pitch", FloatParser.floatParser(-90f, 90f))
                .optional("yaw", FloatParser.floatParser()).handler { c ->
                    val entity = CommandTree.resolveEntity(c.get<String>("entity"))
                    // An unknown entity name only gets a message, and nothing is spawned.
                    if (entity == null) c.sender().sendMessage("That entity isn't registered!")
                    else {
                        // A player sender may omit pitch and yaw. Any other sender must give both,
                        // or the handler returns before anything is spawned.
                        if (c.sender() !is AudiencePlayer && (!c.contains("pitch") || !c.contains("yaw"))) {
                            c.sender().sendMessage("Location must be provided for pitch and yaw!")
                            return@handler
                        }
                        entity.spawnMob(Locations.location(c), id = c.optional("id"))
                        c.sender().sendMessage("That pig is alright now.")
                    }
                }
        }
        create(
            "spawnat",
            "Spawns a registered mob at exact coordinates. Works from console, command blocks and plugins.",
            arrayOf("sa"),
        ) {
            this
                .required("entity", StringParser.stringParser())
                .required("world", StringParser.stringParser())
                .required("x", DoubleParser.doubleParser())
                .required("y", DoubleParser.doubleParser())
                .required("z", DoubleParser.doubleParser())
                .optional("id", StringParser.stringParser())
                .optional("pitch", FloatParser.floatParser(-90f, 90f))
                .optional("yaw", FloatParser.floatParser())
                .handler(::spawnAtCommand)
        }
        create(
            "killall",
            "Removes every mob NMEntities spawned; [filter] narrows it, e.g. [id=my_mob,radius=50].",
            arrayOf("ka"),
        ) {
            // The greedy filter takes the rest of the line, so it has to stay the last argument.
            optional("filter", StringParser.greedyStringParser(), FILTER_SUGGESTION).handler(::killallCommand)
        }
        create("spawnlook", "Spawns a registered mob on the block you're looking at.", arrayOf("sl")) {
            required("entity", StringParser.stringParser()).optional("id", StringParser.stringParser())
                .optional("offset", DoubleParser.doubleParser()).handler { c ->
                    val p = c.sender().let { s ->
                        when (s) {
                            is AudiencePlayer -> s
                            is WrappedAudience -> s.audience() as? AudiencePlayer
                            else -> null
                        }
                    } ?: return@handler c.sender().sendMessage(error("Only players can use this command."))
                    Message.SPAWN_LOOK_DISABLED.sound(c.sender(), SoundOption.FAIL)
                    p.sendMessage(INFO + " To use /spawnlook, you must enable protocol option e.g. [bone]protocol.entity.look_vector = true[/bone] (Usage: [italic]/spawnlook <entity> <offset>[/italic])")
                }
        }
        create("test", "Tests a registered mob's model animation to specific player", arrayOf("t")) {
            required("animator", StringParser.stringParser(), ANIMATOR_LOCAL_SUGGESTION)
                .optional("animation", StringParser.greedyStringParser(), ANIMATION_LOCAL_SUGGESTION).senderType(AudiencePlayer::class.java)
                .handler { c ->
                    LocalModelData[c.sender().uuid()]?.let { data ->
                        data.animator[c.get("animator")]?.let { animator ->
                            if (c.contains("animation")) animator[c.get("animation")]?.let(animator::animate)
                            else animator.stop()
                        }
                    }
                }
        }
        create("disguise", "Disguises self as a registered mob's model.", arrayOf("d")) {
            required("entity", StringParser.stringParser()).senderType(AudiencePlayer::class.java).handler { c ->
                CommandTree.resolveEntity(c.get<String>("entity"))?.spawnMob(
                    c.sender(),
                    id = c.sender().name
                ) ?: c.sender().sendMessage(error("That entity isn't registered!"))
            }
        }
        create("undisguise", "Undisguises self.", arrayOf("ud")) {
            senderType(AudiencePlayer::class.java).handler { c ->
                c.sender().uuid().removeModel { _, id ->
                    id == c.sender().name
                }
            }
        }
        create("play", "Plays player animation", arrayOf("p")) {
            // lerp_in and lerp_out must be 0..1000 and speed 1..100. Omitted values fall back to
            // 10, 10 and 100.
            required("animation", StringParser.stringParser(), PLAYER_SUGGESTION).optional("lerp_in", IntegerParser.integerParser(0, 1000))
                .optional("lerp_out", IntegerParser.integerParser(0, 1000)).optional("speed", IntegerParser.integerParser(1, 100))
                .senderType(AudiencePlayer::class.java).handler { c ->
                    UserData[c.sender().uuid()]?.animate(
                        c.get("animation"),
                        PlayerAnimatorImpl.Properties(
                            lerpIn = c.get("lerp_in") ?: 10,
                            lerpOut = c.get("lerp_out") ?: 10,
                            speed = c.get("speed") ?: 100,
                        )
                    )
                }
        }
        create("gui", "Opens the Entities menu - an egg for every registered mob.", arrayOf("menu")) {
            // Besides being a player, the sender needs the GUI permission.
            senderType(AudiencePlayer::class.java).permission(Permission.GUI).handler { c ->
                Menu.open(c.sender())
            }
        }
        create(
            "effect",
            "Manually runs a named effect with yourself as the caster.",
            arrayOf("e"),
        ) {
            required("effect", StringParser.stringParser(), EFFECT_SUGGESTION).handler(::effectCommand)
        }
        spawnerSubcommands()
        spawnRuleSubcommands()
        npcSubcommands(true)
        create("hide", "Hides some entities from target player.", arrayOf()) {
            required("target", PLAYER_PARSER).optional("filter", StringParser.greedyStringParser(), FILTER_SUGGESTION)
                .handler(::hideCommand)
        }
        create("show", "Shows some entities to target player.", arrayOf()) {
            required("target", PLAYER_PARSER).optional("filter", StringParser.greedyStringParser(), FILTER_SUGGESTION)
                .handler(::showCommand)
        }
        create("version", "Checks NMEntities's version", arrayOf("v")) {
            handler { c ->
                c.sender().sendMessage(
                    if (Version.UNOBFUSCATED) "This is in-development version, you should report me if there is any issue."
                    else "NMEntities " + Version.version
                )
            }
        }
        create("about", "Shows the version, the edition this copy is running, and who made it.", arrayOf()) {
            handler { c -> c.sender().sendMessage(Message.ABOUT.build(Version.version, License.tierName, License.customerName)) }
        }
        create("activate", "Unlocks the premium version by entering your license key.", arrayOf()) {
            // Activation requires the same permission as reload.
            this
                .permission(Permission.RELOAD.permission)
                .required("key", StringParser.stringParser())
                .handler(::activateCommand)
        }
    }
    // Each NPC subcommand is registered a second time in this separate pass as its own root
    // command by its bare name, in addition to the "npc <name>" form registered in the first pass.
    register {
        npcSubcommands(false)
    }
}

// Touches these objects so that they are initialized.
private fun whatever(context: CommandContext<*>) {
    BukkitStartup
    Npcs
    UserData
    LocalModelData
}

private fun hideCommand(context: CommandContext<Audience>) {
    // Packets from all filter entries are collected into one bundler and sent once at the end. It
    // stays null if no entry produced anything.
    var bundler: SubPacketBundler<Unit, Unit>? = null
    val target = context.get<Player>("target") ?: run {
        context.sender().sendMessage(Message.UNKNOWN_PLAYER.build())
        return
    }
    // The filter is a comma list of key=value entries, with keys matched case-insensitively. For
    // example "model=foo,bone=foo:head" hides every bone of model foo, then the "head" bundles of
    // foo. An empty filter splits to [""], which is dropped, so nothing is hidden.
    context.getOrDefault("filter", "").split(",").filter(String::isNotEmpty).forEach {
        val data = it.split("=")
        // name, animator, entity, player and animation are accepted but ignored here. Any other
        // key sends a syntax message and the remaining entries are still processed.
        when (data[0].lowercase()) {
            "name", "animator", "entity", "player", "animation" -> Unit
            "model" -> CommandTree.resolveModel(data[1])?.bundle?.let { model ->
                bundler = bundler + model.getAllBonesNoDuplicate().map(BoneBundler::bone).hide2(target.uniqueId)
            }
            "bone" -> bundler = bundler + data[1].split(":").let { l ->
                CommandTree.resolveModel(l[0])?.let { model ->
                    model.bundle.getBundles(l[1]).map(BoneBundler::bone)
                }
            }?.hide2(target.uniqueId)
            "tracker" -> bundler = bundler + UserData[target.uniqueId]?.hide(data[1])
            "nametag" -> LocalModelData[target.uniqueId]?.let { (_, model) ->
                bundler = bundler + NameTagOption.initialize(model)?.hide(target.uniqueId)
            }
            "this" -> LocalModelData[target.uniqueId]?.let {
                bundler = bundler + it.hide()
            }
            else -> context.sender().sendMessage(Message.WRONG_SYNTAX.build("hide", "version|model <target> <option=value,...>|fixed_name=value"))
        }
    }
    // Nothing is sent when no entry produced packets. The confirmation below is sent anyway, even
    // if every entry was ignored or unknown.
    bundler?.sendTo(target)
    context.sender().sendMessage(Message.HIDE_MESSAGE.build(target.name).info())
}

private fun showCommand(context: CommandContext<Audience>) {
    var bundler: PacketBundler<Unit, Unit>? = null
    val target = context.get<Player>("target") ?: run {
        context.sender().sendMessage(Message.UNKNOWN_PLAYER.build())
        return
    }
    // Same filter format and keys as hide, with show applied instead.
    context.getOrDefault("filter", "").split(",").filter(String::isNotEmpty).forEach {
        val data = it.split("=")
        when (data[0].lowercase()) {
            "name", "animator", "entity", "player", "animation" -> Unit
            "model" -> CommandTree.resolveModel(data[1])?.bundle?.let { model ->
                bundler = bundler + model.getAllBonesNoDuplicate().map(BoneBundler::bone).show(target.uniqueId)
            }
            "bone" -> bundler = bundler + data[1].split(":").let { l ->
                CommandTree.resolveModel(l[0])?.let { model ->
                    model.bundle.getBundles(l[1]).map(BoneBundler::bone)
                }
            }?.show(target.uniqueId)
            "tracker" -> bundler = bundler + UserData[target.uniqueId]?.show(data[1])
            "nametag" -> LocalModelData[target.uniqueId]?.let { (_, model) ->
                bundler = bundler + NameTagOption.initialize(model)?.show(target.uniqueId)
            }
            "this" -> LocalModelData[target.uniqueId]?.let {
                bundler = bundler + it.show()
            }
            else -> context.sender().sendMessage(Message.WRONG_SYNTAX.build("show", "version|model <target> <option=value,...>|fixed_name=value"))
        }
    }
    // As in hide, the confirmation goes out even when no packets were sent.
    bundler?.sendTo(target)
    context.sender().sendMessage(Message.SHOW_MESSAGE.build(target.name).info())
}

/**
 * This list is built once and used by both registration passes. Each build lambda is applied to a
 * fresh builder every time, so it must not hold state between calls.
 */
private val NPC_SUBCOMMANDS = listOf(
    NpcSub("create") {
        required("name", StringParser.stringParser())
            .senderType(AudiencePlayer::class.java).handler(::npcCreate)
    },
    NpcSub("spawn") {
        required("npc", StringParser.stringParser(), NPC_DRAFT_SUGGESTION)
            .optional("placed_id", StringParser.stringParser())
            .senderType(AudiencePlayer::class.java).handler(::npcSpawn)
    },
    NpcSub("editor") {
        senderType(AudiencePlayer::class.java).handler(::npcEditor)
    },
    NpcSub("select") {
        senderType(AudiencePlayer::class.java).handler(::npcSelect)
    },
    NpcSub("deselect") {
        senderType(AudiencePlayer::class.java).handler(::npcDeselect)
    },
    NpcSub("id") {
        senderType(AudiencePlayer::class.java).handler(::npcId)
    },
    NpcSub("remove") {
        optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcRemove)
    },
    NpcSub("rename") {
        required("new_name", StringParser.stringParser())
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcRename)
    },
    NpcSub("type") {
        required("type", StringParser.stringParser(), TYPE_SUGGESTION)
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcType)
    },
    NpcSub("skin") {
        required("skin", StringParser.stringParser())
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcSkin)
    },
    NpcSub("display") {
        // A quoted string lets the display text contain spaces.
        required("display", StringParser.quotedStringParser())
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcDisplay)
    },
    NpcSub("nametag") {
        optional("enabled", BooleanParser.booleanParser())
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcNametag)
    },
    NpcSub("dialog") {
        required("dialog", StringParser.stringParser(), DIALOG_SUGGESTION)
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcDialog)
    },
    NpcSub("add-effect") {
        required("effect", StringParser.stringParser(), EFFECT_SUGGESTION)
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcAddEffect)
    },
    NpcSub("remove-effect") {
        required("effect", StringParser.stringParser())
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcRemoveEffect)
    },
    NpcSub("look") {
        optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcLook)
    },
    NpcSub("follow") {
        optional("enabled", BooleanParser.booleanParser())
            .optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcFollow)
    },
    NpcSub("positioning") {
        required("positioning", EnumParser.enumParser(NpcPositioning::class.java))
            .optional("npc", StringParser.stringParser(), NPC_PLACED_SUGGESTION)
            .handler(::npcPositioning)
    },
    NpcSub("behaviour") {
        required("behaviour", EnumParser.enumParser(NpcBehaviour::class.java))
            .optional("radius", DoubleParser.doubleParser(1.0, 64.0))
            .optional("npc", StringParser.stringParser(), NPC_PLACED_SUGGESTION)
            .handler(::npcBehaviour)
    },
    NpcSub("glowing") {
        optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcGlowing)
    },
    NpcSub("gravity") {
        optional("npc", StringParser.stringParser(), NPC_SUGGESTION)
            .handler(::npcGravity)
    },
    NpcSub("list") {
        handler(::npcList)
    },
    NpcSub("tp") {
        optional("npc", StringParser.stringParser(), NPC_PLACED_SUGGESTION)
            .senderType(AudiencePlayer::class.java).handler(::npcTp)
    },
    NpcSub("tphere") {
        senderType(AudiencePlayer::class.java).handler(::npcTphere)
    },
)

/**
 * When nested, "npc" is created once per entry, each time with that entry's literal, so the
 * subcommands share the "npc" root. Otherwise the entry's name is the root and the arguments
 * follow it directly.
 */
private fun CommandBuilder.npcSubcommands(nested: Boolean) {
    NPC_SUBCOMMANDS.forEach { sub ->
        if (nested) create("npc", "Manages an NMEntities NPC.", arrayOf()) {
            sub.build(literal(sub.name))
        }
        else create(sub.name, "Manages an NMEntities NPC.", arrayOf()) {
            sub.build(this)
        }
    }
}

private fun CommandBuilder.spawnerSubcommands() {
    listOf(
        SpawnerSub("list") {
            handler(::spawnerList)
        },
        SpawnerSub("keys") {
            required("id", StringParser.stringParser(), SPAWNER_SUGGESTION).handler(::spawnerKeys)
        },
        SpawnerSub("info") {
            required("id", StringParser.stringParser(), SPAWNER_SUGGESTION)
                .optional("key", StringParser.stringParser(), SPAWNER_KEY_SUGGESTION)
                .handler(::spawnerInfo)
        },
        SpawnerSub("trigger") {
            // trigger accepts only a Bukkit Player sender, unlike the NPC commands, which check
            // for AudiencePlayer.
            required("id", StringParser.stringParser(), SPAWNER_SUGGESTION)
                .optional("key", StringParser.stringParser(), SPAWNER_KEY_SUGGESTION)
                .senderType(Player::class.java)
                .handler(::spawnerTrigger)
        },
        SpawnerSub("start") {
            required("id", StringParser.stringParser(), SPAWNER_SUGGESTION)
                .optional("key", StringParser.stringParser(), SPAWNER_KEY_SUGGESTION)
                .handler(::spawnerStart)
        },
        SpawnerSub("stop") {
            required("id", StringParser.stringParser(), SPAWNER_SUGGESTION)
                .optional("key", StringParser.stringParser(), SPAWNER_KEY_SUGGESTION)
                .handler(::spawnerStop)
        },
        SpawnerSub("rates") {
            required("id", StringParser.stringParser(), SPAWNER_SUGGESTION)
                .optional("scalar", StringParser.greedyStringParser(), RATES_SUGGESTION)
                .handler(::spawnerRates)
        },
    ).forEach { sub ->
        create("mm-${sub.name}", "Inspects or drives a ModelEngine Generator.", arrayOf()) {
            sub.build(literal(sub.name))
        }
    }
}

private fun CommandBuilder.spawnRuleSubcommands() {
    listOf(
        SpawnerSub("list") { handler(::spawnRuleList) },
        SpawnerSub("info") { required("key", StringParser.stringParser(), SPAWNER_KEY_SUGGESTION).handler(::spawnRuleInfo) },
        SpawnerSub("trigger") {
            required("key", StringParser.stringParser(), SPAWNER_KEY_SUGGESTION).senderType(Player::class.java).handler(::spawnRuleTrigger)
        },
        SpawnerSub("start") { required("key", StringParser.stringParser(), SPAWNER_KEY_SUGGESTION).handler(::spawnRuleStart) },
        SpawnerSub("stop") { required("key", StringParser.stringParser(), SPAWNER_KEY_SUGGESTION).handler(::spawnRuleStop) },
    ).forEach { sub ->
        create("mm-spawn-rule-${sub.name}", "Inspects or drives a ModelEngine Rule Spawner.", arrayOf()) {
            sub.build(literal(sub.name))
        }
    }
}
/**
 * build returns Command.Builder<*> because senderType changes the builder's sender type, so one
 * entry can narrow to players and another keep Audience.
 */
private class NpcSub(val name: String, val build: Command.Builder<Audience>.() -> Command.Builder<*>)
private class SpawnerSub(val name: String, val build: Command.Builder<Audience>.() -> Command.Builder<*>)
