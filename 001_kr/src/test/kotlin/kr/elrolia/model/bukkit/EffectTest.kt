/*
 * Tests the effect system: Effects/ files, the mechanic factory and parser, mob effect lines with
 * + triggers, the effect start command and the EffectsAPI registration hooks. start writes the
 * given files under the plugin folder, boots a host and keeps it in a nullable field. The
 * parser-only tests never boot a host, and the after-each hook then has nothing to quit. Most
 * checks send commands, tick the host, then search the printed lines with the has extension.
 */
package kr.elrolia.model.bukkit

import kr.elrolia.model.api.bukkit.BetterModelBukkit
import kr.elrolia.model.api.event.PluginEndReloadEvent
import kr.elrolia.model.bukkit.effect.EffectParser
import kr.elrolia.model.bukkit.effect.Mechanic
import kr.elrolia.model.bukkit.effect.MechanicFactory
import kr.elrolia.model.bukkit.effect.ParseResult
import kr.elrolia.model.bukkit.effect.Targeter
import org.bukkit.Bukkit
import org.bukkit.craftbukkit.CraftWorld
import org.bukkit.craftbukkit.host.ConsoleHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.zalrotix.api.EffectsAPI
import java.io.File

/** Effect files, the mechanic table, mob triggers, `/nme effect start` and [EffectsAPI] (J17-J19, J28). */
class EffectTest {
    @TempDir
    lateinit var dir: File
    /**
     * Stays null in the tests that never call start, which quit must tolerate.
     */
    private var host: ConsoleHost? = null

    /**
     * bomb has delays between messages. status falls back to healthy, check runs status, and a and
     * b name each other as else. ping counts hits on the caster, and looped repeats. broken, odd,
     * bad and extra each carry one kind of loader error. ghoul:status is an effect local to the
     * ghoul mob.
     */
    private val fx = """
        bomb: ['message "Boom from <caster.name>" @self', 'delay 20', 'message "later" @self', 'delay 5']
        status: {condition: "health < 5", lines: ['message "low" @self'], else: healthy}
        healthy: ['message "healthy" @self']
        check: ['run fx.status @self']
        a: {condition: "health < 0", lines: ['message "a" @self'], else: b}
        b: {condition: "health < 0", lines: ['message "b" @self'], else: a}
        cycle: ['run fx.a @self', 'message "cycle done" @self']
        ping: ['var{caster.hits+=1}', 'message "hits <var.hits>" @trigger']
        looped: ['loop{body={message "step" @self};times=3;interval=10}']
        broken: ['mesage "typo"', 'damage 1 @nobody', 'message{m=hi;colour=red} @self']
        odd: {type: boom, lines: []}
        bad: {condition: "health <", lines: []}
        extra: {lines: [], sound: x}
        rule: {type: spawn, mob: ghoul}
        ghoul:status: ['message "ghoul status" @trigger']
    """.trimIndent()

    /**
     * Lines without a trigger run at spawn. The pulse repeats every 20 ticks for 40 ticks, and the
     * lines tagged +onHurt, +onAttack, +onDeath and +onInteract wait for their event.
     */
    private val ghoul = """
        ghoul:
          base: zombie
          effects:
            - message "rises" @playersinradius{r=30}
            - pulse{name=watch;body={message "pulse" @playersinradius{r=30}};interval=20;duration=40}
            - message "hurt" @trigger +onHurt
            - message "bites" @trigger +onAttack
            - message "falls" @playersinradius{r=30} +onDeath
            - run fx.status @trigger +onInteract
            - run fx.ping +onInteract
            - damage 1 @trigger +onInteract
    """.trimIndent()

    private fun start(vararg files: Pair<String, String>): ConsoleHost {
        files.forEach { (path, text) -> File(dir, "plugins/NMEntities/$path").apply { parentFile.mkdirs() }.writeText(text) }
        return ConsoleHost.start(dir, true).also { host = it }
    }

    @AfterEach
    fun quit() {
        host?.quit()
    }

    private fun List<String>.has(vararg parts: String) = parts.forEach { p -> assertTrue(any { p in it }, "'$p' in $this") }

