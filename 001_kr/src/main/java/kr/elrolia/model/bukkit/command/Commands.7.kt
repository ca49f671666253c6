package kr.elrolia.model.bukkit.command

import kr.elrolia.model.api.BetterModel
import kr.elrolia.model.api.animation.AnimationIterator
import kr.elrolia.model.api.animation.AnimationModifier
import kr.elrolia.model.api.tracker.Tracker
import kr.elrolia.model.bukkit.audience.AudiencePlayer
import kr.elrolia.model.bukkit.mob.MobRegistry
import kr.elrolia.model.bukkit.util.toRegistry
import kr.elrolia.model.bukkit.util.wrap
import kr.elrolia.model.command.CommandBuilder
import kr.elrolia.model.command.nullableString
import kr.elrolia.model.shaded.org.incendo.cloud.Command
import kr.elrolia.model.shaded.org.incendo.cloud.bukkit.BukkitCommandMeta
import kr.elrolia.model.shaded.org.incendo.cloud.bukkit.parser.PlayerParser
import kr.elrolia.model.shaded.org.incendo.cloud.bukkit.parser.WorldParser
import kr.elrolia.model.shaded.org.incendo.cloud.bukkit.parser.location.LocationParser
import kr.elrolia.model.shaded.org.incendo.cloud.bukkit.parser.selector.MultipleEntitySelectorParser
import kr.elrolia.model.shaded.org.incendo.cloud.context.CommandContext
import kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.BooleanParser
import kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.DoubleParser
import kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.EnumParser
import kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser
import kr.elrolia.model.shaded.org.incendo.cloud.suggestion.SuggestionProvider
import kr.elrolia.model.util.warn

import net.kyori.adventure.audience.Audience

import org.bukkit.Location
import org.bukkit.entity.Player
import org.bukkit.util.Vector

private val MOB_SUGGESTION = SuggestionProvider.blockingStrings<Audience> { _, _ ->
    MobRegistry.mobs().keys
}
private val KILL_FILTER_SUGGESTION = SuggestionProvider.blockingStrings<Audience> { _, _ ->
    val world = HashSet<String>()
    val dimension = HashSet<String>()
    val uuid = HashSet<String>()
    BukkitAdapter.adapt().playerManager().players().forEach {
        // A player whose world is null is skipped for this and every later key. A null environment
        // key on the next line still leaves the world entry added but skips the uuid.
        world += "world:${it.location().world?.name ?: return@forEach}"
        dimension += "dimension:${it.location().world?.env?.key?.asMinimalString() ?: return@forEach}"
        uuid += "uuid:${it.uuid()}"
    }
    // HashSets collapse duplicates, so many players in one world yield a single "world:"
    // suggestion.
    world + dimension + uuid
}
private val LIMB_SUGGESTION = SuggestionProvider.blockingStrings<Audience> { _, _ ->
    BetterModel.models().filter {
        it.isLimbProvider
    }.map {
        it.key()
    }
}
/**
 * The deprecation warnings from BukkitEffectCreator are suppressed only for this suggestion
 * provider.
 */
@Suppress("DEPRECATION")
private val EFFECT_SUGGESTION = SuggestionProvider.blockingStrings<Audience> { _, _ ->
    BukkitEffectCreator.creators().keys
}
private val SECTION_SUGGESTION = SuggestionProvider.blockingStrings<Audience> { _, _ ->
    Configs.sections().keys
}

