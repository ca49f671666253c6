/*
 * Starts a console host whose Mobs folder holds knights.yml, a mob with one inline spawner, and
 * spawners.yml, three standalone spawners of which one has broken values. The tests check /nme
 * spawner output, the YAML files on disk, and spawned entities found through
 * SpawnersAPI.spawnerOf. start() seeds the files only while knights.yml is missing, so a restart
 * within a test keeps the edits and saved state from before it. Timer behaviour is driven with
 * "tick" commands, and stop() quits whatever host is running after each test.
 */
package kr.elrolia.model.bukkit

import org.bukkit.Location
import org.bukkit.craftbukkit.host.ConsoleHost
import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalrotix.api.SpawnersAPI
import java.io.File

/** Spawners (J21, J22): declared under a mob and in Mobs/spawners.yml, driven by /nme spawner, run on their timer. */
class SpawnerTest {
    @TempDir
    lateinit var dir: File
    private var host: ConsoleHost? = null
    /**
     * A getter, so the folder is created on every access, even before the host starts.
     */
    private val mobs get() = File(dir, "plugins/NMEntities/Mobs").apply { mkdirs() }

    private fun start(): ConsoleHost {
        // Seeds the files only the first time, so a second start() keeps created or removed
        // entries and saved on/off states.
        if (!File(mobs, "knights.yml").exists()) {
            File(mobs, "knights.yml").writeText(KNIGHTS)
            File(mobs, "spawners.yml").writeText(SPAWNERS)
        }
        return ConsoleHost.start(dir, true).also { host = it }
    }

    @AfterEach
    fun stop() {
        host?.quit()
    }

    /**
     * Runs each command in order and joins their output lines.
     */
    private fun ConsoleHost.lines(vararg lines: String) = lines.flatMap { run(it) }
    /**
     * Spawner ids are "mob.name" for inline spawners, like knight.gate, and bare names for
     * standalone ones, like camp.
     */
    private fun ConsoleHost.of(id: String): List<Entity> = world().entities.filter { SpawnersAPI.spawnerOf(it) == id }
    /**
     * Each part only needs to appear inside some line, and different parts may match different
     * lines.
     */
    private fun assertHas(lines: List<String>, vararg parts: String) = parts.forEach { p -> assertTrue(lines.any { p in it }, "'$p' in $lines") }

    @Test
    fun `both places load - list, info and debug show them and the bad values`() {
        val host = start()
        // Three spawners load, because bad fails. Inline spawners are grouped under their mob's
        // name. gate is asleep because no player is within 12 blocks, and camp has its timer off.
        assertHas(host.run("/nme spawner list"), "3 spawner(s) in 2 group(s):", "- knight (1)",
            "gate - knight @ world 10 -60 10 [0/3 alive, asleep]", "- outpost (2)", "camp - knight @ world -20 -60 5 [0/2 alive, manual only]")
        assertHas(host.run("/nme spawner info knight.gate"), "Spawner 'knight.gate' (group knight, from Mobs/knights.yml)",
            "at: world 10 -60 10 (radius 3, y 0)", "spawn: 2 per cycle, max 3, level 1", "timer: every 5s, warmup 2s",
            "activation: a player within 12 blocks", "leash: 8 blocks, heals on return", "breakable: mining")
        // A standalone spawner is found by its bare name.
        assertHas(host.run("/nme spawner info camp"), "level 3, chance 50%, random rotation, world-scaled level", "timer: off", "always on")
        // The bad spawner is skipped, while camp still loads with "lots" rejected and owl still
        // loads despite the unknown "nite".
        assertHas(host.run("/nme debug Spawners"), "'knigt' isn't a loaded mob", "did you mean 'knight'?",
            "'world 1 2' isn't '<world> <x> <y> <z>' - skipped", "'lots' isn't a number", "unknown spawn condition 'nite'")
    }

    @Test
    fun `create writes spawners yml, remove deletes the entry from its file`() {
        val host = start()
        host.run("tp 30 -60 30")
        // Create uses the player's block position and the given group.
        assertHas(host.run("/nme spawner create knight tower castle"), "Created spawner 'tower' for knight at world 30 -60 30 in Mobs/spawners.yml.")
        assertTrue("tower:" in File(mobs, "spawners.yml").readText() && "group: castle" in File(mobs, "spawners.yml").readText())
        assertHas(host.run("/nme spawner list castle"), "tower - knight @ world 30 -60 30")
        assertHas(host.lines("/nme spawner create knight tower", "/nme spawner create knigt"), "Spawner 'tower' already exists.", "Did you mean 'knight'?")
        assertHas(host.run("/nme spawner remove tower"), "Removed spawner 'tower' from Mobs/spawners.yml")
        assertFalse("tower:" in File(mobs, "spawners.yml").readText())
        // Removing an inline spawner edits the mob's own file.
        assertHas(host.run("/nme spawner remove knight.gate"), "from Mobs/knights.yml")
        assertFalse("gate:" in File(mobs, "knights.yml").readText())
        assertHas(host.run("/nme spawner info knight.gate"), "Unknown spawner 'knight.gate'.")
    }

    @Test
    fun `enable and disable by id, group or all, unknown selectors refused, off survives a restart`() {
        var host = start()
        // outpost holds camp and owl, so 2; all adds gate, so 3.
        assertHas(host.run("/nme spawner disable outpost"), "Switched off 2 spawners.")
        assertHas(host.run("/nme spawner disable all"), "Switched off 3 spawners.")
        assertHas(host.run("/nme spawner enable knight.gate"), "Spawner 'knight.gate' is on.")
        assertHas(host.run("/nme spawner enable outpst"), "No spawner or group 'outpst'. Did you mean 'outpost'?")
        assertHas(host.run("/nme spawner trigger camp"), "Spawner 'camp' is off")
        host.quit()
        // knights.yml exists now, so start() leaves the files as they are and only the persisted
        // states differ.
        host = start()
        assertHas(host.run("/nme spawner list"), "camp - knight @ world -20 -60 5 [off]", "gate - knight @ world 10 -60 10 [0/3 alive")
    }

