/*
 * Builds and handles a paged chest editor for one registered mob. The editor has a back button,
 * page arrows, a spawn-egg button and one button per entry of MobFields.ALL. open reads the mob
 * from MobRegistry and stores the mob id, field page, list page and filter in a MobEditorHolder.
 * click later reads that holder back and routes each button by the action string MobIcons attached
 * to it. Field clicks go through editField, and apply writes values through MobRegistry.ops and
 * then reopens the editor. createFlow asks for a fresh id in an anvil, creates the mob and opens
 * its editor.
 */
package kr.elrolia.model.bukkit.mob

import kr.elrolia.model.bukkit.util.PLUGIN
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.Material
import org.bukkit.entity.EntityType
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/**
 * The editor inventory for one mob: its spawn egg and a button for each of its fields, paged.
 */
object MobEditor {

    /**
     * 54 slots is six chest rows of nine.
     */
    internal const val SIZE = 54

    /**
     * The top row holds navigation: back at the far left and the two page arrows at the far right.
     */
    private const val BACK_SLOT = 0
    private const val PREV_SLOT = 7
    private const val NEXT_SLOT = 8

    /**
     * Slot 13 is the middle column of the second row (9 + 4).
     */
    private const val EGG_SLOT = 13

    /**
     * Field buttons fill slots 27 to 44, the fourth and fifth rows, because 27 + 18 = 45; the last
     * row stays empty.
     */
    private const val FIELD_START = 27
    private const val FIELDS_PER_PAGE = 18

    /**
     * Each button carries one of these strings as its action; ACTION_FIELD is a prefix followed by
     * the field's key, which click strips off again.
     */
    private const val ACTION_BACK = "editor_back"
    private const val ACTION_PREV = "editor_prev"
    private const val ACTION_NEXT = "editor_next"
    private const val ACTION_EGG = "editor_egg"
    private const val ACTION_FIELD = "editor_field:"

    /**
     * Turns display names written with '&' colour codes into components.
     */
    private val legacy = LegacyComponentSerializer.legacyAmpersand()

    /** The base type of a newly created mob. */
    private val DEFAULT_BASE = EntityType.PIG

    /**
     * Opens the editor for [mobId] at field page [page]. [listPage] and [filter] are the listing
     * the "back" button returns to.
     */
    fun open(player: Player, mobId: String, page: Int = 0, listPage: Int = 0, filter: String? = null) {
        // The mob may have been removed since the listing was drawn, so a missing id sends the
        // player back to that listing.
        val mob = MobRegistry[mobId]
        if (mob == null) {
            player.sendMessage(red("'$mobId' isn't a registered entity any more."))
            MobMenu.open(player, listPage, filter)
            return
        }
        val fields = MobFields.ALL
        // Ceiling division that gives at least one page: 18 fields give 17 / 18 + 1 = 1, 19 fields
        // give 18 / 18 + 1 = 2, and 0 fields give 0 / 18 + 1 = 1.
        val pages = (fields.size - 1).coerceAtLeast(0) / FIELDS_PER_PAGE + 1
        // Clamping lets callers pass page - 1 or page + 1 without checking bounds, and it also
        // repairs a stale page number.
        val current = page.coerceIn(0, pages - 1)

        // The holder is the only place click can later recover which mob and listing this view
        // belongs to.
        val holder = MobEditorHolder(mobId, current, listPage, filter, mob.id)
        val inventory = holder.inventory

        inventory.setItem(
            BACK_SLOT,
            MobIcons.icon(
                Material.getMaterial(MobIcons.BACK_MATERIAL_NAME) ?: Material.ARROW,
                Component.text("Back to Entities", NamedTextColor.YELLOW),
                listOf(Component.text(if (filter != null) "Filtered by '$filter'" else "The full entity list", NamedTextColor.GRAY)),
                ACTION_BACK,
            ),
        )
        // Page labels are 1-based while current is 0-based; on index 2 of 4 pages, the left arrow
        // reads 2/4 and the right arrow reads 4/4.
        if (current > 0) {
            inventory.setItem(PREV_SLOT, arrow(ACTION_PREV, "Previous page (${current}/$pages)"))
        }
        if (current < pages - 1) {
            inventory.setItem(NEXT_SLOT, arrow(ACTION_NEXT, "Next page (${current + 2}/$pages)"))
        }
        inventory.setItem(EGG_SLOT, egg(mob))

        // Page 1 drops the first 18 fields and shows fields 18 to 35 at slots 27 onward.
        val items = fields.drop(current * FIELDS_PER_PAGE).take(FIELDS_PER_PAGE)
        items.forEachIndexed { index, field ->
            inventory.setItem(FIELD_START + index, item(field, mob))
        }

        player.openInventory(inventory)
    }

