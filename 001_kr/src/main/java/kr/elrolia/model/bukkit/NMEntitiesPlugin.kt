package kr.elrolia.model.bukkit

import kr.elrolia.model.api.BetterModel
import kr.elrolia.model.api.BetterModelPlatform
import kr.elrolia.model.api.bukkit.BetterModelBukkit
import kr.elrolia.model.api.bukkit.scheduler.BukkitModelScheduler
import kr.elrolia.model.api.event.ModelEventBus
import kr.elrolia.model.api.event.PluginEndReloadEvent
import kr.elrolia.model.bukkit.command.startBukkitCommand
import kr.elrolia.model.bukkit.compatibility.nexo.NexoItemSource
import kr.elrolia.model.bukkit.configuration.PluginConfiguration
import kr.elrolia.model.bukkit.dialog.DialogManager
import kr.elrolia.model.bukkit.effect.EffectManager
import kr.elrolia.model.bukkit.effect.MobEffectListener
import kr.elrolia.model.bukkit.license.LicenseLimits
import kr.elrolia.model.bukkit.mob.AnvilPrompt
import kr.elrolia.model.bukkit.mob.CustomItems
import kr.elrolia.model.bukkit.mob.EquipmentEditorListener
import kr.elrolia.model.bukkit.mob.MobAgeing
import kr.elrolia.model.bukkit.mob.MobBreeding
import kr.elrolia.model.bukkit.mob.MobEditorListener
import kr.elrolia.model.bukkit.mob.MobMenu
import kr.elrolia.model.bukkit.mob.MobRegistry
import kr.elrolia.model.bukkit.mob.SpawnRuleRegistry
import kr.elrolia.model.bukkit.npc.NpcManager
import kr.elrolia.model.bukkit.npc.NpcRegistry
import kr.elrolia.model.util.handleException
import net.kyori.adventure.audience.Audience
import org.bukkit.Location
import org.bukkit.entity.Entity
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.java.JavaPlugin
import org.zalrotix.api.NMEntitiesAPI
import org.zalrotix.mob.FactionManager
import org.zalrotix.mob.MobManager
import org.zalrotix.mob.NaturalSpawnManager
import org.zalrotix.mob.SpawnerManager
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer
import java.util.jar.Attributes
import java.util.jar.JarFile

/**
 * The plugin's main class, and the platform the model engine runs on: its version, reload,
 * scheduler and event bus.
 */
public class NMEntitiesPlugin : JavaPlugin(), BetterModelPlatform {

    /** Every task runs on the server scheduler; location and entity tasks on the main thread. */
    private val scheduler = object : BukkitModelScheduler {
        override fun task(location: Location, task: Runnable) {
            server.scheduler.runTask(this@NMEntitiesPlugin, task)
        }

        override fun taskLater(location: Location, delay: Long, task: Runnable) {
            server.scheduler.runTaskLater(this@NMEntitiesPlugin, task, delay)
        }

        override fun entityTask(entity: Entity, task: Runnable) {
            server.scheduler.runTask(this@NMEntitiesPlugin, task)
        }

        override fun globalTask(task: Runnable) {
            server.scheduler.runTask(this@NMEntitiesPlugin, task)
        }

        override fun globalTaskTimer(delay: Long, period: Long, task: Runnable) {
            server.scheduler.runTaskTimer(this@NMEntitiesPlugin, task, delay, period)
        }

        override fun asyncTask(task: Runnable) {
            server.scheduler.runTaskAsynchronously(this@NMEntitiesPlugin, task)
        }
    }

    /** Handlers in subscription order, each with the event type it takes. */
    private val handlers = CopyOnWriteArrayList<Pair<Class<*>, Consumer<Any>>>()

    private val eventBus = object : ModelEventBus {
        override fun <T> subscribe(owner: Plugin, type: Class<T>, handler: Consumer<T>) {
            handlers += type to Consumer { handler.accept(type.cast(it)) }
        }

        override fun call(event: Any) {
            handlers.forEach { (type, handler) -> if (type.isInstance(event)) handler.accept(event) }
        }
    }

    override fun onEnable() {
        BetterModelBukkit.register(this)
        // Config and models first; nothing is subscribed yet, so the loaders below load once each.
        val result = reload(server.consoleSender)
        if (result is BetterModelPlatform.ReloadResult.Failure) result.throwable().handleException("Loading failed.")
        logger.info("Loaded ${BetterModel.models().size} model(s).")
        // Items named in mob files resolve while mobs load; effects spend what the mobs left of the budget.
        CustomItems.register(NexoItemSource())
        listOf(MobAgeing, MobBreeding, AnvilPrompt, MobMenu.MenuListener(), MobEditorListener(), EquipmentEditorListener(), MobEffectListener())
            .forEach { server.pluginManager.registerEvents(it, this) }
        FactionManager(this).register()
        MobManager(this).also { MobRegistry.ops = it }.register()
        SpawnerManager(this).register()
        EffectManager(this).register()
        NaturalSpawnManager(this).also { SpawnRuleRegistry.ops = it }.register()
        DialogManager(this).register()
        NpcManager(this).also { NpcRegistry.ops = it; server.pluginManager.registerEvents(it, this) }.register()
        startBukkitCommand()
        // API registrations reparse every config owner, as the end of a reload does.
        NMEntitiesAPI.configReloader = Runnable { eventBus.call(PluginEndReloadEvent()) }
        LicenseLimits.notice().forEach(logger::warning)
    }

    override fun onDisable() {
        NMEntitiesAPI.configReloader = null
        CustomItems.clear()
        handlers.clear()
        server.scheduler.cancelTasks(this)
    }

    override fun semver(): String = description.version

    /** Writes `config.yml` from the bundled default, then reloads models and every loader. */
    override fun reload(sender: Audience): BetterModelPlatform.ReloadResult {
        runCatching { PluginConfiguration.CONFIG.create() }.onFailure { return BetterModelPlatform.ReloadResult.Failure(it) }
        return BetterModel.reload()
    }

    override fun scheduler(): BukkitModelScheduler = scheduler

    override fun eventBus(): ModelEventBus = eventBus

    override fun saveResource(path: String): Unit = saveResource(path, false)

    /** The main attributes of the plugin jar's manifest; empty when it has none. */
    public fun attributes(): Attributes =
        runCatching { JarFile(file).use { it.manifest?.mainAttributes } }.getOrNull() ?: Attributes()
}
