/*
 * Checks NPCs through /npc and /nme npc on a ConsoleHost. A draft such as bob is saved as
 * NPCs/bob.yml, and its placed copies such as bob-1 live under the file's placed section. A value
 * set on a copy overrides the draft for that copy only. Each test gets its own @TempDir and calls
 * boot, which records the folder so yaml can read the saved files. Some tests quit and boot again
 * on the same folder to check what survives a restart. Commands with no id act on the selected
 * copy, so the order of spawn, select and deselect decides which NPC a line changes.
 */
package kr.elrolia.model.bukkit

import java.io.File
import kr.elrolia.model.bukkit.license.LicenseLimits
import kr.elrolia.model.bukkit.npc.NpcBehaviour
import kr.elrolia.model.bukkit.npc.NpcResult
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import net.minecraft.server.level.ServerPlayer
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.craftbukkit.host.ConsoleHost
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalrotix.api.NpcsAPI

/** NPCs (J25, J26): `/npc` and `/nme npc` on the console host, the files in `NPCs/`, live bodies. */
class NpcTest {
    /**
     * lateinit fields, set by boot, since the folder only arrives as a test parameter.
     */
    private lateinit var host: ConsoleHost
    private lateinit var dir: File

    @AfterEach
    fun quit() = host.quit()

    private fun boot(d: File) {
        // Records the folder before starting so yaml and later reboots use the same place.
        dir = d
        host = ConsoleHost.start(d, true)
    }

    private fun run(vararg lines: String): List<String> = lines.flatMap { host.run(it) }
    /**
     * Runs the lines and asserts that text appears in some output line.
     */
    private fun says(text: String, vararg lines: String) = run(*lines).let { assertTrue(it.any { l -> text in l }, "'$text' in $it") }
    /**
     * Loads the draft file from disk at the moment of the call, so it sees each save the commands
     * made.
     */
    private fun yaml(draft: String) = YamlConfiguration.loadConfiguration(File(dir, "plugins/NMEntities/NPCs/$draft.yml"))

    /** Placed id -> its body in the world. */
    private fun bodies(): Map<String, Entity> = host.world().entities.mapNotNull { e -> NpcsAPI.npcId(e)?.let { it to e } }.toMap()
    /**
     * getValue throws if no body with that id is in the world.
     */
    private fun body(id: String) = bodies().getValue(id)
    /**
     * Assumes the body has a custom name.
     */
    private fun name(e: Entity) = PlainTextComponentSerializer.plainText().serialize(e.customName()!!)

    /** `/npc create bob` as a villager, then `/npc spawn bob` (bob-2 is then selected). */
    private fun bob() = run("look 3 -61 0", "/npc create bob", "/npc type villager bob", "look 0 -61 3", "/npc spawn bob")

    @Test
    fun `create and spawn place copies where the player looks, saved in NPCs and back after a restart`(@TempDir d: File) {
        boot(d)
        run("look 4 -61 0")
        // The top centre of the block looked at, offset by 0.5, 1 and 0.5, where create places the
        // first copy.
        val looked = host.player().getTargetBlockExact(32)!!.location.add(0.5, 1.0, 0.5)
        says("Created NPC 'bob', placed as 'bob-1'", "/npc create bob")
        says("'bob' is now a villager.", "/nme npc type villager bob")
        says("Placed 'bob-2', a copy of 'bob'", "/nme npc spawn bob")
        // An explicit id names the copy shop instead of the next number.
        says("Placed 'shop', a copy of 'bob'", "/npc spawn bob shop")
        assertEquals(setOf("bob-1", "bob-2", "shop"), bodies().keys)
        assertEquals(EntityType.VILLAGER, body("bob-1").type)
        assertEquals(looked.x to looked.z, body("bob-1").location.let { it.x to it.z })
        // All three copies are saved under placed in bob.yml.
        assertEquals(setOf("bob-1", "bob-2", "shop"), yaml("bob").getConfigurationSection("placed")!!.getKeys(false))
        val list = run("/nme npc list")
        assertTrue(list.any { "1 draft(s), 3 placed:" in it } && list.any { "- draft bob (villager) - 3 placed" in it }, list.toString())
        run("tp 20 -60 20", "/npc tp bob-1")
        // Teleporting to bob-1 lands on its x.
        assertEquals(looked.x, host.player().location.x)
        // With no id, tp goes to the selected copy.
        says("Teleported to NPC.", "tp 9 -60 9", "/npc tp", "tp 20 -60 -20")
        // tphere moves the selected copy, shop, to the player at 20, -20, as the restart check
        // below confirms.
        says("Moved 'shop' to you.", "/npc tphere")
        host.quit()
        // A second boot on the same folder must rebuild every copy from NPCs/.
        boot(d)
        assertEquals(setOf("bob-1", "bob-2", "shop"), bodies().keys)
        assertEquals(20.0 to -20.0, body("shop").location.let { it.x to it.z })
    }

