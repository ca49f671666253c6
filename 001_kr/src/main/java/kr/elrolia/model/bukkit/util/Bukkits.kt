package kr.elrolia.model.bukkit.util

import kr.elrolia.model.api.platform.PlatformEntity
import kr.elrolia.model.api.platform.PlatformLocation
import kr.elrolia.model.api.platform.PlatformPlayer
import kr.elrolia.model.api.tracker.EntityTrackerRegistry
import kr.elrolia.model.api.tracker.Tracker
import kr.elrolia.model.bukkit.NMEntitiesPlugin
import kr.elrolia.model.util.PLATFORM
import org.bukkit.Location
import org.bukkit.World
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType
import org.bukkit.entity.Player
import java.io.File
import java.io.InputStream

/** The running plugin. */
public val PLUGIN: NMEntitiesPlugin get() = PLATFORM as NMEntitiesPlugin

/** This entity as the model engine holds it. */
public fun Entity.wrap(): PlatformEntity = PlatformEntity(this)

/** This player as the model engine holds it. */
public fun Player.wrap(): PlatformPlayer = PlatformPlayer(this)

/** This location as the model engine holds it. */
public fun Location.wrap(): PlatformLocation = PlatformLocation(this)

/** The model trackers attached to this entity, or `null` when it has none. */
public fun Entity.toRegistry(): EntityTrackerRegistry? = EntityTrackerRegistry.registryOrNull(uniqueId)

/** This entity's tracker of model [name], or `null`. */
public fun Entity.toTracker(name: String): Tracker? = toRegistry()?.tracker(name)

/**
 * Spawns the vanilla carrier of a mob, or `null` when [type] can't be spawned here. A carrier that
 * gets a model keeps plain vanilla data, since the model is what players see.
 */
public fun World.spawnBase(location: Location, type: EntityType, modelled: Boolean): Entity? =
    if (!type.isSpawnable) null else runCatching { spawnEntity(location, type, !modelled) }.getOrNull()

/** This file read as YAML; a missing file reads as empty. */
public fun File.toYaml(): YamlConfiguration = YamlConfiguration.loadConfiguration(this)

/** This stream read as UTF-8 YAML. */
public fun InputStream.toYaml(): YamlConfiguration = YamlConfiguration.loadConfiguration(reader(Charsets.UTF_8))
