package kr.elrolia.model.bukkit.npc

import java.util.UUID
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kr.elrolia.model.api.BetterModel
import kr.elrolia.model.api.nms.FakePlayer
import kr.elrolia.model.api.tracker.TrackerModifier
import kr.elrolia.model.bukkit.effect.legacy
import kr.elrolia.model.bukkit.nms.FakePlayers
import kr.elrolia.model.bukkit.util.spawnBase
import kr.elrolia.model.bukkit.util.toRegistry
import kr.elrolia.model.bukkit.util.wrap
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import org.bukkit.persistence.PersistentDataType

/**
 * The NPCs standing in the worlds: one body per placed id (a vanilla or modelled carrier, or a fake
 * player for a `player` NPC), respawned when its effective definition or placement changes and moved
 * every tick by its look, follow and behaviour.
 */
internal object NpcLive {
    /** The persistent-data key holding the placed id of an NPC's body. */
    private val KEY: NamespacedKey = NamespacedKey.fromString("nmentities_npc")!!
    private const val LOOK_RANGE = 10.0
    private const val FOLLOW_RANGE = 16.0
    /** Blocks per tick when wandering, and when following or chasing. */
    private const val WALK = 0.1
    private const val RUN = 0.2

    private class Body(val npc: NpcDefinition, val placement: Placement, val entity: Entity, val fake: FakePlayer?, val home: Location) {
        var goal: Location? = null
    }

    private val bodies = LinkedHashMap<String, Body>()

    fun placedIdOf(entity: Entity): String? = entity.persistentDataContainer.get(KEY, PersistentDataType.STRING)

    fun location(placedId: String): Location? = bodies[placedId]?.entity?.location

    /** Brings the bodies in line with the registry: gone, changed or dead NPCs despawn, missing ones spawn. */
    fun sync() {
        val wanted = NpcRegistry.placedIds().associateWith { id ->
            val placement = NpcRegistry.placement(id)!!
            NpcRegistry.draftOf(id)!!.withOverrides(placement.overrides).copy(placements = emptyList()) to placement
        }
        bodies.entries.removeIf { (id, b) ->
            (wanted[id] != (b.npc to b.placement) || !b.entity.isValid).also { if (it) despawn(b) }
        }
        // Bodies left over from an earlier run carry the key but belong to no NPC now.
        for (world in Bukkit.getWorlds()) for (e in world.entities) if (placedIdOf(e) != null && bodies.values.none { it.entity == e }) e.remove()
        for ((id, w) in wanted) if (id !in bodies) spawn(id, w.first, w.second)?.let { bodies[id] = it }
    }

    /** Despawns every NPC (the plugin is stopping). */
    fun clear() {
        bodies.values.forEach(::despawn)
        bodies.clear()
    }

    /** A joining player learns the profiles (skins) of the fake players. */
    fun showTo(player: Player) = bodies.values.forEach { it.fake?.showProfileTo(player.wrap()) }

    private fun spawn(id: String, npc: NpcDefinition, placement: Placement): Body? {
        val p = placement.location
        val at = Location(Bukkit.getWorld(p.world) ?: return null, p.x, p.y, p.z, p.yaw, p.pitch)
        val name = legacy(npc.display ?: npc.id)
        // A player's nametag is its profile name (a custom name is not shown): no nametag, no name.
        val fake = if (npc.base != EntityType.PLAYER || npc.model != null) null else FakePlayers.create(
            at, UUID.nameUUIDFromBytes("NPC:$id".toByteArray()), if (npc.nametag) PlainTextComponentSerializer.plainText().serialize(name).take(16) else "", npc.skin,
        )?.apply {
            Bukkit.getOnlinePlayers().forEach { showProfileTo(it.wrap()) }
            spawn()
        }
        // Without a fake player (another server version, or a model) a carrier stands in.
        val entity = fake?.entity()?.unwarp()
            ?: at.world.spawnBase(at, npc.base.takeIf { it.isSpawnable } ?: EntityType.ARMOR_STAND, npc.model != null)
            ?: return null
        entity.customName(name)
        entity.isCustomNameVisible = npc.nametag
        entity.isGlowing = npc.glowing
        entity.setGravity(npc.gravity)
        entity.isInvulnerable = true
        entity.isSilent = true
        entity.persistentDataContainer.set(KEY, PersistentDataType.STRING, id)
        (entity as? LivingEntity)?.run {
            setAI(false)
            removeWhenFarAway = false
            isCollidable = npc.positioning == NpcPositioning.DYNAMIC
        }
        npc.model?.let(BetterModel::modelOrNull)?.create(entity.wrap(), TrackerModifier.DEFAULT)
        return Body(npc, placement, entity, fake, at)
    }

    private fun despawn(b: Body) {
        val fake = b.fake ?: return run { b.entity.toRegistry()?.close(); b.entity.remove() }
        fake.despawn()
        Bukkit.getOnlinePlayers().forEach { fake.hideProfileFrom(it.wrap()) }
    }

    fun tick() {
        if (bodies.values.any { !it.entity.isValid }) sync()
        bodies.values.forEach(::step)
    }

    /** One tick of an NPC: where it walks (follow, chase, wander, back home) and where it looks. */
    private fun step(b: Body) {
        val npc = b.npc
        val here = b.entity.location
        fun nearest(range: Double, around: Location): Player? = here.world.players
            .filter { placedIdOf(it) == null && it.location.distanceSquared(around) <= range * range }
            .minByOrNull { it.location.distanceSquared(here) }
        val radius = if (npc.behaviour == NpcBehaviour.PLAYERLIKE) NpcBehaviour.PLAYERLIKE_RADIUS else npc.behaviourRadius ?: NpcBehaviour.DEFAULT_RADIUS
        // The goal and how close to it the NPC stops.
        val (goal, stop, speed) = when {
            npc.follow -> Triple(nearest(FOLLOW_RANGE, here)?.location, 2.0, RUN)
            npc.behaviour == NpcBehaviour.CHASER -> nearest(radius, b.home)?.let { Triple(it.location, 1.5, RUN) } ?: Triple(b.home, 0.0, RUN)
            npc.behaviour == NpcBehaviour.WANDERING || npc.behaviour == NpcBehaviour.PLAYERLIKE -> {
                if (b.goal == null && Random.nextInt(40) == 0) {
                    val angle = Random.nextDouble(2 * PI)
                    val distance = Random.nextDouble(radius)
                    b.goal = b.home.clone().add(cos(angle) * distance, 0.0, sin(angle) * distance)
                }
                Triple(b.goal, 0.1, WALK)
            }
            npc.positioning == NpcPositioning.STATIC -> Triple(b.home, 0.0, 1.0e3)
            else -> Triple(null, 0.0, 0.0)
        }
        val next = here.clone()
        if (goal != null) {
            val way = goal.toVector().subtract(here.toVector()).setY(0.0)
            val distance = way.length()
            // Rounding can leave a step that ends `stop` short of the goal a hair further away.
            if (distance <= stop + 1.0e-6) b.goal = null
            else {
                next.setDirection(way)
                if (distance - stop > speed) next.add(way.normalize().multiply(speed))
                else if (stop > 0) next.add(way.normalize().multiply(distance - stop))
                else next.apply { x = goal.x; z = goal.z }
            }
        }
        if (npc.look) nearest(LOOK_RANGE, next)?.let { next.setDirection(it.location.toVector().subtract(next.toVector())) }
        if (next == here) return
        val fake = b.fake ?: return run { b.entity.teleport(next) }
        fake.teleport(next.wrap())
        fake.rotate(next.yaw, next.yaw, next.pitch)
    }
}
