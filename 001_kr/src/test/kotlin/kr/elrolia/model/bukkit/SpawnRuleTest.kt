/*
 * Starts a console host over a temporary data folder seeded with a ghoul mob and three spawn
 * rules, then drives it with console commands and checks the printed lines, the tagged entities
 * and NaturalSpawnsAPI. Each test calls start(), optionally with extra files, and start() records
 * the host so that quit() can stop it afterwards. quit() also empties SpawnRuleRegistry, because
 * the plugin's rule state lives in this JVM and would otherwise leak into the next test. Spawned
 * mobs are found by their spawn rule tag in the output of "entities".
 */
package kr.elrolia.model.bukkit

import kr.elrolia.model.bukkit.mob.SpawnRuleRegistry
import org.bukkit.craftbukkit.host.ConsoleHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalrotix.api.NaturalSpawnsAPI
import java.io.File
import kotlin.math.hypot

/** Natural spawn rules (J23), `/nme spawnrule` (J24) and [NaturalSpawnsAPI] (J28), through the console host. */
class SpawnRuleTest {
    /**
     * JUnit gives each test a fresh directory, so every server sees only the files that start()
     * writes.
     */
    @TempDir
    lateinit var dir: File
    /**
     * Null until a test starts a host; the restart test reassigns it so that quit() stops the
     * running host, not the stopped one.
     */
    private var host: ConsoleHost? = null

    /** A night-only pack of 2, a zombie replacement at level 3, and a pack of 3 capped at 2 a chunk and 4 a world. */
    private val rules = """
        night: {type: spawn, mob: ghoul, pack-size: 2, conditions: [night]}
        zombies: {type: spawn, mob: ghoul, level: 3, rate: 0%, replaces: [zombie]}
        capped:
          type: spawn
          mob: ghoul
          pack-size: 3
          rate: 0
          caps: {per-chunk: 2, per-world: 4}
          effects: ['message{m="A capped ghoul rises"} @playersinradius{r=8}']
    """.trimIndent()

    /**
     * Writes the ghoul mob and the three rules, then each extra (path, text) pair, under
     * plugins/NMEntities, creating folders as needed. The files are in place before the host
     * starts, and an extra pair with a default path overwrites that file because it is written
     * later.
     */
    private fun start(vararg extra: Pair<String, String>): ConsoleHost {
        val data = File(dir, "plugins/NMEntities")
        (listOf("Mobs/ghoul.yml" to "ghoul: {base: zombie, display: Ghoul}", "Effects/spawns.yml" to rules) + extra).forEach { (path, text) ->
            File(data, path).apply { parentFile.mkdirs() }.writeText(text)
        }
        return ConsoleHost.start(dir, true).also { host = it }
    }

    @AfterEach
    fun quit() {
        // Safe call, since a test may fail before it starts a host.
        host?.quit()
        // The plugin runs in this JVM: forget the rules' states as a new server would.
        SpawnRuleRegistry.clear()
    }

    /** The entity lines tagged with [rule]. */
    private fun ConsoleHost.tagged(rule: String) = run("entities").filter { "nmentities_spawnrule=spawns.$rule" in it }

    @Test
    fun `J23 J24 rules load, list and info show them, bad values are reported with hints`() {
        // Adds three bad rules, a file of 38 effect lines, and a rule with two effect lines that
        // has to compete with them for the effect-line limit.
        val host = start("Effects/bad.yml" to """
            typo: {type: spawn, mob: ghul}
            dark: {type: spawn, mob: ghoul, conditions: [nigt]}
            odd: {type: spawn, mob: ghoul, rate: 2, pack-size: many, replaces: [zombi]}
        """.trimIndent(), "Effects/fx.yml" to "big: [${List(38) { "'message x @self'" }.joinToString()}]",
            "Effects/zz.yml" to "herd: {type: spawn, mob: ghoul, effects: ['message a @self', 'message b @self']}")
        val list = host.run("/nme spawnrule list")
        // Five is night, zombies and capped, plus odd and herd; typo and dark are dropped because
        // their mob and their condition don't resolve.
        assertTrue("[Steve] 5 spawn rule(s):" in list, list.toString())
        assertTrue(list.any { "spawns.zombies → ghoul (0 alive, rate 0%, replaces zombie)" in it }, list.toString())
        // A rate of 2 is rejected and odd falls back to 100%; its misspelt replaces entry is
        // dropped, so no "replaces" part is shown.
        assertTrue(list.any { "bad.odd → ghoul (0 alive, rate 100%)" in it }, list.toString())
        val info = host.run("/nme spawnrule info spawns.capped").joinToString("\n")
        // capped's rate 0 prints as 0%, and only its one message line counts as an effect line.
        assertTrue("pack: 3, rate: 0%" in info && "caps: 2/chunk, 4/world" in info && "runs 1 effect line(s)" in info, info)
        val debug = host.run("/nme debug SpawnRules").joinToString("\n")
        for (text in listOf("'ghul' isn't a mob in Mobs/", "did you mean 'ghoul'?", "unknown spawn condition 'nigt'", "did you mean 'night'?",
                "'2' isn't a valid rate", "'many' isn't a pack size", "'zombi' isn't a creature type", "did you mean 'zombie'?")) {
            assertTrue(text in debug, "$text in\n$debug")
        }
        // 38 effect lines and capped's 1 leave herd room for 1 of its 2.
        val reload = host.run("/nme reload").joinToString("\n")
        // Mobs use 0 lines because the ghoul file declares no effects.
        assertTrue("Free version limit reached: 40 effect lines (0 used by mobs, 38 by effects). 1 not loaded" in reload, reload)
        assertTrue("not loaded: zz.herd: effect line 2" in reload, reload)
    }

