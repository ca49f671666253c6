/*
 * Turns a mechanic name and its parsed arguments into a [Mechanic]. Two concurrent maps drive it:
 * one from lowercased name to provider, one from name to usage text. The init block fills both
 * through entry(), which registers a comma-separated alias list against one provider; the
 * particle, flow and variable mechanics are added by helpers called at the end of init. A provider
 * rejects its arguments by returning null, usually through `return@entry null` when a required
 * value is missing. create() runs the provider inside runCatching, so a provider that throws gives
 * the same null as one that rejects.
 */
package kr.elrolia.model.bukkit.effect

import java.util.concurrent.ConcurrentHashMap

/**
 * The mechanic table: each name (case-insensitive) to the [MechanicProvider] that builds it from
 * [MechanicArgs], with a usage line for the parser's hint. A value in braces may also be written
 * as bare words after the name where the usage shows `(or: …)`. Add-ons extend it through [register].
 */
object MechanicFactory {
    /**
     * Keys are always lowercase because every write goes through register(); add-ons may write at
     * any time, hence the concurrent map.
     */
    private val providers = ConcurrentHashMap<String, MechanicProvider>()
    /**
     * Filled only by entry(), so names added by an add-on through register() have no usage line
     * and usage() returns null for them. Keys are stored as written, which matches the lowercase
     * lookup in usage() only because every built-in name is written in lowercase.
     */
    private val usages = ConcurrentHashMap<String, String>()

