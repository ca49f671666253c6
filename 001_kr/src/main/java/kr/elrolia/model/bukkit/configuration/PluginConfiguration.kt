/*
 * Loads each bundled YAML config from the data folder, copying the jar resource first when the
 * file is missing. It then aligns the file with the bundled copy: stale keys are nulled, missing
 * keys take bundled defaults, and bundled comments overwrite local ones. After that, migrate
 * rewrites legacy values before saving.
 */
package kr.elrolia.model.bukkit.configuration

import kr.elrolia.model.bukkit.util.toYaml
import kr.elrolia.model.util.DATA_FOLDER
import kr.elrolia.model.util.PLATFORM
import org.bukkit.configuration.file.YamlConfiguration
import java.io.File

/**
 * Represents plugin configuration files.
 *
 * @property path Configuration file path
 * @constructor Creates a configuration file enum.
 */
public enum class PluginConfiguration(
    private val path: String
) {
    // Main config.
    CONFIG("config.yml")
    ;

    /**
     * Creates a YML configuration file.
     * If not exists, copy from jar plugin
     *
     * @return YML configuration
     */
    public fun create(): YamlConfiguration {
        val file = File(DATA_FOLDER, path)
        // The copy must happen before toYaml so the file exists to be read.
        if (!file.exists()) PLATFORM.saveResource(path)
        val yaml = file.toYaml()
        val newYaml = PLATFORM.getResource(path)?.use { resource ->
            resource.toYaml()
        } ?: throw RuntimeException("Resource '$path' not found.")
        // Keys are listed deeply, so nested entries absent from the bundled copy are nulled
        // individually.
        yaml.getKeys(true).forEach {
            if (!newYaml.contains(it)) yaml[it] = null
        }
        newYaml.getKeys(true).forEach {
            if (!yaml.contains(it)) yaml[it] = newYaml[it]
            yaml.setComments(it, newYaml.getComments(it))
        }
        migrate(yaml)
        yaml.save(file)
        return yaml
    }

    private fun migrate(yaml: YamlConfiguration) {
        val loc = yaml.getString("build-folder-location")
        if (loc != null) {
            // Example: "BetterModel/out" splits to ["BetterModel", "out"] and becomes
            // "NMEntities/out"; a value without '/' becomes just "NMEntities".
            val values = loc.split('/', limit = 2)
            val firstPath = values.first().lowercase()
            if (firstPath.startsWith("bettermodel")) {
                yaml["build-folder-location"] = values.drop(1)
                    .toMutableList()
                    .also {
                        it.add(0, "NMEntities")
                    }.joinToString("/")
            }
        }
        // Only an exact, case-sensitive match is renamed.
        if (yaml.getString("namespace") == "bettermodel") {
            yaml["namespace"] = "nmentities"
        }
    }
}
