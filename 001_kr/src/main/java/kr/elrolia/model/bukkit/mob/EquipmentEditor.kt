/*
 * Builds a chest menu for editing the gear of one mob in MobRegistry and handles its clicks. open
 * reads the mob's stored equipment and fills a back button, a row of six gear icons, and a row of
 * drop-chance icons directly under them. click sends clicks on the player's own inventory to pick
 * and the rest by the action tag on the icon. Picking is two-step: a left-click on a gear icon
 * stores the slot on the EquipmentHolder, then a click on an inventory item copies that item in.
 * Every change goes through MobRegistry.ops.setEquipment, and the menu is then rebuilt a tick
 * later from the stored state.
 */
package kr.elrolia.model.bukkit.mob

import kr.elrolia.model.bukkit.util.PLUGIN
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack

/**
 * Puts gear on a mob - helmet, chestplate, leggings, boots, and anything in either hand.
 *
 *  * the item can be any stack from the player's inventory, custom items included;
 *  * each slot has its own drop chance, cycled by clicking;
 *  * gear defaults to never dropping.
 */
object EquipmentEditor {
    /**
     * Six rows of nine slots.
     */
    const val SIZE = 54

    /**
     * The back button sits in the top-left corner.
     */
    private const val BACK_SLOT = 0
    /**
     * Gear icons start at row two, column two (slots 10 to 15); chance icons start at 19, exactly
     * one row of nine lower, so each chance sits under its gear piece.
     */
    private const val SLOT_ROW = 10
    private const val CHANCE_ROW = 19

    /**
     * Tags that MobIcons stores on each icon and actionOf reads back; the slot and chance tags get
     * the EquipmentSlot name appended, e.g. "equip_chance:HEAD".
     */
    private const val ACTION_BACK = "equip_back"
    private const val ACTION_SLOT = "equip_slot:"
    private const val ACTION_CHANCE = "equip_chance:"

    /**
     * Entry i goes to slots SLOT_ROW + i and CHANCE_ROW + i; the material is only the icon for an
     * empty slot. slotOf accepts no slot outside this list.
     */
    private val LAYOUT = listOf(
        EquipmentSlot.HEAD to Material.LEATHER_HELMET,
        EquipmentSlot.CHEST to Material.LEATHER_CHESTPLATE,
        EquipmentSlot.LEGS to Material.LEATHER_LEGGINGS,
        EquipmentSlot.FEET to Material.LEATHER_BOOTS,
        EquipmentSlot.HAND to Material.WOODEN_SWORD,
        EquipmentSlot.OFF_HAND to Material.SHIELD,
    )

    /** The drop chances a click cycles through. */
    private val CHANCES = listOf(0f, 0.05f, 0.25f, 0.5f, 1f)

    /**
     * Slots missing here fall back to the enum name wherever a label is shown.
     */
    private val SLOT_LABELS = mapOf(
        EquipmentSlot.HEAD to "Head",
        EquipmentSlot.CHEST to "Chest",
        EquipmentSlot.LEGS to "Legs",
        EquipmentSlot.FEET to "Feet",
        EquipmentSlot.HAND to "Main hand",
        EquipmentSlot.OFF_HAND to "Off hand",
    )

    /**
     * page, listPage and filter are not used for drawing; they ride along in the holder so Back
     * and the mob list reopen where the player was. An unknown mobId sends the player back to the
     * list instead.
     */
    fun open(player: Player, mobId: String, page: Int = 0, listPage: Int = 0, filter: String? = null) {
        val mob = MobRegistry.get(mobId) ?: run {
            player.sendMessage(red("'$mobId' isn't a registered entity any more."))
            MobMenu.open(player, listPage, filter)
            return
        }
        val holder = EquipmentHolder(mobId, page, listPage, filter, "${mob.id} - gear")
        val inv = holder.inventory

        // ARROW is used when the configured material name does not resolve.
        val pattern = Material.getMaterial(MobIcons.BACK_MATERIAL_NAME) ?: Material.ARROW
        inv.setItem(
            BACK_SLOT,
            MobIcons.icon(
                pattern,
                Component.text("Back to ${mob.id}", NamedTextColor.YELLOW),
                listOf(Component.text("The entity's other stats", NamedTextColor.GRAY)),
                ACTION_BACK,
            ),
        )

        LAYOUT.forEachIndexed { index, (slot, placeholder) ->
            inv.setItem(SLOT_ROW + index, slotItem(mob, slot, placeholder))
            inv.setItem(CHANCE_ROW + index, chanceItem(mob, slot))
        }

        player.openInventory(inv)
    }

