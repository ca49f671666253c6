/*
 * Checks that factions load from factions.yml, that faction relations resolve, that allies leave
 * each other alone, and how threat picks a mob's target. Each test first writes factions.yml, a
 * mob file and, if given, config.yml into a temporary plugin folder through start. It then boots a
 * ConsoleHost and drives it with text commands such as spawn, tick, interact and attack.
 * FactionOverrides, ThreatTracker and FactionRegistry are shared static state that outlives a
 * host, so quit resets all three after every test.
 */
package kr.elrolia.model.bukkit

import kr.elrolia.model.bukkit.effect.EffectEngine
import kr.elrolia.model.bukkit.mob.FactionOverrides
import kr.elrolia.model.bukkit.mob.FactionRegistry
import kr.elrolia.model.bukkit.mob.FactionRelation
import kr.elrolia.model.bukkit.mob.FactionRelation.ALLY
import kr.elrolia.model.bukkit.mob.FactionRelation.ENEMY
import kr.elrolia.model.bukkit.mob.FactionRelation.NEUTRAL
import kr.elrolia.model.bukkit.mob.ThreatSettings
import kr.elrolia.model.bukkit.mob.ThreatTracker
import org.bukkit.Bukkit
import org.bukkit.craftbukkit.host.ConsoleHost
import org.bukkit.entity.Mob
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalrotix.api.EffectsAPI
import java.io.File

/** `factions.yml`, allies, threat and its mechanics (J20). */
class FactionTest {
    @TempDir
    lateinit var dir: File
    /**
     * Stays null in the relation test, which never boots a host, so quit reaches it only through
     * safe calls.
     */
    private var host: ConsoleHost? = null

    /**
     * The ghoul's interact effects damage mobs within 5 blocks and put 50 threat on whoever
     * triggered them. Each guard interact moves both the interacting entity and the guard itself
     * into the undead faction.
     */
    private val mobs = """
        ghoul: {base: zombie, faction: undead, effects: ['damage 1 @mobsinradius{r=5} +onInteract', 'threat{amount=50} @trigger +onInteract']}
        skel: {base: skeleton, faction: undead}
        guard: {base: villager, faction: village, effects: ['setfaction{faction=undead} @trigger +onInteract', 'setfaction{faction=undead} @self +onInteract']}
    """.trimIndent()

    /**
     * The default factions make undead hostile to village and players. A null config writes no
     * config.yml, so the threat defaults apply.
     */
    private fun start(factions: String = "undead: {enemy: [village, players]}", config: String? = null): ConsoleHost {
        val data = File(dir, "plugins/NMEntities").apply { mkdirs() }
        // A null text entry is skipped, so config.yml exists only when a test passes one.
        listOf("factions.yml" to factions, "Mobs/mobs.yml" to mobs, "config.yml" to config).forEach { (path, text) ->
            if (text != null) File(data, path).apply { parentFile.mkdirs() }.writeText(text)
        }
        // The host is kept in the field so quit can stop it even if the test fails.
        return ConsoleHost.start(dir, true).also { host = it }
    }

    @AfterEach
    fun quit() {
        // Runs before host.quit while the players are still listed online, so any faction a
        // setfaction effect gave them is cleared per UUID.
        host?.server()?.onlinePlayers?.forEach { FactionOverrides.clear(it.uniqueId) }
        host?.quit()
        ThreatTracker.clear()
        // An empty map drops every faction, so later relation lookups start from nothing.
        FactionRegistry.replaceAll(emptyMap())
    }

    private fun ConsoleHost.spawn(mob: String): Mob {
        run("/nme spawn $mob")
        // Takes the last matching entity in the world list as the one that was just spawned, and
        // casts it to Mob so the test can read its target.
        return world().entities.last { EffectEngine.mobId(it) == mob } as Mob
    }

    @Test
    fun `J20 factions yml and the threat settings load, bad entries are reported`() {
        // One valid faction with an unknown relation and an empty neutral list, plus a scalar
        // entry, broken: 5, that cannot be a section.
        val host = start("undead: {enemy: [players], frenemy: [x], neutral: []}\nbroken: 5",
            "threat: {retarget-interval: 0, decay-per-second: 2, forget-range: 10}")
        val debug = host.run("/nme debug Factions")
        // The count is 1 because broken is skipped and is not counted.
        listOf("Loaded 1 faction(s) from factions.yml.", "unknown relation 'frenemy' - ignored", "expected one of: ally, neutral, enemy",
            "no factions listed - nothing to relate to", "faction 'broken'", "not a config section - skipped")
            .forEach { p -> assertTrue(debug.any { p in it }, "'$p' in $debug") }
        // The asserted settings show a retarget-interval of 0 stored as 1 and a decay-per-second
        // of 2 stored as 1.0. forget-range 10 is kept as given.
        assertEquals(ThreatSettings(true, 1, 1.0, 10.0), ThreatTracker.settings)
        // Unclosed YAML, so the reload reports a read error instead of loading.
        File(dir, "plugins/NMEntities/factions.yml").writeText("undead: {enemy: [players")
        host.run("/nme reload")
        assertTrue(host.run("/nme debug Factions").any { "could not be read as YAML" in it })
        File(dir, "plugins/NMEntities/factions.yml").delete()
        host.run("/nme reload")
        assertTrue(host.run("/nme debug Factions").any { "No factions.yml" in it })
        // With the file deleted the reload leaves no factions, so undead against players falls
        // back to NEUTRAL.
        assertEquals(NEUTRAL, FactionRegistry.relation("undead", "players"))
    }