private fun test(context: CommandContext<Audience>) {
    val audience = context.sender()
    // Each lookup below stops at the first failure with its own warning. The order is: unknown
    // mob, a mob with no model, a model not loaded, and then an unknown animation.
    val mob = context.get<String>("mob")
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
    // The Optional is turned into a nullable so a missing animation can return early through the
    // elvis operator.
    val blueprintAnimation = renderer.animation(animation).orElse(null) ?: return warn(
        audience,
        "Unable to find this animation: $animation"
    )
    // The target is the explicit "player" argument if given, otherwise the sender when it is a
    // player. A console sender must name a player or the command stops here.
    val player = context.optional<Player>("player").orElse(null) ?: (audience as? AudiencePlayer)?.sender ?: return warn(
        audience,
        "Unable to find target player."
    )
    // Without a location, place the model 10 blocks in front of the player, turned to face them
    val location = context.optional<Location>("location").orElse(null) ?: player.location.apply {
        // Yaw 0 faces +Z, so the 10-block offset is turned by the negated yaw to point where the
        // player looks. For yaw 90, (0, 0, 10) becomes (-10, 0, 0).
        add(Vector(0, 0, 10).rotateAroundY(-Math.toRadians(yaw.toDouble())))
        // The model faces the opposite way from the player, so it looks back at them.
        yaw += 180
    }
    renderer.create(
        location.wrap()
    ).apply {
        spawn(player.wrap())
        // With PLAY_ONCE the animation runs a single time. The completion callback then closes the
        // tracker, so each test spawn removes itself.
        animate(blueprintAnimation, AnimationModifier(0, 0, AnimationIterator.Type.PLAY_ONCE)) {
            close()
        }
    }
}

/**
 * This sets the description that Bukkit shows for the command in its help listing.
 */
private fun startBukkitCommandLambda3(builder: CommandBuilder, it: Command.Builder<Audience>): Command.Builder<Audience> = it.meta(
    BukkitCommandMeta.BUKKIT_DESCRIPTION, builder.info.description.textDescription()
)

private fun startBukkitCommandLambda4_0(create: Command.Builder<Audience>): Command.Builder<Audience> = create.handler { context -> reload(context) }

private fun startBukkitCommandLambda4_1(create: Command.Builder<Audience>): Command.Builder<Audience> = create.optional(
    "section", StringParser.stringParser(), SECTION_SUGGESTION
).handler { context -> debug(context) }

private fun startBukkitCommandLambda4_2(create: Command.Builder<Audience>): Command.Builder<Audience> = create.handler { context -> hotswap(context) }

private fun startBukkitCommandLambda4_3(create: Command.Builder<Audience>): Command.Builder<AudiencePlayer> = create
    .required("mob", StringParser.stringParser(), MOB_SUGGESTION)
    .optional("scale", DoubleParser.doubleParser(0.0625, 16.0))
    .optional("location", LocationParser.locationParser())
    .senderType(AudiencePlayer::class.java)
    .handler { context -> spawn(context) }

private fun startBukkitCommandLambda4_4(create: Command.Builder<Audience>): Command.Builder<Audience> = create
    .required("mob", StringParser.stringParser(), MOB_SUGGESTION)
    .required("world", WorldParser.worldParser())
    .required("x", DoubleParser.doubleParser())
    .required("y", DoubleParser.doubleParser())
    .required("z", DoubleParser.doubleParser())
    .optional("scale", DoubleParser.doubleParser(0.0625, 16.0))
    .handler { context -> spawnAt(context) }

private fun startBukkitCommandLambda4_5(create: Command.Builder<Audience>): Command.Builder<Audience> = create.optional(
    "filter", StringParser.greedyStringParser(), KILL_FILTER_SUGGESTION
).handler { context -> killAll(context) }

private fun startBukkitCommandLambda4_6(create: Command.Builder<Audience>): Command.Builder<AudiencePlayer> = create
    .required("mob", StringParser.stringParser(), MOB_SUGGESTION)
    .optional("scale", DoubleParser.doubleParser(0.0625, 16.0))
    .senderType(AudiencePlayer::class.java)
    .handler { context -> spawnLook(context) }

/**
 * Any missing link gives null and the caller falls back to an empty set: an unknown mob, a mob
 * with no model, or a model that isn't loaded.
 */