    /** The spawn egg button: right-click it to get an egg that spawns the mob where it lands. */
    private fun egg(mob: MobDefinition): ItemStack = MobIcons.icon(
        Material.EGG,
        nameComponent(mob),
        listOf(
            Component.text(
                if (mob.model != null) "${mob.base.name.lowercase()} + ${mob.model}" else "${mob.base.name.lowercase()} (no model)",
                NamedTextColor.DARK_GRAY,
            ),
            Component.empty(),
            Component.text("Right-click - get a spawn egg", NamedTextColor.YELLOW),
            Component.text("Throw it - the mob spawns where it lands", NamedTextColor.GRAY),
        ),
        ACTION_EGG,
        glint = true,
    )

    /**
     * One field: icon and label, what it is now, what it defaults to, and the click instructions
     * for the field's kind.
     */
    private fun item(field: MobField, mob: MobDefinition): ItemStack {
        // A null text means the field is unset, so the lore shows its default mark instead of a
        // value.
        val value = field.textOf(mob)
        val lore = buildList {
            add(
                if (value != null) {
                    Component.text("Set to: ", NamedTextColor.GRAY).append(Component.text(value, NamedTextColor.WHITE))
                } else {
                    Component.text("Not set", NamedTextColor.DARK_GRAY)
                        .append(Component.text(" - default: ${field.markLabel}", NamedTextColor.DARK_GRAY))
                },
            )
            add(Component.empty())
            add(Component.text(field.description, NamedTextColor.GRAY))
            add(Component.empty())
            // Screen fields are checked first, so they never get toggle or typing hints whatever
            // their kind.
            if (field.opensScreen) {
                add(Component.text("Left-click - open the ${field.label.lowercase()} screen", NamedTextColor.YELLOW))
            } else if (field.kind == MobFieldKind.Toggle) {
                // An unset toggle counts as off, which matches editField flipping it to true.
                add(Component.text("Left-click - turn it ${if (field.valueOf(mob) == true) "off" else "on"}", NamedTextColor.YELLOW))
                if (value != null) {
                    add(Component.text("Right-click - back to the default", NamedTextColor.YELLOW))
                }
            } else {
                add(Component.text("Left-click - type a value", NamedTextColor.YELLOW))
                // Required fields never advertise clearing, because editField refuses to clear
                // them.
                if (value != null && !field.required) {
                    add(Component.text("Right-click - back to the default", NamedTextColor.YELLOW))
                }
            }
        }
        // The glint marks fields that hold a value, and the action ties the button back to the
        // field's key.
        return MobIcons.icon(
            field.icon,
            Component.text(field.label, NamedTextColor.AQUA),
            lore,
            ACTION_FIELD + field.key,
            glint = value != null,
            customModelData = field.modelData,
        )
    }

    private fun arrow(action: String, label: String): ItemStack = MobIcons.icon(
        Material.ARROW,
        Component.text(label, NamedTextColor.YELLOW),
        action = action,
    )

