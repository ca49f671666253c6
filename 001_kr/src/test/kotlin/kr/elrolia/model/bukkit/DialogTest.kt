/*
 * Covers dialogs loaded from a Dialogs folder: one YAML file holds a working dialog and a broken
 * one, and the host is started on it. Dialogs are then driven either by interacting with an NPC or
 * by calling DialogsAPI directly. Choices are clicked by reading the number the host printed on a
 * clickable chat line and sending "chat N". Delays and time of day are advanced with host
 * commands. Each test receives its own TempDir as a parameter, and the after-each hook quits the
 * host that boot stored.
 */
package kr.elrolia.model.bukkit

import org.bukkit.Location
import org.bukkit.craftbukkit.host.ConsoleHost
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalrotix.api.DialogsAPI
import java.io.File

/** Dialogs from `Dialogs/` played through [DialogsAPI] on the console host (J27, J28). */
class DialogTest {

    /**
     * greeting lists night before day. Night needs isnight, so by day the day node plays. The
     * hurt-only choice is hidden from a healthy player, Secret points at a node that doesn't
     * exist, and more waits 40 ticks before later. Both nodes of broken carry loader errors.
     */
    private val yaml = """
        |greeting:
        |  start: [night, day]
        |  nodes:
        |    night: {conditions: isnight, say: 'It is late, <player.name>.'}
        |    day:
        |      say: ['Hello <player.name>!']
        |      effects: ['message{m=You feel welcome}']
        |      choices:
        |      - {text: Tell me more, next: more}
        |      - {text: Only when hurt, next: more, conditions: 'health < 5'}
        |      - {text: Secret, next: nowhere}
        |    more: {say: 'Wait...', next: later, delay: 40}
        |    later: {say: Here it is.}
        |broken:
        |  start: missing
        |  nodes:
        |    a: {say: Hi, conditions: 'health <'}
        |""".trimMargin()

    private lateinit var host: ConsoleHost

    @AfterEach
    fun quit() = host.quit()

    private fun boot(dir: File) {
        // Dialog ids take the file name as prefix, so this file yields test.greeting and
        // test.broken.
        File(dir, "plugins/NMEntities/Dialogs").apply { mkdirs() }.resolve("test.yml").writeText(yaml)
        host = ConsoleHost.start(dir, true)
    }

    private fun npc(x: Double): Entity =
        host.world().spawnEntity(host.world().spawnLocation.add(x, 0.0, 0.0), EntityType.VILLAGER)

    /** Starts test.greeting for Steve with [npc] as "Bob"; returns what was printed meanwhile. */
    private fun start(npc: Entity?): List<String> {
        // Output size is noted before starting, so only lines printed by this start are returned.
        val from = host.output().size
        assertTrue(DialogsAPI.start(host.player(), "test.greeting", npc, "Bob"))
        host.run("tick")
        return host.output().drop(from)
    }

    /** Clicks the latest clickable line showing [text]. */
    private fun click(text: String): List<String> {
        // The latest matching line wins, so after a restart the older copy of the same choice
        // isn't used. The number is the text between " chat " and the next colon; for example "...
        // Steve chat 7: 1 ❯ Tell me more" gives 7.
        val n = host.output().last { "Steve chat " in it && it.endsWith(text) }.substringAfter(" chat ").substringBefore(':')
        return host.run("chat $n")
    }

    @Test
    fun `J27 the first passing start node plays with effect and choices, a choice leads on, next follows its delay`(@TempDir dir: File) {
        boot(dir)
        host.run("/npc create bob")
        assertTrue(host.run("/npc dialog test.greeting bob").any { "starts dialog 'test.greeting'" in it })
        // The id is the second space-separated token of the entities line for the NPC tagged bob.
        val bob = host.run("entities").first { "nmentities_npc=bob" in it }.split(' ')[1]
        val day = host.run("interact $bob")
        assertTrue("[Steve] [bob] Hello Steve!" in day, day.toString())
        assertTrue("[Steve] You feel welcome" in day, day.toString())
        // Numbers count only shown choices: Secret is 2 because the hurt-only choice is hidden.
        assertTrue(day.any { it.endsWith("1 ❯ Tell me more") } && day.any { it.endsWith("2 ❯ Secret") }, day.toString())
        assertTrue(day.none { "Only when hurt" in it }, day.toString())
        val more = click("Tell me more")
        assertTrue("[Steve] You ❯ Tell me more" in more && "[Steve] [bob] Wait..." in more, more.toString())
        // The 40-tick delay: 30 ticks isn't enough, and 15 more (45 in all) is.
        assertTrue(host.run("tick 30").none { "Here it is." in it })
        assertTrue("[Steve] [bob] Here it is." in host.run("tick 15"))
        assertFalse(DialogsAPI.isInDialog(host.player()), "a node with no next ends the dialog")
        // At this time isnight passes, so the first start node now wins.
        host.run("time 14000")
        assertTrue("[Steve] [bob] It is late, Steve." in host.run("interact $bob"))
    }

