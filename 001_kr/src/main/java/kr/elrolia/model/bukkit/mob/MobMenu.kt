package kr.elrolia.model.bukkit.mob

import com.destroystokyo.paper.event.player.PlayerLaunchProjectileEvent
import kr.elrolia.model.bukkit.util.PLUGIN
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.event.player.PlayerEggThrowEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType

/**
 * The declared-entity browser: every declared entity laid out as a
 * clickable spawn egg. Left-click edits an entity, right-click hands out
 * one egg, and throwing that egg spawns the mob where it lands.
 */
object MobMenu {

    /** Slots in the menu inventory. */
    const val SIZE = 54

    private const val PAGE_SIZE = 45
    /**
     * The footer is the sixth row, slots 45 to 53, right after the PAGE_SIZE grid slots.
     */
    private const val NEW_SLOT = 45
    private const val SEARCH_SLOT = 46
    private const val CLEAR_SLOT = 47
    private const val PREV_SLOT = 52
    private const val NEXT_SLOT = 53

    private const val ACTION_PREV = "menu_prev"
    private const val ACTION_NEXT = "menu_next"
    private const val ACTION_NEW = "menu_new"
    private const val ACTION_SEARCH = "menu_search"
    private const val ACTION_CLEAR = "menu_clear"

    /** Marks an egg as "this custom entity" (value = the entity id). */
    private val EGG_KEY: NamespacedKey = NamespacedKey.fromString("nmentities_egg")!!

    private val legacy = LegacyComponentSerializer.legacyAmpersand()

    /** Renders display text as the plain string it shows as. */
    private val plain = PlainTextComponentSerializer.plainText()

    /**
     * Opens the grid. [filter] is a case-insensitive substring match on the
     * entity id and its display name; the footer's **New entity** button
     * stays available on every filtered page.
     */
    @JvmOverloads
    fun open(player: Player, page: Int = 0, filter: String? = null) {
        val matches = matching(filter)
        // Always at least one page, so an empty result still shows the footer. For example, 0
        // matches gives 1 page, 45 gives 1, and 46 gives 2.
        val pages = (matches.size - 1).coerceAtLeast(0) / PAGE_SIZE + 1
        // Clamps a stale page number, such as one from a wider filter, to the last page that
        // exists.
        val current = page.coerceIn(0, pages - 1)
        val holder = MobMenuHolder(current, filter)
        val inventory = holder.inventory

        // Eggs fill slots 0 to 44 only, so they never overlap the footer buttons.
        matches.drop(current * PAGE_SIZE).take(PAGE_SIZE)
            .forEachIndexed { index, mob -> inventory.setItem(index, eggOf(mob, menu = true)) }

        // Labels are 1-based while current is 0-based. On the second page of 3, the arrows read
        // "Previous page (1/3)" and "Next page (3/3)".
        if (current > 0) inventory.setItem(
            PREV_SLOT, button(Material.ARROW, ACTION_PREV, "Previous page ($current/$pages)"),
        )
        if (current < pages - 1) inventory.setItem(
            NEXT_SLOT, button(Material.ARROW, ACTION_NEXT, "Next page (${current + 2}/$pages)"),
        )
        inventory.setItem(NEW_SLOT, MobIcons.icon(
            Material.NETHER_STAR,
            Component.text("New entity", NamedTextColor.GREEN),
            listOf(
                Component.text("Declares an entity and opens its editor.", NamedTextColor.GRAY),
                Component.text("It starts as a plain pig - pick its base", NamedTextColor.GRAY),
                Component.text("and model in the editor.", NamedTextColor.GRAY),
            ),
            ACTION_NEW,
            customModelData = MenuIcons.modelDataOf("createnew"),
        ))
        val summary = when (filter) {
            null -> "Showing all ${matches.size} entities"
            else -> "Showing '$filter' (${matches.size} match)"
        }
        inventory.setItem(SEARCH_SLOT, MobIcons.icon(
            Material.NAME_TAG,
            Component.text("Search", NamedTextColor.YELLOW),
            listOf(
                Component.text(summary, NamedTextColor.GRAY),
                Component.text("Click to type a name to filter by.", NamedTextColor.GRAY),
            ),
            ACTION_SEARCH,
            glint = filter != null,
            customModelData = MenuIcons.modelDataOf("search"),
        ))
        // The clear button appears only while a filter is set.
        if (filter != null) inventory.setItem(CLEAR_SLOT, MobIcons.icon(
            Material.BARRIER,
            Component.text("Clear filter", NamedTextColor.RED),
            listOf(Component.text("Back to every entity.", NamedTextColor.GRAY)),
            ACTION_CLEAR,
        ))

        player.openInventory(inventory)
    }