    @Test
    fun `J24 test says why each rule would or would not spawn here, day and night`() {
        val host = start()
        val day = host.run("/nme spawnrule test")
        assertTrue(day.any { "spawns.night: no - condition 'night' fails here" in it }, day.toString())
        // capped asks for a pack of 3, but its per-chunk cap of 2 leaves room for only 2.
        assertTrue(day.any { "spawns.capped: yes - a pack of 3 ghoul, 0% per try (caps leave room for 2)" in it }, day.toString())
        // Time 18000 is deep night, so the night condition now holds.
        host.run("time 18000")
        assertTrue(host.run("/nme spawnrule test spawns.night").any { "spawns.night: yes - a pack of 2 ghoul, 100% per try" in it })
    }

    @Test
    fun `J24 trigger spawns a tagged pack where the player stands, within conditions`() {
        val host = start()
        // Trigger checks conditions the same way test does, and by day it refuses with the failing
        // condition.
        val out = host.run("/nme spawnrule trigger spawns.night")
        assertTrue(out.any { "'spawns.night' can't spawn here: condition 'night' fails here." in it }, out.toString())
        host.run("time 18000")
        assertTrue("[Steve] Spawned a pack of 2 ghoul for 'spawns.night'." in host.run("/nme spawnrule trigger spawns.night"))
        val mobs = host.tagged("night")
        assertEquals(2, mobs.size, mobs.toString())
        // The ghoul is based on zombie; both pack members stand on the player's spot, 0.5 -60 0.5.
        assertTrue(mobs.all { "ZOMBIE \"Ghoul\" world 0.50 -60.00 0.50" in it && "nmentities_mob=ghoul" in it }, mobs.toString())
        // The list counts the rule's live mobs, so it now shows 2 alive.
        assertTrue(host.run("/nme spawnrule list").any { "spawns.night → ghoul (2 alive" in it })
    }

    @Test
    fun `J24 disable and enable by id or all are remembered across restarts`() {
        var host = start()
        assertTrue(host.run("/nme spawnrule disable all").any { "3 spawn rules are now off." in it })
        host.quit()
        // Emptying the registry imitates a fresh JVM, so the "off" state seen after the restart
        // must come from the data folder.
        SpawnRuleRegistry.clear()
        // Also stored in the field so that quit() stops this second host.
        host = ConsoleHost.start(dir, true).also { this.host = it }
        assertTrue(host.run("/nme spawnrule list").any { "spawns.night → ghoul (off, rate 100%)" in it })
        assertTrue(host.run("/nme spawnrule enable spawns.night").any { "Spawn rule 'spawns.night' is now on." in it })
        // Enabling one rule leaves the others off after "disable all".
        assertTrue(NaturalSpawnsAPI.isEnabled("spawns.night") && !NaturalSpawnsAPI.isEnabled("spawns.capped"))
        assertTrue(host.run("/nme spawnrule test spawns.capped").any { "spawns.capped: no - it is switched off" in it })
        assertTrue(host.run("/nme spawnrule disable nothing").any { "Unknown spawn rule 'nothing'." in it })
    }

