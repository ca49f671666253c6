/*
 * Checks how mob definitions load from Mobs/ files and the commands built on them: spawning,
 * killall, ageing, breeding, the cancellable spawn event and Nexo gear. The companion's boot
 * writes farm.yml, a boar model and a Nexo item file under plugins/, adds any extra files under
 * NMEntities/ and starts a ConsoleHost. MenuTest reuses boot, mobs and has, so changes to FARM or
 * to those helpers affect both classes. Tests send commands and check either the output lines or
 * the entities left in the world.
 */
package kr.elrolia.model.bukkit

import com.nexomc.nexo.api.NexoItems
import kr.elrolia.model.api.tracker.EntityTrackerRegistry
import kr.elrolia.model.bukkit.mob.MobFilter
import kr.elrolia.model.bukkit.mob.MobFilterResult
import kr.elrolia.model.bukkit.mob.MobRegistry
import org.bukkit.attribute.Attribute
import org.bukkit.craftbukkit.host.ConsoleHost
import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.inventory.EquipmentSlot
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalrotix.api.MobsAPI
import org.zalrotix.api.event.NMEntitiesMobSpawnEvent
import java.io.File

/**
 * Runs each line in order and joins their outputs.
 */
private fun ConsoleHost.lines(vararg lines: String) = lines.flatMap { run(it) }

/** Mobs (J8-J12, J29): Mobs/ files, spawn commands, killall, ageing, breeding, the spawn event, Nexo gear. */
class MobTest {
    @TempDir
    lateinit var dir: File
    private lateinit var host: ConsoleHost

    @AfterEach
    fun stop() { if (::host.isInitialized) host.quit() }

    /**
     * Extra files go in relative to plugins/NMEntities, next to farm.yml.
     */
    private fun boot(vararg files: Pair<String, String>) = boot(dir, *files).also { host = it }
    /**
     * The cast throws if a matching entity is not a LivingEntity.
     */
    private fun living(id: String) = mobs(host, id).map { it as LivingEntity }

    @Test
    fun `J8 mob files load with model, stats, gear and ageing, a bad value is reported`() {
        boot()
        // Both farm mobs still load. The bad speed on piglet is reported as one line naming the
        // file, the mob and the key.
        has(host.run("/nme debug Mobs"), "Loaded 2 mob(s).", "farm.yml -> mob 'piglet' -> speed", "'fast' isn't a number")
        val boar = MobRegistry["boar"]!!
        // The integer health 20 comes back as 20.0, and the helmet's drop chance as the Float 0.5.
        assertEquals(listOf("boar", 20.0, "piglet", 0.5f), listOf(boar.model, boar.health, boar.child, boar.equipment!!.dropChances[EquipmentSlot.HEAD]))
        // Aging parses grows-into and turns after: 1s into 20.
        assertEquals("boar" to 20L, MobRegistry["piglet"]!!.aging!!.let { it.growsInto to it.after })
    }

    @Test
    fun `J9 spawn, spawnat from the console and spawnlook place the mob with stats, gear and model`() {
        boot()
        host.lines("/nme spawn boar 2", "tp 0 -60 0 0 0", "look 0 -61 3", "/nme spawnlook piglet")
        // Run from the console, spawnat takes world and coordinates. Its trailing 0.5 shows up
        // below as the piglet's SCALE attribute.
        has(host.run("console nme spawnat piglet world 5 -60 5 0.5"), "[console] Spawned 'piglet' at world 5 -60 5.")
        val boar = living("boar").single()
        // Max health and armor come from boar's health 20 and armor 4.
        assertEquals(listOf(20.0, 4.0), listOf(Attribute.MAX_HEALTH, Attribute.ARMOR).map { boar.getAttribute(it)!!.value })
        assertEquals("IRON_HELMET", boar.equipment!!.getItem(EquipmentSlot.HEAD).type.name)
        // The boar's model tracker reports a scale of 2.
        assertEquals(2f, EntityTrackerRegistry.registryOrNull(boar.uniqueId)!!.tracker("boar").scaler().scale(boar))
        // Piglets in spawn order: the spawnlook one at z 2.5 with scale 1.0, the spawnat one at z
        // 5.0 with scale 0.5.
        assertEquals(listOf(2.5 to 1.0, 5.0 to 0.5), living("piglet").map { it.location.z to it.getAttribute(Attribute.SCALE)!!.value })
        // sl is an alias of spawnlook.
        has(host.run("/nme sl nothing"), "Unable to find this mob: nothing")
    }