    @Test
    fun `the free version holds 3 NPCs and records the copies it refuses`(@TempDir d: File) {
        boot(d)
        bob()
        // The third copy reaches the free limit of 3 NPCs. The next spawn and a new draft are both
        // refused.
        run("/npc spawn bob")
        says("Free version limit reached: 3 NPCs", "/npc spawn bob")
        says("Free version limit reached: 3 NPCs", "/npc create other")
        assertEquals(3, bodies().size)
        host.quit()
        // Adds a fourth placed entry straight to the file while the host is down.
        yaml("bob").apply { set("placed.extra.world", "world"); save(File(dir, "plugins/NMEntities/NPCs/bob.yml")) }
        boot(d)
        assertEquals(setOf("bob-1", "bob-2", "bob-3"), bodies().keys)
        // On boot the extra copy is not spawned, and the license report names it as draft: copy.
        assertTrue(LicenseLimits.report().any { "not loaded: bob: extra" in it }, LicenseLimits.report().toString())
    }

    @Test
    fun `type, skin, display, nametag and toggles edit the draft by id and override the selected copy`(@TempDir d: File) {
        boot(d)
        bob()
        // With no id the display name goes to the selected copy, bob-2, and bob-1 keeps the
        // draft's name.
        says("Display name of 'bob-2' set to '&aShop Bob'.", "/npc display \"&aShop Bob\"")
        assertEquals("Shop Bob" to "bob", name(body("bob-2")) to name(body("bob-1")))
        // Ids choose the scope: nametag and gravity given bob change the draft, type and skin
        // given bob-1 override that copy, and glowing with no id goes to the selected bob-2.
        run("/npc nametag false bob", "/npc type pig bob-1", "/npc skin Notch bob-1", "/npc glowing", "/npc gravity bob")
        assertFalse(body("bob-1").isCustomNameVisible || body("bob-2").isCustomNameVisible)
        assertEquals(EntityType.PIG to EntityType.VILLAGER, body("bob-1").type to body("bob-2").type)
        assertTrue(body("bob-2").isGlowing && !body("bob-1").isGlowing)
        assertFalse(body("bob-1").hasGravity())
        val file = yaml("bob")
        // The overrides are saved under the copy's own placed section.
        assertEquals(listOf("pig", "Notch"), listOf(file.getString("placed.bob-1.type"), file.getString("placed.bob-1.skin")))
        says("[overrides: type,skin]", "/npc list")
        // Back to the draft's value: the override goes.
        run("/npc glowing")
        assertNull(yaml("bob").get("placed.bob-2.glowing"))
        run("/npc look bob", "/npc follow true bob")
        // The draft's file holds look and follow.
        assertEquals(true to true, yaml("bob").let { it.getBoolean("look") to it.getBoolean("follow") })
        says("'nosuch' is neither an entity type nor a loaded model.", "/npc type nosuch")
        says("'a-b' is not a player name", "/npc skin a-b")
    }

    @Test
    fun `rename moves the file or the placed id, remove takes a copy or the whole draft`(@TempDir d: File) {
        boot(d)
        bob()
        // With no id, rename renames the selected copy. Given a draft id, it renames the draft and
        // its file.
        says("Renamed placed NPC 'bob-2' to 'seller'.", "/npc rename seller")
        says("Selected placed NPC 'seller' (a copy of draft 'bob').", "/npc id")
        says("Renamed NPC 'bob' to 'shop' (NPCs/shop.yml).", "/npc rename shop bob")
        assertFalse(File(dir, "plugins/NMEntities/NPCs/bob.yml").exists())
        assertEquals(setOf("bob-1", "seller"), yaml("shop").getConfigurationSection("placed")!!.getKeys(false))
        // A copy can't take an id that a draft already uses.
        says("The NPC id 'shop' is taken.", "/npc rename shop bob-1")
        says("Removed placed NPC 'seller'.", "/npc remove")
        says("Console must pass an NPC id", "console npc remove")
        // Removing the draft also removes its remaining copy, bob-1, and deletes shop.yml.
        says("Removed NPC 'shop' and its 1 placed copies.", "console nme npc remove shop")
        assertTrue(bodies().isEmpty())
        assertFalse(File(dir, "plugins/NMEntities/NPCs/shop.yml").exists())
    }

