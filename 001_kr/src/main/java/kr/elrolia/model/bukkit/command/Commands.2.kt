package kr.elrolia.model.bukkit.command

import kr.elrolia.model.bukkit.audience.AudiencePlayer
import kr.elrolia.model.bukkit.audience.AudienceSender
import kr.elrolia.model.bukkit.audience.BukkitAudience
import kr.elrolia.model.bukkit.mob.SpawnRuleOps
import kr.elrolia.model.bukkit.mob.SpawnRuleRegistry
import kr.elrolia.model.bukkit.mob.SpawnRuleResult
import kr.elrolia.model.bukkit.mob.SpawnerDefinition
import kr.elrolia.model.bukkit.mob.SpawnerOps
import kr.elrolia.model.bukkit.mob.SpawnerRegistry
import kr.elrolia.model.bukkit.mob.SpawnerResult
import kr.elrolia.model.bukkit.mob.formatTicks
import kr.elrolia.model.bukkit.util.PLUGIN
import kr.elrolia.model.command.CommandBuilder
import kr.elrolia.model.command.register
import kr.elrolia.model.shaded.org.incendo.cloud.Command
import kr.elrolia.model.shaded.org.incendo.cloud.SenderMapper
import kr.elrolia.model.shaded.org.incendo.cloud.bukkit.CloudBukkitCapabilities
import kr.elrolia.model.shaded.org.incendo.cloud.context.CommandContext
import kr.elrolia.model.shaded.org.incendo.cloud.description.Description
import kr.elrolia.model.shaded.org.incendo.cloud.execution.ExecutionCoordinator
import kr.elrolia.model.shaded.org.incendo.cloud.paper.LegacyPaperCommandManager
import kr.elrolia.model.util.info
import kr.elrolia.model.util.warn
import net.kyori.adventure.audience.Audience
import org.bukkit.NamespacedKey
import org.bukkit.entity.Player
import kotlin.math.floor

/**
 * Vanilla keys drop their namespace ("minecraft:zombie" gives "zombie"). Keys from any other
 * namespace keep the full "namespace:key" form.
 */
private fun keyString(key: NamespacedKey) = if (key.namespace == NamespacedKey.MINECRAFT) key.key else key.toString()

/**
 * Whole finite values print without a trailing ".0" (8.0 gives "8", 2.5 stays "2.5"). Infinity is
 * excluded because toLong would clamp it to Long.MAX_VALUE. NaN fails the floor check and prints
 * as "NaN".
 */
private fun trimZero(value: Double): String =
    if (value == floor(value) && !value.isInfinite()) value.toLong().toString() else value.toString()

internal fun startBukkitCommand() {
    // The reverse mapper casts every sender back to BukkitAudience. It relies on all senders
    // coming from the forward mapper, which always wraps a Player or other sender. Any other
    // Audience would throw ClassCastException.
    val manager = LegacyPaperCommandManager<Audience>(
        PLUGIN,
        ExecutionCoordinator.simpleCoordinator(),
        SenderMapper.create(
            { if (it is Player) AudiencePlayer(it) else AudienceSender(it) },
            { (it as BukkitAudience).sender }
        )
    )
    // Native Brigadier is preferred. Asynchronous completion is only the fallback, and if neither
    // capability exists, completions stay synchronous.
    if (manager.hasCapability(CloudBukkitCapabilities.NATIVE_BRIGADIER)) {
        manager.registerBrigadier()
        manager.brigadierManager().setNativeNumberSuggestions(true)
    } else if (manager.hasCapability(CloudBukkitCapabilities.ASYNCHRONOUS_COMPLETION)) {
        manager.registerAsynchronousCompletions()
    }

    // Shared by both root commands.
    val descriptionMapper: (CommandBuilder, Command.Builder<Audience>) -> Command.Builder<Audience> = { _, it -> it }

    manager.register("nmentities", "All-related command.", descriptionMapper, arrayOf("nme")) {
        startModelSubcommands(this, "nme")
        npcSubcommands(true)
        mediaSubcommands(this)
        spawnerSubcommands()
        spawnRuleSubcommands()
    }

    // Unlike the nmentities root, this root requires the nmentities.npc permission and has no
    // aliases.
    manager.register("npc", "Citizens-style NPC management (same as /nme npc).", descriptionMapper, arrayOf(), "nmentities.npc") {
        startModelSubcommands(this, "npc")
        npcSubcommands(false)
        mediaSubcommands(this)
    }

    manager.command(manager.commandBuilder("whatever").commandDescription(Description.description("Temporary hot-swap test command.")).permission("nmentities.whatever")
        .handler(::whatever)
    )

}

private fun whatever(context: CommandContext<Audience>) {
    info(context.sender(), "whatever v1")
}

// Two registration passes: direct children, or nested under "npc".
private val NPC_SUBCOMMANDS = emptyList<NpcSub>()

