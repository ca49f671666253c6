package kr.elrolia.model.util

import kr.elrolia.model.api.BetterModelPlatform
import kr.elrolia.model.api.bukkit.BetterModelBukkit
import kr.elrolia.model.bukkit.util.PLUGIN
import java.io.File
import java.util.logging.Level

/** The running plugin as the model engine sees it. */
public val PLATFORM: BetterModelPlatform get() = BetterModelBukkit.platform()

/** The plugin's data folder (`plugins/NMEntities`). */
public val DATA_FOLDER: File get() = PLATFORM.dataFolder

/** Logs [message] and this throwable's stack trace to the console as an error. */
public fun Throwable.handleException(message: String) {
    PLUGIN.logger.log(Level.SEVERE, message, this)
}