    @Test
    fun `relations are directional, same names are allies unless declared, no faction is neutral`() {
        FactionRegistry.replaceAll(mapOf("undead" to mapOf("players" to ENEMY), "orcs" to mapOf("orcs" to ENEMY)))
        // Mixed-case names still match the declared lowercase relation.
        assertEquals(ENEMY, FactionRegistry.relation("Undead", "PLAYERS"))
        // Only undead declared players as enemies, so the reverse lookup is NEUTRAL.
        assertEquals(NEUTRAL, FactionRegistry.relation("players", "undead"))
        assertEquals(ALLY, FactionRegistry.relation("elves", "elves"))
        // A faction that declares itself an enemy overrides the implicit ally rule for equal
        // names.
        assertEquals(ENEMY, FactionRegistry.relation("orcs", "orcs"))
        assertEquals(NEUTRAL, FactionRegistry.relation(null, null))
        // Parsing ignores case and takes Friendly and hostile as ALLY and ENEMY. An unknown word
        // yields null.
        assertEquals(listOf(ALLY, ENEMY, null), listOf("Friendly", "hostile", "frenemy").map(FactionRelation::parse))
    }

    @Test
    fun `allies never target each other, setfaction lasts until death`() {
        val host = start()
        val steve = host.player()
        assertEquals(FactionRegistry.PLAYERS, FactionRegistry.of(steve))
        val guard = host.spawn("guard")
        // The guard's setfaction @trigger effect moves Steve from players into undead.
        host.run("interact ${guard.entityId}")
        assertEquals("undead", FactionRegistry.of(steve))
        val skel = host.spawn("skel")
        val ghoul = host.spawn("ghoul")
        // Twenty ticks give the skeleton time to choose a target if it wants one.
        host.run("tick 20")
        assertNull(skel.target, "an undead skeleton leaves the undead Steve alone")
        // The ghoul hurts the skeleton: no retarget and no threat between allies.
        host.run("interact ${ghoul.entityId}")
        host.run("tick 20")
        assertNull(skel.target)
        assertNull(ThreatTracker.tableOrNull(skel))
        assertNull(ghoul.target, "threat set on an ally by a mechanic does not make it a target")
        assertEquals("undead", FactionRegistry.of(guard))
        // 100 damage kills the guard. The asserted village faction shows that the undead override
        // ended with it.
        host.run("attack ${guard.entityId} 100")
        assertEquals("village", FactionRegistry.of(guard))
    }

    @Test
    fun `damage builds threat that decays, the mob follows the top threat in range, threat mechanics act on it`() {
        val host = start()
        val ghoul = host.spawn("ghoul")
        host.run("tick 20")
        // With no threat recorded yet, the ghoul goes for the only player, Steve, who is hostile
        // to undead.
        assertEquals(host.player(), ghoul.target)
        // Commands after join act as Alex until the as Steve line.
        host.run("join Alex 3 -60 0")
        val alex = Bukkit.getPlayer("Alex")!!
        host.run("attack ${ghoul.entityId} 4")
        // Alex's 4 damage is the only entry in the ghoul's threat table.
        assertEquals(alex, ghoul.target, "the attacker has the only threat")
        host.run("as Steve")
        host.run("interact ${ghoul.entityId}")
        host.run("tick 20")
        // The interact adds 50 threat for Steve through the threat mechanic, which outweighs
        // Alex's 4.
        assertEquals(host.player(), ghoul.target, "50 threat beats 4")
        val left = ThreatTracker.tableOf(ghoul).of(alex)
        // Alex's 4 has decayed under the default settings to a value strictly between 3 and 4
        // after 20 ticks.
        assertTrue(left > 3.0 && left < 4.0, "decayed: $left")
        host.run("tp 100 -60 0")
        host.run("tick 20")
        // Past the forget range Steve no longer counts, so Alex's smaller threat wins again.
        assertEquals(alex, ghoul.target, "Steve is past the forget range")
        // Runs the threatclear mechanic directly through EffectsAPI with the ghoul as its caster.
        EffectsAPI.run(listOf(EffectsAPI.parse("threatclear")!!), ghoul)
        assertTrue(ThreatTracker.tableOf(ghoul).isEmpty())
        // The decay between two retargets is decay-per-second compounded over the interval.
        assertEquals(1 - 0.95 * 0.95, ThreatSettings(true, 40, 0.05, 32.0).decayPerTick, 1e-9)
    }
}