    /** Declared entities whose id or display name contains [filter]. */
    private fun matching(filter: String?): List<MobDefinition> {
        // A blank or whitespace-only filter matches everything.
        val query = filter?.trim()?.takeIf(String::isNotEmpty)
        return when (query) {
            null -> MobRegistry.all().toList()
            else -> MobRegistry.all().filter { mob ->
                mob.id.contains(query, ignoreCase = true) ||
                    mob.display?.let { plain.serialize(legacy.deserialize(it)) }
                        ?.contains(query, ignoreCase = true) == true
            }
        }
    }

    /** Puts one egg for [mob] in the player's inventory, dropping any overflow. */
    fun give(player: Player, mob: MobDefinition) {
        // addItem returns the stacks that did not fit, and those are dropped at the player's feet.
        player.inventory.addItem(eggOf(mob)).values.forEach {
            player.world.dropItemNaturally(player.location, it)
        }
    }

    /**
     * A fresh egg for one entity, tagged in its `PersistentDataContainer`
     * with the entity id.
     *
     * [menu] swaps the spawn instructions in the lore for the click hints,
     * so the same item doubles as the grid icon.
     */
    fun eggOf(mob: MobDefinition, menu: Boolean = false): ItemStack =
        ItemStack(Material.EGG).apply {
            editMeta { meta ->
                meta.displayName(MobIcons.noItalic(
                    mob.display?.let(legacy::deserialize)
                        ?: Component.text(mob.id, NamedTextColor.AQUA),
                ))
                val lore = mutableListOf<Component>()
                lore += Component.text(
                    buildString {
                        append(mob.base.name.lowercase())
                        mob.model?.let { append(" + $it") } ?: append(" (no model)")
                    },
                    NamedTextColor.DARK_GRAY,
                )
                if (menu) {
                    lore += Component.empty()
                    lore += Component.text("Left-click - edit this entity", NamedTextColor.YELLOW)
                    lore += Component.text("Right-click - get one egg", NamedTextColor.YELLOW)
                } else {
                    lore += Component.text(
                        "Throw it - the mob spawns where it lands",
                        NamedTextColor.YELLOW,
                    )
                    // A mob with a growth chain hatches as its youngest stage.
                    val youngest = MobRegistry.youngestOf(mob.id)
                    // The hint is skipped when the mob is already its own youngest stage.
                    if (youngest != null && youngest.id != mob.id) lore += Component.text(
                        "Hatches as ${youngest.id}, which grows up",
                        NamedTextColor.GRAY,
                    )
                }
                meta.lore(lore.map(MobIcons::noItalic))
                // The glint marks the egg as a custom item.
                meta.setEnchantmentGlintOverride(true)
                meta.setCustomModelData(MobIcons.MODEL_DATA)
                // The same key tags both egg items and thrown projectiles, so both mobOf overloads
                // read one id.
                meta.persistentDataContainer.set(EGG_KEY, PersistentDataType.STRING, mob.id)
            }
        }

    /** The mob this entity is tagged with, or null when it is not one of ours. */
    fun mobOf(entity: Entity): MobDefinition? =
        entity.persistentDataContainer.get(EGG_KEY, PersistentDataType.STRING)?.let(MobRegistry::get)

    /** The mob this item spawns, or null when it is not one of ours. */
    fun mobOf(item: ItemStack?): MobDefinition? =
        item?.itemMeta?.persistentDataContainer?.get(EGG_KEY, PersistentDataType.STRING)
            ?.let(MobRegistry::get)

    private fun button(material: Material, action: String, label: String): ItemStack =
        MobIcons.icon(material, Component.text(label, NamedTextColor.YELLOW), action = action)