    init {
        // The three aliases share one provider and one usage line; with no text under any key the
        // provider returns null and the line is rejected.
        entry("message,msg,narrate", "message{m=TEXT} (or: message \"TEXT\")") { a -> a.text("message", "msg", "m", "text")?.let(::MessageMechanic) }
        // `messages=A|B` gives ["A", "B"]; without that key the positional words are used, and an
        // empty result rejects the line.
        entry("randommessage", "randommessage \"A\" \"B\" … (or: randommessage{messages=A|B})") { a ->
            (a.string("messages", "m")?.split('|') ?: a.positional).takeIf { it.isNotEmpty() }?.let(::RandomMessageMechanic)
        }
        // Never rejects: a missing title or subtitle becomes an empty string, and the fade-in,
        // stay and fade-out times default to 10, 70 and 20 ticks.
        entry("title", "title{title=T;subtitle=S;fadein=10;stay=70;fadeout=20}") { a ->
            TitleMechanic(a.text("title", "t") ?: "", a.string("subtitle", "sub", "st") ?: "",
                a.ticks("fadein", "in") ?: 10, a.ticks("stay") ?: 70, a.ticks("fadeout", "out") ?: 20)
        }
        entry("setname", "setname{name=TEXT}") { a -> a.text("name", "n")?.let(::SetNameMechanic) }
        // The sound name is required; volume and pitch are read as doubles, narrowed to Float, and
        // default to 1.
        entry("sound", "sound{s=entity.wither.spawn;volume=1;pitch=1}") { a ->
            SoundMechanic(a.text("sound", "s") ?: return@entry null, a.double("volume", "v")?.toFloat() ?: 1f, a.double("pitch", "p")?.toFloat() ?: 1f)
        }
        entry("damage", "damage{amount=N} (or: damage N)") { a -> a.num("amount", "damage", "a")?.let(::DamageMechanic) }
        entry("heal", "heal{hp=N} (or: heal N)") { a -> a.num("hp", "amount", "a")?.let(::HealMechanic) }
        entry("sethealth", "sethealth{amount=N}") { a -> a.num("amount", "health", "hp")?.let(::SetHealthMechanic) }
        // The number is read as a double and truncated, so `amount=2.7` feeds 2.
        entry("feed", "feed{amount=N}") { a -> a.num("amount", "food", "a")?.let { FeedMechanic(it.toInt()) } }
        // time() accepts both a tick count and a `1s` form; when the value is absent the ignite
        // lasts 100 ticks.
        entry("ignite", "ignite{duration=T}") { a -> IgniteMechanic(a.time("duration", "ticks", "d") ?: 100) }
        entry("extinguish", "extinguish") { ExtinguishMechanic }
        entry("freeze", "freeze{ticks=T}") { a -> FreezeMechanic(a.time("ticks", "duration", "d") ?: 140) }
        entry("stun", "stun{duration=T}") { a -> StunMechanic(a.time("duration", "ticks", "d") ?: 40) }
        // The potion type must resolve through resolvePotion, otherwise the whole line is
        // rejected; duration defaults to 200 ticks and amplifier to 0.
        entry("potion", "potion{type=speed;duration=T;amplifier=0}") { a ->
            PotionMechanic(a.text("type", "potion", "effect")?.let(::resolvePotion) ?: return@entry null,
                a.ticks("duration", "d") ?: 200, a.int("amplifier", "amp") ?: 0)
        }
        entry("potionclear", "potionclear") { PotionClearMechanic }
        // Only `visual=true` passes false to the mechanic; an absent visual key, or any other
        // value, passes true.
        entry("lightning", "lightning / lightning{visual=true}") { a -> LightningMechanic(a.bool("visual") != true) }
        entry("explosion", "explosion{power=4;fire=false;breakblocks=false}") { a ->
            ExplosionMechanic(a.double("power", "yield")?.toFloat() ?: 4f, a.bool("fire") ?: false, a.bool("breakblocks", "break") ?: false)
        }
        entry("fakeexplosion", "fakeexplosion") { FakeExplosionMechanic }
        entry("shootfireball", "shootfireball{yield=1;incendiary=false;velocity=1;small=false}") { a ->
            ShootFireballMechanic(a.double("yield")?.toFloat() ?: 1f, a.bool("incendiary", "fire") ?: false,
                a.double("velocity", "v") ?: 1.0, a.bool("small") ?: false)
        }
        entry("leap", "leap{force=1}") { a -> LeapMechanic(a.double("force", "velocity", "v") ?: 1.0) }
        entry("lunge", "lunge{velocity=1;velocity-y=0.2}") { a -> LungeMechanic(a.double("velocity", "v") ?: 1.0, a.double("velocity-y", "vy") ?: 0.2) }
        entry("throw", "throw{velocity=1;velocity-y=0.5}") { a -> ThrowMechanic(a.double("velocity", "v") ?: 1.0, a.double("velocity-y", "vy") ?: 0.5) }
        entry("push", "push{strength=1;away=true}") { a -> PushMechanic(a.double("strength", "force") ?: 1.0, a.bool("away") ?: true) }
        entry("velocity", "velocity{x=0;y=1;z=0;add=false}") { a ->
            VelocityMechanic(a.double("x") ?: 0.0, a.double("y") ?: 0.0, a.double("z") ?: 0.0, a.bool("add") ?: false)
        }
        entry("glow", "glow") { GlowMechanic(true) }
        entry("unglow", "unglow") { GlowMechanic(false) }
        // flag() treats only `true` (any case) or `1` as true, and any other written value as
        // false; an absent key falls back to false.
        entry("setai", "setai{ai=false}") { a -> SetAiMechanic(a.flag("ai", "value") ?: false) }
        entry("setgravity", "setgravity{gravity=false}") { a -> SetGravityMechanic(a.flag("gravity", "value") ?: false) }
        entry("setspeed", "setspeed{speed=0.25}") { a -> a.num("speed", "value")?.let(::SetSpeedMechanic) }
        entry("settarget", "settarget @trigger") { SetTargetMechanic }
        entry("setfaction", "setfaction{faction=NAME}") { a -> a.text("faction", "f")?.let(::SetFactionMechanic) }
        // The amount is required; `set` defaults to false.
        entry("threat", "threat{amount=N;set=false}") { a -> ThreatMechanic(a.num("amount", "a") ?: return@entry null, a.bool("set") ?: false) }
        entry("threatclear", "threatclear") { ThreatClearMechanic }
        entry("remove", "remove") { RemoveMechanic }
        // The item must resolve through material(), otherwise the line is rejected; amount
        // defaults to 1.
        entry("dropitem", "dropitem{item=diamond;amount=1}") { a -> a.material()?.let { DropItemMechanic(it, a.int("amount", "a") ?: 1) } }
        entry("giveitem", "giveitem{item=diamond;amount=1}") { a -> a.material()?.let { GiveItemMechanic(it, a.int("amount", "a") ?: 1) } }
        entry("time", "time{time=6000}") { a -> a.num("time", "t")?.let { TimeMechanic(it.toLong()) } }
        entry("weather", "weather{type=clear|rain|thunder;duration=6000}") { a ->
            WeatherMechanic(a.text("type", "weather") ?: return@entry null, a.ticks("duration", "d") ?: 6000)
        }
        entry("model", "model{model=NAME;remove=false}") { a -> a.text("model", "m")?.let { ModelMechanic(it, a.bool("remove") ?: false) } }
        entry("lock_model", "lock_model") { LockModelMechanic(true) }
        entry("unlock_model", "unlock_model") { LockModelMechanic(false) }
        // The spawner id is required; the action defaults to "activate".
        entry("spawner", "spawner{id=ID;action=activate|enable|disable|reset|clear}") { a ->
            SpawnerMechanic(a.string("id", "spawner") ?: return@entry null, a.string("action", "a") ?: "activate")
        }
        registerParticles()
        registerFlow()
        registerVariables()
    }

