/*
 * Checks the model commands test, disguise, undisguise, play, hide and show through BetterModel
 * trackers. Before each test, boot writes two entity models, a player limb model arm and farm.yml,
 * then starts a fresh host. farm.yml covers four cases: boar and golem have models, plain has
 * none, and ghost names a model that is not present. Trackers on Steve are read through registry,
 * which returns null once the last tracker on him is gone. Animation lengths are in seconds, so
 * they map to ticks at 20 a second.
 */
package kr.elrolia.model.bukkit

import kr.elrolia.model.api.BetterModel
import kr.elrolia.model.api.tracker.EntityHideOption
import kr.elrolia.model.api.tracker.EntityTrackerRegistry
import kr.elrolia.model.bukkit.util.wrap
import org.bukkit.attribute.Attribute
import org.bukkit.craftbukkit.host.ConsoleHost
import org.bukkit.entity.EntityType
import org.bukkit.entity.LivingEntity
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Model commands (J13) on two model files and a limb. */
class ModelCommandTest {
    @TempDir
    lateinit var dir: File
    private lateinit var host: ConsoleHost

    @BeforeEach
    fun boot() {
        // Files under models/ are entity models. The arm file under players/ is a limb that play
        // runs on a player.
        mapOf(
            "models/boar.bbmodel" to """{"animations": [{"name": "walk", "length": 1}, {"name": "roar", "length": 0.5}]}""",
            "models/golem.bbmodel" to """{"animations": [{"name": "smash", "length": 2}]}""",
            "players/arm.bbmodel" to """{"animations": [{"name": "wave", "length": 0.5}]}""",
            "Mobs/farm.yml" to "boar: {base: pig, model: boar}\ngolem: {base: zombie, model: golem}\nplain: {base: cow}\nghost: {base: zombie, model: ghost}\n",
        ).forEach { (path, text) -> File(dir, "plugins/NMEntities/$path").apply { parentFile.mkdirs() }.writeText(text) }
        host = ConsoleHost.start(dir, true)
    }

    @AfterEach
    fun stop() = host.quit()

    /**
     * Returns null when Steve has no trackers, which the undisguise and play tests rely on.
     */
    private fun registry() = EntityTrackerRegistry.registryOrNull(host.player().uniqueId)

    @Test
    fun `J13 test shows the animation once to the player, then the tracker closes`() {
        // Neither command prints anything on success. The t alias names the viewer and a location.
        assertEquals(emptyList<String>(), host.run("/nme test boar roar") + host.run("/nme t golem smash Steve 3 -60 3"))
        // Each test command creates exactly one tracker on its model.
        val roar = BetterModel.modelOrNull("boar")!!.trackers().single()
        val smash = BetterModel.modelOrNull("golem")!!.trackers().single()
        assertEquals(listOf("roar", "smash"), listOf(roar, smash).map { it.playing()!!.name() })
        // Only Steve, the named viewer, sees either animation.
        assertEquals(setOf("Steve"), (roar.viewers() + smash.viewers()).map { it.unwarp().name }.toSet())
        // roar lasts 0.5 s, which is 10 ticks, so its tracker closes and leaves the model. smash
        // lasts 2 s and is still playing.
        host.run("tick 10")
        assertTrue(roar.isClosed && !smash.isClosed && BetterModel.modelOrNull("boar")!!.trackers().isEmpty())
        // After 10 + 40 = 50 ticks, smash's 40 ticks have run out too.
        host.run("tick 40")
        assertTrue(smash.isClosed)
    }

    @Test
    fun `J13 disguise puts the model on the player with the entity or the default scaler`() {
        (host.player() as LivingEntity).getAttribute(Attribute.SCALE)!!.baseValue = 2.0
        host.run("/nme disguise boar")
        // false selects the default scaler, which stays at 1 whatever the player's scale is.
        host.run("/nme d golem false")
        val scales = registry()!!.trackers().associate { it.name() to it.scaler().scale(host.player()) }
        assertEquals(mapOf("boar" to 2f, "golem" to 1f), scales)
    }

    @Test
    fun `J13 undisguise removes the named model, then every model`() {
        // A named undisguise takes off only golem.
        listOf("/nme d boar", "/nme d golem", "/nme undisguise golem").forEach { host.run(it) }
        assertEquals(listOf("boar"), registry()!!.trackers().map { it.name() })
        host.run("/nme ud")
        // ud with no model removes every tracker, so Steve's registry disappears.
        assertNull(registry())
    }

