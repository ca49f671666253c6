/*
 * Drives the inventory menus by typed clicks, anvil input and inv dumps on a host booted with
 * MobTest's farm.yml mobs, piglet and boar. boot stores the host and returns the output of any
 * lines it is given. The tests check that output with MobTest.has, which passes when each expected
 * substring appears in some line. Menu edits are checked in two places: in MobRegistry and in the
 * saved farm.yml, read back through farm. After each test the registry's contributed mobs are
 * emptied before the host quits.
 */
package kr.elrolia.model.bukkit

import kr.elrolia.model.bukkit.MobTest.Companion.has
import kr.elrolia.model.bukkit.mob.MobDefinition
import kr.elrolia.model.bukkit.mob.MobRegistry
import org.bukkit.Material
import org.bukkit.craftbukkit.host.ConsoleHost
import org.bukkit.entity.EntityType
import org.bukkit.inventory.EquipmentSlot
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalrotix.api.MobsAPI
import java.io.File

/**
 * Runs each line in order and joins their outputs into one list.
 */
private fun ConsoleHost.lines(vararg lines: String) = lines.flatMap { run(it) }

/** Menus (J14-J16): the mob grid, the field editor, the equipment screen, eggs; on MobTest's farm.yml. */
class MenuTest {
    @TempDir
    lateinit var dir: File
    private lateinit var host: ConsoleHost
    /**
     * A getter, so every read sees what the editor last wrote to disk.
     */
    private val farm get() = File(dir, "plugins/NMEntities/Mobs/farm.yml").readText()

    @AfterEach
    fun stop() {
        // Empties the mobs a test added through contribute, such as J14's 50 cows, so they don't
        // appear in later grids.
        MobRegistry.contribute(emptyMap())
        host.quit()
    }

    /**
     * Boots through MobTest.boot so both test classes share the same farm.yml setup.
     */
    private fun boot(vararg lines: String) = MobTest.boot(dir).also { host = it }.lines(*lines)

    @Test
    fun `J14 the grid pages 45 eggs, searches through the anvil and clears the filter`() {
        boot()
        // 50 contributed cows plus farm.yml's 2 mobs make 52 entries. Slots 0 to 44 hold the first
        // 45 and slot 53 turns the page.
        MobRegistry.contribute((1..50).associate { "cow$it" to MobDefinition("cow$it", EntityType.COW) })
        has(host.lines("/nme gui", "inv"), "0: EGG x1 \"cow1\"", "44: EGG x1 \"cow45\"", "53: ARROW x1 \"Next page (2/2)\"")
        // Page 2 holds the remaining 52 - 45 = 7 entries in slots 0 to 6.
        has(host.lines("click 53", "inv"), "0: EGG x1 \"cow46\"", "6: EGG x1 \"Boar\" | pig + boar", "52: ARROW x1 \"Previous page (1/2)\"")
        // Slot 46 opens an anvil search. The uppercase BOA still finds Boar, and the title and
        // info line show the filter.
        has(host.lines("click 46", "anvil BOA", "inv"), "CHEST \"Entities - 'BOA'\"", "0: EGG x1 \"Boar\"", "Showing 'BOA' (1 match)", "47: BARRIER x1 \"Clear filter\"")
        // Slot 47 drops the filter, and the count goes back to all 52.
        has(host.lines("click 47", "inv"), "CHEST \"Entities\"", "Showing all 52 entities")
    }

    @Test
    fun `J14 right-click on an egg gives one, left-click opens the editor`() {
        // Without contributed mobs slot 0 is Piglet. A right-click puts an egg in the player's
        // inventory instead of opening anything.
        has(boot("/nme gui", "click 0 right", "inv"), "81: EGG x1 \"Piglet\" | pig (no model) | Throw it - the mob spawns where it lands")
        has(host.lines("click 1", "inv"), "CHEST \"boar\"", "13: EGG x1 \"Boar\"")
    }