    /**
     * Uses the mob's display name when it deserializes, otherwise the plain id in aqua.
     */
    private fun nameComponent(mob: MobDefinition): Component {
        val raw = mob.display
        if (raw != null) {
            legacy.deserialize(raw)?.let { return it }
        }
        return Component.text(mob.id, NamedTextColor.AQUA)
    }

    private fun green(text: String): TextComponent = Component.text(text, NamedTextColor.GREEN)

    private fun red(text: String): TextComponent = Component.text(text, NamedTextColor.RED)

    // --- Clicking ---

    internal fun click(player: Player, holder: MobEditorHolder, clicked: ItemStack?, leftClick: Boolean) {
        // Clicks on slots without an action, such as empty ones, are ignored.
        val action = MobIcons.actionOf(clicked) ?: return
        // The mob is looked up again on every click because it may have been deleted while the
        // editor was open.
        val mob = MobRegistry[holder.mobId]
        if (mob == null) {
            player.sendMessage(red("'${holder.mobId}' isn't a registered entity any more."))
            // Inventory changes triggered by a click are deferred one tick through later rather
            // than made inside the click handling.
            later(player) { player.closeInventory() }
            return
        }
        when {
            action == ACTION_BACK -> later(player) { MobMenu.open(player, holder.listPage, holder.filter) }
            // The page is not bounds-checked here because open clamps it.
            action == ACTION_PREV -> later(player) { open(player, holder.mobId, holder.page - 1, holder.listPage, holder.filter) }
            action == ACTION_NEXT -> later(player) { open(player, holder.mobId, holder.page + 1, holder.listPage, holder.filter) }
            // Only a right-click hands out the egg.
            action == ACTION_EGG -> if (!leftClick) MobMenu.give(player, mob)

            action.startsWith(ACTION_FIELD) -> {
                // An action whose key no longer matches a field does nothing.
                val field = MobFields[action.removePrefix(ACTION_FIELD)] ?: return
                editField(player, holder, mob, field, leftClick)
            }
        }
    }

    /**
     * A click on a field: it either opens its own screen, flips, asks for a value, or clears.
     */
    private fun editField(player: Player, holder: MobEditorHolder, mob: MobDefinition, field: MobField, leftClick: Boolean) {
        // A screen field never reaches the value handling below; equipment passes the editor's
        // page and listing state on to EquipmentEditor so that screen can come back here.
        if (field.opensScreen) {
            if (field.key == "equipment") {
                later(player) { EquipmentEditor.open(player, holder.mobId, holder.page, holder.listPage, holder.filter) }
            }
            return
        }
        // Fields marked not editable ignore every click.
        if (!field.editable) return
        when {
            // Right-click is tested before the kind, so a right-click on a toggle clears it
            // instead of flipping it.
            !leftClick -> {
                if (field.required) {
                    player.sendMessage(red("${field.label} can't be cleared - every mob needs one."))
                    return
                }
                // An unset field is left alone, so no setField call or message is produced.
                if (field.valueOf(mob) == null) return // nothing to clear
                apply(player, holder, field, null)
            }

            // Flips true to false, and both false and unset to true.
            field.kind == MobFieldKind.Toggle -> apply(player, holder, field, field.valueOf(mob) != true)

            else -> later(player) {
                // problem reuses parse to flag bad text while typing; onAccept parses again
                // because only the final text counts.
                AnvilPrompt.open(
                    player = player,
                    title = field.label,
                    initial = field.promptText(mob),
                    icon = field.icon,
                    problem = { field.parse(it).let { result -> if (result is FieldParse.Invalid) result.reason else null } },
                    onCancel = { open(player, holder.mobId, holder.page, holder.listPage, holder.filter) },
                    onAccept = { typing, text ->
                        when (val parsed = field.parse(text)) {
                            is FieldParse.Ok -> apply(typing, holder, field, parsed.value, reopen = true)
                            is FieldParse.Invalid -> {
                                // On rejected text the reason is shown and the editor reopens
                                // unchanged.
                                typing.sendMessage(red(parsed.reason))
                                open(typing, holder.mobId, holder.page, holder.listPage, holder.filter)
                            }
                        }
                    },
                    result = { text -> green("Set ${field.label} to $text") },
                )
            }
        }
    }