    @Test
    fun `J9 a listener cancelling NMEntitiesMobSpawnEvent stops the spawn`() {
        boot()
        // The listener is registered under the NMEntities plugin and cancels every
        // NMEntitiesMobSpawnEvent.
        host.server().pluginManager.registerEvents(object : Listener {
            @EventHandler fun on(event: NMEntitiesMobSpawnEvent) { event.isCancelled = true }
        }, host.server().pluginManager.getPlugin("NMEntities")!!)
        has(host.run("/nme spawn boar"), "Entity spawning has been blocked.")
        // Only Steve is left in the world, so no entity was spawned.
        assertTrue(mobs(host, "boar").isEmpty() && host.world().entities.size == 1)
    }

    @Test
    fun `J10 killall removes what each filter matches, never an NPC, and refuses a bad filter`() {
        boot()
        // Sets up an NPC, a piglet at the player, one boar at x 40 and one at x 2. Only the last
        // two are within 5 blocks of the player.
        host.lines("/npc create bob", "/nme spawn piglet", "/nme s boar 1 40 -60 0", "/nme s boar 1 2 -60 0")
        // radius=5 together with base=pig removes the piglet and the near boar, counted per id.
        has(host.run("/nme killall [radius=5,base=pig]"), "Removed 2 mob(s) matching [radius=5,base=pig].", "- boar x1", "- piglet x1")
        // Bracket groups are merged, and the description shows them as one list.
        has(host.run("/nme ka [id=piglet][world=world]"), "No spawned mobs matching [id=piglet,world=world].")
        has(host.run("/nme ka [color=red]"), "Unknown filter key 'color' - use id, radius, base, world.")
        // From the console radius has no origin, so the filter is refused.
        has(host.run("console nme ka [radius=5]"), "radius= measures from whoever ran the command")
        // With no filter only the far boar is left to remove.
        has(host.run("/nme ka"), "Removed 1 mob(s).", "- boar x1")
        assertEquals(listOf("Steve", "bob"), host.world().entities.map { it.name }) // the NPC is never killed
    }

    @Test
    fun `J11 a mob ages into the next one, keeping health fraction and gear`() {
        boot()
        host.run("/nme spawn piglet")
        // 3 damage takes the 6-health piglet to half health.
        host.run("attack ${living("piglet").single().entityId} 3")
        // Waits just over the 1s ageing time from farm.yml before ticking.
        Thread.sleep(1100)
        host.run("tick 25")
        val boar = living("boar").single()
        assertTrue(mobs(host, "piglet").isEmpty())
        // The half-health fraction carries over: 0.5 of boar's 20 is 10.0.
        assertEquals(10.0, boar.health, 0.01)
        // The hand item comes from the piglet's Nexo ruby_blade, and the helmet from boar's own
        // equipment.
        assertEquals(listOf("ruby_blade", "IRON_HELMET"), listOf(NexoItems.idFromItem(boar.equipment!!.itemInMainHand), boar.equipment!!.getItem(EquipmentSlot.HEAD).type.name))
    }

    @Test
    fun `J12 two fed mobs of one id breed their child`() {
        boot()
        host.lines("/nme spawn boar", "/nme s boar 1 2 -60 0")
        // Each boar is fed by interacting with it while holding a carrot.
        mobs(host, "boar").forEach { host.lines("hold carrot", "interact ${it.entityId}") }
        host.run("tick 2")
        assertEquals(1, mobs(host, "piglet").size)
        // Breeding also leaves an experience orb.
        assertTrue(host.world().entities.any { it.type.name == "EXPERIENCE_ORB" })
    }

    @Test
    fun `J29 a Nexo item is worn as gear and named in the equipment screen`() {
        boot()
        host.run("/nme spawn piglet")
        assertEquals("ruby_blade", NexoItems.idFromItem(living("piglet").single().equipment!!.itemInMainHand))
        // The equipment screen shows the vanilla material and names the Nexo id.
        has(host.lines("/nme gui", "click 0", "click 8", "click 34", "inv"), "14: DIAMOND_SWORD x1 \"Ruby Blade\" | Wearing: diamond_sword | From Nexo: ruby_blade")
    }

