package kr.elrolia.model.bukkit

import org.bukkit.craftbukkit.host.ConsoleHost
import org.junit.jupiter.api.Test
import java.io.File

class ScratchCoreTest {
    @Test
    fun run() {
        val dir = File("/tmp/b-core-srv"); dir.deleteRecursively()
        val host = ConsoleHost.start(dir, true)
        for (l in listOf("/nme version", "/nme about", "/nme reload", "tick 5", "/nme debug", "/nme activate abc", "tick 5", "/nme activate", "/nme hotswap", "/whatever", "console nme version", "entities")) host.run(l)
        host.quit()
        File("/tmp/b-core-srv.out").writeText(host.output().joinToString("\n"))
    }
}