    @Test
    fun `J14 New entity refuses an empty, bad or taken id and creates the mob file`() {
        // Slot 45 is New entity. Each anvil line that follows is a separate attempt at an id.
        boot("/nme gui", "click 45")
        // An empty id leaves the anvil open and shows the reason in its output slot 2.
        has(host.lines("anvil", "inv"), "2: BARRIER x1 \"Type an id for the entity\"")
        has(host.lines("anvil bad id!", "inv"), "'bad id!' has characters an id can't use")
        has(host.lines("anvil boar", "inv"), "'boar' is already taken")
        has(host.lines("anvil wolfy", "inv"), "Created entity 'wolfy' in Mobs/wolfy.yml.", "CHEST \"wolfy\"")
        // The new file holds only the default base, pig.
        assertEquals("wolfy:\n  base: pig\n", File(dir, "plugins/NMEntities/Mobs/wolfy.yml").readText())
        assertEquals(EntityType.PIG, MobRegistry["wolfy"]!!.base)
    }

    @Test
    fun `J15 the editor shows values, flips toggles, takes and refuses typed values, resets`() {
        // Health shows its set value; movement speed is unset and names its fallback.
        has(boot("/nme gui", "click 1", "inv"), "30: GOLDEN_APPLE x1 \"Health\" | Set to: 20", "33: SUGAR x1 \"Movement speed\" | Not set - default: the entity's own speed")
        has(host.run("click 35"), "Glowing of 'boar' set to true.")
        // A non-number is refused, with the allowed range from 1.0 to 1024.0 shown in the anvil.
        has(host.lines("click 30", "anvil lots", "inv"), "2: BARRIER x1 \"Health must be a number from 1.0 to 1024.0.\"")
        has(host.run("anvil 40"), "Health of 'boar' set to 40.")
        // A right-click resets a field to its default. The base field refuses this.
        has(host.run("click 32 right"), "Armor of 'boar' is back to the default.")
        has(host.run("click 28 right"), "Base entity can't be cleared - every mob needs one.")
        assertEquals(listOf(true, 40.0, null), MobRegistry["boar"]!!.let { listOf(it.glowing, it.health, it.armor) })
        // Checks the saved farm.yml too: glowing and health are written, and armor is removed
        // entirely.
        assertTrue("glowing: true" in farm && "health: 40.0" in farm && "armor" !in farm && "base: pig" in farm, farm)
    }

    @Test
    fun `J15 the equipment screen copies a picked item, cycles its drop chance and clears the slot`() {
        // Slots 8 and then 34 lead from boar's editor to the equipment screen, the same path
        // MobTest's J29 uses.
        boot("hold diamond_sword", "/nme gui", "click 1", "click 8", "click 34")
        // Clicking a slot arms a pick, and the next click on an inventory item copies that item
        // into the hand slot.
        has(host.lines("click 14", "click 81"), "Now click the item you want on the main hand", "Put diamond_sword in the hand slot of 'boar'.")
        // Each click on the drop-chance button moves to the next step: first 5%, then 25%.
        has(host.lines("click 23", "click 23"), "now drops 5% of the time.", "The hand of 'boar' now drops 25% of the time.")
        // The player's own sword is still held, so the pick copied it without taking it.
        assertEquals(Material.DIAMOND_SWORD, host.player().inventory.itemInMainHand.type)
        assertTrue("item: diamond_sword" in farm && "drop-chance: 0.25" in farm, farm)
        // A right-click on the slot clears that piece of equipment.
        has(host.run("click 14 right"), "Emptied the hand slot of 'boar'.")
        assertNull(MobRegistry["boar"]!!.equipment!!.pieces[EquipmentSlot.HAND])
    }

    @Test
    fun `J16 a thrown egg spawns the youngest stage of its growth chain where it lands`() {
        // The right-click gives a boar egg. Boar's child is piglet, so the throw spawns a piglet.
        boot("/nme gui", "click 1 right", "look 0 -61 6", "throw", "tick 2")
        // Only one mob exists afterwards, a piglet at z 5.5.
        assertEquals(listOf("piglet" to 5.5), host.world().entities.mapNotNull { e -> MobsAPI.mobId(e)?.let { it to e.location.z } })
    }
}
