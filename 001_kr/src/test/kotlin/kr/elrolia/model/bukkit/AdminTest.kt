/*
 * Runs the plugin's admin commands end to end on a console host whose data lives in a per-test
 * temporary folder. Most tests call boot, which writes a fixed data set, starts the host and
 * stores it in the shared field. The hotswap test starts the host itself without that data. The
 * after-each hook quits whichever host was stored. Each test sends commands through host.run and
 * checks the returned lines with has, which matches substrings anywhere in the output rather than
 * whole lines in order.
 */
package kr.elrolia.model.bukkit

import kr.elrolia.model.api.event.PluginEndReloadEvent
import kr.elrolia.model.bukkit.license.LicenseLimits
import kr.elrolia.model.bukkit.mob.MobRegistry
import kr.elrolia.model.util.PLATFORM
import org.bukkit.craftbukkit.host.ConsoleHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.jar.Attributes
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import kotlin.concurrent.thread

/** Admin commands (J1-J7) on a data folder with a bad mob, a mob without its model, one mob past the free cap and a bad effect line. */
class AdminTest {
    /**
     * JUnit injects a fresh directory for each test, and every data path is resolved under
     * plugins/NMEntities inside it.
     */
    @TempDir
    lateinit var dir: File
    /**
     * Assigned by boot, or directly in the hotswap test, before any command runs; stop reads it
     * after every test.
     */
    private lateinit var host: ConsoleHost

    @AfterEach
    fun stop() = host.quit()

    /**
     * Parent directories are created first so nested paths such as Mobs/ or models/ can be written
     * into an empty temp folder; existing text is overwritten.
     */
    private fun file(path: String, text: String) = File(dir, "plugins/NMEntities/$path").apply { parentFile.mkdirs() }.writeText(text)

    private fun boot(): ConsoleHost {
        file("models/boar.bbmodel", """{"animations": [{"name": "walk", "length": 1}]}""")
        // Only boar has a model at boot and broken's base isn't spawnable. boar, ghost and c1..c11
        // make 13 usable mobs, one more than the free cap of 12 the assertions expect, so c11 is
        // the one disabled.
        file("Mobs/farm.yml", "boar: {base: pig, model: boar}\nghost: {base: zombie, model: ghost}\nbroken: {base: dragonfly}\n" +
            (1..11).joinToString("") { "c$it: {base: cow}\n" })
        // The unknown mechanic on the second line is one of the two config errors the reports
        // count; broken's base is the other.
        file("Effects/fx.yml", "hello: ['message{m=hi} @self', 'nosuchmechanic{} @self']\n")
        return ConsoleHost.start(dir, true).also { host = it }
    }

    /**
     * Each part must occur inside at least one line, in any order, and one line may satisfy
     * several parts; a failure message shows the whole output.
     */
    private fun has(lines: List<String>, vararg parts: String) = parts.forEach { p -> assertTrue(lines.any { p in it }, "'$p' in $lines") }

    @Test
    fun `J1 J2 reload re-reads models, then every loader, and reports times, models, pack, disabled mobs, problems, free notice`() {
        boot()
        // Written after boot, so only the reload's model pass can find it, and the mob loader must
        // run after that pass for ghost to register.
        file("models/ghost.bbmodel", """{"animations": []}""")
        // Summed over both model files, giving the exact byte count the reload message must print.
        val bytes = File(dir, "plugins/NMEntities/models").listFiles()!!.sumOf { it.length() }
        has(host.run("/nme reload"), "Start reloading. please wait...", "Reload completed. (", "Assets reload time - ", "Packing time - ",
            "2 of models are loaded successfully. ($bytes B)", "2 of files are zipped.",
            "1 mob(s) disabled: c11 (the free version loads at most 12 entities) - see the console", "2 config error(s) and 0 warning(s) - run /nme debug",
            "NMEntities is running the FREE version: up to 12 entities", "  not loaded: c11")
        assertTrue(MobRegistry["ghost"] != null, "the mob loader ran after the models")
        has(host.run("/nme about"), "Some of your configuration isn't loading - run /nme reload to see what.")
        // A second reload with unchanged files takes the short alias and must skip packing,
        // because the zipped result would be identical.
        has(host.run("/nme rl"), "Zipping is skipped due to the same result.")
    }

