package kr.elrolia.model.bukkit.command

import kr.elrolia.model.api.BetterModel
import kr.elrolia.model.api.BetterModelPlatform
import kr.elrolia.model.api.animation.AnimationIterator
import kr.elrolia.model.api.animation.AnimationModifier
import kr.elrolia.model.api.tracker.EntityHideOption
import kr.elrolia.model.api.tracker.TrackerModifier
import kr.elrolia.model.bukkit.audience.AudiencePlayer
import kr.elrolia.model.bukkit.diagnostic.ConfigDiagnostics
import kr.elrolia.model.bukkit.diagnostic.DiagnosticLevel
import kr.elrolia.model.bukkit.license.LicenseLimits
import kr.elrolia.model.bukkit.mob.MobRegistry
import kr.elrolia.model.bukkit.util.wrap
import kr.elrolia.model.bukkit.util.PLUGIN
import kr.elrolia.model.command.limb
import kr.elrolia.model.command.nullable
import kr.elrolia.model.command.string
import kr.elrolia.model.shaded.org.incendo.cloud.context.CommandContext
import kr.elrolia.model.util.PLATFORM
import kr.elrolia.model.util.emptyComponentOf
import kr.elrolia.model.util.handleException
import kr.elrolia.model.util.info
import kr.elrolia.model.util.toComponent
import kr.elrolia.model.util.toByteFormat
import kr.elrolia.model.util.warn
import kr.elrolia.model.util.withComma

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.ComponentLike
import net.kyori.adventure.text.format.NamedTextColor

private fun npcTp(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    // A null result ends the command here without sending anything further.
    val ops = npcOps(audience) ?: return
    val player = audience.sender
    val id = context.nullable<String>("npc")
    // The warning depends on whether an id was given, since a null id relies on the current
    // selection.
    val location = ops.locationOf(player, id) ?: run {
        audience.warn(
            if (id != null) "NPC '$id' has no placed instance to teleport to."
            else "Select an NPC first (/npc select) or pass its id."
        )
        return
    }
    player.teleport(location)
    // The id is quoted in the message only when one was passed.
    audience.info("Teleported to NPC${id?.let { " '$it'" } ?: ""}.")
}

private fun npcTphere(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val player = audience.sender
    audience.send(ops.teleportSelectedTo(player, player.location))
}

private fun hotswap(context: CommandContext<Audience>) {
    val audience = context.sender()
    // A missing attribute never equals "true", so jars without it take the release branch.
    if (PLUGIN.attributes().getValue("Relocation-Disabled") == "true") {
        audience.info("Dev jar - classes can be hot-swapped while the server runs.")
    } else {
        audience.warn("Release jar - relocated, so IDE hot-swap won't work. Rebuild with -PdevJar.")
    }
}

private fun reload(context: CommandContext<Audience>) {
    val audience = context.sender()
    // The reload and all its messages run on an async task, not on the calling thread.
    PLATFORM.scheduler().asyncTask {
        audience.info("Start reloading. please wait...")
        // OnReload is reported when another reload is already running, and nothing else is done.
        when (val result = PLATFORM.reload(audience)) {
            is BetterModelPlatform.ReloadResult.OnReload -> audience.warn("NMEntities is still on reload!")
            is BetterModelPlatform.ReloadResult.Success -> {
                audience.info(
                    emptyComponentOf(),
                    "Reload completed. (${result.totalTime().withComma()}ms)".toComponent(NamedTextColor.GREEN),
                    "Assets reload time - ${result.assetsTime().withComma()}ms".toComponent {
                        color(NamedTextColor.GRAY)
                    },
                    "Packing time - ${result.packingTime().withComma()}ms".toComponent {
                        color(NamedTextColor.GRAY)
                    },
                    "${BetterModel.models().size.withComma()} of models are loaded successfully. (${result.length().toByteFormat()})".toComponent(NamedTextColor.YELLOW),
                    (if (result.packResult().changed()) "${result.packResult().size().withComma()} of files are zipped." else "Zipping is skipped due to the same result.").toComponent(NamedTextColor.YELLOW),
                    emptyComponentOf()
                )
                // Warns only when at least one mob was disabled.
                MobRegistry.disabled().takeIf { it.isNotEmpty() }?.let { disabled ->
                    audience.warn("${disabled.size} mob(s) disabled (model unavailable): ${disabled.keys.joinToString()} - see the console for details.")
                }
                val errors = ConfigDiagnostics.errorCount()
                val warnings = ConfigDiagnostics.warningCount()
                if (errors + warnings > 0) {
                    audience.warn("$errors config error(s) and $warnings warning(s) - run /nme debug to see what failed and why.")
                }
                // Each notice line is sent separately, and an empty notice sends nothing.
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
                audience.warn()
                result.throwable().handleException("Reload failed.")
            }
        }
    }
}