    @Test
    fun `an explicit id wins over the selection, the console needs one, select picks the NPC right-clicked`(@TempDir d: File) {
        boot(d)
        bob()
        says("Deselected 'bob-2'.", "/npc deselect")
        says("You have no NPC selected", "/npc id")
        says("Select an NPC first (/npc select) or pass its id.", "/npc glowing")
        // select waits for the next right-click on an NPC.
        says("Right-click an NPC to select it.", "/npc select")
        says("Selected NPC 'bob-1'.", "interact ${body("bob-1").entityId}")
        says("Selected placed NPC 'bob-1' (a copy of draft 'bob').", "/npc id")
        // An explicit id wins over the current selection of bob-1.
        run("/npc glowing bob-2")
        assertTrue(body("bob-2").isGlowing && !body("bob-1").isGlowing)
        says("Select an NPC first", "console npc glowing")
        says("Glowing on for 'bob-1'.", "console npc glowing bob-1")
        says("No NPC 'nobody'", "/npc glowing nobody")
        // positioning applies only to placed copies, so a draft id is refused.
        says("'bob' is not a placed NPC", "/npc positioning dynamic bob")
        says("Select a placed NPC first", "console npc positioning dynamic")
    }

    @Test
    fun `editor mode swaps the inventory for tools, creates an NPC on a right-clicked block and gives it back`(@TempDir d: File) {
        boot(d)
        bob()
        // Deselects and holds a sword so the editor's inventory swap can be seen.
        run("/npc deselect", "hold diamond_sword")
        says("Editor on", "/npc editor")
        val inv = run("inv")
        assertTrue(inv.any { "STICK x1 \"Select\"" in it } && inv.none { "DIAMOND_SWORD" in it }, inv.toString())
        // In editor mode, right-clicking a block creates a new draft npc-1 with its first copy
        // npc-1-1.
        says("Created NPC 'npc-1', placed as 'npc-1-1'", "interact 5 -61 5")
        // The glowstone dust tool turns glowing on for the clicked NPC and selects it.
        says("Glowing on for 'bob-1'.", "hold glowstone_dust", "interact ${body("bob-1").entityId}")
        says("Selected placed NPC 'bob-1'", "/npc id")
        says("Editor off - your inventory is back.", "/npc editor")
        // Skips the first output line. The one item line left shows the sword is back.
        assertTrue(run("inv").drop(1).single().endsWith(": DIAMOND_SWORD x1"))
    }

    @Test
    fun `right-click starts the dialog and runs the effects, none and removeeffect clear them, killall spares NPCs`(@TempDir d: File) {
        // The dialog id is file.key, shop.greet, and its say line fills in the player's name.
        File(d, "plugins/NMEntities/Dialogs").apply { mkdirs() }.resolve("shop.yml").writeText("greet:\n  start: hi\n  nodes:\n    hi: {say: 'Welcome, <player.name>!'}\n")
        // Effects are named the same way, npc.thanks, from Effects/npc.yml.
        File(d, "plugins/NMEntities/Effects").apply { mkdirs() }.resolve("npc.yml").writeText("thanks: ['message{m=Thanks for visiting} @trigger']\n")
        boot(d)
        bob()
        says("No dialog 'nope' in Dialogs/.", "/npc dialog nope")
        says("No effect 'nope'.", "/npc addeffect nope")
        run("/npc dialog shop.greet bob", "/npc addeffect npc.thanks")
        // The extra tick lets the added effect run after the click.
        val click = run("interact ${body("bob-2").entityId}", "tick")
        assertTrue(click.any { "Welcome, Steve!" in it } && click.any { "Thanks for visiting" in it }, click.toString())
        says("Dialog of 'bob' cleared.", "/npc dialog none bob")
        says("'bob' no longer runs 'npc.thanks'.", "/npc removeeffect npc.thanks")
        // With the dialog set to none and the effect removed, a click produces neither message.
        assertTrue(run("interact ${body("bob-2").entityId}", "tick").none { "Welcome" in it || "Thanks" in it })
        run("/nme killall")
        // Both of bob's copies survive killall.
        assertEquals(2, bodies().size)
    }