    private fun registerParticles() {
        entry("particle", "particle{p=flame;count=10;offsetx=0.5;offsety=0.5;speed=0}") { a ->
            val p = a.particle() ?: return@entry null
            // `offset` is a fallback for both offsetx and offsety, so `offset=0.5` alone sets both
            // to 0.5.
            ParticleMechanic(p, a.int("count", "amount", "a") ?: 10, a.double("offsetx", "offset") ?: 0.0,
                a.double("offsety", "offset") ?: 0.0, a.double("speed") ?: 0.0, a.particleData(p))
        }
        entry("particleline", "particleline{p=flame;points=20}") { a ->
            val p = a.particle() ?: return@entry null
            ParticleLineMechanic(p, a.int("points") ?: 20, a.particleData(p))
        }
        entry("particlering", "particlering{p=flame;radius=1;points=20}") { a ->
            val p = a.particle() ?: return@entry null
            ParticleRingMechanic(p, a.double("radius", "r") ?: 1.0, a.int("points") ?: 20, a.particleData(p))
        }
        entry("particlesphere", "particlesphere{p=flame;radius=1;points=50}") { a ->
            val p = a.particle() ?: return@entry null
            // The point count is raised to at least 2, so `points=1` becomes 2.
            ParticleSphereMechanic(p, a.double("radius", "r") ?: 1.0, (a.int("points") ?: 50).coerceAtLeast(2), a.particleData(p))
        }
        entry("particlehelix", "particlehelix{p=flame;radius=1;height=2;points=40;turns=2}") { a ->
            val p = a.particle() ?: return@entry null
            ParticleHelixMechanic(p, a.double("radius", "r") ?: 1.0, a.double("height", "h") ?: 2.0,
                a.int("points") ?: 40, a.double("turns") ?: 2.0, a.particleData(p))
        }
        entry("particleequation", "particleequation{p=flame;x=cos(t*tau);y=0;z=sin(t*tau);tmin=0;tmax=1;points=20}") { a ->
            val p = a.particle() ?: return@entry null
            // An axis that is not given compiles from "0". If any axis fails to compile, the
            // inline map returns straight out of the provider and the whole line is rejected. The
            // destructuring takes the three compiled expressions in x, y, z order.
            val (x, y, z) = listOf("x", "y", "z").map { MathExpr.compile(a.string(it) ?: "0") ?: return@entry null }
            ParticleEquationMechanic(p, x, y, z, a.double("tmin") ?: 0.0, a.double("tmax") ?: 1.0, a.int("points") ?: 20, a.particleData(p))
        }
    }

    private fun registerFlow() {
        // The delay is required here, unlike most timed mechanics; the tick count is widened to
        // Long.
        entry("delay", "delay{ticks=T} (or: delay 20 / delay 1s)") { a -> a.time("ticks", "duration", "delay")?.let { DelayMechanic(it.toLong()) } }
        entry("run", "run{effect=FILE.KEY} (or: run FILE.KEY)") { a -> a.text("effect", "id")?.let(::RunMechanic) }
        entry("loop", "loop{body=FILE.KEY or {mechanic;mechanic};times=N;interval=T}") { a ->
            LoopMechanic(a.body("body") ?: return@entry null, a.int("times", "repeat") ?: 1, a.ticks("interval") ?: 0)
        }
        // The condition and `then` are required. `else` is optional, but an `else` that fails to
        // parse rejects the line instead of being dropped; `end` in pulse follows the same rule.
        entry("if", "if{condition=health < 5;then=FILE.KEY or {…};else=…}") { a ->
            IfMechanic(a.string("condition", "c")?.let(ConditionParser::parse) ?: return@entry null,
                a.body("then", "body") ?: return@entry null, a.string("else")?.let { EffectBody.parse(it) ?: return@entry null })
        }
        // interval defaults to 20 ticks and duration to 0, which the usage line documents as
        // running forever.
        entry("pulse", "pulse{name=N;body=FILE.KEY or {…};end=…;interval=20;duration=0 (forever)}") { a ->
            PulseMechanic(a.string("name", "n"), a.body("body") ?: return@entry null,
                a.string("end")?.let { EffectBody.parse(it) ?: return@entry null }, a.ticks("interval") ?: 20, a.duration(0, "duration", "d"))
        }
        // With no name the mechanic gets null, which the usage line documents as removing every
        // pulse.
        entry("removepulse", "removepulse{name=N} (no name: every pulse)") { a -> RemovePulseMechanic(a.text("name", "n")) }
    }