    /**
     * Builds the clickable gear icon for one slot, listing the worn item's material key, its
     * custom-item source if CustomItems recognises it, and its amount when above one.
     */
    private fun slotItem(mob: MobDefinition, slot: EquipmentSlot, placeholder: Material): ItemStack {
        val worn = mob.equipment?.pieces?.get(slot)
        val label = SLOT_LABELS[slot] ?: slot.name

        val lore = mutableListOf<Component>()
        if (worn == null) {
            lore += Component.text("Empty", NamedTextColor.DARK_GRAY)
                .append(Component.text(" - the entity's own gear is used", NamedTextColor.DARK_GRAY))
        } else {
            val source = CustomItems.identify(worn)
            lore += Component.text("Wearing: ", NamedTextColor.GRAY)
                .append(Component.text(worn.type.key.key, NamedTextColor.WHITE))
            if (source != null) {
                lore += Component.text("From ${source.source.displayName}: ", NamedTextColor.GRAY)
                    .append(Component.text(source.itemId, NamedTextColor.AQUA))
            }
            if (worn.amount > 1) {
                lore += Component.text("Amount: ${worn.amount}", NamedTextColor.GRAY)
            }
        }
        lore += Component.empty()
        lore += Component.text("Click an item in your inventory", NamedTextColor.YELLOW)
        lore += Component.text("to put it here. It is copied, never taken.", NamedTextColor.GRAY)
        if (worn != null) {
            lore += Component.text("Right-click - empty this slot", NamedTextColor.YELLOW)
        }

        // Show what is actually in the slot, or a placeholder for an empty one.
        val icon = worn?.clone()?.apply { amount = 1 } ?: ItemStack(placeholder)
        // The icon is a clone with amount forced to 1, so the stored stack is left as it is and
        // its count shows only in the lore.
        return MobIcons.stamp(icon, Component.text(label, NamedTextColor.AQUA), lore, ACTION_SLOT + slot.name)
    }

    private fun chanceItem(mob: MobDefinition, slot: EquipmentSlot): ItemStack {
        val worn = mob.equipment?.pieces?.get(slot)
        // A missing chance reads as 0, which percent shows as "never".
        val chance = mob.equipment?.dropChances?.get(slot) ?: 0f

        val lore = mutableListOf<Component>()
        if (worn == null) {
            lore += Component.text("Nothing in this slot yet", NamedTextColor.DARK_GRAY)
        } else {
            lore += Component.text("Drops ", NamedTextColor.GRAY)
                .append(Component.text(percent(chance), NamedTextColor.WHITE))
                .append(Component.text(" of the time", NamedTextColor.GRAY))
        }
        lore += Component.empty()
        lore += Component.text("Gear you put on a mob defaults to never", NamedTextColor.DARK_GRAY)
        lore += Component.text("dropping - it is costume, not loot.", NamedTextColor.DARK_GRAY)
        if (worn != null) {
            lore += Component.empty()
            lore += Component.text(
                "Click - next chance (" + CHANCES.joinToString { percent(it) } + ")",
                NamedTextColor.YELLOW,
            )
        }

        // Gray dye marks an empty slot; clicking it does nothing, since click returns when no
        // piece is worn.
        return MobIcons.icon(
            if (worn == null) Material.GRAY_DYE else Material.LIME_DYE,
            Component.text("${SLOT_LABELS[slot] ?: slot.name} drop chance", NamedTextColor.AQUA),
            lore,
            ACTION_CHANCE + slot.name,
        )
    }

    /**
     * Truncates to a whole percent: 0.05 gives "5%", 0.5 gives "50%", and 0 or less gives "never".
     */
    private fun percent(chance: Float): String =
        if (chance <= 0f) "never" else "${(chance * 100).toInt()}%"