    @Test
    fun `behaviours wander and chase within the radius, look and follow the player, static returns home`(@TempDir d: File) {
        boot(d)
        bob()
        val home1 = body("bob-1").location
        val home2 = body("bob-2").location
        // wandering with radius 3 is set on bob-1 by id, and chaser with radius 5 goes to the
        // selected bob-2.
        says("'bob-1' behaviour: wandering within 3.0 blocks.", "/npc behaviour wandering 3 bob-1")
        says("behaviour: chaser within 5.0 blocks.", "/npc behaviour chaser 5")
        val ops = NpcsAPI.ops()!!
        // The ops API refuses a radius of 100.
        assertTrue(ops.setBehaviour("bob-1", NpcBehaviour.WANDERING, 100.0) is NpcResult.Failure)
        // Steve stands 4 blocks from bob-2: it comes to him, and goes home once he is gone.
        run("tp ${home2.x + 4} -60 ${home2.z}", "tick 40")
        // Within 1.6 blocks counts as having reached the player.
        assertTrue(body("bob-2").location.distance(host.player().location) <= 1.6)
        // A long walk: bob-1 keeps drawing new spots inside its radius, the last 600 ticks too.
        val spots = List(30) { run("tick 50"); body("bob-1").location }
        val far = spots.maxOf { it.distance(home1) }
        assertTrue(far > 0.2 && far <= 3.0, "wandered $far")
        assertTrue(spots.takeLast(12).distinct().size > 1, "still wandering: $spots")
        run("tp 100 -60 100", "tick 60")
        // With Steve far away the chaser ends within 0.2 blocks of home.
        assertTrue(body("bob-2").location.distance(home2) < 0.2)
        // Look turns the NPC to the player (east: yaw 270); follow walks to him.
        run("/npc behaviour none", "/npc look bob-2", "tp ${home2.x + 5} -60 ${home2.z}", "tick")
        assertEquals(270f, body("bob-2").location.yaw)
        run("/npc follow true bob-2", "tick 40")
        assertTrue(body("bob-2").location.x > home2.x + 2)
        // Pushed away, a static NPC goes home; a dynamic one stays.
        run("/npc follow false bob-2")
        body("bob-2").teleport(home2.clone().add(0.0, 0.0, 3.0))
        run("tick")
        // A static copy is back on its home z after one tick.
        assertEquals(home2.z, body("bob-2").location.z)
        run("/npc positioning dynamic bob-2")
        body("bob-2").teleport(home2.clone().add(0.0, 0.0, 3.0))
        run("tick 5")
        // A dynamic copy stays where it was pushed, 3 blocks along z.
        assertEquals(home2.z + 3, body("bob-2").location.z)
    }

    @Test
    fun `a player NPC is a fake player of the server's version, spawned, turned and despawned with it`(@TempDir d: File) {
        // Each version gets its own folder and sets paper.minecraft. The finally block clears the
        // property and quits even when an assertion fails.
        for (version in listOf("1.21.4", "1.21.10")) {
            System.setProperty("paper.minecraft", version)
            try {
                boot(File(d, version))
                run("tp 0 -60 0", "look 4 -61 0", "/npc create bob")
                // Finds the fake player among the server's NMS entities by its profile name.
                fun fake() = host.world().handle.entities.filterIsInstance<ServerPlayer>().singleOrNull { it.gameProfile.name == "bob" }
                val x = fake()!!.x
                run("tp ${x + 5} -60 ${fake()!!.z}", "/npc look", "tick")
                assertEquals(270f, fake()!!.yRot, version)
                run("tp 10 -60 10", "/npc tphere", "tick")
                // tphere moves the fake player to the player's x of 10.
                assertEquals(10.0, fake()!!.x, version)
                // No nametag: a player shows its profile name, so the fake carries none.
                run("/npc nametag false")
                assertEquals(listOf(""), host.world().handle.entities.filterIsInstance<ServerPlayer>().map { it.gameProfile.name }, version)
                run("/npc nametag true")
                run("/npc remove bob")
                // Removing the draft also removes the fake player.
                assertNull(fake(), version)
            } finally {
                System.clearProperty("paper.minecraft")
                host.quit()
            }
        }
    }
}