    @Test
    fun `J24 reset forgets the rule's mobs, and with kill removes them`() {
        val host = start()
        // The pack of 3 is cut to 2 by the per-chunk cap.
        host.run("/nme spawnrule trigger spawns.capped")
        assertTrue(host.run("/nme spawnrule reset spawns.capped").any { "Reset 'spawns.capped': 2 mob(s) forgotten, left alive." in it })
        // Reset without kill removes the rule tag, so these mobs no longer count for the rule.
        assertEquals(0, host.tagged("capped").size)
        // Forgotten mobs no longer fill the chunk cap.
        assertTrue("[Steve] Spawned a pack of 2 ghoul for 'spawns.capped'." in host.run("/nme spawnrule trigger spawns.capped"))
        assertTrue(host.run("/nme spawnrule reset spawns.capped true").any { "Reset 'spawns.capped': 2 mob(s) removed." in it })
        // The two forgotten ghouls from the first trigger survive the kill reset, now without a
        // spawn rule tag.
        val left = host.run("entities").filter { "Ghoul" in it }
        assertEquals(2, left.size, left.toString())
        assertTrue(left.none { "spawnrule" in it }, left.toString())
    }

    @Test
    fun `J23 on its interval a rule spawns packs near the player only while its conditions hold`() {
        val host = start()
        // By day, 200 ticks of the rule's interval spawn nothing, because the night condition
        // fails.
        host.run("tick 200")
        assertEquals(0, host.tagged("night").size, "no night pack by day")
        host.run("time 18000")
        host.run("tick 200")
        val mobs = host.tagged("night")
        assertEquals(2, mobs.size, mobs.toString())
        mobs.forEach {
            // Words 5 to 7 of an entity line are taken as x, y and z, which depends on the word
            // layout of that line.
            val (x, y, z) = it.split(' ').let { w -> listOf(w[5], w[6], w[7]).map(String::toDouble) }
            // Each mob has to be 23 to 49 blocks from the player horizontally; a ghoul at 30.5,
            // 0.5 is 30 away. It also has to stand at ground level, y -60.
            assertTrue(hypot(x - 0.5, z - 0.5) in 23.0..49.0 && y == -60.0, it)
        }
        assertEquals(2, NaturalSpawnsAPI.liveCount("spawns.night"))
    }

    @Test
    fun `J23 caps per chunk and per world limit packs, the rule's effects run on each mob`() {
        val host = start()
        val first = host.run("/nme spawnrule trigger spawns.capped")
        assertTrue("[Steve] Spawned a pack of 2 ghoul for 'spawns.capped'." in first, first.toString())
        // The effect runs once for each spawned mob, so the player, within 8 blocks, gets the
        // message twice.
        assertEquals(2, first.count { it == "[Steve] A capped ghoul rises" }, first.toString())
        assertTrue(host.run("/nme spawnrule trigger spawns.capped").any { "cap reached: 2/2 in this chunk" in it })
        // x 40 is in another chunk, so the chunk cap starts over while the world count goes from 2
        // to 4.
        host.run("tp 40 -60 0")
        assertTrue(host.run("/nme spawnrule trigger spawns.capped").any { "Spawned a pack of 2 ghoul" in it })
        host.run("tp 80 -60 0")
        // x 80 is yet another chunk, but the world already holds 4, which is the per-world cap.
        assertTrue(host.run("/nme spawnrule trigger spawns.capped").any { "cap reached: 4/4 in this world" in it })
        assertEquals(4, host.tagged("capped").size)
    }

    @Test
    fun `J23 a natural vanilla spawn of a replaced type becomes the rule's mob, other types and disabled rules keep vanilla`() {
        val host = start()
        host.run("natural zombie 5 -60 5")
        host.run("natural skeleton 6 -60 6")
        val replaced = host.tagged("zombies")
        assertEquals(1, replaced.size, replaced.toString())
        // The replacement takes the rule's level 3 even though the rule's rate is 0%.
        assertTrue("ZOMBIE \"Ghoul\" world 5.00 -60.00 5.00" in replaced[0] && "nmentities_level=3" in replaced[0], replaced[0])
        val all = host.run("entities")
        assertTrue(all.any { " SKELETON " in it && "spawnrule" !in it }, all.toString())
        // No plain zombie remains, because the natural zombie was replaced, not joined.
        assertFalse(all.any { " ZOMBIE " in it && "Ghoul" !in it }, all.toString())
        host.run("/nme spawnrule disable spawns.zombies")
        host.run("natural zombie 7 -60 7")
        // With the rule off, a natural zombie stays vanilla.
        assertTrue(host.run("entities").any { " ZOMBIE " in it && "7.00 -60.00 7.00" in it && "Ghoul" !in it })
    }
}