    @Test
    fun `J17 every mechanic class is reachable by name and its usage line parses`() {
        // A sample line is built from each usage text: only the text before " (or" and " / " is
        // kept, and =N or =T placeholders become =2. For example "damage{amount=N} (or: damage N)"
        // becomes "damage{amount=2}".
        val classes = MechanicFactory.names().map { name ->
            val line = MechanicFactory.usage(name)!!.substringBefore(" (or").substringBefore(" / ").replace(Regex("=[NT]\\b"), "=2")
            when (val r = EffectParser.parseDetailed(line)) {
                is ParseResult.Success -> r.line.mechanic.javaClass.simpleName
                is ParseResult.Failure -> error("$name: '$line' - ${r.message}")
            }
        }.toSet()
        // The path is resolved from the working directory. Every *Mechanic.kt file except the base
        // Mechanic.kt must match a class produced by some registered name, and the reverse must
        // hold too.
        val files = File("src/main/java/kr/elrolia/model/bukkit/effect").list()!!
            .filter { it.endsWith("Mechanic.kt") && it != "Mechanic.kt" }.map { it.removeSuffix(".kt") }.toSet()
        assertEquals(files, classes)
    }

    @Test
    fun `J17 Effects files load, bad lines are reported with hints, the free version holds 40 lines`() {
        val host = start("Effects/fx.yml" to fx, "Effects/zz.yml" to "big: [${List(30) { "'message x @self'" }.joinToString()}]", "Mobs/ghoul.yml" to ghoul)
        host.run("/nme debug Effects").has("Loaded 11 effect(s) and 1 mob-local one(s) from Effects/.",
            "unknown mechanic 'mesage' - line skipped", "did you mean 'message'?", "unknown targeter '@nobody' - line skipped",
            "known targeters: @caster", "mechanic 'message' ignores 'colour' - ignored", "unknown type 'boom' - skipped",
            "condition 'health <' can't be read - effect skipped", "unknown attribute 'sound' - ignored")
        // Together with the 8 ghoul lines, zz.big's 30 lines would pass the 40-line free limit, so
        // that effect is not loaded.
        host.run("/nme reload").has("Free version limit reached: 40 effect lines (8 used by mobs). 1 not loaded", "not loaded: zz.big")
    }

    @Test
    fun `J18 a mob's triggers fire its lines, with mob-local effects, variables and pulses across ticks`() {
        val host = start("Effects/fx.yml" to fx, "Mobs/ghoul.yml" to ghoul)
        // Lines without a trigger run at spawn, including the pulse's first run.
        host.run("/nme spawn ghoul").has("[Steve] rises", "[Steve] pulse")
        val id = host.run("entities").first { "nmentities_mob=ghoul" in it }.split(' ')[1]
        // The ghoul's own fx.status wins over the file's; its damage to Steve is its attack.
        host.run("interact $id").has("[Steve] ghoul status", "[Steve] hits 1", "[Steve] bites")
        // The hits variable lives on the caster, so a second interaction raises it to 2.
        host.run("interact $id").has("[Steve] hits 2")
        // The pulse's first run was at spawn, leaving one more run inside its 40 ticks.
        assertEquals(1, host.run("tick 60").count { "pulse" in it }, "the pulse runs twice in its 40 ticks")
        // 3 damage only hurts the ghoul, while 100 kills it and fires +onDeath.
        host.run("attack $id 3").has("[Steve] hurt")
        host.run("attack $id 100").has("[Steve] falls")
    }

    @Test
    fun `J19 effect start runs an effect with the player as caster`() {
        val host = start("Effects/fx.yml" to fx, "Effects/p.yml" to "glow: ['particle{p=dust_color_transition;tocolor=0,0,255;count=3} @self']")
        host.run("/nme e start p.glow")
        // The particle mechanic is checked through what the test world recorded, not through chat.
        assertTrue((host.player().world as CraftWorld).effects().any { it.startsWith("particle dust_color_transition x3") })
        // The loop's first step prints at once, before the confirmation line. With interval 10,
        // the remaining two steps fall at ticks 10 and 20, both inside 25.
        assertEquals(listOf("[Steve] step", "[Steve] Running effect 'fx.looped' with you as the caster."), host.run("/nme effect start fx.looped"))
        assertEquals(2, host.run("tick 25").count { "step" in it })
        host.run("/nme e start fx.none").has("Unable to find this effect: fx.none")
    }