    /**
     * Runs [block] one tick later, if the player is still valid and online.
     *
     * Deferring lets the triggering click finish before the inventory is
     * closed or replaced.
     */
    private fun later(player: Player, block: () -> Unit) {
        PLUGIN.scheduler().taskLater(player.location, 1, Runnable {
            // The player may log off or die during the one-tick delay.
            if (player.isValid && player.isOnline) block()
        })
    }

    private fun control(player: Player, holder: MobMenuHolder, clicked: ItemStack?): Boolean {
        when (MobIcons.actionOf(clicked)) {
            ACTION_PREV -> later(player) { open(player, holder.page - 1, holder.filter) }
            ACTION_NEXT -> later(player) { open(player, holder.page + 1, holder.filter) }
            // Page and filter are passed on so the editor can return to this same view.
            ACTION_NEW -> later(player) { MobEditor.createFlow(player, holder.page, holder.filter) }
            // Clearing the filter also resets to the first page.
            ACTION_CLEAR -> later(player) { open(player, 0) }
            ACTION_SEARCH -> later(player) {
                AnvilPrompt.open(
                    player, "Search entities",
                    initial = holder.filter.orEmpty(),
                    result = { Component.text("Search for '$it'", NamedTextColor.GREEN) },
                    onCancel = { open(it, holder.page, holder.filter) },
                    onAccept = { searcher, query -> open(searcher, 0, query) },
                )
            }
            else -> return false
        }
        // True tells the click handler that a button consumed the click.
        return true
    }

    class MenuListener : Listener {

        @EventHandler
        fun onClick(event: InventoryClickEvent) {
            // Only inventories built by MobMenuHolder are handled here.
            val holder = event.inventory.holder as? MobMenuHolder ?: return
            val fromTop = event.clickedInventory == event.inventory
            // The top inventory is read-only chrome — no put-in, no pickup, no
            // double-click drains. Shift-clicks from the player's own half are
            // cancelled too, so an item can never drift in uninvited.
            if (!fromTop && !event.isShiftClick) return
            event.isCancelled = true
            // A shift-click from below is cancelled but has no menu action.
            if (!fromTop) return
            val player = event.whoClicked as? Player ?: return

            // Footer buttons are handled first, and a handled click ends here.
            if (control(player, holder, event.currentItem)) return

            val mob = mobOf(event.currentItem) ?: return
            when {
                // Left-click edits the entity; right-click gives one egg.
                event.isLeftClick -> later(player) {
                    MobEditor.open(player, mob.id, listPage = holder.page, filter = holder.filter)
                }
                // Not deferred, since giving an egg leaves the menu open.
                event.isRightClick -> give(player, mob)
            }
        }

        @EventHandler
        fun onDrag(event: InventoryDragEvent) {
            // Raw slots below SIZE belong to the menu, so drags that stay in the player's
            // inventory are allowed.
            if (event.inventory.holder is MobMenuHolder &&
                event.rawSlots.any { it < SIZE }
            ) event.isCancelled = true
        }

        /**
         * Stamps the egg's entity id onto the launched projectile, so the
         * thrown egg still knows which mob to spawn.
         */
        @EventHandler(ignoreCancelled = true)
        fun onLaunch(event: PlayerLaunchProjectileEvent) {
            // The egg item is gone once thrown, so the projectile carries the tag that onEggThrow
            // reads back through mobOf(entity).
            val mob = mobOf(event.itemStack) ?: return
            event.projectile.persistentDataContainer
                .set(EGG_KEY, PersistentDataType.STRING, mob.id)
        }

        /**
         * Suppresses the vanilla egg's own hatching and spawns the mob at
         * the egg instead. A mob with a growth chain spawns as its
         * *youngest* stage.
         */
        @EventHandler
        fun onEggThrow(event: PlayerEggThrowEvent) {
            // Eggs with no tag, including those from cancelled launches, return here and hatch as
            // usual.
            val mob = mobOf(event.egg) ?: return
            // Turns off the vanilla hatching so only the custom mob appears.
            event.isHatching = false
            // Falls back to the mob itself when it has no growth chain.
            MobSpawner.spawn(MobRegistry.youngestOf(mob.id) ?: mob, event.egg.location)
        }
    }
}