    private fun registerVariables() {
        // Both the variable reference and the value are required. The optional `type` is passed to
        // parseVariableValue as written, or as null.
        entry("setvariable,setvar", "setvariable{var=caster.NAME;value=V;type=number|string}") { a ->
            SetVariableMechanic(a.ref() ?: return@entry null, parseVariableValue(a.string("value", "v") ?: return@entry null, a.string("type", "t")))
        }
        entry("setvariablelocation,setvarloc", "setvariablelocation{var=caster.NAME}") { a -> a.ref()?.let(::SetVariableLocationMechanic) }
        entry("variableadd,varadd", "variableadd{var=caster.NAME;amount=N}") { a ->
            VariableAddMechanic(a.ref() ?: return@entry null, a.double("amount", "a") ?: 1.0)
        }
        entry("variablesubtract,varsub", "variablesubtract{var=caster.NAME;amount=N}") { a ->
            VariableSubtractMechanic(a.ref() ?: return@entry null, a.double("amount", "a") ?: 1.0)
        }
        entry("variablemath,varmath", "variablemath{var=caster.NAME;equation=value*2+1}") { a ->
            VariableMathMechanic(a.ref() ?: return@entry null, a.string("equation", "eq")?.let(MathExpr::compile) ?: return@entry null)
        }
        entry("variablemove,varmove", "variablemove{from=caster.A;to=target.B}") { a ->
            VariableMoveMechanic(a.string("from")?.let { VariableRef.parse(it) } ?: return@entry null, a.string("to")?.let { VariableRef.parse(it) } ?: return@entry null)
        }
        entry("variableunset,varunset", "variableunset{var=caster.NAME}") { a -> a.ref()?.let(::VariableUnsetMechanic) }
        // Each entry becomes one operation. With `hp+=1` the key is `hp+` and the value is `1`,
        // giving ref `hp`, op '+', amount 1.0. A value that is not a number after a + or - key
        // rejects the whole mechanic. The value `unset` (any case) gives op 'u'; anything else is
        // a plain assignment. No entries at all also rejects.
        entry("var", "var{hp=10;hp+=1;target.hits-=1;skill.tmp=unset}") { a ->
            VarMechanic(a.entries().map { (key, value) ->
                val op = key.last().takeIf { it == '+' || it == '-' }
                val ref = VariableRef.parse(if (op == null) key else key.dropLast(1).trim())
                when {
                    op != null -> VarOp(ref, op, value.toDoubleOrNull() ?: return@entry null)
                    value.equals("unset", true) -> VarOp(ref, 'u', null)
                    else -> VarOp(ref, '=', parseVariableValue(value, null))
                }
            }.ifEmpty { return@entry null })
        }
    }

    /**
     * Every alias gets the same provider and the same usage text.
     */
    private fun entry(names: String, usage: String, provider: MechanicProvider) {
        val all = names.split(',')
        register(all, provider)
        all.forEach { usages[it] = usage }
    }

    /** The value of [keys] (or the bare words) as a number. */
    private fun MechanicArgs.num(vararg keys: String): Double? = text(*keys)?.toDoubleOrNull()

    /** The value of [keys] (or the bare words) as a tick count (`20`, `1s`). */
    private fun MechanicArgs.time(vararg keys: String): Int? = text(*keys)?.let(::parseTicks)

    /** The value of [keys] (or the bare words) as `true`/`1`; null when absent. */
    private fun MechanicArgs.flag(vararg keys: String): Boolean? = text(*keys)?.let { it.equals("true", true) || it == "1" }

    /** The effect body in [keys]: an effect id or an inline `{…}` list. */
    private fun MechanicArgs.body(vararg keys: String): EffectBody? = string(*keys)?.let { EffectBody.parse(it) }

    private fun MechanicArgs.ref(): VariableRef? = text("var", "variable", "name")?.let { VariableRef.parse(it) }

    /** Registers [provider] under every name (lowercased); a later registration replaces an earlier one. */
    fun register(names: Collection<String>, provider: MechanicProvider) {
        // Lowercasing here makes lookups case-insensitive; writing a name that already exists
        // replaces the earlier provider.
        for (n in names) providers[n.lowercase()] = provider
    }

    fun knows(name: String): Boolean = providers.containsKey(name.lowercase())

    /**
     * Returns a sorted copy that includes every alias.
     */
    fun names(): Set<String> = providers.keys.toSortedSet()

    /** Builds mechanic [name] from [args]; null when unknown or when its provider rejects (or throws on) the arguments. */
    fun create(name: String, args: MechanicArgs): Mechanic? = runCatching { providers[name.lowercase()]?.create(args) }.getOrNull()

    /** The usage line of a built-in mechanic, or null. */
    fun usage(name: String): String? = usages[name.lowercase()]
}