    /**
     * clickedOwn is true for clicks outside the editor's own inventory; the listener cancels every
     * click before calling this, so nothing moves.
     */
    internal fun click(
        player: Player,
        holder: EquipmentHolder,
        clicked: ItemStack?,
        leftClick: Boolean,
        clickedOwn: Boolean,
    ) {
        val mob = MobRegistry.get(holder.mobId) ?: run {
            player.sendMessage(red("'${holder.mobId}' isn't a registered entity any more."))
            later(player) { player.closeInventory() }
            return
        }

        // Own-inventory clicks go to pick whatever the item is; only editor icons are looked up by
        // action.
        if (clickedOwn) {
            pick(player, holder, clicked)
            return
        }
        // Editor slots without an action tag, such as the blank ones, are ignored.
        val action = MobIcons.actionOf(clicked) ?: return

        when {
            // Reopens the mob's main editor with the same list page and filter.
            action == ACTION_BACK -> later(player) { MobEditor.open(player, holder.mobId, holder.page, holder.listPage, holder.filter) }

            action.startsWith(ACTION_SLOT) -> {
                val slot = slotOf(action.removePrefix(ACTION_SLOT)) ?: return
                // A left-click only arms the slot; the gear changes on the next inventory click.
                if (leftClick) {
                    select(player, holder, slot)
                } else {
                    // Right-click clears the slot.
                    apply(player, holder, slot, null, null)
                }
            }

            action.startsWith(ACTION_CHANCE) -> {
                val slot = slotOf(action.removePrefix(ACTION_CHANCE)) ?: return
                // Clicking the chance of an empty slot is ignored; the worn item is passed back
                // unchanged along with the new chance.
                val worn = mob.equipment?.pieces?.get(slot) ?: return
                val current = mob.equipment?.dropChances?.get(slot) ?: 0f
                // Finds the first listed chance at or above the current value and steps to the
                // next, wrapping at the end: 0 gives 0.05, 1 gives 0, and an unlisted 0.3 matches
                // 0.5 and so jumps to 1. A value above 1 matches nothing and restarts at 0.05.
                val next = CHANCES[((CHANCES.indexOfFirst { it >= current - 0.0001f }).let { if (it < 0) 1 else it + 1 }) % CHANCES.size]
                apply(player, holder, slot, worn, next)
            }
        }
    }

    /** Remembers which slot the next item click goes into, and says so. */
    private fun select(player: Player, holder: EquipmentHolder, slot: EquipmentSlot) {
        // Only the current holder keeps this; the menu is not reopened, so the selection stays
        // until pick uses it.
        holder.selected = slot
        player.sendMessage(
            Component.text("Now click the item you want on the ", NamedTextColor.YELLOW)
                .append(Component.text(SLOT_LABELS[slot]?.lowercase() ?: slot.name, NamedTextColor.WHITE))
                .append(Component.text(" - it will be copied, not taken.", NamedTextColor.YELLOW)),
        )
    }

    /**
     * Copies a clicked inventory item into the armed slot; the player's own stack is never changed
     * because a clone is stored.
     */
    private fun pick(player: Player, holder: EquipmentHolder, item: ItemStack?) {
        val slot = holder.selected
        if (slot == null) {
            player.sendMessage(Component.text("Click a gear slot above first, then the item.", NamedTextColor.GRAY))
            return
        }
        // Clicking an empty inventory slot leaves the selection and the gear as they are.
        if (item == null || item.type.isAir) return
        // Cleared before applying, so each selection places one item.
        holder.selected = null
        apply(player, holder, slot, item.clone(), null)
    }

    /**
     * A null item clears the slot and a null chance leaves the choice to setEquipment. The menu is
     * reopened whether the edit succeeded or failed, so it always shows what is stored.
     */
    private fun apply(player: Player, holder: EquipmentHolder, slot: EquipmentSlot, item: ItemStack?, chance: Float?) {
        val ops = MobRegistry.ops ?: run {
            player.sendMessage(red("Editing entities isn't available on this server build."))
            return
        }
        when (val result = ops.setEquipment(holder.mobId, slot, item, chance)) {
            is MobResult.Success -> player.sendMessage(Component.text(result.message, NamedTextColor.GREEN))
            is MobResult.Failure -> player.sendMessage(red(result.message))
        }
        later(player) { open(player, holder.mobId, holder.page, holder.listPage, holder.filter) }
    }

    /**
     * Returns null for names that are not EquipmentSlot values, since valueOf throws on those, and
     * for real slots that are not in LAYOUT.
     */
    private fun slotOf(name: String): EquipmentSlot? {
        val slot = runCatching { EquipmentSlot.valueOf(name) }.getOrNull() ?: return null
        return slot.takeIf { got -> LAYOUT.any { it.first == got } }
    }

    private fun red(text: String): TextComponent = Component.text(text, NamedTextColor.RED)

    private fun later(player: Player, block: () -> Unit) {
        // Runs the block one tick later on the player's location scheduler, so menus are not
        // closed or reopened inside the click event, and skips it if the player has left or is no
        // longer valid.
        PLUGIN.scheduler().taskLater(player.location, 1L) { if (player.isValid && player.isOnline) block() }
    }
}