    @Test
    fun `J28 registrations make configs parse after one reparse, run by id and by lines`() {
        // Both the mechanic and the targeter are unregistered at boot, so the line is reported and
        // dropped.
        val host = start("Effects/api.yml" to "shout: ['e2shout{m=hey} @e2me']")
        host.run("/nme debug Effects").has("unknown targeter '@e2me'")
        var reparses = 0
        BetterModelBukkit.platform().eventBus().subscribe(Bukkit.getPluginManager().getPlugin("NMEntities")!!, PluginEndReloadEvent::class.java) { reparses++ }
        // Returning null when m is absent is how a factory rejects its arguments.
        EffectsAPI.registerMechanic("e2shout") { a -> a.string("m")?.let { m -> Mechanic { _, t -> t.forEach { it.sendMessage(m) } } } }
        EffectsAPI.registerTargeter("e2me") { Targeter { listOf(it.mob) } }
        // Two registrations lead to one reparse after a tick, counted by end-of-reload events.
        host.run("tick")
        assertEquals(1, reparses)
        assertTrue(EffectsAPI.run("api.shout", host.player()))
        EffectsAPI.run(listOf(EffectsAPI.parse("message \"by lines\" @self")!!), host.player())
        assertFalse(EffectsAPI.run("api.none", host.player()))
        assertEquals(listOf("[Steve] hey", "[Steve] by lines"), host.output().takeLast(2))
    }

    @Test
    fun `the parser and the factory explain what they refuse`() {
        // A factory that throws is reported the same way as rejected arguments, with no hint.
        MechanicFactory.register(listOf("e2throws")) { error("broken add-on") }
        // Each entry maps a line to the expected message and hint pair; null means no hint.
        mapOf(
            "" to ("the line is empty" to null),
            "+onSpawn @self" to ("the line has no mechanic - only a trigger/targeter" to "a line needs something to do, e.g. narrate \"hello\" +onSpawn @self"),
            "message{m=hi" to ("mechanic 'message' has an unclosed '{'" to "an attribute block looks like message{key=value;key=value}"),
            "message hi +onHurtt" to ("unknown trigger '+onHurtt'" to "did you mean '+onHurt'?"),
            "message hi @selff" to ("unknown targeter '@selff'" to "did you mean '@self'?"),
            "message hi @pir{r=x}" to ("targeter '@pir' rejected its arguments" to "usage: @playersinradius{r=10}"),
            "damage lots" to ("mechanic 'damage' rejected its arguments - a required attribute is missing or has a bad value" to "usage: damage{amount=N} (or: damage N)"),
            "e2throws" to ("mechanic 'e2throws' rejected its arguments - a required attribute is missing or has a bad value" to null),
        ).forEach { (line, expected) ->
            val r = EffectParser.parseDetailed(line) as ParseResult.Failure
            assertEquals(expected, r.message to r.hint, line)
        }
    }

    @Test
    fun `the runner resumes after a delay and follows else a bounded number of times`() {
        val host = start("Effects/fx.yml" to fx)
        host.run("/nme effect start fx.bomb").has("[Steve] Boom from Steve")
        // The 20-tick delay: 18 ticks print nothing, and 2 more print "later".
        assertFalse(host.run("tick 18").any { "later" in it })
        host.run("tick 2").has("[Steve] later")
        // Steve is not below 5 health: the else effect runs.
        host.run("/nme e start fx.check").has("[Steve] healthy")
        // a and b name each other as else and neither condition can pass. The runner stops
        // following else after a bounded number of hops without printing either body, then cycle
        // continues to its next line.
        val cycle = host.run("/nme e start fx.cycle")
        cycle.has("[Steve] cycle done")
        assertTrue(cycle.none { it == "[Steve] a" || it == "[Steve] b" }, cycle.toString())
    }
}