    @Test
    fun `J28 DialogsAPI reads the registry, starts and ends a dialog`(@TempDir dir: File) {
        boot(dir)
        assertEquals(setOf("test.greeting"), DialogsAPI.ids())
        // Start nodes keep their YAML order.
        assertEquals(listOf("night", "day"), DialogsAPI.get("test.greeting")!!.start)
        assertFalse(DialogsAPI.start(host.player(), "test.nothing"))
        // Without an NPC, the speaker label is the dialog id.
        val noNpc = host.output().size.let { from -> DialogsAPI.start(host.player(), "test.greeting"); host.output().drop(from) }
        assertTrue("[Steve] [test.greeting] Hello Steve!" in noNpc, noNpc.toString())
        assertTrue(DialogsAPI.isInDialog(host.player()))
        DialogsAPI.end(host.player())
        assertFalse(DialogsAPI.isInDialog(host.player()))
    }

    @Test
    fun `a new start or end makes old choices do nothing`(@TempDir dir: File) {
        boot(dir)
        val bob = npc(3.0)
        start(bob)
        // The old choice number is captured before the dialog restarts.
        val old = host.output().last { it.endsWith("Tell me more") }.substringAfter(" chat ").substringBefore(':')
        start(bob)
        assertTrue(host.run("chat $old").none { "You ❯" in it }, "a click from before the new start")
        DialogsAPI.end(host.player())
        // The latest Tell me more line still belongs to the ended dialog, so clicking it must
        // answer nothing.
        assertTrue(click("Tell me more").none { "You ❯" in it || "Wait..." in it }, "a click after end")
    }

    @Test
    fun `a choice is answered only within eight blocks of the NPC, a missing node ends the dialog`(@TempDir dir: File) {
        boot(dir)
        val bob = npc(0.0)
        val at = bob.location
        start(bob)
        // 8 blocks along x must still answer and 9 must not, so the limit includes exactly 8.
        host.run("tp ${at.x + 8} ${at.y} ${at.z}")
        // Secret leads to the missing node, which ends the dialog.
        assertTrue("[Steve] You ❯ Secret" in click("Secret"), "8 blocks away still answers")
        assertFalse(DialogsAPI.isInDialog(host.player()), "a choice to a missing node ends the dialog")
        start(bob)
        host.run("tp ${at.x + 9} ${at.y} ${at.z}")
        val far = click("Tell me more")
        assertTrue("[Steve] You are too far away to keep talking." in far && far.none { "Wait..." in it }, far.toString())
        assertFalse(DialogsAPI.isInDialog(host.player()))
    }

    @Test
    fun `the loader reports bad dialogs in debug and reloads Dialogs`(@TempDir dir: File) {
        boot(dir)
        val debug = host.run("/nme debug Dialogs").joinToString("\n")
        assertTrue("Dialogs: Loaded 1 dialog(s) from Dialogs/." in debug, debug)
        // The choice count includes the hidden one, so Secret is reported as choice 3.
        assertTrue("test.yml -> dialog 'test.greeting' -> node 'day' -> choice 3" in debug && "'nowhere' is no node of this dialog" in debug, debug)
        assertTrue("condition 'health <' can't be read" in debug && "dialog 'test.broken' -> start" in debug, debug)
        // shop only has an unknown attribute and still loads, while bad is a list rather than a
        // dialog section.
        File(dir, "plugins/NMEntities/Dialogs/more.yml").writeText("shop: {start: a, nodes: {a: {say: Hi, nonsense: 1}}}\nbad: [1, 2]\n")
        // The flow mapping is never closed, so the file fails as YAML and is reported with a line.
        File(dir, "plugins/NMEntities/Dialogs/yaml.yml").writeText("a:\n  start: b\n  nodes: {b: {say: Why? }\n")
        host.run("/nme reload")
        // Only the two valid dialogs register; broken, bad and the unreadable file add no ids.
        assertEquals(setOf("test.greeting", "more.shop"), DialogsAPI.ids())
        val again = host.run("/nme debug Dialogs").joinToString("\n")
        assertTrue("unknown attribute 'nonsense'" in again && "dialog 'more.bad'" in again && "has no 'nodes' section" in again, again)
        assertTrue("yaml.yml -> line " in again && "could not be read as YAML" in again, again)
    }
}
