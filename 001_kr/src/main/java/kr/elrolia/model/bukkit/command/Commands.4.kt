package kr.elrolia.model.bukkit.command

import kr.elrolia.model.api.BetterModel
import kr.elrolia.model.api.BetterModelPlatform
import kr.elrolia.model.bukkit.audience.AudiencePlayer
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
import kr.elrolia.model.bukkit.npc.NpcOps
import kr.elrolia.model.bukkit.npc.NpcRegistry
import kr.elrolia.model.bukkit.npc.NpcResult
import kr.elrolia.model.bukkit.util.PLUGIN
import kr.elrolia.model.shaded.org.incendo.cloud.context.CommandContext
import kr.elrolia.model.util.PLATFORM
import kr.elrolia.model.util.emptyComponentOf
import kr.elrolia.model.util.info
import kr.elrolia.model.util.toComponent
import kr.elrolia.model.util.warn

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.format.NamedTextColor

import org.bukkit.Location
import org.bukkit.World
import org.bukkit.entity.Player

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
    // A mob with no model is allowed through. Only a named model that isn't loaded blocks the
    // spawn, and nothing is scheduled in that case.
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
    // Without a scale argument the mob spawns at 1.0.
    val scale = context.optional<Number>("scale").orElse(null)?.toDouble() ?: 1.0

    // The spawn runs inside a task scheduled against this location rather than directly in the
    // command handler, so feedback to the sender arrives from that task.
    PLUGIN.scheduler().task(location) {
        // Load the chunk before spawning into it.
        world.getChunkAt(location)

        // spawn() returns null when spawning was blocked.
        MobSpawner.spawn(def, location, scale)
            ?.let {
                sender.info("Spawned '$id' at ${world.name} ${location.blockX} ${location.blockY} ${location.blockZ}.")
            }
            ?: sender.warn("Entity spawning has been blocked.")
    }
}

private fun killAll(context: CommandContext<Audience>) {
    val sender = context.sender()
    when (val result = MobFilter.parse(context.optional<String>("filter").orElse(null))) {
        is MobFilterResult.Failure -> sender.warn(result.message)
        is MobFilterResult.Success -> {
            val filter = result.filter
            // For console and other non-player senders, player and origin are both null.
            val player = (sender as? AudiencePlayer)?.sender
            val origin = player?.location
            // radius= needs an in-game sender to measure from.
            if (filter.radius != null && origin == null) {
                sender.warn("radius= measures from whoever ran the command - run it in game, or narrow it with world= instead.")
                return
            }
            val report = MobKiller.killAll(filter, origin)
            // An empty description adds no suffix, giving "Removed 3 mob(s)." rather than "...
            // matching ...".
            val scope = filter.describe().let { if (it.isEmpty()) "" else " matching $it" }
            if (report.total == 0) {
                sender.info("No spawned mobs$scope.")
            } else {
                sender.info("Removed ${report.total} mob(s)$scope.")
                // Only the ten ids with the most removals are listed, highest first.
                report.perMob.entries.sortedByDescending { it.value }.take(10).forEach { (id, count) ->
                    sender.info("- $id x$count")
                }
                // With 13 distinct ids, ten are listed and then "and 3 more mob id(s)".
                if (report.perMob.size > 10) sender.info("- and ${report.perMob.size - 10} more mob id(s)")
            }
            // This warning is sent whether or not anything was removed.
            if (report.unreachableWorlds.isNotEmpty()) {
                sender.warn("Couldn't read ${report.unreachableWorlds.joinToString()} from here, so anything there was left alone. Run it in game with [radius=...].")
            }
        }
    }
}

private fun version(context: CommandContext<Audience>) {
    context.sender().info("NMEntities ${PLATFORM.semver()}")
}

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
    // The reload hint only appears on the free version, and only when some configuration was
    // refused.
    if (!licensed && LicenseLimits.anyRefused()) {
        sender.warn("Some of your configuration isn't loading - run /nme reload to see what.".toComponent(NamedTextColor.RED))
    }
}

private fun activate(context: CommandContext<Audience>) {
    val sender = context.sender()
    // Checked before the activator and the key, so a licensed copy never needs a key.
    if (LicenseLimits.isLicensed()) {
        sender.info("This copy is already the premium version - nothing to activate.")
        return
    }
    val activator = LicenseLimits.activator
    if (activator == null) {
        sender.warn("Activation isn't available on this server build.")
        return
    }
    // The key is trimmed before the empty check, so a key of only spaces counts as missing and is
    // never sent to the activator.
    val key = context.get<String>("key").trim()
    if (key.isEmpty()) {
        sender.warn("Type your license key: /nme activate <key>")
        return
    }
    // The key check and the reload run off the main thread.
    PLATFORM.scheduler().asyncTask {
        sender.info("Checking your license key...")
        // On a rejected key the task returns before any reload, so reloading only follows a
        // successful activate.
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
            return@asyncTask
        }
        sender.info(
            emptyComponentOf(),
            "License accepted - NMEntities is now the premium version.".toComponent(NamedTextColor.GREEN),
            "Your key is saved, so this survives a restart.".toComponent(NamedTextColor.GRAY),
            "Reloading so everything the free version held back can load...".toComponent(NamedTextColor.GRAY),
            emptyComponentOf(),
        )
        // A reload that is already running or that fails is reported as a warning. Activation has
        // already succeeded at this point, so the sender is told to reload by hand.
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
private fun gui(context: CommandContext<AudiencePlayer>) {
    MobMenu.open(context.sender().sender)
}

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
private fun Audience.send(result: NpcResult) {
    when (result) {
        is NpcResult.Success -> info(result.message)
        is NpcResult.Failure -> warn(result.message)
    }
}

/** The ops behind the registry, or a warning when NPCs are not supported on this platform. */
private fun npcOps(audience: Audience): NpcOps? =
    NpcRegistry.ops ?: run {
        audience.warn("NPC commands are not available on this platform.")
        null
    }

/**
 * Where NPC commands place a print: on top of the block the player looks at (within 32 blocks),
 * or five blocks ahead along their view, turned to face them.
 */
private fun lookTargetLocation(player: Player): Location {
    // Prefer the block the player is looking at.
    val ahead = player.getTargetBlockExact(32)
    // Adding 0.5, 1.0, 0.5 centres the point on top of the block: a block at 10, 64, -3 gives
    // 10.5, 65, -2.5. With no block within 32, the point is five units along the view direction
    // from the player's location.
    val location = (ahead?.location?.add(0.5, 1.0, 0.5)
        ?: player.location.add(player.location.direction.multiply(5.0)))
    // Point it at the player, so the print's front reads as facing them.
    location.yaw = player.location.yaw + 180f
    // Zero pitch keeps the print level however far up or down the player is looking.
    location.pitch = 0f
    return location
}

/**
 * The NPC a command targets: the `npc` argument if given, otherwise the placed id of the
 * sender's current selection. Null when neither exists.
 */
private fun CommandContext<out Audience>.targetNpcId(ops: NpcOps): String? {
    // An explicit npc argument always wins over the sender's selection.
    optional<String>("npc").orElse(null)?.let { return it }
    // Without the argument, a non-player sender has no selection and gets null.
    val player = (sender() as? AudiencePlayer)?.sender ?: return null
    return ops.selectionOf(player)?.placedId
}

private fun npcCreate(context: CommandContext<AudiencePlayer>) {
    val sender = context.sender()
    val ops = npcOps(sender) ?: return
    val player = sender.sender
    sender.send(ops.create(player, context.get<String>("name"), lookTargetLocation(player)))
}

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
