package kr.elrolia.model.bukkit.command

import kr.elrolia.model.bukkit.audience.AudiencePlayer
import kr.elrolia.model.bukkit.npc.NpcBehaviour
import kr.elrolia.model.bukkit.npc.NpcOps
import kr.elrolia.model.bukkit.npc.NpcPositioning
import kr.elrolia.model.bukkit.npc.NpcRegistry
import kr.elrolia.model.shaded.org.incendo.cloud.context.CommandContext
import kr.elrolia.model.util.info
import kr.elrolia.model.util.warn
import net.kyori.adventure.audience.Audience

/** Override keys that are per-placement traits; /npc list shows them as traits rather than as overrides. */
private val PLACED_TRAIT_KEYS = setOf("positioning", "behaviour", "behaviour-radius")

private fun npcId(context: CommandContext<AudiencePlayer>) {
    val audience = context.sender()
    // A null ops ends the command. No further message is sent from this function.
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

private fun npcRemove(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    // An explicit id always wins and removes that definition. Only without one does a player
    // sender fall through to removeInstance with its own entity.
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
    // Only a console sender with no id reaches here.
    audience.warn("Console must pass an NPC id: /npc remove <npc>")
  }

private fun npcRename(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn("Select an NPC first (/npc select) or pass its id.")
      return
    }
    audience.send(ops.rename(id, context.get("new_name")))
  }

private fun npcType(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn("Select an NPC first (/npc select) or pass its id.")
      return
    }
    audience.send(ops.setType(id, context.get("type")))
  }

private fun npcSkin(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn("Select an NPC first (/npc select) or pass its id.")
      return
    }
    audience.send(ops.setSkin(id, context.get("skin")))
  }

private fun npcDisplay(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn("Select an NPC first (/npc select) or pass its id.")
      return
    }
    audience.send(ops.setDisplay(id, context.get("display")))
  }

private fun npcNametag(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn("Select an NPC first (/npc select) or pass its id.")
      return
    }
    // An absent "enabled" argument is passed as null, so setNametag decides what no value means.
    audience.send(ops.setNametag(id, context.optional<Boolean>("enabled").orElse(null)))
  }

private fun npcDialog(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn("Select an NPC first (/npc select) or pass its id.")
      return
    }
    // The words "none" and "clear", in any letter case, become null, which clears the dialog
    // instead of setting one by that name.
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
      audience.warn("Select an NPC first (/npc select) or pass its id.")
      return
    }
    audience.send(ops.addEffect(id, context.get("effect")))
  }

private fun npcRemoveEffect(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn("Select an NPC first (/npc select) or pass its id.")
      return
    }
    audience.send(ops.removeEffect(id, context.get("effect")))
  }

private fun npcLook(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn("Select an NPC first (/npc select) or pass its id.")
      return
    }
    audience.send(ops.toggleLook(id))
  }

private fun npcFollow(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn("Select an NPC first (/npc select) or pass its id.")
      return
    }
    // As with nametag, an omitted "enabled" reaches setFollow as null.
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
    // Positioning and behaviour are per-placement traits, so this resolves a placed id. Other edit
    // commands resolve through targetNpcId.
    val id = context.targetPlacedId(ops)
    if (id == null) {
      audience.warn("Select a placed NPC first (/npc select, then right-click it) or pass its placed id.")
      return
    }
    audience.send(ops.setPositioning(id, context.get("positioning")))
  }

private fun npcBehaviour(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    // Same placed-id resolution as positioning. A missing radius is passed as null rather than
    // given a default here.
    val id = context.targetPlacedId(ops)
    if (id == null) {
      audience.warn("Select a placed NPC first (/npc select, then right-click it) or pass its placed id.")
      return
    }
    audience.send(ops.setBehaviour(id, context.get("behaviour"), context.optional<Double>("radius").orElse(null)))
  }

private fun npcGlowing(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn("Select an NPC first (/npc select) or pass its id.")
      return
    }
    audience.send(ops.toggleGlowing(id))
  }

private fun npcGravity(context: CommandContext<Audience>) {
    val audience = context.sender()
    val ops = npcOps(audience) ?: return
    val id = context.targetNpcId(ops)
    if (id == null) {
      audience.warn("Select an NPC first (/npc select) or pass its id.")
      return
    }
    audience.send(ops.toggleGravity(id))
  }

private fun npcList(context: CommandContext<Audience>) {
    val audience = context.sender()
    val definitions = NpcRegistry.all()
    // With no drafts, nothing else is printed, not even the placed count.
    if (definitions.isEmpty()) {
      audience.info("No NPCs are registered. Create one with /npc create <name>.")
      return
    }
    audience.info("${definitions.size} draft(s), ${NpcRegistry.placedIds().size} placed:")
    for (npc in definitions) {
      // Draft-level features, comma-separated: model / skin / no-nametag / look / follow / glowing / no-gravity / effects.
      val parts = buildList {
        npc.model?.let { add("model $it") }
        npc.skin?.let { add("skin $it") }
        // Nametag and gravity are listed only when false. The other flags are listed only when
        // true.
        if (!npc.nametag) add("no-nametag")
        if (npc.look) add("look")
        if (npc.follow) add("follow")
        if (npc.glowing) add("glowing")
        if (!npc.gravity) add("no-gravity")
        if (npc.effects.isNotEmpty()) add("effects[${npc.effects.joinToString(",")}]")
      }.joinToString(", ")
      val flags = if (parts.isEmpty()) "" else ", $parts"
      audience.info("- draft ${npc.id} (${keyString(npc.base.key)}$flags) - ${npc.placements.size} placed")
      // A draft with no placements gets a spawn hint instead of placement lines.
      if (npc.placements.isEmpty()) audience.info("    (not placed - /npc spawn ${npc.id})")
      // One line per placement, with its own traits and overrides.
      for (placed in npc.placements) {
        val loc = placed.location
        // toInt truncates toward zero, so x = -3.7 prints as -3, not -4.
        val position = "${loc.world} ${loc.x.toInt()}, ${loc.y.toInt()}, ${loc.z.toInt()}"
        // Effective settings (the draft with this placement's overrides) -> the trait flags.
        val effective = npc.withOverrides(placed.overrides)
        val traits = buildList {
          // STATIC and NONE are left out, so a placement on both shows no trait tag at all.
          if (effective.positioning != NpcPositioning.STATIC) add(effective.positioning.key)
          if (effective.behaviour != NpcBehaviour.NONE) {
            // A null, zero or negative radius drops the " r=" part. For example, 4.0 shows as "r="
            // followed by trimZero(4.0).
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