    @Test
    fun `J2 a reload asked while one runs says so`() {
        boot()
        // inside signals that the first reload reached its end event; release holds it there so
        // the second command arrives while the first still counts as running.
        val inside = CountDownLatch(1)
        val release = CountDownLatch(1)
        PLATFORM.eventBus().subscribe(host.server().pluginManager.getPlugin("NMEntities")!!, PluginEndReloadEvent::class.java) {
            // Only the first end event counts down and blocks. The wait is bounded to 10 seconds
            // so a hang can't stall the test run.
            if (inside.count > 0) inside.countDown().also { release.await(10, TimeUnit.SECONDS) }
        }
        // Run on its own thread because the handler above blocks the thread that fires the end
        // event.
        val first = thread { PLATFORM.reload(host.server().consoleSender) }
        assertTrue(inside.await(10, TimeUnit.SECONDS))
        val lines = host.run("/nme reload")
        // Release and join before asserting, so the first reload finishes before the after-each
        // hook quits the host.
        release.countDown()
        first.join()
        has(lines, "NMEntities is still on reload!")
        assertFalse(lines.any { "Reload completed" in it }, lines.toString())
    }

    @Test
    fun `J2 a failed reload is reported, with its cause in the console`() {
        boot()
        // A directory named like a model file can't be read as one. The console line must name the
        // resulting IOException, while the sender only gets the generic lines.
        File(dir, "plugins/NMEntities/models/broken.bbmodel").mkdirs()
        val lines = host.run("/nme reload")
        has(lines, "[Steve] Reload failed.", "[Steve] Please read the log to find the problem.")
        assertTrue(lines.any { it.startsWith("[console]") && "Reload failed." in it && "IOException" in it }, lines.toString())
    }

    @Test
    fun `J3 debug shows every section, one section, and names the known ones for an unknown one`() {
        boot()
        has(host.run("/nme debug"), "------ NMEntities config report ------", "Mobs: Loaded 12 mob(s), 1 disabled.", "2 error(s), 0 warning(s)",
            "farm.yml -> mob 'broken' -> base", "'dragonfly' isn't an entity type that can be spawned - skipped", "hint: e.g. 'base: zombie'",
            "fx.yml -> effect 'fx.hello' line 2", "unknown mechanic 'nosuchmechanic' - line skipped", "line: nosuchmechanic{} @self")
        // Only the named section may appear, so the Mobs section must be absent.
        val effects = host.run("/nme problems effects")
        has(effects, "Effects: ", "unknown mechanic 'nosuchmechanic'")
        assertFalse(effects.any { "Mobs:" in it }, effects.toString())
        has(host.run("/nme debug nosuch"), "Unknown section 'nosuch'. Known sections: ", "Mobs", "Effects", "NPCs")
    }

    @Test
    fun `J5 the licence service refuses a key, the sender reads why, nothing unlocks`() {
        boot()
        // Sender and console lines come back in one list, each prefixed with who received it.
        val lines = host.run("/nme activate ABC-123")
        has(lines, "[Steve] Checking your license key...", "[console] WARN [NMEntitiesLicence] Key refused", "[Steve] That key didn't work.",
            "[Steve] The console shows exactly what the licence service said.")
        assertFalse(LicenseLimits.isLicensed())
        has(host.run("/nme about"), "Free version - up to 12 entities")
    }

    @Test
    fun `J5 an empty key is refused before the licence service sees it`() {
        boot()
        // assertEquals on the whole output proves no "Checking your license key" line was printed.
        val lines = host.run("/nme activate")
        assertEquals(listOf("[Steve] Invalid command syntax. Correct command syntax is: nmentities activate <key>."), lines)
    }

    @Test
    fun `J6 hotswap reads the plugin jar's manifest`() {
        // Other plugin.yml files may be on the test classpath, so the one naming NMEntities is
        // picked.
        val yml = javaClass.classLoader.getResources("plugin.yml").asSequence().first { "name: NMEntities\n" in it.readText() }
        val manifest = Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            mainAttributes.putValue("Relocation-Disabled", "true")
        }
        // config.yml is resolved relative to the found plugin.yml URL, so both jar entries come
        // from the same classpath root.
        JarOutputStream(File(dir, "plugins").apply { mkdirs() }.resolve("nmentities.jar").outputStream(), manifest).use { jar ->
            listOf("plugin.yml", "config.yml").forEach { jar.putNextEntry(JarEntry(it)); jar.write(java.net.URL(yml, it).readBytes()) }
        }
        host = ConsoleHost.start(dir, false)
        assertEquals(listOf("[Steve] Dev jar - classes can be hot-swapped while the server runs."), host.run("/nme hotswap"))
    }

    @Test
    fun `J7 whatever answers under its permission only`() {
        boot()
        assertEquals(listOf("[Steve] whatever v1"), host.run("/whatever"))
        host.run("join Alex")
        // Steve passes the permission check, but the freshly joined Alex does not.
        assertEquals(listOf("[Alex] I'm sorry, but you do not have permission to perform this command."), host.run("/whatever"))
    }
}