private fun debug(context: CommandContext<Audience>) {
    val audience = context.sender()
    val reports = ConfigDiagnostics.reports()
    if (reports.isEmpty()) {
        audience.warn("Nothing has been loaded yet - run /nme reload first.")
        return
    }
    val filter = context.nullable<String>("section")
    // Section names match case-insensitively, and no filter selects every report.
    val selected = filter?.let { name -> reports.filter { it.name.equals(name, true) } } ?: reports
    // Reports are known to be non-empty here, so an empty selection only means the given name
    // matched nothing.
    if (selected.isEmpty()) {
        audience.warn("Unknown section '$filter'. Known sections: ${reports.joinToString { it.name }}")
        return
    }
    val lines = mutableListOf<ComponentLike>()
    lines.add(emptyComponentOf())
    lines.add("------ NMEntities config report ------".toComponent(NamedTextColor.GRAY))
    for (report in selected) {
        lines.add(emptyComponentOf())
        // Colour follows errors alone, so a section with only warnings still shows green.
        lines.add("${report.name}: ${report.summary}".toComponent(if (report.errors > 0) NamedTextColor.RED else NamedTextColor.GREEN))
        if (report.problems.isEmpty()) {
            lines.add("  no problems.".toComponent(NamedTextColor.GRAY))
            continue
        }
        lines.add("  ${report.errors} error(s), ${report.warnings} warning(s)".toComponent(NamedTextColor.YELLOW))
        // A filtered report shows more problems per section than the overview.
        val shown = if (filter == null) 5 else 40
        for (problem in report.problems.take(shown)) {
            val color = if (problem.level == DiagnosticLevel.ERROR) NamedTextColor.RED else NamedTextColor.YELLOW
            lines.add("  ${problem.file}${problem.where?.let { " -> $it" } ?: ""}".toComponent(color))
            lines.add("    ${problem.message}".toComponent(NamedTextColor.WHITE))
            problem.snippetShort()?.let {
                lines.add("    line: $it".toComponent(NamedTextColor.GRAY))
            }
            problem.hint?.let {
                lines.add("    hint: $it".toComponent(NamedTextColor.AQUA))
            }
        }
        // Goes negative when a section has fewer problems than shown (3 problems, 5 shown gives
        // -2), so only a positive count adds the trailer. 12 problems in the overview gives
        // "...and 7 more".
        val hidden = report.problems.size - shown
        if (hidden > 0) {
            // The overview points to the per-section command, while a filtered view, already at
            // the higher cap, points to the console instead.
            lines.add(
                (if (filter == null) "  ...and $hidden more - /nme debug ${report.name}"
                else "  ...and $hidden more - see the console for the full list").toComponent(NamedTextColor.GRAY)
            )
        }
    }
    lines.add(emptyComponentOf())
    audience.info(*lines.toTypedArray())
}

private fun play(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    val player = audience.sender
    // The return inside this lambda ends play itself, so nothing runs after an unknown limb.
    val limb = context.limb("limb") {
        audience.warn("Unable to find this limb: $it")
        return
    }
    // The same non-local return stops the command when the limb has no animation by that name.
    val animation = context.string("animation").let {
        limb.animation(it).orElse(null) ?: run {
            audience.warn("Unable to find this animation: $it")
            return
        }
    }
    // Without a loop type the animation plays once.
    val loopType = context.nullable("loop_type", AnimationIterator.Type.PLAY_ONCE)
    // The entity stays hidden unless "hide" is explicitly false.
    val hide = context.nullable<Boolean>("hide") != false
    limb.getOrCreate(player.wrap(), TrackerModifier.DEFAULT) {
        it.hideOption(if (hide) EntityHideOption.DEFAULT else EntityHideOption.FALSE)
    }.run {
        // Passes close() as the callback and also closes at once if animate returns false, so a
        // tracker created only for this animation is not left behind.
        if (!animate(animation, AnimationModifier(0, 0, loopType)) { close() }) close()
    }
}