    /**
     * reopen is true only from the anvil callback, where the editor is opened at once; clicks
     * inside the editor schedule the reopen a tick later.
     */
    private fun apply(player: Player, holder: MobEditorHolder, field: MobField, value: Any?, reopen: Boolean = false) {
        // Without ops nothing is written and the editor is not reopened.
        val ops = MobRegistry.ops
        if (ops == null) {
            player.sendMessage(red("Editing entities isn't available on this server build."))
            return
        }
        // The result message is sent whether the write succeeded or failed, and the editor is
        // redrawn either way so icons show the current state.
        when (val result = ops.setField(holder.mobId, field.key, value)) {
            is MobResult.Success -> player.sendMessage(green(result.message))
            is MobResult.Failure -> player.sendMessage(red(result.message))
        }
        if (reopen) {
            open(player, holder.mobId, holder.page, holder.listPage, holder.filter)
        } else {
            later(player) { open(player, holder.mobId, holder.page, holder.listPage, holder.filter) }
        }
    }

    /**
     * Runs [block] one tick later, if the player is still valid and online.
     */
    private fun later(player: Player, block: () -> Unit) {
        // Schedules one tick later at the player's location; the check skips the block if the
        // player has left or become invalid in the meantime.
        PLUGIN.scheduler().taskLater(player.location, 1L) {
            if (player.isValid && player.isOnline) block()
        }
    }

    // --- Creating ---

    /**
     * Asks for a new entity id in the anvil, defaulted to the first free `entity`, and creates the
     * entity with [DEFAULT_BASE].
     */
    internal fun createFlow(player: Player, listPage: Int, filter: String?) {
        // On cancel and on any failure the player lands back on the listing they came from.
        AnvilPrompt.open(
            player = player,
            title = "New entity id",
            initial = suggestedId(),
            icon = Material.EGG,
            problem = ::problemWithId,
            onCancel = { MobMenu.open(it, listPage, filter) },
            result = { text -> green("Create entity '$text'") },
            onAccept = { creator, id ->
                val ops = MobRegistry.ops
                if (ops == null) {
                    creator.sendMessage(red("Creating entities isn't available on this server build."))
                    MobMenu.open(creator, listPage, filter)
                } else {
                    // Every new mob starts with DEFAULT_BASE; other fields are set afterwards in
                    // the editor.
                    when (val result = ops.create(id, DEFAULT_BASE)) {
                        is MobResult.Success -> {
                            creator.sendMessage(green(result.message))
                            // A successful create goes straight to the new mob's editor at field
                            // page 0.
                            open(creator, id, 0, listPage, filter)
                        }

                        is MobResult.Failure -> {
                            creator.sendMessage(red(result.message))
                            MobMenu.open(creator, listPage, filter)
                        }
                    }
                }
            },
        )
    }

    /** The first of `entity`, `entity2`, ... nobody is using. */
    private fun suggestedId(): String {
        // No number 1 is tried: if entity and entity2 are taken, the loop stops at entity3.
        if (!MobRegistry.idTaken("entity")) return "entity"
        var n = 2
        while (MobRegistry.idTaken("entity$n")) n++
        return "entity$n"
    }

    /**
     * Why [id] can't be used as a new entity id, or null if it can.
     */
    private fun problemWithId(id: String): String? = when {
        // Checks run in this order and the first failure is reported, so an empty id never reaches
        // the pattern or lookup.
        id.isEmpty() -> "Type an id for the entity"
        !MobRegistry.ID_PATTERN.matches(id) -> "'$id' has characters an id can't use"
        MobRegistry.idTaken(id) -> "'$id' is already taken"
        else -> null
    }
}
