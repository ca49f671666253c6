package kr.elrolia.model.bukkit

import org.bukkit.craftbukkit.host.ConsoleHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** The host starts the plugin from the class path; `/nme version` and `/nme about` answer (J4). */
class StartTest {

    /** The version the build wrote into plugin.yml. */
    private val version = javaClass.classLoader.getResources("plugin.yml").asSequence().map { it.readText() }
        .first { "name: NMEntities\n" in it }
        .lines().first { it.startsWith("version:") }.substringAfter(':').trim().trim('\'')

    @Test
    fun `J4 version and about tell the plugin's own version and the free edition`(@TempDir dir: File) {
        assertTrue(version.first().isDigit(), "plugin.yml version filtered from the pom: $version")
        val host = ConsoleHost.start(dir, true)
        try {
            assertTrue(File(dir, "plugins/NMEntities/config.yml").isFile, "config.yml written at start")
            assertEquals(listOf("[Steve] NMEntities $version"), host.run("/nme version"))
            val about = host.run("/nme about")
            assertTrue("[Steve] NMEntities $version" in about, about.toString())
            assertTrue(about.any { "Free version - up to 12 entities, 3 NPCs and 40 effect lines." in it }, about.toString())
            assertTrue(about.any { "Copyright" in it }, about.toString())
            // Nothing was refused in an empty data folder, so there is no reload hint.
            assertTrue(about.none { "/nme reload" in it }, about.toString())
        } finally {
            host.quit()
        }
    }
}