    @Test
    fun `trigger spawns with progress and tags, reset forgets or kills, tp goes there`() {
        val host = start()
        // amount "lots" was rejected, so one knight spawns; level 3 plus 1 from world scaling
        // gives 4.
        assertHas(host.run("/nme spawner trigger camp"), "Spawning up to 1 knight around world -20 -60 5:", "+ knight (level 4) at", "Spawned 1 from 'camp' (1/2 alive).")
        val first = host.of("camp").single()
        assertEquals(4, SpawnersAPI.levelOf(first), "level 3 + 1 on normal difficulty")
        // camp's radius is 2.
        assertTrue(first.location.distance(Location(first.world, -20.0, -60.0, 5.0)) <= 2.0, "within its radius")
        assertTrue(host.lines("entities").any { "nmentities_spawner=camp" in it && "nmentities_level=4" in it })
        host.run("/nme spawner trigger camp")
        // After the second trigger camp holds its max of 2, so the third refuses.
        assertHas(host.run("/nme spawner trigger camp"), "Spawner 'camp' is full (2/2 alive).")
        assertHas(host.run("/nme spawner reset camp"), "Reset spawner 'camp'.")
        // Reset keeps the mob alive, but it no longer belongs to camp.
        assertTrue(first.isValid && host.of("camp").isEmpty(), "reset forgets, keeps the mobs")
        host.lines("/nme spawner trigger camp", "/nme spawner trigger camp")
        // Only the two mobs spawned after the first reset are removed; the first knight was
        // already forgotten.
        assertHas(host.run("/nme spawner reset camp true"), "removed 2 mob(s)")
        assertTrue(host.of("camp").isEmpty() && first.isValid)
        // By day owl's night condition fails at every spot within its radius.
        assertHas(host.run("/nme spawner trigger owl"), "no spot within its radius passed its conditions", "Nothing spawned from 'owl'.")
        host.run("time 18000")
        assertHas(host.run("/nme spawner trigger owl"), "Spawned 1 from 'owl'")
        assertHas(host.run("/nme spawner tp camp"), "Teleported to spawner 'camp'.")
        assertEquals(-20, host.player().location.blockX)
    }

    @Test
    fun `the timer sleeps without a player near, warms up, spawns every cycle up to its max`() {
        val host = start()
        // From the player's start near 0.5, 0.5, gate at 10, 10 is about 13.4 blocks away, beyond
        // its 12-block activation.
        host.run("tick 100")
        assertTrue(host.of("knight.gate").isEmpty(), "asleep: no player within 12")
        // From 10, 14 the player is 4 blocks off; 21 ticks are still inside the 40-tick warmup.
        host.lines("tp 10 -60 14", "tick 21")
        assertHas(host.run("/nme spawner info knight.gate"), "warming up")
        // At 61 ticks the warmup is over and the first cycle spawns amount 2.
        host.run("tick 40")
        assertEquals(2, host.of("knight.gate").size, "first cycle after the warmup")
        // The next 5 s cycle would add 2 more, but max 3 allows only 1.
        host.run("tick 100")
        assertEquals(3, host.of("knight.gate").size, "capped at max 3")
        assertHas(host.run("/nme spawner list"), "[3/3 alive, full]")
        host.of("knight.gate").first().remove()
        // One removed knight is replaced within the next cycle.
        host.run("tick 101")
        assertEquals(3, host.of("knight.gate").size, "refilled")
    }

    @Test
    fun `a stray is leashed back and healed, mining a breakable spawner switches it off`() {
        val host = start()
        // 80 ticks cover the warmup and the first cycle.
        host.lines("tp 10 -60 14", "tick 80")
        val stray = host.of("knight.gate").first() as LivingEntity
        // 30 blocks from the spawner, well past its 8-block leash.
        stray.teleport(Location(stray.world, 40.0, -60.0, 40.0))
        stray.health = 5.0
        host.run("tick 21")
        assertTrue(stray.location.distance(Location(stray.world, 10.0, -60.0, 10.0)) <= 3.0, "back within the radius")
        // Leash-heal restores the knight's full 30 health from 5.
        assertEquals(30.0, stray.health)
        // A spawner block is placed on the spawner's spot and mined, and breakable: true switches
        // it off.
        host.lines("block 10 -60 10 spawner", "break 10 -60 10")
        assertHas(host.run("/nme spawner info knight.gate"), "state: off")
    }

    private companion object {
        val KNIGHTS = """
            knight:
              base: zombie
              health: 30
              spawners:
                gate:
                  location: world 10 -60 10
                  amount: 2
                  max: 3
                  every: 5s
                  warmup: 2s
                  activation-range: 12
                  leash-range: 8
                  leash-heal: true
                  breakable: true
        """.trimIndent()
        /**
         * camp sets amount "lots", owl carries an unknown condition, and bad has a misspelt mob
         * and only two coordinates; the tests rely on these values.
         */
        val SPAWNERS = """
            camp:
              mob: knight
              group: outpost
              location: world -20 -60 5
              radius: 2
              amount: lots
              max: 2
              level: 3
              chance: 50%
              world-scaling: true
              timer: false
              check-for-players: false
            owl:
              mob: knight
              group: outpost
              location: world 0 -60 -20
              timer: false
              conditions: [night, nite]
            bad:
              mob: knigt
              location: world 1 2
        """.trimIndent()
    }
}