private fun startBukkitCommandLambda4_7_0_0(it: kotlin.String): kotlin.collections.Set<kotlin.String>? = MobRegistry.get(it)?.model?.let { it1 ->
    BetterModel.modelOrNull(
        it1
    )
}?.animations()?.keys

private fun startBukkitCommandLambda4_7(create: Command.Builder<Audience>): Command.Builder<Audience> = create
    .required("mob", StringParser.stringParser(), MOB_SUGGESTION)
    .required(
        "animation",
        StringParser.stringParser(),
        SuggestionProvider.blockingStrings { ctx, _ ->
            nullableString(ctx, "mob") { startBukkitCommandLambda4_7_0_0(it) } ?: emptySet()
        }
    ).optional(
        "player",
        PlayerParser.playerParser()
    ).optional(
        "location",
        LocationParser.locationParser()
    ).handler { context -> test(context) }

private fun startBukkitCommandLambda4_8(create: Command.Builder<Audience>): Command.Builder<AudiencePlayer> = create
    .required("mob", StringParser.stringParser(), MOB_SUGGESTION)
    .optional("scaling", BooleanParser.booleanParser())
    .senderType(AudiencePlayer::class.java)
    .handler { context -> disguise(context) }

/**
 * senderType comes before the "model" argument so that its suggestion context is typed to
 * AudiencePlayer and can read the player's registry.
 */
private fun startBukkitCommandLambda4_9(create: Command.Builder<Audience>): Command.Builder<AudiencePlayer> = create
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

private fun startBukkitCommandLambda4_10_0_0(it: kotlin.String): kotlin.collections.Set<kotlin.String>? = BetterModel.limbOrNull(
    it
)?.animations()?.keys

private fun startBukkitCommandLambda4_10(create: Command.Builder<Audience>): Command.Builder<AudiencePlayer> = create
    .required("limb", StringParser.stringParser(), LIMB_SUGGESTION)
    .required(
        "animation",
        StringParser.stringParser(),
        SuggestionProvider.blockingStrings { ctx, _ ->
            nullableString(ctx, "limb") { startBukkitCommandLambda4_10_0_0(it) } ?: emptySet()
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

private fun startBukkitCommandLambda4_11(create: Command.Builder<Audience>): Command.Builder<AudiencePlayer> = create
    .senderType(AudiencePlayer::class.java)
    .handler { context -> gui(context) }

private fun startBukkitCommandLambda4_12(create: Command.Builder<Audience>): Command.Builder<AudiencePlayer> = create
    .literal("start")
    .required("effect", StringParser.stringParser(), EFFECT_SUGGESTION)
    .senderType(AudiencePlayer::class.java)
    .handler { context -> effectStart(context) }

private fun startBukkitCommandLambda4_13(create: Command.Builder<Audience>): Command.Builder<Audience> = create
    .required("mob", StringParser.stringParser(), MOB_SUGGESTION)
    .required("player", PlayerParser.playerParser())
    .required(
        "entities",
        MultipleEntitySelectorParser.multipleEntitySelectorParser()
    ).handler { context -> hide(context) }

private fun startBukkitCommandLambda4_14(create: Command.Builder<Audience>): Command.Builder<Audience> = create
    .required("mob", StringParser.stringParser(), MOB_SUGGESTION)
    .required("player", PlayerParser.playerParser())
    .required(
        "entities",
        MultipleEntitySelectorParser.multipleEntitySelectorParser()
    ).handler { context -> show(context) }

private fun startBukkitCommandLambda4_15(create: Command.Builder<Audience>): Command.Builder<Audience> = create.handler { context -> version(context) }

private fun startBukkitCommandLambda4_16(create: Command.Builder<Audience>): Command.Builder<Audience> = create.handler { context -> about(context) }

private fun startBukkitCommandLambda4_17(create: Command.Builder<Audience>): Command.Builder<Audience> = create
    .required(
        "key",
        StringParser.stringParser()
    ).handler { context -> activate(context) }