    @Test
    fun `J13 play runs a limb animation on the player, once or looping with the player shown`() {
        host.run("/nme play arm wave")
        // A single play uses the DEFAULT hide option.
        assertEquals("wave" to EntityHideOption.DEFAULT, registry()!!.tracker("arm").let { it.playing()!!.name() to it.hideOption() })
        host.run("tick 10")
        // wave lasts 0.5 s, so after 10 ticks the tracker and the registry are gone.
        assertNull(registry())
        // LOOP keeps the animation going past its length, and false gives the hide option FALSE.
        host.run("/nme p arm wave LOOP false")
        host.run("tick 40")
        assertEquals("wave" to EntityHideOption.FALSE, registry()!!.tracker("arm").let { it.playing()!!.name() to it.hideOption() })
    }

    @Test
    fun `J13 hide and show the mob's model on the selected entities for that player`() {
        // Boars are spawned at x 5 and x 40, and sorting by x puts the near one first.
        listOf(5, 40).forEach { host.run("console nme spawnat boar world $it -60 $it") }
        val pigs = host.player().world.entities.filter { it.type == EntityType.PIG }.sortedBy { it.location.x }
        fun hidden() = pigs.map { EntityTrackerRegistry.registryOrNull(it.uniqueId)!!.tracker("boar")!!.isHiddenFrom(host.player().wrap()) }
        // No cow matches, so nothing is hidden and the sender is told.
        assertEquals(listOf("[Steve] Failed to hide any of provided entities."), host.run("/nme hide boar Steve @e[type=cow]"))
        // The distance range selects only the near pig.
        assertEquals(emptyList<String>(), host.run("/nme hide boar Steve @e[type=pig,distance=..10]"))
        assertEquals(listOf(true, false), hidden())
        // sort=furthest with limit=1 picks the far pig.
        assertEquals(emptyList<String>(), host.run("console nme hide boar Steve @e[type=!cow,sort=furthest,limit=1]"))
        assertEquals(listOf(true, true), hidden())
        assertEquals(emptyList<String>(), host.run("/nme show boar Steve @e"))
        assertEquals(listOf(false, false), hidden())
        // With nothing left hidden, a second show fails.
        assertEquals(listOf("[Steve] Failed to show any of provided entities."), host.run("/nme show boar Steve @e"))
    }

    @Test
    fun `J13 every refusal reaches the sender`() {
        // Each command is paired with the refusal text its output must contain.
        mapOf(
            "/nme t nosuch roar" to "Unable to find this mob: nosuch",
            "/nme t plain roar" to "Mob 'plain' has no model, so there is nothing to test.",
            "/nme t ghost roar" to "Mob 'ghost' is disabled: its model 'ghost' isn't loaded.",
            "/nme t boar dance" to "Unable to find this animation: dance",
            "console nme test boar roar" to "Unable to find target player.",
            "/nme d plain" to "Mob 'plain' has no model, so it can't be disguised as.",
            "/nme d nosuch" to "Unable to find this mob: nosuch",
            "/nme ud golem" to "Cannot find this model to undisguise: golem",
            "/nme ud" to "Cannot find any model to undisguise",
            "/nme p leg wave" to "Unable to find this limb: leg",
            "/nme p arm dance" to "Unable to find this animation: dance",
            "/nme hide nosuch Steve @e" to "Unable to find this mob: nosuch",
            "/nme hide plain Steve @e" to "Mob 'plain' has no model, so there is nothing to hide.",
            "/nme show plain Steve @e" to "Mob 'plain' has no model, so there is nothing to show.",
            "/nme hide boar Steve @q" to "Unknown selector type '@q'",
            "/nme hide boar Steve @e[foo=1]" to "Unknown option 'foo'",
            "/nme hide boar Steve @e[limit=0]" to "Limit must be at least 1",
        ).forEach { (line, refusal) -> assertTrue(host.run(line).any { refusal in it }, "$line: $refusal") }
        // None of the refused commands left a tracker on any model.
        assertTrue(BetterModel.models().all { it.trackers().isEmpty() })
    }
}
