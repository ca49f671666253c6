package kr.elrolia.model.bukkit.command

import kr.elrolia.model.api.BetterModel
import kr.elrolia.model.api.tracker.ModelScaler
import kr.elrolia.model.api.tracker.TrackerModifier
import kr.elrolia.model.bukkit.audience.AudiencePlayer
import kr.elrolia.model.bukkit.mob.MobRegistry
import kr.elrolia.model.bukkit.mob.MobSpawner
import kr.elrolia.model.bukkit.mob.SpawnRuleRegistry
import kr.elrolia.model.bukkit.mob.SpawnerRegistry
import kr.elrolia.model.bukkit.util.toRegistry
import kr.elrolia.model.bukkit.util.toTracker
import kr.elrolia.model.bukkit.util.wrap
import kr.elrolia.model.shaded.org.incendo.cloud.bukkit.data.MultipleEntitySelector
import kr.elrolia.model.shaded.org.incendo.cloud.context.CommandContext
import kr.elrolia.model.util.info
import kr.elrolia.model.util.warn
import net.kyori.adventure.audience.Audience
import org.bukkit.Location
import org.bukkit.attribute.Attribute
import org.bukkit.block.BlockFace
import org.bukkit.entity.Player

private fun spawnRuleList(context: CommandContext<Audience>) {
    val audience = context.sender()
    // Copied to a list so the count and the printed entries come from the same snapshot.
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
        // Rate is stored as a fraction and shown as a truncated percentage, so 0.255 prints as
        // 25%.
        audience.info("- ${rule.id} → ${rule.mob} ($status, rate ${(rule.rate * 100).toInt()}%$replaces)")
    }
}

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
    // Level is only mentioned above 1.
    audience.info("- spawns: ${rule.mob}${if (rule.level > 1) " at level ${rule.level}" else ""}")
    audience.info("- pack: ${rule.pack}, rate: ${(rule.rate * 100).toInt()}%")
    // A zero cap means that limit is not applied, and the nearby radius is cut to whole blocks, so
    // 12.8 prints as 12.
    audience.info(
        "- caps: ${if (rule.caps.perChunk > 0) "${rule.caps.perChunk}/chunk" else "no chunk cap"}" +
                (if (rule.caps.nearby > 0) ", ${rule.caps.nearby} within ${rule.caps.nearbyRadius.toInt()} blocks" else "") +
                (if (rule.caps.perWorld > 0) ", ${rule.caps.perWorld}/world" else ", no world cap") +
                (if (rule.caps.perPlayer > 0) ", ${rule.caps.perPlayer}/player" else "")
    )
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

private fun spawnRuleTest(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    // The commands that probe or change rules stop here when no ops handle is available.
    val ops = spawnRuleOps(audience) ?: return
    // Without a rule argument, null is passed on to explain.
    val only = context.optional<String>("rule").orElse(null)
    audience.info("At your feet:")
    ops.explain(audience.sender.location, only).forEach { audience.info("- $it") }
}

private fun spawnRuleTrigger(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val ops = spawnRuleOps(audience) ?: return
    audience.send(ops.trigger(context.get("rule"), audience.sender.location) { audience.info(it) })
}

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

private fun spawnRuleReset(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = spawnRuleOps(audience) ?: return
    // Reset leaves live mobs alone unless kill is given as true.
    audience.send(ops.reset(context.get("rule"), context.optional<Boolean>("kill").orElse(false)))
}

private fun spawnerTp(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val id = context.get<String>("spawner")
    val definition = SpawnerRegistry[id]
    if (definition == null) {
        audience.warn("Unknown spawner '$id'.")
        return
    }
    // A null location leads to the warning that the origin's world isn't loaded.
    val location = definition.origin.resolve() ?: run {
        audience.warn("World '${definition.origin.world}' isn't loaded.")
        return
    }
    audience.sender.teleport(location)
    audience.info("Teleported to spawner '$id'.")
}

private fun hide(context: CommandContext<Audience>) {
    val sender = context.sender()
    val id = context.get<String>("mob")
    val mob = MobRegistry[id]
    if (mob == null) {
        sender.warn(mobNotFound(id))
        return
    }
    // The tracker is looked up by model name, so a mob without a model has nothing to hide.
    val modelName = mob.model ?: run {
        sender.warn("Mob '$id' has no model, so there is nothing to hide.")
        return
    }
    val player = context.get<Player>("player").wrap()
    var success = false
    context.get<MultipleEntitySelector>("entities").values().forEach { entity ->
        if (entity.toRegistry()?.tracker(modelName)?.hide(player) == true) success = true
    }
    if (!success) sender.warn("Failed to hide any of provided entities.")
}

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
    // Scaling defaults to on, which uses the entity scaler; turning it off uses the default
    // scaler.
    val scaler = if (context.getOrDefault<Boolean>("scaling", true)) ModelScaler.entity()
    else ModelScaler.defaultScaler()
    renderer.getOrCreate(player.wrap(), TrackerModifier.DEFAULT) {
        it.scaler(scaler)
    }
}

private fun undisguise(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val player = audience.sender
    val model = context.optional<String>("model").orElse(null)
    if (model != null) {
        // A model name closes only that player's tracker for it; without one, the player's whole
        // registry is closed, removing every model on them.
        player.toTracker(model)?.close() ?: run {
            audience.warn("Cannot find this model to undisguise: $model")
        }
    } else {
        player.toRegistry()?.close() ?: run {
            audience.warn("Cannot find any model to undisguise")
        }
    }
}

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
    // A mob with no model can still be spawned; only a named model that isn't loaded stops the
    // spawn.
    if (modelName != null && BetterModel.modelOrNull(modelName) == null) {
        audience.warn("Mob '$id' references a model that isn't loaded: $modelName")
        return
    }
    val scale = context.optional<Double>("scale").orElse(1.0)
    val loc = context.optional<Location>("location").orElse(null) ?: player.location
    // A location argument may arrive without a world, so the player's own world fills it in.
    if (loc.world == null) loc.world = player.world
    // A null result from the spawner is reported as blocked spawning.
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
    // Falls back to 4.5 blocks when the player has no interaction range attribute.
    val reach = player.getAttribute(Attribute.BLOCK_INTERACTION_RANGE)?.value ?: 4.5
    val result = player.rayTraceBlocks(reach)
    val hit = result?.hitBlock
    // Either a miss within reach or a result with no block counts as nothing to spawn on.
    if (result == null || hit == null) {
        audience.warn("Look at a block within reach (%.1f blocks) to spawn '$id' on it.".format(reach))
        return
    }
    // Spawn centered on the block adjacent to the face that was hit
    val location = hit.getRelative(result.hitBlockFace ?: BlockFace.UP).location.add(0.5, 0.0, 0.5)
    // Like the plain spawn command, a null result is treated as blocked spawning.
    MobSpawner.spawn(mob, location, scale) ?: audience.warn("Entity spawning has been blocked.")
}