private fun CommandBuilder.npcSubcommands(nested: Boolean) = NPC_SUBCOMMANDS.forEach { sub ->
    if (nested) create("npc", sub.description, arrayOf()) { sub.create(literal(sub.name)) }
    else create(sub.name, sub.description, arrayOf()) { sub.create(this) }
}

// nmentities spawner ...
private val SPAWNER_SUBCOMMANDS = emptyList<SpawnerSub>()

private fun CommandBuilder.spawnerSubcommands() = SPAWNER_SUBCOMMANDS.forEach { sub ->
    create("spawner", sub.description, arrayOf("spawners")) { sub.create(this) }
}

/**
 * This warns and returns null together, so each handler can stop with ?. or ?: return and the
 * sender still learns why nothing happened.
 */
private fun spawnerOps(audience: Audience): SpawnerOps? {
    val ops = SpawnerRegistry.ops
    if (ops == null) warn(audience, "Spawner commands are not available on this platform.")
    return ops
}

private fun Audience.send(result: SpawnerResult) = when (result) {
    is SpawnerResult.Success -> info(this, result.message)
    is SpawnerResult.Failure -> warn(this, result.message)
}

/**
 * The checks run in priority order. Disabled hides the live count. Manual-only wins over full, and
 * full wins over asleep, so a capped spawner reads "3/3 alive, full" even while it sleeps or warms
 * up.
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

private fun spawnerList(context: CommandContext<Audience>) {
    val audience = context.sender()
    val group = context.optional<String>("group").orElse(null)
    val spawners = if (group == null) SpawnerRegistry.all().toList() else SpawnerRegistry.inGroup(group)
    if (spawners.isEmpty()) {
        info(audience, if (group != null) "No spawners in group '$group'."
        else "No spawners are configured. Create one with /nme spawner create <mob>, or declare one under a mob in Mobs/.")
        return
    }
    // groupBy keeps groups in the order they first appear in the spawner list, so the output
    // follows the registry order.
    val byGroup = spawners.groupBy { it.group }
    info(audience, "${spawners.size} spawner(s) in ${byGroup.size} group(s):")
    byGroup.forEach { (groupId, members) ->
        info(audience, "- $groupId (${members.size})")
        members.forEach { info(audience, "    ${it.simpleName} - ${it.mob} @ ${it.origin} [${spawnerStatus(it)}]") }
    }
}

private fun spawnerInfo(context: CommandContext<Audience>) {
    val audience = context.sender()
    // This assumes the "spawner" argument is always present and parsed as a String. A missing
    // argument makes the lookup fail before the unknown-id check runs.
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
    // The radius suffix appears if either radius is positive, and both values are shown even when
    // one is zero.
    info(audience, "  at: $origin${if (origin.radius > 0 || origin.radiusY > 0) " (radius ${trimZero(origin.radius)}, y ${trimZero(origin.radiusY)})" else ""}")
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
 * This is typed to AudiencePlayer because the spawner is placed at the player's location. When no
 * id is given, the mob name is used as the id.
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

private fun spawnerRemove(context: CommandContext<Audience>) {
    val audience = context.sender()
    spawnerOps(audience)?.remove(context["spawner"] as String)?.let { audience.send(it) }
}

private fun spawnerEnable(context: CommandContext<Audience>) {
    val audience = context.sender()
    spawnerOps(audience)?.setEnabled(context["spawner"] as String, true)?.let { audience.send(it) }
}

private fun spawnerDisable(context: CommandContext<Audience>) {
    val audience = context.sender()
    spawnerOps(audience)?.setEnabled(context["spawner"] as String, false)?.let { audience.send(it) }
}

private fun spawnerReset(context: CommandContext<Audience>) {
    val audience = context.sender()
    spawnerOps(audience)
        ?.reset(
            context["spawner"] as String,
            context.optional<Boolean>("kill").orElse(false)
        )
        ?.let { audience.send(it) }
}

private fun spawnerTrigger(context: CommandContext<Audience>) {
    val audience = context.sender()
    // Progress lines from the callback are sent as they arrive. The final result is reported
    // afterwards.
    spawnerOps(audience)?.trigger(context["spawner"] as String) { info(audience, it) }?.let { audience.send(it) }
}

// nmentities spawnrule ...
private val SPAWN_RULE_SUBCOMMANDS = emptyList<SpawnRuleSub>()

private fun CommandBuilder.spawnRuleSubcommands() = SPAWN_RULE_SUBCOMMANDS.forEach { sub ->
    create("spawnrule", sub.description, arrayOf("spawnrules", "naturalspawn")) { sub.create(this) }
}

private fun spawnRuleOps(audience: Audience): SpawnRuleOps? {
    val ops = SpawnRuleRegistry.ops
    if (ops == null) warn(audience, "Spawn rule commands are not available on this platform.")
    return ops
}

private fun Audience.send(result: SpawnRuleResult) = when (result) {
    is SpawnRuleResult.Success -> info(this, result.message)
    is SpawnRuleResult.Failure -> warn(this, result.message)
}