    @Test
    fun `MobFilter combines keys, widens a repeated key and refuses bad input`() {
        // Returns the filter's description on success or the error message on failure, so both
        // cases can be compared as text.
        fun parse(raw: String) = when (val r = MobFilter.parse(raw)) {
            is MobFilterResult.Success -> r.filter.describe()
            is MobFilterResult.Failure -> r.message
        }
        // The repeated id is kept twice, the minecraft: prefix is dropped, and keys print as id,
        // radius, base, world.
        assertEquals("[id=a,id=b,radius=2.5,base=zombie,world=w]", parse("[id=a, base=minecraft:zombie][id=b,radius=2.5][world=w]"))
        // Blank input parses to a filter that describes as an empty string.
        assertEquals("", parse(" "))
        listOf("id=a" to "in brackets", "[id]" to "isn't key=value", "[id=]" to "needs a value", "[radius=0]" to "positive number",
            "[base=dragonfly]" to "isn't an entity type").forEach { (raw, why) -> assertTrue(why in parse(raw), "$raw: ${parse(raw)}") }
    }

    @Test
    fun `the loader reports every bad mob, disables a missing model and caps the free version at 12`() {
        // broken.yml is unreadable YAML. bad.yml holds the BAD entries followed by ten plain cows,
        // m1 to m10.
        boot("Mobs/broken.yml" to "x: [\n", "Mobs/bad.yml" to BAD + (1..10).joinToString("") { "m$it:\n  base: cow\n" })
        val report = host.run("/nme debug Mobs")
        // Each expected part is the report for one BAD entry or for broken.yml. The last five come
        // from the single entry odd.
        has(report, "Loaded 12 mob(s), 3 disabled.", "broken.yml", "could not be read as YAML", "model 'ghost' isn't loaded - the mob is disabled",
            "no base entity - skipped", "'dragonfly' isn't an entity type", "the id has characters an id can't use", "not a config section",
            "already declared in bad.yml", "did you mean 'health'?", "99999.0 is outside 1.0 to 1024.0", "aging needs both",
            "'tail' isn't an equipment slot", "no item 'unobtainium'", "'piglett' isn't a declared mob", "'soon' isn't a duration")
        // A disabled mob refuses to spawn and gives its reason: ghost's model is missing, and m10
        // is over the 12-entity cap.
        has(host.lines("/nme spawn ghost", "/nme spawn m10"), "Mob 'ghost' is disabled: its model 'ghost' isn't loaded.",
            "Mob 'm10' is disabled: the free version loads at most 12 entities.")
    }

    companion object {
        /**
         * piglet's speed: fast is the value J8 expects to be reported. boar's model and its child
         * piglet link the two mobs both ways.
         */
        const val FARM = """piglet:
  base: pig
  display: "&aPiglet"
  health: 6
  speed: fast
  aging:
    grows-into: boar
    after: 1s
  equipment:
    hand: nexo:ruby_blade
boar:
  base: pig
  model: boar
  display: "&6Boar"
  health: 20
  armor: 4
  child: piglet
  equipment:
    head: {item: iron_helmet, drop-chance: 0.5}
"""
        /**
         * Each entry should produce one loader report in the last test. piglet repeats an id that
         * farm.yml already declares.
         */
        private const val BAD = """ghost: {base: zombie, model: ghost}
nobase: {health: 3}
wrongbase: {base: dragonfly}
"bad id": {base: pig}
plain: 5
piglet: {base: cow}
odd:
  base: cow
  helth: 4
  health: 99999
  aging: {grows-into: boar}
  child: piglett
  equipment: {tail: stick, head: unobtainium}
late: {base: cow, aging: {grows-into: boar, after: soon}}
"""

        /** Boots the host on [dir] with farm.yml (piglet grows into boar, which has the model boar), Nexo's ruby_blade and [files]. */
        fun boot(dir: File, vararg files: Pair<String, String>): ConsoleHost {
            // Paths are relative to plugins/, so the model sits under NMEntities/models and the
            // Nexo item under Nexo/.
            val all = listOf("NMEntities/Mobs/farm.yml" to FARM, "NMEntities/models/boar.bbmodel" to """{"animations": [{"name": "walk", "length": 1.0}]}""",
                "Nexo/items.yml" to "ruby_blade: {material: diamond_sword, name: Ruby Blade}\n") + files.map { "NMEntities/${it.first}" to it.second }
            all.forEach { (path, text) -> File(dir, "plugins/$path").apply { parentFile.mkdirs() }.writeText(text) }
            return ConsoleHost.start(dir, true)
        }

        /**
         * Matches entities by mob id, so NPCs and players never match.
         */
        fun mobs(host: ConsoleHost, id: String): List<Entity> = host.world().entities.filter { MobsAPI.mobId(it) == id }
        /**
         * Each part must be a substring of at least one line. The failure message lists all of the
         * lines.
         */
        fun has(lines: List<String>, vararg parts: String) = parts.forEach { p -> assertTrue(lines.any { p in it }, "'$p' in $lines") }
    }
}
